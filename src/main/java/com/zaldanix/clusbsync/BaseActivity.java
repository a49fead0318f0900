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
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import androidx.activity.EdgeToEdge;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import android.app.Dialog;
import android.content.DialogInterface;
import java.util.Calendar;
import android.view.MenuItem;
import android.widget.ListView;
import com.zaldanix.clusbsync.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.LocationPickerDialog.LocationInfo;
import java.util.Iterator;
import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.content.Context;
import android.widget.CheckBox;
import android.content.ContentValues;
import android.graphics.Color;
import android.view.Menu;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorTreeAdapter;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.ScrollView;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import java.io.File;
import org.json.JSONArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.Manifest;
import android.app.SearchManager;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.view.Gravity;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import com.zaldanix.ppp.Inet;
import java.util.TimeZone;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import java.util.Map;
import android.annotation.SuppressLint;
import androidx.core.content.FileProvider;
import java.io.IOException;

/**
 * Base Activity for all Activities in App. We need to have one place where the activities 
 * can all look for changes that are needed for all activities for when users settings 
 * change for things like language and theme. I have also put the GroupBy setup into one 
 * place.
 *
 * Base for the app's activities. Dialog arguments are parked in protected fields before
 * showDialog, because showDialog takes only an id and cannot carry them.
 *
 * Base for record screens: keeps the link and category rows of the current layout in step with
 * their ';' lists, gates viewing and editing of private items behind the privacy password, and
 * drives the shared progress dialogs.
 */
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

	// This Class list specifies the order of the list screens when shaking the device.
	// Shaking switches from the current list screen to the class that follows it in
	// this list (wrapping around to the first one).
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

	// Themes
	protected	int						m_iThemeID 				= 0;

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
	// A negative value means no record was selected
	protected int m_iContextRecordPosition = -1;
	protected long m_lLastContextRecordID = -1;
	protected int m_iLastContextRecordPosition = -1;
	protected boolean m_bContextMenuVisible = false;
	//Display Size ID

	protected int m_iDisplaySizeID = 0;

	protected int m_iContextMenuID = 0;
	// Category filter related
	// A hashtable of the categories

	protected Hashtable<String,ClSqlDatabase.CategoryInfo> m_hashCategoryInfo = null; 
	// An array of ClSqlDatabase.CategoryInfo objects
	protected ArrayList<ClSqlDatabase.CategoryInfo> m_cCategoryInfoArray = null;
    /**
     * 0 means this screen has no category filter bar, and updateCategoryFilterButton does nothing.
     */

	protected int m_iCategoryButtonViewParentID = 0;
	protected String m_sCategories = null;

	protected boolean m_bMaskPrivate = false;
	protected boolean m_bHidePrivate = false;

	protected boolean m_bShowPrivateDialog = false;
    //Linking

	protected int m_iLinkingLayoutID = 0;
	protected int m_iLinkingAddButtonID = 0;
	protected boolean m_bLinkingViewMode = false;
    //Categories

	protected int m_iCategoryLayoutID = 0;
	protected int m_iCategoryAddButtonID = 0;
	protected boolean m_bCategoryViewMode = false;

    /**
     * Invoked when the user cancels a generic progress dialog that was shown with a callback.
     */
	public interface ProgressCancelCallback
	{
		void onCancel();
    }

	protected ProgressCancelCallback m_cProgressBarCancelListener = null;
	protected boolean m_bGenericProgressIndeterminate = false;
	// generic progress bar
	protected ProgressDialog m_dlgGenericProgress = null;
	// progress bar with progress info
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

	/**
	 * Callback to return when detail selection is made
	 */
    public static interface SelectionDlgCallback
    {
		/* Selection has been made */
		public void onResult(ArrayList<Object> objectItems, boolean[] achCheckedItems, int iRecordtype);

		/* User canceled selection */
		public void onCancel();
    }
	protected SelectionDlgCallback m_cCallbackSelectionDlg = null;
	protected Object[] m_oSelectionDlgOptions = null;
	protected boolean[] m_bGenericSelectionSelected = null;
	protected String m_sGenericSelectionMessagePrompt = null;

	protected Handler m_handler = null;

	public boolean m_bActiveActivity = false;

	protected PowerManager.WakeLock m_cWakeLock = null;

	protected boolean m_bLaunchedFromShortcut = false;
	// The flag is set when user presses the back button

	protected boolean m_bUserPressedBack = false;
	// We use this flag to not call onBack() when we are starting an activity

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
	// These are used to track the date picker
	protected long m_lDatePickerDefaultDate = 0;

	protected DatePickerDialogCallback m_cDateTimePickerCallback = null;
	protected long m_lDateTimePickerDefaultDate = 0;

	protected int m_iViewParentID = 0;

	protected int m_iContextViewID = 0;

	protected boolean m_bRestoringState = false;
	// used for tablet UI

	protected Activity m_cActivityParent = null;
	// used for tablet UI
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
	// Miscellaneous flag passed to App.loadTheme()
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
	// Cached name of the "No Category" category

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
    // 1 = view, 2 = edit, 3 = copy

	protected int m_iPrivateAction = PRIVATE_ACTION_NONE;
	// ID of record that is being queried or revealed 
	protected long m_lPrivateID = -1;
	// Index of record that is being queried or revealed 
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
		public void onShowAlarmPicker(Uri uriAlarm);
    }

	protected int m_iSideMenuColor = 0;

	protected boolean m_bUseSideMenu = true;
	protected boolean m_bUseSideSearch = false;

	protected LocationPickerDialog.LocationPickerDialogListener m_cLocationPickerDialogListener = null;
	protected LocationPickerDialog.LocationInfo m_cLocationPickerDialogInfo = null;
	protected int m_iLocationPickerRequestCode = 0;
	protected boolean m_bLocationPickerShowCompany = true;

	protected FileBrowserDialog.OnFileBrowserDialogResult m_cFileBrowserDialogListener = null;
    //---------------------------------------------------------------------
	protected String m_sFileBrowserDialogPath = null;

    // callback interface for when a file is selected
    public static interface OnGetFileListener
    {
		void onGetFile(Intent data);
    }

    /**
     * Notified after a contact is picked for linking, whether or not it was already linked.
     */
	public interface AddLinkCallback
	{
		public void onAddLink(long lContactID, String sName);
    }
    //---------------------------------------------------------------------

	protected OnGetFileListener m_cGetFileListener = null;
	protected View m_viewGetFileListenerSource = null;

	protected String m_sGetFileCameraPictureName = null;
	protected String m_sGetFileCameraPictureNameShared = null;

	protected CL_Tables.Attachment.AttachmentInfo m_attachmentInfoSaved = null;

	protected boolean m_bLaunchTTSOnLaunch = false;
	// this is the category filter used for the list view categories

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

        public PermissionInfo() {
            CallbackID = 0;
            OnSuccess = null;
            OnFailure = null;
        }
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

    /**
     * Static nested class, so it holds no hidden reference to an outer instance; the activity is
     * reached only through this field. If the field is null, messages get the default handling and
     * are otherwise dropped.
     */
    protected static class BaseHandler extends Handler {
        private BaseActivity m_cActivity = null;

        public BaseHandler(BaseActivity cActivity) {
            m_cActivity = cActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            // The base Handler runs first. The message is forwarded only while an activity is
            // attached.
            super.handleMessage(msg);
            
            if(m_cActivity!=null)
                m_cActivity.onHandleMessage(msg);
        }
    }

    /**
     * @hide
     */        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("BaseActivity", "onCreate: called from base activity");
        // Edge-to-edge
        EdgeToEdge.enable(this);

        Window window = getWindow();

        // 1. Listen for insets on the content view and pad the view accordingly
        View contentView = findViewById(android.R.id.content);
        // The content view is padded by the status bar height at the top. At the bottom it uses
        // the larger of the keyboard and navigation bar insets. For example, with the keyboard at
        // 800 and the navigation bar at 48, the padding is 800; with the keyboard hidden it is 48.
        // Side padding is always 0.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Apply top padding for status bar
            v.setPadding(0, systemBarInsets.top, 0, Math.max(imeInsets.bottom, systemBarInsets.bottom));
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });

        // 2. Set the status bar color to dejablue
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.dejablue));

        // 3. Control the status bar icon and navigation bar appearance
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(false); // Force light icons for dark dejablue background
        controller.setAppearanceLightNavigationBars(true); // Force dark icons for light nav bar background

        // This block has its own catch, so a failure while loading prefs or the theme still lets
        // super.onCreate run below. setTheme is applied here, before super.onCreate and before any
        // content view exists.
        try {
            m_bClosingForEncryptionReload = false;
        
            // Save display density
            DisplayMetrics  displayMetrics = App.getDisplayMetrics(getContext());
            if(displayMetrics!=null)
                m_fDensity = displayMetrics.density;
                
            // The handler must exist before the posts further down, which run onShowSearch and
            // onAdd.
            m_handler = new BaseHandler(this);
            verifyEncryptionPassword();

            // Set the program to use the desired theme before we draw the contacts
            Log.d("BaseActivity", "onCreate() " + getClass().getName());
            if(getIntent()!=null)
                Log.logIntent(getIntent(), "BaseActivity.onCreate()");
            else
                Log.d("BaseActivity", "onCreate() getIntent() is null");
            
            // Make sure we are initialized
            if(App.DB==null)
                App.initialize(this);

            // Set the theme class
            if(m_cThemeClass==null)
                m_cThemeClass = this.getClass();
            
            // Load the font size and theme
            Log.d("BaseActivity", "Loading font sizes/theme/colors");
            // These values are captured once here. onResume compares against them (theme, side
            // menu color, new interface) to decide whether to restart or refresh.
            m_iDisplaySizeID = DejaLink.loadDisplaySize(this, m_iDisplaySizeMiscFlag);
            m_iThemeID = calculateThemeID();
            // The pref is read as a long and stored as an int; onResume compares the long pref
            // against this int.
            m_iSideMenuColor = (int) App.getPrefLong(getContext(), "sideMenuColor", 0);  // Load our current side menu color (we use this to look for changes in order to reload)
            m_bUseSideSearch = App.isPlanPlus(getContext()); // Load if user pays or not for enhanced side menu search
            m_bNewInterfaceOldValue = App.useNewInterface(getContext());  // Track the old value used for use new interface for detecting changes

            // Load what category is used for a filter
            loadCategoryFilter();
            
            // Load the font that we use 
            m_lFontID = App.getPrefLong(getContext(), "font", 5);
            
            // Set the desired theme
            if(m_iThemeID!=0 && useTheme()) {
                setTheme(m_iThemeID);
            }

            Log.d("BaseActivity", "Finished with pre super.onCreate() logic");
        } catch(Exception e) {
           Log.e("BaseActivity", "onCreate() before super.onCreate()", e);
        }
        
        try {
            super.onCreate(savedInstanceState);

            Intent intent = getIntent();
    
            m_bLaunchedFromSearch = false;
            if(intent!=null && intent.getBooleanExtra("extraLaunchedFromSearch", false)==true)
                m_bLaunchedFromSearch = true;
            
            verifyPrivate(true);
            
            m_cContextMenuListener = new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    ExpandableListView.ExpandableListContextMenuInfo expandableInfo = null;
                    AdapterView.AdapterContextMenuInfo               info = null;
                    // This starting value is only a placeholder; it is read only after being
                    // overwritten in the expandable branch.
                    long                                             lPacked = 7;

                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(m_iContextMenuID, menu);
    
                    // Get the information identifying the record that was tapped
                    if(isExpandableListView()==true) {
                        // The cast assumes menuInfo matches isExpandableListView(); a mismatch
                        // throws ClassCastException inside this listener.
                        expandableInfo = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
                    } else {
                        info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    }
    
                    // m_iGroupPos of -1 always means m_iContextRecordPosition is a top-level row.
                    // Long-pressing the third child of the second group gives group 1 and position
                    // 2. Long-pressing the second group header gives group -1 and position 1.
                    if(info!=null) {
                        m_lContextRecordID = info.id;
                        m_iContextRecordPosition = info.position;
                        m_iGroupPos = -1;
                        
                    } else if(expandableInfo!=null) {
                        long packedPos = expandableInfo.packedPosition;
                        m_lContextRecordID = expandableInfo.id;
                        m_iGroupPos = ExpandableListView.getPackedPositionGroup(packedPos);
                        m_iContextRecordPosition = ExpandableListView.getPackedPositionChild(packedPos);
                        lPacked = ExpandableListView.getPackedPositionType(packedPos);
                        if(lPacked==ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                            m_iContextRecordPosition = m_iGroupPos;
                            m_iGroupPos = -1;
                        }
                    }
                    
                    // This runs after the record fields are set and before the menu is cleared, so
                    // both hooks see the full inflated menu.
                    adjustContextMenu(menu, menuInfo);
                    displayAlternateContextMenu(menu); // We might replace our menu with a different context menu
                    
                    // We do not display the standard context menu itself
                    menu.clear();
                }
            };
            
            // Remember if we were launched from a shortcut
            if(getIntent()!=null) {
                m_bLaunchedFromShortcut = getIntent().getBooleanExtra("extraLaunchedFromShortcut", false);
                if(getIntent().getBooleanExtra("extraWakeDevice", false)==true) {
                    wakeDevice(); 
                }
            }

            // Set the language
            setLanguage();
            
            // Make sure the alarm database is open
            if(App.AlarmDB==null) {
                // On a false result the field is reset to null, so a later onCreate tries to open
                // it again.
                try {
                    App.AlarmDB = new AlarmDatabase(getContext());
                    if(App.AlarmDB.openDatabase()==false) // Don't keep it if it could not be opened
                        App.AlarmDB = null;
                } catch(Exception e) {
                    Log.e("BaseActivity", "AlarmDB.openDatabase() failed", e);
                }
            }
            
            // Posting defers onShowSearch until the current onCreate call, including the
            // subclass's own onCreate code, has returned.
            if(showSearchOnLaunch())
                m_handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        onShowSearch();
                    }
                });
                
            if(intent!=null && intent.getBooleanExtra("extraEncryptionRestarted", false)==true) {
                onEncryptionRestartedActivity();
            }
            
            initializeGestureSideMenuListener();

            // The extra is removed from the activity's intent. This class reuses that intent in
            // startActivity(getIntent()) when it restarts for a theme or font change.
            if(showAddOnLaunch()) {
                intent = getIntent();
                if(intent!=null && intent.hasExtra("extraLaunchAdd")==true) {
                    intent.removeExtra("extraLaunchAdd");
                }
                
                // Posted for the same reason as the search launch above: onAdd runs after onCreate
                // has finished.
                m_handler.post(new Runnable() {
                    public void run() {
                        onAdd();
                    }
                });
            }

            if(intent!=null && intent.getBooleanExtra("extraLaunchTTS", false)==true) {
                m_bLaunchTTSOnLaunch = true;
            }

            m_bInTabletMode = DejaLink.isTabletMode(getContext());
        } catch(Exception e) {
           // Logging is switched on before the error is written, so this failure is always
           // recorded.
           App.enableLogging(true);
           Log.e("BaseActivity", "onCreate()", e);
        }
    }

    /**
     * Return the font sizes that can be selected.
     * @return
     */
    protected Utility.SpinnerItem[] getFontSizes()
    {
        // The sizes are listed in the order DISPLAYSIZE_DELIGHTFUL, DISPLAYSIZE_BUSINESS, DISPLAYSIZE_TYPEA, not numerically; each item's value is the
        // size ID itself.
        Utility.SpinnerItem[] items = new Utility.SpinnerItem[3];
        
        items[0] = new Utility.SpinnerItem(DisplaySize.getDisplaySizeName(getContext(), DisplaySize.DISPLAYSIZE_DELIGHTFUL), DisplaySize.DISPLAYSIZE_DELIGHTFUL);
        items[1] = new Utility.SpinnerItem(DisplaySize.getDisplaySizeName(getContext(), DisplaySize.DISPLAYSIZE_BUSINESS), DisplaySize.DISPLAYSIZE_BUSINESS);
        items[2] = new Utility.SpinnerItem(DisplaySize.getDisplaySizeName(getContext(), DisplaySize.DISPLAYSIZE_TYPEA), DisplaySize.DISPLAYSIZE_TYPEA);
        
        return items;
    }

    /**
     * Initialize the layout for the pull out menu.
     * @hide
     */
    protected void initContextMenu() {
        // Tablet sub-screens get no pull-out menu setup at all.
        if(isTabletSubScreen()==true)
            return;
    
        // Our Color Scheme spinner. We need to set it to the current color scheme.
        m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
        if(m_spScheme!=null) {
            // There are exactly two entries, light and dark, each with a card or non-card value
            // chosen by useCardTheme().
            Utility.SpinnerItem[]   items = new Utility.SpinnerItem[2];

            if(useCardTheme()==true) {
                items[0] = new Utility.SpinnerItem(getContext().getString(R.string.colorscheme_light), R.style.CLThemeCard_White);
            } else {
                items[0] = new Utility.SpinnerItem(getContext().getString(R.string.colorscheme_light), R.style.CLTheme_White);
            }
            
            if(useCardTheme()==true) {
                items[1] = new Utility.SpinnerItem(getContext().getString(R.string.colorscheme_dark), R.style.CLThemeCard_Black);
            } else {
                items[1] = new Utility.SpinnerItem(getContext().getString(R.string.colorscheme_dark), R.style.CLTheme_Black);
            }
            
            // Setup our color scheme spinner
            Utility.fillSpinner(m_spScheme, getContext(), items);
            
            // Select the correct theme in the spinner
            selectSpinnerItem(m_spScheme, m_iThemeID);
            
            // Set the listener to listen for when a new selection is made
            m_spScheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    Utility.SpinnerItem             item;
                    
                    item = (Utility.SpinnerItem)m_spScheme.getSelectedItem();
                    // onItemSelected also fires for the initial or programmatic selection. This
                    // comparison keeps that from restarting the activity when the current theme is
                    // selected. onChangeTheme toggles rather than reading the item, which matches
                    // the pick only because there are two entries.
                    if(item.getInt()!=m_iThemeID)
                        onChangeTheme();
                }
                
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
        
        // Our Group By spinner. We need to set it to the current grouping.
        if(m_spGroupBy!=null) {
            Utility.SpinnerItem[]   items;

            items = getGroupByItems();
            if(items!=null) {
                // Setup our Grouping spinner
                Utility.fillSpinner(m_spGroupBy, this, items);
                
                // Select the correct group by
                selectSpinnerItem(m_spGroupBy, m_lGroupBy);
                
                // Set the listener to listen for when a new selection is made
                m_spGroupBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                        Utility.SpinnerItem item;
                        
                        item = (Utility.SpinnerItem)m_spGroupBy.getSelectedItem();
                        // The field is updated before onGroupBy so the handler sees the new
                        // grouping.
                        if(item.getInt()!=m_lGroupBy) {
                            m_lGroupBy = item.getInt();
                            onGroupBy();
                        }
                    }
                    
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            }
        }
    }

    /**
     * This is the event that is called when the theme is changed. It saves the new theme and restarts the activity.
     */
    protected void onChangeTheme() {
        // Set the theme class
        if(m_cThemeClass==null)
            m_cThemeClass = this.getClass();

        // Any white theme, plain or card, becomes plain black; anything else becomes plain white.
        // The card variant is applied afterward.
        if(m_iThemeID==R.style.CLTheme_White || m_iThemeID==R.style.CLThemeCard_White) {
            m_iThemeID = R.style.CLTheme_Black;
        } else {
            m_iThemeID = R.style.CLTheme_White;
        }
        
        // If we are using card theme then we need to use the "Card" version of the selected theme
        if(useCardTheme()==true) {
            if(m_iThemeID==R.style.CLTheme_White)
                m_iThemeID = R.style.CLThemeCard_White;
                else if(m_iThemeID==R.style.CLTheme_Black)
                    m_iThemeID = R.style.CLThemeCard_Black;
        }
        
        // Save our current activity's theme
        App.saveTheme(getContext(), m_cThemeClass, m_iThemeID, m_iThemeMiscFlag);

        // If we are using card theme then we need to use the "Card" version of the selected theme
        if(useCardTheme()==true)
            m_iThemeID = getCardTheme(m_iThemeID);
        
        // Restart our our current activity
        finish();
        startActivity(getIntent());
    }

    /**
     * Called when the font is changed. Restarts the activity.
     */
    protected void onChangeFont() {
        // This restarts with the same intent so the new instance reads the font pref in onCreate.
        finish();
        startActivity(getIntent());
    }

    /**
     * Called when the activity is about to stop being displayed. 
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        try {
            m_bActiveActivity = false;
            Log.d("BaseActivity", "onPause() (" + getClass().toString() + ")");
            
            // We don't know which activity it is so it should always be null in any activity
            DejaLink.CURRENT_ACTIVITY = null;

            unregisterCalendarRefreshReceiver();
            unregisterSmsMmsReceiver();
            
            // Ensure all our preferences are stored
            if(App.DB!=null)
                App.DB.checkCommitPrefs();
            
            // This waits at most 500 ms for the build thread and ignores interruption. The field
            // is cleared either way, so a later pause does not touch the thread again.
            if(m_threadBuildInternalTableDB!=null) {
                try {
                    m_threadBuildInternalTableDB.join(500);
                } catch(InterruptedException e) {
                    
                }
                m_threadBuildInternalTableDB.interrupt();
                m_threadBuildInternalTableDB = null;
            }
            
            // Clean up our speech recognition
            if(useSpeechRecognition()==true)
                SpeechRecognition.closeSpeechRecognition();
        } catch(Exception e) {
           Log.e("BaseActivity", "onPause()", e);
        }

        // The wake lock is released in its own try, so a failure in the cleanup above still
        // releases it. The field is nulled so it is released only once.
        try {
            if(m_cWakeLock!=null) {
                m_cWakeLock.release();
                m_cWakeLock = null;
            }
        } catch(Exception e) {
        }
    }

    /**
     * Close the activity if the right button is pressed.
     * @hide
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // An open side menu or side search consumes any key, not just Back, and closes first.
        if(isSideMenuOpen()==true) {
            closeSideMenu();
            return true;
        }

        if(isSideSearchOpen()==true) {
            closeSideSearch();
            return true;
        }
        
        boolean bFinishActivity = false;
        // For Back, when onBack() returns true the default handling runs. When it returns false
        // the activity stays open. Either way the key is reported as handled and
        // m_bUserPressedBack is set. Other keys fall through to super.
        if(keyCode==KeyEvent.KEYCODE_BACK ) {
            bFinishActivity = onBack();
            if(bFinishActivity==true)
                super.onKeyDown(keyCode, event);
            else
                bFinishActivity = true;
            m_bUserPressedBack = true;
        }

        // If the key was not handled then pass it on
        if(bFinishActivity==false)
            return super.onKeyDown(keyCode, event);
        
        return bFinishActivity;
    }

    /**
     * Called when the activity becomes active again. Checks for changed settings and restarts the activity if needed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // If our font has changed then we need to restart our activity
        if(m_lFontID!=App.getPrefLong("font", 5L) && App.DB!=null) {
            onChangeFont();
            return;
        }
        
        // Invalidate our private password
        if(DejaLink.isPrivacyExplicitlySet()==false)
            DejaLink.invalidatePrivacyPassword();
        
        // Pause the syncs
        if(App.sDejaLink!=null) {
            if(App.sDejaLink.mContactsSync!=null)
                App.sDejaLink.mContactsSync.pauseSync(5000);
            
            if(App.sDejaLink.mCalendarSync!=null)
                App.sDejaLink.mCalendarSync.pauseSync(5000);
        }

        Log.d("BaseActivity", "onResume() (" + getClass().toString() + ")");

        Intent intent = getIntent();
        try {
            // Make sure we are running in the correct language
            setLanguage();
            
            // These flags are reset every time the activity comes to the front.
            m_bUserPressedBack = false;
            m_bStartingActivity = false;
            
            // Set the theme class
            if(m_cThemeClass==null)
                m_cThemeClass = this.getClass();
            
            // Set the font size
            if(App.DB!=null)
                m_iDisplaySizeID = DejaLink.loadDisplaySize(this, m_iDisplaySizeMiscFlag);
            
            // Update our menu
            if(m_spScheme!=null)
                selectSpinnerItem(m_spScheme, m_iThemeID);
            
            // Update our menu
            if(m_spGroupBy!=null)
                selectSpinnerItem(m_spGroupBy, m_lGroupBy);

            // If our settings have changed then we need to restart
            if(App.DB!=null) {
                // If the theme ID has changed then we need to start a new instance of ourselves so that we can load it
                if(calculateThemeID()!=m_iThemeID) {
                    Log.d("BaseActivity", "Restarting activity due to theme change");
                    finish();
                    startActivity(intent);
                    return;
                }
                
                // If the new interface setting has changed then restart the activity.
                if(m_bNewInterfaceOldValue!=App.useNewInterface(getContext())) {
                    Log.d("BaseActivity", "Restarting activity due to new interface change");
                    finish();
                    startActivity(intent);
                    return;
                }

                // Check to see if the user changed their Side Menu color
                if(App.getPrefLong(getContext(), "sideMenuColor", 0)!=m_iSideMenuColor) {
                    Log.d("BaseActivity", "Side menu color changed, updating to use new side menu color");
                    SideMenuView sideMenuView = findSideMenuView();
                    if(sideMenuView!=null) {
                        m_iSideMenuColor = (int) App.getPrefLong(getContext(), "sideMenuColor", 0);
                        Log.d("BaseActivity", "Using new side menu color (" + m_iSideMenuColor + ")");
                        sideMenuView.setSideMenuColor(m_iSideMenuColor);
                        sideMenuView.refresh();
                    }
                }
            }

            // Refresh our private PW timeout
            DejaLink.refreshPrivacyPassword(false);
            verifyPrivate(false);
            
            // Remember that we are the active activity so that others can query to see if we are the top activity
            m_bActiveActivity = true;
            
            // Remember that we are the most recently active activity
            DejaLink.CURRENT_ACTIVITY = this;
            
            // If this was not a search launch, the last search is rerun locally so the list
            // reflects it again.
            m_bLaunchedFromSearch = false;
            if(intent!=null && intent.getBooleanExtra("extraLaunchedFromSearch", false)==true)
                m_bLaunchedFromSearch = true;

            // If we were not launched from a search then repeat the last search
            if(m_bLaunchedFromSearch==false) {
                // Repeat our local search
                SearchProvider.LOCAL_SEARCH = true;
                SearchProvider.runLastSearch(this);
            }

            registerCalendarRefreshReceiver();
            registerSmsMmsReceiver();
                
            verifyEncryptionPassword();

            // If the database has changed then do what we want to handle those changes.
            if(App.DB!=null) {
                if(isDbChanged()==true)
                    onDbChanged();

                // The open time is stored after isDbChanged() has run, so the next resume compares
                // against this database open.
                m_lLastDbOpenedTime = App.DB.m_lDbOpenedTime;
            }
            
            // If we have an open database then we can hide the UNLOCK dialog
            if(App.DB!=null && m_cUnlockDialog!=null)
                dismissDialog(DIALOG_UNLOCK_DB);

            // If the database was invalid or missing then we should display the message to the user
            if(ClSqlDatabase.wasDBInvalid(getContext()) || ClSqlDatabase.wasDBMissing(getContext())) {
                // If we are not using local storage then we need to make sure we have storage permission first
                if(App.useLocalStorageForApp(getContext())==false && 
                   hasPermissionForDB()==false) {
                    requestPermissionForDB(new Runnable() {
                        @Override
                        public void run() {
                            if(hasPermissionForDB()==false) {
                                // If we don't have permission then we are going to finish the activity
                                finish();
                            } else {
                                // If we got permission then we want to restart
                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    // Otherwise just display the error.
                    showDialog(DIALOG_INVALID_DB);
                }
            }
            
            // If we have an attachment from before we need to get that control to refresh itself
            loadAttachmentFromBefore();
            // A saved attachment is restored only when the view that requested the file is an
            // AttachmentListControl.
            if(m_attachmentInfoSaved!=null && 
               m_viewGetFileListenerSource!=null &&
               m_viewGetFileListenerSource instanceof AttachmentListControl) {
                ((AttachmentListControl)m_viewGetFileListenerSource).addAttachment(m_attachmentInfoSaved);
            }
            
            // The XMPP check is skipped when the activity was launched as an alarm.
            if(getIntent().getBooleanExtra("extraLaunchedAsAlarm", false)==false)
                verifyXMPP();  
            
            fixThemeBackground();
            
            // Check whether to prompt the user to leave a review
            checkLeaveReviewPrompt();
            checkAndLaunchSpeechRecognition();

            verifyWifiSyncIP();

            // A Cloud push sync runs on every resume while this pref equals 1.
            if(App.DB!=null && App.DB.getPrefLong("cloudSyncOnConnect")==1) {
                Log.d("BaseActivity", "Cloud sync on connect flag is set, attempting to run a Cloud sync");
                App.runCloudPushSync(getContext());
            }
            verifyPostNotificationPermission();
        } catch(Exception e) {
           Log.e("BaseActivity", "onResume()", e);
        }
    }

    @Override
	protected Dialog onCreateDialog(int iID) 
	{
		Dialog dialog = super.onCreateDialog(iID);
		if (dialog == null)
		{
			switch (iID)
		    {
			    case DIALOG_DATEPICKER: // Date picker
				{
					final Calendar calDate = Calendar.getInstance();
					if (m_lDatePickerDefaultDate != 0)
						calDate.setTimeInMillis(m_lDatePickerDefaultDate);
	
					dialog = new ClxDatePickerDialog(getContext(), getDialogTheme());
					((ClxDatePickerDialog)dialog).setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() 
					{
						public void onDateSelected(int year, int month, int day) 
						{
							Calendar calDate = Calendar.getInstance();
							calDate.set(Calendar.YEAR, year);
							calDate.set(Calendar.MONTH, month);
							calDate.set(Calendar.DAY_OF_MONTH, day);						
							if (m_cDatePickerCallback != null)
								m_cDatePickerCallback.onResult(calDate.getTimeInMillis());
						}
					});
					((ClxDatePickerDialog)dialog).initialize(calDate.get(Calendar.YEAR), 
                            calDate.get(Calendar.MONTH), 
                            calDate.get(Calendar.DATE));
				    break;
				}
			    case DIALOG_CLXDATEPICKER: // Date picker that only logs the selection
                {
                    dialog = new ClxDatePickerDialog(getContext(), getDialogTheme());
                    ((ClxDatePickerDialog)dialog).setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() 
                    {
                        public void onDateSelected(int year, int month, int day) 
                        {
                        	Log.d("BaseActivity", "onDateSelected(" + year + ", " + month + ", " + day + ")");
                        }
                    });
                    break;
                }
			    case DIALOG_CLXDATETIMEPICKER: // Date/time picker that only logs the selection
                {
			    	dialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
			    	((ClxDateTimePickerDialog)dialog).setTimeInterval((int)App.getPrefLong("timePickerInterval", 5L));
			    	((ClxDateTimePickerDialog)dialog).setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener()
					{
						@Override
						public void onDateTimeSelected(long time, long duration, boolean isAllDay)
						{
							Log.d("BaseActivity", "onDateTimeSelected(" + time + ", " + duration + ", " + isAllDay + ")");
						}
					});
                    break;
                }
                case DIALOG_DATETIMEPICKER: // Date/time picker
                {
                    final Calendar calDate = Calendar.getInstance();
                    if (m_lDateTimePickerDefaultDate != 0)
                        calDate.setTimeInMillis(m_lDateTimePickerDefaultDate);

                    dialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
                    ((ClxDateTimePickerDialog)dialog).setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener()
                    {
                        @Override
                        public void onDateTimeSelected(long time, long duration, boolean isAllDay)
                        {
                            if (m_cDateTimePickerCallback != null)
                                m_cDateTimePickerCallback.onResult(time);
                        }
                    });
                    ((ClxDateTimePickerDialog)dialog).initialize(calDate.getTimeInMillis(), 0L, false);
                    break;
                }
				case DIALOG_PASSWORD_VERIFY: // Private records password
					dialog = new PasswordDialog(getContext(), false);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface d)
						{
							if (d == null)
								return;
							
							PasswordDialog dialog = (PasswordDialog)d;
							String sUserPassword = dialog.m_sPassword;
							if (dialog.m_bCanceled == false)
							{
								if (sUserPassword == null)
									sUserPassword = "";
							
								// Compare the user's password with the one we have saved
								String sPassword = App.getPrefStr("privatePassword", "");
								if (sPassword == null)
									sPassword = "";
						
								if (sUserPassword.equals(sPassword))
								{
									onPasswordVerified();
									App.setPrefLong(getContext(), "privacyUnlockMode", 0L);
								}
								else
								{
									onPasswordFailed(sUserPassword);
								}
							}
							else
								onPasswordCanceled();
						}
					});
					break;
				case DIALOG_INVALID_DB: // Invalid database
					dialog = new InvalidDBDialog(getContext());
					break; 
				case DIALOG_UNLOCK_PRIVACY: // Private records unlock pattern
                {
                    UnlockDialog dialogUnlock = new UnlockDialog(getContext());
                    dialog = dialogUnlock;
                    m_cUnlockPrivateDialog = dialogUnlock;
                    dialogUnlock.setUnlockTitle(getContext().getString(R.string.unlock_private_records));
                    dialogUnlock.setTextLine1(null);
                    dialogUnlock.setVerifyTwice(false);
                    dialogUnlock.setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener()
                    {
                        public boolean onVerify(UnlockControl.Point[] points)
                        {
                            boolean bUnlockSuccessful = false;
                            String sUserPassword = UnlockPointsToString(points);
                            
                            // Compare the user's password with the one we have saved
                            String sPassword = App.getPrefStr("privatePassword", "");
                            if (sPassword == null)
                                sPassword = "";
                    
                            if (sPassword.equals(sUserPassword))
                            {
                                bUnlockSuccessful = true;
                                onPasswordVerified();
                                App.setPrefLong(getContext(), "privacyUnlockMode", 1L);
                            }
                            else
                                onPasswordFailed(sUserPassword);
                            return bUnlockSuccessful;
                        }
                        
                        public void onCancel()
                        {
                            onPasswordCanceled();
                        }
                    });
                    break;
                }
				case DIALOG_ENCRYPTION_PASSWORD: // Encrypted database password
				{
					m_cPasswordUnlockDialog = new PasswordDialog(getContext(), false);
					dialog = m_cPasswordUnlockDialog;
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface d)
						{
							if (d == null)
								return;
							
							PasswordDialog dialog = (PasswordDialog)d;
							String sPassword = dialog.m_sPassword;
							if (dialog.m_bCanceled == false && dialog.m_bSnoozed == false)
							{
								boolean bPasswordVerified = false;
							
								bPasswordVerified = onAttemptToOpenEncryptedDB(sPassword);
								if (bPasswordVerified == true)
								{
									// The database was opened with a text password
									App.setLocalSetting(getContext(), "encryptionUnlockMode", 0L);
								}
							}
							else
							{
								finish(); // Can't access the database without the password so we must close the activity
							}
						}
					});
					break;
				}
			    case DIALOG_CATEGORY: // Record category selection
			    {
			    	if (m_hashCategoryInfo == null)
			    		initializeCategoryInfoArray();
					
					dialog = new GenericOptionList(getContext(), null, getDialogTheme());
					((GenericOptionList)dialog).setMultiSelect(true);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface d)
						{
							if (d == null)
								return;
							
							GenericOptionList dialog = ((GenericOptionList)d);
							if (dialog.m_bCanceled == false)						    
							{		
								int iSize = m_cCategoryInfoArray.size();
								if (dialog.getMultiSelect() == false)
								{
									int i = 0;
									int iCategoryIndex = -1;
									ClSqlDatabase.CategoryInfo oSelectedCategory = (ClSqlDatabase.CategoryInfo)dialog.m_oResult;
									
									// Find the CategoryInfo on our internal list which matches the selected
									for (i = 0; i < iSize; i++)
									{
										if (m_cCategoryInfoArray.get(i).m_lID == oSelectedCategory.m_lID)
										{
											iCategoryIndex = i;
											break;
										}
									}

									if (iCategoryIndex >= 0)
									{
										ClSqlDatabase.CategoryInfo oCategory = m_cCategoryInfoArray.get(iCategoryIndex);
										if (oCategory.m_iSpecialCode == 100)
											updateCategory(null);
									    else
									    	updateCategory(oCategory.m_sName);
									}
								}
								else
								{
									ClSqlDatabase.CategoryInfo oCategoryTemp;
								
									// Build up the new category by looking at the dialog
									String sNewCategories = "";
									int i = 0;
									for (i = 0; i < iSize; i++)
									{
										oCategoryTemp = (ClSqlDatabase.CategoryInfo)dialog.m_oOptions[i];
										if (oCategoryTemp.m_bChecked == true)
										{
											// Never add the -unfiled- category
											if (oCategoryTemp.m_iSpecialCode != 100)
												sNewCategories += ";" + oCategoryTemp.m_sName;
										}
									}
									if (sNewCategories != null && sNewCategories.length() > 0)
										sNewCategories += ";";
									updateCategory(sNewCategories);
								}
							}
						}
					});
			    	break;
			    }
			    case DIALOG_CATEGORY_FILTER: // Category filter
                {
                    if (m_hashCategoryInfo == null)
                        initializeCategoryInfoArray();
                    dialog = new GenericOptionList(getContext(), null, getDialogTheme());
                    ((GenericOptionList)dialog).setMultiSelect(isCategoryFilterMultiSelect());
                    ((GenericOptionList)dialog).setUnfiledAsSingle(false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface d)
                        {
                            if (d == null)
                                return;
                            
                            GenericOptionList dialog = ((GenericOptionList)d);
                            if (dialog != null && dialog.m_bCanceled == false && dialog.m_oOptions != null)                            
                            {       
                                if (isCategoryFilterMultiSelect() == true)
                                {
	                                int i;
	                                String sNewCategories = "";
	                                ClSqlDatabase.CategoryInfo oCategoryInfo = null;
	                                int iCategoryFromDatabaseSize = m_cCategoryInfoArray.size();
	                                
	                                // Walk through each category
	                                boolean bAllChecked = true;
	                                int iSize = dialog.m_oOptions.length;
	                                for (i = 0; i < iSize; i++)
	                                {
	                                    oCategoryInfo = (ClSqlDatabase.CategoryInfo)dialog.m_oOptions[i];
	                                    int j;
	                                    
	                                    // Update the internal list
	                                    for (j = 0; j < iCategoryFromDatabaseSize; j++)
	                                    {
	                                        if (m_cCategoryInfoArray.get(j).m_lID == oCategoryInfo.m_lID)
	                                        {
	                                            if (oCategoryInfo.m_bChecked == true)
	                                            {
	                                                if (oCategoryInfo.m_iSpecialCode == 100)
	                                                    sNewCategories += ";-";
	                                                else
	                                                    sNewCategories += ";" + oCategoryInfo.m_sName;
	                                            }
	                                            else
	                                                bAllChecked = false;
	                                            m_cCategoryInfoArray.get(j).m_bChecked = oCategoryInfo.m_bChecked;
	                                        }
	                                    }
	                                }
	                                if (sNewCategories.length() > 0)
	                                    sNewCategories += ";";
	                                
	                                if (bAllChecked == true || sNewCategories.length() == 0)
	                                    sNewCategories = "*";
	                                
	                                onChangeCategoryFilter(sNewCategories);
                                }
                                else
                                {
                                    String sNewCategories = "";
                                    ClSqlDatabase.CategoryInfo oCategorySource = (ClSqlDatabase.CategoryInfo)dialog.m_oResult;
                                    if (oCategorySource != null)
                                    {
                                        int iSize = m_cCategoryInfoArray.size();
                                        for (int i = 0; i < iSize; i++)
                                        {
                                            ClSqlDatabase.CategoryInfo oCategoryInfo = m_cCategoryInfoArray.get(i);
                                            if (oCategoryInfo == oCategorySource || oCategoryInfo.m_sName.equalsIgnoreCase(oCategorySource.m_sName))
                                                oCategoryInfo.m_bChecked = true;
                                            else
                                                oCategoryInfo.m_bChecked = false;
                                        }
                                        
                                        if (oCategorySource.m_iSpecialCode == 100)
                                            sNewCategories += ";-;";
                                        else if (oCategorySource.m_iSpecialCode == 90)
                                            sNewCategories += "*";
                                        else
                                            sNewCategories += ";" + oCategorySource.m_sName + ";";
                                        onChangeCategoryFilter(sNewCategories);
                                    }
                                }
                            }
                        }
                    });
                    break;
                }
			    case DIALOG_CATEGORY_ADDEDITDELETE: // Add/edit/delete record categories
			    {
			        dialog = new CategoryAddEditDeleteDialog(getContext(), m_iThemeID);
			        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			        {
			            public void onDismiss(DialogInterface d)
			            {
			                if (d == null)
			                    return;
			                
			                CategoryAddEditDeleteDialog dialog = (CategoryAddEditDeleteDialog)d;
			                if (dialog.getResult() != CategoryAddEditDeleteDialog.RESULT_ADDCATEGORY)
			                    onChangeRecordCategories(m_iCategoryClickedPosition, dialog.getCategories());
			                if (dialog.getResult() == CategoryAddEditDeleteDialog.RESULT_ADDCATEGORY)
			                    onAddRecordCategory(); 
			            }
			        });
			        break;
			    }
                case DIALOG_GENERIC_PROGRESS: // Generic progress
                {	
                	m_dlgGenericProgress = new ProgressDialog(getContext(), m_bGenericProgressIndeterminate == true ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
                	if (m_bGenericProgressIndeterminate == false)
                	{
                		m_dlgGenericProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                		m_dlgGenericProgress.setMax(100);
                		m_dlgGenericProgress.setIndeterminate(m_bGenericProgressIndeterminate);
                	}
                	dialog = m_dlgGenericProgress;
                	dialog.setCancelable(false);
                	m_dlgGenericProgress.setOnDismissListener(new DialogInterface.OnDismissListener()
        			{
        				public void onDismiss(DialogInterface d)
        				{
        					removeDialog(DIALOG_GENERIC_PROGRESS);
        					m_dlgGenericProgress = null;
        				}
        			});
                    break;
                }
                case DIALOG_GENERIC_SELECTION: // Generic selection
                {  
                	m_cGenericSelectionDlg = new GenericOptionList(getContext(), null, getDialogTheme());
                	m_cGenericSelectionDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface d)
						{
							if (d == null)
								return;
							
							GenericOptionList dlg = (GenericOptionList)d;
							
							// Build the array of chosen db records/items
							int iSize = 0;
							ArrayList<Object> oFinalChosen = new ArrayList<Object>();					
							if (dlg.m_bCanceled == false)
							{						
								boolean[] bChecked = null;
								if (m_bGenericSelectionAllowMultiple == true)
								{
									int i;
									iSize = dlg.m_oOptions.length;
									bChecked = new boolean[iSize];
									if (dlg.m_bSelected != null)
									{
										for (i = 0; i < iSize; i++)
										{
											if (dlg.m_bSelected[i] == true)
											{
												oFinalChosen.add(dlg.m_oOptions[i]);
												bChecked[i] = true;
											}
											else
											    bChecked[i] = false;
										}
									}
									else
									{
										for (i = 0; i < iSize; i++)
										{
											if (dlg.m_oOptions[i] instanceof GenericOptionList.GenericOption)
											{
												bChecked[i] = ((GenericOptionList.GenericOption)dlg.m_oOptions[i]).m_bChecked;
												if (bChecked[i] == true)
													oFinalChosen.add(dlg.m_oOptions[i]);
											}
										}
									}
								}
								else if (dlg.m_oOptions != null)
								{
									iSize = dlg.m_oOptions.length;
									if (dlg.m_oResult != null)
										oFinalChosen.add(dlg.m_oResult);
									bChecked = new boolean[iSize];
									for (int j = 0; j < iSize; j++)
									{
										if (dlg.m_oOptions[j] == dlg.m_oResult)
											bChecked[j] = true;
										else
										    bChecked[j] = false;
									}
								}								
								
								// Were we given an array of options and did we find the result in that array?
								int iResult = -1;
								Object oResult;
								if (m_oSelectionDlgOptions != null && m_oSelectionDlgOptions.length > 0)
								{
									if (oFinalChosen.size() > 0)
										oResult = oFinalChosen.get(0);
									else
										oResult = null;
									
									for (int i = 0; i < m_oSelectionDlgOptions.length; i++)
									{
										if (m_oSelectionDlgOptions[i] == oResult)
										{
											iResult = i;
											break;
										}
									}
								}
								if (m_cCallbackSelectionDlg != null)
								{
									if (oFinalChosen.size() > 0 || dlg.m_bBackPressed == true || dlg.getMultiSelect() == true)
									    m_cCallbackSelectionDlg.onResult(oFinalChosen, bChecked, iResult);
									else
									    m_cCallbackSelectionDlg.onCancel();
								}
							}
							else
							{
								if (m_cCallbackSelectionDlg != null)
									m_cCallbackSelectionDlg.onCancel();
							}
						}			
					});
                	dialog = m_cGenericSelectionDlg;
                    break;
                }
                case DIALOG_GENERIC_URL: // Generic message with URL
                {  
                	dialog = new GenericUrlDialog(getContext());
                	if (m_sGenericUrlMessage1 != null)
                	{
                		if (m_sGenericUrlMessage1.length() > 0)
                			((GenericUrlDialog)dialog).add(2, m_sGenericUrlMessage1);
                	}
                	if (m_sGenericUrlMessage2 != null)
                	{
                		if (m_sGenericUrlMessage2.length() > 0)
                			((GenericUrlDialog)dialog).add(2, m_sGenericUrlMessage2);
                	}
                	if (m_sGenericUrlTitle != null && m_sGenericUrlURL != null)
                		((GenericUrlDialog)dialog).add(3, m_sGenericUrlTitle, m_sGenericUrlURL);
                	((GenericUrlDialog)dialog).addButton(4, m_sButtonText1, m_cButtonListener1);
                	if (m_sButtonText2 != null && m_sButtonText2.length() > 0)
                		((GenericUrlDialog)dialog).addButton(4, m_sButtonText2, m_cButtonListener2);
                	
                	// Remove the dialog when we dismiss
                	dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface d)
						{
							removeDialog(DIALOG_GENERIC_URL);
						}			
					});
                    break;
                }
                case DIALOG_GENERIC_PROGRESS_BAR: // Generic progress bar
                {	
                	m_dlgGenericProgressBar = new ClxProgressDialog(getContext(), false, null);
                	m_dlgGenericProgressBar.setOnDismissListener(new DialogInterface.OnDismissListener()
        			{
        				public void onDismiss(DialogInterface d)
        				{
        					removeDialog(DIALOG_GENERIC_PROGRESS_BAR);
        					m_dlgGenericProgressBar = null;
        					
        					if (m_cProgressBarCancelListener != null)
        						m_cProgressBarCancelListener.onCancel();
        				}
        			});
                	dialog = m_dlgGenericProgressBar;
                    break;
                }
                case DIALOG_UNLOCK_DB: // Encrypted database unlock pattern
                {
                    UnlockDialog dialogUnlock = new UnlockDialog(getContext());
                    dialog = dialogUnlock;
                    dialogUnlock.setUnlockTitle(getContext().getString(R.string.database_unlock));
                    dialogUnlock.setTextLine1(null);
                    dialogUnlock.setVerifyTwice(false);
                    dialogUnlock.setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener()
                    {
                        public boolean onVerify(UnlockControl.Point[] points)
                        {
                            boolean bUnlockSuccessful = onAttemptToOpenEncryptedDB(UnlockPointsToString(points));
                            if (bUnlockSuccessful == false)
                            {
	                            if (m_cUnlockDialog != null)
	                                m_cUnlockDialog.setTextLine1(getContext().getString(R.string.unlock_invalid_code));
                            }
                            App.setLocalSetting(getContext(), "encryptionUnlockMode", 1L);
                            return bUnlockSuccessful;
                        }
                        
                        public void onCancel()
                        {
                            if (App.DB == null)
                                finish();
                        }
                    });
                    m_cUnlockDialog = dialogUnlock;
                    break;
                }
                case DIALOG_TEXT_INPUT: // Text input
                {
                    TextInputDialog dialogTextInput = new TextInputDialog(getContext());
                    dialog = dialogTextInput;
                    dialogTextInput.setTitle(m_sTextInputTitle);
                    dialogTextInput.setMessage(m_sTextInputMessage);
                    dialogTextInput.setInput(m_sTextInputInput);
                    dialogTextInput.setOther(m_sTextInputOther);
                    dialogTextInput.setOnTextInputResult(m_listenerTextInput);
                    break;
                }
                case DIALOG_PROMPT_WITH_CHECKBOX: // Yes/no with checkbox
                {  
                	dialog = new DialogYesNoWithCheckbox(getContext());
                	break;
                }
                case DIALOG_LOCATION_PICKER: // Location picker
                {
                	dialog = new LocationPickerDialog(getContext(), m_iThemeID);
                	break;
                }
                case DIALOG_FILE_BROWSER: // File browser
                {
                	dialog = new FileBrowserDialog(getContext(), getDialogTheme(m_iThemeID));
                	break;
                }
                case DIALOG_LOCATION_ADDRESS: // Location address
                {
                    dialog = new LocationAddressDialog(getContext(), m_iThemeID);
                    break;
                }
                case DIALOG_TTS: // Text to speech
                {
                    dialog = new DialogTTS(getContext(), m_iThemeID);
                    ((DialogTTS)dialog).setTTSHelper(App.m_cTTSHelper);
                    ((DialogTTS)dialog).setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface d)
                        {
                            m_bLaunchTTSOnLaunch = false;
                        }
                    });
                    break;
                }
                case DIALOG_ALTERNATECONTEXTMENU: // Alternate context menu
                {
                    dialog = new GenericOptionList(getContext(), null, getDialogTheme());
                    ((GenericOptionList)dialog).setSize(GenericOptionList.SIZE_ICON);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface d)
                        {
                            if (d == null)
                                return;
                            
                            GenericOptionList.GenericOption oResult = null;
                            GenericOptionList dialog = (GenericOptionList)d;
                            if (dialog != null && dialog.m_bCanceled == false)
                            {
                                oResult = (GenericOptionList.GenericOption)dialog.m_oResult;
                                if (oResult != null)
                                    onAlternateContextMenu((int)oResult.m_lID);
                            }
                            
                            // Reset so that the next time the user long clicks we have a non-null value
                            if ((dialog != null && dialog.m_bCanceled == true) || oResult != null)
                                m_arrayAlternateContextItems = null;

                            m_bContextMenuVisible = false;
                            m_iContextRecordPosition = -1;
                            m_lContextRecordID = -1;
                        }
                    });
                    ((GenericOptionList)dialog).setOnShowListener(new GenericOptionList.OnShowListener()
                    {
                        @Override
                        public void onShow(DialogInterface dialog)
                        {
                            m_bContextMenuVisible = true;
                        }
                    });
                    ((GenericOptionList)dialog).m_iHapticModeOnShow = 0;
                    break;
                }
			}
		}
		return dialog;
	}

	/**
	 * Android reuses a managed dialog for each showDialog(id) and calls this method before every
	 * showing, so each case copies the current activity fields into the reused dialog. Those
	 * fields must be set before showDialog is called.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		// Tablet sub-screens skip the framework preparation, but the per-id setup below still
		// runs.
		if(!isTabletSubScreen())
			super.onPrepareDialog(id, dialog);
	    
		switch (id) 
		{
		case DIALOG_UNLOCK_DB:
			m_cUnlockDialog = (UnlockDialog)dialog;
			// Clearing the first text line keeps text from an earlier showing from appearing
			// again.
			m_cUnlockDialog.setTextLine1(null);
			break;
		case DIALOG_UNLOCK_PRIVACY:
			m_cUnlockPrivateDialog = (UnlockDialog)dialog;
			m_cUnlockPrivateDialog.setTextLine1(null);
			break;
		case DIALOG_ENCRYPTION_PASSWORD:
			m_cPasswordUnlockDialog = (PasswordDialog)dialog;
			break;
		case DIALOG_TEXT_INPUT:
			{
				TextInputDialog dialogTextInput = (TextInputDialog)dialog;
				dialogTextInput.setTitle(m_sTextInputTitle);
				dialogTextInput.setMessage(m_sTextInputMessage);
				dialogTextInput.setInput(m_sTextInputInput);
				dialogTextInput.setOther(m_sTextInputOther);
				dialogTextInput.setOnTextInputResult(m_listenerTextInput);
			}
			break;
		case DIALOG_GENERIC_PROGRESS:
    		m_dlgGenericProgress = (ProgressDialog)dialog;
            break;
		case DIALOG_GENERIC_PROGRESS_BAR:
    		m_dlgGenericProgressBar = (ClxProgressDialog)dialog;
            break;
		case DIALOG_CATEGORY:
    		{
    			// The array is refreshed before it is copied, so the dialog lists the current
    			// categories.
    			updateCategoryArray();
    			GenericOptionList dlgOptions = (GenericOptionList)dialog;
    			dlgOptions.updateOptions(m_cCategoryInfoArray.toArray(new ClSqlDatabase.CategoryInfo[m_cCategoryInfoArray.size()]));
    		}
    		break;
    	case DIALOG_GENERIC_SELECTION:
    		m_cGenericSelectionDlg = (GenericOptionList)dialog;
    		// The canceled flag is reset so a cancel from the previous showing is not read as this
    		// one's result.
    		m_cGenericSelectionDlg.m_bCanceled = false;
    		// When no options are set, the dialog keeps its previous options and selection. The
    		// prompt is always overwritten, even with null.
    		if(m_oSelectionDlgOptions != null)
    		{
    			m_cGenericSelectionDlg.setMultiSelect(m_bGenericSelectionAllowMultiple);
    			m_cGenericSelectionDlg.updateOptions(m_oSelectionDlgOptions);
    			m_cGenericSelectionDlg.m_bSelected = m_bGenericSelectionSelected;
    		}
    		m_cGenericSelectionDlg.m_sMessagePrompt = m_sGenericSelectionMessagePrompt;
    		break;
		case DIALOG_DATEPICKER:
    	{
    		ClxDatePickerDialog dialogDatePicker = (ClxDatePickerDialog)dialog;
    		
    		Calendar cal = Calendar.getInstance();
    		// A default of 0 means today, because Calendar.getInstance() starts at the current
    		// time.
    		if(m_lDatePickerDefaultDate != 0)
    			cal.setTimeInMillis(m_lDatePickerDefaultDate);
             
    		dialogDatePicker.initialize(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    		dialogDatePicker.setSelectedDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    	}
    		break;
    	case DIALOG_DATETIMEPICKER:
    	{
    		ClxDateTimePickerDialog dialogDateTimePicker = ((ClxDateTimePickerDialog)dialog);
    		
    		Calendar cal = Calendar.getInstance();
    		if(m_lDateTimePickerDefaultDate != 0)
    			cal.setTimeInMillis(m_lDateTimePickerDefaultDate);    		
    		
    		dialogDateTimePicker.initialize(cal.getTimeInMillis(), 0L, false);
    	}
    		break;
    	case DIALOG_INVALID_DB:
    		{
    			InvalidDBDialog dlgInvalidDatabase = (InvalidDBDialog)dialog;
    			// Invalid is checked before missing. If neither is true, the type set on an
    			// earlier showing is left as it was.
    			if(ClSqlDatabase.wasDBInvalid(getContext()))
    			{
    				dlgInvalidDatabase.setType(InvalidDBDialog.TYPE_DB_CORRUPT);
    			}
    			else if(ClSqlDatabase.wasDBMissing(getContext()))
    				dlgInvalidDatabase.setType(InvalidDBDialog.TYPE_DB_MISSING);
    		}
    		break;
    	case DIALOG_CATEGORY_ADDEDITDELETE:
    		{
    			CategoryAddEditDeleteDialog dlgCategoryEdit = (CategoryAddEditDeleteDialog)dialog;
    			String[] saCategories = getCategories(m_iCategoryClickedPosition);
    			dlgCategoryEdit.setCategories(saCategories);
    		}
    		break;
    	case DIALOG_CATEGORY_FILTER:
    		{
    			GenericOptionList dlgOptions = (GenericOptionList)dialog;
    			ArrayList<ClSqlDatabase.CategoryInfo> arrayDlgCategoryInfo = new ArrayList<ClSqlDatabase.CategoryInfo>();
    			boolean bMultiSelect = isCategoryFilterMultiSelect();
    			
    			// Make sure the category array is initialized
    			if(m_cCategoryInfoArray == null)
    				initializeCategoryInfoArray();
    			
    			// Check whether any category other than 'No Category' is selected
				boolean bNoGroup = false; 
				boolean bAllChecked = true;
				// bNoGroup becomes true as soon as any checked category has a special code other
				// than 90.
				Iterator<ClSqlDatabase.CategoryInfo> it = m_cCategoryInfoArray.iterator();
				while(it.hasNext())
				{
					ClSqlDatabase.CategoryInfo category = it.next();
					if(category.m_bChecked && category.m_iSpecialCode != 90)
					{
						bNoGroup = true;
						break;
					}
				}
    			
    			ClSqlDatabase.CategoryInfo allCategories = null;    			
    			int iArraySize = m_cCategoryInfoArray.size();
    			// Code 100 is held back and appended last. Code 90 is dropped in multiselect mode,
    			// and in single select when no other category is checked. bAllChecked stays true
    			// only when no category other than code 90 is checked.
    			for(int i=0; i<iArraySize; i++)
    			{
    				ClSqlDatabase.CategoryInfo category = m_cCategoryInfoArray.get(i);
    				// Do not add the 'All Categories' item until the end
    				if(category.m_iSpecialCode == 100)
    					allCategories = category;
    				// Never add the 'No Category' item if it is multiselect
    				else if(bMultiSelect && category.m_iSpecialCode == 90)
    				{
    				}
    				// If this isn't multiselect and nothing is selected do not show the No Category option
    				else if(!bMultiSelect && category.m_iSpecialCode == 90 && !bNoGroup)
    				{
    				}
    				else
    					arrayDlgCategoryInfo.add(category);
    				
    				if(category.m_bChecked && category.m_iSpecialCode != 90)
    					bAllChecked = false;
    			}
    			
    			// Appending here keeps code 100 at the end of the dialog list.
    			arrayDlgCategoryInfo.add(allCategories);

    			// If nothing is selected in a multi-select then check every category
				if(bAllChecked && bMultiSelect)
				{
					for(int i=0; i<iArraySize; i++)
						m_cCategoryInfoArray.get(i).m_bChecked = true;
				}
       	
    			dlgOptions.updateOptions(arrayDlgCategoryInfo.toArray(new ClSqlDatabase.CategoryInfo[arrayDlgCategoryInfo.size()]));
    		}
    		break;
    	case DIALOG_PROMPT_WITH_CHECKBOX:
    		{
    			DialogYesNoWithCheckbox dialogYesNo = (DialogYesNoWithCheckbox)dialog;
    			dialogYesNo.m_sPrompt = m_sPromptWithCheckboxText;
    			dialogYesNo.m_cDialogResultCallback = m_cPromptWithCheckboxCallback;
    		}
    		break;
    	case DIALOG_LOCATION_PICKER:
    		{
    			LocationPickerDialog dialogLocationPicker = (LocationPickerDialog)dialog;
    			// The picker and the address dialog share this object. It is created empty so
    			// neither one receives null.
    			if(m_cLocationPickerDialogInfo == null)
    				m_cLocationPickerDialogInfo = new LocationInfo();
    			
    			dialogLocationPicker.setLocation(m_cLocationPickerDialogInfo);
    			dialogLocationPicker.setLocationPickerDialogListener(new LocationPickerDialog.LocationPickerDialogListener()
    			{
					@Override
					public void onResults(boolean bGetAddress, LocationInfo info) 
					{
						// The request code is read when the result arrives, not when the dialog is
						// prepared.
						onLocationResult(m_iLocationPickerRequestCode, bGetAddress, info);
					}
    			});
    			dialogLocationPicker.setShowCompany(m_bLocationPickerShowCompany);
    		}
    		break;
    	case DIALOG_FILE_BROWSER:
    		{
    			FileBrowserDialog dialogFileBrowser = (FileBrowserDialog)dialog;
    			dialogFileBrowser.setOnFileBrowserDialogResultListener(m_cFileBrowserDialogListener);
    			dialogFileBrowser.setPath(m_sFileBrowserDialogPath);
    		}
    		break;
    	case DIALOG_LOCATION_ADDRESS:
    		{
    			LocationAddressDialog dialogLocationAddress = (LocationAddressDialog)dialog;
    			if(m_cLocationPickerDialogInfo == null)
    				m_cLocationPickerDialogInfo = new LocationInfo();
    			
    			dialogLocationAddress.setAddress(m_cLocationPickerDialogInfo.Company, 
    					m_cLocationPickerDialogInfo.Street, 
    					m_cLocationPickerDialogInfo.City, 
    					m_cLocationPickerDialogInfo.State, 
    					m_cLocationPickerDialogInfo.Zip,
    					m_cLocationPickerDialogInfo.Country);
    			
    			dialogLocationAddress.setShowCompany(m_bLocationPickerShowCompany);
    			dialogLocationAddress.setLocationAddressListener(new LocationAddressDialog.LocationAddressListener()
    			{
					@Override
					public void onResults(boolean bOK, String sCompany, String sAddress, String sCity, String sState, String sZip, String sCountry) 
					{
						// Only OK copies the fields into the shared info and reports it. Cancel
						// changes nothing and sends no result.
						if(bOK)
						{
							m_cLocationPickerDialogInfo.Company = sCompany;
							m_cLocationPickerDialogInfo.Street = sAddress;
							m_cLocationPickerDialogInfo.City = sCity;
							m_cLocationPickerDialogInfo.State = sState;
							m_cLocationPickerDialogInfo.Zip = sZip;
							m_cLocationPickerDialogInfo.Country = sCountry;
							
							onLocationResult(m_iLocationPickerRequestCode, bOK, m_cLocationPickerDialogInfo);
						}
					}
    			});
    		}
    		break;
    	case DIALOG_TTS:
    		{
    			DialogTTS dialogTTS = (DialogTTS)dialog;
    			dialogTTS.setTTSHelper(App.m_cTTSHelper);
    		}
    		break;
		case DIALOG_ALTERNATECONTEXTMENU:
			{
				GenericOptionList dialogOptions = (GenericOptionList)dialog;
				
				// Reset the canceled flag
				dialogOptions.m_bCanceled = false;
				
				// When no alternate items exist, the dialog keeps the options it already had.
				if(m_arrayAlternateContextItems != null)
				{
					dialogOptions.updateOptions(m_arrayAlternateContextItems.toArray(new GenericOptionList.GenericOption[m_arrayAlternateContextItems.size()]));
				}
				
				// The haptic feedback mode depends on whether a record was clicked or not
				if(m_iContextRecordPosition >= 0)
					dialogOptions.m_iHapticModeOnShow = 0;
				else
					dialogOptions.m_iHapticModeOnShow = -1;
			}
		}
	}

	protected void displayAlternateContextMenu(ContextMenu menu)
	{	
		// The list is built and shown only when it is null or empty. A non-empty list from an
		// earlier call leaves this method doing nothing.
		if(m_arrayAlternateContextItems == null || m_arrayAlternateContextItems.size() == 0)
		{
			int iMenuItemCount = menu.size();
			if(iMenuItemCount > 0)
			{
				m_arrayAlternateContextItems = new ArrayList<GenericOption>();
				for(int i=0; i<iMenuItemCount; i++)
				{
					// Only visible items are copied, so visibility set in adjustContextMenu
					// carries over. A checked item is also marked active.
					if(menu.getItem(i).isVisible())
					{
						GenericOption option = new GenericOption(menu.getItem(i).getItemId(), menu.getItem(i).getTitle().toString());
						option.m_cIconDrawable = menu.getItem(i).getIcon();
						option.m_bChecked = menu.getItem(i).isChecked();
						if(option.m_bChecked)
							option.m_bActive = true;
						
						// The color scheme item is left out of the list
						if(menu.getItem(i).getItemId() != R.id.item_menu_colorscheme)
							m_arrayAlternateContextItems.add(option);
					}
				}
			}
			
			m_bContextMenuVisible = true;
			// Selections are refreshed before showing so they match the current spinner and
			// preference state.
			adjustAlternateContextMenu();
			showDialog(DIALOG_ALTERNATECONTEXTMENU);
		}
	}

	protected void adjustAlternateContextMenu()
	{
		if(m_arrayAlternateContextItems != null)
		{
			GenericOption option;
			for(int i=0; i<m_arrayAlternateContextItems.size(); i++)
			{
				option = m_arrayAlternateContextItems.get(i);
				// Update the font text
				if(option.m_lID == R.id.item_menu_fontsize)
				{
					option.m_sSelection = getFontSelectedString();
				}
				
				// Spinner-backed selections update only when that spinner exists. Otherwise the
				// option keeps its old text.
				if(m_spScheme != null)
				{
					if(option.m_lID == R.id.item_menu_colorscheme) // color scheme
					{
						if(m_spScheme != null)
							option.m_sSelection = ((Utility.SpinnerItem)m_spScheme.getSelectedItem()).toString();
					}
				}
				
				if(m_spSortBy != null)
				{
					if(option.m_lID == R.id.item_menu_sortby) // sort by
					{
						if(m_spSortBy != null)
							option.m_sSelection = ((Utility.SpinnerItem)m_spSortBy.getSelectedItem()).toString();
					}
				}
				
				if(m_spGroupBy != null)
				{
					if(option.m_lID == R.id.item_menu_groupby) // group by
					{
						if(m_spGroupBy != null)
							option.m_sSelection = ((Utility.SpinnerItem)m_spGroupBy.getSelectedItem()).toString();
					}
				}
				
				// Show the current selection name
				if(option.m_lID == R.id.item_menu_edit ||
				   option.m_lID == R.id.item_menu_delete ||
				   option.m_lID == R.id.item_menu_complete ||
				   option.m_lID == R.id.item_menu_cut || 
				   option.m_lID == R.id.item_menu_copy ||
				   option.m_lID == R.id.item_menu_edit_note)
				{
					option.m_sSelection = getContextMenuSelectionName();
				}
				
				// Update the check box selections
				if(option.m_lID == R.id.item_menu_show_overdue || 
				   option.m_lID == R.id.item_menu_showprivate)
				{
					option.m_bCheckable = true;
				}
				
				if(option.m_lID == R.id.item_menu_showprivate)
				{
					// Checked only if private records are neither masked nor hidden
					option.m_bChecked = (!m_bMaskPrivate && !m_bHidePrivate);
				}
				
				if(option.m_lID == R.id.item_menu_show_completed &&
				   App.isPlanPlus(getContext()))
				{
					option.m_bCheckable = true;
				}
			}
		}
	}

	/**
	 * Alternate menu choices take the same path as regular menu items, using the same ID.
	 */
	protected void onAlternateContextMenu(int iMenuID)
	{
		onMenuItem(iMenuID);
	}

	protected void adjustContextMenu(ContextMenu menu) 
	{ 
		// Called with no menu info.
		adjustContextMenu(menu, null);
	}

	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) 
	{ 
		// We need to find this item and modify the menu item text depending on the theme
		MenuItem miTheme = menu.findItem(R.id.item_menu_changetheme);
		if(miTheme != null)
		{
			// Dark themes offer the light scheme title, and every other theme offers the dark one.
			if(m_iThemeID == R.style.CLTheme_Black || m_iThemeID == R.style.CLThemeCard_Black)
				miTheme.setTitle(R.string.colorscheme_light);
			else
				miTheme.setTitle(R.string.colorscheme_dark);
		}
		
		long lMaskPrivatePreference = App.getPrefLong("maskPrivate", 0L);
		long lHidePrivatePreference = App.getPrefLong("hidePrivate", 0L);
		
		// Hide the show private item if private records are neither masked nor hidden
		MenuItem miShowPrivate = menu.findItem(R.id.item_menu_showprivate);
		if(miShowPrivate != null)
		{
			// The item is hidden only when a database exists and both preferences are 0.
			if(App.DB != null && lMaskPrivatePreference == 0 && lHidePrivatePreference == 0)
				miShowPrivate.setVisible(false);
		}

		if(menu.findItem(R.id.item_menu_colorscheme) != null)
			menu.findItem(R.id.item_menu_colorscheme).setVisible(false);
		
		if(menu.findItem(R.id.item_menu_changetheme) != null)
			menu.findItem(R.id.item_menu_changetheme).setVisible(false);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// With no menu ID set, no context menu is built.
		if(m_iContextMenuID != 0)
		{
			// Adjusting must happen before conversion, because the alternate list copies titles,
			// icons and visibility at that moment.
			this.getMenuInflater().inflate(m_iContextMenuID, menu);
			adjustContextMenu(menu);
			displayAlternateContextMenu(menu);
			
			// The alternate context menu is shown instead, so clear the base menu
			menu.clear();
		}
	}	

	protected void setupListItemContextMenu()
	{
		ListView listView = getListView();
		ExpandableListView expandedList = getExpandableListView();
		// A ListView takes priority over an expandable list. If neither exists, no listener is
		// registered.
		if(listView != null)
			setupListItemContextMenu(listView);
		else if(expandedList != null)
			setupListItemContextMenu(expandedList);
	}

	protected void setupListItemContextMenu(final ListView listView)
	{
		// The listener is attached only when a context menu ID is set.
		if(m_iContextMenuID != 0)
			listView.setOnCreateContextMenuListener(m_cContextMenuListener);
	}

	protected void setupListItemContextMenu(ExpandableListView expandedList)
	{
		if(m_iContextMenuID != 0)
			expandedList.setOnCreateContextMenuListener(m_cContextMenuListener);
	}

    protected void onEdit(long lID) { onEdit(m_iContextRecordPosition, lID); }
    protected void onEdit() {
        // Needs both a position above 0 and a positive ID. Otherwise the viewed record is edited
        // with position -1.
        if(m_iContextRecordPosition > 0 && m_lContextRecordID > 0) onEdit(m_iContextRecordPosition, m_lContextRecordID);
        else                                                       onEdit(-1, m_lViewRecordId);
    }

    protected boolean onMenuItem(int nMenuID) {
        boolean bHandled = true;
        // Captured before the reset at the end of this method. A value of -1 means no record was
        // chosen from a context menu.
        long lRecordID = m_lContextRecordID;
        int  iPosition = m_iContextRecordPosition;

        try {
            switch(nMenuID) {
                case R.id.item_menu_add:
                case R.id.add:
                    // An ID of 0 still counts as a context record here; only negative IDs fall
                    // back to onAdd().
                    if(lRecordID >= 0)  onAdd(lRecordID);
                    else                onAdd();
                    break;
                case R.id.item_menu_changetheme:
                    onChangeTheme();
                    break;
                case R.id.item_menu_colorscheme:
                    if(m_spScheme != null) m_spScheme.performClick();
                    break;
                case R.id.item_menu_copy:
                    // Tries position plus ID, then the ID alone, then the record being viewed.
                    if(m_iContextRecordPosition >= 0 && lRecordID >= 0)  onCopy(m_iContextRecordPosition, lRecordID);
                    else if(lRecordID >= 0)  onCopy(lRecordID);
                    else if(m_lViewRecordId > 0)    onCopy(m_lViewRecordId);
                    break;
                case R.id.item_menu_createfollowup:
                    onCreateFollowup();
                    break;
                case R.id.item_menu_cut:
                    if(lRecordID >= 0)  onCut(lRecordID);
                    else if(m_lViewRecordId > 0)    onCut(m_lViewRecordId);
                    break;
                case R.id.item_menu_delete:
                    if(lRecordID >= 0)  onDelete(lRecordID);
                    else if(m_lViewRecordId > 0)    onDelete(m_lViewRecordId);
                    else                            onDelete();
                    break;
                case R.id.item_menu_edit:
                    if(lRecordID >= 0)  onEdit(lRecordID);
                    else if(m_lViewRecordId > 0)    onEdit(m_lViewRecordId);
                    else                            onEdit();
                    break;
                case R.id.item_menu_edit_note:
                    onEditNote(iPosition, lRecordID);
                    break;
                case R.id.item_menu_fontsize:
                    showFontSelection();
                    break;
                case R.id.item_menu_groupby:
                    if(m_spGroupBy != null) m_spGroupBy.performClick();
                    break;
                case R.id.item_menu_options:
                case R.id.options:
                    onOptions();
                    break;
                case R.id.item_menu_paste:
                    onPaste();
                    break;
                case R.id.item_menu_search:
                case R.id.search:
                    onShowSearch();
                    break;
                case R.id.item_menu_showprivate:
                    onShowPrivateConfirm();
                    break;
                case R.id.item_menu_sortby:
                    if(m_spSortBy != null) m_spSortBy.performClick();
                    break;

                default:
                    bHandled = false;
                    break;
            }
        }catch(Exception e) {
            Log.e("BaseActivity", "onMenuItem()", e);
        }
        // Runs after every menu item, even one that threw. The current context record becomes the
        // "last" one and is reset to -1, so a later press with no new selection falls back to
        // m_lViewRecordId.
        m_lLastContextRecordID = m_lContextRecordID;
        m_iLastContextRecordPosition = m_iContextRecordPosition;
        m_lContextRecordID = -1;
        m_iContextRecordPosition = -1;

        return bHandled;
    }

    /**
     * Initialize our category info array
     */
    protected void initializeCategoryInfoArray() { initializeCategoryInfoArray(isListView() || isExpandableListView(), true); }
    protected void initializeCategoryInfoArray(boolean bIncludeAll, boolean bIncludeNone) {
        if(App.DB != null) {
            m_hashCategoryInfo = App.DB.getCategoryListMap(getRecordType());
            m_cCategoryInfoArray = ClSqlDatabase.categoryInfoHashToList(m_hashCategoryInfo);

            // add an all categories item
            if(bIncludeAll) {
                // Both special items are inserted at index 0, so this branch ends with the
                // no-category item first, then all categories, then the regular ones.
                ClSqlDatabase.CategoryInfo cCategoryInfo = App.DB.getCategoryInfoBySpecialCode(90);
                if(cCategoryInfo != null) m_cCategoryInfoArray.add(0, cCategoryInfo);
            }

            // add a no category item
            if (bIncludeNone) {
                ClSqlDatabase.CategoryInfo cCategoryInfo = App.DB.getCategoryInfoBySpecialCode(100);
                if(cCategoryInfo != null) {
                    m_cCategoryInfoArray.add(0, cCategoryInfo);
                    // Only the no-category item is also placed in the map, under an empty key.
                    m_hashCategoryInfo.put("", cCategoryInfo);
                }
            }
        }else {
            // Without a database the special items are appended instead, giving all categories
            // before no category.
            m_cCategoryInfoArray = new ArrayList<>();
            m_hashCategoryInfo = new Hashtable<>();

            // add an all categories item
            if(bIncludeAll) {
                ClSqlDatabase.CategoryInfo cCategoryInfo = new ClSqlDatabase.CategoryInfo();
                cCategoryInfo.m_sName = getContext().getString(R.string.all_categories);
                cCategoryInfo.m_iSpecialCode = 90;
                m_cCategoryInfoArray.add(cCategoryInfo);
            }

            // add a no category item
            if(bIncludeNone) {
                ClSqlDatabase.CategoryInfo cCategoryInfo = new ClSqlDatabase.CategoryInfo();
                cCategoryInfo.m_sName = getContext().getString(R.string.no_categories);
                cCategoryInfo.m_iSpecialCode = 100;
                m_cCategoryInfoArray.add(cCategoryInfo);
                m_hashCategoryInfo.put("", cCategoryInfo);
            }
        }
    }

    /**
     * Sets the categories and rebuilds the category views
     */
    protected void updateCategory(String sCategories) {
        m_sCategories = sCategories;
        // With no category layout the string is only stored and no views are rebuilt.
        if(m_iCategoryLayoutID != 0) {
            LinearLayout categories = (LinearLayout) findViewById(m_iCategoryLayoutID);
            categories.removeAllViews();
            // Cleared before addCategories runs; the new list is still passed in through
            // sCategories.
            m_sCategories = null;
            addCategories(sCategories);
        }
    }

    protected void updateCategoryArray() {
        String  sCategories = CL_Tables.Categories.getNormalizedCategoryList(m_sCategories);
        boolean bBlank      = false;

        // we only use the variable to check if no categories are selected
        if(sCategories == null || sCategories.length() == 0 || sCategories.equals(";")) bBlank = true;

        if(m_cCategoryInfoArray != null) {
            int iSize = m_cCategoryInfoArray.size();
            for (int i = 0; i < iSize; i++) {
                ClSqlDatabase.CategoryInfo cCategoryInfo = m_cCategoryInfoArray.get(i);
                String sFind = ";" + cCategoryInfo.m_sName + ";";
                // A name matches only as a whole ";name;" entry. For ";Work;Home;", the item Home
                // is checked and Hom is not. The special-code-100 item is also checked when the
                // list holds ";-;".
                if (sCategories.indexOf(sFind) < 0 && (cCategoryInfo.m_iSpecialCode != 100 || sCategories.indexOf(";-;") < 0))
                    cCategoryInfo.m_bChecked = false;
                else cCategoryInfo.m_bChecked = true;
                // handle special setting of None if blank
                if(bBlank && cCategoryInfo.m_iSpecialCode == 100)
                    cCategoryInfo.m_bChecked = true;
            }
        }
    }

    protected void onPasswordVerified() {
        DejaLink.invalidatePrivacyPassword();
        DejaLink.m_bPrivatePasswordEntered = true;
        DejaLink.refreshPrivacyPassword(true);
        DejaLink.setPrivacyExplicitlySet(true);

        if(m_bShowPrivateDialog) {
            // show the private records the user asked for
            onShowPrivate();
            m_bShowPrivateDialog = false;
        }

        // A pending index below zero sends only the ID to the one-argument overload.
        if(m_iPrivateAction != PRIVATE_ACTION_NONE) {
            if(     m_iPrivateAction == PRIVATE_ACTION_VIEW) { if(m_lPrivateID >= 0 && m_iPrivateIndex >=0) onView(m_iPrivateIndex, m_lPrivateID); else onView(m_lPrivateID); }
            else if(m_iPrivateAction == PRIVATE_ACTION_EDIT) { if(m_lPrivateID >= 0 && m_iPrivateIndex >=0) onEdit(m_iPrivateIndex, m_lPrivateID); else onEdit(m_lPrivateID); }
            else if(m_iPrivateAction == PRIVATE_ACTION_COPY) { if(m_lPrivateID >= 0 && m_iPrivateIndex >=0) onCopy(m_iPrivateIndex, m_lPrivateID); else onCopy(m_lPrivateID); }
            // Cleared after dispatch so a later verification does not repeat the same view, edit
            // or copy.
            m_iPrivateAction = PRIVATE_ACTION_NONE;
            m_lPrivateID = -1;
            m_iPrivateIndex = -1;
        }
    }
    protected void onPasswordFailed(String sPassword) {
        Toast.makeText(getContext(), R.string.invalid_password, Toast.LENGTH_LONG).show();
    }

    protected void verifyPrivate(boolean bPasswordVerified) {
        // Preferences are reread only when the password was just verified or no valid password is
        // held.
        if(bPasswordVerified || !DejaLink.isPrivacyPasswordValid(false)) {
            m_bMaskPrivate = App.getPrefLong("maskPrivate", 0) == 1;
            m_bHidePrivate = App.getPrefLong("hidePrivate", 0) == 1;
        }
        // An entered password that has not expired overrides both preferences and shows private
        // records.
        if(DejaLink.m_bPrivatePasswordEntered &&
                DejaLink.m_lPrivatePasswordExpirationTime > System.currentTimeMillis()) {
            m_bMaskPrivate = false;
            m_bHidePrivate = false;
        }
    }

    protected void onShowPrivateConfirm() {
        // if we are in a private mode then authenticate else just toggle private mode
        if(m_bMaskPrivate || m_bHidePrivate) {
            if(DejaLink.isPrivacyPasswordValid(true)) {
                DejaLink.setPrivacyExplicitlySet(true);
                onShowPrivate();
            }else {
                long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1L);
                // Makes onPasswordVerified call onShowPrivate once the password or code is
                // accepted.
                m_bShowPrivateDialog = true;
                // An unlock mode of 0 or 1 picks the dialog directly. Any other value, including
                // the unset default of -1, lets the user choose.
                if( lPrivacyUnlockMode == 0)
                    showDialog(DIALOG_PASSWORD_VERIFY);
                else if( lPrivacyUnlockMode == 1)
                    showDialog(DIALOG_UNLOCK_PRIVACY);
                else {  // then let the user select whether we show the password or unlock code entry
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.use_password_or_code);
                    builder.setPositiveButton(R.string.prompt_password,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showDialog(DIALOG_PASSWORD_VERIFY);
                                }
                            }
                    );
                    builder.setNegativeButton(R.string.unlock_code,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showDialog(DIALOG_UNLOCK_PRIVACY);
                                }
                            }
                    );
                    builder.show();
                }
            }
        }else onShowPrivate();
    }

    protected void onShowPrivate() {
        // The mask preference wins: when it is nonzero only the mask flag is toggled, and the hide
        // flag is left as it is.
        if(App.getPrefLong("maskPrivate", 0) != 0) {
            if(m_bMaskPrivate)  m_bMaskPrivate = false;
            else                m_bMaskPrivate = true;
        }else if(App.getPrefLong("hidePrivate", 0) != 0) {
            if(m_bHidePrivate)  m_bHidePrivate = false;
            else                m_bHidePrivate = true;
        }
        // Turning privacy back on drops the authentication. Turning it off starts the timer that
        // re-masks on timeout.
        if(m_bMaskPrivate || m_bHidePrivate) DejaLink.invalidatePrivacyPassword();  // the user has asked us to hide private information so clear our authentication flag
        else                                 schedulePrivateTimeoutCheck();
    }

    /** This schedules a timer to check if the app should mask private information */
    protected void schedulePrivateTimeoutCheck() {
        // Without a handler no timeout check is ever scheduled.
        if(m_handler == null) return;

        long lMillisecondsLeft = DejaLink.getPrivacyTimeoutMilliseconds();

        // A negative remainder means the timeout has already passed, so no timer is set. The extra
        // millisecond makes the recheck run just after the deadline rather than exactly on it.
        if(lMillisecondsLeft >= 0) {
            m_handler.postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        long lLeft = DejaLink.getPrivacyTimeoutMilliseconds();

                        // if the time has expired then return to our masked view
                        if(lLeft < 0) {
                            // onShowPrivate toggles the mode, so it is called only while private
                            // data is showing. Calling it while already masked would unmask.
                            if(!m_bHidePrivate && !m_bMaskPrivate) onShowPrivate();
                        }else schedulePrivateTimeoutCheck();
                    }catch(Exception e) {
                        Log.e("BaseActivity", "schedulePrivateTimeoutCheck()", e);
                    }
                }
            }, lMillisecondsLeft + 1);
        }
    }

    protected void initializeLinking(int iLayoutID, int iAddButtonID, boolean bViewMode) {
        m_iLinkingLayoutID      = iLayoutID;
        m_iLinkingAddButtonID   = iAddButtonID;
        m_bLinkingViewMode      = bViewMode;

        // A button ID of 0 leaves linking without an add button.
        if(m_iLinkingAddButtonID != 0) {
            Button buttonAdd = (Button) findViewById(m_iLinkingAddButtonID);
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onAddLink();
                }
            });
        }
    }

    /** This lets the user pick a contact to add to our linking table */
    protected void onAddLink() { onAddLink(null); }
    protected void onAddLink(AddLinkCallback callback) {
        Intent intent = new Intent(getContext(), ContactsListActivity.class);
        intent.putExtra("extraPickerMode", true);
        startActivityForResult(intent, ACTIVITY_CONTACTPICKER);

        // Stored after the picker starts. A null callback is allowed, as onAddLink() passes.
        m_AddLinkCallback = callback;
    }

    /** Look up the contact in our database */
    protected String getContactLinkNameFromDB(long lContactID, int iOrder) {
        String sLinkName = null;
        Cursor cur = App.DB.getContact(lContactID);
        if (cur != null) {
            if(cur.moveToFirst()) {
                // Null columns become empty strings and every field is trimmed, so the length
                // tests below ignore surrounding whitespace.
                String sLastName        = cur.getString(15);
                String sFirstName       = cur.getString(13);
                String sCompanyName     = cur.getString(19);
                String sEmail           = cur.getString(2);
                String sDefaultName     = cur.getString(77);

                if(sLastName    == null) sLastName      = "";
                if(sFirstName   == null) sFirstName     = "";
                if(sCompanyName == null) sCompanyName   = "";
                if(sEmail       == null) sEmail         = "";
                if(sDefaultName == null) sDefaultName   = "";

                sLastName       = sLastName.trim();
                sFirstName      = sFirstName.trim();
                sCompanyName    = sCompanyName.trim();
                sEmail          = sEmail.trim();
                sDefaultName    = sDefaultName.trim();

                // For last name B and first name A, order 1 gives "B, A" and order 4 gives "A B".
                // Order 5 puts the company in place of the first name when there is one. Any other
                // order leaves the name null.
                switch(iOrder) {
                    case 1: // last, first
                        sLinkName = sLastName;
                        if(sFirstName.length() > 0) {
                            if(sLinkName.length() > 0)
                                sLinkName += ", ";
                            sLinkName += sFirstName;
                        }
                        break;
                    case 4: // first last
                        sLinkName = sFirstName;
                        if(sLastName.length() > 0) {
                            if(sLinkName.length() > 0)
                                sLinkName += " ";
                            sLinkName += sLastName;
                        }
                        break;
                    case 5: // company or first name, then last name
                        if(sCompanyName.length() == 0)  sLinkName = sFirstName;
                        else                            sLinkName = sCompanyName;

                        if(sLastName.length() > 0) {
                            if(sLinkName.length() > 0)
                                sLinkName += " ";
                            sLinkName += sLastName;
                        }
                        break;
                    case 7: // link by email
                        sLinkName = sEmail;
                        break;
                }
                // An empty result from any order falls back to the default name.
                if(sLinkName == null || sLinkName.length() == 0) sLinkName = sDefaultName;
            }
            // Closed whether or not a row was found.
            cur.close();
        }
        return sLinkName;
    }

    protected void addLink(long lContactID, String sName) {
        LinearLayout linking = (LinearLayout) findViewById(m_iLinkingLayoutID);
        // Without a stored preference the order defaults to 1, last name first.
        int iOrder = (int)App.getPrefLong("contactSortOrder", 1L);

        if(linking != null) {
            String sLinkName = sName;
            // The database lookup happens only when no name is passed and the ID is nonzero.
            if((sName == null || sName.length() == 0) && lContactID != 0) sLinkName = getContactLinkNameFromDB(lContactID, iOrder);

            // If the name is still empty, no row is added.
            if(sLinkName != null && sLinkName.length() != 0) {
                if (m_bLinkingViewMode) View.inflate(getContext(), R.layout.linking_info_view, linking);
                else                    View.inflate(getContext(), R.layout.linking_info_edit, linking);
                // Inflating into the layout appends the row, so the new row is always the last
                // child.
                View viewLink = linking.getChildAt(linking.getChildCount() - 1);

                if (!m_bLinkingViewMode) {
                    EditText editTextContact = (EditText) viewLink.findViewById(R.id.EditTextContact);
                    ImageView imageViewDelete = (ImageView) viewLink.findViewById(R.id.ImageViewDelete);

                    editTextContact.setText(sLinkName);
                    editTextContact.setEnabled(false);
                    // The contact ID is kept on the row so the rows can later be matched to
                    // contacts.
                    viewLink.setTag(lContactID);

                    // A final copy is needed for the anonymous listener.
                    final long lContactIDClick = lContactID;
                    imageViewDelete.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            removeLink(lContactIDClick);
                        }
                    });
                } else {
                    // sanity check the contact ID
                    if (lContactID != 0 && App.DB != null && !App.DB.isContact(lContactID)) {
                        long[] aContacts = App.DB.findContact(sName, null, null);
                        if (aContacts != null && aContacts.length > 0) {
                            lContactID = aContacts[0];
                            Log.d("BaseActivity", "addLink() Contact ID is invalid, found id by name");
                        }else {
                            Log.d("BaseActivity", "addLink() Contact ID is invalid, unable to find record by name");
                            lContactID = 0;
                        }
                    }
                    if (lContactID != 0 && App.DB != null) {
                        // For the supported orders the displayed name is rebuilt from the
                        // database, replacing the passed name.
                        if (iOrder == 1 || iOrder == 4 || iOrder == 5 || iOrder == 7) sLinkName = getContactLinkNameFromDB(lContactID, iOrder);
                    }

                    TextView viewContact = (TextView) viewLink.findViewById(R.id.TextViewContact);
                    if (sLinkName != null && sLinkName.length() > 0) viewContact.setText(sLinkName);
                    else                                             viewContact.setText(sName);
                    viewContact.setTag(lContactID);
                    viewLink.setTag(lContactID);

                    changeAppearance((LinearLayout) viewLink);
                    viewContact.setTextAppearance(getContext(), getViewStyleMedium());
                    updateFont(viewContact);
                    // A row with ID 0 shows the name but cannot be clicked.
                    if(lContactID != 0) {
                        // clicking the contact name opens the contact
                        Utility.makeClickableView(viewContact, getContext(), m_iThemeID, new View.OnClickListener() {
                            public void onClick(View v) {
                                // Read from the clicked view's tag, set above, rather than the
                                // local variable, which may have been replaced.
                                Long lContactID = (Long) v.getTag();
                                onViewContact(lContactID);
                            }
                        });
                    }
                }
            }
        }
    }

	protected void addLinks(String sIds, String sNames) {
        LinearLayout layoutLinks = (LinearLayout)this.findViewById(m_iLinkingLayoutID);

        if(layoutLinks != null) {
            ArrayList<ClSqlDatabase.LinkingEntry> linkingEntries = ClSqlDatabase.LinkingInfo.getLinkingInfo(sNames, sIds);
            
            // Old link rows are dropped before the parsed entries are added back in order.
            layoutLinks.removeAllViews();
            
            for(ClSqlDatabase.LinkingEntry cEntry : linkingEntries) {
                addLink(cEntry.ID, cEntry.Name);
            }
        }	    
	}
	protected void removeLink(long lID) {
        LinearLayout layoutLinks = (LinearLayout)this.findViewById(m_iLinkingLayoutID);
        int iCount = 0;

        if(layoutLinks != null) {
            iCount = layoutLinks.getChildCount();
            for(int i=0; i<iCount; i++)
            {
                // Every child of the link layout must carry its Long id as its tag; this unboxes
                // it.
                long lLinkingID = (Long)layoutLinks.getChildAt(i).getTag();
                
                if(lID == lLinkingID) {
                    // Only the first matching link is removed. Stopping here also avoids reading
                    // on with indices that shifted after the removal.
                    layoutLinks.removeViewAt(i);
                    break;
                }
            }
        }       
	}
	protected String getLinkIds() {
	    String sReturn = null;
        LinearLayout layoutLinks = (LinearLayout)this.findViewById(m_iLinkingLayoutID);
        int iCount = 0;
	    
        if(layoutLinks != null) {
            iCount = layoutLinks.getChildCount();

            // With no layout or no links the result stays null; otherwise it starts empty, so
            // callers can tell "no links" from an empty list.
            if(iCount > 0)
                sReturn = "";
            
            for(int i=0; i<iCount; i++)
            {
                long lLinkingID = (Long)layoutLinks.getChildAt(i).getTag();
                
                // The separator goes only between entries: ids 5 and 9 give "5;9" before
                // normalizing.
                if(sReturn.length() > 0)
                    sReturn += ";";
                sReturn += lLinkingID;
            }
        }
        
        if(sReturn != null)
            sReturn = CL_Tables.normalizeList(sReturn);
        
        return sReturn;
	}
    protected String getLinkNames() {
        String sReturn = null;
        LinearLayout layoutLinks = (LinearLayout)this.findViewById(m_iLinkingLayoutID);
        int iCount = 0;
        
        if(layoutLinks != null) {
            iCount = layoutLinks.getChildCount();

            if(iCount > 0)
                sReturn = "";
            
            for(int i=0; i<iCount; i++)
            {
                // Children without a contact field are skipped, so this list can hold fewer
                // entries than getLinkIds.
                EditText editName = (EditText)layoutLinks.getChildAt(i).findViewById(R.id.EditTextContact);
                
                if(editName != null) {
                    String sName = editName.getText().toString();
                
                    if(sReturn.length() > 0)
                        sReturn += ";";
                    sReturn += sName;
                }
            }
        }
        
        if(sReturn != null)
            sReturn = CL_Tables.normalizeList(sReturn);
        
        return sReturn;
    }
	protected boolean isLink(long lID) {
        LinearLayout layoutLinks = (LinearLayout)this.findViewById(m_iLinkingLayoutID);
        boolean bReturn = false;
        int iCount = 0;
	    
        if(layoutLinks != null) {
            iCount = layoutLinks.getChildCount();
            for(int i=0; i<iCount; i++)
            {
                long lLinkingID = (Long)layoutLinks.getChildAt(i).getTag();
                
                if(lID == lLinkingID) {
                    bReturn = true;
                    break;
                }
            }
        }
        
        return bReturn;
	}
    protected void initializeCategories(int iLayoutID, int iCategoryAddButtonID, boolean bCategoryViewMode) {
        m_iCategoryLayoutID = iLayoutID;
        m_iCategoryAddButtonID = iCategoryAddButtonID;
        m_bCategoryViewMode = bCategoryViewMode;
        
        if(iCategoryAddButtonID != 0) {
            // Add Category button should launch the category selection dialog
            final Button setCategoryBtn = (Button)this.findViewById(iCategoryAddButtonID);
            setCategoryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BaseActivity", "User clicked Set Categories button");
                    onAddCategory();
                }
            });
        }
    }
    protected void onAddCategory() {
        Intent i = new Intent(this.getContext(), CategoryListActivity.class);
        i.putExtra("extraPickerMode", true);
        i.putExtra("extraRecordType", getRecordType());
        // Request code ACTIVITY_CATEGORYPICKER comes back through onActivityResult, which passes the picked name to
        // onCategoryAdd.
        startActivityForResult(i, ACTIVITY_CATEGORYPICKER);
    }
	protected void addCategory(final String sName) { 
	    int iColor = 0;
	    int iBorderColor = 0;
	    
	    // Null, empty, "*" and "-" are never shown as categories.
	    if(sName == null || sName.length() == 0 || sName.equalsIgnoreCase("*") || sName.equalsIgnoreCase("-"))
	        return;
	    
        LinearLayout layoutCategories = (LinearLayout)this.findViewById(m_iCategoryLayoutID);
        try {
            Log.d("BaseActivity", "addCategory(" + sName + ")");
            
            //Only add if not already present
            String sCategories = CL_Tables.Categories.getNormalizedCategoryList(m_sCategories);
            // The test looks for ";NAME;" in upper case, so a name counts as present only as a
            // whole entry between separators, and a case-only difference is treated as a
            // duplicate. A null list always accepts the name.
            if(sCategories == null || sCategories.toUpperCase().indexOf(";" + sName.toUpperCase() + ";") < 0) {
                if(m_sCategories == null)
                    m_sCategories = sName;
                else
                    m_sCategories += ";" + sName;
    
                if(layoutCategories != null) {
                    if(m_bCategoryViewMode)
                        View.inflate(this.getContext(), R.layout.category_info_view, layoutCategories);
                    else
                        View.inflate(this.getContext(), R.layout.category_info_edit, layoutCategories);
                    
                    // View.inflate appends to the end of the layout, so the last child is always
                    // the row just inflated.
                    View viewCategoryInfo = layoutCategories.getChildAt(layoutCategories.getChildCount()-1);
                    LinearLayout layoutColors = (LinearLayout)viewCategoryInfo.findViewById(R.id.LinearLayoutColor);
                    
                    //Use a smaller color box for this display size
					if(m_iDisplaySizeID == DisplaySize.DISPLAYSIZE_TYPEA) {
						DisplayMetrics metrics = App.getDisplayMetrics(this.getContext());
						layoutColors.getLayoutParams().height = (int)(12f * metrics.density);
						layoutColors.getLayoutParams().width = (int)(12f * metrics.density);
					}
					
					iColor = getCategoryColor(sName);
			        iBorderColor = CL_Tables.Categories.borderColor(iColor);
			        Utility.createCategoryBox(this.getContext(), layoutColors, iColor, iBorderColor);                    
        
		            if(m_bCategoryViewMode) {
		                TextView textCategory = (TextView)viewCategoryInfo.findViewById(R.id.TextViewCategory);
		                            
		                textCategory.setText(sName);
		                textCategory.setTag(sName);
		                // The row tag holds the category name; removeCategory and isCategory find
		                // rows by this tag, not by the text shown.
		                viewCategoryInfo.setTag(sName);
		                            
                        changeAppearance((LinearLayout)viewCategoryInfo);
		            } else {
                        TextView textCategory = (TextView)viewCategoryInfo.findViewById(R.id.TextViewCategory);
                        ImageView imageDelete = (ImageView)viewCategoryInfo.findViewById(R.id.ImageViewDelete);
                    
                        textCategory.setText(sName);
                        textCategory.setEnabled(false);      
                        viewCategoryInfo.setTag(sName);
                        
                        imageDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener keeps the name it was created with, so deleting
                                // removes the first row whose tag matches it, ignoring case.
                                removeCategory(sName);
                            }
                        });
		            }
                    
                    //Apply the fonts to the new category view
                    updateAllFonts((ViewGroup)viewCategoryInfo);
                }
            }
		} catch (Exception e) {
			Log.e("BaseActivity", "addCategory()", e);
		}
	}

    protected void changeAppearance(ViewGroup cViewGroup) {
        changeAppearance(cViewGroup, null);
    }
    protected void changeAppearance(ViewGroup cViewGroup, int[] aIDs) {
        Utility.changeAppearance(
        		this.getContext(),
        		cViewGroup,
        		getViewStyle(),
        		getViewStyleBold(),
        		aIDs,
        		getViewStyleLarge(),
        		getViewStyleSmall(),
        		getViewStyleLargeBold(),
        		getViewStyleSmallBold(),
        		getViewStyleVerySmall(),
        		getViewStyleVerySmallBold(),
        		getViewStyleMedium(),
        		getViewStyleMediumBold());
    }

	protected void addCategories(String sNames) {
        LinearLayout layoutCategories = (LinearLayout)this.findViewById(m_iCategoryLayoutID);
        
        if(layoutCategories != null) {
        	if(sNames != null) {
        		sNames = sNames.trim();
        	}
        	
			String[] aCategories = Utility.splitString(sNames, ";");
			// Existing rows are cleared before the list is rebuilt, so a null or blank list leaves
			// the layout empty.
			layoutCategories.removeAllViews();
			int iCount = (aCategories != null ? aCategories.length : 0);
			for(int i=0; i<iCount; i++) {
			    addCategory(aCategories[i]);
			}
        }
        
        updateAddCategoryButton();

        return;
	}
	protected void removeCategory(String sName) {
        LinearLayout layoutCategories = (LinearLayout)this.findViewById(m_iCategoryLayoutID);
        int iCount = 0;
	    
        if(layoutCategories != null) {
            iCount = layoutCategories.getChildCount();
            for(int i=0; i<iCount; i++)
            {
                String sCategory = (String)layoutCategories.getChildAt(i).getTag();
                
                if(sName.equalsIgnoreCase(sCategory)) {
                    layoutCategories.removeViewAt(i);
                    break;
                }
            }
            
            // The stored list is rebuilt from the remaining rows so that a removed name can be
            // added again.
            m_sCategories = getCategoryNames();
        }
        updateAddCategoryButton();
	}
	protected String getCategoryNames() {
        String sReturn = null;
        LinearLayout layoutCategories = (LinearLayout)this.findViewById(m_iCategoryLayoutID);
        int iCount = 0;
        
        if(layoutCategories != null) {
            iCount = layoutCategories.getChildCount();

            if(iCount > 0)
                sReturn = ";";
            
            for(int i=0; i<iCount; i++)
            {
                TextView textCategory = (TextView)layoutCategories.getChildAt(i).findViewById(R.id.TextViewCategory);
                
                if(textCategory != null) {
                    String sCategory = textCategory.getText().toString();
                
                    if(sReturn.length() > 0)
                        sReturn += ";";
                    sReturn += sCategory;
                }
            }
            
            if(iCount > 0)
                sReturn += ";";
        }
        	    
        return sReturn;
	}
	protected boolean isCategory(String sName) {
        LinearLayout layoutCategories = (LinearLayout)this.findViewById(m_iCategoryLayoutID);
        boolean bReturn = false;
        int iCount = 0;
	    
        if(layoutCategories != null) {
            iCount = layoutCategories.getChildCount();
            for(int i=0; i<iCount; i++)
            {
                String sCategory = (String)layoutCategories.getChildAt(i).getTag();
                
                if(sCategory.equalsIgnoreCase(sName)) {
                    bReturn = true;
                    break;
                }
            }
        }
        
        return bReturn;
	}

	protected void onViewContact(long lContactID) {
	    Intent intent = new Intent(this.getContext(), ContactViewActivity.class);

	    intent.setAction(Intent.ACTION_VIEW);
	    intent.setData(Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lContactID)));
	    
   		startActivity(intent);
	}

    protected void onListItemClick(ListView list, View view, int position, long id) {
        try {
            // Clicks are ignored while a context menu or any tracked dialog is open. A plain list
            // click resets the group position to -1.
            if(m_bContextMenuVisible == false && isDialogOpen() == false) {
                m_iGroupPos = -1;
                if(isMultiSelectMode())
                    onListItemSelect(position,id);
                else
                    onView(position, id);
            }
        } catch (Exception e) {
            Log.e("BaseActivity", "onListItemClick()", e);
        }
    }
    protected boolean isDialogOpen() {
        boolean bDialogOpen = false;
        
        if(m_dlgGenericProgress != null && m_dlgGenericProgress.isShowing())
            bDialogOpen = true;
        else if(m_dlgGenericProgressBar != null && m_dlgGenericProgressBar.isShowing())
            bDialogOpen = true;
        else if(m_cGenericSelectionDlg != null && m_cGenericSelectionDlg.isShowing())
            bDialogOpen = true;
        else if(m_bContextMenuVisible)
            bDialogOpen = true;
        
        return bDialogOpen;
    }
	// -----------------------------------------------------
	// Begin Privacy Password handling
	// -----------------------------------------------------	
    protected boolean onView(int iIndex, long lID) {
        boolean bPrivacyPasswordOK = true;
        
    	// The view is blocked only when the item is private, the password is not currently valid,
    	// and private items are hidden or masked. The action, id and index are kept so the request
    	// can be resumed after the prompt.
    	if(isPrivate(iIndex, lID) && DejaLink.isPrivacyPasswordValid(true) == false) {
		    if(m_bHidePrivate || m_bMaskPrivate) {
		    	m_iPrivateAction = PRIVATE_ACTION_VIEW;
			    m_lPrivateID = lID;
                m_iPrivateIndex = iIndex;
			    
			    //Prompt for password
			    long lPrivacyUnlockMode = App.getPrefLong(this.getContext(), "privacyUnlockMode", -1L);
			    // Unlock mode 0 and 1 pick different prompts. Any other value, including the
			    // default -1, shows nothing but still blocks the view.
			    if(lPrivacyUnlockMode == 0L) {
		    		showDialog(DIALOG_PASSWORD_VERIFY);
			    } else if(lPrivacyUnlockMode == 1L) {
			    	showDialog(DIALOG_UNLOCK_PRIVACY);
			    }
			    bPrivacyPasswordOK = false;
			}
        }
    	
        return bPrivacyPasswordOK;
    }
    protected boolean onEdit(int iIndex, long lID) {
        return onEdit(iIndex, lID, null);
    }
    protected boolean onEdit(int iIndex, long lID, Bundle bundleExtras) {
        boolean bPrivacyPasswordOK = true;
        
        // A negative index skips the privacy check, so the edit is always allowed.
        if(iIndex >= 0 && isPrivate(iIndex, lID) && DejaLink.isPrivacyPasswordValid(true) == false) {
		    if(m_bHidePrivate || m_bMaskPrivate) {
		    	// PRIVATE_ACTION_EDIT marks an edit. It is stored with the id and index for use after the
		    	// password prompt.
		    	m_iPrivateAction = PRIVATE_ACTION_EDIT;
			    m_lPrivateID = lID;
                m_iPrivateIndex = iIndex;
				    
			    //Prompt for password
			    long lPrivacyUnlockMode = App.getPrefLong(this.getContext(), "privacyUnlockMode", -1L);
			    if(lPrivacyUnlockMode == 0L) {
		    		showDialog(DIALOG_PASSWORD_VERIFY);
			    } else if(lPrivacyUnlockMode == 1L) {
			    	showDialog(DIALOG_UNLOCK_PRIVACY);
			    }
			    bPrivacyPasswordOK = false;
			}
        }
    	    	
        return bPrivacyPasswordOK;
    }
    protected boolean onView(long lID) {
        boolean bPrivacyPasswordOK = true;
        
    	if(isPrivate(lID) && DejaLink.isPrivacyPasswordValid(true) == false) {
		    if(m_bHidePrivate || m_bMaskPrivate) {
		    	m_iPrivateAction = PRIVATE_ACTION_VIEW;
			    m_lPrivateID = lID;
                // Index -1 marks a request made by id alone.
                m_iPrivateIndex = -1;
			    
			    //Prompt for password
			    long lPrivacyUnlockMode = App.getPrefLong(this.getContext(), "privacyUnlockMode", -1L);
			    if(lPrivacyUnlockMode == 0L) {
		    		showDialog(DIALOG_PASSWORD_VERIFY);
			    } else if(lPrivacyUnlockMode == 1L) {
			    	showDialog(DIALOG_UNLOCK_PRIVACY);
			    }
			    bPrivacyPasswordOK = false;
			}
        }
    	
        return bPrivacyPasswordOK;
    }    
    /**
     * Expandable lists check privacy by id; flat lists check it by position.
     */
    protected boolean isPrivate(int iIndex, long lID) { return (isExpandableListView() ? isPrivate(lID) : isPrivate(iIndex)); }
	// -----------------------------------------------------
	// End Privacy Password handling
	// -----------------------------------------------------

    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
        Log.d("BaseActivity", "onActivityResult("+iRequestCode+")");
        super.onActivityResult(iRequestCode, iResultCode, data);
        // In tablet mode, results that the tablet activity claims are passed on to it and not
        // handled here as well.
        if(isTabletMode() && m_cTabletActivity != null && isTabletActivityResult(iRequestCode)) { 
            //Route the result to the tablet activity
            if(m_cTabletActivity instanceof BaseActivity) {
                ((BaseActivity)m_cTabletActivity).onActivityResult(iRequestCode, iResultCode, data);
            }
        } else if(iRequestCode == ACTIVITY_CONTACTPICKER) {
            if(iResultCode == RESULT_OK) {
                // A missing contact id reads as 0. The link is added only once, but the callback
                // fires even when the contact was already linked.
                long lContactID = data.getLongExtra("extraContactID", 0L);
                String sContactName = data.getStringExtra("extraContactName");
                
                if(isLink(lContactID) == false) {
                    addLink(lContactID, sContactName);
                }

                if(m_AddLinkCallback != null) {
                    m_AddLinkCallback.onAddLink(lContactID, sContactName);
                }
            }
        } else if(iRequestCode == ACTIVITY_CATEGORYPICKER) {
            if(iResultCode == RESULT_OK) {
                onCategoryAdd(data.getStringExtra("extraCategoryName"));
            }
        } else if(iRequestCode == ACTIVITY_GETALARMSOUND) {
            // These handlers are called whatever the result code, so they also receive cancelled
            // results.
            onAlarmSoundReceived(data);
        } else if(iRequestCode == ACTIVITY_GETCAMERAPICTURE) {
            onGetCameraPictureResult(data);
        } else if(iRequestCode == ACTIVITY_GETGALLERYPICTURE) {
            onGetGalleryPictureResult(data);
        } else if(iRequestCode == ACTIVITY_FILEPICKER) {
            onGetFilePickerResult(data);
        }
        
        return;
    }

    protected void onCategoryAdd(String sCategories) {
        try {
            if(isCategory(sCategories) == false)
                addCategory(sCategories);
            
            updateAddCategoryButton(); 
        } catch (Exception e) {
            Log.e("BaseActivity", "onCategoryAdd()", e);
        }
    }    
    protected void showGenericProgress(String sText, int iProgressMax) {
        showGenericProgress(sText, iProgressMax, null);
    }
    protected void showGenericProgress(final String sText, final int iProgressMax, final ProgressCancelCallback sCancelCallback) {
        try {
            // A negative maximum selects the indeterminate dialog (DIALOG_GENERIC_PROGRESS); zero or more selects
            // the bar dialog (DIALOG_GENERIC_PROGRESS_BAR).
            if(iProgressMax >= 0)
                m_bGenericProgressIndeterminate = false;
            else
                m_bGenericProgressIndeterminate = true;
            
            if(m_bGenericProgressIndeterminate)
                showDialog(DIALOG_GENERIC_PROGRESS);
            else
                showDialog(DIALOG_GENERIC_PROGRESS_BAR);
            
            // Both dialog fields are checked, since either one may be set when the dialog is
            // shown.
            if(m_dlgGenericProgress != null) {
                m_dlgGenericProgress.setMessage(sText);
                updateGenericProgress(sText, iProgressMax);
                
                if(sCancelCallback != null) {
                    // Cancelling is enabled only when a callback is given; otherwise the dialog
                    // keeps its default cancel behaviour.
                    m_dlgGenericProgress.setCancelable(true);
                    m_dlgGenericProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            sCancelCallback.onCancel();
                        }
                    });
                }
            }
            if(m_dlgGenericProgressBar != null) {
                m_dlgGenericProgressBar.setProgress(sText);
                
                if(sCancelCallback != null) {
                    // For the bar dialog, button type 2 together with the stored listener is how
                    // cancelling is offered.
                    m_dlgGenericProgressBar.setButtonType(2);
                    m_cProgressBarCancelListener = sCancelCallback;
                }
                
                updateGenericProgress(sText, iProgressMax);
            }
            
        } catch (Exception e) {
            Log.e("BaseActivity", "showGenericProgress()", e);
        }
    }
    protected void updateGenericProgressComplete() {
        if(m_dlgGenericProgressBar != null) {
            // If the bar shows a button, it switches to button type 1 and stays open for the user
            // to close; without a button it is dismissed at once.
            if(m_dlgGenericProgressBar.getButtonType() != 0) {
                m_dlgGenericProgressBar.setButtonType(1);
            } else {
                dismissGenericProgress();
            }
        }
    }
    protected void updateGenericProgress(String sText, int pos){
        if(m_dlgGenericProgress != null)
            m_dlgGenericProgress.setMessage(sText);
        if(m_dlgGenericProgressBar != null)
            m_dlgGenericProgressBar.setProgress(sText, pos);
            
    }
    protected void dismissGenericProgress(){
        try{
            if(m_dlgGenericProgress != null)
                m_dlgGenericProgress.dismiss();
            if(m_dlgGenericProgressBar != null){
                m_dlgGenericProgressBar.dismiss();
                // Removing the dialog makes the next showDialog build a new bar instead of reusing
                // the old one.
                removeDialog(DIALOG_GENERIC_PROGRESS_BAR);
            }
        }catch(Exception e)
        {
            Log.e("BaseActivity", "dismissGenericProgress()", e);
        }
    }
    protected void onChangeDisplaySize(int iDisplaySizeID) {
        m_iDisplaySizeID = iDisplaySizeID;
        // The misc flag is saved along with the new size.
        DejaLink.saveDisplaySize(this, m_iDisplaySizeID, m_iDisplaySizeMiscFlag);
    }

    /**
     * The shorter overloads default the minimum records and the increment to 0, the sync object to
     * null, and the last argument to 0.
     */
    protected void startBuildInternalTable(long lStartTime, long lEndTime) {
        startBuildInternalTable(lStartTime, lEndTime, 0,0L, null);
    }
    protected void startBuildInternalTable(long lStartTime, long lEndTime, Object objSyncMs) {
        startBuildInternalTable(lStartTime, lEndTime, 0,0L, objSyncMs);
    }    
    protected void startBuildInternalTable(long lStartTime, long lEndTime, int iMinimumRecords, long lIncrementAmount) {
        startBuildInternalTable(lStartTime, lEndTime, iMinimumRecords,lIncrementAmount, null);
    }
    protected void startBuildInternalTable(long lStartTime, long lEndTime, int iMinimumRecords, long lIncrementAmount, Object objSyncMs) {
        startBuildInternalTable(lStartTime, lEndTime, iMinimumRecords,lIncrementAmount, objSyncMs, 0L);
    }
	@SuppressWarnings("serial")
	protected void startBuildInternalTable(long lStartRange, long lEndRange, final int iMinimumRecords, final long lTimeIncrement, final Object oObject, final long lContactID)
	{
		// Without a database nothing is started and onBuildInternalTableCompleted is never called.
		if ( App.DB == null )
			return;
		
		final Activity thisActivity = this; // So we can access the context from an inner class
		
		m_threadBuildInternalTableDB = new Thread() {
			public void run()
			{	
				try
				{
					// Log out the begin and end range
					ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());
					Log.d("BaseActivity","startBuildInternalTable("+ sdf.format(lStartRange) + ", " + sdf.format(lEndRange) + ")");

					// Put up our progress bar if calling this function takes more than half a second
					m_handler.postDelayed(new Runnable() {
						public void run() 
						{
							// Check to see if the thread is still running
							if ( m_threadBuildInternalTableDB != null )
							{
								// This runs only if onBuildInternalTableCompleted has not yet
								// cleared the thread reference, so quick builds never flash the
								// dialog.
								Log.d("BaseActivity","Showing generic progress bar for Retrieving Calendar Data");
								showGenericProgress(getContext().getString(R.string.retrieving_calendar_data), -1);
							}
						}
					}, 500);
					
					// Count how many records are returned in the given range
					int iRecords = App.DB.countInternalTableChanges(lStartRange, lEndRange, false, lContactID);
					
					// If there are changes or fewer records than the minimum, build the table and expand the range as needed
					if ( iRecords > 0 || iRecords < iMinimumRecords )
					{
						Log.d("BaseActivity","startBuildInternalTable() - countInternalTableChanges() found " + iRecords +" records");
						
						// Kept in fields because the widening loop below moves these ends.
						m_lBuildStartRange = lStartRange;
						m_lBuildEndRange = lEndRange;
						m_lBuildTimeIncrement = lTimeIncrement;
						m_iBuildMinimumInstances = iMinimumRecords;
						
						// A wake lock that is already held is reused, not replaced. The release
						// below still releases and clears whatever lock is in m_cWakeLock,
						// including one taken by wakeDevice.
						if ( m_cWakeLock == null )
						{
							PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
							m_cWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
							m_cWakeLock.acquire();
						}
						
						boolean bExpanding = true;
						int iExpandCount = 0;
						// The range is widened at most 10 times. Each pass that is still at or
						// under the minimum moves both ends out by lTimeIncrement, so a 7-day
						// increment can push each end out by up to 70 days. Only the first 9
						// widened ranges are actually built.
						int iExpandMaximum = 10;
						try
						{
							while ( bExpanding && iExpandCount < iExpandMaximum )
							{
								iExpandCount++;
								
								// iRecords starts as the change count from
								// countInternalTableChanges and then adds each build's result.
								// That running total is what the callback receives.
								iRecords += App.DB.buildInternalTable(m_lBuildStartRange, m_lBuildEndRange, false, lContactID);
								
								// A minimum of 0 or less turns widening off. Because the test is
								// "<=", exactly reaching the minimum still widens the range once
								// more.
								if ( iMinimumRecords > 0 && getBuildInternalRecordCount(m_lBuildStartRange, m_lBuildEndRange) <= iMinimumRecords )
								{
									// If we have not reached our minimum records yet expand our date range
									bExpanding = true;
									m_lBuildEndRange += m_lBuildTimeIncrement;
									m_lBuildStartRange -= m_lBuildTimeIncrement;
								}
								else
									bExpanding = false;
							}
							
							// A final copy so the Runnable can capture the count.
							final int iCountResult = iRecords;
							thisActivity.runOnUiThread(new Runnable() {
								public void run()
								{
									onBuildInternalTableCompleted(iCountResult, oObject);
								}
							});
						}
						catch ( Exception e )
						{
							Log.e("BaseActivity","startBuildInternalTable() thread",e);
						}
						
						// Release our wake lock
						try 
						{
							if ( m_cWakeLock != null )
								m_cWakeLock.release();
							
							m_cWakeLock = null;
						}
						catch( Exception e )
						{
							Log.e("BaseActivity","startBuildInternalTable() - Releasing wakelock",e);
						}
						Log.d("BaseActivity","startBuildInternalTable() thread end");
					}
					else
					{
						// Reached only when there are no changes and the minimum is 0 or less. The
						// completion callback still runs, so the caller and the progress dialog
						// are handled the same way.
						Log.d("BaseActivity","No changes detected in date range");
						final int iCountResult = iRecords;
						thisActivity.runOnUiThread(new Runnable() {
							public void run()
							{
								onBuildInternalTableCompleted(iCountResult, oObject);
							}
						});
					}
				}
				catch ( Exception e )
				{
					Log.e("BaseActivity","startBuildInternalTable() thread.run()",e);
				}				
			}
		};
		m_threadBuildInternalTableDB.start();		
	}

	/**
	 * Both displayDay bounds are inclusive. They are passed as bind arguments in string form.
	 */
	protected int getBuildInternalRecordCount(long lStartRange, long lEndRange)
	{
		String sWhere = "displayDay>=? AND displayDay<=?";
		String sWhereArgs[] = {Long.toString(lStartRange),Long.toString(lEndRange)};
		return (int) App.DB.getRecordCount("internal_events", sWhere, sWhereArgs);
	}

	/**
	 * Runs on the UI thread. Clearing the thread reference here stops a pending delayed progress
	 * dialog from appearing. Subclasses overriding this should call super.
	 */
	protected void onBuildInternalTableCompleted(int iRecords, Object oObject)
	{
		try
		{
			m_threadBuildInternalTableDB = null;
			if ( m_dlgGenericProgress != null )
			{
				Log.d("BaseActivity","Dismissing generic progress bar for Retrieving Calendar Data");
				m_dlgGenericProgress.dismiss();
			}
		}
		catch ( Exception e )
		{
			Log.e("BaseActivity","onBuildInternalTableCompleted()",e);
		}
	}

	/**
	 * The caller's array itself is kept, not a copy, so the dialog reads and writes the caller's
	 * selection flags.
	 */
	protected void showGenericSelection(Object[] oSelectionDlgOptions, boolean[] bGenericSelectionSelected, boolean AllowMultiple, SelectionDlgCallback callback)
	{
		m_sGenericSelectionMessagePrompt = null;
		m_oSelectionDlgOptions = oSelectionDlgOptions;
		m_bGenericSelectionSelected = bGenericSelectionSelected;
		m_bGenericSelectionAllowMultiple = AllowMultiple;
		m_cCallbackSelectionDlg = callback;
		// Generic selection dialog
		showDialog(DIALOG_GENERIC_SELECTION);
	}

	protected void showGenericSelection(Object[] oSelectionDlgOptions, int iSelectedItem, boolean AllowMultiple, SelectionDlgCallback callback)
	{
		showGenericSelection(oSelectionDlgOptions, iSelectedItem, AllowMultiple, callback, null);
	}

	protected void showGenericSelection(ArrayList<GenericOptionList.GenericOption> oSelectionDlgOptions, boolean[] bGenericSelectionSelected, boolean AllowMultiple, SelectionDlgCallback callback)
	{
		// The list is turned into an array of GenericOption so the array overloads can store it.
		showGenericSelection(oSelectionDlgOptions.toArray(new GenericOptionList.GenericOption[oSelectionDlgOptions.size()]), bGenericSelectionSelected, AllowMultiple, callback);
	}

	protected void showGenericSelection(ArrayList<GenericOptionList.GenericOption> oSelectionDlgOptions, int iSelectedItem, boolean AllowMultiple, SelectionDlgCallback callback)
	{
		showGenericSelection(oSelectionDlgOptions.toArray(new GenericOptionList.GenericOption[oSelectionDlgOptions.size()]), iSelectedItem, AllowMultiple, callback);
	}

	protected void showGenericSelection(ArrayList<GenericOptionList.GenericOption> oSelectionDlgOptions, int iSelectedItem, boolean AllowMultiple, SelectionDlgCallback callback, String sMessagePrompt)
	{
		Object[] oArray = oSelectionDlgOptions.toArray(new GenericOptionList.GenericOption[oSelectionDlgOptions.size()]);
		showGenericSelection(oArray, iSelectedItem, AllowMultiple, callback, sMessagePrompt);
	}

	/**
	 * iSelectedItem of -1 or less selects nothing. Any value at or above the option count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected void showGenericSelection(Object[] oSelectionDlgOptions, int iSelectedItem, boolean AllowMultiple, SelectionDlgCallback callback, String sMessagePrompt)
	{
		m_sGenericSelectionMessagePrompt = sMessagePrompt;
		m_oSelectionDlgOptions = oSelectionDlgOptions;
		m_bGenericSelectionSelected = new boolean[oSelectionDlgOptions.length];
		m_bGenericSelectionAllowMultiple = AllowMultiple;
		m_cCallbackSelectionDlg = callback;
		for ( int i = 0; i < oSelectionDlgOptions.length; i++ )
			m_bGenericSelectionSelected[i] = false;
		
		if ( iSelectedItem >= 0 )
			m_bGenericSelectionSelected[iSelectedItem] = true;
		
		// Generic selection dialog
		showDialog(DIALOG_GENERIC_SELECTION);
	}

	protected int dipToPixel(int iDip)
	{
		// 0 means density has not been read yet. It is read once, then cached.
		if ( m_fDensity == 0 )
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			m_fDensity = metrics.density;
		}
		// Truncates toward zero: at density 1.5, 10dip gives 15 px and 3dip gives 4 (4.5
		// truncated).
		return (int) (iDip * m_fDensity);
	}

	@Override
	public void startActivity(Intent intent)
	{
		// The search-launch flag is passed on to every activity started from here.
		if ( m_bLaunchedFromSearch )
			intent.putExtra("extraLaunchedFromSearch", true);
		
		if ( isTabletSubScreen() )
			getContext().startActivity(intent);
		else
			super.startActivity(intent);
	
		// Set after the launch call, whichever path was taken.
		m_bStartingActivity = true;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		if ( m_bLaunchedFromSearch )
			intent.putExtra("extraLaunchedFromSearch", true);
		
		// In a tablet sub-screen the parent activity launches the activity, so the result is
		// delivered to the parent, not to this activity.
		if ( isTabletSubScreen() )
		{
			m_cActivityParent.startActivityForResult(intent, requestCode);
		}
		else
		{
			try
			{
				super.startActivityForResult(intent, requestCode);
			}
			catch ( Exception e )
			{
				Log.e("BaseActivity","startActivityForResult()",e);
			}
		}
		
		m_bStartingActivity = true;
	}

	protected void launchMap(String sAddress)
	{
		App.launchMap(getContext(), sAddress);
	}

	protected void showDatePickerDialog(long lDefaultDate, DatePickerDialogCallback cCallback)
	{
		m_lDatePickerDefaultDate = lDefaultDate;
		m_cDatePickerCallback = cCallback;
		// Date picker dialog
		showDialog(DIALOG_DATEPICKER);
	}
	protected void showDateTimePickerDialog(long lDefaultDate, DatePickerDialogCallback cCallback)
	{
		m_lDateTimePickerDefaultDate = lDefaultDate;
		m_cDateTimePickerCallback = cCallback;
		// Date and time picker dialog
		showDialog(DIALOG_DATETIMEPICKER);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Lets other code tell that fields are being set by a restore. It is reset after the try,
		// so it is cleared even when restoring throws.
		m_bRestoringState = true;
		super.onRestoreInstanceState(savedInstanceState);
		try
		{
			Log.d("BaseActivity","onRestoreInstanceState()");
			if ( savedInstanceState != null )
			{
				// Load any view data we should
				if ( m_iViewParentID != 0 )
					loadViewData((ViewGroup)findViewById(m_iViewParentID), savedInstanceState);
				
				// Categories are reset before the saved names are added back.
				m_sCategories = null;
				addLinks(savedInstanceState.getString("BaseActivityLinkIds"), savedInstanceState.getString("BaseActivityLinkNames"));
				addCategories(savedInstanceState.getString("BaseActivityCategoryNames"));
				
				// The three location picker values are saved together only when the info exists,
				// so the info key gates all three.
				if ( savedInstanceState.containsKey("m_cLocationPickerDialogInfo") )
				{
					m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
					m_cLocationPickerDialogInfo.loadFromString(savedInstanceState.getString("m_cLocationPickerDialogInfo"));
					m_iLocationPickerRequestCode = savedInstanceState.getInt("m_iLocationPickerRequestCode");
					m_bLocationPickerShowCompany = savedInstanceState.getBoolean("m_bLocationPickerShowCompany");
				}
				
				if ( savedInstanceState.containsKey("m_viewGetFileListenerSource") )
				{
					int iViewID = savedInstanceState.getInt("m_viewGetFileListenerSource");
					// A saved id of -1 means the view had no id, so no lookup is done.
					if ( iViewID != -1 )
						m_viewGetFileListenerSource = findViewById(iViewID);
				}
				
				if ( savedInstanceState.containsKey("m_sGetFileCameraPictureName"))
					m_sGetFileCameraPictureName = savedInstanceState.getString("m_sGetFileCameraPictureName");
	
				if ( savedInstanceState.containsKey("m_sGetFileCameraPictureNameShared"))
					m_sGetFileCameraPictureNameShared = savedInstanceState.getString("m_sGetFileCameraPictureNameShared");
	
				if ( savedInstanceState.containsKey("m_bLaunchTTSOnLaunch"))
					m_bLaunchTTSOnLaunch = savedInstanceState.getBoolean("m_bLaunchTTSOnLaunch");
			}
		}
		catch ( Exception e )
		{
			Log.e("BaseActivity","onRestoreInstanceState()",e);
		}
		m_bRestoringState = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The superclass state is saved first, then this class adds its own keys.
		super.onSaveInstanceState(outState);
		Log.d("BaseActivity","onSaveInstanceState() START");
		
		try
		{
			if ( outState != null )
			{
				// Save any view data we should
				if ( m_iViewParentID != 0 )
					saveViewData((ViewGroup)findViewById(m_iViewParentID), outState);
				
				outState.putString("BaseActivityCategories", m_sCategories);
				outState.putString("BaseActivityLinkIds", getLinkIds());
				outState.putString("BaseActivityLinkNames", getLinkNames());
				outState.putString("BaseActivityCategoryNames", getCategoryNames());
				if ( m_cLocationPickerDialogInfo != null )
				{
					outState.putString("m_cLocationPickerDialogInfo", m_cLocationPickerDialogInfo.saveToString());
					outState.putInt("m_iLocationPickerRequestCode", m_iLocationPickerRequestCode);
					outState.putBoolean("m_bLocationPickerShowCompany", m_bLocationPickerShowCompany);
				}
				if ( m_viewGetFileListenerSource != null )
					outState.putInt("m_viewGetFileListenerSource", m_viewGetFileListenerSource.getId());
				if ( m_sGetFileCameraPictureName != null )
					outState.putString("m_sGetFileCameraPictureName", m_sGetFileCameraPictureName);
				if ( m_sGetFileCameraPictureNameShared != null )
					outState.putString("m_sGetFileCameraPictureNameShared", m_sGetFileCameraPictureNameShared);
				
				// Written unconditionally, so the TTS flag always survives a restore.
				outState.putBoolean("m_bLaunchTTSOnLaunch", m_bLaunchTTSOnLaunch);
			}
			Log.d("BaseActivity","onSaveInstanceState() END");
		}
		catch ( Exception e )
		{
			Log.e("BaseActivity","onSaveInstanceState()",e);
		}
	}

    /**
     * Saves child views recursively under keys "ID=<id>". If the key already exists, a suffix is
     * added: two views with id 42 give "ID=42" and "ID=42-1". A group's own key is written after
     * its children.
     */
    protected void saveViewData(ViewGroup cParent, Bundle outState)
    {
    	int iChildCount = cParent.getChildCount();
    	int iStateID;
    	View cChild;
    	String sData = null;
    	String sName;
    	for ( int i = 0; i < iChildCount; i++ )
    	{
    		cChild = cParent.getChildAt(i);
    		sName = "ID=" + cChild.getId();
    		iStateID = 0;
    		while ( outState.containsKey(sName) )
    		{
    			iStateID++;
    			sName = "ID=" + cChild.getId() + "-" + iStateID;
    		}
    		if ( cChild.getId() != -1 )
    		{
	    		if ( cChild instanceof EditText )
	    			sData = ((EditText)cChild).getText().toString();
	    		else if ( cChild instanceof TextView )
	    			sData = ((TextView)cChild).getText().toString();
	    		else if ( cChild instanceof CheckBox )
	    		{
	    			// A checkbox is stored as "1" or "0", and a spinner as its selected position.
	    			boolean bChecked = ((CheckBox)cChild).isChecked();
	    			if ( bChecked )
	    				sData = Integer.toString(1);
	    			else
	    				sData = Integer.toString(0);
	    		}
	    		else if ( cChild instanceof Button )
	    			sData = ((Button)cChild).getText().toString();
	    		else if ( cChild instanceof Spinner )
	    		{
	    			int iSelected = ((Spinner)cChild).getSelectedItemPosition();
	    			sData = Integer.toString(iSelected);
	    		}
    		}
    		
    		if ( cChild instanceof ViewGroup )
    			saveViewData((ViewGroup)cChild, outState);
    		
    		outState.putString(sName, sData);
    	}
    }

    /**
     * Looks up only the plain "ID=<id>" key, never the suffixed ones written by saveViewData.
     */
    protected void loadViewData(ViewGroup cParent, Bundle savedInstanceState)
    {
    	int iChildCount = cParent.getChildCount();
    	View cChild;
    	String sStateData;
    	String sName = null;
    	int iSelected;
    	for ( int i = 0; i < iChildCount; i++ )
    	{
    		cChild = cParent.getChildAt(i);
    		sName = "ID=" + cChild.getId();
    		if ( cChild.getId() != -1 )
    		{
    			sStateData = savedInstanceState.getString(sName);
    			
	    		if ( cChild instanceof EditText )
	    			((EditText)cChild).setText(sStateData);
	    		
	    		if ( cChild instanceof TextView )
	    			((TextView)cChild).setText(sStateData);
	    		else if ( cChild instanceof CheckBox )
	    		{
	    			if ( Integer.parseInt(sStateData) == 1 )
	    				((CheckBox)cChild).setChecked(true);
	    			else
	    				((CheckBox)cChild).setChecked(false);
	    		}
	    		else if ( cChild instanceof Button )
	    			((Button)cChild).setText(sStateData);
	    		else if ( cChild instanceof Spinner )
	    		{
	    			iSelected = Integer.parseInt(sStateData);
	    			((Spinner)cChild).setSelection(iSelected);
	    		}
    		}
    		
    		if ( cChild instanceof ViewGroup )
    			loadViewData((ViewGroup)cChild, savedInstanceState);
    	}
    }

	@Override
	protected void onNewIntent(Intent intent)
	{	
		super.onNewIntent(intent);
		
		Log.d("BaseActivity","onNewIntent() " + intent.toString());
		
		// Only intents carrying extraWakeDevice=true wake the screen.
		if ( intent.getBooleanExtra("extraWakeDevice", false) )
			wakeDevice();
	}

	protected void wakeDevice()
	{
		Log.d("BaseActivity","Waking device");
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if ( m_cWakeLock != null )
		{
			m_cWakeLock.release();
			m_cWakeLock = null;
		}
		// ACQUIRE_CAUSES_WAKEUP turns the screen on. ON_AFTER_RELEASE keeps it lit briefly after
		// the 10-second release below.
		m_cWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "CL");
		m_cWakeLock.acquire();
		
		// Release the wake lock after 10 seconds
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d("BaseActivity","Releasing wake lock");
				// m_cWakeLock is shared with startBuildInternalTable, so this timer releases
				// whichever lock is stored in the field when it fires.
				if ( m_cWakeLock != null )
				{
					m_cWakeLock.release();
					m_cWakeLock = null;
				}
			}
		}, 10000);
	}

	protected boolean isTabletMode()
	{
		// The flag forces tablet mode on. Otherwise DejaLink decides from the context.
		if ( m_bInTabletMode )
			return true;
		
		return DejaLink.isTabletMode(getContext());
	}

	@Override
	public View findViewById(int id)
	{
		// An embedded sub-screen has no window of its own, so views are found in the parent's view
		// group.
		if ( isTabletSubScreen() )
			return m_cViewGroupParent.findViewById(id);
		else
			return super.findViewById(id);
	}

	@Override
	public void registerForContextMenu(View view) 
	{
		if ( isTabletSubScreen() )
			m_cActivityParent.registerForContextMenu(view);
		else 
			super.registerForContextMenu(view);
	}

	/**
	 * Returns the hosting activity when embedded, so dialogs and resources use a context that has
	 * a window.
	 */
	public Context getContext()
	{
		if ( isTabletSubScreen() )
			return m_cActivityParent;
		else
			return this;
	}

	@Override
    public Context getApplicationContext()
    {
		if ( isTabletSubScreen() )
			return m_cActivityParent.getApplicationContext();
		else
			return super.getApplicationContext();
    }

	/**
	 * @return Returns true if we should continue with our onBack() operation
	 */
	protected boolean onBack()
	{
		// Returns false when back was used up by leaving multi-select mode.
		boolean bReturn = true;
	    if ( isMultiSelectMode() )
	    {
	    	enableMultiSelectMode(false);
	    	bReturn = false;
	    }
	    return bReturn;
	}

	protected void setLanguage()
	{
		String sLanguageCode = App.getPrefStr("languageCode", null);
		String sLanguageCountry = App.getPrefStr("languageCountry", null);

		if ( sLanguageCode != null )
		{
			// Reapplies the language when the code differs ignoring case, or the country differs,
			// including going from set to unset. With no language code preference nothing changes.
			if ( m_sLanguageCode == null || !sLanguageCode.equalsIgnoreCase(m_sLanguageCode) || ((sLanguageCountry != null && !sLanguageCountry.equalsIgnoreCase(m_sLanguageCountry)) || (sLanguageCountry == null && m_sLanguageCountry != null)) )
			{
				m_sLanguageCode = sLanguageCode;
				m_sLanguageCountry = sLanguageCountry;
				
				App.changeLanguage(getContext(), m_sLanguageCode, m_sLanguageCountry);
				onChangeLanguage();
			}
		}
	}

	protected String getLanguage()
	{
		String sReturn = m_sLanguageCode;
		
		// For "en" and "US" this returns "en-US". An empty or null country returns just "en".
		if ( m_sLanguageCountry != null && m_sLanguageCountry.length() > 0 )
			sReturn += "-" + m_sLanguageCountry;
		
		return sReturn;
	}
    /**
     * Rewrites the stored names of the All Categories and No Category rows to the current locale's
     * strings. Rows with id <= 0 are left untouched.
     */
    protected void updateCategoryLanguage()
    {
        Log.d("BaseActivity", "Updating special categories to current language");

        if(App.DB != null)
        {
            // All Categories
            Cursor SpecialCategoryCursor = App.DB.getCategoryBySpecialCode(90);
            if (SpecialCategoryCursor != null)
            {
                if (SpecialCategoryCursor.moveToFirst())
                {
                    long lID = SpecialCategoryCursor.getLong(0);
                    if (lID > 0)
                    {
                        ContentValues values = new ContentValues();
                        values.put("clxcategory", getContext().getString(R.string.all_categories));
                        App.DB.updateCategory(lID, values);
                    }
                }

                // Closed whether or not a row was found, so an empty result does not leak the
                // cursor.
                SpecialCategoryCursor.close();
            }

            // No Category
            SpecialCategoryCursor = App.DB.getCategoryBySpecialCode(100);
            if (SpecialCategoryCursor != null)
            {
                if (SpecialCategoryCursor.moveToFirst())
                {
                    long lID = SpecialCategoryCursor.getLong(0);
                    if (lID > 0)
                    {
                        ContentValues values = new ContentValues();
                        values.put("clxcategory", getContext().getString(R.string.no_category));
                        App.DB.updateCategory(lID, values);
                    }
                }

                SpecialCategoryCursor.close();
            }
        }
    }
    protected ClSqlDatabase.CategoryInfo getCategoryInfo(String sName)
    {
        ClSqlDatabase.CategoryInfo cCategoryInfo = null;
        // m_sNoCategoryName is only filled in by getCategoryColor. Until then a null name never
        // matches here.
        if(m_hashCategoryInfo == null)
            initializeCategoryInfoArray();

        if(sName == null)
            sName = "";

        // Ignore the "No Category" category
        if(sName.equalsIgnoreCase(m_sNoCategoryName) == true)
            sName = "";

        // Trimming happens after the "No Category" check, so only an untrimmed, case-insensitive
        // match is folded into the "" key.
        sName = sName.trim();
        if(m_hashCategoryInfo != null)
            cCategoryInfo = m_hashCategoryInfo.get(sName.toUpperCase());

        return(cCategoryInfo);
    }
    protected int getCategoryColor(String sCategory)
    {
        ClSqlDatabase.CategoryInfo cCategoryInfo = null;
        int iColor = 0;

        // Make sure the category info is loaded
        if(m_hashCategoryInfo == null)
            initializeCategoryInfoArray();

        // Lets get the no category name if needed
        if(m_sNoCategoryName == null)
        {
            if(App.DB != null)
                cCategoryInfo = App.DB.getCategoryInfoBySpecialCode(100);

            if(cCategoryInfo != null)
                m_sNoCategoryName = cCategoryInfo.m_sName;
        }

        if(sCategory == null)
            sCategory = "";

        // Ignore the "No Category" category
        if(sCategory.equalsIgnoreCase(m_sNoCategoryName) == true)
            sCategory = "";

        // The lookup key is trimmed and upper-cased to match how m_hashCategoryInfo is keyed.
        sCategory = sCategory.trim();

        if(m_hashCategoryInfo != null)
            cCategoryInfo = m_hashCategoryInfo.get(sCategory.toUpperCase());

        // Cached colour wins. Otherwise the database is asked, and the result is 0 when it is
        // unavailable.
        if(cCategoryInfo != null)
            iColor = cCategoryInfo.m_iColor;
        else if(App.DB != null)
            iColor = App.DB.getCategoryColor(0, sCategory);

        return(iColor);
    }
    protected void onShowSearch()
    {
        onSearchRequested();
    }

    protected void updateCategoryFilterButton()
    {
        // The filter counts as in use only when the preference is exactly 1.
        long lUseCategories = App.getPrefLong(getContext(), "categoryListViewFilter");
        boolean bFilterUsed = lUseCategories==1;
        boolean bFilterAll = true;
        boolean bFilterNone = true;
        int iSelectedCount = 0;

        // Allow user to change category filter by pressing the Filter Button
        View.OnClickListener CategoryClickListener = new View.OnClickListener()
        {
            public void onClick(View OnClickView)
            {
                showDialog(DIALOG_CATEGORY_FILTER);
            }
        };


        if (m_iCategoryButtonViewParentID != 0)
        {
            View UpdateView = findViewById(m_iCategoryButtonViewParentID);

            if(UpdateView != null)
            {
                ViewGroup UpdateLayout = (ViewGroup)UpdateView;
                UpdateLayout.removeAllViews();

                if(m_cCategoryInfoArray == null)
                    initializeCategoryInfoArray();

                int iCount = m_cCategoryInfoArray.size();
                for(int iIndex = 0; iIndex < iCount; iIndex++)
                {
                    ClSqlDatabase.CategoryInfo cCategoryInfo = m_cCategoryInfoArray.get(iIndex);
                    // Special code 90 is the "All Categories" row, so it never counts toward the
                    // checked or unchecked totals.
                    if(cCategoryInfo.m_iSpecialCode != 90)
                    {
                        if(cCategoryInfo.m_bChecked == false)
                            bFilterAll = false;
                        else
                        {
                            bFilterNone = false;
                            iSelectedCount++;
                        }
                    }
                }

                // When every category or none is checked, the bar is hidden unless the filter
                // preference is on. If it is on, the bar shows a single "all categories" button.
                if( bFilterAll == true ||
                    bFilterNone == true   ) // If all categories are checked or unchecked then just show all as filtered
                {
                    UpdateView.setVisibility(bFilterUsed == true ? View.VISIBLE : View.GONE);

                    if(bFilterUsed == true)
                    {
                        Utility.createCategoryButton(   getContext(),
                                                        UpdateLayout,
                                                        getString(R.string.all_categories),
                                                        CL_Tables.Categories.getNoCategoryColor(m_iThemeID),
                                                        CategoryClickListener);
                    }
                }
                else
                {
                    int iButtonCount = 0;
                    for(int iIndex = 0; iIndex < iCount; iIndex++)
                    {
                        ClSqlDatabase.CategoryInfo cCategoryInfo = m_cCategoryInfoArray.get(iIndex);
                        if( cCategoryInfo.m_iSpecialCode != 90 &&
                                cCategoryInfo.m_bChecked == true   )
                        {
                            // Named buttons go only to the first two checked categories, plus a
                            // third when exactly three are checked. With more than three, the
                            // third slot becomes an "other" summary instead. For example, 5
                            // checked gives A, B and "3 other categories" (5 - 2). Later
                            // categories still advance iButtonCount but get no button.
                            if( iButtonCount < 2 ||
                                    (iButtonCount == 2 && iSelectedCount == 3)     )
                            {
                                int iColor = cCategoryInfo.m_iColor;

                                // On black themes, don't allow pure black, it won't be visible
                                if( (m_iThemeID == R.style.CLTheme_Black || m_iThemeID == R.style.CLThemeCard_Black ) &&
                                        (iColor == Color.rgb(0, 0, 0)||iColor == 0x0ff000000||iColor == 0) )
                                    iColor = Color.rgb(128, 128, 128);

                                // On white themes, don't allow pure white, it won't be visible
                                if( (m_iThemeID == R.style.CLTheme_White || m_iThemeID == R.style.CLThemeCard_White ) &&
                                    (iColor == Color.rgb(255, 255, 255)||iColor == 0x0ffffffff||iColor == 0) )
                                    iColor = Color.rgb(128, 128, 128);

                                View cButton = Utility.createCategoryButton(  getContext(),
                                                                              UpdateLayout,
                                                                              cCategoryInfo.m_sName,
                                                                              iColor,
                                                                              CategoryClickListener);

                                // Allow the button to be wrapped
                                ((LinearLayout.LayoutParams)cButton.getLayoutParams()).weight = 1;
                                // All buttons start from the same base width with equal weight, so
                                // leftover row space is split evenly between them.
                                cButton.getLayoutParams().width = 100;
                                UpdateLayout.updateViewLayout(cButton, cButton.getLayoutParams());
                            }
                            else if(iButtonCount == 2 && iSelectedCount > 3)
                            {
                                // Show other button even if we have a space left to keep button order consistent
                                String sName = Utility.getString(getString(R.string.x_other_categories), Integer.toString(iSelectedCount-iButtonCount));

                                int iColor = CL_Tables.Categories.COLORS[10];
                                View cButton = Utility.createCategoryButton(  getContext(),
                                                                              UpdateLayout,
                                                                              sName,
                                                                              iColor,
                                                                              CategoryClickListener);

                                // Allow the button to be wrapped
                                ((LinearLayout.LayoutParams)cButton.getLayoutParams()).weight = 1;
                                cButton.getLayoutParams().width = 100;
                                UpdateLayout.updateViewLayout(cButton, cButton.getLayoutParams());

                            }

                            iButtonCount++;
                        }
                    }

                    UpdateView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    protected void onChangeCategoryFilter(String sCategory)
    {
        m_sCategoryFilter = sCategory;
        updateCategoryFilterButton();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItem MenuItem = null;

        // The show/hide private item is visible only when the database is missing or either
        // private preference is on. Its title offers the opposite of the current state.
        if( (MenuItem = menu.findItem(R.id.item_menu_showprivate)) != null )
        {
            long lMaskPrivate = App.getPrefLong("maskPrivate", 0);
            long lHidePrivate = App.getPrefLong("hidePrivate", 0);

            if( App.DB == null ||
                    lMaskPrivate != 0 ||
                    lHidePrivate != 0    )
            {
                if( m_bMaskPrivate == true  ||
                        m_bHidePrivate == true     )
                    MenuItem.setTitle(getString(R.string.show_private));
                else
                    MenuItem.setTitle(getString(R.string.hide_private));
            }
            else
                MenuItem.setVisible(false);
        }

        if(m_bUseOptionsMenu == false)
        {
            // Returning false below keeps the system menu from showing. onOptions is posted
            // instead so it runs after this preparation pass finishes. It is skipped if Back was
            // pressed in the 1 ms before it runs. m_handler must already be set.
            m_handler.postDelayed(new Runnable(){
                public void run()
                {
                    if(m_bUserPressedBack == true)
                        return;

                    onOptions();
                }
            }, 1);
        }

        return(m_bUseOptionsMenu);
    }

    protected void selectSpinnerItem(Spinner spinner, long lId)
    {
        if(spinner != null)
        {
            int iCount = spinner.getCount();
            for(int iIndex = 0; iIndex < iCount; iIndex++)
            {
                // Every spinner item must be a Utility.SpinnerItem, or the cast throws. If no id
                // matches, the current selection is left as is.
                if(((Utility.SpinnerItem)spinner.getItemAtPosition(iIndex)).m_lId == lId)
                {
                    spinner.setSelection(iIndex);
                    break;
                }
            }
        }
    }

    /**
     * Returns the first case-insensitive name match, or -1 if none or the list is not loaded. "*"
     * or null resolves to the special-code 90 row, and "-" to the special-code 100 row.
     */
    protected int findCategoryIndexByName(String sName)
    {
        int iIndex = 0;
        int iFound = -1;
        // "*" (or no name) means all categories, "-" means no category
        boolean bNotFound = sName == null || sName.equals("*") || sName.equals("-");

        if(bNotFound == false && m_cCategoryInfoArray != null)
        {
            for(iIndex = 0; iIndex < m_cCategoryInfoArray.size(); iIndex++)
            {
                if(m_cCategoryInfoArray.get(iIndex).m_sName.equalsIgnoreCase(sName))
                {
                    iFound = iIndex;
                    break;
                }
            }
        }
        else if(m_cCategoryInfoArray != null)
        {
            int iSpecialCode = 90;

            if(sName != null && sName.equals("-"))
                iSpecialCode = 100;

            for(iIndex = 0; iIndex < m_cCategoryInfoArray.size(); iIndex++)
            {
                if(m_cCategoryInfoArray.get(iIndex).m_iSpecialCode == iSpecialCode)
                {
                    iFound = iIndex;
                    break;
                }
            }
        }

        return(iFound);
    }
    /**
     * The index is valid because it comes from the same m_cCategoryInfoArray that is read here.
     */
    protected ClSqlDatabase.CategoryInfo findCategoryByName(String sName)
    {
        ClSqlDatabase.CategoryInfo cCategoryInfo = null;
        int iIndex = findCategoryIndexByName(sName);
        if(iIndex >= 0)
            cCategoryInfo = m_cCategoryInfoArray.get(iIndex);

        return(cCategoryInfo);
    }

    protected ListView getListView()
    {
        View cView = null;
        ListView cListView = null;

        cView = findViewById(android.R.id.list);
        if(cView != null && cView instanceof ListView)
            cListView = (ListView)cView;

        return(cListView);
    }

    /**
     * Falls back to R.id.listExpandable when android.R.id.list is absent or is not expandable.
     */
    protected ExpandableListView getExpandableListView()
    {
        View cView = null;
        ExpandableListView cListView = null;

        cView = findViewById(android.R.id.list);
        if(cView != null && cView instanceof ExpandableListView)
            cListView = (ExpandableListView)cView;
        else
        {
            // Try another expandable list id if one is used
            cView = findViewById(R.id.listExpandable);

            if(cView != null && cView instanceof ExpandableListView)
                cListView = (ExpandableListView)cView;
        }

        return(cListView);
    }

    protected ListAdapter getListAdapter()
    {
        ListAdapter cAdapter = null;
        ListView cListView = getListView();

        if(cListView != null)
            cAdapter = cListView.getAdapter();

        return(cAdapter);
    }

    protected ExpandableListAdapter getExpandableListAdapter()
    {
        ExpandableListAdapter cAdapter = null;
        ExpandableListView cListView = getExpandableListView();

        if(cListView != null)
            cAdapter = cListView.getExpandableListAdapter();

        return(cAdapter);
    }

    protected long getSelectedItemId()
    {
        long lSelectedItemId = -1;
        ListView cListView = getListView();

        if(cListView != null)
            lSelectedItemId = cListView.getSelectedItemId();

        return(lSelectedItemId);
    }

    protected int getSelectedItemPosition()
    {
        int iSelectedItemPosition = -1;
        ListView cListView = getListView();

        if(cListView != null)
            iSelectedItemPosition = cListView.getSelectedItemPosition();

        return(iSelectedItemPosition);
    }

    /**
     * The adapter is stored only when a ListView exists. A call made before the layout is set is
     * dropped, not deferred.
     */
    protected void setListAdapter(ListAdapter adapter)
    {
        ListView cListView = getListView();

        if(cListView != null)
        {
            m_cListAdapter = adapter;
            cListView.setAdapter(adapter);
        }
        else
            Log.d("BaseActivity", "setListAdapter() failed, no ListView found");
    }

    protected void setListAdapter(ExpandableListAdapter adapter)
    {
        ExpandableListView cListView = getExpandableListView();

        if(cListView != null)
        {
            m_cExpandableListAdapter = adapter;
            cListView.setAdapter(adapter);
        }
        else
            Log.d("BaseActivity", "setListAdapter() failed, no ExpandableListView found");
    }

    protected void setSelection(int iPosition)
    {
        ListView cListView = getListView();

        if(cListView != null)
            cListView.setSelection(iPosition);
    }

    /**
     * Clicks are ignored while a context menu or dialog is open. True is always returned, so the
     * click counts as handled even when ignored or failed.
     */
    protected boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        try
        {
            if(m_bContextMenuVisible == false && isDialogOpen() == false)
            {
                // Remembered so the no-argument getCursor calls resolve against this group.
                m_iGroupPos = groupPosition;

                if(isMultiSelectMode() == true)
                    onListItemSelect(groupPosition, childPosition, id);
                else
                    onView(childPosition, id);
            }
        }
        catch(Exception e)
        {
            Log.e("BaseActivity", "onChildClick()", e);
        }

        return(true);
    }

    /**
     * Runs once per layout. setContentView clears the flag so a new layout's list views get
     * listeners and the stored adapters are reattached.
     */
    protected void initializeListView()
    {
        if(m_bInitializedListView == false)
        {
            ListView cListView = getListView();

            if(cListView != null)
            {
                cListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {onListItemClick((ListView)adapterView, view, position, id);}

                });
            }

            ExpandableListView cExpandableListView = getExpandableListView();

            if(cExpandableListView != null)
            {
                if(m_cExpandableListAdapter != null)
                    cExpandableListView.setAdapter(m_cExpandableListAdapter);

                cExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
                {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) { return(BaseActivity.this.onChildClick(parent, v, groupPosition, childPosition, id));}

                });

                cExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
                {

                    @Override
                    public void onGroupCollapse(int groupPosition) {BaseActivity.this.onGroupCollapse(groupPosition);}

                });

                cExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
                {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) { return BaseActivity.this.onGroupClick(parent, v, groupPosition, id);}

                });
            }

            if(m_cListAdapter != null)
                setListAdapter(m_cListAdapter);

            if(m_cExpandableListAdapter != null)
                setListAdapter(m_cExpandableListAdapter);

            // The empty view starts hidden regardless of adapter contents.
            View EmptyView = findViewById(android.R.id.empty);

            if(EmptyView != null)
                EmptyView.setVisibility(View.GONE);

            m_bInitializedListView = true;
        }
    }

    protected Cursor getCursor()
    {
        return(getCursor(false));
    }
    protected Cursor getCursor(boolean bGetChildCursor)
    {
        // Defaults to the group last clicked in onChildClick and the stored context record
        // position.
        return(getCursor(bGetChildCursor, m_iGroupPos, m_iContextRecordPosition));
    }
    protected Cursor getCursor(boolean bGetChildCursor, long lPackedPosition)
    {
        // Unpacks an ExpandableListView packed position into its group and child indexes.
        return(getCursor(bGetChildCursor, ExpandableListView.getPackedPositionGroup(lPackedPosition), ExpandableListView.getPackedPositionChild(lPackedPosition)));
    }
    /**
     * An expandable adapter takes precedence. If one exists but is not a SimpleCursorTreeAdapter,
     * null is returned without falling back to the plain list. Child cursors are only available
     * from a SimpleCursorTreeAdapter. Any exception yields null.
     */
    protected Cursor getCursor(boolean bGetChildCursor, int iGroupPosition, int iChildPosition)
    {
        Cursor cCursor = null;

        try
        {
            ExpandableListAdapter cExpandableAdapter = getExpandableListAdapter();
            if(cExpandableAdapter != null)
            {
                if(cExpandableAdapter instanceof SimpleCursorTreeAdapter)
                {
                    if(bGetChildCursor == false)
                        cCursor = ((SimpleCursorTreeAdapter)cExpandableAdapter).getCursor();
                    else
                        cCursor = ((SimpleCursorTreeAdapter)cExpandableAdapter).getChild(iGroupPosition, iChildPosition);
                }
            }
            else
            {
                ListAdapter cAdapter = getListAdapter();
                if(cAdapter != null)
                {
                    if(cAdapter instanceof SimpleCursorAdapter)
                        cCursor = ((SimpleCursorAdapter)cAdapter).getCursor();
                }
            }
        }
        catch(Exception e)
        {
            Log.e("BaseActivity", "getCursor("+bGetChildCursor+", "+iGroupPosition+", "+iChildPosition+")", e);
        }

        return(cCursor);
    }
    /**
     * With no database the activity closes instead of refreshing.
     */
    protected void notifyDataSetChanged()
    {
        if(App.DB == null)
            finish();
        else
        {
            ExpandableListAdapter cExpandableListAdapter = getExpandableListAdapter();
            // The expandable adapter is checked first. The plain list adapter is notified only
            // when there is no SimpleCursorTreeAdapter.
            if(cExpandableListAdapter != null && cExpandableListAdapter instanceof SimpleCursorTreeAdapter)
                ((SimpleCursorTreeAdapter)cExpandableListAdapter).notifyDataSetChanged();
            else
            {
                ListAdapter cAdapter = getListAdapter();
                if(cAdapter != null)
                {
                    if(cAdapter instanceof SimpleCursorAdapter)
                        ((SimpleCursorAdapter)cAdapter).notifyDataSetChanged();
                }
            }
        }
    }
    protected boolean isListView()
    {
        return(getListView() != null);
    }
    protected boolean isExpandableListView()
    {
        return(getExpandableListView() != null);
    }

    @Override
    public void setContentView(int iLayoutResID)
    {
        super.setContentView(iLayoutResID);

        // Must be cleared before initializing, or a replaced layout would keep unwired list views.
        m_bInitializedListView = false;
        initializeListView();
    }

    protected void expandAllGroups()
    {
        ExpandableListView cExpandableListView = getExpandableListView();

        if(cExpandableListView != null)
        {
            ExpandableListAdapter cAdapter = getExpandableListAdapter();
            if(cAdapter != null)
            {
                int iCount = cAdapter.getGroupCount();
                for(int iIndex = 0; iIndex < iCount; iIndex++)
                    cExpandableListView.expandGroup(iIndex);
            }
        }
    }

    /**
     * Group ids rather than positions are saved, so expansion can be restored after the groups are
     * re-queried or reordered. An empty array, never null, is returned when nothing is expanded or
     * there is no list.
     */
    protected long[] getExpandedGroupIds()
    {
        ArrayList<Long> cGroupIds = new ArrayList< Long >();
        long[] lGroupIds = null;

        ExpandableListView cExpandableListView = getExpandableListView();

        if(cExpandableListView != null)
        {
            ExpandableListAdapter cAdapter = getExpandableListAdapter();
            if(cAdapter != null)
            {
                int iCount = cAdapter.getGroupCount();
                for(int iIndex = 0; iIndex < iCount; iIndex++)
                {
                    if(cExpandableListView.isGroupExpanded(iIndex) == true)
                        cGroupIds.add(cAdapter.getGroupId(iIndex));
                }
            }
        }

        lGroupIds = new long[cGroupIds.size()];
        for(int iIndex = 0; iIndex < lGroupIds.length; iIndex++)
            lGroupIds[iIndex] = cGroupIds.get(iIndex);

        return(lGroupIds);
    }

    /**
     * Groups are matched by id. Saved ids that no longer exist are ignored, and groups already
     * expanded are not collapsed.
     */
    protected void expandGroups(long[] lExpandedGroups)
    {
        if( lExpandedGroups != null &&
                lExpandedGroups.length != 0    )
        {
            HashMap<Long, Boolean> cIdMap = new HashMap<Long, Boolean>();

            for(long lId : lExpandedGroups)
                cIdMap.put(Long.valueOf(lId), true);

            ExpandableListView cExpandableListView = getExpandableListView();

            if(cExpandableListView != null)
            {
                ExpandableListAdapter cAdapter = getExpandableListAdapter();
                if(cAdapter != null)
                {
                    int iCount = cAdapter.getGroupCount();
                    for(int iIndex = 0; iIndex < iCount; iIndex++)
                    {
                        long lId = cAdapter.getGroupId(iIndex);
                        if(cIdMap.containsKey(lId) == true)
                            cExpandableListView.expandGroup(iIndex);
                    }
                }
            }
        }
    }

    protected boolean isAdvertisingOn()
    {
        // Ads are considered on only in portrait, with the preference set, and outside tablet
        // mode.
        return(  App.isLandscape(getContext()) == false && App.getPrefLong("advertisements", 0) != 0 && isTabletMode() == false  );
    }
    @Override
    public boolean onSearchRequested()
    {
        boolean bResult = false;

        // Side search returns false, so no system search UI is started.
        if(m_bUseSideSearch == true)
        {
            openSideSearch(getRecordType());
            bResult = false;
        }
        else
        {
            // The SearchProvider statics are filled in before the search starts so it sees this
            // screen's record type and category filters.
            SearchProvider.LOCAL_SEARCH = true;
            SearchProvider.FIRST_RECORD_TYPE_SEARCH = getRecordType();
            SearchProvider.CATEGORY_FILTER = getCategoryFilters();

            // Speech listening is closed so it does not compete with the search UI.
            if(SpeechRecognition.isSpeechRecognitionStarted() == true)
            {
                Log.d("BaseActivity", "Pausing speech listening due to search request");
                SpeechRecognition.closeSpeechRecognition();
            }

            bResult = super.onSearchRequested();
        }

        return(bResult);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        m_lActivityStart = System.currentTimeMillis();
        // Registered in onStart and unregistered in onStop, so the receiver is active only while
        // the activity is visible.
        registerShakeReceiver();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        unregisterShakeReceiver();
    }

	protected void onShake() {
		Log.d("BaseActivity", "onShake()");
		
		// Switch to the next list screen if enabled
		long lShakeSwitchApps = App.getPrefLong("shakeBrightSwitchApps", 0);
		try {
			boolean bEnabled = lShakeSwitchApps == 1;
			if (m_cShakeOrder != null && bEnabled == true) {
				Class<?> classCurrent = this.getClass();
				// Week, month and year views count as the events screen so they find their place
				// in the shake order.
				if (classCurrent == EventsWeekViewActivity.class || classCurrent == EventsMonthViewActivity.class || classCurrent == EventsYearActivity.class)
					classCurrent = EventsListActivity.class;
	
				int iLength = m_cShakeOrder.length;
				for(int i=0;i<iLength;i++) {
					// isAssignableFrom also matches subclasses of a listed screen; the first match
					// in the array wins.
					if (m_cShakeOrder[i].isAssignableFrom(classCurrent)) {
						int iIndex = i+1;
						// Past the last entry the cycle wraps to the first, so a shake from the
						// expenses screen goes to contacts.
						if (iIndex == iLength)
							iIndex = 0;
						Class<?> nextClass = m_cShakeOrder[iIndex];
						if (nextClass == EventsListActivity.class) {
							// If we are going to the events screen then pick the correct one
							ComponentName cn = DejaLink.getEventActivityIntent(this).getComponent();
							// The events target is taken from the configured events intent, so it
							// may be a week, month or year view rather than the list;
							// Class.forName failures are caught below.
							nextClass = Class.forName(cn.getClassName());
						}
						
						Intent intentShake = new Intent(this, nextClass);
						intentShake.putExtra("extraShakeSwitchApps", true);
						startActivity(intentShake);
						finish();
						
						// The toast only shows when more than 1000 ms have passed since
						// m_lActivityStart.
						if (System.currentTimeMillis() - m_lActivityStart > 1000)
							Toast.makeText(this, getString(R.string.shake_changing_app), Toast.LENGTH_SHORT).show();
						
						Log.d("BaseActivity", "onShake() - Changing to next list screen");
						break;
					}
				}
			}
		}catch(Exception ex) {
			Log.e("BaseActivity", "onShake()", ex);
		}
	}

	protected void unregisterShakeReceiver() {
		if (m_cShakeReceiver != null) {
			unregisterReceiver(m_cShakeReceiver);
			m_cShakeReceiver = null;
		}
	}

	protected void registerCalendarRefreshReceiver() {
		if (m_cCalendarRefreshReceiver == null) {
			m_cCalendarRefreshReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {					
					onCalendarRefresh();
				}
			};
		    IntentFilter filter = new IntentFilter("intentCalendarRefresh");
		    registerReceiverX(m_cCalendarRefreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);	    
		}
	}

	protected void unregisterCalendarRefreshReceiver() {
		if (m_cCalendarRefreshReceiver != null) {
			unregisterReceiver(m_cCalendarRefreshReceiver);
			m_cCalendarRefreshReceiver = null;
		}
	}

	/**
	 * Register a receiver, passing the flags only where the platform supports them (API 26+).
	 */
	protected Intent registerReceiverX(BroadcastReceiver cReceiver, IntentFilter cFilter, int iFlags) {
		// The flags overload of registerReceiver exists only from API 26; older platforms register
		// without the flags.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			return registerReceiver26(cReceiver, cFilter, iFlags);
		}
		else
		{
			return registerReceiver(cReceiver, cFilter);
		}
	}

	private Intent registerReceiver26(BroadcastReceiver cReceiver, IntentFilter cFilter, int iFlags) {
		return registerReceiver(cReceiver, cFilter, iFlags);
	}

	protected void unregisterSmsMmsReceiver() {
		if (m_cSmsMmsReceiver != null) {
			unregisterReceiver(m_cSmsMmsReceiver);
			m_cSmsMmsReceiver = null;
		}
	}

	@Override public void onLowMemory() {
		super.onLowMemory();
		Log.d("BaseActivity", "onLowMemory()");
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Log.d("BaseActivity", "onUserLeaveHint()");
	}

	/**
	 * Filter the copy event for private items.
	 * @param iPosition Index of the item that is about to be copied.
	 * @param lAction ID of the item that is about to be copied.
	 * @return True if the action is OK.
	 */
	protected boolean onCopy(int iPosition, long lAction) {
		boolean bResult = true;
		
		// A negative position skips the privacy check and always allows the copy.
		if (iPosition >= 0) {
			// If the item is private
			boolean isPrivate = isPrivate(iPosition, lAction);
			if (isPrivate) {
				if (DejaLink.isPrivacyPasswordValid(true) == false) {
					// The copy is blocked only when the item is private, the privacy password is
					// not currently valid, and private items are hidden or masked.
					if (m_bHidePrivate == true
							|| m_bMaskPrivate == true) {
						// Action, ID and index are kept so the unlock dialog can resume the copy
						// afterwards.
						m_iPrivateAction 	= PRIVATE_ACTION_COPY;	// copy
						m_lPrivateID 		= lAction;
						m_iPrivateIndex 	= iPosition;
						
						long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
						if (lPrivacyUnlockMode == 0) {
							showDialog(DIALOG_PASSWORD_VERIFY);
						}else if (lPrivacyUnlockMode == 1) {		
							showDialog(DIALOG_UNLOCK_PRIVACY);
						}
						
						// With an unlock mode other than 0 or 1 no dialog is shown, but the copy
						// is still refused.
						bResult = false;
					}
				}
			}
		}
		
		return bResult;
	}

	protected void highlightSearch(String sText, TextView txtTextView) {
		// Highlight the search text with a color change
		int iColor = Color.YELLOW;
		if (m_iThemeID == R.style.CLTheme_Black || m_iThemeID == R.style.CLThemeCard_Black)
			iColor = Color.BLUE;
		
		// Matching ignores case: both strings are lowercased, and the spans are placed on the
		// original text.
		if (sText != null && sText.length() >0 && txtTextView != null) {
			int iLength = sText.length();
			String sSearch = sText.toLowerCase();
			String sFullText = txtTextView.getText().toString().toLowerCase();
			Spannable sText1 = new SpannableString(txtTextView.getText());
			int iIndex = sFullText.indexOf(sSearch);
			while(iIndex >= 0) {
				sText1.setSpan(new BackgroundColorSpan(iColor), iIndex, iIndex + iLength, 0);
				// The search restarts one character after the last match, so overlapping hits are
				// all marked; "aa" in "aaa" highlights 0-2 and 1-3.
				iIndex = sFullText.indexOf(sSearch, iIndex + 1);
			}
			txtTextView.setText(sText1);
		}
	}

	/**
	 * Determine the largest text size of the passed TextView at which the height of its
	 * font fits inside the given height.
	 * @param context
	 * @param txtView
	 * @return The max size in pixels.
	 */
	public static int calculateMaxTextSize(Context context, TextView txtView, int iMaxHeight) {
		int iOriginalSize 	= (int)txtView.getTextSize();
		Paint.FontMetrics fm = txtView.getPaint().getFontMetrics();
        int iHeight = (int)(fm.bottom - fm.top);

        int iNewTextSize = iOriginalSize;

    	// Sizes step by one pixel. When shrinking, the first size whose height is at most
    	// iMaxHeight is returned.
    	if (iHeight > iMaxHeight) {
    		while (iHeight > iMaxHeight) {
    			iNewTextSize--;
    			txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iNewTextSize);
    			fm = txtView.getPaint().getFontMetrics();
    	        iHeight = (int)(fm.bottom - fm.top);
    		}
    	}else if (iHeight < iMaxHeight) {
	        while (iHeight < iMaxHeight) {
    			iNewTextSize++;
    			txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iNewTextSize);
    			fm = txtView.getPaint().getFontMetrics();
    	        iHeight = (int)(fm.bottom - fm.top);
    		}
    		// The growing loop stops on the first size that reaches iMaxHeight, so one step is
    		// taken back.
    		iNewTextSize--;
    	}
		
		txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iOriginalSize);
		
		return iNewTextSize; 
	}

	/**
	 * Determine the largest text size of a new TextView at which the height of its
	 * font fits inside the given height.
	 * @param context
	 * @return The max size in pixels.
	 */
	public static int calculateMaxTextSize(Context context, int iMaxHeight) {
		// A new view is measured, so the result reflects the loaded app font rather than any
		// existing view.
		TextView txtNew = new TextView(context);
		updateFont(txtNew);
		
		return calculateMaxTextSize(context, txtNew, iMaxHeight);
	}

	protected void showGenericUrlMessage(String sMessage1, String sMessage2, String sTitle, String sUrl) {
		showGenericUrlMessage(sMessage1, sMessage2, sTitle, sUrl, getContext().getString(R.string.ok), null, null, null);
	}

	protected void showGenericUrlMessage(String sMessage1, String sMessage2, String sTitle, String sUrl, String sButtonText1, OnClickListener listener1) {
		showGenericUrlMessage(sMessage1, sMessage2, sTitle, sUrl, sButtonText1, listener1, null, null);
	}

	/**
	 * The texts and listeners are kept in fields because the dialog reads them when it is built.
	 */
	protected void showGenericUrlMessage(String sMessage1, String sMessage2, String sTitle, String sUrl, String sButtonText1, OnClickListener listener1, String sButtonText2, OnClickListener listener2) {
		m_sGenericUrlMessage1	= sMessage1;
		m_sGenericUrlMessage2	= sMessage2;
		m_sGenericUrlURL 		= sUrl;
		m_sGenericUrlTitle 		= sTitle;
		
		m_sButtonText1			= sButtonText1;
		m_cButtonListener1		= listener1;
		m_sButtonText2			= sButtonText2;
		m_cButtonListener2		= listener2;
		
		showDialog(DIALOG_GENERIC_URL);	// generic URL dialog
	}

	protected void showYesNoPrompt(String sPrompt, OnClickListener yesListener, OnClickListener noListener) {
		// No second message, title or URL; only the two buttons are used.
		showGenericUrlMessage(sPrompt, null, null, null, getString(R.string.Yes), yesListener, getString(R.string.No), noListener);
	}

	protected static void removeLengthFilter(EditText edittext) {
		ArrayList<InputFilter> Filters = new ArrayList<InputFilter>();
		
		if (edittext != null) {
			InputFilter[] FilterArray = edittext.getFilters();
			if (FilterArray != null && FilterArray.length >  0) {
				for (int i=0;i<FilterArray.length;i++) {
					// Each LengthFilter is replaced by one with a 999999999 limit instead of being
					// dropped; other filters keep their order.
					if (FilterArray[i] instanceof LengthFilter)
						Filters.add(new LengthFilter(999999999));
					else
						Filters.add(FilterArray[i]);
				}
				
				edittext.setFilters(Filters.toArray(new InputFilter[Filters.size()]));
			}
		}
	}

	protected boolean isPinchSupported()
	{
		return App.GetSdkVersion() >= Build.VERSION_CODES.FROYO; // 2.2
	}

	public static void updateAllFonts(ViewGroup vg) {
		updateAllFonts(vg, null);
	}

	/**
	 * Update all the TextViews, Assuming that all fonts are handled the same way and are not
	 * set manually.
	 * 
	 * @param vg
	 */
	public static void updateAllFonts(ViewGroup vg, int[] iExceptedIDs) {
		SparseIntArray iaExceptedIDs = null;
		
		// Build a sparsearray that will allow us to lookup the ID very quickly
		if (iExceptedIDs != null && iExceptedIDs.length > 0) {
			// Excepted IDs map to 1; SparseIntArray.get returns 0 for IDs not present, so they are
			// not excepted.
			iaExceptedIDs = new SparseIntArray();
			for (int i=0;i<iExceptedIDs.length;i++)
				iaExceptedIDs.put(iExceptedIDs[i], 1);
		}
		
		int ucount = vg.getChildCount();
		for (int i = 0; i < ucount; i++) {
			View v = vg.getChildAt(i);
			
			// If this child is not in the excepted list then apply the font
			if (iaExceptedIDs == null
					|| iaExceptedIDs.get(v.getId()) != 1) {
				if (v instanceof TextView) {
					updateFont((TextView)v);
				} else if (v instanceof EditText) {
					updateFont((EditText)v);
				} else if (v instanceof ViewGroup)
					updateAllFonts((ViewGroup)v, iExceptedIDs);
			}
		}
	}

	public static void updateFont(TextView v) {
		CharSequence cs = v.getText();

		// Nothing changes unless both fonts were loaded; font IDs 1 and unknown leave them null.
		if (FontNormal != null && FontBold != null) {
			if (v.getTypeface() != null && v.getTypeface().isBold()) {
				// Boldness comes from FontBold itself, so the style passed is always NORMAL.
				v.setTypeface(FontBold, Typeface.NORMAL);
			} else
				v.setTypeface(FontNormal, Typeface.NORMAL);
			v.setPaintFlags(v.getPaintFlags() |
							Paint.SUBPIXEL_TEXT_FLAG);
		}

		// Only SpannableString text is rewritten: each StyleSpan is replaced by a
		// FontBoldTypefaceSpan over the same range.
		if (cs instanceof SpannableString) {
			SpannableString ss = (SpannableString) cs;
			Object[] objects = ss.getSpans(0, ss.length(), java.lang.Object.class);
			if (objects != null)
			{
				int ulen = objects.length;
				for (int i = 0; i < ulen; i++)
				{
					Object o = objects[i];
					if (o instanceof StyleSpan) {
						StyleSpan ss1 = (StyleSpan) o;
						ss.setSpan(new FontBoldTypefaceSpan("normal"), ss.getSpanStart(ss1), ss.getSpanEnd(ss1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ss.removeSpan(ss1);
					}
				}
			}
		}
	}

	public static void updateFont(EditText v) {
		if (FontNormal != null && FontBold != null) {
			if (v.getTypeface() != null && v.getTypeface().isBold()) {
				v.setTypeface(FontBold, Typeface.NORMAL);
			} else
				v.setTypeface(FontNormal, Typeface.NORMAL);
			v.setPaintFlags(v.getPaintFlags() |
							Paint.SUBPIXEL_TEXT_FLAG);
		}
	}

	public static void updateFont(Dialog alertDialog) {
        TextView message = (TextView)alertDialog.findViewById(android.R.id.message);
		ViewParent vp = message.getParent();
		
		// Only a dialog whose message sits in a ScrollView inside two LinearLayouts is updated;
		// other layouts are left as they are.
		if (vp instanceof ScrollView) {
			vp = vp.getParent();
			if (vp instanceof LinearLayout) {
				vp = vp.getParent();
				if (vp instanceof LinearLayout) {
					
					LinearLayout layout = (LinearLayout)vp;
					
					// Update all the fonts of the dialog 
					BaseActivity.updateAllFonts(layout);
		        }
			}
		}
	}

	public static void loadFont(Context context, int iFontID) {
		// Both typefaces are reloaded together so updateFont never mixes fonts from two IDs.
		FontNormal = getFont(context, iFontID, false);
		FontBold = getFont(context, iFontID, true);
	}

	public static Typeface getFont(Context context, int iFontID, boolean bBold) {
		Typeface typeface = null;
		Exception ExceptionForLogging = null;
		
		try {
			switch(iFontID) {
			// Every case returns, so the code after the switch runs only when loading a font
			// threw.
			case 0:
				return bBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
			// ID 1 and any unknown ID give null, which leaves the platform font in place.
			case 1:
				default:
				return null;
			case 2:
				return bBold ? Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) : Typeface.MONOSPACE;
			case 3:
					return bBold ? Typeface.create(Typeface.SERIF, Typeface.BOLD) : Typeface.SERIF;
			case 4:
				return bBold ? Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) : Typeface.SANS_SERIF;
			case 5:
			case 6:
				return bBold ? Typeface.createFromAsset(context.getAssets(), "fonts/Solomon_Bold.otf") : Typeface.createFromAsset(context.getAssets(), "fonts/Solomon_Normal.otf");
			case 7:
				return bBold ? Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans_Bold.ttf") : Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans_Regular.ttf");
			}
		} catch (Exception ex) {
			ExceptionForLogging = ex;
		}
		Log.e("BaseActivity", "getFont(" + iFontID + ")", ExceptionForLogging);
		
		// If we failed to load the selected font then use a default
		if (iFontID != 5)
			typeface = getFont(context, 5, bBold);
		
		return typeface;
	}

	/**
	 * Get the height of a TextView in units based on the current theme and provided size
	 * @param context
	 * @param iPixelSize
	 * @return The height in pixels
	 */
	public static int getHeightOfTextView(Context context, int iPixelSize) {
		return getHeightOfTextView(context, TypedValue.COMPLEX_UNIT_PX, iPixelSize);
	}

	/**
	 * Get the height of a TextView in units based on the current theme and provided size
	 * @param context
	 * @param iUnit Any of the TypedValue.COMPLEX_UNIT_ values
	 * @param iSize
	 * @return The height in pixels
	 */
	public static int getHeightOfTextView(Context context, int iUnit, int iSize) {
		String sText = "Height Text"; // Use this string as a test string for determining the height
		
		// Theme 0 applies no text appearance.
		return getHeightOfTextView(context, iUnit, iSize, 0, sText);
	}

	/**
	 * Get the height of a TextView in units based on the current theme, provided size and provided theme
	 * @param context
	 * @param iUnit Any of the TypedValue.COMPLEX_UNIT_ values
	 * @param iSize
	 * @return The height in pixels
	 */
	public static int getHeightOfTextView(Context context, int iUnit, int iSize, int iThemeID, String sText) {
		TextView txtHeightText = new TextView(context);
		
		// The appearance is applied before the size so the explicit size is the one measured.
		txtHeightText.setTextAppearance(context, iThemeID);
		txtHeightText.setText(sText);
		txtHeightText.setTextSize(iUnit, iSize);
		// The app font is applied last so the measured height uses it.
		updateFont(txtHeightText);
		
		// With UNSPECIFIED the size part of the spec is ignored and the view takes its natural
		// size.
		txtHeightText.measure(MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), 
				MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
		int iHeight = txtHeightText.getMeasuredHeight();
		
		return iHeight;
	}

	/**
	 * Get the width of a TextView based on the provided text and style
	 * @param context
	 * @param sText
	 * @param iStyleID
	 * @return The width in pixels
	 */
	public static int getWidthOfTextView(Context context, String sText, int iStyleID) {
		TextView txtWidthText = new TextView(context);
		updateFont(txtWidthText);
		
		txtWidthText.setText(sText);
		// setTextAppearance can reset the typeface, so the font is applied again after it.
		txtWidthText.setTextAppearance(context, iStyleID);
		updateFont(txtWidthText);
		
		txtWidthText.measure(MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), 
							MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
		int iWidth = txtWidthText.getMeasuredWidth();
		
		return iWidth;
	}	

	/**
	 * Decrement the text size of a TextView until the text will fit in the given width.
	 * @param iMaxWidth
	 * @return
	 */
	public static int calculateMaxTextWidthSize(Context context, String sText, int iThemeID, int iMaxWidth) {
		// A null context or a width of zero or less gives 0.
		if (context == null)
			return 0;
		if (iMaxWidth <= 0)
			return 0;
		// Null text is measured as empty.
		if (sText == null)
			sText = "";
		
		TextView txtWidthText = new TextView(context);
		updateFont(txtWidthText);
		
		txtWidthText.setText(sText);
		txtWidthText.setTextAppearance(context, iThemeID);
		updateFont(txtWidthText);
		
		for(;;) {
			txtWidthText.measure(MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), 
								MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
			int iWidth = txtWidthText.getMeasuredWidth();
			int iTextSize = (int) txtWidthText.getTextSize();
			if (iWidth > iMaxWidth) {
				iTextSize--;
				
				// When nothing fits, the size is returned once it drops to zero or below, so
				// callers may get 0.
				if (iTextSize <= 0)
					return iTextSize;
				else
					txtWidthText.setTextSize(TypedValue.COMPLEX_UNIT_PX, iTextSize);
			}else
				break;
		}
		
		return (int) txtWidthText.getTextSize();
	}

	protected void onOpenEncryptedDatabase() {
		Log.d("BaseActivity", "onOpenEncryptedDatabase()");
		
		// Set the flag that lets us know that we closed the database on purpose
		// for reloading the encrypted content.
		m_bClosingForEncryptionReload = true;
		
		// If we have the alarm DB loaded then update all the alarms
		if (App.AlarmDB != null)
			App.AlarmDB.updateDatabaseAlarms(App.DB);
		
		// Restart the activity so that it will load encrypted data
		App.useNewInterface(getContext(), true);
		DejaLink.refreshEncryptionPassword(true);
		// The activity finishes and is started again with its own intent; the extra marks the
		// restart.
		finish();
		
		Intent intentSelf = getIntent();
		intentSelf.putExtra("extraEncryptionRestarted", true);
		startActivity(intentSelf);
		
	}

	protected void onOpenEncryptedDatabaseFailed() {
		// Make sure we aren't finishing already so we don't show two dialogs
		if (isFinishing() == true)
			return;
		
		// Mode 0 asks for a password and mode 1 for an unlock code; any other value closes the
		// screen.
		long lUnlockMode = App.getLocalSetting(getContext(), "encryptionUnlockMode", -1);
		Log.d("BaseActivity", "onOpenEncryptedDatabaseFailed()");
		
		if (lUnlockMode == 0) {
			showDialog(DIALOG_ENCRYPTION_PASSWORD);	// password
		}else if (lUnlockMode == 1) {		
			showDialog(DIALOG_UNLOCK_DB);	// unlock code
		}else {
			finish();
		}
	}

	protected void verifyEncryptionPassword() {
		// The mode is read first because the prompts below depend on it after the database may
		// have been closed.
		long lUnlockMode = App.getLocalSetting(getContext(), "encryptionUnlockMode", -1);
		
		// An encrypted database is closed once the encryption timeout has passed; otherwise an
		// open database has its timeout refreshed.
		if (DejaLink.isEncryptionValid() == false
				&& App.DB != null
				&& App.DB.isEncrypted()) {
			Log.d("BaseActivity", "verifyEncryptionPassword() - Closing db, encryption timeout hit");
			App.closeDatabase();
			WidgetTodaySmall.updateWidgets(getContext());
		}else if (App.DB != null) {
			DejaLink.refreshEncryptionPassword();
		}
		
		// if we need an database then attempt to open it
		if (App.DB == null
				&& ClSqlDatabase.useEncryption(getContext())
				&& m_bDBRequired) {
			if (lUnlockMode == 0) {
				showDialog(DIALOG_ENCRYPTION_PASSWORD);	// password
			}else if (lUnlockMode == 1) {		
				showDialog(DIALOG_UNLOCK_DB);	// unlock code
			}else if (lUnlockMode == -1) {
				// Ask the user to select a mode to use
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.use_password_or_code);
				
				builder.setPositiveButton(R.string.prompt_password, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						showDialog(DIALOG_ENCRYPTION_PASSWORD);			
					}
				});
				builder.setNegativeButton(R.string.unlock_code, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						showDialog(DIALOG_UNLOCK_DB);	
					}
				});
				
				builder.show();	
			}
		}
	}

	protected boolean isDbChanged() {
		boolean bResult = false;
		
		if (App.DB != null
				&& App.DB.m_lDbOpenedTime != m_lLastDbOpenedTime 
				&& m_lLastDbOpenedTime != 0) {
			bResult = true;
		}
		
		return bResult;
	}

	protected void onDbChanged() {
		// The activity is restarted with its own intent to reload from the new database.
		finish();
		startActivity(getIntent());
	}

    public static String UnlockPointsToString(UnlockControl.Point[] pointlist) {
    	// Null or empty input gives null rather than "". Points are "x,y" joined by spaces:
    	// (1,2),(3,4) gives "1,2 3,4".
    	String sResult = null;

    	if (pointlist != null && pointlist.length != 0) {
    		int iLength = pointlist.length;
    		for(int i=0;i<iLength;i++) {
   				sResult = (sResult == null) ? "" : sResult + " ";
   				sResult += Integer.toString(pointlist[i].x) + "," + Integer.toString(pointlist[i].y);
    		}
    	}

    	return sResult;
	}

    protected boolean onAttemptToOpenEncryptedDB(String sText) {
    	boolean bSuccess = false;
    	
		if (App.openDatabase(getContext(), sText)) {
			onOpenEncryptedDatabase();
			WidgetTodaySmall.updateWidgets(getContext());
			bSuccess = true;
			
			// If the text that opened the database equals the privacy password, privacy is
			// verified too.
			String sPassword = App.getPrefStr("privatePassword", "");
			if (sPassword == null)
				sPassword = "";
			if (sText != null
					&& sText.equals(sPassword)) {
				onPasswordVerified();
			}
		}else {
			onOpenEncryptedDatabaseFailed();
		}
    	
    	return bSuccess;
    }

    @Override
    public Resources getResources() {
    	Resources cResources;
    	
    	// Tablet sub-screens take their resources from the context returned by getContext().
    	if (isTabletSubScreen() == true) {
    		cResources = getContext().getResources();
    	}else {
    		cResources = super.getResources();
    	}
    	
    	return cResources;
    }

	protected void showTextInputDialog(String sTitle, String sMessage, String sInput, String sOther, TextInputDialog.OnTextInputListener listener) {
		m_sTextInputTitle = sTitle;
		m_sTextInputMessage = sMessage;
		m_sTextInputInput = sInput;
		m_sTextInputOther = sOther;
		m_listenerTextInput = listener;
		
		showDialog(DIALOG_TEXT_INPUT);	// text input dialog
	}

	protected void showCategoryAddEditDeleteDialog(int iClickedPosition) {
		m_iCategoryClickedPosition = iClickedPosition;
		
		// If the list is empty then jump right into creating a new category
		String[] saCategories = getCategories(m_iCategoryClickedPosition);
		// Only a null list goes straight to adding a category; an empty array still shows the
		// dialog.
		if (saCategories == null) {
			onAddRecordCategory();
		}else {
			showDialog(DIALOG_CATEGORY_ADDEDITDELETE);	// categories dialog
		}
	}
	protected void onAddRecordCategory()
	{
		Intent picker = new Intent(this.getContext(), CategoryListActivity.class);
		picker.putExtra("extraPickerMode", true);
		picker.putExtra("extraRecordType", getRecordType());
		// Request code ACTIVITY_CATEGORYPICKER is how the picker's result is recognised when it returns.
		startActivityForResult(picker, ACTIVITY_CATEGORYPICKER);
	}

	protected void updateAddCategoryButton()
	{
		// An ID of 0 means there is no add-category button. A non-zero ID must name a Button in
		// the current layout, or setText throws.
		if(this.m_iCategoryAddButtonID != 0)
		{
			String sTempCategories = this.getCategoryNames();
			String[] array = CL_Tables.Categories.categoriesToArray(sTempCategories);
			String sButtonText = "";
	
			if(array != null && array.length >= 1)
				sButtonText = this.getString(R.string.AddCategory);
			else if(App.isPlanPlus(this.getContext()))
			{
				// Record types 1 and 3 get their own wording on PlanPlus. Every other type uses
				// the generic text.
				if (this.getRecordType() == 1)
					sButtonText = this.getString(R.string.set_category_contact);
				else if (this.getRecordType() == 3)
					sButtonText = this.getString(R.string.set_category_task);
				else
					sButtonText = this.getString(R.string.set_category);
			}
			else
				sButtonText = this.getString(R.string.set_category);
			Button button = (Button)this.findViewById(this.m_iCategoryAddButtonID);				
			button.setText(sButtonText);
			
			// On PlanPlus the button is hidden as soon as at least one category is set, and shown
			// again when none are.
			if(App.isPlanPlus(getContext()))
				findViewById(this.m_iCategoryAddButtonID).setVisibility((array != null && array.length >= 1 ? View.GONE : View.VISIBLE));
		}
	}

	public static boolean usesSoftwareKeyboard(Context context)
	{
		boolean bResult = false;
		Configuration config = context.getResources().getConfiguration();
		if (config != null)
		{
			// An undefined keyboard state counts as a software keyboard, so devices that don't
			// report one still get it shown. A null configuration gives false.
			if(config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES ||
			   config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_UNDEFINED)
				bResult=true;
		}
		return(bResult);
	}

	public static void hideKeyboard(Context context, View view)
	{
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	protected void hideKeyboard(View edit )
	{
	   hideKeyboard(getContext(), edit);
	}

	protected void showKeyboard()
	{
		showKeyboard(getContext());
	}

	public static void showKeyboard(Context context)
	{
		if(BaseActivity.usesSoftwareKeyboard(context) == true)
		{
			try
			{
				// Only an Activity has a window to change; any other context is left alone.
				if(context instanceof Activity)
					((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			catch (Exception ex)
			{
				Log.e("BaseActivity", "showKeyboard()", ex);
			}
		}
	}

	protected void showKeyboard(View view)
	{
		showKeyboard(getContext(), view);
	}

	public static void showKeyboard(Context context, View view)
	{
		if(BaseActivity.usesSoftwareKeyboard(context) == true)
		{
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	protected void onSaveInstanceStateCollapsable(View view, Bundle outState)
	{
		// A CollapsableView is saved as a whole and its own children are not visited. Views that
		// share an id, or have no id, write to the same key, and the last one wins.
		if(view instanceof CollapsableView)
		{
			CollapsableView cv = (CollapsableView)view;
			outState.putString(cv.getId() + "_text", cv.getText());
		}
		else if(view instanceof ViewGroup)
		{
			ViewGroup views = (ViewGroup)view;
			for(int i=0; i<views.getChildCount(); i++)
				onSaveInstanceStateCollapsable(views.getChildAt(i), outState);
		}
	}	

	protected void onRestoreInstanceStateCollapsable(View view, Bundle savedInstanceState)
	{
		if(view instanceof CollapsableView)
		{
			CollapsableView cv = (CollapsableView)view;
			// This must walk the same layout that was saved. A key that was never saved gives null
			// to setText.
			cv.setText(savedInstanceState.getString(cv.getId() + "_text"));
		}
		else if(view instanceof ViewGroup)
		{
			ViewGroup views = (ViewGroup)view;
			for(int i=0; i<views.getChildCount(); i++)
				onRestoreInstanceStateCollapsable(views.getChildAt(i), savedInstanceState);
		}
	}

	protected void addLinkedEvent(long lContactID, String sContactName)
	{
		Intent createEvent = new Intent(getContext(), EventActivity.class);

		createEvent.setAction(Intent.ACTION_INSERT);
		createEvent.setData(CL_Tables.Events.CONTENT_URI);
		
		if(isCategoryNameAllCategories(m_sCategories) == false)
			createEvent.putExtra("extraCategory", m_sCategories);
		createEvent.putExtra("extraMultiContactIds",   ";" + lContactID  + ";");
		createEvent.putExtra("extraMultiContactNames", ";" + sContactName + ";");

		this.startActivity(createEvent);
	}

	protected void addLinkedTask(long lContactID, String sContactName)
	{
		Intent createTask = new Intent(getContext(), TaskActivity.class);

		createTask.setAction(Intent.ACTION_INSERT);
		createTask.setData(CL_Tables.Tasks.CONTENT_URI);
		
		if(isCategoryNameAllCategories(m_sCategories) == false)
			createTask.putExtra("extraCategory", m_sCategories);
		createTask.putExtra("extraMultiContactIds",   ";" + lContactID  + ";");
		createTask.putExtra("extraMultiContactNames", ";" + sContactName + ";");

		this.startActivity(createTask);
	}

	protected void addLinkedMemo(long lContactID, String sContactName)
	{
		Intent createMemo = new Intent(getContext(), MemoActivity.class);

		createMemo.setAction(Intent.ACTION_INSERT);
		createMemo.setData(CL_Tables.Memos.CONTENT_URI);

		if(isCategoryNameAllCategories(m_sCategories) == false)
			createMemo.putExtra("extraCategory", m_sCategories);
		
		createMemo.putExtra("extraMultiContactIds",   ";" + lContactID  + ";");
		createMemo.putExtra("extraMultiContactNames", ";" + sContactName + ";");
		
		this.startActivity(createMemo);
		      
	}

	protected void addLinkedJournal(long lContactID, String sContactName)
	{
		Intent createJournal = new Intent(getContext(), HistoryEditActivity.class);

		createJournal.setAction(Intent.ACTION_INSERT);
		createJournal.setData(History.CONTENT_URI);
		
		if(isCategoryNameAllCategories(m_sCategories) == false)
			createJournal.putExtra("extraCategory", m_sCategories);
		createJournal.putExtra("extraMultiContactIds",   ";" + lContactID  + ";");
		createJournal.putExtra("extraMultiContactNames", ";" + sContactName + ";");
		
		this.startActivity(createJournal);
	}

	protected void setupCategoryFilterButton(int viewParentID, String sCategories)
	{
		// Does nothing if the parent view is not in this layout. A null sCategories keeps the
		// previous categories but still refreshes the button.
		if(this.findViewById(viewParentID) == null)
			return;
		
		try
		{
			this.m_iCategoryButtonViewParentID = viewParentID;
			if(sCategories != null)
			{
				this.m_sCategories = sCategories;
				updateCategoryArray();
			}	
			updateCategoryFilterButton();		
		}
		catch(Exception ex)
		{
			Log.e("BaseActivity", "setupCategoryFilterButton()", ex);
		}
	}

	protected void sendVCard(long lVCardID)
	{
		String sFilePath = null;
		try
		{
			if(App.DB != null)
				sFilePath = App.DB.createVCard(lVCardID);
			
			// A null or empty path, or a missing App.DB, means nothing is shared and no error is
			// shown.
			if(sFilePath != null && sFilePath.length() > 0)
			{									
				File file = new File(sFilePath);
								
				Intent sendIntent  = getSharedFileIntent(file, "text/x-vcard");				
				Intent send = Intent.createChooser(sendIntent, null);						
				startActivity(send);
			}
		}
		catch(Exception ex)
		{
			Log.e("BaseActivity", "sendVCard()", ex);
		}		
	}

	protected void sendVCal(long lEventID)
	{
		String sFilePath = null;
		try
		{
			if(App.DB != null)
			{
				// The export format defaults to 2 when the preference is unset.
				int iExportFormat = (int)App.getPrefLong("calendarExportFormat", 2L);
				sFilePath = App.DB.createVCal(lEventID, iExportFormat);
			}
			
			if(sFilePath != null && sFilePath.length() > 0)
			{									
				File file = new File(sFilePath);
				Intent sendIntent = getSharedFileIntent(file, "text/x-vcalendar");
				
				ArrayList<String> listEmail = new ArrayList<String>();
				ArrayList<String> listName  = new ArrayList<String>();

				
				long lStart = 0;
				long lEnd = 0;
				boolean    bOnDay      = false;
				String     sTitle      = null;
				String     sDesc       = null;
				String     sLocation   = null;
				String     sEmailIDs   = null;

				new ClxSimpleDateFormat();

				// These fixed column positions must match the projection returned by
				// App.DB.getEvent, or the wrong fields go into the invite. If there is no row, the
				// title, description and location stay null and the start and end times stay 0,
				// but the mail is still built.
				Cursor cursor = App.DB.getEvent(lEventID);
				if(cursor != null)
				{
					if(cursor.moveToFirst())
					{
						sEmailIDs   = cursor.getString(22);
						sTitle      = cursor.getString(1);
						sLocation   = cursor.getString(18);
						sDesc       = cursor.getString(17);
						cursor.getString(14);
						
						lStart = cursor.getLong(3);
						lEnd   = cursor.getLong(4);
						bOnDay = (cursor.getInt(5) == 1 ? true : false);
					}
					cursor.close();
				}
				
				// Find the email address in all of the specified contacts
				String[] emailIDs = CL_Tables.listToArray(sEmailIDs, ";");
				// Each ID is parsed as a long. A non-numeric entry throws, the outer catch logs
				// it, and nothing is shared at all. Contacts with an empty email are skipped, so
				// the name and address lists always stay the same length.
				if(emailIDs != null && emailIDs.length > 0)
				{
					for(String sID : emailIDs)
					{
						cursor = App.DB.getContact(Long.parseLong(sID));
						if(cursor != null)
						{
							if(cursor.moveToFirst())
							{
								String sCompany = cursor.getString(102);
								String sEmail = cursor.getString(9);
								if(sEmail != null && sEmail.length() > 0)
								{
									if(sCompany != null && sCompany.length() > 0)
										sEmail = sCompany + "<" + sEmail + ">";
									listEmail.add(sEmail);

									if(sCompany != null && sCompany.length() > 0)
										listName.add(sCompany);
									else
										listName.add(sEmail);
								}
							}
							cursor.close();
						}
					}
				}
		
				// This is computed even when the event row was missing, using times of 0.
				String sWhen = EventsViewBinder.getDateTimeDisplay(getContext(), lStart, lEnd, bOnDay, true);
				String[] emailTO = null;
				if(listEmail.size() > 0)
					emailTO = listEmail.toArray(new String[listEmail.size()]);
				
				String sSubject = "";
				// The subject is set only when the event has a title.
				if(sTitle != null && sTitle.length() > 0)
				{
					sSubject += getString(R.string.email_invite_subject);
					sSubject = Utility.getString(sSubject, sTitle, sWhen);
				}
				String sBody = "";
				if(sDesc != null && sDesc.length() > 0)  
					sBody += sDesc;
				
				if(sBody.length() > 0)
					sBody += "\r\n";
				// The when-line is always appended, so the body is never empty. Earlier parts are
				// joined to later ones with CRLF.
				sBody += Utility.getString(getString(R.string.email_invite_when), sWhen);
				
				if(sLocation != null && sLocation.length() > 0)
				{
					if(sBody.length() > 0)
						sBody += "\r\n";
					sBody += Utility.getString(getString(R.string.email_invite_where), sLocation);
				}
				
				if(listName.size() > 0)
				{
					if(sBody.length() > 0)
						sBody += "\r\n";
					
					String sName = "";
					// Names are joined with ", ".
					for(String name : listName)
					{
						if(sName.length() > 0)
							sName += ", ";
						sName += name;
					}
					sBody += Utility.getString(getString(R.string.email_invite_who), sName);
				}
				
				if(emailTO != null)
					sendIntent.putExtra(Intent.EXTRA_EMAIL, emailTO);
				if(sBody != null && sBody.length() > 0)
					sendIntent.putExtra(Intent.EXTRA_TEXT, sBody);
				if(sSubject != null && sSubject.length() > 0)
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
				
				Intent send = Intent.createChooser(sendIntent, null);						
				startActivity(send);
			}
		}
		catch(Exception ex)
		{
			Log.e("BaseActivity", "sendVCal()", ex);
		}		
	}

	protected void sendVCalTask(long lTaskID)
	{
		String sFilePath = null;
		try
		{
			if(App.DB != null)
				sFilePath = App.DB.createVCalTask(lTaskID);
			
			if(sFilePath != null && sFilePath.length() > 0)
			{									
				File file = new File(sFilePath);
								
				Intent sendIntent  = getSharedFileIntent(file, "text/x-vcalendar");				
				Intent send = Intent.createChooser(sendIntent, null);						
				startActivity(send);
			}
		}
		catch(Exception ex)
		{
			Log.e("BaseActivity", "sendVCalTask()", ex);
		}		
	}

	protected void refreshGpsLocation()
	{
		// The last known location is stored first, so the fix that arrives has something to be
		// compared against.
		m_cCurrentLocation = GpsHelper.getLastKnownLocation(getContext());
		GpsHelper.refreshLocation(getContext(), this);
	}

	@Override
	public void onLocationChanged(Location cLocation)
	{
		// This is a one-shot refresh: updates stop at the first fix. The stored location is
		// replaced only if the new one is better, but onUpdatedLocation is always called, possibly
		// with the older location.
		GpsHelper.stopRefreshingLocation(getContext(), this);
		if(GpsHelper.isBetterLocation(cLocation, m_cCurrentLocation))
			m_cCurrentLocation = cLocation;
		onUpdatedLocation(m_cCurrentLocation);
	}

	protected boolean onEditNote(int position, long id)
	{
		Bundle extras = new Bundle();
		// Focus field 1 is passed to onEdit through the extras.
		extras.putInt("extraFocusField", 1);
		return(onEdit(position, id, extras));
	}

	protected void showImageActivity(byte[] byteBitmap)
	{
		showImageActivity(byteBitmap, null);
	}

	protected void showImageActivity(byte[] byteBitmap, JSONArray cButtons)
	{
		Intent imageView = new Intent(this.getContext(), ImageActivity.class);
		imageView.putExtra("extraImageData", byteBitmap);
		
		if(cButtons != null)
		{
			imageView.putExtra("extraImageButtonEnabled", true);
			imageView.putExtra("extraImageButtonLabels", cButtons.toString());
		}
		// Request code ACTIVITY_SHOWIMAGE tags this result. The button labels travel as JSON text and are
		// enabled only when given.
		this.startActivityForResult(imageView, ACTIVITY_SHOWIMAGE);
	}

	protected boolean showSearchOnLaunch()
	{
		boolean bResult = false;
		
		if(this.getIntent() != null && this.getIntent().getBooleanExtra("extraLaunchSearch", false) == true)
			bResult = true;
		
		return(bResult);
	}

	protected boolean showAddOnLaunch()
	{
		boolean bResult = false;
		
		if(this.getIntent() != null && this.getIntent().getBooleanExtra("extraLaunchAdd", false) == true)
			bResult = true;
		
		return(bResult);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    Log.d("BaseActivity", "onConfigurationChanged()");
	    super.onConfigurationChanged(newConfig);
	    switch(newConfig.keyboard)
	    {
	    	case Configuration.KEYBOARD_UNDEFINED:
	    		
	    		break;
	    	case Configuration.KEYBOARD_12KEY:
	    		break;
	    	case Configuration.KEYBOARD_NOKEYS:
	    		break;
	    	case Configuration.KEYBOARD_QWERTY:
	    		break;
	    }
	    
	    Log.d("BaseActivity", "Keyboard: " + newConfig.keyboard + ", KeyboardHidden: " + newConfig.keyboardHidden);
	}

	/**
	 * A sync starts only for syncType 8 with push sync on, or for syncType 9 with planPlusAutoSync
	 * non-zero. Any other syncType does nothing. The deleted and added handlers below follow the
	 * same rule.
	 */
	protected void onUserChangedRecord(int iType, long id)
	{
		if(App.getPrefLong(getContext(), "syncType", 8L) == 8L)
		{
			if(App.isCloudPushSync(getContext()) == false)
			{
				Log.d("BaseActivity", "Record changed by UI, but push sync not enabled so skipping cloud sync");
				return;
			}
			
			Log.d("BaseActivity", "Record changed by UI, running cloud sync");
			CloudSyncService.startSync(getContext(), 'P', "onUserChangedRecord()");
		}
		else if(App.getPrefLong(getContext(), "syncType", 8L) == 9L)
		{
			if(App.getPrefLong(getContext(), "planPlusAutoSync") == 0)
			{
				Log.d("BaseActivity", "Record changed by UI, but auto sync not enabled so skipping planplus sync");
				return;
			}
			
			Log.d("BaseActivity", "Record changed by UI, running planplus auto sync");
			PlanPlusSyncService.startSync(getContext(), "onUserChangedRecord()", 2);
		}
	}

	protected void onUserDeletedRecord(int iType, long id)
	{
		if(App.getPrefLong(getContext(), "syncType", 8L) == 8L)
		{
			if(App.isCloudPushSync(getContext()) == false)
			{
				Log.d("BaseActivity", "Record changed by UI, but push sync not enabled so skipping cloud sync");
				return;
			}
			
			Log.d("BaseActivity", "Record deleted by UI, running cloud sync");
			CloudSyncService.startSync(getContext(), 'P', "onUserDeletedRecord()");
		}
		else if(App.getPrefLong(getContext(), "syncType", 8L) == 9L)
		{
			if(App.getPrefLong(getContext(), "planPlusAutoSync") == 0)
			{
				Log.d("BaseActivity", "Record changed by UI, but auto sync not enabled so skipping planplus sync");
				return;
			}
			
			Log.d("BaseActivity", "Record changed by UI, running planplus auto sync");
			PlanPlusSyncService.startSync(getContext(), "onUserDeletedRecord()", 2);
		}
	}

	protected void onUserAddedRecord(int iType, long id)
	{
		if(App.getPrefLong(getContext(), "syncType", 8L) == 8L)
		{
			if(App.isCloudPushSync(getContext()) == false)
			{
				Log.d("BaseActivity", "Record changed by UI, but push sync not enabled so skipping cloud sync");
				return;
			}
			
			Log.d("BaseActivity", "Record added by UI, running cloud sync");
			CloudSyncService.startSync(getContext(), 'P', "onUserAddedRecord()");
		}
		else if(App.getPrefLong(getContext(), "syncType", 8L) == 9L)
		{
			if(App.getPrefLong(getContext(), "planPlusAutoSync") == 0)
			{
				Log.d("BaseActivity", "Record changed by UI, but auto sync not enabled so skipping planplus sync");
				return;
			}
			
			Log.d("BaseActivity", "Record changed by UI, running planplus auto sync");
			PlanPlusSyncService.startSync(getContext(), "onUserAddedRecord()", 2);
		}
	}

	@Override
	public Object getSystemService(String name)
	{
		// Tablet sub-screens use the parent activity's services
		if(this.isTabletSubScreen())
		{
			return(m_cActivityParent.getSystemService(name));
		}
		else
			return(super.getSystemService(name));		
	}

	protected void verifyXMPP()
	{
		// Only pushSync values 1 and 3 under syncType 8 start or verify the client.
		if(App.getPrefLong(this.getContext(), "syncType", 8L) == 8L &&
		  (App.getPrefLong(this.getContext(), "pushSync", 1L) == 1L ||
		   App.getPrefLong(this.getContext(), "pushSync", 1L) == 3L))
		{
			Log.d("BaseActivity", "verifyXMPP()");
			// Runs on a new thread so the calling thread never waits for the client to start or be
			// verified.
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					if(XMPPClient.Instance == null)
						DejaLink.startXMPPClient(BaseActivity.this.getContext());
					else 
						XMPPClient.Instance.verifyXMPPNetwork();
				}
			};
			thread.start();
		}
	}

	protected void showPromptYesNoWithCheckbox(String sPrompt, DialogYesNoWithCheckbox.OnDialogResult cCallback)
	{
		m_sPromptWithCheckboxText     = sPrompt;
		m_cPromptWithCheckboxCallback = cCallback;
		// The prompt and callback sit in fields until the dialog is built. A second call before
		// then replaces both.
		showDialog(DIALOG_PROMPT_WITH_CHECKBOX);
	}

	// Returns a context themed for dialogs
	protected Context getDialogContext()
	{
		return(getDialogContext(this.getContext(), m_iThemeID));
	}

	public static Context getDialogContext(Context context, int iThemeID)
	{
		Context contextTheme = context;
		
		// Below API 11 the plain context is returned, because the Holo themes need API 11.
		if (App.GetSdkVersion() >= 11)
			contextTheme = getDialogContext11(context, iThemeID);
		
	    return contextTheme;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected Context getDialogContext11()
	{
		return(getDialogContext11(this.getContext(), m_iThemeID));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Context getDialogContext11(Context context, int iThemeID)
	{
		ContextThemeWrapper contextTheme = null;
		
		// Theme preference 1 selects the dark Holo dialog; any other value gets the light one.
		if(App.getThemePrefID(iThemeID) == 1)
			contextTheme = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog);
		else
			contextTheme = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
		
	    return contextTheme;
	}

	public Context getWhiteDialogContext()
	{
		Context contextTheme = this.getContext();
		
		if (App.GetSdkVersion() >= 11)
			contextTheme = getWhiteDialogContext11();
		
	    return(contextTheme);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Context getWhiteDialogContext11()
	{
		// Always the light Holo dialog, whatever the theme preference.
		ContextThemeWrapper contextTheme = new ContextThemeWrapper(this.getContext(), android.R.style.Theme_Holo_Light_Dialog);		
	    return(contextTheme);
	}

	protected int getThemePrefID()
	{
		return(App.getThemePrefID(m_iThemeID));
	}

	protected void onEncryptionRestartedActivity()
	{
		// With no database open there is nothing to sync.
		if(App.DB == null)
			return;
		
		Log.d("BaseActivity", "onEncryptionRestartedActivity()");
		
		if(App.getPrefLong(getContext(), "syncType", 8L) == 8L)
		{
			long lCloudSyncType = App.getPrefLong(this.getContext(), "pushSync", 1L);
			// pushSync 1 always syncs here; pushSync 3 syncs only while Wi-Fi is enabled.
			if(lCloudSyncType == 1L ||
			  (lCloudSyncType == 3L && App.isWifiEnabled(getContext()) == true))
			{
				Log.d("BaseActivity","Running Cloud Sync since encrypted db opened and push sync");
				Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
						CloudSyncService.startSync(BaseActivity.this.getContext(), 'P', "onEncryptionRestartedActivity()");
					}				
				};
				
				// m_handler must be set before this runs. The sync starts 10 seconds later rather
				// than right away.
				m_handler.postDelayed(runnable, 10000L);
			}
		}
	}

	public static class RadioOption {
		public long   ID;
		public String Label;
		public Object Object;

        public RadioOption(long id, String sLabel) {
            this(id, sLabel, null);
        }

        /**
         * ID and Label are stored as given. Object may be null, as the two-argument constructor
         * passes null.
         */
        public RadioOption(long id, String sLabel, Object object) {
            ID = id;
            Label = sLabel;
            Object = object;
        }
    }

	public interface OnRadioOptionPromptListener {
		public void onEditPrompt(RadioOption cOption, boolean bClickedOk);
    }

	/**
	 * Shows a single-choice dialog with one radio button per option. The button whose option ID
	 * equals lCurrentID starts checked. If no ID matches, nothing is checked, and OK reports a
	 * null option.
	 */
	protected void showRadioOptionPrompt(String strTitle, RadioOption[] aoOptions, long lCurrentID, final OnRadioOptionPromptListener listener) {
		final Context contextDlg = getDialogContext();
		AlertDialog.Builder alert = new AlertDialog.Builder(contextDlg);

		LinearLayout layoutRadioOptions = new LinearLayout(contextDlg);
		DisplayMetrics metrics = App.getDisplayMetrics(getContext());
		layoutRadioOptions.setOrientation(LinearLayout.VERTICAL);

        RadioGroup cRadioGroup = new RadioGroup(contextDlg);
        cRadioGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutRadioOptions.addView(cRadioGroup);

		for (int iIndex = 0; iIndex < aoOptions.length; iIndex++) {
			RadioButton buttonRadio = new RadioButton(contextDlg);
			buttonRadio.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			buttonRadio.setText(aoOptions[iIndex].Label);
			buttonRadio.setTag(aoOptions[iIndex]);
			// Adds 8dp of bottom padding per row, converted to pixels. For example, density 2.0
			// gives 16px.
			buttonRadio.setPadding(0, 0, 0, (int)(1.0f * 8.0f * metrics.density));
			// RadioGroup assigns IDs to children added without one, which lets
			// getCheckedRadioButtonId() find the checked button later.
			cRadioGroup.addView(buttonRadio);
			if (aoOptions[iIndex].ID == lCurrentID)
				buttonRadio.setChecked(true);
		}
		
		alert.setTitle(R.string.app_name);
		alert.setMessage(strTitle);
		alert.setView(layoutRadioOptions);
		
		// OK and Cancel both report the option that is checked at that moment; only the boolean
		// tells them apart. The selected option is read back from the button's tag.
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        if (listener != null) {
		        	RadioOption cOption = null;
		    		for (int iIndex = 0; iIndex < layoutRadioOptions.getChildCount(); iIndex++) {
		    			if (layoutRadioOptions.getChildAt(iIndex) instanceof RadioGroup) {
		    				RadioGroup cRadioGroup = (RadioGroup)layoutRadioOptions.getChildAt(iIndex);
		    				RadioButton radioButton = (RadioButton)cRadioGroup.findViewById(cRadioGroup.getCheckedRadioButtonId());
		    				if (radioButton != null && radioButton.isChecked()) {
		    					cOption = (RadioOption)radioButton.getTag();
		    				}
		    			}
		    		}

		    		listener.onEditPrompt(cOption, true);
		        }
			}
		});
		alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (listener != null) {
		        	RadioOption cOption = null;
		    		for (int iIndex = 0; iIndex < layoutRadioOptions.getChildCount(); iIndex++) {
		    			if (layoutRadioOptions.getChildAt(iIndex) instanceof RadioGroup) {
		    				RadioGroup cRadioGroup = (RadioGroup)layoutRadioOptions.getChildAt(iIndex);
		    				RadioButton radioButton = (RadioButton)cRadioGroup.findViewById(cRadioGroup.getCheckedRadioButtonId());
		    				if (radioButton != null && radioButton.isChecked()) {
		    					cOption = (RadioOption)radioButton.getTag();
		    				}
		    			}
		    		}

		    		listener.onEditPrompt(cOption, false);
		        }
			}
		});
		
		Dialog dialog = alert.create();
		dialog.getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dialog.show();

		// Called after show() so that the dialog's content views exist when the fonts are applied.
		updateFont(dialog);
	}

	/**
	 * Starts the system ringtone picker for notification sounds. The result comes back under
	 * request code ACTIVITY_GETALARMSOUND, and onAlarmSoundReceived passes it to cCallback. Only the most recent
	 * callback is kept.
	 */
	protected void showAlarmPicker(Uri uriAlarm, ShowAlarmPickerCallback cCallback) {
		// This block only logs the available ringtones. Any failure in it is caught so that the
		// picker still opens.
		try {
			RingtoneManager cRingtoneManager = new RingtoneManager(getContext());
			cRingtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor ringerCursor = cRingtoneManager.getCursor();
			if (ringerCursor != null) {
				DejaLink.logCursor("Ringtone Cursor", ringerCursor);
				ringerCursor.close();
			}
			else
				Log.d("BaseActivity", "onAlarmSound() - No ringtone cursor");
			
			Uri cDefault = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Log.d("BaseActivity", "Default notification ringtone: " + cDefault);
				
		} catch(Exception e) {Log.e("BaseActivity", "onAlarmSound() exception logging ringtone cursor", e);}
		
		// With no current sound, the picker highlights the default notification entry.
		if (uriAlarm == null)
			uriAlarm = Settings.System.DEFAULT_NOTIFICATION_URI;

		m_cShowAlarmPickerCallback = cCallback;

		/* Show ringtone picker */
		Intent intentPick = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intentPick.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intentPick.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uriAlarm);
		intentPick.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.alarm_sound));
		
		intentPick.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intentPick.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

		startActivityForResult(intentPick, ACTIVITY_GETALARMSOUND);
	}

	/**
	 * If the picker returned no URI, the default notification URI is used in its place. If the
	 * intent has no extras, the exception is logged and the callback is not called.
	 */
	protected void onAlarmSoundReceived(Intent intent) {
		if (intent != null) {
			try {
				Log.logIntent(intent, "AlarmOptionsActivity.onAlarmSoundReceived()");
				Bundle extras = intent.getExtras();
				Uri uriRingtone = (Uri)extras.get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uriRingtone == null)
					uriRingtone = Settings.System.DEFAULT_NOTIFICATION_URI;

				if (m_cShowAlarmPickerCallback != null)
					m_cShowAlarmPickerCallback.onShowAlarmPicker(uriRingtone);
			} catch(Exception e) {Log.e("BaseActivity", "onAlarmSoundReceived()", e);}
		}
	}

	/**
	 * Check to see if the specified alarm is valid
	 * @param uriAlarm the alarm sound to check
	 * @return returns true if the alarm is valid
	 */
	protected boolean isAlarmValid(Uri uriAlarm) {
		boolean bSuccess = false;
		Ringtone ringtone;

		try {
			ringtone = RingtoneManager.getRingtone(getContext(), uriAlarm);
			if (ringtone != null)
				bSuccess = true;
		} catch(Exception e) {

		}
		
		return bSuccess;
	}

	protected String getAlarmTitle(Uri uriAlarm) {
		String strTitle = null;
		Ringtone ringtone;
		
		// A null URI and the default ringtone or notification URIs all show the default label
		// without a lookup. A failed lookup also falls back to that label.
		if (uriAlarm == null || uriAlarm.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0 || uriAlarm.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) == 0)
			return getString(R.string.default_alarm);

		try {
			ringtone = RingtoneManager.getRingtone(getContext(), uriAlarm);
			if (ringtone != null)
				strTitle = ringtone.getTitle(getContext());
		} catch(Exception e) {
			Log.e("BaseActivity", "getAlarmTitle() Alarm title lookup exception", e);
		}
		
		if (strTitle == null)
			strTitle = getString(R.string.default_alarm);

		return strTitle;
	}

	protected void onSideMenu() {
		if (!m_bUseSideMenu)
			return;

		SideMenuView view = findSideMenuView();
		if (view != null) {
			if (view.isOpen())
				view.close();
			else
				view.open();
		}
	}

	protected boolean isSideMenuOpen() {
		SideMenuView view = findSideMenuView();
		if (view != null && view.isOpen())
			return true;
		return false;
	}

	protected void closeSideMenu() {
		SideMenuView view = findSideMenuView();
		if (view != null && view.isOpen())
			view.close();
	}

	protected void openSideMenu() {
		if (!m_bUseSideMenu)
			return;

		// On PlanPlus the side menu is never opened this way, including by the edge swipe.
		if (App.isPlanPlus(getContext()))
			return;
		
		SideMenuView view = findSideMenuView();
		if (view != null && !view.isOpen())
			view.open();
	}

	/**
	 * Skips the LinearLayoutRight subtree, so a side menu nested inside it is never returned.
	 */
	protected SideMenuView findSideMenuView() {
		View viewSideMenu = null;
		
		/* Find the side menu without searching inside the LinearLayoutRight view */
		viewSideMenu = findViewByIdWithExclude(R.id.sideMenu, R.id.LinearLayoutRight);
		
		return (SideMenuView)viewSideMenu;
	}

	protected void onSideSearch() {
		if (!m_bUseSideSearch)
			return;

		SideSearchView view = findSideSearchView();
		if (view != null) {
			if (view.isOpen())
				view.close();
			else
				view.open();
		}
	}

	protected boolean isSideSearchOpen() {
		SideSearchView view = findSideSearchView();
		if (view != null && view.isOpen())
			return true;
		return false;
	}

	protected void closeSideSearch() {
		SideSearchView view = findSideSearchView();
		if (view != null && view.isOpen())
			view.close();
	}

	protected void openSideSearch(int nRecordType) {
		if (!m_bUseSideMenu)
			return;

		SideSearchView view = findSideSearchView();
		if (view != null && !view.isOpen()) {
			view.setRecordType(nRecordType);
			view.open();
		}
	}

	protected SideSearchView findSideSearchView() {
		View viewSideSearch = null;

		/* First try to find the side search without searching inside the LinearLayoutRight view,
		 * then fall back to any side search view.
		 */
		viewSideSearch = findViewByIdWithExclude(R.id.sideSearch, R.id.LinearLayoutRight);

		// Falls back to a plain search, which may return a side search inside LinearLayoutRight.
		if (viewSideSearch == null)
			viewSideSearch = findViewById(R.id.sideSearch);

		return (SideSearchView)viewSideSearch;
	}

	protected View findViewByIdWithExclude(int nTargetID, int nExcludeID) {
		if (!(getRootView() instanceof ViewGroup))
			return null;

		return findViewByIdWithExclude(nTargetID, nExcludeID, (ViewGroup)getRootView());
	}

	/**
	 * Depth-first search of parent's subtree that never descends into a view whose ID is
	 * nExcludeID. Returns null when the target ID is 0 or equals the excluded ID. The parent
	 * itself can be the match.
	 */
	protected View findViewByIdWithExclude(int nTargetID, int nExcludeID, ViewGroup parent) {
		View view = null;
		
		if (parent == null || nTargetID == 0 || nTargetID == nExcludeID)
			return view;
		
		if (parent.getId() == nTargetID)
			return parent;
		
		for (int nIndex = 0; nIndex < parent.getChildCount(); nIndex++) {
			View child = parent.getChildAt(nIndex);
			
			if (child.getId() == nTargetID)
				return child;
			
			if (child.getId() == nExcludeID)
				continue;

			if (child instanceof ViewGroup) {
				if ((view = findViewByIdWithExclude(nTargetID, nExcludeID, (ViewGroup)child)) != null)
					return view;
			}
		}

		return view;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean bConsumed = false;
		
		// Only ACTION_DOWN is checked. A press left of, right of or above the open menu closes it
		// and consumes the event. Presses below its top edge, inside its horizontal span, are
		// passed through.
		if (m_bUseSideMenu && isSideMenuOpen() && ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)) {
			Log.d("BaseActivity", "Touched outside of open side menu, closing side menu");
			SideMenuView sideMenu = findSideMenuView();

			int x = (int)ev.getX();
			int y = (int)ev.getY();
			
			if (x < sideMenu.getLeft() ||
				x > sideMenu.getRight() ||
				y < sideMenu.getTop()) {
				closeSideMenu();
				bConsumed = true;
			}
		}
		

		if (m_bUseSideSearch && isSideSearchOpen() && ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)) {
			Log.d("BaseActivity", "Touched outside of open side search, closing side search");
			SideSearchView sideSearch = findSideSearchView();

			int x = (int)ev.getX();
			int y = (int)ev.getY();
			
			if (x < sideSearch.getLeft() ||
				x > sideSearch.getRight() ||
				y < sideSearch.getTop()) {
				closeSideSearch();
				bConsumed = true;
			}
		}
		
		// When the swipe detector claims a MOVE, the views below receive an ACTION_CANCEL copy.
		// This ends any press they were tracking so a list scroll or click does not fire alongside
		// the menu swipe. The copy is recycled because it was obtained from the pool.
		if (m_cGestureSideMenuDetector != null && m_bUseSideMenu) {
			if (m_cGestureSideMenuDetector.onTouchEvent(ev)) {
				if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
					MotionEvent cEventCancel = MotionEvent.obtain(ev);
					cEventCancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cEventCancel);
					cEventCancel.recycle();
					bConsumed = true;
				}
			}
		}

		// A consumed event never reaches super, so no child sees it.
		if (!bConsumed)
			return super.dispatchTouchEvent(ev);
		
		return bConsumed;
	}

	/**
	 * Builds the detector once; later calls keep the existing one.
	 */
	private void initializeGestureSideMenuListener() {
		if (m_cGestureSideMenuDetector != null)
			return;
		
		m_cGestureSideMenuDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			public int  StartMinX = 0;
			public int  StartMaxX = 0;
			public int  StartMinY = 0;
			public int  RequiredDistance = 0;
			public int  ShrinkCloseDistance = 0;
			public int  HighestDistance = 0;
			public int  ConsumeDistance = 0;
			public boolean Initialized = false;
			public boolean InStartRange = false;

			// Thresholds are computed on the first event, so they use the display density and the
			// side menu position from that moment. If the menu is not found then, StartMinY stays
			// 0 for the life of the detector. At density 2.0 the start strip is 60px wide, opening
			// needs a 200px swipe, and shrink-close and consume are both 40px.
			private void initialize() {
				if (!Initialized) {
					DisplayMetrics metrics = App.getDisplayMetrics(getContext());
					SideMenuView sideMenu = findSideMenuView();

					StartMinX = 0;
					StartMaxX = (int)(30.0f * metrics.density);
					if (sideMenu != null)
						StartMinY = sideMenu.getTop() + (int)(50.0f * metrics.density);
					RequiredDistance = (int)(100.0f * metrics.density);
					ShrinkCloseDistance = (int)(20.0f * metrics.density);
					ConsumeDistance = (int)(20.0f * metrics.density);
					Initialized = true;
					Log.d("BaseActivity", "StartMinY = " + StartMinY);
				}
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
			    boolean bReturn = super.onDown(e);
				initialize();
			    
			    // A swipe counts only if it starts in the left-edge strip, at or below StartMinY.
			    if (e.getX() >= StartMinX && e.getX() <= StartMaxX && e.getY() >= StartMinY) { 
				    InStartRange = true;
				    bReturn = true;
				    HighestDistance = 0;
				    Log.d("BaseActivity", "onDown() (hit) X = " + e.getX() + ", Y = " + e.getY());
			    }
			    else {
				    InStartRange = false;
				    Log.d("BaseActivity", "onDown() (miss) X = " + e.getX() + ", Y = " + e.getY());
			    }
			    
			    return bReturn;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			    boolean bReturn = super.onScroll(e1, e2, distanceX, distanceY);
				initialize();
				
				// HighestDistance records the furthest horizontal drag while the menu is open.
				// Once the drag falls ShrinkCloseDistance short of it, the menu closes. Example at
				// density 2.0: open, drag to 260px, then back to 220px (260 - 40) and the menu
				// closes.
				if (InStartRange) { // Make sure we started in a valid area to start the scroll
					float fltDistance = Math.abs(e1.getX() - e2.getX());
					boolean bSideMenuOpen = isSideMenuOpen();

					if (bSideMenuOpen && fltDistance > HighestDistance) {
						HighestDistance = (int)fltDistance;
						Log.d("BaseActivity", "New HighestDistance = " + HighestDistance + ", Shrink = " + (HighestDistance - ShrinkCloseDistance));
					}
					
					// Below the required 200px the high-water mark resets to 0. The close
					// threshold then becomes negative, so no close can trigger.
					if (fltDistance < RequiredDistance)
						HighestDistance = 0; // Must scroll farther than required to have any effect
					
					int nRequiredMaxHore = HighestDistance - ShrinkCloseDistance; // Once the side menu is open we only need to scroll back a bit to close it.
					
					// Opening needs at least RequiredDistance and never less than the current
					// close threshold. This stops a menu that just closed from reopening on the
					// same drag.
					if (!bSideMenuOpen && fltDistance >= Math.max(RequiredDistance, nRequiredMaxHore)) {
						openSideMenu();
						bReturn = true;
						Log.d("BaseActivity", "Opening side menu");
					}
					else if (bSideMenuOpen && fltDistance <= nRequiredMaxHore) {
						closeSideMenu();
						bReturn = true;
						Log.d("BaseActivity", "Closing side menu");
					}

					// Even if we are not doing the scroll action, consume the event if we scroll far enough
					if (!bReturn && (fltDistance > ConsumeDistance))
						bReturn = true;
				}
				
				return bReturn;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				// A double tap stops any speech in progress before normal handling.
				if (App.m_cTTSHelper != null && App.m_cTTSHelper.isSpeaking())
					App.m_cTTSHelper.stop();

				return super.onDoubleTapEvent(e);
			}
		});
		
	}

	/**
	 * Sets the background of the root view to the background color of the current theme.
	 */
	protected void fixThemeBackground() {
		// Transparent activities keep their own background.
		if (this instanceof TransparentActivity)
			return;
		
		View viewContent = getRootView();
		if (viewContent != null)
			viewContent.setBackgroundColor(getActivityBackgroundColor());
	}

	public static boolean isThemeWhite(int nThemeID) {
		return !isThemeBlack(nThemeID);
	}

	/**
	 * Themes not listed here yield 0, which is a fully transparent color.
	 */
	protected int getActivityBackgroundColor() {
		int nColor = 0;

		if (m_iThemeID == R.style.CLTheme_White)
			nColor = getResources().getColor(R.color.color_screen_background_white);
		else if (m_iThemeID == R.style.CLTheme_Black)
			nColor = getResources().getColor(R.color.color_screen_background_black);
		else if (m_iThemeID == R.style.CLThemeCard_White)
			nColor = getResources().getColor(R.color.color_card_screen_background_white);
		else if (m_iThemeID == R.style.CLThemeCard_Black)
			nColor = getResources().getColor(R.color.color_card_screen_background_black);

		return nColor;
	}

	/**
	 * Returns the first child of the content frame, which is the layout passed to setContentView.
	 * It is null before content is set.
	 */
	protected View getRootView() {
		View viewRoot = null;

		// Find the first child of the activity's content view
		View viewContent = findViewById( android.R.id.content );
		if (viewContent != null && viewContent instanceof ViewGroup)
		{
			if (((ViewGroup)viewContent).getChildCount() > 0)
				viewRoot = ((ViewGroup)viewContent).getChildAt(0);
		}
		return viewRoot;
	}

	/**
	 * Does not descend into a CardLinearLayout; only its own setCardTheme is called.
	 */
	protected void updateCardTheme(ViewGroup parent, int nThemeID) {
		for (int nIndex = 0; nIndex < parent.getChildCount(); nIndex++) {
			View child = parent.getChildAt(nIndex);
			
			if (child instanceof CardTextView)
				((CardTextView)child).setCardTheme(nThemeID);
			else if (child instanceof CardLinearLayout)
				((CardLinearLayout)child).setCardTheme(nThemeID);
			else if (child instanceof ViewGroup)
				updateCardTheme((ViewGroup)child, nThemeID);
		}
	}

    /**
     * Record types not listed, including 5, return 0.
     */
    public static int getDrawableIDFromRecordType(Context context, int nRecordType) {
    	int nDrawableID = 0;
    	
    	switch(nRecordType) {
	    	case 1: nDrawableID = (App.useNewInterface(context) ? R.drawable.main_contacts_newinterface : R.drawable.main_contacts); break;
	    	case 2: nDrawableID = (App.useNewInterface(context) ? R.drawable.main_calendar_newinterface : R.drawable.main_calendar); break;
	    	case 3: nDrawableID = (App.useNewInterface(context) ? R.drawable.main_tasks_newinterface : R.drawable.main_tasks); break;
	    	case 4: nDrawableID = (App.useNewInterface(context) ? R.drawable.main_notepad_newinterface : R.drawable.main_notepad); break;
	    	case 6: nDrawableID = (App.useNewInterface(context) ? R.drawable.main_expense_newinterface : R.drawable.main_expense); break;
	    	case 7: nDrawableID = (App.useNewInterface(context) ? R.drawable.main_journal_newinterface : R.drawable.main_journal); break;
    	}
    	
    	return nDrawableID;
    }

	protected void setupLocationField(EditText editLocation, int nRequestCode) {
		setupLocationField(editLocation, null, nRequestCode);
	}

	protected void setupLocationField(EditText editLocation, ImageView buttonLocation, int nRequestCode) {
		setupLocationField(editLocation, buttonLocation, nRequestCode, true);
	}

	/**
	 * When the "locationPicker" preference is 0, or no button is given, tapping the field opens
	 * the picker and the field cannot be typed in. When it is 1, the field stays editable and the
	 * button opens the picker. Other values wire nothing.
	 */
	protected void setupLocationField(EditText editLocation, ImageView buttonLocation, final int requestCode, final boolean bShowCompany) {
		long lPickerOption = App.getPrefLong("locationPicker", 0L);

		if (buttonLocation == null)
			lPickerOption = 0L;

		if (lPickerOption == 0L) {
			editLocation.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View v) {
					showLocationPickerDialog(requestCode, getLocationInfo(requestCode), bShowCompany);
				}
			});
			editLocation.setFocusable(false);
			editLocation.setFocusableInTouchMode(false);
			editLocation.setKeyListener(null);
			if (buttonLocation != null)
				buttonLocation.setVisibility(View.GONE);
		}
		else if (lPickerOption == 1L && buttonLocation != null) {
			buttonLocation.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View v) {
					showLocationPickerDialog(requestCode, getLocationInfo(requestCode), bShowCompany);
				}
			});
			buttonLocation.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The address field is never editable. A tap opens the address dialog, and a long press offers
	 * a single "clear" choice whose ID is 1.
	 */
	protected void setupLocationAddressField(final EditText editAddress, ImageView buttonAddress, final boolean bShowCompany, final int requestCode) {
		editAddress.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				showLocationAddressDialog(requestCode, bShowCompany, getLocationInfo(requestCode));
			}
		});
		
		editAddress.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
	            ArrayList<GenericOptionList.GenericOption> clearLocationMenuItem = new ArrayList<GenericOptionList.GenericOption>();
	            clearLocationMenuItem.add(new GenericOptionList.GenericOption(1L, getContext().getString(R.string.clear)));
	            showGenericSelection(clearLocationMenuItem, -1, false, new SelectionDlgCallback() {
					@Override
					public void onResult(ArrayList<Object> objectItems, boolean[] achCheckedItems, int iRecordtype) {
						if (objectItems != null && objectItems.size() > 0) {
							long lID = ((GenericOptionList.GenericOption)objectItems.get(0)).m_lID;
							
							if (lID == 1) {
								onClearLocation(editAddress, getLocationInfo(requestCode), requestCode);
							}
						}
						
					}
					
					@Override
					public void onCancel() {
					}
				});

                return true;
            }
		});

		editAddress.setFocusable(false);
		editAddress.setFocusableInTouchMode(false);
		editAddress.setKeyListener(null);

		if (buttonAddress != null) {
			buttonAddress.setOnClickListener(new View.OnClickListener() {
				@Override
		        public void onClick(View v) {
					showLocationPickerDialog(requestCode, getLocationInfo(requestCode), bShowCompany);
				}
			});
			buttonAddress.setVisibility(View.VISIBLE);
		}
	}

    //---------------------------------------------------------------------
    public void showLocationPickerDialog(int requestCode, LocationPickerDialog.LocationInfo cInfo, boolean bIncludeCompany)
    {
        m_iLocationPickerRequestCode = requestCode;
        m_cLocationPickerDialogInfo = cInfo;
        m_bLocationPickerShowCompany = bIncludeCompany;
        // A null info is replaced with an empty one, so the dialog never sees null.
        if (m_cLocationPickerDialogInfo == null)
            m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
        showDialog(DIALOG_LOCATION_PICKER);
    }

    public void showLocationAddressDialog(int requestCode, boolean bIncludeCompany, LocationPickerDialog.LocationInfo cInfo)
    {
        m_iLocationPickerRequestCode = requestCode;
        m_cLocationPickerDialogInfo = cInfo;
        m_bLocationPickerShowCompany = bIncludeCompany;
        if (m_cLocationPickerDialogInfo == null)
            m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
        showDialog(DIALOG_LOCATION_ADDRESS);
    }

    protected void onClearLocation(EditText editTextLocation, LocationPickerDialog.LocationInfo cInfo, int iRequestCode)
    {
        if (editTextLocation != null)
            editTextLocation.setText("");
        if (cInfo != null)
            cInfo.clear();
    }

    //---------------------------------------------------------------------
    protected void showFontSelection()
    {
        Utility.SpinnerItem[] cItems = getFontSizes();

        showGenericSelection(cItems, -1, false, new SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> arrayListSelectedObjects, boolean[] booleanChecks, int iButtonClick)
            {
                // Only the first selected item is used. onChangeDisplaySize is skipped when the
                // size is unchanged.
                if (arrayListSelectedObjects != null && arrayListSelectedObjects.size() > 0)
                {
                    int iDisplaySizeID = ((Utility.SpinnerItem)arrayListSelectedObjects.get(0)).getInt();
                    if (iDisplaySizeID != m_iDisplaySizeID)
                       onChangeDisplaySize(iDisplaySizeID);
                }
            }

            @Override
            public void onCancel()
            {
            }
        });
    }

    // Get the name of the currently selected font size
    protected String getFontSelectedString()
    {
        Utility.SpinnerItem[] cItems = getFontSizes();
        // Stays empty when no item matches m_iDisplaySizeID. If several match, the last one wins.
        String                sSizeName = "";

        for (Utility.SpinnerItem cItem : cItems)
        {
            if (cItem.m_lId == m_iDisplaySizeID)
            {
                sSizeName = cItem.m_sName;
            }
         }

        return sSizeName;
    }

    //---------------------------------------------------------------------
    protected void showImageDialog(String sImageFileName)
    {
        AlertDialog.Builder    cBuilderDialog = new AlertDialog.Builder(getDialogContext());
        ImageView              cImage = new ImageView(getContext());
        LinearLayout           cLayout = new LinearLayout(getContext());
        DisplayMetrics         cDisplayMetrics = App.getDisplayMetrics(getContext());
        // A 10dp margin in pixels, e.g. 20 at density 2.0.
        int                    iMargin = (int)(10 * cDisplayMetrics.density);

        // decodeFile returns null for a missing or unreadable file. The dialog then shows with an
        // empty image.
        cImage.setImageBitmap(BitmapFactory.decodeFile(sImageFileName));

        cLayout.setGravity(Gravity.CENTER);
        cLayout.addView(cImage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cLayout.setPadding(iMargin, iMargin, iMargin, iMargin);

        cBuilderDialog.setTitle(R.string.app_name);
        cBuilderDialog.setView(cLayout);
        cBuilderDialog.setPositiveButton(R.string.ok, null);
        cBuilderDialog.show();
    }
    protected void showFileBrowserDialog(String sPath, FileBrowserDialog.OnFileBrowserDialogResult cListener)
    {
        m_sFileBrowserDialogPath = sPath;
        m_cFileBrowserDialogListener = cListener;

        showDialog(DIALOG_FILE_BROWSER);
    }
    protected void onGetCameraPictureResult(Intent cData)
    {
        // Both paths must be non-empty: the shared path is where the camera was told to write, and
        // the other is where the caller wants the picture. If either is missing, the result is
        // only logged and no listener is called.
        if (m_sGetFileCameraPictureNameShared != null && m_sGetFileCameraPictureNameShared.length() != 0)
        {
            if (m_sGetFileCameraPictureName != null && m_sGetFileCameraPictureName.length() != 0)
            {
                Log.d("BaseActivity", "onGetCameraPictureResult()");
                File cItemFile = new File(m_sGetFileCameraPictureNameShared);
                // The shared file is copied only if the camera actually wrote it. When the capture
                // intent used the caller's Uri directly, nothing exists at the shared path and the
                // caller's file is used as is.
                if (cItemFile.exists() == true)
                    Utility.copyFile(m_sGetFileCameraPictureNameShared, m_sGetFileCameraPictureName, true);

                // Delivery order is the explicit listener first, then an AttachmentListControl
                // source view. With neither, the result is saved for later and tagged 1 (gallery
                // uses 2). A source view of any other type gets nothing.
                if (m_cGetFileListener != null)
                    m_cGetFileListener.onGetFile(cData);
                else if (m_viewGetFileListenerSource != null)
                {
                    if (m_viewGetFileListenerSource instanceof AttachmentListControl)
                        ((AttachmentListControl)m_viewGetFileListenerSource).addAttachmentFromCamera(cData, m_sGetFileCameraPictureName);
                }
                else
                {
                    Log.d("BaseActivity", "onGetCameraPictureResult() no listener");
                    saveAttachmentForLater(cData, 1);
                }
            }
            else
                Log.d("BaseActivity", "onGetCameraPictureResult() failed, invalid file name (2)");
        }
        else
            Log.d("BaseActivity", "onGetCameraPictureResult() failed, invalid file name");
    }

    /**
     * Opens the camera to get a picture from the user.  Does not process the result, just opens the camera for the user
     * @param cUri Have the image placed at this location only if we can't open the shared location
     * @param cListener The listener that will process the resulting image
     */
    public void showGetCameraPictureActivity(Uri cUri, OnGetFileListener cListener, View viewSource)
    {
        m_cGetFileListener = cListener;
        m_viewGetFileListenerSource = viewSource;

        // The caller's path is remembered so onGetCameraPictureResult can copy the shared file
        // back onto it.
        m_sGetFileCameraPictureName = cUri.getPath();

        String sCameraFileNameClean = new File(m_sGetFileCameraPictureName).getName();

        Intent cIntent = getSharedFileIntent(getContext(), sCameraFileNameClean, null, "output");
        // Set on every call, even when the fallback intent below is used. onGetCameraPictureResult
        // then tells the two cases apart by whether this file exists.
        m_sGetFileCameraPictureNameShared = getSharedFile(getContext(), sCameraFileNameClean).toString();

        // A null intent from getSharedFileIntent means the shared location could not be used. The
        // camera then writes straight to cUri.
        if (cIntent == null)
        {
            cIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (cUri != null)
                cIntent.putExtra(MediaStore.EXTRA_OUTPUT, cUri);
        }
        else
            cIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

        startActivityForResult(cIntent, ACTIVITY_GETCAMERAPICTURE);
    }

    protected void onGetGalleryPictureResult(Intent cData)
    {
        if (m_cGetFileListener != null)
            m_cGetFileListener.onGetFile(cData);
        else if (m_viewGetFileListenerSource != null)
        {
            if (m_viewGetFileListenerSource instanceof AttachmentListControl)
                ((AttachmentListControl)m_viewGetFileListenerSource).addAttachmentFromGallery(cData);
        }
        else
        {
            Log.d("BaseActivity", "onGetGalleryPictureResult() no listener");
            saveAttachmentForLater(cData, 2);
        }
    }

    /**
     * Opens a gallery (pictures only) to get a picture from the user.  Does not process the result, just opens the gallery for the user
     * @param cUri Unused
     * @param cListener The listener that will process the resulting image
     */
    public void showGetGalleryPictureActivity(Uri cUri, OnGetFileListener cListener, View viewSource)
    {
        m_cGetFileListener = cListener;
        m_viewGetFileListenerSource = viewSource;

        Intent cIntent = new Intent(Intent.ACTION_PICK);
        cIntent.setType("image/*");
        startActivityForResult(cIntent, ACTIVITY_GETGALLERYPICTURE);

    }

    protected void onGetFilePickerResult(Intent cData)
    {
        if (m_cGetFileListener != null)
            m_cGetFileListener.onGetFile(cData);
        else if (m_viewGetFileListenerSource != null)
        {
            if (m_viewGetFileListenerSource instanceof AttachmentListControl)
                ((AttachmentListControl)m_viewGetFileListenerSource).addAttachmentFromDocuments(cData);
        }
        else
        {
            Log.d("BaseActivity", "onGetFilePickerResult() no listener");
            saveAttachmentForLater(cData, 3);
        }
    }

    /**
     * Opens a generic file picker to get a file from the user.
     * Does not process the result, just opens the file picker for the user.
     *
     * @param cUri Unused
     * @param cListener The listener that will process the resulting file
     */
    public void showGetFilePickerActivity(Uri cUri, OnGetFileListener cListener, View viewSource)
    {
        m_cGetFileListener = cListener;
        m_viewGetFileListenerSource = viewSource;

        Intent cIntent = new Intent(Intent.ACTION_GET_CONTENT);
        cIntent.setType("*/*");
        cIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // The result arrives under the file picker's own request code.
        startActivityForResult(Intent.createChooser(cIntent, "Select Picture"), ACTIVITY_FILEPICKER);
    }

    /**
     * Pass in an AttachmentListControl, this will then wire up the ability to add GET listeners to the attachment
     * control so we can add attachments.  Currently adding camera, gallery and documents
     */
    public void initializeAttachmentListControl(final AttachmentListControl cAttachmentListControl)
    {
        if (cAttachmentListControl == null)
            return;
        
        // Each handler passes both a listener and the control as source. Because the listener is
        // non-null, it always takes priority over the source-view path in the result handlers.
        cAttachmentListControl.setGetAttachmentListener(new AttachmentListControl.GetAttachmentListener()
        {
            @Override
            public void onGetAttachmentCamera(final AttachmentListControl cControl)
            {
                final String    sPictureFileName = AttachmentListControl.getPictureFileNameForCamera(getContext());
                final Uri       cDestinationUri = Uri.fromFile(new File(sPictureFileName));
                OnGetFileListener cListener = new OnGetFileListener()
                {
                    @Override
                    public void onGetFile(Intent cData)
                    {
                        cControl.addAttachmentFromCamera(cData, sPictureFileName);
                    }
                };

                ((BaseActivity)getContext()).showGetCameraPictureActivity(cDestinationUri, cListener, cControl);
            }
            
            @Override
            public void onGetAttachmentDocument(final AttachmentListControl cControl)
            {
                // A camera file name is built here too, but the file picker ignores its Uri, so
                // this path is never written by the picker.
                final String    sPictureFileName = AttachmentListControl.getPictureFileNameForCamera(getContext());
                final Uri       cDestinationUri = Uri.fromFile(new File(sPictureFileName));
                OnGetFileListener cListener = new OnGetFileListener()
                {
                    @Override
                    public void onGetFile(Intent cData)
                    {
                        cControl.addAttachmentFromDocuments(cData);
                    }
                };

                ((BaseActivity)getContext()).showGetFilePickerActivity(cDestinationUri, cListener, cControl);
            }

            @Override
            public void onGetAttachmentGallery(final AttachmentListControl cControl)
            {
                // As with documents, the gallery picker ignores the Uri, so this name is unused.
                final String    sPictureFileName = AttachmentListControl.getPictureFileNameForCamera(getContext());
                final Uri       cDestinationUri = Uri.fromFile(new File(sPictureFileName));
                OnGetFileListener cListener = new OnGetFileListener()
                {
                    @Override
                    public void onGetFile(Intent cData)
                    {
                        cControl.addAttachmentFromGallery(cData);
                    }
                };

                ((BaseActivity)getContext()).showGetGalleryPictureActivity(cDestinationUri, cListener, cControl);
            }
        });
        
    }

    /**
     * Super simple subroutine which takes iLinkFlags and translates them to linkify arguments<br>
     * @param cTextView TextView to set the auto-links on
     * @param iLinkFlags Example: int iFlags = Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES;
     */
    public static void noteLinksToLinkify(TextView cTextView, int iLinkFlags)
    {
        int iLinkifyArguments = 0;

        // Disable auto-link
        cTextView.setAutoLinkMask(0);

        {
            // Flag bits map as 1 web, 2 email, 8 map and 4 phone. For example, iLinkFlags 5 gives
            // web links from Linkify and phone links from PhoneLinkify.
            if ((iLinkFlags & 1) != 0)
                iLinkifyArguments |= Linkify.WEB_URLS;
            if ((iLinkFlags & 2) != 0)
                iLinkifyArguments |= Linkify.EMAIL_ADDRESSES;
            if ((iLinkFlags & 8) != 0)
                iLinkifyArguments |= Linkify.MAP_ADDRESSES;

            // Linkify runs only when at least one of web, email or map was requested.
            if (iLinkifyArguments != 0)
                Linkify.addLinks(cTextView, iLinkifyArguments);
        }

        // Phone numbers are linked separately
        if ((iLinkFlags & 4) != 0)
            PhoneLinkify.addLinkify(cTextView);
    }

    //Check if we should Prompt user to Rate or Review App
    protected void checkLeaveReviewPrompt()
    {
        if (App.DB == null)
            return;

        //Check if 5 logins has passed
        Calendar cNowCal = Calendar.getInstance();
        // With no stored time, the pref reads 0, which is a different day from today. The first
        // check therefore counts as a new day.
        Calendar cLastReviewCal = Calendar.getInstance();
        long     lLastReviewTime;
        boolean  bShowPrompt = false;
        int      iLogins;

        lLastReviewTime = App.getPrefLong("lastReviewCheck"); //Time of last login check
        cLastReviewCal.setTimeInMillis(lLastReviewTime);

        // Only continue if the prompt is enabled
        if (App.getPrefLong("showLeaveReviewPrompt") == 1)
            bShowPrompt = true;

        if (bShowPrompt == false)
            return;

        // This counts distinct calendar days on which the check ran, not app launches. It is never
        // reset, so once it reaches 5 every later day qualifies.
        iLogins = (int)App.getPrefLong("lastReviewCheckCount");

        //If not same day, then add 1 to review cnt
        if (cLastReviewCal.get(Calendar.YEAR) != cNowCal.get(Calendar.YEAR) ||
            cLastReviewCal.get(Calendar.MONTH) != cNowCal.get(Calendar.MONTH) ||
            cLastReviewCal.get(Calendar.DAY_OF_MONTH) != cNowCal.get(Calendar.DAY_OF_MONTH))
        {
            iLogins++; //New count for this section
            App.setPrefLong("lastReviewCheckCount", iLogins); //Increment count for current window
            App.setPrefLong("lastReviewCheck", cNowCal.getTimeInMillis()); // New time
            App.DB.checkCommitPrefs(true);
        }
        
        if (iLogins >= 5 && bShowPrompt == true) 
        {
            //If been above a window of 1 day (86400000 ms) since last prompt then show prompt again
            long lNow = System.currentTimeMillis();
            long lLastTime = App.getPrefLong("lastReviewPrompt");
            // A lastReviewPrompt of 0 means the prompt has never been shown. Otherwise it waits
            // more than 24 hours: a prompt at 10:00 can show again after 10:00 the next day.
            if (lLastTime == 0 || (lLastTime + (1000L*60L*60L*24L)) < lNow)
            {
                // The time is saved before the dialog is shown. Dismissing it without pressing a
                // button still holds it off for a day.
                App.setPrefLong("lastReviewPrompt", System.currentTimeMillis());
                App.DB.checkCommitPrefs(true);

                AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.leave_review_message);
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Yes and No both switch the prompt off for good and record the version it
                        // was seen on. Yes then opens the store.
                        App.setPrefLong("showLeaveReviewPrompt", 0);
                        App.setPrefLong("lastReviewPromptResult", 1L);
                        App.setPrefLong("lastReviewVersion", Utility.getVersionCode(getContext())); //They have seen this for this version
                        if (App.DB != null)
                            App.DB.checkCommitPrefs(true);
                        Intent cIntentStore = AboutActivity.getAppStoreIntent(getContext());
                        startActivity(cIntentStore);
                    }
                });
                builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        App.setPrefLong("showLeaveReviewPrompt", 0);
                        App.setPrefLong("lastReviewPromptResult", 2L);
                        App.setPrefLong("lastReviewVersion", Utility.getVersionCode(getContext())); //They have seen this for this version
                        if (App.DB != null)
                            App.DB.checkCommitPrefs(true);
                    }
                });
                builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Later leaves the prompt enabled, so it returns once the 24 hour window
                        // has passed.
                        App.setPrefLong("lastReviewPromptResult", 3L);
                        if (App.DB != null)
                            App.DB.checkCommitPrefs(true);
                    }
                });
                builder.show();
            }
        }
    }

    protected void onLeaveReview()
    {
        Intent cIntentNotes = AboutActivity.getAppStoreIntent(getContext());
        startActivity(cIntentNotes);
    }

    protected void showTTSDialog()
    {

        showDialog(DIALOG_TTS);
    }

    //-----------------------------------------------------------------
    //  Category Filters

    /**
     * Get the current category filter.
     * @return The current category filter, "*" for all categories
     */
    protected String getCategoryFilter()
    {
        if (m_sCategoryFilter == null)
            m_sCategoryFilter = "*";
        
        // The localized "all categories" label is stored back as "*". Callers then only need to
        // test for "*".
        if (m_sCategoryFilter.equalsIgnoreCase(getString(R.string.all_categories)))
            m_sCategoryFilter = "*";
        
        return m_sCategoryFilter;
    }

    protected String getFirstCategoryFilter()
    {
        return CL_Tables.Categories.getFirstCategory(getCategoryFilter());
    }

    /**
     * Return a list of categories the user has selected to filter on.
     * @return A split list of categories the user has selected.
     */
    public String[] getCategoryFilters()
    {
        // A filter may name several categories separated by ";".
        return CL_Tables.listToArray(getCategoryFilter(), ";");
    }

    // Categories not in the current filter, "-" (unfiled) included unless it is filtered on
    public String[] getExcludedCategoryFilters()
    {
        // Null, not an empty array, means nothing is excluded.
        if (getCategoryFilter().equalsIgnoreCase("*") == true)
            return null;

        String[] categoryFilters = getCategoryFilters();
        ArrayList<String> categoryFiltersList = new ArrayList<>();
        HashMap<String, Boolean> set = new HashMap<>();
        boolean addUnfiledOfCategories = true;
        // Names are compared in upper case, so "work" in the filter excludes a category named
        // "Work".
        for (String cat : categoryFilters) {
            if (cat.equalsIgnoreCase("-")) {
                addUnfiledOfCategories = false;
            }
            set.put(cat.toUpperCase(), true);
        }

        // m_cCategoryInfoArray must be set whenever the filter is not "*". Only categories with
        // m_iSpecialCode 0 are considered. Example: with categories Work, Home and Personal,
        // filter "Work" gives Home, Personal and "-", while "Work;-" gives Home and Personal.
        for (ClSqlDatabase.CategoryInfo cat : m_cCategoryInfoArray) {
            if (cat.m_iSpecialCode == 0) {
                if (!set.containsKey(cat.m_sName.toUpperCase())) {
                    categoryFiltersList.add(cat.m_sName);
                }
            }
        }
        if (addUnfiledOfCategories) {
            categoryFiltersList.add("-");
        }
        return categoryFiltersList.toArray(new String[categoryFiltersList.size()]);
    }

    protected void onSmsMmsSyncEnd()
    {
        Log.d("BaseActivity", "onSmsMmsSyncEnd()");
        dismissGenericProgress(); //Dismiss the progress
    }

    //---------------------------------------------------------------------
    protected void showPromptToCreateEventOrTask(final HistoryEditActivity.PromptToAddEventTaskCallback cCallback)
    {
        AlertDialog.Builder   cDlgBuilder;

        cDlgBuilder = new AlertDialog.Builder(getContext());
        cDlgBuilder.setTitle(R.string.app_name);
        cDlgBuilder.setMessage(R.string.create_followup);
        cDlgBuilder.setPositiveButton(R.string.Event, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface cDialog, int iId)
            {
                // Event and Task both report 2 to the callback and None reports 0. The follow-up
                // is created before the callback runs.
                onCreateFollowupEvent();
                if (cCallback != null)
                    cCallback.onComplete(2);
            }
        });
        cDlgBuilder.setNeutralButton(R.string.Task, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface cDialog, int iId)
            {
                onCreateFollowupTask();
                if (cCallback != null)
                    cCallback.onComplete(2);
            }
        });
        cDlgBuilder.setNegativeButton(R.string.None, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface cDialog, int iId)
            {
                if (cCallback != null)
                    cCallback.onComplete(0);
            }
        });
        cDlgBuilder.show();
    }

    protected void onCreateFollowup()
    {
        showPromptToCreateEventOrTask(null);
    }

    protected boolean useSpeechRecognition()
    {
        // Both the granted RECORD_AUDIO permission and a non-zero voice commands pref are
        // required.
        boolean bSpeechRecognition = isPermissionEnabled(Manifest.permission.RECORD_AUDIO);

        if (bSpeechRecognition == true && App.getPrefLong(getContext(), "voiceCommandsDejaOffice") == 0)
            bSpeechRecognition = false;

        return bSpeechRecognition;
    }

    // See if we can request or use a specific permission
    protected boolean isPermissionEnabled(String sPermission)
    {
        boolean bEnabled = false;

        // This checks this app's own package, so it reports whether the permission is currently
        // granted.
        if (getPackageManager().checkPermission(sPermission, getPackageName()) == PackageManager.PERMISSION_GRANTED)
            bEnabled = true;

        return bEnabled;
    }

    //Process speech results voice command
    protected boolean onSpeechResults(String sResults)
    {
        boolean bUsed = false;

        if (SpeechRecognition.m_cVoiceHelper != null)
        {
            VoiceCommand voiceCommand = VoiceCommand.parse(sResults);

            // The activity gets first chance at the command. The shared voice helper is tried only
            // if the activity did not use it. An unparsable phrase is never used.
            if (voiceCommand != null)
                bUsed = processVoiceCommand(voiceCommand);

            // Otherwise let the voice helper process it
            if (voiceCommand != null && bUsed == false)
                bUsed = SpeechRecognition.m_cVoiceHelper.processCommand(voiceCommand);

            if (bUsed)
            {
                Log.d("BaseActivity", "onSpeechResults() processCommand(" + sResults + ") successful");
                int iVoiceAction = voiceCommand.getAction();
                // Only action 1 with a successful command triggers onRecordAdded, with the
                // command's record type.
                if (iVoiceAction == 1)
                {
                    int iType = voiceCommand.getType();
                    onRecordAdded(iType);            //To be used by activity to update the data for the list of records for this change
                }
            }
            else
            {
                Log.d("BaseActivity", "onSpeechResults() processCommand(" + sResults + ") failed");
            }
        }
        else
            Log.d("BaseActivity", "onSpeechResults() ignoring, voice helper not allocated");

        return bUsed;
    }

    // Check if speech recognition turned on
    protected void checkAndLaunchSpeechRecognition()
    {
        if (useSpeechRecognition())
        {
            // Progress is cleared before the recognizer is started or handed to this activity.
            showProgress(false);

            SpeechRecognition.SpeechRecognitionListener cSpeechRecognitionListener = new SpeechRecognition.SpeechRecognitionListener(getContext())
                                                     {
                                                        @Override
                                                        public void onVoiceResults(ArrayList<String> asPossibleWords, float[] fConfidences, boolean bFinalResults, String sArguments, long lSettings)
                                                        {
                                                            super.onVoiceResults(asPossibleWords, fConfidences, bFinalResults, sArguments, lSettings);

                                                            // Only the top candidate is passed on. Final results
                                                            // are treated as commands, partial ones only as
                                                            // feedback.
                                                            if (bFinalResults)
                                                            {
                                                                if (asPossibleWords != null && asPossibleWords.size() > 0)
                                                                    BaseActivity.this.onSpeechResults(asPossibleWords.get(0));
                                                            }
                                                            else
                                                            {
                                                                if (asPossibleWords != null && asPossibleWords.size() > 0)
                                                                    BaseActivity.this.onPartialSpeechResults(asPossibleWords.get(0));
                                                            }
                                                        }

                                                         @Override
                                                         public void showProgress(boolean bVisible)
                                                         {
                                                             super.showProgress(bVisible);
                                                             BaseActivity.this.showProgress(bVisible);
                                                         }

                                                         @Override
                                                         public void updateSpeechPoints(int iPoints)
                                                         {
                                                             super.updateSpeechPoints(iPoints);
                                                             BaseActivity.this.onSpeechPoints(iPoints);
                                                         }
                                                    };
            // When not started, any old session is closed before a new one starts. When already
            // running, only the listener is swapped so results reach this activity.
            if (SpeechRecognition.isSpeechRecognitionStarted() == false)
            {
                SpeechRecognition.closeSpeechRecognition();
                SpeechRecognition.startSpeechRecognition(getContext(), cSpeechRecognitionListener);
            }
            else
                SpeechRecognition.setSpeechRecognitionListener(cSpeechRecognitionListener);

            SearchManager cSearchMgr = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
            if (cSearchMgr != null)
            {
                // Closing the system search restarts this check, so recognition resumes and is
                // bound to this activity again.
                cSearchMgr.setOnDismissListener(new SearchManager.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {
                        Log.d("BaseActivity", "Search completed, restarting speech recognition");
                        checkAndLaunchSpeechRecognition();
                    }
                });
            }
        }
        else
        {
            // When speech is turned off, a running recognizer is closed.
            if  (SpeechRecognition.isSpeechRecognitionStarted())
                SpeechRecognition.closeSpeechRecognition();
        }
    }

    protected void onRecordAdded(int iRecordType)
    {
        // An added event needs the calendar to refresh
        if (iRecordType == 2)
            onCalendarRefresh();
    }

    protected void onListening()
    {
        setListening(!isListening());
    }

    protected void setListening(boolean bListen)
    {
        // Does nothing, including the icon update, when recognition was never started.
        if (SpeechRecognition.isSpeechRecognitionStarted())
        {
            if (bListen == false)
                SpeechRecognition.pauseSpeechRecognition();
            else
                SpeechRecognition.resumeSpeechRecognition();

            updateListeningTitlebarIcon(bListen);
        }
    }

    protected void updateListeningTitlebarIcon(boolean bListen)
    {
        LinearLayout cLayoutTitlebar = (LinearLayout)findViewById(R.id.linearLayoutTitle);

        // Layouts use either id spelling for the title bar. With neither present, the icon is not
        // updated.
        if (cLayoutTitlebar == null)
            cLayoutTitlebar = (LinearLayout)findViewById(R.id.LinearLayoutTitle);

        if (cLayoutTitlebar != null)
            TitleBarHelper.setListeningIcon(getContext(), cLayoutTitlebar, bListen);
    }

    // See if currently using speech recognition
    protected boolean isListening()
    {
        // Paused counts as not listening, so onListening on a paused recognizer resumes it.
        return(SpeechRecognition.isSpeechRecognitionStarted() && !SpeechRecognition.isSpeechRecognitionPaused());
    }

	protected void showProgress(boolean bShow) {
        // Does nothing when neither title layout id is present in the current content view, so
        // activities without a title bar can call this safely.
        LinearLayout linearLayoutTitle = (LinearLayout)findViewById(R.id.linearLayoutTitle);
        // Fall back to the alternate title layout id
        if (linearLayoutTitle == null)
            linearLayoutTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);

        if (linearLayoutTitle != null)
            TitleBarHelper.showProgress(getContext(), linearLayoutTitle, bShow);
	}

	/** Return the name of the category with the given special code, or null if not found
	 */
	protected String getCategoryNameBySpecialCode(int iSpecialCode) {
		// Null is returned when App.DB is missing, the cursor is null or no row matches; column 1
		// of the category cursor is read as the name.
		String sName = null;
		if (App.DB != null) {
			Cursor cursor = App.DB.getCategoryBySpecialCode(iSpecialCode);
			if (cursor != null) {
				if (cursor.moveToFirst())
					sName = cursor.getString(1);
				cursor.close();
			}
		}
		return sName;
	}

	/** Return true if the category name stands for all categories
	 */
	protected boolean isCategoryNameAllCategories(String sCategory) {
		// A null name counts as all categories, as do "*" and the localized all-categories label,
		// compared without case.
		boolean bAll = (sCategory == null || sCategory.equalsIgnoreCase("*") || sCategory.equalsIgnoreCase(getString(R.string.all_categories)));
		if (!bAll) {
			// The category with special code 90 also counts as all categories
			String sSpecialName = getCategoryNameBySpecialCode(90);
			// sCategory cannot be null here, since a null name already set bAll.
			if (sSpecialName != null && sCategory.equalsIgnoreCase(sSpecialName))
				return true;
		}
		return bAll;
	}

	/**
	 * Process a voice command.  A close command for this app closes the activity.
	 * @param voiceCommand The voice command that was retrieved 
	 * @return true if the command was handled
	 */
	protected boolean processVoiceCommand(VoiceCommand voiceCommand) {
		// A close command matches when its app is 0, 1 or this activity's own ID; every other
		// command is left unhandled for the caller.
		if (voiceCommand != null && voiceCommand.getAction() == 6 && (voiceCommand.getApp() == 0 || voiceCommand.getApp() == 1 || voiceCommand.getApp() == getVoiceCommandAppID())) {
			onVoiceCommandClose();
			return true;
		}
		
		return false;
	}

	/**
	 * Helper method to be overridden for voice command close event
	 */
	protected void onVoiceCommandClose() {
		finish();
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
    }

	protected boolean isCategoryFilterMultiSelect() {
		// Only the stored value 1 turns multi-select on; any other value means single selection.
		return (App.getPrefLong(getContext(), "categoryFilterMultiSelect") == 1);
	}

	protected boolean isGooglePlayServicesAvailable() {
		return App.isGooglePlayServicesAvailable(getContext());
	}

	/** Allow the caller to supply a list of locations to display on a map in its own activity.
	 * Google Play Services availability determines if we use the native map activity
	 * or a retrieved map image.
	 */
	protected void showMapLocations(ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlaces) {
		if (isGooglePlayServicesAvailable())
			showMapLocationsWithGooglePlay(arrayPlaces);
		else
			showMapLocationsNoGooglePlay(arrayPlaces);
	}

	protected void showMapLocationsWithGooglePlay(ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlaces) {
		Intent intentGoogleMap = new Intent(getContext(), GoogleMapActivity.class);
		Bundle extraLocations = new Bundle();
		Log.d("BaseActivity", "showMapLocationsWithGooglePlay()");
		
		// An empty or null list starts no activity.
		if (arrayPlaces == null || arrayPlaces.size() == 0) {
			Log.d("BaseActivity", "showMapLocationsWithGooglePlay() skipping display, no records in list");
			return;
		}
		
		for (PlacesAutocomplete.PlacesEntry place : arrayPlaces) {
			if (place.DetailLatitude != 0D || place.DetailLongitude != 0D)
				GoogleMapActivity.addLocationToBundle(extraLocations, place.DetailLatitude, place.DetailLongitude, place.DetailName, place.DetailFormattedAddress, place.MapColorHue, place.DetailCompany, place.DetailPhoneNumber, place.DetailPhoneNumberLabel);
		}
		
		intentGoogleMap.putExtra(GoogleMapActivity.EXTRA_LOCATIONS, extraLocations);
		startActivity(intentGoogleMap);
	}

	protected void showMapLocationsNoGooglePlay(ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlaces) {
		DisplayMetrics displayMetrics = App.getDisplayMetrics(getContext());
		
		Log.d("BaseActivity", "showMapLocationsNoGooglePlay()");
		
		if (arrayPlaces == null || arrayPlaces.size() == 0) {
			Log.d("BaseActivity", "showMapLocationsNoGooglePlay() skipping display, no records in list");
			return;
		}
		
		// High-density screens request a half-size image at scale 2, so a 1080x1920 display at
		// density 3 asks for 540x960.
		int iScale = (displayMetrics.density >= 1.5 ? 2 : 1);
		int iHeight = displayMetrics.heightPixels / iScale;
		int iWidth = displayMetrics.widthPixels / iScale;
		if (arrayPlaces != null) {
			if (arrayPlaces.size() > 0) {
				// Generic progress
				final ArrayList<PlacesAutocomplete.PlacesEntry>  afinal_arrayPlaces = arrayPlaces; 
				showGenericProgress(getString(R.string.retrieving_data), -1);

				PlacesAutocomplete.getMap(arrayPlaces, iWidth, iHeight, iScale, 0, new Inet.InetCallback() {
					@Override
					public void onComplete(final byte abData[]) {
						// The result is posted through m_handler so the progress dismissal and the
						// image activity run on the handler's thread; m_handler must be non-null
						// by the time the map data arrives.
						m_handler.post(new Runnable() {
							@Override
							public void run() {
								if (abData != null)
									Log.d("BaseActivity", "getMap() retrieved " + abData.length + " bytes");
								else
									Log.d("BaseActivity", "getMap() failed");

								dismissGenericProgress();

								if (abData != null)
									showImageActivity(abData, getImageLabelsFromPlacesEntries(afinal_arrayPlaces));
								else
									DejaLink.toastMessage(getContext(), getString(R.string.failed_to_retrieve_map));
							}
						});
					}
				});
			}
		}
	}

	/*
	 * This method will build the JSON information that states the details of each location on the map.
	 */
	private JSONArray getImageLabelsFromPlacesEntries(ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlaces) {
		if (arrayPlaces == null || arrayPlaces.size() == 0)
			return null;

		JSONArray response = new JSONArray();

		for (PlacesAutocomplete.PlacesEntry placesEntry : arrayPlaces) {
			response.put(ImageActivity.createLabel(placesEntry.MapLabel, placesEntry.DetailName, PlacesAutocomplete.PlacesEntry.getColorRGB(placesEntry.MapColor)));
		}

		return response;
	}

	public interface FillLocationCallback {
		public void onComplete(boolean bDidAllRecords);
		public boolean onProgress(int iCurrent, int iTotal);  // Return true to continue or false to cancel
    }

	public interface CheckAndPromptForLocationFillCallback {
		public Cursor getCursor(int iCursor);
		public int getCursorCount();
		public void fillLocationInfo(FillLocationCallback callback);
		public ArrayList<GenericOptionList.GenericOption> getOptions();  // Can return null to skip the selection dialog
		public void onShowMap(long lSelectionID);
    }

	/** Allow the caller to fill in location data for contacts.
	 * @param callback
	 * @return true if the user was prompted to fill in location info.  False if GPS is disabled,
	 * the current location is unknown or there are no records to fill in.
	 */
	protected boolean checkAndPromptForLocationInfo(final CheckAndPromptForLocationFillCallback callback) {
		if (callback == null)
			return false;
		
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The current location is read before the GPS check, but only used once GPS is known to be
		// enabled.
		GpsHelper.GpsLocation gpsLocation = GpsHelper.getCurrentLocation(getContext());
		if (locationManager == null || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
			Log.d("BaseActivity", "checkAndPromptForLocationInfo() failed, GPS is disabled");

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.error_gps_disabled);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
					startActivity(intent);  
				}
			});
			builder.setNegativeButton(R.string.Cancel, null);
			builder.show();

			// Returns false even though a dialog was shown; the caller gets true only for the fill
			// prompt.
			return false;
		}
		
		if (gpsLocation == null) {
			Log.d("BaseActivity", "checkAndPromptForLocationInfo() current GPS location is unknown");
			Toast.makeText(getContext(), getString(R.string.error_current_gps_location_unknown), Toast.LENGTH_LONG).show();
			return false;
		}
		
		// Find out how many records our cursor has
		int iCursorCount = 0;
		int iCursors = callback.getCursorCount();
		
		for (int iLoop = 0; iLoop < iCursors; iLoop++) {
			// This method closes every cursor it gets, so getCursor must hand out a new cursor on
			// each call.
			Cursor cursor = callback.getCursor(iLoop);
			if (cursor == null)
				continue;
			
			iCursorCount += cursor.getCount();
			cursor.close();
		}
		
		boolean bPrompted = false;
		
		// If we don't have any records to update than don't tell the user that we do.
		if (iCursorCount > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.app_name);
			builder.setMessage(Utility.getString(getString(R.string.prompt_for_location_retrieval_records), Integer.toString(iCursorCount)));
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startFillLocationInfo(callback);
				}
			});
	
			builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Skip filling in locations and go straight to the map options
					showDialogOnShowMapOptions(callback); 
				}
			});
			builder.show();
			bPrompted = true;
		}
		else {
			// With no records to fill, the map options still appear, but the method reports that
			// no prompt was made.
			showDialogOnShowMapOptions(callback);
		}
		
		return bPrompted;
	}

	private void showDialogOnShowMapOptions(final CheckAndPromptForLocationFillCallback callback) {
		ArrayList<GenericOptionList.GenericOption> arrayOptions = null;

		if (callback == null)
			return;

		// Let the caller provide some custom options
		if (callback != null)
			arrayOptions = callback.getOptions();

		// A null or empty option list skips the dialog and shows the map with selection ID 0.
		if (arrayOptions != null && arrayOptions.size() > 0) {
			showGenericSelection(arrayOptions, null, false, new SelectionDlgCallback() {
				@Override
				public void onResult(ArrayList<Object> arraySelections, boolean abCheckBoxes[], int iWhere) {
					if (arraySelections != null && arraySelections.size() > 0) {
						// Only the first selection is used.
						GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arraySelections.get(0);
						if (callback != null)
							callback.onShowMap(option.m_lID);
					}
				}

				@Override
				public void onCancel() {
				}
			});
		}
		else if (callback != null)
			callback.onShowMap(0);
	}

	private void startFillLocationInfo(final CheckAndPromptForLocationFillCallback callback) {
		if (callback == null)
			return;
		
		// onProgress and onComplete are called from the worker thread started below, so all UI
		// updates go through runOnUiThread.
		class MyFillLocationCallback implements FillLocationCallback {
			public boolean m_bContinue = true;
			public int m_iLastPercent = 0;
			
			@Override
			public boolean onProgress(final int iCurrent, final int iTotal) {
				// Zero total gives 0 instead of dividing by zero; 3 of 8 records gives 300 / 8 =
				// 37 percent.
				int iPercent = (iTotal > 0 ? iCurrent * 100 / iTotal : 0);
				final int iDisplayPercent = iPercent;

				runOnUiThread(new Runnable() {
					public void run() {
						updateGenericProgress(Utility.getString(getString(R.string.retrieving_record_locations), Integer.toString(iCurrent), Integer.toString(iTotal)), iDisplayPercent);
					}
				});
					
				m_iLastPercent = iPercent;
				// Cancelling only clears this flag, so the fill stops at its next progress report
				// rather than at once.
				return m_bContinue;
			}
			
			@Override
			public void onComplete(final boolean bDidAllRecords) {
				dismissGenericProgress();

				Log.d("BaseActivity", "startFillLocationInfo() onComplete(" + bDidAllRecords + ")");
				
				runOnUiThread(new Runnable() {
					public void run() {
						showDialogOnShowMapOptions(callback);
					}
				});
			}
		}
		
		final MyFillLocationCallback fillLocationCallback = new MyFillLocationCallback();
		// The progress dialog is shown before the thread starts so the first progress update has a
		// dialog to change.
		showGenericProgress(getString(R.string.retrieving_data), 0, new ProgressCancelCallback() {
			@Override
			public void onCancel() {
				Log.d("BaseActivity", "startFillLocationInfo() Canceling...");
				fillLocationCallback.m_bContinue = false; 
				
				runOnUiThread(new Runnable() {
					public void run() {
						// Keeps the last percent so the bar does not jump while the cancel takes
						// effect.
						updateGenericProgress(getString(R.string.canceling), fillLocationCallback.m_iLastPercent);
					}
				});
			}
		});
		
		new Thread() {
			public void run() {
				if (callback != null)
					callback.fillLocationInfo(fillLocationCallback);
			}
		}.start();
	}

	public interface TimeZoneSelectionDialogCallback {
		public void onSelected(TimeZone timeZone);
    }

	/** Allow the caller to prompt the user with a dialog containing the time zone information.
	 * @param sExistingID
	 * @param callback
	 */
	protected void showTimeZoneSelectionDialog(final String sExistingID, final TimeZoneSelectionDialogCallback callback) {
		DialogTimeZoneSelection dialogTZ = new DialogTimeZoneSelection(getContext());
		
		// A null or empty ID preselects the device's default time zone.
		if (sExistingID == null || sExistingID.length() == 0)
			dialogTZ.setTimeZone(TimeZone.getDefault().getID());
		else
			dialogTZ.setTimeZone(sExistingID);
		
		dialogTZ.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (callback != null) {
					DialogTimeZoneSelection dialogTZ = (DialogTimeZoneSelection)dialog;
					// Both a cancelled dialog and an empty ID report null, so callbacks must
					// accept a null time zone. An unknown ID is turned into GMT by
					// TimeZone.getTimeZone.
					if (dialogTZ.getResult()) {
						String sID = dialogTZ.getTimeZone();
						if (sID == null || sID.length() == 0)
							callback.onSelected(null);
						else {
							TimeZone timeZone = TimeZone.getTimeZone(sID);
							callback.onSelected(timeZone);
						}
					}
					else
						callback.onSelected(null);
				}
			}
		});
		
		dialogTZ.show();
	}

	protected void verifyWifiSyncIP() {
		long lNow = System.currentTimeMillis();
		
		// The check time is shared by all activities
		if (nextVerifyWifiSyncIPCheck > lNow) {
			return;
		}
		
		// The next check time is set before the sync type is tested, so a skipped or negative
		// check still waits the full 900,000 ms before running again.
		nextVerifyWifiSyncIPCheck = lNow + (1000 * 60 * 15);  // 15 minutes
	
		// When unset, syncType is read as 8, so only a stored value of 3 can send the broadcast.
		if (App.getPrefLong(getContext(), "syncType", 8) == 3 && WifiSync.isWifiIPDifferent(getContext())) {
			Log.d("BaseActivity", "Wifi IP address changed, sending verifyip broadcast");
			WifiSync.sendBroadcastVerifyIP(getContext());
		}
	}

	// Apply the view styles and, if enabled, the monospace note font.
	protected void updateNoteFontSize(View view) {
		// Views other than TextView are left unchanged.
		if (view instanceof TextView) {
			Utility.changeViewAppearance(getContext(), view, getViewStyle(), getViewStyleBold(), null, getViewStyleLarge(), getViewStyleSmall(), getViewStyleLargeBold(), getViewStyleSmallBold(), getViewStyleVerySmall(), getViewStyleVerySmallBold(), getViewStyleMedium(), getViewStyleMediumBold());
			if (App.getPrefLong(getContext(), "noteMonospaceFont") == 1) {
				Typeface typeFace = getFont(getContext(), 2, false);
				((TextView)view).setTypeface(typeFace, Typeface.NORMAL);
				
				if (view instanceof EditText) {
					// Three density-independent pixels, e.g. 6 px at density 2.
					int iPadding = (int)(3 * App.getDisplayMetrics(getContext()).density);
					ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
					EditText editText = ((EditText)view);

					shapeDrawable.setPadding(iPadding, iPadding, iPadding, iPadding);
					// A fully transparent fill replaces the default edit background while keeping
					// the padding.
					shapeDrawable.getPaint().setColor(Color.argb(0, 0, 0, 0));
					// Stops the full-screen extract editor so the monospace font stays visible
					// while typing.
					editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					editText.setBackgroundDrawable(shapeDrawable);
				}
			}			
		}
	}

	protected int calculateThemeID() {
		int iThemeID = App.loadTheme(getContext(), m_cThemeClass, m_iThemeMiscFlag);
		
		// The card theme is derived from the loaded theme and replaces it only when useCardTheme()
		// returns true.
		if (useCardTheme())
			iThemeID = getCardTheme(iThemeID);

		return iThemeID;
	}

	/*
	 * This method will show a part to allow the user to select the e-mail address they want to send the e-mail to.
	 * This will choose between the 3 e-mail fields.
	 */
	protected void onSendEmailToContact(long lContactID) {
		ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
		String sEmailAddress;
		Cursor cursor;
		Log.d("BaseActivity", "onSendEmailToContact()");
		
		if (App.DB == null)
			return;
		
		cursor = App.DB.getContact(lContactID);
		String sEmailAddresses = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {		
				// Checks the three e-mail slots in order; the option ID is the slot number 1 to 3.
				for (int iLoop = 1; iLoop <= 3; iLoop++) {
					sEmailAddress = cursor.getString(CL_Tables.ClxContacts.getEmailValueCol(iLoop));
					if (sEmailAddress != null && sEmailAddress.length() > 0) {
						String sTitle = getString(R.string.label_contact_email);
						GenericOptionList.GenericOption option = new GenericOptionList.GenericOption(iLoop, sTitle);
						option.m_sSelection = sEmailAddress;
						option.m_iIconID = R.drawable.menu_email;
						arrayOptions.add(option);
					}
				}
				
				// ';' separated contact IDs used when this contact has no e-mail addresses
				sEmailAddresses = cursor.getString(134);
			}

			cursor.close();
		}
		
		// A single address sends straight away without asking the user.
		if (arrayOptions.size() == 1) {
			Intent intentEmail = new Intent(android.content.Intent.ACTION_SEND);  
			String sAddresses[] = new String[1];
			sAddresses[0] = arrayOptions.get(0).m_sSelection;
			intentEmail.putExtra(android.content.Intent.EXTRA_EMAIL, sAddresses);  
			intentEmail.setType("text/csv");
			startActivity(intentEmail);  
		}
		else if (arrayOptions.size() > 1) {
			showGenericSelection(arrayOptions, 0, false, new SelectionDlgCallback() {
				@Override
				public void onResult(ArrayList<Object> arraySelections, boolean abCheckBoxes[], int iWhere) {
					if (arraySelections == null || arraySelections.size() < 1)
						return;
					
					GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arraySelections.get(0);
					if (option != null) {
						Intent intentEmail = new Intent(android.content.Intent.ACTION_SEND);  
						String sAddresses[] = new String[1];
						sAddresses[0] = option.m_sSelection;
						intentEmail.putExtra(android.content.Intent.EXTRA_EMAIL, sAddresses);  
						intentEmail.setType("text/csv");
						startActivity(intentEmail);  
					}
				}
				
				@Override
				public void onCancel() {
				}
			});
		}
		else if (arrayOptions.size() == 0 && sEmailAddresses != null && sEmailAddresses.length() > 0) {
			onEmailMultipleContacts(Utility.splitString(sEmailAddresses, ";"));
		}
	}

	/** Send an e-mail to every contact with an e-mail address in the list
	 * @param alContactIDs
	 */
	protected void onEmailMultipleContacts(Long alContactIDs[]) {
		if (alContactIDs == null || alContactIDs.length == 0)
			return;
		
		long lContactIDs[] = new long[alContactIDs.length];
		for (int iIndex = 0; iIndex < lContactIDs.length; iIndex++) {
			// Every element must be non-null; unboxing a null Long throws NullPointerException.
			lContactIDs[iIndex] = (long)alContactIDs[iIndex];
		}
		
		onEmailMultipleContacts(lContactIDs);
	}

	/** Send an e-mail to every contact with an e-mail address in the list
	 * @param alContactIDs
	 */
	protected void onEmailMultipleContacts(String alContactIDs[]) {
		if (alContactIDs == null || alContactIDs.length == 0)
			return;
		
		long lContactIDs[] = new long[alContactIDs.length];
		for (int iIndex = 0; iIndex < lContactIDs.length; iIndex++) {
			// Every entry must parse as a long; a non-numeric entry throws NumberFormatException
			// and nothing is sent.
			lContactIDs[iIndex] = Long.parseLong(alContactIDs[iIndex]);
		}
		
		onEmailMultipleContacts(lContactIDs);
	}

	/** Send an e-mail to every contact with an e-mail address in the list
	 * @param alContactIDs
	 */
	protected void onEmailMultipleContacts(long alContactIDs[]) {
		if (App.DB == null)
			return;
		
		if (alContactIDs == null || alContactIDs.length == 0)
			return;
		
		ArrayList<String> arrayEmailAddresses = new ArrayList<String>();

		// Each contact gives at most its first non-empty address; contacts with none are skipped
		// and repeated addresses are kept.
		for (long lContactID : alContactIDs) {
			Cursor cursor = App.DB.getContact(lContactID);
			String sEmailAddress;
			if (cursor != null) {
				if (cursor.moveToFirst()) {		
					for (int iLoop = 1; iLoop <= 3; iLoop++) {
						sEmailAddress = cursor.getString(CL_Tables.ClxContacts.getEmailValueCol(iLoop));
						if (sEmailAddress != null && sEmailAddress.length() > 0) {
							arrayEmailAddresses.add(sEmailAddress);
							break;  // Pick the first e-mail address and move to next contact
						}
					}
				}

				cursor.close();
			}
		}
		
		// No intent is started when none of the contacts has an address.
		if (arrayEmailAddresses.size() > 0) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);  
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, arrayEmailAddresses.toArray(new String[arrayEmailAddresses.size()]));  
			intent.setType("text/csv");
			startActivity(intent);  
		}
	}

	/*
	 * This method will show a part to allow the user to select the SMS number they want to send the message to.
	 * This will choose between the 10 phone fields.
	 */
	protected void onSendSMSToContact(long lContactID) {
		ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
		Log.d("BaseActivity", "onSendSMSToContact()");
		
		if (App.DB == null)
			return;
		
		String sSelection;
		Cursor cursor = App.DB.getContact(lContactID);
		String sPhoneNumbers = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Checks the ten phone slots in order; the option ID is the slot number 1 to 10.
				for (int iLoop = 1; iLoop <= 10; iLoop++) {
					sSelection = cursor.getString(CL_Tables.ClxContacts.getPhoneValueCol(iLoop));
					
					// Get the label that's on the phone record
					int iLabel = cursor.getInt(CL_Tables.ClxContacts.getPhoneLabelCol(iLoop));
					String sCustomLabel = cursor.getString(CL_Tables.ClxContacts.getPhoneCustomLabelCol(iLoop));
					if (sSelection != null && sSelection.length() > 0) {
						String sTitle = ContactViewActivity.getPhoneLabel(iLabel, sCustomLabel, getContext());
						GenericOptionList.GenericOption option = new GenericOptionList.GenericOption(iLoop, sTitle);
						option.m_sSelection = sSelection;
						option.m_iIconID = R.drawable.contact_sms;
						arrayOptions.add(option);
					}
				}
				
				// ';' separated contact IDs used when this contact has no phone numbers
				sPhoneNumbers = cursor.getString(134);
			}

			cursor.close();
		}
		
		// A single number opens the SMS app directly without asking the user.
		if (arrayOptions.size() == 1) {
			DejaLink.launchSMS(getContext(), arrayOptions.get(0).m_sSelection);
		}
		else if (arrayOptions.size() > 1) {
			showGenericSelection(arrayOptions, 0, false, new SelectionDlgCallback() {
				@Override
				public void onResult(ArrayList<Object> arraySelections, boolean abCheckBoxes[], int iWhere) {
					if (arraySelections == null || arraySelections.size() < 1)
						return;
					
					GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arraySelections.get(0);
					if (option != null)
						DejaLink.launchSMS(getContext(), option.m_sSelection);
				}
				
				@Override
				public void onCancel() {
				}
			});
		}
		else if (arrayOptions.size() == 0 && sPhoneNumbers != null && sPhoneNumbers.length() > 0) {
			onSMSMultipleContacts(Utility.splitString(sPhoneNumbers, ";"));
		}
	}

	/** Send SMS to multiple contacts
	 * @param alContactIDs
	 */
	protected void onSMSMultipleContacts(Long alContactIDs[]) {
		if (alContactIDs == null || alContactIDs.length == 0)
			return;
		
		long lContactIDs[] = new long[alContactIDs.length];
		for (int iIndex = 0; iIndex < lContactIDs.length; iIndex++) {
			// Every element must be non-null; unboxing a null Long throws NullPointerException.
			lContactIDs[iIndex] = (long)alContactIDs[iIndex];
		}
		
		onSMSMultipleContacts(lContactIDs);
	}

    /**
     * Every id must parse as a long; one bad entry throws before any SMS is launched.
     */
    protected void onSMSMultipleContacts(String[] contactIds)
    {
    	long[]          ids;
    	int             nNum;
    	int             nCount = 0;
    	
    	if (contactIds == null || contactIds.length == 0)
    		return;
    	
    	nCount = contactIds.length;
    	ids = new long[nCount];
    	for(nNum = 0; nNum < nCount; nNum++)
    		ids[nNum] = Long.parseLong(contactIds[nNum]);
    	
    	onSMSMultipleContacts(ids);
    }

	/**
	 * Contacts without a usable number are skipped. An SMS is launched only if at least one number
	 * was found, with the numbers joined by ";".
	 */
	protected void onSMSMultipleContacts(long[] contactIds)
	{
		Cursor           cursor;
		ArrayList<String> listNumbers;
		String            strNumber;
		String            strNumberPreferred;
		String            strNumberDefault;
		int               nNum;
		int               nType;
		
		if(App.DB == null)
    		return;
		
    	if(contactIds == null || contactIds.length == 0)
    		return;
    	
		listNumbers = new ArrayList<String>();
		for(long contactId : contactIds)
		{
			cursor = App.DB.getContact(contactId);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					strNumberPreferred = null;
					strNumberDefault   = null;
					// Use the first number with label type 2, otherwise the first non-empty number
					for(nNum = 1; nNum <= 10; nNum++)
					{
						strNumber = cursor.getString(CL_Tables.ClxContacts.getPhoneValueCol(nNum));
						if(strNumber == null || strNumber.length() <= 0)
							continue;
						
						nType = cursor.getInt(CL_Tables.ClxContacts.getPhoneLabelCol(nNum));
						if(cursor.getInt(CL_Tables.ClxContacts.getPhoneLabelCol(nNum)) == 2 && strNumber != null && strNumber.length() > 0)
						{
							strNumberPreferred = strNumber;
							break;
						}
						
						if(strNumberDefault == null && strNumber != null && strNumber.length() > 0)
							strNumberDefault = strNumber;
					}
					
					// A preferred number wins over the first non-empty one; the contact adds
					// nothing if both are missing.
					if(strNumberPreferred != null && strNumberPreferred.length() > 0)
						listNumbers.add(strNumberPreferred);				
					else if(strNumberDefault != null && strNumberDefault.length() > 0)
						listNumbers.add(strNumberDefault);
				}
				
				cursor.close();
			}
		}
		
		if (listNumbers.size() > 0)
			DejaLink.launchSMS(getContext(), Utility.ArrayListToString(listNumbers, ";"));
	}

	/**
	 * When the split yields no categories, one colour for the empty category is still added, so
	 * the view never stays blank.
	 */
	protected void fillCategoryLineView(CategoryLineView categoryMulti, String strCategories)
	{
	    ArrayList<String> listCategories;
	    int               nColor;
	    
	    listCategories = Utility.splitStringArrayList(strCategories, ";");
	    for(String strCategory : listCategories)
	    {
	    	nColor = getCategoryColor(strCategory);
	        categoryMulti.addColor(nColor);
	    }

	    if(listCategories.size() == 0)
	    {
	    	nColor = getCategoryColor("");
	        categoryMulti.addColor(nColor);
    	}

	}

    /**
     * This acts only on a real change. Leaving multi-select mode discards the current selection.
     */
    protected void enableMultiSelectMode(boolean bEnable)
    {
    	if(m_bMultiSelectMode != bEnable)
    	{
    		m_bMultiSelectMode = bEnable;
    		redrawListView();
    		if(bEnable == false)
    			m_mapListSelected = null;
    	}
    }

    /**
     * For a SimpleCursorTreeAdapter the key comes from the child cursor. Other adapters use a
     * "group-child" string, such as "2-5" for group 2, child 5. Selection add, remove and lookup
     * must all build keys through this method so they match.
     */
    protected Object getMultiSelectPosition(int groupPosition, int childPosition)
    {
        SimpleCursorTreeAdapter adapter;
        Cursor                cursor;

    	if(getExpandableListAdapter() instanceof SimpleCursorTreeAdapter)
    	{
    		adapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
    		
            cursor = null;
            if(adapter != null)
            	cursor = adapter.getChild(groupPosition, childPosition);
    		
            return getMultiSelectPosition(cursor);
    	}
    	else
    		return Integer.toString(groupPosition) + "-" + Integer.toString(childPosition);
	}

    protected Object getMultiSelectId(int groupPosition, int childPosition)
    {
        SimpleCursorTreeAdapter adapter;
        Cursor                cursor;

    	if(getExpandableListAdapter() instanceof SimpleCursorTreeAdapter)
    	{
    		adapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
    		
            cursor = null;
            if(adapter != null)
            	cursor = adapter.getChild(groupPosition, childPosition);
    		
            return getMultiSelectId(cursor);
    	}
    	else
    		return Integer.toString(groupPosition) + "-" + Integer.toString(childPosition);
	}

    /**
     * By default this is the cursor's row position as a string. Subclasses can override it to
     * return a record id, which becomes the value passed to the multi-select actions.
     */
    protected Object getMultiSelectId(Cursor cursor)
    {
    	return Integer.toString(cursor.getPosition());
	}

    protected Object getMultiSelectPosition(Cursor cursor)
    {
    	return Integer.toString(cursor.getPosition());
	}

    /**
     * The businessCardID argument is not stored; the value comes from getMultiSelectId. The list
     * is redrawn even when multi-select mode is off.
     */
    protected void onListItemSelect(int groupPosition, int childPosition, long businessCardID)
    {
    	if(isMultiSelectMode())
    	{
    		if(m_mapListSelected == null)
    			m_mapListSelected = new HashMap<Object, Object>();
    		
    		if(isListItemSelected(groupPosition, childPosition))
    			m_mapListSelected.remove(getMultiSelectPosition(groupPosition, childPosition));
    		else
    			m_mapListSelected.put(getMultiSelectPosition(groupPosition, childPosition), getMultiSelectId(groupPosition, childPosition));
    	}

    	redrawListView();
    }

    /**
     * The flat form keys by Integer position and stores businessCardID. Its keys therefore never
     * match the String keys used by the grouped form.
     */
    protected void onListItemSelect(int position, long businessCardID)
    {
    	if(isMultiSelectMode())
    	{
    		if(m_mapListSelected == null)
    			m_mapListSelected = new HashMap<Object, Object>();
    		
    		if(isListItemSelected(position))
    			m_mapListSelected.remove(position);
    		else
    			m_mapListSelected.put(position, businessCardID);

    		redrawListView();
    	}
    }

    protected boolean isListItemSelected(int position)
    {
    	if(m_mapListSelected != null && m_mapListSelected.containsKey(position))
    		return true;
    	
    	return false;
    }

    protected boolean isListItemSelected(int groupPosition, int childPosition)
    {
    	if(m_mapListSelected != null && m_mapListSelected.containsKey(getMultiSelectPosition(groupPosition, childPosition)))
    		return true;
    	
    	return false;
    }

    protected boolean isListItemSelected(Cursor cursor)
    {
    	if(m_mapListSelected != null && m_mapListSelected.containsKey(getMultiSelectPosition(cursor)))
    		return true;
    	
    	return false;
	}

    /**
     * Both the flat and the expandable adapter are notified when present; other adapter types are
     * left alone.
     */
    protected void redrawListView()
    {
    	ListAdapter           listAdapter = getListAdapter();
    	ExpandableListAdapter expListAdapter = getExpandableListAdapter();
		
    	if(listAdapter != null)
    	{
    		if(listAdapter instanceof SimpleCursorAdapter)
    			((SimpleCursorAdapter)listAdapter).notifyDataSetChanged();
    		else if(listAdapter instanceof BaseAdapter)
    			((BaseAdapter)listAdapter).notifyDataSetChanged();
    	}
    	
    	if(expListAdapter != null)
    	{
    		if(expListAdapter instanceof SimpleCursorTreeAdapter)
    			((SimpleCursorTreeAdapter)expListAdapter).notifyDataSetChanged();
    		else if(expListAdapter instanceof BaseExpandableListAdapter)
    			((BaseExpandableListAdapter)expListAdapter).notifyDataSetChanged();
    	}
    }

    /**
     * Options MULTISELECT_ADD_CATEGORY and MULTISELECT_SET_CATEGORY both add a category. The option number is kept in
     * m_iMultiSelectOptionAddCategory so onAddCategory can tell them apart. Unknown IDs are
     * ignored.
     */
    protected void onMultiSelectMenuOption(long lMenuID, ArrayList<Object> arrayRecordIds)
    {
    	switch((int)lMenuID)
    	{
    	case MULTISELECT_DELETE: // Delete 
    		onMultiSelectDelete(arrayRecordIds);
    		break;
    		
    	case MULTISELECT_ADD_CATEGORY: // Add To Category
    		onMultiSelectAddCategory(arrayRecordIds, MULTISELECT_ADD_CATEGORY);
    		break;

    	case MULTISELECT_SET_CATEGORY:
    		onMultiSelectAddCategory(arrayRecordIds, MULTISELECT_SET_CATEGORY);
    		break;
    	}
    }

    /**
     * Values come back in HashMap iteration order, not selection order. With nothing selected the
     * result is an empty list, never null.
     */
    protected ArrayList<Object> getMultiSelectRecordIds()
    {
    	ArrayList<Object> arrayRecordIds;
    	
    	arrayRecordIds = new ArrayList<Object>();
    	
    	if(m_mapListSelected != null && m_mapListSelected.size() > 0)
    	{
    		for(Map.Entry<Object, Object> entry : m_mapListSelected.entrySet())
    			arrayRecordIds.add(entry.getValue());
    	}
    	
    	return arrayRecordIds;
    }

    /**
     * Only the first selected option is used. Record ids are gathered when the choice is made, not
     * when the menu opens.
     */
    protected void showMultiSelectMenu()
    {
    	GenericOptionList.GenericOption[] arrayOptions;
    	
    	arrayOptions = getMultiSelectMenuOptions();
    	if(arrayOptions != null && arrayOptions.length > 0)
    	{
    		showGenericSelection(arrayOptions, -1, false, new SelectionDlgCallback() {
				@Override
				public void onCancel() 
				{

				}

				@Override
				public void onResult(ArrayList<Object> listSelected,boolean[] bMarked, int iID) 
				{
					GenericOptionList.GenericOption selectedOption;
					
					if(listSelected != null && listSelected.size() > 0)
					{
						selectedOption = (GenericOptionList.GenericOption)listSelected.get(0);
						if(selectedOption != null)
							onMultiSelectMenuOption(selectedOption.m_lID, getMultiSelectRecordIds());
					}
				}
    		});
    	}
    }

    /**
     * Title bar ID TITLEBAR_MORE opens the multi-select menu only in multi-select mode. Otherwise false is
     * returned so the caller handles it.
     */
    @Override
    public boolean onTitleBar(int iID) 
    {
    	switch(iID)
    	{
		case TitleBarHelper.TITLEBAR_MORE:
			if(isMultiSelectMode())
			{
	    		showMultiSelectMenu();
				return true;
			}
			break;
    	}
    	
		return false;
    }

    /**
     * A single record is deleted without confirmation, and only if its id is a Long. Two or more
     * records ask first, showing the count.
     */
    protected void onMultiSelectDelete(ArrayList<Object> arrayRecordIds)
    {
    	Log.d("BaseActivity", "onMultiSelectDelete()");
    	
    	if(arrayRecordIds == null || arrayRecordIds.size() == 0)
    		return;

    	if(arrayRecordIds.size() == 1)
    	{
    		if(arrayRecordIds.get(0) instanceof Long)
    			onDelete(((Long)arrayRecordIds.get(0)).longValue());
    	}
    	else
    	{
    	    AlertDialog.Builder alert_box = new AlertDialog.Builder(getContext());
    	    alert_box.setTitle(R.string.app_name);
    	    alert_box.setMessage(Utility.getString(getString(R.string.delete_records_confirmation), Integer.toString(arrayRecordIds.size())));
    	    alert_box.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int whichButton) 
    	        {
    	        	onMultiSelectDeleteConfirmed(arrayRecordIds);
    	        }
    	    });
    	    alert_box.setNegativeButton(R.string.No, null);
    	    alert_box.show();
    	}
    }

    protected void onMultiSelectAddCategory(ArrayList<Object> arrayRecordIds, int iCategoryMenuOption)
    {
    	Log.d("BaseActivity", "onMultiSelectAddCategory()");

    	m_iMultiSelectOptionAddCategory = iCategoryMenuOption;
    	onAddCategory();
    }

    /**
     * Long, Integer and numeric String entries are converted and any other type is dropped. A
     * non-numeric String throws NumberFormatException.
     */
    protected ArrayList<Long> arrayObjectToLong(ArrayList<Object> arrayObject)
    {
    	ArrayList<Long> arrayLong;
    	
    	arrayLong = new ArrayList<Long>();
    	
    	for(Object object : arrayObject)
    	{
    		if(object instanceof Long)
    			arrayLong.add((Long)object);
    		else if(object instanceof Integer)
    			arrayLong.add((long)((Integer)object).intValue());
    		else if(object instanceof String)
    			arrayLong.add(Long.parseLong((String)object));
    	}
    	
    	return arrayLong;
    }

    /**
     * A sync running in any service asks for confirmation before exiting; otherwise the exit goes
     * straight through.
     */
    protected void onExit()
    {
    	boolean bSyncIsRunning = false;
    	boolean bUSBSyncIsRunning = isUSBSyncing();
    	boolean bLocalWifiSyncIsRunning = false;
    	boolean bWirelessIsRunning = false;
    	boolean bServerWifiSyncIsRunning = false;
    	boolean bAndroidSyncIsRunning = false;
    	
		if ((WifiSyncService.Instance != null) && WifiSyncService.Instance.isSyncing())
			bLocalWifiSyncIsRunning = true;

		if ((WirelessSyncService.Instance != null) && WirelessSyncService.Instance.isSyncing())
			bWirelessIsRunning = true;
		
		if (AndroidSyncService.Instance != null && AndroidSyncService.Instance.isSyncing())
			bAndroidSyncIsRunning = true;

		if(bUSBSyncIsRunning == true ||
    	   bLocalWifiSyncIsRunning == true ||
    	   bWirelessIsRunning == true || 
    	   bServerWifiSyncIsRunning == true ||
    	   bAndroidSyncIsRunning == true)
    		bSyncIsRunning = true;
    	
    	if(bSyncIsRunning)
    	{
    		Log.d("BaseActivity", "onExit() - Sync is running");
    		
    	    AlertDialog.Builder alert_box = new AlertDialog.Builder(getContext());
    	    alert_box.setTitle(R.string.app_name);
    	    alert_box.setMessage(R.string.confirm_exit_syncing);
    	    alert_box.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int whichButton) 
    	        {
    	        	onExitConfirmed();
    	        }
    	    });
    	    alert_box.setNegativeButton(R.string.Cancel, null);
    	    alert_box.show();
    	}
    	else
    	{
    		Log.d("BaseActivity", "onExit() - Sync is not running");
    		onExitConfirmed();
    	}
    }

    /**
     * Order matters: sync services are stopped first, then alarms and internal events are rebuilt
     * from App.DB, and only then is the database closed. An exception skips the rest of the
     * cleanup, but the activity is still moved to the back and finished.
     */
    protected void onExitConfirmed()
    {
    	Log.d("BaseActivity", "onExitConfirmed()");
		try
		{
			DejaLink.stopWifiService(false, getContext(), null);
			
			if(WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing())
				WirelessSyncService.Instance.stopService();
			
			if(AndroidSyncService.Instance != null && AndroidSyncService.Instance.isSyncing())
				AndroidSyncService.Instance.stopService();

			if(XMPPClient.Instance != null)
				XMPPClient.Instance.stopService();
			
			if(PlanPlusSyncService.Instance != null && PlanPlusSyncService.Instance.isSyncing())
				PlanPlusSyncService.Instance.stopService();
			
			// This blocks the calling thread while waiting for the wifi service to go away: one
			// second, then up to four more one-second checks, about five seconds at most.
			int nNumLoops = 0;
			Thread.sleep(1000);
			while(WifiSyncService.Instance != null)
			{
				Thread.sleep(1000);
				nNumLoops++;
				if(nNumLoops > 3)
					break;
			}
			
			// This must run before App.closeDatabase() because it reads App.DB.
			if(App.DB != null)
			{
				App.DB.rebuildInternalEvents(getContext(), false);
				App.DB.setNextAlarm(0);
			}

			DejaLink.invalidatePrivacyPassword();
			App.closeDatabase();
			
			if(ClSqlDatabase.useEncryption(getContext()))
				WidgetTodaySmall.updateWidgets(getContext());
			if(ClSqlDatabase.useEncryption(getContext()))
				WidgetTodaySmall.updateWidgets(getContext());
		}
		catch (Exception e)
		{
			Log.e("BaseActivity", "onExitConfirmed()");
		}

		// Close the main activity
		moveTaskToBack(true);
		finish();
		Log.d("BaseActivity", "Closing DJO");
    }

	protected void onGroupCollapse(int groupPosition) 
	{
		// Groups are kept expanded
		ExpandableListView expListView = getExpandableListView();
		
		// Re-expanding on collapse keeps every group open.
		expListView.expandGroup(groupPosition);
	}

    /**
     * Permission callbacks run only for request codes registered in m_hashPermissionCallbacks.
     * Success needs a non-empty result array with every entry granted. A null or empty array, as
     * when the request is interrupted, counts as failure and runs OnFailure.
     */
    @Override
    public void onRequestPermissionsResult(int nRequestCode, final String[] strPermissions, final int[] grantResults)
    {
        super.onRequestPermissionsResult(nRequestCode, strPermissions, grantResults);

        PermissionInfo    info;
        boolean           bSuccess = false;
        
        if(m_hashPermissionCallbacks != null && m_hashPermissionCallbacks.containsKey(nRequestCode))
        {
            info = m_hashPermissionCallbacks.get(nRequestCode);
            if(info == null)
                return;
            
            if(grantResults != null && grantResults.length > 0)
            {
                bSuccess = true;
                for(int nResult : grantResults)
                {
                    if(nResult != PackageManager.PERMISSION_GRANTED)
                    {
                        bSuccess = false;
                        break;
                    }
                }
            }
            
            if(bSuccess == true && info.OnSuccess != null)
                info.OnSuccess.run();
            else if(bSuccess == false && info.OnFailure != null)
                info.OnFailure.run();
        }
    }

    protected boolean hasPermission(String strPermissionName)
    {
        return App.hasPermission(getContext(), strPermissionName);
    }

    protected boolean hasPermission(String[] strPermissionNames)
    {
        return App.hasPermission(getContext(), strPermissionNames);
    }

    protected void requestPermission(ArrayList<String> permissionNames, Runnable OnSuccess)
    {
        requestPermission(permissionNames, OnSuccess, null);
    }

    /**
     * A null or empty list behaves like having no permissions to request, so OnSuccess runs
     * immediately.
     */
    protected void requestPermission(ArrayList<String> permissionNames, Runnable OnSuccess, Runnable OnFailure)
    {
        if(permissionNames == null || permissionNames.size() == 0)
            requestPermission((String[])null, OnSuccess, OnFailure);
        else
            requestPermission(permissionNames.toArray(new String[permissionNames.size()]), OnSuccess, OnFailure);
    }

    protected void requestPermission(String strPermissionName, Runnable OnSuccess)
    {
        requestPermission(strPermissionName, OnSuccess, null);
    }

    protected void requestPermission(String strPermissionName, Runnable OnSuccess, Runnable OnFailure)
    {
        String[] permissionNames = new String[1];
        permissionNames[0] = strPermissionName;
        requestPermission(permissionNames, OnSuccess, OnFailure);
    }

    protected void requestPermission(String[] strPermissionNames, Runnable OnSuccess)
    {
        requestPermission(strPermissionNames, OnSuccess, null);
    }

    /**
     * Only permissions not already held are requested. If the array is null or empty, or
     * everything is already granted, OnSuccess runs at once on the calling thread and no prompt is
     * shown. Otherwise the outcome arrives later through onRequestPermissionsResult, keyed by
     * CallbackID.
     */
    protected void requestPermission(String[] strPermissionNames, Runnable OnSuccess, Runnable OnFailure)
    {
        ArrayList<String>      listPermissions;
        PermissionInfo         info;
        
        if(strPermissionNames == null || strPermissionNames.length == 0)
        {
            if(OnSuccess != null)
                OnSuccess.run();
            return;
        }
        
        listPermissions = new ArrayList<String>();
        
        for(String strPermission : strPermissionNames)
        {
            if(!App.hasPermission(getContext(), strPermission))
                listPermissions.add(strPermission);
        }

        if(listPermissions.size() == 0)
        {
            if(OnSuccess != null)
                OnSuccess.run();
        }
        else
        {
            info = new PermissionInfo();
            
            // Each request takes the next counter value as its request code, so overlapping
            // requests reach their own callbacks; the first request uses 0 and the next uses 1.
            info.CallbackID = m_iPermissionCallbackID++;
            info.OnSuccess = OnSuccess;
            info.OnFailure = OnFailure;
            
            if(m_hashPermissionCallbacks != null)
                m_hashPermissionCallbacks.put(info.CallbackID, info);
            
            // If the platform request throws, no result will ever come back, so OnFailure runs
            // here instead.
            try
            {
                App.requestPermission(this, listPermissions.toArray(new String[listPermissions.size()]), info.CallbackID);
            }
            catch(Exception e)
            {
                Log.e("BaseActivity", "requestPermission()", e);
                if(OnFailure != null)
                    OnFailure.run();
            }
        }
    }

    /**
     * Local app storage or an app-specific SD card location needs no storage permission. Below SDK
     * 16 only write access is checked.
     */
    protected boolean hasPermissionForDB()
    {
        if(App.useLocalStorageForApp(getContext()) || App.usingAppSpecificSDCardLocation())
            return true;
        
        if(App.GetSdkVersion() >= 16)
        {
            if(App.isAppSpecificSDCardLocationDesired() == true)
                return hasPermission(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE});
            else
                return hasPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
        }
        else
            return hasPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    protected boolean hasPermissionForDBMove()
    {
        if(App.GetSdkVersion() >= 16)
            return hasPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
        else
            return hasPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    protected void requestPermissionForDB(Runnable onComplete)
    {
        requestPermissionForDB(onComplete, null);
    }

    /**
     * Unlike hasPermissionForDB, only local app storage skips the check here; an app-specific SD
     * card location still goes through the request.
     */
    protected void requestPermissionForDB(final Runnable onComplete, final Runnable onFailure)
    {
        String[] strPermissions;
        
        if(App.useLocalStorageForApp(getContext()))
        {
            if(onComplete != null)
                onComplete.run();
            return;
        }
        
        if(App.GetSdkVersion() >= 16)
        {
            if(App.isAppSpecificSDCardLocationDesired() == true)
                strPermissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
            else
                strPermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        else
            strPermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        
        if(!hasPermission(strPermissions))
        {
            requestPermission(strPermissions, new Runnable()
            {
                @Override
                public void run()
                {
                    // The DB location is verified after the grant and before the caller continues.
                    App.verifyDBLocation(getContext());
                    if(onComplete != null)
                        onComplete.run();
                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                    // A non-zero lastDBStorage setting makes a denial fall back to moving the data
                    // to local storage. onComplete then runs, so callers see success. onFailure
                    // runs only when that setting is zero.
                    if(App.getLocalSettingLong(getContext(), "lastDBStorage") != 0)
                    {
                        App.moveAppToLocalStorage(getContext());
                        if(onComplete != null)
                            onComplete.run();
                    }
                    else if(onFailure != null)
                        onFailure.run();
                }
            });
        }
        else
        {
            if(onComplete != null)
                onComplete.run();
        }
    }

    /**
     * The permission set matches requestPermissionForDB, but a denial only runs onFailure, with no
     * fallback to local storage.
     */
    protected void requestPermissionForDBMove(final Runnable onSuccess, final Runnable onFailure)
    {
        String[] strPermissions;
        if(App.GetSdkVersion() >= 16)
        {
            if(App.isAppSpecificSDCardLocationDesired() == true)
                strPermissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
            else
                strPermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        else
            strPermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        
        if(!hasPermission(strPermissions))
        {
            requestPermission(strPermissions, new Runnable()
            {
                @Override
                public void run()
                {
                    if(onSuccess != null)
                        onSuccess.run();
                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                    if(onFailure != null)
                        onFailure.run();
                }
            });
        }
        else
        {
            if(onSuccess != null)
                onSuccess.run();
        }
    }

    protected Intent getSharedFileIntent(File fileExport, String strMimeType)
    {
        return getSharedFileIntent(getContext(), fileExport, strMimeType);
    }

    /**
     * The file is attached under Intent.EXTRA_STREAM.
     */
    public static Intent getSharedFileIntent(Context context, File fileExport, String strMimeType)
    {
        return getSharedFileIntent(context, fileExport, strMimeType, Intent.EXTRA_STREAM);
    }

    /**
     * Any theme ID other than the white and black styles, including the initial 0, yields the
     * white dialog style.
     */
    protected int getDialogTheme()
    {
        int iReturn = R.style.CLTheme_White_Dialog;

        switch(m_iThemeID) {
            case R.style.CLTheme_White:
            case R.style.CLThemeCard_White:
                iReturn = R.style.CLTheme_White_Dialog;
                break;

            case R.style.CLTheme_Black:
            case R.style.CLThemeCard_Black:
                iReturn = R.style.CLTheme_Black_Dialog;
                break;
        }

        return iReturn;
    }

    protected String getContextMenuSelectionName()
    {
        return "";
    }
    protected void onUpdatedLocation(Location location) {
        ;
    }

    public void onLocationResult(int iRequestID, boolean bCanceled, LocationPickerDialog.LocationInfo locationInfo) {
        ;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        ;
    }

    @Override
    public void onProviderEnabled(String provider) {
        ;
    }

    @Override
    public void onProviderDisabled(String provider) {
        ;
    }

    protected void onSmsMmsRefresh() {
        ;
    }

    protected void registerSmsMmsReceiver() {
        ;
    }

    protected void initializeView() {
        ;
    }

    protected void registerShakeReceiver() {
        // With shake switching on, ShakeSensor runs and each shake it reports reaches onShake().
        if (m_cShakeReceiver == null && App.getPrefLong("shakeBrightSwitchApps", 0) == 1 && ShakeSensor.startService(this)) {
            m_cShakeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onShake();
                }
            };
            registerReceiverX(m_cShakeReceiver, new IntentFilter(ShakeSensor.CUSTOM_INTENT_SHAKE), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    protected boolean isMultiSelectMode()
    {
        return m_bMultiSelectMode;
    }

    protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
    {
        return null;
    }

    protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> ids, int iCalendarSyncPrompt)
    {
        ;
    }

    protected void onMultiSelectDeleteConfirmed(ArrayList<Object> aryIDs)
    {
        ;
    }

    @SuppressLint("NewApi")
    private void verifyPostNotificationPermission() {
        if(App.DB == null || App.AlarmDB == null) {
            return;
        }

        if(App.GetSdkVersion() < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        if (hasPermission(android.Manifest.permission.POST_NOTIFICATIONS)) {
            return;
        }

        boolean bAlarmRing = App.getPrefBool("calendarAlarmRing");
        if(!bAlarmRing) {
            return;
        }

        if(App.AlarmDB.getAlarmCount(0, 0L) > 0) {
            Log.d("BaseActivity", "verifyPostNotificationPermission() Permission needed for alarm notifications");

            // On grant, the next alarm is scheduled again so its notification can now be posted.
            requestPermission(android.Manifest.permission.POST_NOTIFICATIONS, new Runnable() {
                @Override
                public void run() {
                    DejaLink.startSetNextAlarm(getContext());
                }
            });
        }
    }

    /**
     * Returns null when the file is null or does not exist. Otherwise the file is served from the
     * shared_files directory under the app's files dir. FileProvider.getUriForFile throws
     * IllegalArgumentException for paths outside the configured provider paths, so the file is
     * copied there first.
     */
    public static Intent getSharedFileIntent(Context context, File file, String mimeType, String extraType) {
        Intent intentShare;
        Uri contentUri;
        File fileActual;
        String sExt;

        if(file == null) {
            Log.d("BaseActivity", "getSharedFileIntent() failed, invalid file");
            return null;
        }

        if (!file.exists()) {
            Log.d("BaseActivity", "getSharedFileIntent() failed, file does not exist");
            return null;
        }

        // A null or empty extraType defaults to EXTRA_STREAM, so the URI always lands under some
        // extra key.
        if(extraType == null || extraType.length() == 0) {
            extraType = Intent.EXTRA_STREAM;
        }

        File sharedFileDir = new File(context.getFilesDir(), "shared_files");

        fileActual = new File(sharedFileDir, file.getName());
        intentShare = new Intent();

        sExt = Utility.getFileExtension(fileActual.getPath());
        if(sExt != null && sExt.equalsIgnoreCase("PDF")) {
            // Only a PDF extension is lower-cased, so "Report.PDF" is copied and shared as
            // "Report.pdf". Every other extension keeps its case.
            fileActual = new File(Utility.replaceFileExtension(fileActual.getPath(), sExt.toLowerCase()));
            Log.d("BaseActivity", "Using lower case extension: " + fileActual.getName());
        }

        intentShare.setAction(Intent.ACTION_SEND);

        // This is a plain substring test on the path. Files already under shared_files are used in
        // place and not copied onto themselves.
        boolean bAlreadyFileInSharedDir = file.getPath().contains(sharedFileDir.getPath());
        if(!sharedFileDir.exists())
            sharedFileDir.mkdir();

        // copy the file to our shared files directory
        if(!bAlreadyFileInSharedDir && !Utility.copyFile(file.getPath(), fileActual.getPath(), true))
        {
            Log.d("BaseActivity", "Copy failed");
        }

        Log.d("BaseActivity", "getSharedFileIntent() File.exists(): " + fileActual.exists());
        // The authority must match the provider authority declared for this package, or
        // getUriForFile fails.
        contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fileActual);

        // With a null or empty mimeType the intent type is left unset, not cleared to a default.
        if(mimeType != null && mimeType.length() > 0)
        {
            intentShare.setType(mimeType);
        }

        intentShare.putExtra(extraType, contentUri);
        // Both read and write grants go to the receiving app for this one URI.
        intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentShare.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return intentShare;
    }

    /**
     * getSharedFile creates an empty file when none exists. The existence check in the File
     * overload therefore passes, and because the file is already in shared_files, no copy is made.
     */
    public static Intent getSharedFileIntent(Context context, String sFilename, String mimeType, String extraType) {
        Intent intentReturn;
        File fileActual;

        fileActual = getSharedFile(context, sFilename);

        intentReturn = getSharedFileIntent(context, fileActual, mimeType, extraType);
        return intentReturn;
    }

    /**
     * Creates shared_files and an empty file named sFilename if they are missing. A failure to
     * create the file is only logged, and the File is still returned, possibly nonexistent.
     */
    public static File getSharedFile(Context context, String sFilename) {
        File fileActual;

        File sharedFileDir = new File(context.getFilesDir(), "shared_files");

        if (!sharedFileDir.exists()) {
            sharedFileDir.mkdir();
        }

        fileActual = new File(sharedFileDir, sFilename);
        if(!fileActual.exists()) {
            try {
                fileActual.createNewFile();
            } catch (IOException e) {
                Log.e("BaseActivity", "getSharedFile() failed to create file", e);
            }
        }

        return fileActual;
    }

    /**
     * Saves the picked attachment's type, file and name to local settings. Nothing is saved for
     * null data, a null URI, or a URI that uriToAttachment cannot turn into an attachment.
     */
    protected void saveAttachmentForLater(Intent data, int iType)
    {
        if (data == null) {
            return;
        }

        Uri contentUri = data.getData();
        if (contentUri != null) {
            CL_Tables.Attachment.AttachmentInfo attachmentInfo = AttachmentListControl.uriToAttachment(getContext(), contentUri);

            if (attachmentInfo != null) {
                App.setLocalSetting(getContext(), "AttachmentIntentType", iType);
                App.setLocalSetting(getContext(), "AttachmentFile", attachmentInfo.File);
                App.setLocalSetting(getContext(), "AttachmentName", attachmentInfo.Name);
            }
        }
    }

    /**
     * A stored type of 0 means nothing was saved. An attachment saved with iType 0 is therefore
     * never restored.
     */
    protected void loadAttachmentFromBefore()
    {
        int iAttachmentType = (int)App.getLocalSetting(getContext(), "AttachmentIntentType", 0L);

        if(iAttachmentType != 0) {
            m_attachmentInfoSaved = new CL_Tables.Attachment.AttachmentInfo();
            m_attachmentInfoSaved.File = App.getLocalSetting(getContext(), "AttachmentFile", null);
            m_attachmentInfoSaved.Name = App.getLocalSetting(getContext(), "AttachmentName", null);

            // The settings are cleared once read, so a saved attachment is restored only once.
            App.clearLocalSetting(getContext(), "AttachmentIntentType");
            App.clearLocalSetting(getContext(), "AttachmentFile");
            App.clearLocalSetting(getContext(), "AttachmentName");
        }
    }

    // The note link flags map one-to-one onto the Linkify flags
    public static int NoteLinksToLinkify(int flLinksFlags)
    {
        // Each note bit sets one Linkify flag. For example, 3 gives WEB_URLS | EMAIL_ADDRESSES,
        // and 0 gives 0, which links nothing.
        int flReturn = 0;
        if((flLinksFlags & 2) != 0)
            flReturn |= Linkify.EMAIL_ADDRESSES;

        if((flLinksFlags & 8) != 0)
            flReturn |= Linkify.MAP_ADDRESSES;

        if((flLinksFlags & 4) != 0)
            flReturn |= Linkify.PHONE_NUMBERS;

        if((flLinksFlags & 1) != 0)
            flReturn |= Linkify.WEB_URLS;

        return flReturn;
    }

    /**
     * Accepts either a style ID or plain 0 or 1. 0 maps like the white styles and 1 like the
     * black. Any other value is returned unchanged, so an already-resolved style passes through.
     */
    protected static int getCardTheme(int iTheme)
    {
        int iReturn = R.style.CLThemeCard_White;

        switch(iTheme)
        {
            case R.style.CLThemeCard_White:
            case R.style.CLTheme_White:
            case 0:
                iReturn = R.style.CLThemeCard_White;
                break;

            case R.style.CLThemeCard_Black:
            case R.style.CLTheme_Black:
            case 1:
                iReturn = R.style.CLThemeCard_Black;
                break;

            default:
                iReturn = iTheme;
                break;
        }

        return iReturn;
    }

    /**
     * Same mapping as getCardTheme but returns the card dialog styles. Unknown values pass through
     * unchanged.
     */
    protected static int getCardDialogTheme(int iTheme)
    {
        int iReturn = R.style.CLThemeCard_White_Dialog;

        switch(iTheme)
        {
            case R.style.CLThemeCard_White:
            case R.style.CLTheme_White:
            case 0:
                iReturn = R.style.CLThemeCard_White_Dialog;
                break;

            case R.style.CLThemeCard_Black:
            case R.style.CLTheme_Black:
            case 1:
                iReturn = R.style.CLThemeCard_Black_Dialog;
                break;

            default:
                iReturn = iTheme;
                break;
        }

        return iReturn;
    }

    protected boolean useCardTheme()
    {
        return false;
    }

    /**
     * Same mapping to the plain dialog styles. Unknown values pass through unchanged.
     */
    protected static int getDialogTheme(int iTheme)
    {
        int iReturn = R.style.CLThemeDialogWhite;

        switch(iTheme)
        {
            case R.style.CLThemeCard_White:
            case R.style.CLTheme_White:
            case 0:
                iReturn = R.style.CLThemeDialogWhite;
                break;

            case R.style.CLThemeCard_Black:
            case R.style.CLTheme_Black:
            case 1:
                iReturn = R.style.CLThemeDialogBlack;
                break;

            default:
                iReturn = iTheme;
                break;
        }

        return iReturn;
    }

    protected boolean useTheme()
    {
        return true;
    }

    /**
     * Besides the black style IDs, plain 1 also counts as black. CLThemeCard_Black_Dialog and
     * CLThemeDialogBlack are not in the list and return false.
     */
    public static boolean isThemeBlack(int iThemeID)
    {
        if(iThemeID == R.style.CLTheme_Black ||
                iThemeID == R.style.CLThemeCard_Black ||
                iThemeID == R.style.CLTheme_Black_Dialog ||
                iThemeID == 1)
            return true;

        return false;
    }

    /**
     * Visibility is judged only by whether either dialog field is set, not by whether the dialog
     * is showing.
     */
    protected boolean isProgressVisible()
    {
        boolean bReturn = false;

        if(m_dlgGenericProgress != null)
            bReturn = true;

        if(m_dlgGenericProgressBar != null)
            bReturn = true;

        return bReturn;
    }

    /**
     * m_iDisplaySizeID DISPLAYSIZE_BUSINESS, DISPLAYSIZE_DELIGHTFUL and DISPLAYSIZE_TYPEA select Business, Delightful and TypeA. Any other value,
     * including the unset 0, falls back to Business. All the style getters below follow the same
     * mapping.
     */
    protected int getStyle()
    {
        int iStyle = R.style.BusinessTheme;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case DisplaySize.DISPLAYSIZE_BUSINESS:
                iStyle = R.style.BusinessTheme;
                break;

            case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
                iStyle = R.style.DelightfulTheme;
                break;

            case DisplaySize.DISPLAYSIZE_TYPEA:
                iStyle = R.style.TypeATheme;
                break;
        }

        return iStyle;
    }

    protected int getStyleBold()
    {
        int iStyle = R.style.BusinessThemeBold;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case DisplaySize.DISPLAYSIZE_BUSINESS:
                iStyle = R.style.BusinessThemeBold;
                break;

            case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
                iStyle = R.style.DelightfulThemeBold;
                break;

            case DisplaySize.DISPLAYSIZE_TYPEA:
                iStyle = R.style.TypeAThemeBold;
                break;
        }

        return iStyle;
    }

    protected int getStyleSmall()
    {
        int iStyle = R.style.BusinessTheme_Small;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case DisplaySize.DISPLAYSIZE_BUSINESS:
                iStyle = R.style.BusinessTheme_Small;
                break;

            case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
                iStyle = R.style.DelightfulTheme_Small;
                break;

            case DisplaySize.DISPLAYSIZE_TYPEA:
                iStyle = R.style.TypeATheme_Small;
                break;
        }

        return iStyle;
    }

    /**
     * View-screen counterpart of getStyle, with the same DISPLAYSIZE_* mapping and the same Business
     * fallback.
     */
    protected int getViewStyle()
    {
        int iStyle = R.style.ViewScreenBusiness;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case DisplaySize.DISPLAYSIZE_BUSINESS:
                iStyle = R.style.ViewScreenBusiness;
                break;

            case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
                iStyle = R.style.ViewScreenDelightful;
                break;

            case DisplaySize.DISPLAYSIZE_TYPEA:
                iStyle = R.style.ViewScreenTypeA;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleLarge()
    {
        int iStyle = R.style.ViewScreenBusiness_Large;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case DisplaySize.DISPLAYSIZE_BUSINESS:
                iStyle = R.style.ViewScreenBusiness_Large;
                break;

            case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
                iStyle = R.style.ViewScreenDelightful_Large;
                break;

            case DisplaySize.DISPLAYSIZE_TYPEA:
                iStyle = R.style.ViewScreenTypeA_Large;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleLargeBold()
    {
        int iStyle = R.style.ViewScreenBusiness_Large_Bold;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case DisplaySize.DISPLAYSIZE_BUSINESS:
                iStyle = R.style.ViewScreenBusiness_Large_Bold;
                break;

            case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
                iStyle = R.style.ViewScreenDelightful_Large_Bold;
                break;

            case DisplaySize.DISPLAYSIZE_TYPEA:
                iStyle = R.style.ViewScreenTypeA_Large_Bold;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleBold()
    {
        int iStyle = R.style.ViewScreenBusiness_Bold;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case DisplaySize.DISPLAYSIZE_BUSINESS:
                iStyle = R.style.ViewScreenBusiness_Bold;
                break;

            case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
                iStyle = R.style.ViewScreenDelightful_Bold;
                break;

            case DisplaySize.DISPLAYSIZE_TYPEA:
                iStyle = R.style.ViewScreenTypeA_Bold;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleMedium()
    {
        int iStyle = R.style.ViewScreenBusiness_Medium;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case DisplaySize.DISPLAYSIZE_BUSINESS:
                iStyle = R.style.ViewScreenBusiness_Medium;
                break;

            case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
                iStyle = R.style.ViewScreenDelightful_Medium;
                break;

            case DisplaySize.DISPLAYSIZE_TYPEA:
                iStyle = R.style.ViewScreenTypeA_Medium;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleMediumBold()
    {
        int iStyle = R.style.ViewScreenBusiness_Medium_Bold;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case DisplaySize.DISPLAYSIZE_BUSINESS:
                iStyle = R.style.ViewScreenBusiness_Medium_Bold;
                break;

            case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
                iStyle = R.style.ViewScreenDelightful_Medium_Bold;
                break;

            case DisplaySize.DISPLAYSIZE_TYPEA:
                iStyle = R.style.ViewScreenTypeA_Medium_Bold;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleSmall()
    {
        int iStyle = R.style.ViewScreenBusiness_Small;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case DisplaySize.DISPLAYSIZE_BUSINESS:
                iStyle = R.style.ViewScreenBusiness_Small;
                break;

            case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
                iStyle = R.style.ViewScreenDelightful_Small;
                break;

            case DisplaySize.DISPLAYSIZE_TYPEA:
                iStyle = R.style.ViewScreenTypeA_Small;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleSmallBold()
    {
        int iStyle = R.style.ViewScreenBusiness_Small_Bold;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case DisplaySize.DISPLAYSIZE_BUSINESS:
                iStyle = R.style.ViewScreenBusiness_Small_Bold;
                break;

            case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
                iStyle = R.style.ViewScreenDelightful_Small_Bold;
                break;

            case DisplaySize.DISPLAYSIZE_TYPEA:
                iStyle = R.style.ViewScreenTypeA_Small_Bold;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleVerySmall()
    {
        int iStyle = R.style.ViewScreenBusiness_VerySmall;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case DisplaySize.DISPLAYSIZE_BUSINESS:
                iStyle = R.style.ViewScreenBusiness_VerySmall;
                break;

            case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
                iStyle = R.style.ViewScreenDelightful_VerySmall;
                break;

            case DisplaySize.DISPLAYSIZE_TYPEA:
                iStyle = R.style.ViewScreenTypeA_VerySmall;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleVerySmallBold()
    {
        int iStyle = R.style.ViewScreenBusiness_VerySmall_Bold;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case DisplaySize.DISPLAYSIZE_BUSINESS:
                iStyle = R.style.ViewScreenBusiness_VerySmall_Bold;
                break;

            case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
                iStyle = R.style.ViewScreenDelightful_VerySmall_Bold;
                break;

            case DisplaySize.DISPLAYSIZE_TYPEA:
                iStyle = R.style.ViewScreenTypeA_VerySmall_Bold;
                break;
        }

        return iStyle;
    }

    protected void onChangeLanguage() {
        ;
    }

    /**
     * A non-null parentActivity makes isTabletSubScreen return true.
     */
    public void initializeTabletMode(Activity parentActivity, ViewGroup viewGroup) {
        m_cActivityParent = parentActivity;
        m_cViewGroupParent = viewGroup;
    }

    /**
     * Defaults to true for every request code.
     */
    protected boolean isTabletActivityResult(int iRequestCode) {
        return true;
    }

    /**
     * True only after initializeTabletMode was called with a non-null parent activity.
     */
    protected boolean isTabletSubScreen() {
        boolean bReturn = false;
        if(m_cActivityParent != null)
            bReturn = true;

        return bReturn;
    }

    protected boolean isUSBSyncing() {
        return false;
    }

    protected int getVoiceCommandAppID() {
        return 0;
    }

    protected boolean onPartialSpeechResults(String partialResults) {
        return false;
    }

    protected void onSpeechPoints(int iPoints) {
        ;
    }

    // Return a value to get the record type of the current screen
    protected int getRecordType() {
        return 0;
    }

    // Get the current number of records this list
    protected int getRecordCount() {
        return 0;
    }

    // Get an array of categories that are already in use
    protected String[] getCategories(int iInclusionFlags) {
        return null;
    }

    // Set the categories for this record type
    protected void onChangeRecordCategories(int iInclusionFlags, String[] aryCategories) {
        ;
    }

    @Override
    public long getAddDate() {
        return 0;
    }

    protected boolean isPrivate(int id) {
        return false;
    }

    protected boolean isPrivate(long id) {
        return false;
    }

    protected LocationPickerDialog.LocationInfo getLocationInfo(int id) {
        return null;
    }

    protected void onOptions() {
        ;
    }

    protected Utility.SpinnerItem[] getGroupByItems() {
        return null;
    }

    protected void onGroupBy() {
        ;
    }

    protected void onAdd() {
        ;
    }

    protected void onAdd(long ID) {
        ;
    }

    protected void onDelete() {
        ;
    }

    protected void onDelete(long ID) {
        ;
    }

    protected boolean onGroupClick(ExpandableListView parent, View v, int iGroupPosition, long id) {
        return false;
    }

    protected void onCopy(long iID) {
        ;
    }

    protected void onCut(long iID) {
        ;
    }

    protected void onPaste() {
        ;
    }

    protected void onCreateFollowupEvent() {
        ;
    }

    protected void onCreateFollowupTask() {
        ;
    }

    protected void onHandleMessage(Message msg) {
        ;
    }

    protected void onPasswordCanceled() {
        ;
    }

    protected void onSmsMmsSyncStart() {
        ;
    }

    protected void onCalendarRefresh() {
        ;
    }

    /**
     * The base version clears the filter to null.
     */
    protected void loadCategoryFilter() {
        m_sCategoryFilter = null;
    }

    class BaseSimpleCursorTreeAdapter extends SimpleCursorTreeAdapter {

        public BaseSimpleCursorTreeAdapter(Context context, Cursor cursor, int groupLayout, int childLayout, String[] groupFrom, int[] groupTo, int childLastLayout, String[] childrenFrom, int[] childrenTo) {
            super(context, cursor, groupLayout, childLayout, groupFrom, groupTo, childLastLayout, childrenFrom, childrenTo);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            return null;
        }
    }

    public interface OnUnlockDatabaseListener {
        void onCancel();
        void onResult(UnlockControl.Point[] gridPoints);
    }

    /**
     * Both times stay 0 when built with the no-argument constructor.
     */
    public static class EventBuildInfo {
        public long StartTime = 0;
        public long EndTime   = 0;

        public EventBuildInfo() {
            ;
        }

        public EventBuildInfo(long iTimeStart, long iTimeEnd) {
            StartTime = iTimeStart;
            EndTime = iTimeEnd;
        }
    }
}
