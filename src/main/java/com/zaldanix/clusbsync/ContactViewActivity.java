/*
 * Shows one contact record in three tabs: the details card, the full note, and a date-grouped list
 * of records linked to the contact. onCreate works out the record id from the launching Uri. It
 * maps native data ids to local ids, or dials at once and finishes for ACTION_CALL. initializeView
 * then wires the tab bar, and setCurrentTab inflates the chosen tab into the shared ScrollView.
 * onResume calls loadRecord, which reads the contact, shows or hides the note and journal tabs,
 * and hands off to loadDetails, loadNote or the incremental list build. The linked list grows by
 * widening a date window through startBuildInternalTableDelayed and onBuildInternalTableCompleted.
 * Results for the caller collect in m_cResultData and are returned by finish.
 */
package com.zaldanix.clusbsync;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * The record id, handler, build-thread state and next/previous cursor fields used below are not
 * declared here, so they come from the superclass chain.
 */
public class ContactViewActivity extends BaseViewActivity
{
    //
    // The menus
    //
    private static final int MENU_RECORD    = 1;    
    /**
     * MENU_RECORD, MENU_NOTE and MENU_LINKED are the tab ids held in m_iCurrentMenu. The saved
     * lastContactViewTab preference stores them as 0, 1 and 2. initializeView maps those values
     * back, and the showTab methods write them.
     */
    private static final int MENU_NOTE      = 2;
    private static final int MENU_LINKED    = 3;

    //
    // The dialogs
    //
    private static final int DIALOG_CATEGORY_LIST   = 2;

    /**
     * Ten consecutive ids, one per phone slot. onCreateShortcut turns an id into a 1-based slot as
     * iOption - SHORTCUT_OPTION_CALL_1 + 1, so 103 gives slot 4. That arithmetic only works while
     * the values stay contiguous and in slot order.
     */
    public static final int SHORTCUT_OPTION_CALL_1  = 100;
    public static final int SHORTCUT_OPTION_CALL_2  = 101;
    public static final int SHORTCUT_OPTION_CALL_3  = 102;
    public static final int SHORTCUT_OPTION_CALL_4  = 103;
    public static final int SHORTCUT_OPTION_CALL_5  = 104;
    public static final int SHORTCUT_OPTION_CALL_6  = 105;
    public static final int SHORTCUT_OPTION_CALL_7  = 106;
    public static final int SHORTCUT_OPTION_CALL_8  = 107;
    public static final int SHORTCUT_OPTION_CALL_9  = 108;
    public static final int SHORTCUT_OPTION_CALL_10 = 109;
    
    //
    // The extras
    //
    public static final String INTENTEXTRA_CHANGED = "CHANGED";    // We changed something    
    public static final String INTENTEXTRA_DELETED = "DELETED";    // We deleted stuff
    /**
     * Carries the 1-based phone slot for ACTION_CALL launches. onCreateShortcut writes it into
     * shortcut extras, and onCreate reads it with a default of 0.
     */
    public static final String EXTRA_PHONE_INDEX   = "extraPhoneIndex";
    
	private static final String TAG = "ContactsViewActivity";
    
    /**
     * The first list build asks for at least twice this many rows (20). A scroll to the bottom
     * asks for the last row count plus 10. onBuildInternalTableCompleted keeps widening the window
     * while fewer than 20 rows are loaded.
     */
    protected static final int  MINIMUM_RECORD_INCREMENT        = 10;
    protected static final long INTERVAL_MILLISECONDS           = 2678400000L;  // 31 days
    protected static final long INTERVAL_MILLISECONDS_LARGER    = 16070400000L; // 186 days (larger interval for History List initialization)
        
    /**
     * Starts on the details tab; initializeView may replace it from the saved preference, and
     * setCurrentTab updates it on every tab change.
     */
    private int           m_iCurrentMenu  = MENU_RECORD;
    /**
     * Filled lazily by getUserLabel from getUserLabels, with nine entries for user fields 1 to 9
     * at indexes 0 to 8. Once filled, it is kept for the life of the activity.
     */
    private String[]      m_saUserLabels  = null;
    
    /**
     * Set by the phone link listeners in addPhoneLink just before they call onPhoneOption, which
     * dials or texts whatever number is stored here.
     */
    private String  m_sClickedPhone         = null; // The phone number last clicked
    /**
     * Only the tap on a phone number's text stores its label; onPhoneOption compares it with 14 to
     * choose the push-to-talk path.
     */
    private int     m_iClickedPhoneLabel    = 0;
    /**
     * Reset to 1 at the start of loadDetails and pre-incremented for the second and third web
     * address, so the three labels receive positions 1, 2 and 3.
     */
    private int     m_iOnWebSite            = 1;
        
    /**
     * Cached from the record for delete confirmation, shortcuts and the linked-record menu items.
     * loadSummary sets both to empty strings when it gets no cursor.
     */
    private String          m_sName             = null;
    private String          m_sCompany          = null;  
    
    /**
     * These views stay null until initializeDetails binds them. Each time the details tab is
     * rebuilt they are rebound to freshly inflated views, so loadDetails must run after
     * initializeDetails.
     */
    private TextView        m_textName          = null;
    private TextView        m_textCompany       = null;  
    private TextView        m_textChildren      = null;
    private TextView        m_textBirthday      = null;
    private TextView        m_textAnniversary   = null;
    private TextView        m_textJobTitle      = null;
    private TextView        m_textNickname      = null;
    private TextView        m_textSpouse        = null;
    private TextView        m_textPrivate       = null;
    private TextView        m_textDepartment    = null;
    
    private TextView        m_textAddress1          = null;
    private TextView        m_textLabelAddress1     = null;
    private TextView        m_textAddress2          = null;
	private TextView        m_textLabelAddress2     = null;
    private TextView        m_textAddress3          = null;
	private TextView        m_textLabelAddress3     = null;
    /**
     * Nine user-field rows. Each is filled with the same phone row layout by
     * initializePhoneLayout, so setUserField can show call and SMS buttons when a value looks like
     * a number.
     */
    private LinearLayout[]  m_layoutUser            = new LinearLayout[] {null, null, null, null, null, null, null, null, null};
	private TextView[]      m_textUser              = new TextView[]{null, null, null, null, null, null, null, null, null};
    private LinearLayout    m_layoutEmail           = null;
    private TextView        m_textLabelEmail        = null;
    private TextView        m_textEmail1            = null;
    private TextView        m_textEmail2            = null;
    private TextView        m_textEmail3            = null;
    private TextView        m_textLabelIMChat1      = null;
    private TextView        m_textIMChat1           = null;
	private TextView        m_textLabelIMChat2      = null;
    private TextView        m_textIMChat2           = null;
	private TextView        m_textLabelIMChat3      = null;
    private TextView        m_textIMChat3           = null;    
    /**
     * Ten phone rows. Index 0 to 9 corresponds to phone slots 1 to 10 in the CL_Tables column
     * helpers.
     */
    private LinearLayout[]  m_layoutPhone           = new LinearLayout[] {null, null, null, null, null, null, null, null, null, null};
	private TextView[]      m_textLabelPhone        = {null, null, null, null, null, null, null, null, null, null};
	private TextView[]      m_textPhone             = {null, null, null, null, null, null, null, null, null, null};
    private TextView        m_textLabelUrl1         = null;
    private TextView        m_textUrl1              = null;
	private TextView        m_textLabelUrl2         = null;
    private TextView        m_textUrl2              = null;
	private TextView        m_textLabelUrl3         = null;
    private TextView        m_textUrl3              = null;
    private LinearLayout    m_layoutPicture         = null;
    private ImageView       m_imagePicture          = null;
    private LinearLayout    m_layoutRingtone        = null;
    private TextView        m_textRingtone          = null;
    
    private TextView        m_textNotes     = null;
            
    /**
     * finish returns these to the caller. INTENTEXTRA_CHANGED is added after edits and category
     * changes, and INTENTEXTRA_DELETED after a confirmed delete.
     */
    private Intent  m_cResultData       = new Intent();
    private int     m_iResultCode       = RESULT_OK;
    
    /**
     * Both stay null until the category dialog is first prepared. onPrepareDialog then loads the
     * map and list once and reuses them on later shows.
     */
    private ArrayList<ClSqlDatabase.CategoryInfo> m_cCategoryInfoArray    = null;
    private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo      = null;
    
    protected ViewGroup m_cViewGroupParent = null;
    
    /**
     * Long notes are shown truncated first and the full text is loaded
     * after a short delay, once the rest of the view is loaded
     */
    protected String m_sDelayNote = null;
    		
	//
	// The addresses
	//
	private LocationPickerDialog.LocationInfo    m_cAddress1 = new LocationPickerDialog.LocationInfo();
	/**
	 * The three address objects are created once and reused. getLocationInfo(1 to 3) returns them,
	 * and loadDetails overwrites their fields on every load. The click listeners fetch them at tap
	 * time, so they always see the most recent load.
	 */
	private LocationPickerDialog.LocationInfo    m_cAddress2 = new LocationPickerDialog.LocationInfo();
	private LocationPickerDialog.LocationInfo    m_cAddress3 = new LocationPickerDialog.LocationInfo();

    /**
     * The date window, in milliseconds, whose linked records refreshList shows. loadRecord sets it
     * to 31 days either side of now. The scroll handlers and onBuildInternalTableCompleted push
     * its edges outward.
     */
    protected long m_lEndIntervalDate   = 0;
    protected long m_lStartIntervalDate = 0;
    
    /**
     * m_bInitializingInternalTable stops a second delayed build from being queued while one is
     * pending. m_bScrollingBack marks a build that added rows before the current ones, so the
     * selection can be shifted to keep the same row in view.
     */
    protected boolean m_bInitializingInternalTable = false;
    protected boolean m_bScrollingBack  = false;
    
    /**
     * m_iLastScrollIndex is the first visible row from the last onScroll call. refreshList
     * restores it, and the top-of-list check uses it so that resting at row 0 does not refetch.
     */
    protected int  m_iLastScrollIndex       = 0;
    protected long m_lLastScrollDate        = 0;
    protected long m_lOnBuildScrollToDate   = 0;
    
    /**
     * Row count after the last refreshList. Comparing later counts against it decides whether to
     * refresh, whether to stop edge fetching, and how far to shift the selection.
     */
    private int m_iLastRecordCount = 0;
    
    /**
     * Set when a build brings back no new rows, so scroll-edge fetching pauses. loadRecord clears
     * it when it starts the journal list again.
     */
    protected boolean m_bSkipScrollRetrieval = false;
    
    /**
     * loadSummary returns at once while this is true. loadRecord(long), an edit result and
     * onNextPreviousFoundID clear it so a changed or different record redraws the header.
     */
    protected boolean m_bSummaryLoaded = false;
    
    /**
     * Raw note text from the last loadRecord that found the record; getNote returns it.
     */
    protected String m_sNote = null;
    
