package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.Spinner;

import androidx.activity.ComponentActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public abstract class BaseActivity extends ComponentActivity implements LocationListener, TitleBarHelper.TitleBar {
	public static final String TAG = "BaseActivity";
	/**
	 * Defaults to true. Subclasses that work without the database set it to false.
	 */
	protected boolean m_bDBRequired = true;
	
	/**
	 * Activity codes run from 12000 to 12010. Give a new one the next unused number so it never
	 * collides with another code in this class.
	 */
	public final static int ACTIVITY_VIEWRECORD   = 12000;
	public final static int ACTIVITY_EDITRECORD   = 12001;
	public final static int ACTIVITY_CONTACTPICKER= 12002;
	public final static int ACTIVITY_OPTIONS      = 12003;
	public final static int ACTIVITY_CATEGORYPICKER  = 12004;
	public final static int ACTIVITY_ADDRECORD    = 12005;
	
	public final static int ACTIVITY_SHOWIMAGE       = 12006;
	public final static int ACTIVITY_GETALARMSOUND      = 12007;
	public final static int ACTIVITY_GETCAMERAPICTURE   = 12008;
	public final static int ACTIVITY_GETGALLERYPICTURE  = 12009;
	public final static int ACTIVITY_FILEPICKER         = 12010;

	/**
	 * Array order sets the sequence of list screens. Inserting or reordering entries changes which
	 * screen follows which.
	 */
	protected final static Class<?> m_cShakeOrder[] = {
		ContactsListActivity.class,
		EventsListActivity.class,
		TasksListActivity.class,
		MemosListActivity.class,
		TodayListActivity.class,
		ExpensesListActivity.class,
	};
	
	/**
	 * The mask is always five asterisks, whatever the length of the text it hides.
	 */
	public static final String PRIVACY_MASK = "*****";
	
	/**
	 * Extra names are shared between the sender and the receiving activity. Both sides must use
	 * the same string.
	 */
	public static final String EXTRA_LAUNCH_TTS 	= "extraLaunchTTS";
	public static final String EXTRA_LAUNCH_SEARCH 	= "extraLaunchSearch";
	public static final String EXTRA_ENCRYPTION_RESTARTED_ACTIVITY = "extraEncryptionRestarted";
	public static final String EXTRA_RECORD_TYPE	= "extraRecordType";
	public static final String EXTRA_SHAKE_SWITCH_APPS = "extraShakeSwitchApps";
	public static final String EXTRA_LAUNCH_ADD 	= "extraLaunchAdd";
	public static final String EXTRA_WAKE_DEVICE 	= "extraWakeDevice";
	
	public static final String INTENT_CALENDAR_REFRESH = "intentCalendarRefresh";

	/**
	 * Static, so one pair of typefaces is shared by every activity. Both stay null until assigned.
	 */
	protected static Typeface FontNormal = null;
	protected static Typeface FontBold = null;
	
	/**
	 * Static, so the value is shared across all activity instances instead of reset for each one.
	 * It starts at 0.
	 */
	protected static long nextVerifyWifiSyncIPCheck = 0;
	
	protected int m_iThemeID = 0;
	
	// Flags for registerReceiver() telling whether the receiver is exported
	public static final int RECEIVER_EXPORTED = 2;
	/**
	 * Both values must stay equal to the platform's Context.RECEIVER_EXPORTED (2) and
	 * Context.RECEIVER_NOT_EXPORTED (4), because registerReceiver() reads them as those same
	 * flags.
	 */
	public static final int RECEIVER_NOT_EXPORTED = 4;

	/**
	 * Dialog IDs run in one block from 5889000 to 5889022, above every activity code and
	 * permission callback ID. Add new ones at the end of the block.
	 */
	protected final int DIALOG_ALTERNATECONTEXTMENU		= 5889000;
	protected final int DIALOG_CATEGORY					= 5889001;
	protected final int DIALOG_PASSWORD_VERIFY			= 5889002;
	protected final int DIALOG_GENERIC_PROGRESS			= 5889003;
	protected final int DIALOG_GENERIC_SELECTION		= 5889004;
	protected final int DIALOG_DATEPICKER				= 5889005;
	protected final int DIALOG_CLXDATEPICKER			= 5889006;
	protected final int DIALOG_CLXDATETIMEPICKER		= 5889007;
	protected final int DIALOG_CATEGORY_FILTER		= 5889008;
	protected final int DIALOG_GENERIC_URL			= 5889009;
	protected final int DIALOG_GENERIC_PROGRESS_BAR	= 5889010;
	protected final int DIALOG_ENCRYPTION_PASSWORD	= 5889011;
	protected final int DIALOG_UNLOCK_DB				= 5889012;
	protected final int DIALOG_TEXT_INPUT			= 5889013;
	protected final int DIALOG_UNLOCK_PRIVACY		= 5889014;
	protected final int DIALOG_CATEGORY_ADDEDITDELETE = 5889015;
	protected final int DIALOG_INVALID_DB				= 5889016;
	protected final int DIALOG_PROMPT_WITH_CHECKBOX	= 5889017;
	protected final int DIALOG_LOCATION_PICKER		= 5889018;
	protected final int DIALOG_FILE_BROWSER			= 5889019;
	protected final int DIALOG_LOCATION_ADDRESS		= 5889020;
	protected final int DIALOG_TTS					= 5889021;
	protected final int DIALOG_DATETIMEPICKER		= 5889022;

	protected ArrayList<GenericOptionList.GenericOption> m_arrayAlternateContextItems = null;
	
	protected Class<? extends Activity> m_cThemeClass = null;
	
	/**
	 * A value of -1 means no record or position is selected. The Last* fields hold the previous
	 * selection, using the same -1 convention.
	 */
	protected long m_lContextRecordID = -1;
	protected int m_iContextRecordPosition = -1;
	protected long m_lLastContextRecordID = -1;
	protected int m_iLastContextRecordPosition = -1;
	protected boolean m_bContextMenuVisible = false;

	protected int m_iDisplaySizeID = 0;
	
	protected int m_iContextMenuID = 0;
	
	protected Hashtable<String,ClSqlDatabase.CategoryInfo> m_hashCategoryInfo = null; 
	protected ArrayList<ClSqlDatabase.CategoryInfo> m_cCategoryInfoArray = null;
	
	protected int m_iCategoryButtonViewParentID = 0;
	protected String m_sCategories = null;
	
	protected boolean m_bMaskPrivate = false;
	protected boolean m_bHidePrivate = false;
	
	protected boolean m_bShowPrivateDialog = false;
	
	protected int m_iLinkingLayoutID = 0;
	protected int m_iLinkingAddButtonID = 0;
	protected boolean m_bLinkingViewMode = false;
	
	protected int m_iCategoryLayoutID = 0;
	protected int m_iCategoryAddButtonID = 0;
	protected boolean m_bCategoryViewMode = false;
	
	public interface ProgressCancelCallback
	{
		void onCancel();
	}
	
	protected ProgressCancelCallback m_cProgressBarCancelListener = null;
	protected boolean m_bGenericProgressIndeterminate = false;
	protected ProgressDialog m_dlgGenericProgress = null;
	protected ClxProgressDialog m_dlgGenericProgressBar = null;
	
	protected Thread m_threadBuildInternalTableDB = null;
	protected long m_lBuildStartRange = 0;
	protected long m_lBuildEndRange = 0;
	protected long m_lBuildTimeIncrement = 0;
	protected int m_iBuildMinimumInstances = 0;
	protected int m_iBuildRecursiveCount = 0;
	
	protected View.OnCreateContextMenuListener m_cContextMenuListener = null;
	
	protected GenericOptionList m_cGenericSelectionDlg = null;
	protected boolean m_bGenericSelectionAllowMultiple = false;
	
	public interface SelectionDlgCallback
	{
		void onResult(ArrayList<Object> arrSelected, boolean[] bSelected, int iCallbackID);
		void onCancel();
	}
	protected SelectionDlgCallback m_cCallbackSelectionDlg = null;
	protected Object[] m_oSelectionDlgOptions = null;
	protected boolean[] m_bGenericSelectionSelected = null;
	protected String m_sGenericSelectionMessagePrompt = null;
	
	protected Handler m_handler = null;
	
	public boolean m_bActiveActivity = false;
	
	protected PowerManager.WakeLock m_cWakeLock = null;
	
	protected boolean m_bLaunchedFromShortcut = false;
	
	protected boolean m_bUserPressedBack = false;
	
	protected boolean m_bStartingActivity = false;
	
	/**
	 * The result is a single millisecond timestamp. The date-time picker callback below reuses
	 * this type, so both pickers report the same kind of value.
	 */
	public interface DatePickerDialogCallback
	{
		void onResult(long lTimeInMillis);
	}
	protected DatePickerDialogCallback m_cDatePickerCallback = null;
	protected long m_lDatePickerDefaultDate = 0;
	
	protected DatePickerDialogCallback m_cDateTimePickerCallback = null;
	protected long m_lDateTimePickerDefaultDate = 0;
	
	protected int m_iViewParentID = 0;
	
	protected int m_iContextViewID = 0;
	
	protected boolean m_bRestoringState = false;
	
	protected Activity m_cActivityParent = null;
	protected ViewGroup m_cViewGroupParent = null;
	
	protected long m_lViewRecordId = 0;
	
	/**
	 * These keys must match between saving and restoring state. Renaming one loses the value
	 * stored under the old name.
	 */
	protected static final String STATE_TABLET_VIEWID 	= "stateTabletViewId";
	protected static final String STATE_TABLET_ACTIVITY = "stateTabletActivity";
	protected static final String STATE_TABLET_RECORDTYPE = "stateTabletRecordType";
	
	protected Activity m_cTabletActivity = null;
	protected int m_iTabletRecordType = 0;
	
	protected Spinner m_spSortBy = null;
	protected Spinner m_spScheme = null;
	protected Spinner m_spGroupBy = null;
	
	protected int m_iDisplaySizeMiscFlag = 0;
	protected int m_iThemeMiscFlag = 0;
    protected String m_sLanguageCode = null;
	protected String m_sLanguageCountry = null;
	
	protected long m_lGroupBy = 0;
	protected boolean m_bInitializedListView = false;
	protected ListAdapter m_cListAdapter = null;
	protected ExpandableListAdapter m_cExpandableListAdapter = null;
	/**
	 * A value of -1 means no group position is set.
	 */
	protected int m_iGroupPos = -1;
	
	protected boolean m_bLaunchedFromSearch = false;
	
	protected BroadcastReceiver m_cShakeReceiver = null;
	protected long m_lActivityStart = 0;
	
	protected BroadcastReceiver m_cCalendarRefreshReceiver = null;
	
	protected BroadcastReceiver m_cSmsMmsReceiver = null;
	
	protected String m_sNoCategoryName = null;
	
	protected String m_sGenericUrlMessage1 = null;
	protected String m_sGenericUrlMessage2 = null;
	protected String m_sGenericUrlURL = null;
	protected String m_sGenericUrlTitle = null;
	protected String m_sButtonText1 = null;
	protected String m_sButtonText2 = null;
	protected View.OnClickListener m_cButtonListener1 = null;
	protected View.OnClickListener m_cButtonListener2 = null;
	
	/**
	 * Codes for the action waiting on private-record unlock. NONE (0) is the idle state.
	 * m_lPrivateID and m_iPrivateIndex use -1 for no record.
	 */
	public static final int PRIVATE_ACTION_NONE = 0;
	public static final int PRIVATE_ACTION_VIEW = 1;
	public static final int PRIVATE_ACTION_EDIT = 2;
	public static final int PRIVATE_ACTION_COPY = 3;
	
	protected int m_iPrivateAction = PRIVATE_ACTION_NONE;
	protected long m_lPrivateID = -1;
	protected int m_iPrivateIndex = -1;
	
	protected long m_lFontID = 5;
	
	protected boolean m_bClosingForEncryptionReload = false;
	
	protected long m_lLastDbOpenedTime = 0;
	
	protected String m_sUnlockTitle = null;
	protected String m_sUnlockLine1 = null;
	protected boolean m_bUnlockVerifyTwice = false;
	
	protected UnlockDialog.OnUnlockDialogResultListener m_cUnlockListener = null;
	protected UnlockDialog m_cUnlockDialog = null;
	protected UnlockDialog m_cUnlockPrivateDialog = null;
	protected PasswordDialog m_cPasswordUnlockDialog = null;
    protected boolean m_bFinishing = false;
	
	protected String m_sTextInputTitle = null;
	protected String m_sTextInputMessage = null;
	protected String m_sTextInputInput = null;
	protected String m_sTextInputOther = null;
	protected TextInputDialog.OnTextInputListener m_listenerTextInput = null; 
	
	protected int m_iCategoryClickedPosition = -1;

	protected boolean m_bUseOptionsMenu = false;
	
	protected Location m_cCurrentLocation = null;
	
	protected String m_sPromptWithCheckboxText = null;
	protected DialogYesNoWithCheckbox.OnDialogResult m_cPromptWithCheckboxCallback = null;
	
	protected ShowAlarmPickerCallback m_cShowAlarmPickerCallback = null;
	public interface ShowAlarmPickerCallback
	{
		void onShowAlarmPicker(Uri param);
	}
	
	protected int m_iSideMenuColor = 0;
	
	protected boolean m_bUseSideMenu = true;
	protected boolean m_bUseSideSearch = false;
	
	protected LocationPickerDialog.LocationPickerDialogListener m_cLocationPickerDialogListener = null;
	protected LocationPickerDialog.LocationInfo m_cLocationPickerDialogInfo = null;
	protected int m_iLocationPickerRequestCode = 0;
	protected boolean m_bLocationPickerShowCompany = true;
	
	protected FileBrowserDialog.OnFileBrowserDialogResult m_cFileBrowserDialogListener = null;
	protected String m_sFileBrowserDialogPath = null;
	
	public interface OnGetFileListener
	{
		void onGetFile(Intent data);
	}
	
	public interface AddLinkCallback
	{
		void onAddLink(long lAttachmentID, String sActivityClass);
	} 
	
	protected OnGetFileListener m_cGetFileListener = null;
	protected View m_viewGetFileListenerSource = null;
	
	protected String m_sGetFileCameraPictureName = null;
	protected String m_sGetFileCameraPictureNameShared = null;
	
	protected CL_Tables.Attachment.AttachmentInfo m_attachmentInfoSaved = null;
	
	protected boolean m_bLaunchTTSOnLaunch = false;
	
	protected String m_sCategoryFilter = null;
	
	protected boolean m_bInTabletMode = false;
	
	protected AddLinkCallback m_AddLinkCallback = null; 
	
	/**
	 * Links a permission callback ID to the code to run on grant or on denial. Either Runnable may
	 * be left null.
	 */
	private static class PermissionInfo {
		public int CallbackID = 0;
		public Runnable OnSuccess = null;
		public Runnable OnFailure = null;
	}

	protected boolean m_bNewInterfaceOldValue = false;
	
	protected boolean m_bMultiSelectMode = false;
	
	/**
	 * Multi-select operation codes. The add-category slot starts as ADD and can be switched to
	 * SET.
	 */
	protected final int MULTISELECT_DELETE = 1;
	protected final int MULTISELECT_ADD_CATEGORY = 2;
	protected final int MULTISELECT_SET_CATEGORY = 3;
	protected int m_iMultiSelectOptionAddCategory = MULTISELECT_ADD_CATEGORY;
	
	private HashMap<Object,Object> m_mapListSelected = null;

	/**
	 * Permission callback IDs start at 5000000. This keeps them apart from the activity codes
	 * (12000 and up) and the dialog IDs (5889000 and up). Each ID is the key into
	 * m_hashPermissionCallbacks.
	 */
	private int m_iPermissionCallbackID = 5000000;
	/**
	 * Created with the instance, so this map is never null. m_mapListSelected, by contrast, stays
	 * null until something assigns it.
	 */
	private HashMap<Integer,PermissionInfo> m_hashPermissionCallbacks = new HashMap<Integer,BaseActivity.PermissionInfo>();  
	
	private GestureDetector m_cGestureSideMenuDetector = null;
	
	protected float m_fDensity = 0;
}
