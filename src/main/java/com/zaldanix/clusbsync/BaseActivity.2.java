package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Base Activity for all Activities in App. We need to have one place where the activities 
 * can all look for changes that are needed for all activities for when users settings 
 * change for things like language and theme. I have also put the GroupBy setup into one 
 * place.
 *
 */
public abstract class BaseActivity extends ComponentActivity implements LocationListener, TitleBarHelper.TitleBar {
    protected Class<? extends Activity>         m_cThemeClass;
    protected Handler                           m_handler;
    protected PowerManager.WakeLock             m_cWakeLock;
    protected int                               m_iThemeID = 0;
    protected int                               m_iThemeMiscFlag;
    protected Spinner                           m_spScheme;
    protected long                              m_lGroupBy;
    protected Spinner                           m_spGroupBy;
    protected long                              m_lContextRecordID;
    protected int                               m_iContextRecordPosition;
    protected int                               m_iGroupPos;
    protected int                               m_iContextMenuID;
    protected int                               m_iDisplaySizeID;  
    protected int                               m_iDisplaySizeMiscFlag;
    protected View.OnCreateContextMenuListener  m_cContextMenuListener;
    protected boolean                           m_bLaunchedFromShortcut;
    protected Thread                            m_threadBuildInternalTableDB;
    protected boolean                           m_bUserPressedBack;   // The flag is set when user presses the back button
    protected boolean                           m_bStartingActivity;  // We use this flag to not call onBack() when we are starting an activity
    protected long                              m_lFontID;
    public boolean                              m_bActiveActivity;
    protected boolean                           m_bLaunchedFromSearch;
    protected boolean                           m_bClosingForEncryptionReload;
    protected long                              m_lLastDbOpenedTime;
    protected UnlockDialog                      m_cUnlockDialog;
    protected int                               m_iSideMenuColor;
    protected boolean                           m_bUseSideSearch;
    protected View                              m_viewGetFileListenerSource;
    protected CL_Tables.Attachment.AttachmentInfo m_attachmentInfoSaved;
    protected boolean                           m_bLaunchTTSOnLaunch;
    protected boolean                           m_bInTabletMode;
    protected boolean                           m_bNewInterfaceOldValue;
    protected float                             m_fDensity;
    
    /**
     * Static nested class, so it holds no hidden reference to an outer instance; the activity is
     * reached only through this field. If the field is null, messages get the default handling and
     * are otherwise dropped.
     */
    protected static class BaseHandler extends Handler {
        private BaseActivity    m_cActivity;

        public BaseHandler(BaseActivity cActivity) {
            m_cActivity = cActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            if(m_cActivity!=null)
                m_cActivity.onHandleMessage(msg);
        }
    };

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
        // The sizes are listed in the order 2, 1, 3, not numerically; each item's value is the
        // size ID itself.
        Utility.SpinnerItem[] items = new Utility.SpinnerItem[3];
        
        items[0] = new Utility.SpinnerItem(DisplaySize.getDisplaySizeName(getContext(), 2), 2L);
        items[1] = new Utility.SpinnerItem(DisplaySize.getDisplaySizeName(getContext(), 1), 1L);
        items[2] = new Utility.SpinnerItem(DisplaySize.getDisplaySizeName(getContext(), 3), 3L);
        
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
                items[0] = new Utility.SpinnerItem(getContext().getString(R.string.colorscheme_light), 2131558575L);
            } else {
                items[0] = new Utility.SpinnerItem(getContext().getString(R.string.colorscheme_light), 2131558570L);
            }
            
            if(useCardTheme()==true) {
                items[1] = new Utility.SpinnerItem(getContext().getString(R.string.colorscheme_dark), 2131558573L);
            } else {
                items[1] = new Utility.SpinnerItem(getContext().getString(R.string.colorscheme_dark), 2131558568L);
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
                m_threadBuildInternalTableDB.stop();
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
                }
                
                // If the new interface setting has changed then restart the activity.
                if(m_bNewInterfaceOldValue!=App.useNewInterface(getContext())) {
                    Log.d("BaseActivity", "Restarting activity due to new interface change");
                    finish();
                    startActivity(intent);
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
                dismissDialog(5889012);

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
                    showDialog(5889016);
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
}