    //
    // Various constants
    //
    public static final int NOTE_IN_DETAILS_SIZE = 2048;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) 
    {
        // Set before super.onCreate so it is already in place while the base class runs its
        // creation steps.
        m_cThemeClass = ContactsListActivity.class;
        super.onCreate(icicle);

        // A view, call or native-data Uri all end in a numeric id, so the last path segment is
        // parsed. For example, a Uri ending in /42 gives id 42.
        Intent intentActivity   = getIntent();
        Uri    uri              = null;
        String sTemp            = null;
        int    iPhoneIndex      = 0;
        long   lID              = 0;
        
        Log.logIntent(intentActivity, "ContactViewActivity.onCreate()");
        
        try
        {
            uri = intentActivity.getData();
            sTemp = uri.getLastPathSegment();
            lID   = Long.parseLong(sTemp);
        }
        catch (NumberFormatException e)
        {
            // A non-numeric last segment leaves id 0; the branches below then look up or use
            // record 0.
            lID = 0;
            Log.e(TAG, "onCreate()", e);
        }
        
        //
        // If we are trying to view a native record, look up the linked data ID
        //
        if (App.GetSdkVersion() >= 5 && intentActivity.getData().toString().startsWith(ContactsSync20.getData_CONTENT_URI().toString()))
        {
            // On SDK level 5 and later, a Uri under the native data content Uri carries a native
            // data row id, which is mapped to this app's record id. A result of 0 means no linked
            // record, so the activity closes before any view is built.
            m_lRecordID = ContactsSync.getDJOIdFromDataID(getContext(), lID);
            if (m_lRecordID == 0)
            {
                Log.d(TAG, "onCreate() - getDJOIdFromDataID() failed to find id from native contact record");
                finish();
                return;
            }            
        }
        //
        // Launch with View action
        //
        else if (intentActivity.getAction().equalsIgnoreCase(Intent.ACTION_VIEW))
        {
            // A plain view launch uses the parsed id as the record id directly.
            m_uri           = intentActivity.getData();
            m_lRecordID    = lID;
        }
        //
        // Launch with CALL action
        //
        else if (intentActivity.getAction().equalsIgnoreCase(Intent.ACTION_CALL))
        {
            // A call launch never shows the record: it picks a number, dials it and finishes. It
            // tries, in order, the number in the requested slot, any of slots 1 to 10 that matches
            // the requested number, and then the requested slot's value or slot 1.
            String  sPhone              = null;
            String  sPhoneInRecord      = null;
            boolean bPhoneInRecordFound = false;
            
            m_uri           = intentActivity.getData();
            m_lRecordID    = lID;
            
            // Shortcuts made by onCreateShortcut put both extras in. The index is 1-based, and 0
            // when absent.
            sPhone = intentActivity.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            iPhoneIndex = intentActivity.getIntExtra(EXTRA_PHONE_INDEX, 0);
            
            Cursor      cCursorFindRecord = null;
            
            // The record is re-read here so a number edited since the shortcut was made is still
            // found by matching, or replaced by the slot's current value.
            cCursorFindRecord = App.DB.getContact(m_lRecordID);
            if (cCursorFindRecord != null)
            {
                if (cCursorFindRecord.moveToFirst())
                {
                	//
                	// First try to find the number at the index we were asked for
                	//
                    sPhoneInRecord = cCursorFindRecord.getString(CL_Tables.ClxContacts.getPhoneValueCol(iPhoneIndex));
                    // Comparison ignores case. Example: the extra is 555-1234 for slot 3 but slot
                    // 3 now holds 555-9999 while slot 5 holds 555-1234; the loop below finds slot
                    // 5 and dials 555-1234.
                    if (sPhoneInRecord == null || !sPhoneInRecord.equalsIgnoreCase(sPhone))
                    {
                    	//
                    	// Ok, search for it throughout the numbers to see if we can match them
                    	//
                        for (int i = 1; i <= 10; i++)
                        {
                            sPhoneInRecord = cCursorFindRecord.getString(CL_Tables.ClxContacts.getPhoneValueCol(i));
                            if (sPhoneInRecord != null && sPhoneInRecord.equalsIgnoreCase(sPhone))
                            {
                                bPhoneInRecordFound = true;
                                sPhone              = sPhoneInRecord;                                
                                break;
                            }
                        }
                    
                        // With no match anywhere, the requested slot's current value wins; if that
                        // slot is empty, slot 1 is used. If both are empty, the number from the
                        // extra is kept.
                        if (!bPhoneInRecordFound)
                        {
                            String sFallback = cCursorFindRecord.getString(CL_Tables.ClxContacts.getPhoneValueCol(iPhoneIndex));
                            if (sFallback == null || sFallback.length() == 0)
                                sFallback = cCursorFindRecord.getString(CL_Tables.ClxContacts.getPhoneValueCol(1));
                            if (sFallback != null && sFallback.length() != 0)
                                sPhone = sFallback;
                        }
                    }
                    else
                        sPhone = sPhoneInRecord;
                }
                else
                    sPhone = null;
                // The cursor is closed before dialing whether or not a row was found.
                cCursorFindRecord.close();
            }
            else
                sPhone = null; // No record, so there is no number to call
            
            // sPhone is null here when the record or its first row is missing.
            DejaLink.callNumber(getContext(), sPhone);
            finish();
        }
        
        // Chooses the long-press menu resource for this screen before the view is initialized.
        m_iContextMenuID = R.menu.contact_view_context;
        
        // Window features must be requested before any content view is set, and initializeView
        // calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);          
        
        // Builds the layout and the active tab; record data is filled later by loadRecord from
        // onResume.
        initializeView();
    }
 
    @Override
    protected void initializeView()
    {
        // The base setup runs first; everything below works with views from this activity's own
        // layout.
        super.initializeView();
        
        // As a tablet sub-screen the contact_view layout and title bar are not set here. Only the
        // tab wiring below runs, against whatever views findViewById finds.
        if (!isTabletSubScreen())
        {
            m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
            setContentView(R.layout.contact_view);
            
            LinearLayout layoutRoot = (LinearLayout)findViewById(R.id.LinearLayoutRoot);
            changeAppearance(layoutRoot, new int[]{R.id.LinearLayoutTitle, R.id.LinearLayoutMenuBar});
            updateAllFonts(layoutRoot);        
                
            updateAllFonts((LinearLayout)findViewById(R.id.LayoutSummary));
            updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMenuBar));
            
            updateCardTheme((LinearLayout)findViewById(R.id.LayoutSummary), m_iThemeID);
            TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_CONTACTS_VIEW);
            
            //
            // Hide the stuff if we aren't using the journal feature
            //
            if (App.getPrefLong("useDejaJournal", 1L) != 1)
            {
                // Any journal preference value other than 1 hides the journal tab and its
                // separator bar.
                findViewById(R.id.LinearLayoutAll).setVisibility(View.GONE);
                findViewById(R.id.HistorySeperateBar).setVisibility(View.GONE);
            }
        }
            
        //
        // If the the last tab they were on was the Notes or Linking, then show it, otherwise start with details
        //
        int lastTabPosition = (int)App.getPrefLong("lastContactViewTab", 0L);
        // Values 0, 1 and 2 choose details, notes and journal. Any other value leaves
        // m_iCurrentMenu unchanged.
        switch (lastTabPosition)
        {
        	case 0: 	m_iCurrentMenu = MENU_RECORD; break;
        	case 1:		m_iCurrentMenu = MENU_NOTE;   break;
        	case 2:		m_iCurrentMenu = MENU_LINKED; break;
        }
        
        // Each tab label calls a showTab method, which does nothing when that tab is already
        // current.
        LinearLayout layoutMenuBar = (LinearLayout)findViewById(R.id.LinearLayoutMenuBar);
        layoutMenuBar.findViewById(R.id.LinearLayoutDetails).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTabDetails();
            }
        });
        layoutMenuBar.findViewById(R.id.LayoutNotes).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTabNotes();
            }
        });
        layoutMenuBar.findViewById(R.id.LinearLayoutAll).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTabLinked();
            }
        });
        
        //
        // Hide the journal if we are set not to use it
        //
        if (App.getPrefLong("useDejaJournal", 1L) == 0)
        {
        	// With the journal turned off, a saved journal tab falls back to details so a hidden
        	// tab is never current.
        	layoutMenuBar.findViewById(R.id.LinearLayoutAll).setVisibility(View.GONE);
                
        	if (m_iCurrentMenu == MENU_LINKED)
        		m_iCurrentMenu = MENU_RECORD;
        }
            
        // Sets up the long-press menu before the tab content is built.
        initContextMenu();
        
        // Builds only the selected tab's views; filling them with data is left to loadRecord.
        setCurrentTab(m_iCurrentMenu);
        
        LinearLayout layoutRoot = (LinearLayout)findViewById(R.id.LinearLayoutRoot);
        // The card theme is reapplied to the whole root after the tab content is inflated, so the
        // new views are styled too.
        updateCardTheme(layoutRoot, m_iThemeID);
    }
    
    /**
     * Empties the shared ScrollView and hides the linked list before building the new tab. The
     * previous tab's views are discarded, and the field references are rebound by the chosen
     * initialize method. All three labels are reset to black and only the selected one gets the
     * highlight color; an unknown id leaves none highlighted and nothing inflated.
     */
    protected void setCurrentTab(int iRecordType)
    {
        m_iCurrentMenu = iRecordType;
        
        ScrollView scrollView = (ScrollView)findViewById(R.id.ScrollView01);                
        scrollView.removeAllViews();
        scrollView.setVisibility(View.GONE);
        findViewById(R.id.ListViewLinks).setVisibility(View.GONE);
        
        //
        // Highlight the selected tab
        //
        LinearLayout layoutMenuBar = (LinearLayout)findViewById(R.id.LinearLayoutMenuBar);
        TextView textViewDetails   = (TextView)layoutMenuBar.findViewById(R.id.TextViewDetails);
        TextView textViewNotes     = (TextView)layoutMenuBar.findViewById(R.id.TextNotes);
        TextView textViewList      = (TextView)layoutMenuBar.findViewById(R.id.TextViewAll);
        
        textViewDetails.setBackgroundColor(Color.BLACK);
        textViewNotes.setBackgroundColor(Color.BLACK);
        textViewList.setBackgroundColor(Color.BLACK);
        
        if (m_iCurrentMenu == MENU_RECORD)
        {
            textViewDetails.setBackgroundColor(App.Colors.ColorDejaBlue);
            initializeDetails();
        }
        else if (m_iCurrentMenu == MENU_NOTE)
        {
            textViewNotes.setBackgroundColor(App.Colors.ColorDejaBlue);
            initializeNote();
        }
        else if (m_iCurrentMenu == MENU_LINKED)
        {
            textViewList.setBackgroundColor(App.Colors.ColorDejaBlue);
            initializeList();
        }
        
    }
    
    protected void initializeDetails()
    {
        // The gesture detector is recreated each time the details tab is built.
        m_gestureDetector   = getGestureDetector();
        ScrollView scrollView = (ScrollView)findViewById(R.id.ScrollView01);        
        
        m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
        
        scrollView.setVisibility(View.VISIBLE);

        // Inflates the details card into the ScrollView. Later lookups through the activity's
        // findViewById reach these views because the ScrollView is in the activity's hierarchy.
        View.inflate(getContext(), R.layout.contact_details, scrollView);   
        
        changeAppearance(scrollView, new int[]{R.id.LinearLayoutTitle, R.id.LinearLayoutMenuBar});        
        updateAllFonts(scrollView);
        updateCardTheme(scrollView, m_iThemeID);
        
        m_textName         = (TextView)scrollView.findViewById(R.id.TextViewName);
        m_textCompany      = (TextView)scrollView.findViewById(R.id.TextViewCompany);
        m_layoutEmail      = (LinearLayout)scrollView.findViewById(R.id.LinearLayoutEmail);
        m_textLabelEmail   = (TextView)m_layoutEmail.findViewById(R.id.TextViewLabelEmail);
        m_textEmail1       = (TextView)m_layoutEmail.findViewById(R.id.TextViewEmail1);
        m_textEmail2       = (TextView)m_layoutEmail.findViewById(R.id.TextViewEmail2);
        m_textEmail3       = (TextView)m_layoutEmail.findViewById(R.id.TextViewEmail3);
        
        m_textChildren      = (TextView)findViewById(R.id.TextViewChildren);
        m_textBirthday      = (TextView)findViewById(R.id.TextViewBirthday);
        m_textAnniversary   = (TextView)findViewById(R.id.TextViewAnniversary);
        m_textJobTitle      = (TextView)findViewById(R.id.TextViewJobTitle);
        m_textNickname      = (TextView)findViewById(R.id.TextViewNickname);
        m_textDepartment	= (TextView)findViewById(R.id.TextViewDepartment);
        m_textSpouse        = (TextView)findViewById(R.id.TextViewSpouse);
        m_textPrivate       = (TextView)findViewById(R.id.TextViewPrivate);       
                
        m_textAddress1          = (TextView)findViewById(R.id.TextViewAddress1);
        m_textLabelAddress1     = (TextView)findViewById(R.id.TextViewLabelAddress1);
        m_textAddress2          = (TextView)findViewById(R.id.TextViewAddress2);
		m_textLabelAddress2     = (TextView)findViewById(R.id.TextViewLabelAddress2);
        m_textAddress3          = (TextView)findViewById(R.id.TextViewAddress3);
		m_textLabelAddress3     = (TextView)findViewById(R.id.TextViewLabelAddress3);
        // User fields reuse the phone row layout with the call and SMS buttons hidden (false).
        // setUserField shows them again when a value passes isPhone.
        m_layoutUser[0]         = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser1), false);
        m_layoutUser[1]         = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser2), false);
        m_layoutUser[2]         = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser3), false);
        m_layoutUser[3]         = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser4), false);
        m_layoutUser[4]         = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser5), false);
        m_layoutUser[5]         = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser6), false);
        m_layoutUser[6]         = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser7), false);
        m_layoutUser[7]         = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser8), false);
        m_layoutUser[8]         = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutUser9), false);
        
        // The value views live inside each freshly inflated row, so they can only be looked up
        // after initializePhoneLayout has replaced the row's children.
        for (int i = 0; i < 9; i++)
            m_textUser[i] = (TextView)m_layoutUser[i].findViewById(R.id.TextViewValue);
        
        m_textLabelIMChat1  = (TextView)findViewById(R.id.TextViewLabelIMChat1);
        m_textIMChat1       = (TextView)findViewById(R.id.TextViewIMChat1);
    	m_textLabelIMChat2  = (TextView)findViewById(R.id.TextViewLabelIMChat2);
        m_textIMChat2       = (TextView)findViewById(R.id.TextViewIMChat2);
    	m_textLabelIMChat3  = (TextView)findViewById(R.id.TextViewLabelIMChat3);
        m_textIMChat3       = (TextView)findViewById(R.id.TextViewIMChat3);
                
        // Phone rows keep their call and SMS buttons (true); addPhoneLink hides them later when
        // the device has no phone support.
        m_layoutPhone[0]            = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone1), true);
        m_layoutPhone[1]            = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone2), true);
        m_layoutPhone[2]            = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone3), true);
        m_layoutPhone[3]            = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone4), true);
        m_layoutPhone[4]            = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone5), true);
        m_layoutPhone[5]            = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone6), true);
        m_layoutPhone[6]            = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone7), true);
        m_layoutPhone[7]            = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone8), true);
        m_layoutPhone[8]            = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone9), true);
        m_layoutPhone[9]            = initializePhoneLayout((LinearLayout)findViewById(R.id.LinearLayoutPhone10), true);
        
        for (int i = 0; i < 10; i++)
        {
            // Each phone row provides both a label and a value view from the shared row layout.
            m_textLabelPhone[i] = (TextView)m_layoutPhone[i].findViewById(R.id.TextViewLabel);
            m_textPhone[i]      = (TextView)m_layoutPhone[i].findViewById(R.id.TextViewValue);
        }
        
        m_textLabelUrl1 = (TextView)findViewById(R.id.TextViewLabelUrl1);
        m_textUrl1      = (TextView)findViewById(R.id.TextViewUrl1);
		m_textLabelUrl2 = (TextView)findViewById(R.id.TextViewLabelUrl2);
        m_textUrl2      = (TextView)findViewById(R.id.TextViewUrl2);
		m_textLabelUrl3 = (TextView)findViewById(R.id.TextViewLabelUrl3);
        m_textUrl3      = (TextView)findViewById(R.id.TextViewUrl3);
        
        m_layoutPicture = (LinearLayout)findViewById(R.id.LinearLayoutPicture);
        m_imagePicture  = (ImageView)findViewById(R.id.ImageViewPicture);
        
        m_layoutRingtone = (LinearLayout)findViewById(R.id.LinearLayoutRingtone);
        m_textRingtone   = (TextView)findViewById(R.id.TextViewRingtone);
        // The ringtone row is hidden up front when ringtones are unsupported. loadDetails repeats
        // the support check before filling or showing it.
        if (!App.isRingtoneSupported())
            m_layoutRingtone.setVisibility(View.GONE);

        initializeCategories(R.id.LinearLayoutCategoryList, 0, true);
                                                                            
        //
        // When the user clicks on the address, launch maps
        //
        View.OnClickListener onAddress1Click = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				launchMap(getLocationInfo(1).Name);
			}
		};
        View.OnClickListener onAddress2Click = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				launchMap(getLocationInfo(2).Name);
			}
		};
        View.OnClickListener onAddress3Click = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				launchMap(getLocationInfo(3).Name);
			}
		};
		
		//
		// When user long clicks the address, just copy it to the clipboard
		//
        View.OnLongClickListener onAddress1LongClick = new View.OnLongClickListener()
		{
			// Long press copies the address text instead of opening a map; onLongClickAddress
			// returns true so the press is consumed.
			@Override
			public boolean onLongClick(View v)
			{
				return onLongClickAddress(1);
			}
		};
        View.OnLongClickListener onAddress2LongClick = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return onLongClickAddress(2);
			}
		};
        View.OnLongClickListener onAddress3LongClick = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return onLongClickAddress(3);
			}
		};
        
        // The icon and the whole address row share one listener, so tapping either behaves the
        // same.
        findViewById(R.id.ImageViewAddress1).setOnClickListener(onAddress1Click);
        findViewById(R.id.LinearLayoutAddress1).setOnClickListener(onAddress1Click);
        findViewById(R.id.ImageViewAddress2).setOnClickListener(onAddress2Click);
        findViewById(R.id.LinearLayoutAddress2).setOnClickListener(onAddress2Click);
        findViewById(R.id.ImageViewAddress3).setOnClickListener(onAddress3Click);
        findViewById(R.id.LinearLayoutAddress3).setOnClickListener(onAddress3Click);
        
        findViewById(R.id.ImageViewAddress1).setOnLongClickListener(onAddress1LongClick);
        findViewById(R.id.LinearLayoutAddress1).setOnLongClickListener(onAddress1LongClick);
        findViewById(R.id.ImageViewAddress2).setOnLongClickListener(onAddress2LongClick);
        findViewById(R.id.LinearLayoutAddress2).setOnLongClickListener(onAddress2LongClick);
        findViewById(R.id.ImageViewAddress3).setOnLongClickListener(onAddress3LongClick);
        findViewById(R.id.LinearLayoutAddress3).setOnLongClickListener(onAddress3LongClick);
        
        // The thumbnail opens the stored photo only when MapFileOther names an existing file. The
        // path is the location pictures directory with the file name appended; an empty or missing
        // file makes the tap do nothing.
        findViewById(R.id.imageViewAddress1Thumbnail).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				LocationPickerDialog.LocationInfo cLocationInfo = null;
				
				cLocationInfo = getLocationInfo(1);
				if (cLocationInfo.MapFileOther != null && cLocationInfo.MapFileOther.length() > 0 && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + cLocationInfo.MapFileOther))
					showImageDialog(App.getStorageLocationLocationPictures(getContext()) + cLocationInfo.MapFileOther);
			}
		});
        findViewById(R.id.imageViewAddress2Thumbnail).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				LocationPickerDialog.LocationInfo cLocationInfo = null;
				
				cLocationInfo = getLocationInfo(2);
				if (cLocationInfo.MapFileOther != null && cLocationInfo.MapFileOther.length() > 0 && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + cLocationInfo.MapFileOther))
					showImageDialog(App.getStorageLocationLocationPictures(getContext()) + cLocationInfo.MapFileOther);
			}
		});
        findViewById(R.id.imageViewAddress3Thumbnail).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				LocationPickerDialog.LocationInfo cLocationInfo = null;
				
				cLocationInfo = getLocationInfo(3);
				if (cLocationInfo.MapFileOther != null && cLocationInfo.MapFileOther.length() > 0 && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + cLocationInfo.MapFileOther))
					showImageDialog(App.getStorageLocationLocationPictures(getContext()) + cLocationInfo.MapFileOther);
			}
		});                    

        LinearLayout layoutRoot = (LinearLayout)findViewById(R.id.LinearLayoutRoot);
        // Both the root and the ScrollView are registered so a long press anywhere in the card
        // opens the context menu.
        registerForContextMenu(layoutRoot);
        registerForContextMenu(scrollView);   

        // Linked records appear inside the details card only when the journal is off or its tab is
        // hidden.
        if (showLinkingInDetails())
            initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
        
        //
        // Abbreviate a few labels if they are too wide to fit on the small screen
        //
        int maxlabelWidthPixels = (int)(100 * App.getDisplayMetrics(getContext()).density);
        TextView textLabelDepartment    = (TextView)findViewById(R.id.TextViewLabelDepartment);
        if (getWidthOfTextView(getContext(), textLabelDepartment.getText().toString(), getViewStyle()) > maxlabelWidthPixels)
        	textLabelDepartment.setText(R.string.department_abbrev);
        
        TextView textLabelAnniversary   = (TextView)findViewById(R.id.TextViewLabelAnniversary);
        if (getWidthOfTextView(getContext(), textLabelAnniversary.getText().toString(), getViewStyle()) > maxlabelWidthPixels)
        	textLabelAnniversary.setText(R.string.anniversary_abbrev);
        
        m_textNotes  = (TextView)findViewById(R.id.TextViewNotes);
        // Applies the user's note-link setting (default 7) and the note font size before
        // loadDetails sets any text.
        noteLinksToLinkify(m_textNotes, (int)App.getPrefLong("noteLinks", 7L)); 
        updateNoteFontSize(m_textNotes);
                
        // The attachment list follows the current theme; loadDetails fills it later.
        AttachmentListControl attachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
        attachmentListControl.setThemeID(m_iThemeID);
        
        // This button is shown only when loadDetails truncated a long note; it opens the full note
        // tab.
        findViewById(R.id.buttonClickForNotes).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showTabNotes();
			}
		});
        findViewById(R.id.linearLayoutNote).setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View arg0)
			{
				return onLongClickNotes();
			}
		});
    }
    
    /**
     * Builds the note-only tab. m_textNotes is rebound to this layout's view, so loadNoteField
     * writes into it from here on.
     */
    protected void initializeNote()
    {
        ScrollView scrollView = (ScrollView)findViewById(R.id.ScrollView01); 
        
        m_iDisplaySizeID = DejaLink.loadDisplaySize(this);

        scrollView.setVisibility(View.VISIBLE);
        
        View.inflate(getContext(), R.layout.contact_note, scrollView);   
        changeAppearance(scrollView, new int[]{R.id.LinearLayoutTitle, R.id.LinearLayoutMenuBar});        
        updateAllFonts(scrollView);
        updateCardTheme(scrollView, m_iThemeID);
        
        m_textNotes  = (TextView)findViewById(R.id.TextViewNotes);
        noteLinksToLinkify(m_textNotes, (int)App.getPrefLong("noteLinks", 7L));
        updateNoteFontSize(m_textNotes);
        
        LinearLayout layoutRoot = (LinearLayout)findViewById(R.id.LinearLayoutRoot);
        View layoutNote = scrollView.findViewById(R.id.linearLayoutNote);
        layoutNote.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return onLongClickNotes();
			}
		});
        // The note text itself is registered as well, so a long press on it also reaches the
        // context menu.
        registerForContextMenu(layoutRoot);
        registerForContextMenu(m_textNotes);
        registerForContextMenu(scrollView);   
    }
    
    /**
     * Shows the linked-records list. The ScrollView and summary are restyled, taps are routed to
     * onListItemClick, and an onScroll listener triggers a list extension when either end is
     * reached.
     */
    protected void initializeList()
    {

        LinearLayout linearLayoutRoot = (LinearLayout)findViewById(R.id.LinearLayoutRoot);
        changeAppearance(linearLayoutRoot, new int[]{R.id.LinearLayoutTitle, R.id.LinearLayoutMenuBar});        
        
        updateAllFonts((LinearLayout)findViewById(R.id.LayoutSummary));
        updateAllFonts((ScrollView)findViewById(R.id.ScrollView01));
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMenuBar));
        
        updateCardTheme((LinearLayout)findViewById(R.id.LayoutSummary), m_iThemeID);
        updateCardTheme((ScrollView)findViewById(R.id.ScrollView01), m_iThemeID);
        
        // Wires taps only when the layout has a list view; the calls below use getListView without
        // that check.
        ListView cListView = getListView();
        if (cListView != null)
        {
            cListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
                {
                    onListItemClick((ListView)parent, v, position, id);
                }
            });        
        }
        
        getListView().setVisibility(View.VISIBLE);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // If we aren't already retrieving the list
                if (m_threadBuildInternalTableDB == null && !m_bInitializingInternalTable && visibleItemCount > 0)
                {                
                    // Runs only when no build thread or queued build exists and some rows are
                    // visible. When every row already fits on screen there is no edge to scroll
                    // past, so nothing is fetched.
                    if (firstVisibleItem == 0 && visibleItemCount == totalItemCount)
                    {
                        Log.d(TAG, "onScroll() - Ignoring since all items in list are already visible");           
                    }
                    // If we scrolled to the bottom, then let it query upcoming items in the list and insert them into the history table
                    // to make sure we can get more of them when they scroll down
                    else if (visibleItemCount + firstVisibleItem >= totalItemCount)
                    {
                        // At the bottom, the 31 days after the current end are requested, with at
                        // least 10 more rows than are shown now. For example, 20 rows now gives a
                        // minimum of 30.
                        if (!m_bSkipScrollRetrieval)
                        {
                            Log.d(TAG, "Scrolled to end, building more internal events");
                            
                            startBuildInternalTableDelayed(m_lEndIntervalDate, m_lEndIntervalDate + INTERVAL_MILLISECONDS, m_iLastRecordCount + MINIMUM_RECORD_INCREMENT, INTERVAL_MILLISECONDS_LARGER, null, m_lRecordID);
                        }
                    }
                    // If we scrolled to the top, then query prior items so they scroll
                    else if (firstVisibleItem == 0 && totalItemCount > 0)
                    {
                        // At the top, a fetch starts only if the first visible row has just become
                        // 0, so staying at the top does not refetch. The start moves back 31 days,
                        // the end is kept, and the larger interval is passed negated as the
                        // increment.
                        if (!m_bSkipScrollRetrieval && m_iLastScrollIndex != firstVisibleItem)
                        {
                            Log.d(TAG, "Scrolled to start, building more internal events");
                            
                            // Move only the start date back by one interval
                            m_bScrollingBack   = true;
                            m_lStartIntervalDate -= INTERVAL_MILLISECONDS;
                            
                            startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 0, -INTERVAL_MILLISECONDS_LARGER, null, m_lRecordID);
                        }
                    }
                    
                    // Stored after the edge checks, so the next call compares against this call's
                    // position.
                    m_iLastScrollIndex  = firstVisibleItem;
                    
                    // The timestamp of the first visible row is kept in m_lLastScrollDate.
                    Record event = (Record)getListAdapter().getItem(firstVisibleItem);
                    m_lLastScrollDate = event.lTimestamp;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            } 
        });
        
        // Typing on this screen starts a local search instead of being dropped.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    }    
    
    /**
     * Adapter for the list of linked records, grouped by day
     */
    public class ListArrayAdapter extends BaseListActivity.BaseArrayAdapter<Record>
    {
        /**
         * The row style comes from the display size saved for this activity class.
         */
        public ListArrayAdapter(Context cContext, int iResourceID, List<Record> cList)
        {
            super(cContext, iResourceID, cList);
            
            updateStyle(DejaLink.loadDisplaySize(ContactViewActivity.class, 0));
        }

        /**
         * Returns the long date string for a row only at the first position that produced it,
         * recorded in m_hashHeaders; other rows on that day get null. Example: rows 3 and 4 fall
         * on the same day, so row 3 registers position 3 and gets the header, and row 4 gets null.
         * refreshList builds a new adapter each time, so the map starts empty after every refresh.
         */
        public String getSectionHeader(int iPosition, Record pEvent)
        {
            String              sHeader         = "";
            ClxSimpleDateFormat cDateFormat     = ClxSimpleDateFormat.getLongDateFormatWithDayOfWeek(m_context);
            
            sHeader = cDateFormat.format(pEvent.lTimestamp);
            
            Integer iHeaderPosition = m_hashHeaders.get(sHeader);
            if (iHeaderPosition == null)
            {                   
                iHeaderPosition = iPosition;
                m_hashHeaders.put(sHeader, iHeaderPosition);

                return sHeader;
            }
            else
            {
                // A row drawn again keeps its header only if it is the position registered for
                // that date.
                if (iHeaderPosition.intValue() == iPosition)
                    return sHeader;
                else
                    return null;
            }
        }
        
        @Override
        public View getView(int iPosition, View convertView, ViewGroup parent) 
        {
            // A new row view is inflated on every call; convertView is not reused.
            Record      pEvent          = getItem(iPosition);
            final int   iHeaderColor = getContext().getResources().getColor(R.color.groupby_header);
            // Private rows are masked only while the activity's mask-private flag is set.
            boolean     bMasked         = (pEvent.bPrivate && ContactViewActivity.this.m_bMaskPrivate);
                    
            View view = View.inflate(m_context, R.layout.linked_record_row, null);
            
            TextView    textHeader  = (TextView)view.findViewById(R.id.section_header);            
            String      sHeader     = getSectionHeader(iPosition, pEvent);
            if (sHeader != null)
            {
                textHeader.setVisibility(View.VISIBLE);
                textHeader.setText(sHeader);
                textHeader.setBackgroundColor(iHeaderColor);
                textHeader.setTextColor(Color.BLACK);
                
                view.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.VISIBLE);
                view.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(iHeaderColor);
            }
            else
            {
                textHeader.setVisibility(View.GONE);
                view.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE);                
            }
            
            // Set the styles                    
            textHeader.setTextAppearance(m_context, m_iStyle);    
                
            String sTopField    = pEvent.sName;
            String sBottomField = "";
            
            int iStylePrimary = m_iStyle;
            int iStyleSmall   = m_iStyleSmall;
            
            // Show right time for event
            if (pEvent.getType() == 2)
            {
                Record.Event pTrueEvent = (Record.Event)pEvent;
                long lTimeStart  = pTrueEvent.lStartTime;
                long lTimeEnd    = pTrueEvent.lEndTime;
                boolean bAllDay  = pTrueEvent.bAllday;
                sBottomField     = getEventTime(lTimeStart, lTimeEnd, bAllDay);
            }
            
            // Masking replaces only non-empty fields with five asterisks, so an empty bottom line
            // stays empty.
            if (bMasked)
            {
                if (sTopField.length() > 0)
                {
                    sTopField = "*****";
                }
                if (sBottomField.length() > 0)
                    sBottomField = "*****";
            }
            
            TextView textViewTop = (TextView)view.findViewById(R.id.TextViewTop);
            textViewTop.setText(sTopField);
            textViewTop.setTextAppearance(m_context, iStylePrimary);

            TextView textViewBottom = (TextView)view.findViewById(R.id.TextViewBottom);
            textViewBottom.setText(sBottomField);
            textViewBottom.setTextAppearance(m_context, iStyleSmall);

            ImageView imageViewIcon = (ImageView)view.findViewById(R.id.ImageViewIcon);
            // Each record type supplies its own icon resource.
            Drawable drawable = ContactViewActivity.this.getResources().getDrawable(pEvent.getIcon(getContext()));
            imageViewIcon.setImageDrawable(drawable);
            
            // Fonts are applied after all text is set so the row matches the rest of the screen.
            BaseActivity.updateAllFonts((LinearLayout)view);
            
			return view; 
        }
        
        /**
         * Builds the time text for an event row. Time-only parts are used for a timed event that
         * stays within one day, date parts for all-day or multi-day events, and both for multi-day
         * timed events. Examples: a timed same-day event gives "start time - end time". A one-day
         * all-day event gives only the all-day label. A multi-day all-day event gives "start date
         * - end date". A timed multi-day event gives "date, time - date, time".
         */
        private String getEventTime(long lTimeStart, long lTimeEnd, boolean bAllDay)
        {
            ClxSimpleDateFormat cDateFormatLong     = ClxSimpleDateFormat.getMediumDateFormat(m_context);
            ClxSimpleDateFormat cDateFormatShort    = ClxSimpleDateFormat.getMediumDateFormat(m_context);
            ClxSimpleDateFormat cDateFormatTime     = ClxSimpleDateFormat.getTimeFormat(m_context);
            String              sResult             = "";
            String              sTimeStart          = "";
            String              sTimeEnd            = "";
            Date                dateTime            = null;
            boolean             bTimedEventMultiDay = false;
            
            // Check whether the start/end times are on different calendar days
            if (!EventViewInfo.isOnSameDay(lTimeStart, lTimeEnd))
                bTimedEventMultiDay = true;
                        
            // Show the start time
            if (lTimeStart > 0)
            {
                // A start of 0 or less counts as no start and adds nothing.
                dateTime  = new Date(lTimeStart);
                
                // If the days are different for this timed event, then show the day of the month and the time
                // If the days are the same but the event isn't all day, then just show the time
                if (bTimedEventMultiDay || bAllDay)
                {
                    // If it is an all day event
                    if (bAllDay)
                    {
                        // If we should just show all day, then show this
                        if (bTimedEventMultiDay)
                            sTimeStart = cDateFormatLong.format(lTimeStart);
                        else
                            sTimeStart = m_context.getString(R.string.all_day);
                    }
                    // Timed event for multiple days
                    else
                    {
                        sTimeStart = cDateFormatShort.format(dateTime);
                    }
                }
                
                // Timed events also show the time
                if (!bAllDay)
                {
                    // A date part, when present, is separated from the time by a comma.
                    if (sTimeStart.length() > 0)
                        sTimeStart += ", ";
                    sTimeStart += cDateFormatTime.format(dateTime);
                }
            }
            
            // Show the end time
            if (lTimeEnd > 0)
            {
                // The end is built the same way as the start, but an all-day end always gets its
                // date, even when single-day.
                dateTime  = new Date(lTimeEnd);
                
                // If multiple day event
                if (bTimedEventMultiDay || bAllDay)
                {
                    if (!bAllDay)
                        sTimeEnd = cDateFormatShort.format(dateTime);
                    else
                        sTimeEnd = cDateFormatLong.format(lTimeEnd);
                }    

                // Timed events also show the time
                if (!bAllDay)
                {
                    if (sTimeEnd.length() > 0)
                        sTimeEnd += ", ";
                    sTimeEnd += cDateFormatTime.format(dateTime);
                }
            }
                        
            // A single-day all-day event shows only the start part, so the all-day label is not
            // followed by a date.
            if (lTimeStart > 0 && lTimeEnd > 0) 
            {
                // If a timed event, use the standard short hand for start - end
                if (!bAllDay || bTimedEventMultiDay)
                    sResult = sTimeStart + " - " + sTimeEnd;
                else // if an all day event
                {
                    sResult = sTimeStart;
                }
            }
            else if (lTimeStart > 0)
            {
                // With only one end present, that end is shown alone; with neither, an empty
                // string is returned.
                sResult = sTimeStart;
            }
            else if (lTimeEnd > 0)
            {
                sResult = sTimeEnd;
            }            
            
            return sResult;
        }
    }
      
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        // The next/previous cursor is set up before the record loads; loadRecord fills whichever
        // tab is current.
        super.onResume();    

        setupNextPreviousCursor();

        loadRecord();
        
        // The list build is posted with a 500 ms delay, so at this point the adapter holds the
        // previous list or none. scrollToDate does nothing when there is no adapter.
        if (m_iCurrentMenu == MENU_LINKED)
            scrollToToday();
    }
    
    /**
     * Both helpers only set the text. Empty rows are hidden later in loadDetails from the text
     * they end up holding.
     */
    private void setLabel(TextView textView, String sText)
    {
        textView.setText(sText);
    }
    
    private void setField(TextView textView, String sText)
    {
        textView.setText(sText);
    }
    
    @Override
    public boolean loadRecord(long lRecordID)
    {
    	// Clearing the flag makes loadSummary redraw the header for the new id instead of keeping
    	// the previous contact's.
    	m_bSummaryLoaded = false;
        m_lRecordID = lRecordID;    	
    	
    	return loadRecord();
    }
    
    @Override
    protected boolean loadRecord()
    {
        // Refreshes the note and journal tab buttons from the stored record, then loads whichever
        // tab is current. It returns false when an exception is thrown or the tab loader fails.
        String       sLastName      = null;
        String       sFirstName     = null;
        String       sMiddleName    = null;
        String       sCompany       = null;
        // Both start true, so a null cursor or a missing record leaves both tabs visible.
        boolean      bHasNote       = true;
        boolean      bHasHistory    = true;
        boolean      bLoaded        = false;
        
        try
        {
            Cursor cursor = App.DB.getContact(m_lRecordID);
            
            // If they have the journal, then show the journal tab otherwise remove it
            boolean bUseJournal = App.getPrefLong("useDejaJournal", 1L) == 1;
            
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // The name parts and company are read only for the log line further down.
                    sLastName   = cursor.getString(13);
                    sFirstName  = cursor.getString(16);
                    sMiddleName = cursor.getString(15);
                    sCompany    = cursor.getString(77);
                    
                    // The note is kept in m_sNote for getNote. A null or zero-length note hides
                    // the notes tab.
                    m_sNote = cursor.getString(79);
                    if (m_sNote == null || m_sNote.length() == 0)
                        bHasNote = false;
                    
                    if (bUseJournal)
                    {
                        // If they have the faster hasHistory flag working, then use it if deterministic one way or the other
                        long lHasHistory = cursor.getLong(137);
                        // A stored value of 2 means no history and 0 means unknown, which triggers
                        // a table query. Any other value keeps the default true. Example: 1 shows
                        // the tab without a query.
                        if (lHasHistory == 2)
                            bHasHistory = false;
                        // If not deterministic, then we need to query the table
                        else if (lHasHistory == 0)
                            bHasHistory = Record.hasHistory(getContext(), m_lRecordID);                             
                    }
                    else
                        bHasHistory = false;
                }
                // Didn't find record
                else
                {
                    // A record that is not found keeps both tabs; the tab loaders then report the
                    // failure.
                    bHasHistory = true;
                    bHasNote    = true;
                }
                cursor.close();
            }
            
    		//
    		// If there is no note, then get rid of the tab buttons for notes
    		//
            if (bHasNote == false)
            {
                // With no note, the notes tab and its separator disappear. A user on that tab is
                // moved to details before the dispatch below runs.
                LinearLayout layoutMenuBar = (LinearLayout)findViewById(R.id.LinearLayoutMenuBar);
                layoutMenuBar.findViewById(R.id.LayoutNotes).setVisibility(View.GONE);
                layoutMenuBar.findViewById(R.id.NotesSeperateBar).setVisibility(View.GONE);
                
                // If they are looking at the notes tab, then switch back to the details
                if (m_iCurrentMenu == MENU_NOTE)
                    setCurrentTab(MENU_RECORD);
            }
            else
            {
                // The tab may have been hidden by an earlier record, so it is made visible again
                // and its label reset to white.
                LinearLayout layoutMenuBar = (LinearLayout)findViewById(R.id.LinearLayoutMenuBar);
                layoutMenuBar.findViewById(R.id.LayoutNotes).setVisibility(View.VISIBLE);
                layoutMenuBar.findViewById(R.id.NotesSeperateBar).setVisibility(View.VISIBLE);
                
                TextView textNotes = (TextView)layoutMenuBar.findViewById(R.id.TextNotes);
                textNotes.setTextColor(Color.WHITE);
            }
            
    		//
    		// If there is no History, then get rid of the tab buttons for journal
    		//
            if (bHasHistory == false)
            {
                // With the journal tab hidden, showLinkingInDetails now returns true, so the
                // linked list is built into the details card instead.
                LinearLayout layoutMenuBar = (LinearLayout)findViewById(R.id.LinearLayoutMenuBar);
                layoutMenuBar.findViewById(R.id.LinearLayoutAll).setVisibility(View.GONE);
                layoutMenuBar.findViewById(R.id.HistorySeperateBar).setVisibility(View.GONE);
                
                if (showLinkingInDetails())
                    initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
                
                // If they are looking at the journal tab, then switch back to the details
                if (m_iCurrentMenu == MENU_LINKED)
                    setCurrentTab(MENU_RECORD);
            }
            else
            {
                // Make sure the journals are showing
                LinearLayout layoutMenuBar = (LinearLayout)findViewById(R.id.LinearLayoutMenuBar);
                layoutMenuBar.findViewById(R.id.LinearLayoutAll).setVisibility(View.VISIBLE);
                layoutMenuBar.findViewById(R.id.HistorySeperateBar).setVisibility(View.VISIBLE);
                
                TextView textviewJournal = (TextView)layoutMenuBar.findViewById(R.id.TextViewAll);
                textviewJournal.setTextColor(Color.WHITE);
            }
            
            Log.d(TAG, "loadRecord() " + CL_Tables.ClxContacts.createFullName(sLastName, sFirstName, sMiddleName, null, null) + (sCompany == null ? "" : ", " + sCompany));
            
            // The dispatch runs after the tab checks above, so it uses any tab change they made.
            if (m_iCurrentMenu == MENU_RECORD)
                bLoaded = loadDetails();
            else if (m_iCurrentMenu == MENU_NOTE)
                bLoaded = loadNote();
            else if (m_iCurrentMenu == MENU_LINKED)
            {
                // The summary header for the journal tab is read once per record; the details and
                // notes loaders draw it themselves.
                if (!m_bSummaryLoaded)
                {
                    Cursor cursorContact = App.DB.getContact(m_lRecordID);
                    if (cursorContact != null)
                    {
                        if (cursorContact.moveToFirst())
                            loadSummary(cursorContact);        
                        else
                        	loadSummary(null);
                        cursorContact.close();                            
                    }
                }
                                
                //
                // For faster loading, don't time out right away or redisplay the list
                //
                m_bSkipScrollRetrieval = false;  
            
                // Determine the range of values we should request
                m_lStartIntervalDate = System.currentTimeMillis() - INTERVAL_MILLISECONDS;
                m_lEndIntervalDate   = System.currentTimeMillis() + INTERVAL_MILLISECONDS;

                // The skip flag was just cleared so edge scrolling may fetch again. The first
                // window covers 31 days either side of now and asks for at least 20 rows;
                // onBuildInternalTableCompleted widens it if fewer come back.
                startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, MINIMUM_RECORD_INCREMENT * 2, INTERVAL_MILLISECONDS_LARGER, null, m_lRecordID);
                bLoaded = true;
            }            
        }
        catch (Exception e)
        {
            Log.e(TAG, "loadRecord()", e);
            bLoaded = false;
        }
    
        return bLoaded;
    }
    
    /**
     * Draws the header above the tabs and stores the computed has-history and has-note values for
     * later loads. A null cursor draws an empty header. A second call for the same record is
     * skipped until m_bSummaryLoaded is cleared.
     */
    protected void loadSummary(Cursor cursor)
    {
    	//
    	// If we already displayed it, then skip it
    	//
    	if (m_bSummaryLoaded)
    		return;
    	
		try
		{
	        LinearLayout linearLayoutSummary = (LinearLayout)findViewById(R.id.LayoutSummary);
	        ContentValues cValues = new ContentValues();
	    	
        	//
        	// Cache the name/company for later use by copy & share menu options
        	//
	        if (cursor != null)
	        {
	    		// With no cursor both become empty strings, so the menu actions that rely on them
	    		// see an empty name.
	    		m_sName      = cursor.getString(102);
	    		m_sCompany   = cursor.getString(77);
	        }
	        else
	        {
	    		m_sName     = "";
	    		m_sCompany  = "";
	        }
        
	        String sCachedName = "";
        	String sEmail      = "";
        	String sCompany    = "";
        	// Both start at 0, meaning unknown, so a null cursor makes both of them get computed
        	// and stored below.
        	long   lHasHistory = 0;
        	long   lHasNote    = 0;
        	
        	if (cursor != null)
        	{
        		sCachedName = cursor.getString(102);
        		sEmail      = cursor.getString(9);
        		sCompany    = cursor.getString(77);        		
        		lHasHistory = cursor.getLong(137);
        		lHasNote    = cursor.getLong(136);
        	}
        	
        	((TextView)linearLayoutSummary.findViewById(R.id.TextViewName)).setText(sCachedName);
        	((TextView)linearLayoutSummary.findViewById(R.id.TextViewCompany)).setText(sCompany);
        	((TextView)linearLayoutSummary.findViewById(R.id.TextViewEmail)).setText(sEmail);
        	
    	    // Each empty header line is hidden so no blank line is left above the tabs.
    	    if (sCachedName == null || sCachedName.length() == 0)
    	        findViewById(R.id.TextViewName).setVisibility(View.GONE);
    	    else
    	        findViewById(R.id.TextViewName).setVisibility(View.VISIBLE);
    	    
    	    if (sCompany == null || sCompany.length() == 0)
                findViewById(R.id.TextViewCompany).setVisibility(View.GONE);
            else
            	findViewById(R.id.TextViewCompany).setVisibility(View.VISIBLE);

    	    if (sEmail == null || sEmail.length() == 0)         
                findViewById(R.id.TextViewEmail).setVisibility(View.GONE);
            else
            	findViewById(R.id.TextViewEmail).setVisibility(View.VISIBLE);
    	    
        	//
        	// Link it to an email intent
        	//
            TextView textViewEmail = (TextView)linearLayoutSummary.findViewById(R.id.TextViewEmail);
            View.OnClickListener onEmailClick = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	                String[] sEmails = null;
	                // The address is read from the header view at tap time, so it matches the text
	                // currently shown.
	                String sEmail = ((TextView)((LinearLayout)findViewById(R.id.LayoutSummary)).findViewById(R.id.TextViewEmail)).getText().toString();
	                                
	                sEmails = new String[]{sEmail};
	                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, sEmails);
	                // The send intent carries the address as EXTRA_EMAIL with type text/csv.
	                emailIntent.setType("text/csv");
	                startActivity(emailIntent);
				}
			};
			Utility.makeClickableView(textViewEmail, getContext(), m_iThemeID, onEmailClick);
			
			
        	// We don't have any journal info
        	if (lHasHistory == 0)
        	{
        		// 1 means the contact has history and 2 means it has none. The value is stored as
        		// hasHistory on the record so it is no longer unknown on the next load.
        		lHasHistory = (Record.hasHistory(getContext(), m_lRecordID) ? 1 : 2);
        		
        		cValues.clear();                
        		cValues.put("hasHistory", lHasHistory);
	        	App.DB.updateContact(m_lRecordID, cValues);     	
        	}
        	
        	// we don't have any note info
        	if (lHasNote == 0)
        	{
        		String sNote = null;
        		if (cursor != null)
        			sNote = cursor.getString(79);
        		
        		// A note of only whitespace counts as absent here (value 2), while loadRecord
        		// treats any non-empty string as a note.
        		lHasNote = (sNote != null && sNote.trim().length() > 0 ? 1 : 2);    		
        		
        		cValues.clear();                
        		cValues.put("hasNote", lHasNote);
	        	App.DB.updateContact(m_lRecordID, cValues);     	
        	}
        	
        	LinearLayout linearLayoutMenuBar = (LinearLayout)findViewById(R.id.LinearLayoutMenuBar);
        	// Value 2 greys the tab label; the tab itself stays visible here.
        	if (lHasNote == 2)
        		((TextView)linearLayoutMenuBar.findViewById(R.id.TextNotes)).setTextColor(Color.GRAY);
        	else
        		((TextView)linearLayoutMenuBar.findViewById(R.id.TextNotes)).setTextColor(Color.WHITE);
        	
        	if (lHasHistory == 2)
        		((TextView)linearLayoutMenuBar.findViewById(R.id.TextViewAll)).setTextColor(Color.GRAY);
        	else
        		((TextView)linearLayoutMenuBar.findViewById(R.id.TextViewAll)).setTextColor(Color.WHITE);
        	
        	if (App.useNewInterface(getContext()))
        	{
        		// With no cursor the category line gets an empty string.
        		fillCategoryLineView((CategoryLineView)findViewById(R.id.categoryLineViewTitle), cursor != null ? cursor.getString(127) : "");        	
        		findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
        	}
	        
	        // Set only after everything above succeeded; an exception leaves it false so the next
	        // call tries again.
	        m_bSummaryLoaded = true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "loadSummary()", e);
		}
    }
    
    protected boolean loadDetails()
    {
        // Fills the details card from the record, then decides row by row what to show. It returns
        // true when the record loaded, and also when a private record is waiting on the unlock
        // dialog.
        Calendar	 calDate		= Calendar.getInstance();
		Date         date			= null;
        
        Cursor cursor = null;
        
        boolean bLoaded         = false;
        boolean bPrivateUnlock  = false;
        
        try
        {
        	// Web address numbering restarts for each load.
        	m_iOnWebSite = 1; // Start with first internet address
        	
            // A non-positive id or a missing database gives no cursor, and every row below is
            // hidden as not loaded.
            if (m_lRecordID <= 0 || App.DB == null)
                cursor = null;
            else
                cursor = App.DB.getContact(m_lRecordID);
            
            if (cursor != null)
            {
            	bLoaded = cursor.moveToFirst();
            	    
                if (!bLoaded)
                    Log.d(TAG, "loadDetails() failed to find record by id");
                else if (cursor.getLong(128) == 1 && !DejaLink.isPrivacyPasswordValid(true))
                {
                    // A private record with no valid privacy password is treated as not loaded.
                    // The unlock dialog shown at the end reloads it on success or closes the
                    // activity.
                    bPrivateUnlock = true;
                    bLoaded = false;
                }
            }
            
            if (bLoaded)
        	{
            	//
            	// Repair invalid address labels and reload the record
            	//
            	if (!App.DB.isAddressLabelsValid(cursor))
            	{
            		// The stored labels are repaired in the database, so the cursor is closed and
            		// the record queried again to read the repaired values.
            		App.DB.fixAddressLabels();
            		
            		cursor.close();            		
            		cursor = App.DB.getContact(m_lRecordID);
            		cursor.moveToFirst();
            	}
                
                //
                // Cache the name/company for later use by copy & share menu options
                //
                m_sName      = cursor.getString(102);
                // The name and company are cached for the copy, share, delete and shortcut
                // actions.
                m_sCompany   = cursor.getString(77);
                
                setField(m_textName, m_sName);
                setField(m_textCompany, m_sCompany);
                     
                setField(m_textChildren, cursor.getString(104));
                setField(m_textJobTitle, cursor.getString(78));
                setField(m_textNickname, cursor.getString(19));
                setField(m_textSpouse, cursor.getString(107));
                setField(m_textDepartment, cursor.getString(138));
                
                String sNote = cursor.getString(79);
                if (sNote != null && sNote.length() > 0)
                {
                    // Notes longer than 2048 characters are cut and shown with "...", and the
                    // full-note button appears. Example: a 5000-character note shows 2051
                    // characters. Since that stays under 10000, loadNoteField never delays it
                    // here.
                    if (sNote.length() > NOTE_IN_DETAILS_SIZE)
                    {
                        sNote = sNote.substring(0, NOTE_IN_DETAILS_SIZE) + "...";
                        findViewById(R.id.linearLayoutNoteButton).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        findViewById(R.id.linearLayoutNoteButton).setVisibility(View.GONE);
                    }
                    
                    loadNoteField(sNote);
                    findViewById(R.id.linearLayoutNote).setVisibility(View.VISIBLE);
                    
                    //
                    // If they clicked on a search result, then highlight any found text
                    //
			    	if (m_bLaunchedFromSearch)
			    	{
			    		// The search text from the launching intent is highlighted in the note.
			    		String sSearchText = getIntent().getStringExtra("extraSearchText");
			    		
			    		highlightSearch(sSearchText, m_textNotes);
			    	}
                }
                else
                    findViewById(R.id.linearLayoutNote).setVisibility(View.GONE);
                
                // Cleared before addCategories so the category row check at the end reflects only
                // this record.
                m_sCategories = null;
                String sCategories = cursor.getString(127);
                if (sCategories == null || sCategories.length() == 0)
                	sCategories = cursor.getString(1);
                addCategories(sCategories);    

                // A stored value of 1 shows "Yes"; any other value leaves the field empty so its
                // row is hidden.
                if (cursor.getLong(128) == 1)
                    setField(m_textPrivate, getContext().getString(R.string.Yes));
                else
                    setField(m_textPrivate, "");
                                                                
                //
                // Which address format to use?
                //
                boolean bForceUSFormat = false;
                // A stored addressFormat of 1 forces the US layout for all three addresses.
                if (App.getPrefLong(getContext(), "addressFormat", 0L) == 1)
                	bForceUSFormat = true;

                LocationPickerDialog.LocationInfo   cLocationInfo = null;
                
                // The company is set only on the first address; addresses 2 and 3 set it to null.
                // Every field is overwritten on each load because the objects are reused.
                cLocationInfo = getLocationInfo(1);
                cLocationInfo.Name      = cursor.getString(62);
                cLocationInfo.Latitude  = cursor.getDouble(139);
                cLocationInfo.Longitude = cursor.getDouble(142);
                cLocationInfo.Company   = cursor.getString(77);
                cLocationInfo.Street    = cursor.getString(71);
                cLocationInfo.City      = cursor.getString(53);
                cLocationInfo.State     = cursor.getString(68);
                cLocationInfo.Zip       = cursor.getString(74);
                cLocationInfo.Country   = cursor.getString(56);
                cLocationInfo.MapType	= cursor.getInt(146);
                cLocationInfo.MapFile	= cursor.getString(149);
                cLocationInfo.MapFileOther  = cursor.getString(152);
                cLocationInfo.ForceUSFormat = bForceUSFormat;
                setLabel(m_textLabelAddress1, getAddressLabel(cursor.getInt(65)));
                setLocation(1, cLocationInfo);                
                
                cLocationInfo = getLocationInfo(2);
                cLocationInfo.Name      = cursor.getString(63);
                cLocationInfo.Company   = null; // only show company for first address
                cLocationInfo.Latitude  = cursor.getDouble(140);
                cLocationInfo.Longitude = cursor.getDouble(143);
                cLocationInfo.Street    = cursor.getString(72);
                cLocationInfo.City      = cursor.getString(54);
                cLocationInfo.State     = cursor.getString(69);
                cLocationInfo.Zip       = cursor.getString(75);
                cLocationInfo.Country   = cursor.getString(57);
                cLocationInfo.MapType	= cursor.getInt(147);
                cLocationInfo.MapFile	= cursor.getString(150);
                cLocationInfo.MapFileOther	= cursor.getString(153);
                cLocationInfo.ForceUSFormat = bForceUSFormat;
                setLabel(m_textLabelAddress2, getAddressLabel(cursor.getInt(66)));
                setLocation(2, cLocationInfo);
                
                cLocationInfo = getLocationInfo(3);
                cLocationInfo.Name      = cursor.getString(64);
                cLocationInfo.Company   = null; // only show company for first address
                cLocationInfo.Latitude  = cursor.getDouble(141);
                cLocationInfo.Longitude = cursor.getDouble(144);
                cLocationInfo.Street    = cursor.getString(73);
                cLocationInfo.City      = cursor.getString(55);
                cLocationInfo.State     = cursor.getString(70);
                cLocationInfo.Zip       = cursor.getString(76);
                cLocationInfo.Country   = cursor.getString(58);
                cLocationInfo.MapType	= cursor.getInt(148);
                cLocationInfo.MapFile	= cursor.getString(151);
                cLocationInfo.MapFileOther	= cursor.getString(154);
                cLocationInfo.ForceUSFormat = bForceUSFormat;
                setLabel(m_textLabelAddress3, getAddressLabel(cursor.getInt(67)));
                setLocation(3, cLocationInfo);
                    
                // All three email values get a tap link even when empty; empty ones are hidden by
                // the email count further down.
                setField(m_textEmail1, cursor.getString(9));
                setField(m_textEmail2, cursor.getString(10));
                setField(m_textEmail3, cursor.getString(11));
                addEmailLink(m_textEmail1);
                addEmailLink(m_textEmail2);
                addEmailLink(m_textEmail3);
                
                // User fields 1 to 9 are read through the custom-value column helper and handed to
                // setUserField with 0-based indexes.
                int iValueColumn = 0;
                for (int i = 0; i < 9; i++)
                {
                    iValueColumn = CL_Tables.ClxContacts.getCustomValueCol(i + 1);
                    setUserField(i, cursor.getString(iValueColumn));
                }
                
                setField(m_textIMChat1, cursor.getString(89));
                setLabel(m_textLabelIMChat1, getIMChatLabel(cursor.getInt(86), cursor.getString(80)));
                setField(m_textIMChat2, cursor.getString(90));
                setLabel(m_textLabelIMChat2, getIMChatLabel(cursor.getInt(87), cursor.getString(81)));
                setField(m_textIMChat3, cursor.getString(91));
                setLabel(m_textLabelIMChat3, getIMChatLabel(cursor.getInt(88), cursor.getString(82))); 
                
                int iPhoneLabelColumn       = 0;
                int iPhoneCustomLabelColumn = 0;
                
                for (int i = 0; i < 10; i++)
                {
                	// The helper columns are 1-based, so row i reads slot i + 1.
                	iValueColumn           = CL_Tables.ClxContacts.getPhoneValueCol(i + 1);
                    iPhoneLabelColumn      = CL_Tables.ClxContacts.getPhoneLabelCol(i + 1);
                    iPhoneCustomLabelColumn= CL_Tables.ClxContacts.getPhoneCustomLabelCol(i + 1);
                    setField(m_textPhone[i], cursor.getString(iValueColumn));
                    setLabel(m_textLabelPhone[i], getPhoneLabel(cursor.getInt(iPhoneLabelColumn), cursor.getString(iPhoneCustomLabelColumn)));
                    // The row layout is passed, so addPhoneLink finds its buttons there and
                    // ignores the button id arguments.
                    addPhoneLink(m_textPhone[i], cursor.getInt(iPhoneLabelColumn), 1, 0, 0, m_layoutPhone[i]);

                    if (m_textPhone[i] != null)
                    {
	                    // The number is taken back from the view rather than the cursor, so it is
	                    // exactly what was displayed.
	                    String sPhone = m_textPhone[i].getText().toString();
	                    sPhone = stripPhoneOfWhitespace(sPhone);
	
	                    // Numbers of 15 characters or fewer after stripping fit on one line and
	                    // are centered vertically. Example: "(555) 123-4567" strips to 10 digits
	                    // and is shrunk to one line.
	                    if (sPhone.length() <= 15) // short enough to fit on one line
	                    {
	                    	CardTextView textValue = (CardTextView)m_layoutPhone[i].findViewById(R.id.TextViewValue);
	                    	textValue.shrinkToOneLine(true);
	
	                    	((LinearLayout)m_layoutPhone[i].getChildAt(0)).setGravity(Gravity.CENTER_VERTICAL);
	                    }
                    }
                }
                
                // Each web address label is picked by its position (1, 2, 3) through m_iOnWebSite.
                setField(m_textUrl1, cursor.getString(95));
                setLabel(m_textLabelUrl1, getUrlLabel(cursor.getInt(92), m_iOnWebSite, getContext()));
                setField(m_textUrl2, cursor.getString(96));
                setLabel(m_textLabelUrl2, getUrlLabel(cursor.getInt(93), ++m_iOnWebSite, getContext()));
                setField(m_textUrl3, cursor.getString(97));
                setLabel(m_textLabelUrl3, getUrlLabel(cursor.getInt(94), ++m_iOnWebSite, getContext()));
                
                //
                // If we have the ringtone coloumn, then fill it if they have one selected
                //
                if (App.isRingtoneSupported())
                {
	                // The field is cleared first, so it stays empty, and the row is hidden, when
	                // neither the contact nor its categories name a ringtone.
	                setField(m_textRingtone, "");
	                
	                // First check the specific sound set for this contact
	                long lRingtoneID = cursor.getLong(130);
	                
	                // Didn't have one for the contact so lookup the one for the categories
	                if (lRingtoneID == 0)
	                	lRingtoneID = App.DB.getRingtoneForCategories(cursor.getString(127));
	                
	                // Do we have a valid set ringtone ID?
	                if (lRingtoneID > 0)
	                {
		                // The ringtone name is shown only when the ringtone row is found.
		                Cursor cursorRingtone = App.DB.getRingtone(lRingtoneID);
		                if (cursorRingtone != null) 
		                {
		                	if (cursorRingtone.moveToFirst())
		                		setField(m_textRingtone, cursorRingtone.getString(6));
		                	cursorRingtone.close();
		                }
	                }
                }
                
                //
                // If we have a picture attached, then show it
                //
                // Try to load from picture file first, otherwise from the native contact picture
                String sPicture = cursor.getString(103);
                // The picture file named on the contact wins; otherwise the second picture field
                // is tried.
                if (sPicture == null || sPicture.length() == 0)
                	sPicture = cursor.getString(126);
                
                if (sPicture != null && sPicture.length() > 0)
                {
                    m_imagePicture.setVisibility(View.VISIBLE);
                    
                    // A picture whose file is missing keeps the image view visible but unchanged
                    // and only logs the path.
                    String sPath = App.getStorageLocationPictures(getContext(), sPicture);
                    if (new File(sPath).exists())
                    {
                        Drawable drawable = null;
                        
                        // SDK level 5 and later go through the ClxBitmapDrawable helper; older
                        // SDKs build a BitmapDrawable straight from the path.
                        if (App.GetSdkVersion() >= 5)
							drawable = ClxBitmapDrawable.getBitmapDrawable(getContext().getResources(), sPath);
                        else	
							drawable = new BitmapDrawable(sPath);

						int iWidth = drawable.getIntrinsicWidth();
                        
                        Log.d(TAG, "Using picture of width " + iWidth);
                        
                        // Limit the picture to the screen width in portrait orientation
                        DisplayMetrics metrics = App.getDisplayMetrics(getContext());
                        // In portrait, the width is capped at the screen width. Example: on a 1080
                        // x 1920 screen a 1500-pixel-wide image is shown 1080 pixels wide;
                        // landscape leaves it uncapped.
                        if (metrics.widthPixels < metrics.heightPixels && iWidth > metrics.widthPixels)
                            iWidth = metrics.widthPixels;

                        if (iWidth > 0)
                            m_imagePicture.getLayoutParams().width = iWidth;

                        m_imagePicture.setImageDrawable(drawable);
                    }
                    else
                    	Log.d(TAG, "loadDetails() picture file does not exist: " + sPath);
                }
                else
                    m_imagePicture.setVisibility(View.GONE);
                
                //
                // Load the birthday/anniversary dates
                //
                String sDateBirthday    = cursor.getString(105);
                String sDateAnniversary = cursor.getString(106);
                                    
                // A value that does not convert leaves the field empty and its row hidden. A valid
                // date shows as the date followed by the years since it.
                date = CL_Tables.ClxContacts.convertBirthdayAnniversary(sDateBirthday);
                if (date != null)
                {
                    calDate.setTime(date);    
                    setField(m_textBirthday, dateToYearString(calDate, false));
                }
                else
                    setField(m_textBirthday, "");

                date = CL_Tables.ClxContacts.convertBirthdayAnniversary(sDateAnniversary);
                if (date != null)
                {                
                    calDate.setTime(date);
                    setField(m_textAnniversary, dateToYearString(calDate, true));
                }
                else
                    setField(m_textAnniversary, "");                     
                
                // Linked ids are shown only when the journal tab is not handling them.
                if (showLinkingInDetails())
                    addLinks(cursor.getString(134), cursor.getString(135));
                
                // Attachments are looked up with record type 1, which onView also treats as a
                // contact. The section is hidden when the list is empty.
                AttachmentListControl attachmentListControl = (AttachmentListControl)findViewById(R.id.attachmentListControl);
                attachmentListControl.clearAttachments();
                attachmentListControl.addAttachments(App.DB.getAttachmentInfos(1, m_lRecordID));
                if (attachmentListControl.getAttachments().size() == 0)
                	findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
                else
                	findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
                
            	BaseActivity.updateAllFonts(attachmentListControl);

            	// The plan-plus build relabels the category row.
            	if (App.isPlanPlus(getContext()))
            		((TextView)findViewById(R.id.TextViewLabelCategory)).setText(R.string.category_contact);
        	}
        }
        catch (Exception e)
        {
            Log.e(TAG, "loadRecord()", e);
            bLoaded = false;
        }
        
    	// The header is drawn from the same cursor before it is closed; a failed load draws an
    	// empty header.
    	if (bLoaded)
    		loadSummary(cursor);
    	else
    		loadSummary(null);
    	
    	if (cursor != null)
    		cursor.close();
            	        
        //
        // For empty screen these should be non visible
        //
        ScrollView scrollView = (ScrollView)findViewById(R.id.ScrollView01);
        // Name and company appear in the summary header, so their rows in the card are always
        // hidden.
        scrollView.findViewById(R.id.LinearLayoutName).setVisibility(View.GONE);
        scrollView.findViewById(R.id.LinearLayoutCompany).setVisibility(View.GONE);         
        // Each row's visibility is set from its value view, with !bLoaded passed so an unloaded
        // record's rows can be hidden.
        setVisibility(m_textChildren, R.id.LinearLayoutChildren, !bLoaded);
        setVisibility(m_textBirthday, R.id.LinearLayoutBirthday, !bLoaded);
        setVisibility(m_textAnniversary, R.id.LinearLayoutAnniversary, !bLoaded);
        setVisibility(m_textJobTitle, R.id.LinearLayoutJobTitle, !bLoaded);
        setVisibility(m_textDepartment, R.id.LinearLayoutDepartment, !bLoaded);
        setVisibility(m_textNickname, R.id.LinearLayoutNickname, !bLoaded);
        setVisibility(m_textSpouse, R.id.LinearLayoutSpouse, !bLoaded);
        setVisibility(m_textPrivate, R.id.LinearLayoutPrivate, !bLoaded);
        setVisibility(m_textAddress1, R.id.LinearLayoutAddress1, !bLoaded);
        setVisibility(m_textAddress2, R.id.LinearLayoutAddress2, !bLoaded);
        setVisibility(m_textAddress3, R.id.LinearLayoutAddress3, !bLoaded);
        setVisibility(m_textUser[0], R.id.LinearLayoutUser1, !bLoaded);
        setVisibility(m_textUser[1], R.id.LinearLayoutUser2, !bLoaded);
        setVisibility(m_textUser[2], R.id.LinearLayoutUser3, !bLoaded);
        setVisibility(m_textUser[3], R.id.LinearLayoutUser4, !bLoaded);
        setVisibility(m_textUser[4], R.id.LinearLayoutUser5, !bLoaded);
        setVisibility(m_textUser[5], R.id.LinearLayoutUser6, !bLoaded);
        setVisibility(m_textUser[6], R.id.LinearLayoutUser7, !bLoaded);
        setVisibility(m_textUser[7], R.id.LinearLayoutUser8, !bLoaded);
        setVisibility(m_textUser[8], R.id.LinearLayoutUser9, !bLoaded);
        setVisibility(m_textIMChat1, R.id.LinearLayoutIMChat1, !bLoaded);
        setVisibility(m_textIMChat2, R.id.LinearLayoutIMChat2, !bLoaded);
        setVisibility(m_textIMChat3, R.id.LinearLayoutIMChat3, !bLoaded);
        setVisibility(m_textPhone[0], R.id.LinearLayoutPhone1, !bLoaded);
        setVisibility(m_textPhone[1], R.id.LinearLayoutPhone2, !bLoaded);
        setVisibility(m_textPhone[2], R.id.LinearLayoutPhone3, !bLoaded);
        setVisibility(m_textPhone[3], R.id.LinearLayoutPhone4, !bLoaded);
        setVisibility(m_textPhone[4], R.id.LinearLayoutPhone5, !bLoaded);
        setVisibility(m_textPhone[5], R.id.LinearLayoutPhone6, !bLoaded);
        setVisibility(m_textPhone[6], R.id.LinearLayoutPhone7, !bLoaded);
        setVisibility(m_textPhone[7], R.id.LinearLayoutPhone8, !bLoaded);
        setVisibility(m_textPhone[8], R.id.LinearLayoutPhone9, !bLoaded);
        setVisibility(m_textPhone[9], R.id.LinearLayoutPhone10, !bLoaded);
        setVisibility(m_textUrl1, R.id.LinearLayoutUrl1, !bLoaded);
        setVisibility(m_textUrl2, R.id.LinearLayoutUrl2, !bLoaded);
        setVisibility(m_textUrl3, R.id.LinearLayoutUrl3, !bLoaded);
        setVisibility(m_imagePicture, m_layoutPicture, !bLoaded);
        
        // The ringtone row is only handled when ringtones are supported, matching
        // initializeDetails.
        if (App.isRingtoneSupported())
        {
	        setVisibility(m_textRingtone, m_layoutRingtone, !bLoaded);
        }
        
        // Only show address section if there is at least one address
        if ((findViewById(R.id.LinearLayoutAddress1).getVisibility() == View.VISIBLE || 
            findViewById(R.id.LinearLayoutAddress2).getVisibility() == View.VISIBLE ||
            findViewById(R.id.LinearLayoutAddress3).getVisibility() == View.VISIBLE) && bLoaded)
            findViewById(R.id.linearLayoutAddresses).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.linearLayoutAddresses).setVisibility(View.GONE);
            
        //
        // Hide any blank fields
        //
        int iFound = 0;
        // Counts the non-empty email addresses so the single email label can span that many lines.
        // Example: addresses 1 and 3 present gives a 2-line label, and address 2's view is hidden.
        if (!isFieldBlank(m_textEmail1))
        {
            iFound++;
            m_textEmail1.setVisibility(View.VISIBLE);
        }
        else
            m_textEmail1.setVisibility(View.GONE);
        
        if (!isFieldBlank(m_textEmail2))
        {
            iFound++;
            m_textEmail2.setVisibility(View.VISIBLE);
        }
        else
            m_textEmail2.setVisibility(View.GONE);
        
        if (!isFieldBlank(m_textEmail3))
        {
            iFound++;
            m_textEmail3.setVisibility(View.VISIBLE);
        }
        else
            m_textEmail3.setVisibility(View.GONE);
        
        if (iFound == 0 || !bLoaded)
            m_layoutEmail.setVisibility(View.GONE);
        else
        {
            // The shared label is stretched to the number of visible addresses.
            m_textLabelEmail.setLines(iFound);
            m_layoutEmail.setVisibility(View.VISIBLE);
        }
        
        String sLinkedIds = null;
        if (showLinkingInDetails())
            sLinkedIds = getLinkIds();
        // The linking row shows only when linking is in the details card, some ids exist, and the
        // record loaded.
        if (sLinkedIds == null || sLinkedIds.length() == 0 || !bLoaded)
            findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
        else
            findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);

        // If no category, then hide it
        if (m_sCategories == null || m_sCategories.length() == 0 || !bLoaded)
            findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
        else
            findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);            
        
        // The main card is hidden when none of its children ended up visible.
        LinearLayout linearLayoutCardMain = (LinearLayout)findViewById(R.id.linearLayoutCardMain);
        int iVisibility = View.GONE;
        for (int i = 0; i < linearLayoutCardMain.getChildCount(); i++)
        {
            if(linearLayoutCardMain.getChildAt(i).getVisibility() == View.VISIBLE)
            {
                iVisibility = View.VISIBLE;
                break;
            }
        }
        linearLayoutCardMain.setVisibility(iVisibility);
        
        if (bPrivateUnlock)
        {
	        // The privacyUnlockMode preference defaults to -1 when unset. Only 0 selects the
	        // simple password dialog; any other value selects the unlock dialog.
	        long lMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
	        
	        m_bShowPrivateDialog = true;
	        
	        // If the simple mode, show the simple password dialog
	        if (lMode == 0)
	        	showDialog(DIALOG_PASSWORD_VERIFY);
	        else
	        	showDialog(DIALOG_UNLOCK_PRIVACY);

	        // Reports success so callers do not treat a locked record as a failure; the dialog
	        // callbacks reload it or close the activity.
	        bLoaded = true;
        }
        
    	//
    	// If nothing was loaded, then hide the attachments
    	//
    	if (!bLoaded)
    		findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
        
        return bLoaded;
    }
    
    /**
     * Loads only the note and the header, with the same private-record handling as loadDetails.
     */
    protected boolean loadNote()
    {
        Cursor cursor = null;
        
        boolean bLoaded         = false;
        boolean bPrivateUnlock  = false;
        
        try
        {
            // No usable id or database means nothing loads, and the header is drawn empty.
            if (m_lRecordID <= 0 || App.DB == null)
                cursor = null;
            else
                cursor = App.DB.getContact(m_lRecordID);
            
            if (cursor != null)
            {
            	bLoaded = cursor.moveToFirst();
            	
                if (!bLoaded)
                    Log.d(TAG, "loadDetails() failed to find record by id");
                else if (cursor.getLong(128) == 1 && !DejaLink.isPrivacyPasswordValid(true))
                {
                    // A locked private record shows no note until the unlock dialog succeeds.
                    bPrivateUnlock = true;
                    bLoaded = false;
                }
            }
            
            if (bLoaded)
        	{
                //
                // Cache the name/company for later use by copy & share menu options
                //
                m_sName      = cursor.getString(102);
                m_sCompany   = cursor.getString(77);
                                
                // The full note goes through loadNoteField, which may split very long text into an
                // immediate part and a delayed part.
                loadNoteField(cursor.getString(79));
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "loadRecord()", e);
            bLoaded = false;
        }
        
    	//
    	// If we loaded the entire record, then use it for the summary
    	//
    	if (bLoaded)
    		loadSummary(cursor);
    	else
    		loadSummary(null);
    	
    	//
    	// We are done with the cursor
    	//
    	if (cursor != null)
    		cursor.close();
    	
		//
		// If they clicked on a search result, then highlight any found text
		//
    	if (m_bLaunchedFromSearch)
    	{
    		// The highlight is applied after the note text is set; loadNoteField's delayed step
    		// applies it again once the full text is in.
    		String sSearchText = getIntent().getStringExtra("extraSearchText");
    		
    		highlightSearch(sSearchText, m_textNotes);
    	}    	
            	        
        if (bPrivateUnlock)
        {
	        long lMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
	        
	        m_bShowPrivateDialog = true;
	        
	        // If the simple mode, show the simple password dialog
	        if (lMode == 0)
	        	showDialog(DIALOG_PASSWORD_VERIFY);
	        else
	        	showDialog(DIALOG_UNLOCK_PRIVACY);

	        bLoaded = true;
        }
        
        return bLoaded;
    }
    
    protected void loadNoteField(String sNote)
    {
    	// Does nothing before a notes view has been bound by initializeDetails or initializeNote.
    	if (m_textNotes == null)
    		return;
    	
        //
        // If there are more than 10,000 characters, show the first part now
        // and load the rest later
        //
        if (sNote != null && sNote.length() > 10000)
        {
            // Notes over 10000 characters show their first 10000 now. The full text is set 200 ms
            // later so the rest of the view can load first. Example: a 25000-character note shows
            // 10000 characters, then all 25000.
            m_sDelayNote = sNote;
            sNote = sNote.substring(0, 10000);
        }

        setField(m_textNotes, sNote);
        noteLinksToLinkify(m_textNotes, (int)App.getPrefLong("noteLinks", 7L));

        if (m_sDelayNote != null)
        {
            // The runnable is posted on the notes view and runs on the UI thread after 200 ms.
            m_textNotes.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {         
                    // If the note is really long, don't even try to parse it
            	    if (m_sDelayNote != null && m_sDelayNote.length() > 500000)
                        m_textNotes.setAutoLinkMask(0);
            	    
                    // Notes over 500000 characters have automatic linking turned off before the
                    // full text is set.
                    if (m_sDelayNote != null)
                    {
                        setField(m_textNotes, m_sDelayNote);
                        noteLinksToLinkify(m_textNotes, (int)App.getPrefLong("noteLinks", 7L));
                    }
                    // Cleared so a later call does not repost the same text.
                    m_sDelayNote = null;
                    
                    //
                    // If they clicked on a search result, then highlight any found text
                    //
                    if (m_bLaunchedFromSearch)
                    {
                        // Setting the full text replaces the earlier highlight, so the search text
                        // is highlighted again.
                        String sSearchText = getIntent().getStringExtra("extraSearchText");
                        
                        highlightSearch(sSearchText, m_textNotes);
                    }                       
                }
            }, 200);
        }
    }
    
    /**
     * The linked-records list is the ListViewLinks view inside this layout.
     */
    @Override
    protected ListView getListView()
    {
        return (ListView)findViewById(R.id.ListViewLinks);
    }    
    
    protected boolean refreshList()
    {
        List<Record>     vRecords = null;
        boolean         bResult  = false;
        
        if (App.DB != null)
        {
            // The list covers records linked to this contact between the current window start and
            // end.
            vRecords    = Record.getRecordList(getContext(), m_lRecordID, m_lStartIntervalDate, m_lEndIntervalDate, false);
            bResult     = true;
        }
        else
            vRecords    = new ArrayList<Record>();

        // A new adapter is built on each refresh, which also resets its date-header map.
        ListArrayAdapter hal = new ListArrayAdapter(getContext(), R.layout.history_row, vRecords);

        setListAdapter(hal);
        hal.notifyDataSetChanged();
        
        // Normally the last first-visible row is restored. When scrolling back, the selection
        // moves down by the number of added rows so the same row stays in view. Example: 20 rows
        // become 28 with index 0 remembered, so row 8 is selected.
        if (!m_bScrollingBack)
        {
            // Restore the last positition
            setSelection(m_iLastScrollIndex);
        }
        else
        {
            // Keep the same item in view after records were added before it
            if (vRecords.size() > m_iLastRecordCount)
                setSelection(m_iLastScrollIndex + vRecords.size() - m_iLastRecordCount);                
        }
        
        // Updated after the selection math, so that math compares against the previous count.
        m_iLastRecordCount = vRecords.size();
        
        return bResult;
    }
    
    //
    // Get the text for the address label 
    //
    private String getAddressLabel(int iLabel)
    {
    	return getAddressLabel(iLabel, getContext());
    }
    
    //
    // Get the text for the address label 
    //
    public static String getAddressLabel(int iLabel, Context context)
    {
        String sText = null;
        
        // 1, 2 and 3 give the home, work and other labels; any other value gives null, which shows
        // as empty text.
        switch (iLabel)
        {
            case 1: sText = context.getString(R.string.label_contact_homeaddress); break;
            case 2: sText = context.getString(R.string.label_contact_workaddress); break;
            case 3: sText = context.getString(R.string.label_contact_otheraddress); break;
            default: break;
        }
        
        return sText;
    }
    
    //
    // Get the text for the user defined label 
    //
    private String getUserLabel(int iIndex)
    {
    	// The labels are loaded once on first use; indexes outside 0 to 8 give null.
    	if (m_saUserLabels == null)
    		m_saUserLabels = getUserLabels();
    	
        if (iIndex >= 0 && iIndex < 9)
            return m_saUserLabels[iIndex];
        
        return null;
    }
    
    public static String[] getUserLabels()
    {
        Cursor          cursorUserfields        = null;
        String          sUserLabel              = null;
        int             iUserIndex              = 0;
        String[]        saResult                = new String[9];
        boolean         bMore                   = false;
        
        if (App.DB != null)
            cursorUserfields = App.DB.getUserfields();
        if (cursorUserfields != null)
        {
            // Each row supplies a label and a 1-based slot number. Slot 3 fills index 2, slots
            // outside 1 to 9 are ignored, and a later row for the same slot overwrites an earlier
            // one.
            bMore = cursorUserfields.moveToFirst();
            while (bMore)
            {                                                
                sUserLabel  = cursorUserfields.getString(1);
                iUserIndex  = cursorUserfields.getInt(2);
                
                // Converts the 1-based slot to a 0-based index before the range check.
                iUserIndex--;
                if (iUserIndex >= 0 && iUserIndex < saResult.length)
                    saResult[iUserIndex] = sUserLabel;

                bMore = cursorUserfields.moveToNext();
            }
            cursorUserfields.close();
            cursorUserfields = null;
        }        
        
        return saResult;
    }
    
    //
    // Get the IM chat label text
    //
    private String getIMChatLabel(int iLabel, String sCustomLabel)
    {
    	return getIMChatLabel(iLabel, sCustomLabel, getContext());
    }
    
    //
    // Get the IM chat label text
    //
    public static String getIMChatLabel(int iLabel, String sCustomLabel, Context context)
    {
        String sText = null;
        
        // Values 0 to 8 map to fixed service labels. Anything else uses the custom label when
        // non-empty, otherwise the generic custom string.
        switch (iLabel)
        {
            case 0:     sText = context.getString(R.string.label_contact_aim); break;
            case 1:     sText = context.getString(R.string.label_contact_msn); break;
            case 2:     sText = context.getString(R.string.label_contact_yahoo); break;
            case 3:     sText = context.getString(R.string.label_contact_skype); break;
            case 4:     sText = context.getString(R.string.label_contact_qq); break;
            case 5:     sText = context.getString(R.string.label_contact_googletalk); break;
            case 6:     sText = context.getString(R.string.label_contact_icq); break;
            case 7:     sText = context.getString(R.string.label_contact_jabber); break;
            case 8:     sText = context.getString(R.string.label_contact_netmeeting); break;
            default:
            {
                // Try to get custom label if set
                if (sCustomLabel != null && !sCustomLabel.equals(""))
                    sText = sCustomLabel;
                // Use generic label if no custom one
                else
                    sText = context.getString(R.string.custom);
                break;
            }
        }        
        
        return sText;
    }
    
    //
    // Get the phone label text
    //
    private String getPhoneLabel(int iLabel, String sCustomLabel)
    {
    	return getPhoneLabel(iLabel, sCustomLabel, getContext());
    }
    
    //
    // Get the phone label text
    //
    public static String getPhoneLabel(int iLabel, String sCustomLabel, Context context)
    {
        String sText = null;
        
        // Maps stored phone types 1 to 20 to label strings. Example: 4 gives the work fax label.
        // Unknown types use the custom label, or "Other" when it is empty.
        switch (iLabel)
        {
            case 19:    { sText = context.getString(R.string.label_contact_assistant_phone); break; }
            case 8:     { sText = context.getString(R.string.label_contact_callback_phone); break; }
            case 9:     { sText = context.getString(R.string.label_contact_car_phone); break; }
            case 10:    { sText = context.getString(R.string.label_contact_company_phone); break; }
            case 1:     { sText = context.getString(R.string.label_contact_home_phone); break; }
            case 5:     { sText = context.getString(R.string.label_contact_home_fax); break; }
            case 11:    { sText = context.getString(R.string.label_contact_isdn_phone); break; }
            // Type 12 is labelled as a general phone in the plan-plus build and as the main phone
            // otherwise.
            case 12:    { sText = (App.isPlanPlus(context) ? context.getString(R.string.general_phone) : context.getString(R.string.label_contact_main_phone)); break; }
            case 2:     { sText = context.getString(R.string.label_contact_mobile_phone); break; }
            case 13:    { sText = context.getString(R.string.label_contact_other_fax); break; }
            case 6:     { sText = context.getString(R.string.label_contact_pager_phone); break; }
            case 14:    { sText = context.getString(R.string.label_contact_radio_phone); break; }
            case 15:    { sText = context.getString(R.string.label_contact_telex_phone); break; }
            case 16:    { sText = context.getString(R.string.label_contact_ttytdd_phone); break; }
            case 3:     { sText = context.getString(R.string.label_contact_work_phone); break; }
            case 4:     { sText = context.getString(R.string.label_contact_work_fax); break; }
            case 17:    { sText = context.getString(R.string.label_contact_work_mobile_phone); break; }
            case 18:    { sText = context.getString(R.string.label_contact_work_pager_phone); break; }
            case 20:    { sText = context.getString(R.string.label_contact_mms_phone); break; }
            default:
            {
                // Try to get custom label if set
                if (sCustomLabel != null && !sCustomLabel.equals(""))
                    sText = sCustomLabel;
                // Use generic label if no custom one
                else
                    sText = context.getString(R.string.Other);
                break;
            }
        }        
        
        return sText;
    }
    
    //
    // Get the text for the web site label 
    //
    public static String getUrlLabel(int iLabel, int iWebSite, Context context)
    {
        String sText = null;
        
        // The label depends only on the position (1, 2 or 3); any other position gives null.
        switch (iWebSite)
        {
            case 1: sText = context.getString(R.string.label_contact_url); break;
            case 2: sText = context.getString(R.string.label_contact_url2); break;
            case 3: sText = context.getString(R.string.label_contact_url3); break;
            default: break;
        }
        
        return sText;        
    }
    
    //
    // Get the text for the email label 
    //
    public static String getEmailLabel(int iLabel, int iEmail, Context context)
    {
        String sText = null;
        
        // Positions outside 1 to 3 fall back to the first email label.
        switch (iEmail)
        {
            case 1: sText = context.getString(R.string.label_contact_email); break;
            case 2: sText = context.getString(R.string.label_contact_email2); break;
            case 3: sText = context.getString(R.string.label_contact_email3); break;
            default: sText = context.getString(R.string.label_contact_email); break;
        }
        
        return sText;
    }
    
    private void addPhoneLink(TextView textViewPhone, int iLabel, int iPhone, int iSMSButton, int iCallButton, LinearLayout linearLayout)
    {
        // The number is captured when the link is made, so a tap dials the text shown at load
        // time.
        String      sPhone      = textViewPhone.getText().toString();
        View        imageSMS    = null;
        View        imageCall   = null;
        
        if (linearLayout != null)
        {
            imageSMS    = linearLayout.findViewById(R.id.ImageViewSMS);
            imageCall   = linearLayout.findViewById(R.id.ImageViewCall);
        }
        else
        {
            imageSMS    = findViewById(iSMSButton);
            imageCall   = findViewById(iCallButton);            
        }
        
        // Without phone support both buttons are hidden and the number text is not made tappable.
        if (!DejaLink.isPhoneSupported())
        {
            if (imageSMS != null)
                imageSMS.setVisibility(View.GONE);
            if (imageCall != null)
                imageCall.setVisibility(View.GONE);
        }
        else
        {
            // Fax numbers (home, work, other) cannot be called
	        if (iLabel != 5 && iLabel != 4 && iLabel != 13)
	        {
	            // Fax labels 5, 4 and 13 (home, work, other) get no tap-to-call on the text. The
	            // SMS and call buttons below are still wired.
	            Utility.makeClickableView(textViewPhone, getContext(), m_iThemeID, new View.OnClickListener()
				{				
					@Override
					public void onClick(View v)
					{
                        // The text tap records the label so onPhoneOption can choose push-to-talk
                        // for radio numbers.
                        m_iClickedPhoneLabel = iLabel;
					    m_sClickedPhone = sPhone;
	                    onPhoneOption(ContactViewActivity.PhoneOption.PHONEOPTION_CALL);						
					}
				});
	        }

            // Each button stores the captured number before onPhoneOption reads it.
            if (imageSMS != null)
            {
                View.OnClickListener onSMSClick = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        m_sClickedPhone = sPhone;
                        onPhoneOption(ContactViewActivity.PhoneOption.PHONEOPTION_SMS);                       
                    }
                };
                imageSMS.setOnClickListener(onSMSClick);
            }
            
            if (imageCall != null)
            {
                View.OnClickListener onCallClick = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        m_sClickedPhone = sPhone;
                        onPhoneOption(ContactViewActivity.PhoneOption.PHONEOPTION_CALL);
                    }
                };
                imageCall.setOnClickListener(onCallClick);
            }
        }
        
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        // Every context item is reported as handled after the base class processes it.
        super.onContextItemSelected(item);
        
        return true;
    }
        
    @Override
    protected Dialog onCreateDialog(int iDialogID)
    {
        Dialog dlg = super.onCreateDialog(iDialogID);
        
        // Only dialogs the base class did not create are built here.
        if (dlg == null)
        {
            switch (iDialogID)
            {
                case DIALOG_CATEGORY_LIST:
                {
                    dlg = new GenericOptionList(getContext(), null, getDialogTheme());
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            GenericOptionList               pDialog     = null;
                            ClSqlDatabase.CategoryInfo      cCategory  = null;
                            
                            if (dialog != null)
                            {
                                pDialog = (GenericOptionList)dialog;
                                // A chosen category is applied only when the list was not
                                // cancelled and returned a CategoryInfo.
                                if (!pDialog.m_bCanceled)
                                {
                                    cCategory = (ClSqlDatabase.CategoryInfo)pDialog.m_oResult;
                                    if (cCategory != null)
                                        onChangeCategory(cCategory.m_sName);
                                }
                            }
                        }
                    });
                    break;
                }
            }
        }
        
        return dlg;
    }  
    
    @Override
    protected void onPrepareDialog(int iDialogID, Dialog pDialog)
    {
        super.onPrepareDialog(iDialogID, pDialog);
        
        
        switch (iDialogID)
        {
            case DIALOG_CATEGORY_LIST:
            {
                GenericOptionList dlg = (GenericOptionList)pDialog;
                
                // Categories are loaded from the database on the first show and reused for every
                // later show.
                if (m_cCategoryInfoArray == null)
                {
                    if (App.DB != null)
                    {
                        m_hashCategoryInfo     = App.DB.getCategoryListMap();
                        m_cCategoryInfoArray   = ClSqlDatabase.categoryInfoHashToList(m_hashCategoryInfo);
                    }
                }
                // The options are refreshed on every show from the cached list.
                if (m_cCategoryInfoArray != null)
                    dlg.updateOptions(m_cCategoryInfoArray.toArray(new ClSqlDatabase.CategoryInfo[m_cCategoryInfoArray.size()]));   
                break;
            }
        }
    }
    
    /**
     * Option ids passed to onPhoneOption: 1 dials and 2 sends an SMS.
     */
    public static class PhoneOption extends GenericOptionList.GenericOption
    {
        public static final int PHONEOPTION_CALL = 1;
        public static final int PHONEOPTION_SMS  = 2;
        
        public PhoneOption(int id, String text, int icon)
        {
            super(id, text, icon);
        }
    }
    
    private void onPhoneOption(final int iPhoneOption)
    {
    	// Direct calling (callMethod 0) needs CALL_PHONE. If it is missing, a grant retries the
    	// same option, and a denial switches callMethod to 1 and retries so the retry skips this
    	// branch.
    	if (iPhoneOption == PhoneOption.PHONEOPTION_CALL && App.getPrefLong(getContext(), "callMethod") == 0 && !hasPermission(Manifest.permission.CALL_PHONE))
    	{
    		requestPermission(Manifest.permission.CALL_PHONE, new Runnable()
    		{
				@Override
				public void run()
				{
    				onPhoneOption(iPhoneOption);
				}
    		},
    		new Runnable()
    		{
				@Override
				public void run()
				{
					App.setPrefLong(getContext(), "callMethod", 1L);
    				onPhoneOption(iPhoneOption);
				}
    		});
    	}
    	else
	        switch (iPhoneOption)
	        {
	            case PhoneOption.PHONEOPTION_CALL: 
	            {
                    // Radio numbers use push to talk when it is available
                    if (m_iClickedPhoneLabel == 14 && ContactsSync.hasPushToTalk())
                    {
                        // Radio-labelled numbers (14) go to an explicit push-to-talk component
                        // when ContactsSync reports it is available. All other numbers use the
                        // normal call helper.
                        Log.d(TAG, "onPhoneOption(PHONEOPTION_CALL)" + m_sClickedPhone + " (PushToTalk)");
                        Intent intent = new Intent("motoroloa.intent.action.CALL_PRIVATE");
                        intent.setData(Uri.parse("address:" + m_sClickedPhone));
                        intent.setComponent(new ComponentName("com.android.phone", "com.motorola.dispatch.PttDialogActivity"));
                        startActivity(intent);
                    }
                    else
                    {
                        Log.d(TAG, "onPhoneOption(PHONEOPTION_CALL)"+ m_sClickedPhone);
                        DejaLink.callNumber(getContext(), m_sClickedPhone);
                    }
	                break;
	            }
	            case PhoneOption.PHONEOPTION_SMS: 
	            {
	                Log.d(TAG, "onPhoneOption(PHONEOPTION_SMS)"+ m_sClickedPhone);
	                // SMS needs no permission check here.
	                DejaLink.launchSMS(getContext(), m_sClickedPhone);
	                break;
	            }
	        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Request code EDIT_REQUEST comes from onEdit and onCreateContactCopy. An "id" extra above 0 switches
        // this view to that record, such as a newly created copy.
        if (requestCode == EDIT_REQUEST)
        {
        	if (data != null)
        	{
	        	long lID = data.getLongExtra("id", -1);
	        	if (lID > 0)
	        		m_lRecordID = lID;
        	}
        	
        	// Cleared so the header redraws, since the edit may have changed the record or
        	// switched it to a new copy.
        	m_bSummaryLoaded = false;
            loadRecord();
            // In the exit check below, && binds tighter than ||. The activity closes when the
            // deleted extra is true, or when resultCode is RESULT_DELETED even with no data.
            m_cResultData.putExtra(INTENTEXTRA_CHANGED, true);
            
            //
            // Exit if the record was deleted or if the activity result
            // was explicitly specified to exit. 
            //
            if (data != null && data.getBooleanExtra("deleted", false) ||
            	resultCode == BaseEditActivity.RESULT_DELETED)
            	finish();
        }
    }
    
    @Override
    protected void onDelete()
    {           
        // Name falls back to company and then to an empty string for the confirmation text.
        String sCachedName = m_sName;
        if (sCachedName == null || sCachedName.length() == 0)
            sCachedName = m_sCompany;
        if (sCachedName == null)
            sCachedName = "";
        
        // The callback runs only after confirmation. It marks the result as deleted, reports the
        // deletion and finishes, which returns the deleted extra.
        App.deleteContactConfirm(getContext(), m_lRecordID, sCachedName, new DejaLink.GenericCallback() 
        {
			@Override
			public void onComplete(int iResult) 
			{						
	            m_cResultData.putExtra(INTENTEXTRA_DELETED, true);
	            onUserDeletedRecord(1, m_lRecordID);
	            
	            finish();				
			}
        });
    }
    
    @Override
    protected void onEdit()
    {
        try
        {
            Log.d(TAG, "onEdit()");
    
            // Edits the same record Uri that view launches use.
            Intent intent = new Intent(getContext(), ContactEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT); 
            intent.setData(Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(m_lRecordID)));
            //
            // If they are viewing notes, then when they edit it take them directly to the note
            //
            if (m_iCurrentMenu == MENU_NOTE)
                intent.putExtra("extraFocusField", BaseEditActivity.FOCUS_NOTE);
            // Request code EDIT_REQUEST matches the handling in onActivityResult.
            startActivityForResult(intent, EDIT_REQUEST);    
        }
        catch (Exception e)
        {
            Log.e(TAG, "onEdit()", e);
        }
    }
    
    @Override
    protected boolean onView(int iPosition, long lID)
    {
        // Routing to a record viewer happens only when the base class accepts the tap.
        boolean bHandled = super.onView(iPosition, lID);
        if (bHandled)
        {
            Record pEvent = (Record)getListAdapter().getItem(iPosition);
            if (pEvent != null)
            {
                Intent intent = null;
                
                // The stored type chooses the viewer. Types 1, 2, 3, 4, 6 and 7 open a contact,
                // event, task, memo, expense or history view; other types start nothing.
                m_iTabletRecordType = pEvent.getType();
                
                switch (m_iTabletRecordType)
                {
                    case 1: // Contact
                    {
                        intent = new Intent(this, ContactViewActivity.class);
                        intent.setData(Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(pEvent.m_lID)));
                        break;
                    }
                    case 2: // Event
                    {
                        intent = new Intent(this, EventViewActivity.class);
                        intent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(pEvent.m_lID)));
                        break;
                    }
                    case 4: // Memo
                    {
                        intent = new Intent(this, MemoViewActivity.class);
                        intent.setData(Uri.withAppendedPath(CL_Tables.Memos.CONTENT_URI, Long.toString(pEvent.m_lID)));
                        break;
                    }
                    case 3: // Task
                    {
                        intent = new Intent(this, TaskViewActivity.class);
                        intent.setData(Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(pEvent.m_lID)));
                        break;
                    }
                    case 7: // History
                    {
                        intent = new Intent(this, HistoryViewActivity.class);
                        intent.setData(Uri.withAppendedPath(History.CONTENT_URI, Long.toString(pEvent.m_lID)));
                        break;
                    }
                    case 6: // Expense
                    {
                        intent = new Intent(this, ExpenseViewActivity.class);
                        intent.setData(Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(pEvent.m_lID)));
                        break;
                    }
                }
                
                // Each viewer is started with ACTION_VIEW and the record's content Uri.
                if (intent != null)
                {                                    
                    intent.setAction(Intent.ACTION_VIEW);
                    // Request code ACTIVITY_VIEWRECORD is not handled in this class's onActivityResult.
                    this.startActivityForResult(intent, ACTIVITY_VIEWRECORD);
                }
            }
        }
        
        return bHandled;
    }
   
    @Override
    protected boolean onMenuItem(int iMenuID)
    {
        boolean 	bHandled    	= super.onMenuItem(iMenuID);
        
        switch (iMenuID)
        {
            case R.id.item_menu_add_event:
            {
                // Each linked-record action names the new record after the contact, or after the
                // company when the name is empty.
                String sContactName = m_sName;
                if (sContactName == null || sContactName.length() == 0)
                    sContactName = m_sCompany;
                    
                addLinkedEvent(m_lRecordID, sContactName);
                bHandled = true;
                break;
            }
            case R.id.item_menu_add_journal:
            {
                String sContactName = m_sName;
                if (sContactName == null || sContactName.length() == 0)
                    sContactName = m_sCompany;
                    
                addLinkedJournal(m_lRecordID, sContactName);
                bHandled = true;
                break;
            }
            case R.id.item_menu_add_memo:
            {
                String sContactName = m_sName;
                if (sContactName == null || sContactName.length() == 0)
                    sContactName = m_sCompany;
                    
                addLinkedMemo(m_lRecordID, sContactName);
                bHandled = true;
                break;
            }
            case R.id.item_menu_add_task:
            {
                String sContactName = m_sName;
                if (sContactName == null || sContactName.length() == 0)
                    sContactName = m_sCompany;
                    
                addLinkedTask(m_lRecordID, sContactName);
                bHandled = true;
                break;
            }
            case R.id.item_menu_categories:
            {
                showDialog(DIALOG_CATEGORY_LIST);
                bHandled = true;
                break;
            }
            case R.id.item_menu_send_email:
            {
            	onSendEmailToContact(m_lRecordID);
                break;            	
            }
            case R.id.item_menu_create_contact_copy:
            {
            	onCreateContactCopy();
                break;            	
            }
            case R.id.item_menu_send_sms:
            {
            	onSendSMSToContact(m_lRecordID);
                break;            	
            }
            
			case R.id.item_menu_send_contact:
			{
	    		sendVCard(m_lRecordID);
				bHandled = true;
				break;
			}
        }
        
        return bHandled;
    }
    
    protected void onChangeCategory(String sCategoryName)
    {        
        // Writes the category name to the clxcategory column, reloads the view and reports the
        // change. The changed flag is set even when there is no database.
        ContentValues cValues = new ContentValues();
        cValues.put("clxcategory", sCategoryName);
        if (App.DB != null)
        {
            App.DB.updateContact(m_lRecordID, cValues);
            loadRecord();
            
            onUserChangedRecord(1, m_lRecordID);
        }
        m_cResultData.putExtra(INTENTEXTRA_CHANGED, true);
    }    
    
    @Override
    public void finish()
    {
        // Every call to finish, including from the call-launch path and failed password checks,
        // returns m_cResultData with m_iResultCode.
        setResult(m_iResultCode, m_cResultData);
        super.finish();
    }
        
    protected void setUserField(int iUserIndex, String sText)
    {
        TextView        textViewValue   = m_textUser[iUserIndex];
        LinearLayout    layoutUser      = m_layoutUser[iUserIndex];
        // The label comes from the cached user labels for this index.
        setLabel((TextView)layoutUser.findViewById(R.id.TextViewLabel), getUserLabel(iUserIndex));        
        boolean bIsEmail = false;
        boolean bIsPhone = false;
        
        if (sText != null && sText.length() > 0)
        {
            if (sText.indexOf("@") > 0 && sText.indexOf(" ") < 0)
                bIsEmail = true;

            if (isPhone(sText))
                bIsPhone = true;
        }

        // Email values get a tap link and shrink to their content width; others lose auto-linking
        // and fill the row.
        if (bIsEmail)
        {
            addEmailLink(textViewValue);
            textViewValue.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;                    
        }
        else
        {
            textViewValue.setAutoLinkMask(0);
            textViewValue.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;                     
        }
        
        if (textViewValue != null)
            textViewValue.setText(sText);

        // If it is a phone number, then add a SMS and Call button while we are at it
        if (bIsPhone)
        {
            // A number in a user field is linked with label 3, so it is always tappable to call
            // and never treated as a fax.
            addPhoneLink(textViewValue, 3, 0, 0, 0, layoutUser);

            layoutUser.findViewById(R.id.ImageViewCall).setVisibility(View.VISIBLE);
            layoutUser.findViewById(R.id.ImageViewSMS).setVisibility(View.VISIBLE);   
                    
            // Numbers up to 18 characters are shrunk to one line and centered vertically.
            if (textViewValue != null && textViewValue.getText().length() <= 18)
            {
                CardTextView textValue = (CardTextView)layoutUser.findViewById(R.id.TextViewValue);
                textValue.shrinkToOneLine(true);

                ((LinearLayout)layoutUser.getChildAt(0)).setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        else
        {            
            // The click listener and buttons are cleared because the row may have held a number
            // for a previous record.
            textViewValue.setOnClickListener(null);
            layoutUser.findViewById(R.id.ImageViewCall).setVisibility(View.GONE);
            layoutUser.findViewById(R.id.ImageViewSMS).setVisibility(View.GONE);                      
        }
    }
    
    /**
     * Replaces the container's children with the phone row layout and styles it; returns the same
     * container, or null if none was given.
     */
    protected LinearLayout initializePhoneLayout(LinearLayout parent, boolean bHasPhone)
    {
        LinearLayout imageLayout = parent;
        if (imageLayout != null)
        {            
            // Children are removed first so repeated calls do not stack duplicate rows.
            imageLayout.removeAllViews();
            View.inflate(getContext(), R.layout.contact_view_phone, imageLayout);                
            changeAppearance(imageLayout, new int[]{R.id.LinearLayoutTitle, R.id.LinearLayoutMenuBar});
            updateAllFonts(imageLayout);
            
            //
            // Hide phone buttons if it is not a phone field
            //
            if (bHasPhone == false)
            {
                imageLayout.findViewById(R.id.ImageViewCall).setVisibility(View.GONE);
                imageLayout.findViewById(R.id.ImageViewSMS).setVisibility(View.GONE);
            }
        }
        
        return imageLayout;
    }
    
    @Override
    protected void onPasswordVerified()
    {
        // A verified password reloads the current tab, which now passes the privacy check.
        super.onPasswordVerified();
        loadRecord();
    }
    
    @Override
    protected void onPasswordFailed(String sReason)
    {
        // A failed or cancelled privacy check closes the screen instead of showing a locked
        // record.
        super.onPasswordFailed(sReason);
        finish();
    }
    
    @Override
    protected void onPasswordCanceled()
    {
        super.onPasswordCanceled();
        finish();
    }
    
    @Override
    protected void onOptions()
    {
        super.onOptions();
        // The options action opens the same context menu as a long press on the root.
        openContextMenu(findViewById(R.id.LinearLayoutRoot));
    }

    /**
     * Add an email link to the textview
     */
    protected void addEmailLink(final TextView textView)
    {
        // The address is read from the view at tap time, so the link follows the view's current
        // text.
        Utility.makeClickableView(textView, getContext(), m_iThemeID, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onEmail(textView.getText().toString()); 				
			}
		}); 
    }
    
    /**
     * Sends to a tapped address. When the contact has linked contacts with email addresses, it
     * first asks whether to include them. Yes sends to the tapped address followed by each linked
     * contact's first non-empty address; No sends to the tapped address alone.
     */
    protected void onEmail(final String sClickedEmail)
    {
        String sLinkedContacts = getLinkIds();
        ArrayList<String> vEmails = null;

        Log.d(TAG, "onEmail(" +sClickedEmail+ ")");
        
        //
        // If they have linked contacts, then let them just send to the selected address,
        // or to the selected address and all of the linked contact emails.
        //         
        if (sLinkedContacts != null && sLinkedContacts.length() > 0)
        {
            String   sID        = null;
            // Linked ids are separated by semicolons. Example: "12;34" gives contacts 12 and 34,
            // and empty segments are skipped.
            String[] saContactIds = sLinkedContacts.split(";");
            Cursor   cCursor    = null;
            String   sEmail1    = null;
            String   sEmail2    = null;
            String   sEmail3    = null;
            long     lID        = 0;
            
            vEmails = new ArrayList<String>();
            
            for (int i = 0; i < saContactIds.length; i++)
            {
                sID = saContactIds[i];
                if (sID.length() > 0)
                {
                    lID = Long.parseLong(sID);
                    cCursor = App.DB.getContact(lID);                    
                    if (cCursor != null)
                    {
                        if (cCursor.moveToFirst())
                        {
                            sEmail1 = cCursor.getString(9);
                            sEmail2 = cCursor.getString(10);
                            sEmail3 = cCursor.getString(11);
                            
                            // Each linked contact adds at most one address: the first non-empty of
                            // its three, and none if all three are empty.
                            if (sEmail1 == null || sEmail1.length() == 0)
                                sEmail1 = sEmail2;
                            if (sEmail1 == null || sEmail1.length() == 0)
                                sEmail1 = sEmail3;
                            
                            if (sEmail1 != null && sEmail1.length() > 0)
                                vEmails.add(sEmail1);
                        }
                        cCursor.close();
                    }
                }
            }
        }
        
        if (vEmails != null && vEmails.size() > 0)
        {
            // The tapped address goes first, ahead of the linked contacts.
            vEmails.add(0, sClickedEmail);
            final String[] sEmails = vEmails.toArray(new String[vEmails.size()]);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());            
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.email_all_linked_contacts);
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
            {                        
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                	launchEmail(sEmails);
                }});
            
            // User declined send to all of the linked contacts
            builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
            {                        
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                	launchEmail(new String[]{sClickedEmail});
                }});                                                                        
            builder.show();                
        }
        else
        	launchEmail(new String[]{sClickedEmail});
    }
    
    protected void launchEmail(String[] vEmails)
    {
        try
        {
            // The addresses go in EXTRA_EMAIL on an ACTION_SEND intent. A failed start, for
            // example when no app handles it, is only logged.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, vEmails);
            intent.setType("text/csv");

            startActivity(intent);
        }
        catch (Exception e)
        {
            Log.e(TAG, "launchEmail()", e);
        }
    }
    
    protected void startBuildInternalTableDelayed(final long lStartRange, final long lEndRange, final int iMinimumRecords, final long lTimeIncrement)
    {    	
    	// This overload queues a build with no tag object and contact 0.
    	startBuildInternalTableDelayed(lStartRange, lEndRange, iMinimumRecords, lTimeIncrement, null, 0);
    }

    protected void startBuildInternalTableDelayed(final long lStartRange, final long lEndRange, final int iMinimumRecords, final long lTimeIncrement, final Object oObject, final long lContactID)
    {
    	// Only one build can be pending. Calls made while the flag is set are dropped until
    	// onBuildInternalTableCompleted clears it.
    	if (!m_bInitializingInternalTable)
    	{
	    	m_bInitializingInternalTable = true;
	    	// The build starts 500 ms later on the handler, so rapid scroll events collapse into
	    	// one request.
	    	m_handler.postDelayed(new Runnable()
	    	{
				@Override
				public void run()
				{
					startBuildInternalTable(lStartRange, lEndRange, iMinimumRecords, lTimeIncrement, oObject, lContactID);
				}
	    	}, 500);
    	}
    }
    
    @Override
    protected void onBuildInternalTableCompleted(int iRecordCount, Object oObject)
    {
        // The base class runs first and leaves the range it built in m_lBuildStartRange and
        // m_lBuildEndRange.
        super.onBuildInternalTableCompleted(iRecordCount, oObject);
        
    	//
    	// Keep track of the earliest/latest ranges we have tried
    	//
        if (m_lBuildEndRange != 0 && m_lBuildEndRange > m_lEndIntervalDate)
        	m_lEndIntervalDate = m_lBuildEndRange;
        // The window only ever grows: a built end later than the current end, or a built start
        // earlier than the current start, replaces it, and zero ranges are ignored.
        if (m_lBuildStartRange != 0 && m_lBuildStartRange < m_lStartIntervalDate)
        	m_lStartIntervalDate = m_lBuildStartRange;
        
        Log.d(TAG, "onBuildInternalTableCompleted() m_lStartIntervalDate = "+m_lStartIntervalDate+", m_lEndIntervalDate = "+m_lEndIntervalDate+", iCount = "+iRecordCount+", m_iLastRecordCount = "+m_iLastRecordCount);
        
        // The count before any refresh is kept so the code can tell whether this build added rows.
        int iLastRecordCount = m_iLastRecordCount;
        
        // If we found more records and not the same now, then refresh the table
        if (m_iLastRecordCount != getRecordCount() || m_iLastRecordCount != iRecordCount || getCursor() == null)
            refreshList();
        
        // We queried for more records, but only found what we already have so prevent it from retrying until scrolled up/down
        if (m_iLastRecordCount == iLastRecordCount)
            m_bSkipScrollRetrieval = true;
        
        // After a backward extension, the selection moves down by the reported record count minus
        // the refreshed row count, and the scrolling-back flag is cleared.
        if (m_bScrollingBack)
        {
            Log.d(TAG, "onBuildInternalTableCompleted() - Scrolling back to index " + m_iLastRecordCount);
            
            m_bScrollingBack = false;
            int iIndex = getRecordCount() - m_iLastRecordCount;
            if (iIndex > 0)
                setSelection(iIndex);
        }
        
        // Cleared before the widening check below so that call can queue its own build.
        m_bInitializingInternalTable = false;
    	
        //
    	// Keep widening the range until at least twice MINIMUM_RECORD_INCREMENT
    	// records are found or the range spans a year
    	//
        if (m_iLastRecordCount < MINIMUM_RECORD_INCREMENT * 2 && m_lEndIntervalDate - m_lStartIntervalDate < 31536000000L)
    	{
			// Example: the first ± 31-day window spans 62 days. One widening adds 186 days to each
			// side for 434 days, which passes the 365-day limit, so a sparse contact triggers at
			// most one widening from the initial window.
			m_lStartIntervalDate -= INTERVAL_MILLISECONDS_LARGER;
			m_lEndIntervalDate   += INTERVAL_MILLISECONDS_LARGER;

            // Try to query even larger ranges again            
    		startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, m_iLastRecordCount, INTERVAL_MILLISECONDS_LARGER, 0, m_lRecordID);
    	}
    }
    
    private void scrollToToday()
    {
        // Today at local midnight is the target.
        Calendar		calendar        = Calendar.getInstance();
        
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        scrollToDate(calendar.getTimeInMillis());
    }        
    
    private void scrollToDate(long date)    
    {
        try
        {
        	// Selects the row for the given day in an adapter sorted by ascending timestamp, then
        	// selects it again after 100 ms.
        	ListArrayAdapter    adapter     = null;
        	Record        		dayEvent    = null;
        	Calendar            calDate     = Calendar.getInstance();
                    
        	if (getListAdapter() != null)
        	{
				adapter = (ListArrayAdapter)getListAdapter();
            
				// The target is moved to midnight of its day so it compares with day-level
				// timestamps.
				calDate.setTimeInMillis(date);
				calDate.set(Calendar.HOUR_OF_DAY, 0);
				calDate.set(Calendar.MINUTE, 0);
				calDate.set(Calendar.SECOND, 0);
				calDate.set(Calendar.MILLISECOND, 0);
				date = calDate.getTimeInMillis();
                                            
				// Find the appropriate item to scroll to
				int iIndex = 0;
				// The scan stops on an exact match, or steps back one at the first later row.
				// Example: rows on days 1, 2 and 4 with target day 3 select index 1. If every row
				// is earlier, the index ends at the row count.
				while (iIndex < adapter.getCount())
				{
					dayEvent = adapter.getItem(iIndex);
					if (dayEvent.lTimestamp < date)
						iIndex++;
                    else if (dayEvent.lTimestamp > date)
                    {
                        iIndex--;
                        break;
                    }
                    else
                        break;
				}
				
				// A first row already later than the target gives -1, which is clamped to 0.
				if (iIndex < 0)
					iIndex = 0;
	            setSelection(iIndex);
	            
	            // Use a timeout to scroll to the exact location so we don't have issues with the buffer redrawing
	            final int iScrollIndex = iIndex;
	            // The second selection after 100 ms lands the final position after the list has
	            // redrawn.
	            m_handler.postDelayed(new Runnable()
	            {
					@Override
					public void run()
					{
		            	setSelection(iScrollIndex);
					}	            	
	            }, 100);
        	}
        }
        catch (Exception e)
        {
            Log.e(TAG, "scrollToDate(" + date + ")");
        }
    }
    
    /**
     * Formats the date followed by the number of years since it
     * @param calendar The date
     * @param bAnniversary False for birthday, true for anniversary
     */
    protected String dateToYearString(Calendar calendar, boolean bAnniversary)
    {
    	// Uses the current time as the reference date.
    	return dateToYearString(calendar, bAnniversary, getContext());
    }
    
    /**
     * Turns a date into the difference in years
     * @param calendar The birthday date
     * @param bAnniversary False for birthday, true for anniversary
     */
    public static String dateToYearString(Calendar calendar, boolean bAnniversary, Context context)
    {
    	// Prepends the formatted date, as in "date (years)".
    	return dateToYearString(calendar, Calendar.getInstance(), bAnniversary, context, true);
    }
    
    /**
     * Turns a date into the difference in years
     * @param calendar The birthday date
     * @param calendarNow The date we are updating the age for
     * @param bAnniversary False for birthday, true for anniversary
     * @param bAddDate True to put the formatted date in front of the years
     */
    public static String dateToYearString(Calendar calendar, Calendar calendarNow, boolean bAnniversary, Context context, boolean bAddDate)
    {
        // Works out whole years between a date and calendarNow, counting a date within about six
        // months ahead as already reached. calendarNow is changed in place, both by the
        // normalisation and by the 182-day shift.
        Calendar			calendarCompare	= Calendar.getInstance();
        ClxSimpleDateFormat	sdf				= ClxSimpleDateFormat.getDateFormat(context);
        String      		sYears          = "";
        
        // Zero out the times so different times on same day are still comparable
        calendarNow.setTimeInMillis(Utility.verifyUntimedDateInUTC(calendarNow.getTimeInMillis()));
        // Both dates are normalised through Utility.verifyUntimedDateInUTC before comparing.
        calendarCompare.setTimeInMillis(Utility.verifyUntimedDateInUTC(calendar.getTimeInMillis()));
        
        // Add six months to today so that if within six months of a birthday, it will count it as this age
        calendarNow.add(Calendar.DATE, 182);
        
        // The day gap divided by 365.25 is truncated. Example: 23 years and 8 months ago plus the
        // 182-day shift gives about 24.2 years, so 24 is shown.
        int iYears = (int)(Utility.calculateDayDifference(calendarNow, calendarCompare) / 365.25);
        // Zero or fewer years gives the "in future" text for anniversaries and the zero-years text
        // for birthdays.
        if (iYears <= 0)
        {
        	if (bAnniversary)
        		sYears = context.getString(R.string.anniversary_in_future);
        	else
        		sYears = context.getString(R.string.time_year_0);
        }
        else if (iYears == 1)
            sYears = context.getString(R.string.time_year_1);
        else
            sYears = Utility.getString(context.getString(R.string.time_year_x), Integer.toString(iYears));
        
        // With bAddDate false, only the years text is returned.
        return (bAddDate ? sdf.format(calendar) + " (" + sYears + ")" : sYears);
    }
  
    @Override
    protected boolean setupNextPreviousCursor()
    {
    	// The base class is tried first; a cursor is built here only when it failed and none
    	// exists yet.
    	boolean			bResult				= super.setupNextPreviousCursor();
        ArrayList<Long> vListIds            = new ArrayList<Long>();
        
        // Without a database no cursor is built and the result is false, whatever the base class
        // returned.
        if (App.DB == null)
        	return false;
        
        try
        {
            if (!bResult && m_cCursorListIds == null)
            {
                // A search launch rebuilds the same search from the intent's text and category
                // extras, asking for only _id and private.
                if (m_bLaunchedFromSearch)
                {
                	int			iSearchIn		= App.DB.getSearchSelection();
                	String		sSearchText		= getIntent().getStringExtra("extraSearchText");
                	String[]	saCategories	= getIntent().getStringArrayExtra("extraCategoryFilters");
                	String[]	saFields		= new String[]{"_id", "private"};
                	ClSqlDatabase.QueryInfo	cQueryInfo		= App.DB.getContactSearchQuery(saFields, sSearchText, iSearchIn, getLanguage(), saCategories);
                	
                	if (cQueryInfo != null)
                	{
                		saFields	= cQueryInfo.m_sFields;
                		String		sSelection	= cQueryInfo.m_sSelection;
                		String[]	saArguments	= cQueryInfo.m_sSelectionArgs;
                		String		sSortOrder	= cQueryInfo.m_sSortOrder;
                		
		            	m_cCursorListIds = App.DB.getContacts(saFields, sSelection, saArguments, sSortOrder);
		                if (m_cCursorListIds != null)
		                {
		                    m_iIdPosition = 0;
		                    // Counts rows up to this record to find its position. Example: ids 5,
		                    // 9, 12 with the current record 12 give position 2. If the id is
		                    // absent the position ends at the row count.
		                    boolean bMore = m_cCursorListIds.moveToFirst();
		                    
		                    // If moveToFirst() returns false, then the cursor is empty
		                    while (bMore)
		                    {
		                        // If we found our record, then stop counting
		                        if (m_cCursorListIds.getLong(0) == m_lRecordID)
		                        	break;
		                        
		                        m_iIdPosition++;
		                        bMore = m_cCursorListIds.moveToNext();
		                    }
		
		                    bResult = true;
		                }
                	}
                }
                else
                {
                	// Other launches reuse the list screen's last query and its saved cursor
                	// position, which must be 0 or more.
                	if (ContactsListActivity.m_cLastQueryInfo != null && 
                		ContactsListActivity.m_iCursorPosition >= 0 &&
                		App.DB != null)
                	{
		                m_cCursorListIds = App.DB.getContacts(new String[]{"_id", "private"}, ContactsListActivity.m_cLastQueryInfo.m_sSelection, ContactsListActivity.m_cLastQueryInfo.m_sSelectionArgs, ContactsListActivity.m_cLastQueryInfo.m_sSortOrder, null, null, ContactsListActivity.m_cLastQueryInfo.m_bJoinCategory);
		                if (m_cCursorListIds != null)
		                {
		                	// The cursor moves to the saved position so next and previous start
		                	// from this record.
		                	m_iIdPosition = ContactsListActivity.m_iCursorPosition;
		                	m_cCursorListIds.moveToPosition(m_iIdPosition);
		                	bResult = true;
		                }
                	}
                }
                
            }
        }
        catch (Exception e)
        {
        	Log.e(TAG, "setupNextPreviousCursor()", e);
        	bResult = false;
        }
        
    	return bResult;
    }
    
    @Override
    protected void onCreateShortcut(int iOption)
    {
        String  sIntentAction   = null;
        String  sActivityType   = null;
        long    lID             = 0;
        Bundle  extras          = new Bundle();
        String  sPhone          = null;
        int		iPhoneIndex		= 0;
        
        // Maps the option to a target activity, action and record id. Add uses no id, so its Uri
        // is the bare contacts Uri.
        switch (iOption)
        {
            case SHORTCUT_OPTION_VIEW: // View
            {
                sActivityType   = ContactViewActivity.class.getName();
                lID             = m_lRecordID;                
                sIntentAction   = Intent.ACTION_VIEW;
                break;
            }
            case SHORTCUT_OPTION_ADD: // Add
            {
                sActivityType   = ContactEditActivity.class.getName();
                lID             = 0;
                sIntentAction   = Intent.ACTION_INSERT;
                break;
            }
            case SHORTCUT_OPTION_EDIT: // Edit
            {
                sActivityType   = ContactEditActivity.class.getName();
                lID             = m_lRecordID;            
                sIntentAction   = Intent.ACTION_EDIT;
                break;
            }
            case SHORTCUT_OPTION_CALL_1:
            case SHORTCUT_OPTION_CALL_2:
            case SHORTCUT_OPTION_CALL_3:
            case SHORTCUT_OPTION_CALL_4:
            case SHORTCUT_OPTION_CALL_5:
            case SHORTCUT_OPTION_CALL_6:
            case SHORTCUT_OPTION_CALL_7:
            case SHORTCUT_OPTION_CALL_8:
            case SHORTCUT_OPTION_CALL_9:
            case SHORTCUT_OPTION_CALL_10:
            {
                sActivityType   = ContactViewActivity.class.getName();
                lID             = m_lRecordID;            
                sIntentAction   = Intent.ACTION_CALL;
                // Call options become a 1-based phone slot. Example: SHORTCUT_OPTION_CALL_5 (104)
                // gives slot 5.
                iPhoneIndex     = iOption - SHORTCUT_OPTION_CALL_1 + 1;
                break;
            }
            default:
                break;
        }
                
        // Call shortcuts under direct calling need CALL_PHONE first. A grant retries the same
        // option; on denial no retry is given here.
        if (sIntentAction != null && sIntentAction.equalsIgnoreCase(Intent.ACTION_CALL) && App.getPrefLong(getContext(), "callMethod") == 0 && !App.hasPermission(getContext(), Manifest.permission.CALL_PHONE))
    	{
    		requestPermission(Manifest.permission.CALL_PHONE, new Runnable()
    		{
				@Override
				public void run()
				{
    				onCreateShortcut(iOption);
				}
    		});
    	}
        else
        {
	        // The shortcut title falls back from name to company to the unknown string; the Add
	        // shortcut always uses the add-contact label.
	        String sCachedName = m_sName;
	        if (sCachedName == null || sCachedName.length() == 0)
	            sCachedName = m_sCompany;
	        if (sCachedName == null || sCachedName.length() == 0)
	            sCachedName = getString(R.string.unknown);
	        if (iOption == SHORTCUT_OPTION_ADD)
	            sCachedName = getString(R.string.label_add_contact);
	
	        // The record id is appended only when positive.
	        Uri uri = CL_Tables.ClxContacts.CONTENT_URI;
	        if (lID > 0)
	            uri = Uri.withAppendedPath(uri, Long.toString(lID));
	        
	        Bitmap  bitmapIcon  = null;
	        // Reads the chosen phone slot and the contact picture for the icon.
	        Cursor  cCursor     = App.DB.getContact(m_lRecordID);
	        if (cCursor != null)
	        {
	            if (cCursor.moveToFirst())
	            {
	                // If they selected a specific phone number, use the phone type with the phone number
	                if (iPhoneIndex > 0)
	                    sPhone = cCursor.getString(CL_Tables.ClxContacts.getPhoneValueCol(iPhoneIndex));
	                
	                // If a picture is defined, use it
	                String sPicture = cCursor.getString(103);
	                
					//
					// If no picture, then use the native contact picture
					//
					if (sPicture == null || sPicture.length() == 0)
						sPicture = cCursor.getString(126);
					
	                // An existing picture file is decoded and scaled to a 128 x 128 icon;
	                // otherwise the default contacts icon is used.
	                if (sPicture != null && sPicture.length() > 0)
	                {
	                    String sPath = App.getStorageLocationPictures(getContext(), sPicture);
	                    if ((new File(sPath)).exists())
	                    {
	                        Bitmap bitmap = BitmapFactory.decodeFile(sPath);
	                        bitmapIcon = Bitmap.createScaledBitmap(bitmap, 128, 128, true);
	                    }
	                }                
	            }
	            cCursor.close();
	        }
	        
            // The number and slot are added only when the slot holds a number. An empty slot gives
            // a call shortcut without them.
            if (iPhoneIndex > 0 && sPhone != null && sPhone.length() > 0)
            {
            	// Used to make the activity figure out which number to call from the list
            	extras.putString(Intent.EXTRA_PHONE_NUMBER, sPhone);
            	extras.putInt(EXTRA_PHONE_INDEX, iPhoneIndex);
            }
	        
	        // The default icon depends on whether the new interface is on.
	        if (bitmapIcon == null)
	            Shortcuts.addDesktopShortcut(getContext(), sActivityType, sCachedName, App.useNewInterface(getContext()) ? R.drawable.main_contacts_newinterface : R.drawable.main_contacts, extras, uri, sIntentAction);
	        else
	            Shortcuts.addDesktopShortcut(getContext(), sActivityType, sCachedName, bitmapIcon, extras, uri, sIntentAction);
        }
    }
    
    @Override
    protected ArrayList<GenericOptionList.GenericOption> getShortcutOptions()
    {
        // Adds one call option per non-empty phone slot to the base class's options.
        ArrayList<GenericOptionList.GenericOption> vHash = super.getShortcutOptions();

        //
	    // Find out how many phones are in this contact so we can list them out as options
	    //
    	Cursor cCursor = App.DB.getContact(m_lRecordID);
        if (cCursor != null)
        {
            if (cCursor.moveToFirst())
            {            	
            	String		sText			= null;
            	String		sPhone			= null;
            	GenericOptionList.GenericOption option   		= null;            	
            	int			iPhoneLabel 	= 0;
            	int			iOption			= 0;

            	// Slot i maps to SHORTCUT_OPTION_CALL_i, matching the arithmetic in
            	// onCreateShortcut.
            	for (int i = 1; i <= 10; i++)
            	{
            		iOption	= 0;
            		switch (i)
            		{
    	            	case 1:  { iOption = ContactViewActivity.SHORTCUT_OPTION_CALL_1; break; }
    	            	case 2:  { iOption = ContactViewActivity.SHORTCUT_OPTION_CALL_2; break; }
    	            	case 3:  { iOption = ContactViewActivity.SHORTCUT_OPTION_CALL_3; break; }
    	            	case 4:  { iOption = ContactViewActivity.SHORTCUT_OPTION_CALL_4; break; }
    	            	case 5:  { iOption = ContactViewActivity.SHORTCUT_OPTION_CALL_5; break; }
    	            	case 6:  { iOption = ContactViewActivity.SHORTCUT_OPTION_CALL_6; break; }
    	            	case 7:  { iOption = ContactViewActivity.SHORTCUT_OPTION_CALL_7; break; }
    	            	case 8:  { iOption = ContactViewActivity.SHORTCUT_OPTION_CALL_8; break; }
    	            	case 9:  { iOption = ContactViewActivity.SHORTCUT_OPTION_CALL_9; break; }
    	            	case 10: { iOption = ContactViewActivity.SHORTCUT_OPTION_CALL_10; break; }
    	            	default: break;
            		}
            		
            		sPhone = cCursor.getString(CL_Tables.ClxContacts.getPhoneValueCol(i));
            		if (sPhone != null && sPhone.length() > 0)
            		{
	            		sText		= sPhone;
	            		iPhoneLabel = cCursor.getInt(CL_Tables.ClxContacts.getPhoneLabelCol(i));
	            		// The option text is the number followed by its type label; custom labels
	            		// are not passed, so custom types show "Other".
	            		sText		= sText + " " + getPhoneLabel(iPhoneLabel, null, getContext());
	            		            	         
		                option = new GenericOptionList.GenericOption(iOption, getString(R.string.action_call), R.drawable.contact_call_large);
		                option.setSelection(sText);
		                vHash.add(option);
            		}
            	}
            }
            // A contact whose first row is missing adds no call options.
            cCursor.close();
        }
        else
            vHash.add(new GenericOptionList.GenericOption((long)SHORTCUT_OPTION_CALL_1, getString(R.string.action_call), R.drawable.contact_call_large));
            	
        return vHash;
    }
    
    @Override
    protected void onNextPreviousFoundID()
    {
        super.onNextPreviousFoundID();
        
        // Moving to another record clears the flag so its header is drawn.
        m_bSummaryLoaded = false;    
    }
    
    @Override
    protected void onCopy()
    {
    	// Nothing is copied when the contact's text form is empty.
    	String sContact = App.DB.contactToString(m_lRecordID);
    	if (sContact != null && sContact.length() > 0)
    		App.copyToClipboard(getContext(), sContact);
    }
    
	@Override
	protected Class getEditViewClass()
	{
        // The edit screen opened for this record type.
        return ContactEditActivity.class;
	}
	
	@Override
	protected Uri getUriForViewEditIntent(long lID)
	{
        // The Uri form shared by view and edit intents.
        return Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lID));
	}
	
	protected void setLocation(int iLocationNumber, LocationPickerDialog.LocationInfo cInfo)
	{
		// The location text is split at its first newline: the first line goes to the main view
		// and the rest to the lines view. Example: "A\nB\nC" shows "A" and then "B\nC"; text
		// without a newline leaves the lines view empty.
		String locationInfo	= cInfo.getLocationText(false);
        int iEndLine    = (locationInfo != null ? locationInfo.indexOf("\n") : -1);
        
        TextView 	textView 		= null;
        ImageView	viewMap			= null;
        TextView 	textViewLines	= null;
        ImageView	viewMapOther	= null;
        
        switch (iLocationNumber)
        {
        	case 1: 
        	{
        		textView 		= (TextView)findViewById(R.id.TextViewAddress1);
        		textViewLines 	= (TextView)findViewById(R.id.TextViewAddress1Lines);
        		viewMap			= (ImageView)findViewById(R.id.ImageViewAddress1Map);
        		viewMapOther	= (ImageView)findViewById(R.id.imageViewAddress1Thumbnail);
        		break;
        	}
        	case 2:
        	{
        		textView 		= (TextView)findViewById(R.id.TextViewAddress2);
        		textViewLines 	= (TextView)findViewById(R.id.TextViewAddress2Lines);
        		viewMap			= (ImageView)findViewById(R.id.ImageViewAddress2Map);
        		viewMapOther	= (ImageView)findViewById(R.id.imageViewAddress2Thumbnail);
        		break;
        	}
        	case 3:
        	{
        		textView 		= (TextView)findViewById(R.id.TextViewAddress3);
        		textViewLines 	= (TextView)findViewById(R.id.TextViewAddress3Lines);
        		viewMap			= (ImageView)findViewById(R.id.ImageViewAddress3Map);
        		viewMapOther	= (ImageView)findViewById(R.id.imageViewAddress3Thumbnail);
        		break;
        	}
        }
        
		if (iEndLine >= 0)
		{
			textView.setText(locationInfo.substring(0, iEndLine).trim());
			textViewLines.setText(locationInfo.substring(iEndLine).trim());
		}
		else
		{
			textView.setText(locationInfo);
			textViewLines.setText("");
		}
		
		//
		// Load the map snapshot for the location
		//
		if (!Utility.isNullOrEmpty(cInfo.MapFile) && viewMap != null)
		{
			// The map snapshot is loaded only if its file exists; otherwise the image view keeps
			// its previous bitmap.
			if (Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + cInfo.MapFile))
				viewMap.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + cInfo.MapFile));
		}
		
		//
		// Load the map photo
		//
		if (!Utility.isNullOrEmpty(cInfo.MapFileOther) && viewMapOther != null)
		{
			// The photo thumbnail is visible only when its file exists and hidden otherwise, which
			// also controls whether the tap listener has anything to show.
			if (Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + cInfo.MapFileOther))
			{
				viewMapOther.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + cInfo.MapFileOther));
				viewMapOther.setVisibility(View.VISIBLE);
			}
			else
				viewMapOther.setVisibility(View.GONE);
		}
		else
			viewMapOther.setVisibility(View.GONE);
	}
	
	/**
	 * The answer is read from the current tab visibility, so loadRecord hiding the journal tab
	 * changes it for later calls.
	 */
	protected boolean showLinkingInDetails()
	{
		// Show links in the details when the journal is off or its tab is hidden
		return App.getPrefLong("useDejaJournal", 1L) == 0 ||
					((LinearLayout)findViewById(R.id.LinearLayoutMenuBar)).findViewById(R.id.LinearLayoutAll).getVisibility() == View.GONE;
	}
	
	/**
	 * Returns the list of text to speech commands for this record
	 */
	@Override
	protected ArrayList<String> getTTSForRecord()
	{
		// No database means no speech lines.
		if (App.DB == null)
			return null;
		
	    return App.DB.getTTSForContact(m_lRecordID);
	}
	
    protected void showTabDetails()
    {
    	// Each showTab method switches only when the tab is not current. It rebuilds the tab,
    	// reloads the record and saves the tab index (0, 1 or 2) for the next launch.
    	if (m_iCurrentMenu != MENU_RECORD)
    	{
    		setCurrentTab(ContactViewActivity.MENU_RECORD);
    		loadRecord();
    		App.setPrefLong("lastContactViewTab", 0L);
    	}
    }
    
    protected void showTabNotes()
    {
    	if (m_iCurrentMenu != MENU_NOTE)
    	{
    		setCurrentTab(ContactViewActivity.MENU_NOTE);
    		loadRecord();
    		App.setPrefLong("lastContactViewTab", 1L);
    	}
    }
    
    protected void showTabLinked()
    {
    	if (m_iCurrentMenu != MENU_LINKED)
    	{
    		setCurrentTab(ContactViewActivity.MENU_LINKED);
    		loadRecord();     
    		// The list build is still pending here, so this scroll applies to the adapter from an
    		// earlier load, if any.
    		scrollToToday();
    		App.setPrefLong("lastContactViewTab", 2L);
    	}
    }
    
    @Override
    protected int getMenuId()
    {
    	// Menu resource for this screen's option menu.
    	return R.menu.contact_view;
    }
    
    public static String stripPhoneOfWhitespace(String sPhone)
    {
        // Removes spaces, hyphens and parentheses only; dots, plus signs and letters stay.
        // Example: "+1 (555) 123-4567" becomes "+15551234567". A null argument is not allowed.
        return sPhone.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
    }
    
    public static boolean isPhone(String sPhone)
    {
		// After stripping, a phone is 6 to 14 characters made only of digits and the characters x
		// . , +. Examples: "555-123-4567" strips to 10 digits and passes, "12345" is too short,
		// and "555.123.4567 x12" strips to 15 characters and fails.
		sPhone = stripPhoneOfWhitespace(sPhone);
		
		if (sPhone.length() > 5 && sPhone.length() < 15)
		{
			for (int i = 0, iCount = sPhone.length(); i < iCount; i++)
			{
				if (sPhone.charAt(i) != '0' && sPhone.charAt(i) != '1' && sPhone.charAt(i) != '2' && sPhone.charAt(i) != '3' && sPhone.charAt(i) != '4' && 
					sPhone.charAt(i) != '5' && sPhone.charAt(i) != '6' && sPhone.charAt(i) != '7' && sPhone.charAt(i) != '8' && sPhone.charAt(i) != '9' && 
					sPhone.charAt(i) != '(' && sPhone.charAt(i) != ')' && sPhone.charAt(i) != '-' && sPhone.charAt(i) != ' ' && sPhone.charAt(i) != 'x' &&
					sPhone.charAt(i) != '.' && sPhone.charAt(i) != ',' && sPhone.charAt(i) != '+')
					return false;
			}
		}
		else
			return false;
		
		return true;
    }
    
    /**
     * Handler for the user long clicking an address (copies a physical address to clipboard)
     */
    private boolean onLongClickAddress(int iLocationNumber)
	{
		LocationPickerDialog.LocationInfo cLocationInfo	= null;
		
		// Copies the address Name and shows a toast. Returning true consumes the long press so no
		// context menu opens.
		cLocationInfo = getLocationInfo(iLocationNumber);
		if (cLocationInfo != null)
		{
			App.copyToClipboard(getContext(), cLocationInfo.Name);
			DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
		}
		
		return true;
	}
    
    /**
     * User long clicked the notes section so just copy to clipboard
     */
    private boolean onLongClickNotes()
    {
        // Copies the note through the base class's copy action and consumes the long press.
        onCopyNote();
        
        return true;
    }
    
    /**
     * Opens the contact editor on a copy of this contact
     */
    protected void onCreateContactCopy()
    {
        try
        {
            Log.d(TAG, "onCreateContactCopy()");
    
            // Opens the contact editor on this record with the copy flag, focusing the note when
            // the notes tab is open.
            Intent intent = new Intent(getContext(), ContactEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT); 
            intent.setData(Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(m_lRecordID)));
            // Request code EDIT_REQUEST below gives a copy the same result handling as an edit.
            intent.putExtra("extraCopyRecord", true);
            if (m_iCurrentMenu == MENU_NOTE)
                intent.putExtra("extraFocusField", BaseEditActivity.FOCUS_NOTE);
            startActivityForResult(intent, EDIT_REQUEST);    
        }
        catch (Exception e)
        {
            Log.e(TAG, "onCreateContactCopy()", e);
        }
    }
    
	@Override
	protected LocationPickerDialog.LocationInfo getLocationInfo(int iAddress)
	{
		LocationPickerDialog.LocationInfo cInfo = null;
		// Addresses 1 to 3 return the reused address objects; any other number returns null.
		switch (iAddress)
		{
			case 1: cInfo = m_cAddress1; break;
			case 2: cInfo = m_cAddress2; break;
			case 3: cInfo = m_cAddress3; break;
		}		
		
		return cInfo;
	}
	
	@Override
	protected String getNote()
	{
		// The note cached by the last loadRecord that found the record.
		return m_sNote;
	}
}
