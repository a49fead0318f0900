/*
 * Builds the custom title bar that activities place at the top of their layouts, and changes it
 * afterwards. addTitleBar inflates the title bar layout and picks a title string and button set
 * from a screen id. It then attaches one shared click listener and calls addMenuItemsToTitleBar,
 * which fills the spare width with icons that getTitleBarItems parses from the activity's menu XML
 * and isTitleBarItem filters. updateImage stores each button's action code as an integer view tag,
 * and the click listener reads that tag back. The listener offers the action to the TitleBar
 * callback first, then falls back to BaseActivity methods. The other static methods look up views
 * inside a title bar that addTitleBar has already added to the same layout, to change icons,
 * title, progress or listening state.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * Every member is static and the class holds no state, so each call works only on the views it
 * finds in the layout or activity passed in.
 */
public class TitleBarHelper
{
    private static final String TAG = "TitleBarHelper";
    /**
     * Button action codes. updateImage stores one as a button's tag and uses it to choose the
     * drawable, and the click listener compares the tag with these values. TITLEBAR_NONE, which is
     * 0, hides the button.
     */
    public static final int TITLEBAR_NONE = 0;
    public static final int TITLEBAR_HOME = 1;
    public static final int TITLEBAR_ADD = 2;
    public static final int TITLEBAR_EDIT = 3;
    public static final int TITLEBAR_SAVE = 4;
    public static final int TITLEBAR_BACK = 5;
    public static final int TITLEBAR_MORE = 6;
    public static final int TITLEBAR_PROGRESS = 7;
    public static final int TITLEBAR_SEARCH = 8;
    public static final int TITLEBAR_SIDEMENU = 9;
    public static final int TITLEBAR_LISTENING = 10;
    
    /**
     * Screen ids passed as iApplicationId. addTitleBar switches on them to choose the title text
     * and button set. isTitleBarItem uses some of them to mark menu items that must stay off that
     * screen's title bar.
     */
    public static final int APPLICATION_CONTACTS = 1;
    public static final int APPLICATION_CALENDAR = 2;
    public static final int APPLICATION_TASKS = 3;
    public static final int APPLICATION_MEMOS = 4;
    public static final int APPLICATION_OPTIONS = 5;
    public static final int APPLICATION_OPTIONS_CONTACTS = 6;
    public static final int APPLICATION_OPTIONS_CALENDAR = 7;
    public static final int APPLICATION_OPTIONS_TASKS = 8;
    public static final int APPLICATION_OPTIONS_MEMOS = 9;
    public static final int APPLICATION_TODAY = 10;
    public static final int APPLICATION_CATEGORIES = 11;
    public static final int APPLICATION_CONTACTS_VIEW = 12;
    public static final int APPLICATION_CONTACTS_EDIT = 13;
    public static final int APPLICATION_CALENDAR_VIEW = 14;
    public static final int APPLICATION_CALENDAR_EDIT = 15;
    public static final int APPLICATION_TASKS_VIEW = 16;
    public static final int APPLICATION_TASKS_EDIT = 17;
    public static final int APPLICATION_MEMOS_VIEW = 18;
    public static final int APPLICATION_MEMOS_EDIT = 19;
    public static final int APPLICATION_CATEGORIES_EDIT = 20;
    public static final int APPLICATION_EXPENSES_VIEW = 21;
    public static final int APPLICATION_EXPENSES_EDIT = 22;
    public static final int APPLICATION_EXPENSES = 23;
    public static final int APPLICATION_ABOUT = 24;
    public static final int APPLICATION_HISTORY = 25;
    public static final int APPLICATION_HISTORY_VIEW = 26;
    public static final int APPLICATION_HISTORY_EDIT = 27;
    public static final int APPLICATION_EXPENSE_TYPES = 28;
    public static final int APPLICATION_EXPENSE_METHODS = 29;
    public static final int APPLICATION_EXPENSE_CURRENCIES = 30;
    public static final int APPLICATION_EXPENSE_CURRENCY_EDIT = 31;
    public static final int APPLICATION_MAIN = 32;
    public static final int APPLICATION_OPTIONS_GENERAL = 33;
    public static final int APPLICATION_OPTIONS_EXPENSES = 34;
    public static final int APPLICATION_OPTIONS_TODAY = 35;
    public static final int APPLICATION_OPTIONS_HISTORY = 36;
    public static final int APPLICATION_OPTIONS_ALARM = 37;
    public static final int APPLICATION_OPTIONS_SYNC = 38;
    public static final int APPLICATION_OPTIONS_PRIVACY = 39;
    public static final int APPLICATION_OPTIONS_LOGGING = 40;
    public static final int APPLICATION_OPTIONS_FONT = 41;
    public static final int APPLICATION_OPTIONS_FONT_CUSTOM = 42;
    public static final int APPLICATION_OPTIONS_CUSTOMCONTACTFIELDS = 43;
    public static final int APPLICATION_SEARCH = 44;
    public static final int APPLICATION_OPTIONS_WIRELESS_SETTINGS = 45;
    public static final int APPLICATION_OPTIONS_WIFI_SETTINGS = 46;
    public static final int APPLICATION_OPTIONS_CLOUD_SETTINGS = 47;
    public static final int APPLICATION_ALARM_LIST = 48;
    public static final int APPLICATION_ALARM_LIST_TASKS = 49;
    public static final int APPLICATION_OPTIONS_CATEGORY = 50;
    public static final int APPLICATION_ALARM_APP_LIST = 51;
    public static final int APPLICATION_TEMPLATE_LIST = 52;
    public static final int APPLICATION_WIDGET_CONFIGURE_TODAY_SMALL = 53;
    public static final int APPLICATION_OPTIONS_DEJAVOICE = 54;
    public static final int APPLICATION_OPTIONS_VOICEEDIT = 55;
    public static final int APPLICATION_GOOGLE_MAP = 56;
    public static final int APPLICATION_OPTIONS_CALENDAR_COLORS = 57;
    public static final int APPLICATION_OPTIONS_PLANPLUS_SETTINGS = 58;
    public static final int APPLICATION_PRIORITY_STRINGS = 59;
    public static final int APPLICATION_PLANPLUS_PLANNING = 60;
    public static final int APPLICATION_PLANPLUS_MISSIONS = 61;
    public static final int APPLICATION_PLANPLUS_VALUES = 62;
    public static final int APPLICATION_PLANPLUS_GOALS = 63;
    public static final int APPLICATION_PLANPLUS_ROLES = 64;
    public static final int APPLICATION_PLANPLUS_MISSIONS_EDIT = 65;
    public static final int APPLICATION_PLANPLUS_VALUES_EDIT = 66;
    public static final int APPLICATION_PLANPLUS_GOALS_EDIT = 67;
    public static final int APPLICATION_PLANPLUS_ROLES_EDIT = 68;
    public static final int APPLICATION_PLANPLUS_SUBGOALS_EDIT = 69;
    public static final int APPLICATION_PLANPLUS_SUBROLES_EDIT = 70;
    
    /**
     * Interface implemented by activities to handle title bar button clicks.
     *
     */
    public interface TitleBar
    {
        /**
         * Returning true means the activity handled the action. Returning false, or passing a null
         * TitleBar, makes the shared listener run its default behavior for the action code.
         */
        public boolean onTitleBar(int iId);
        public long getAddDate();
    }
    
    /**
     * A structure to describe items to add to a TitleBar
     *
     */
    public static class TitleBarItem
    {
        /**
         * Resource id taken from the item's id attribute, or 0 when absent. isTitleBarItem and
         * addItemToTitleBar switch on it, and the click handler passes it to onMenuItem.
         */
        public int id;
        /**
         * Drawable resource id from the icon attribute. addItemToTitleBar uses it only when it has
         * no built-in image for the item's id.
         */
        public int icon;
        /**
         * String resolved from the title attribute's resource. It is used only in the presence
         * check in getTitleBarItems and in a debug log line.
         */
        public String title;
        
        /**
         * Starts with all three fields empty, so getTitleBarItems can tell whether a tag supplied
         * any of the attributes it reads.
         */
        public TitleBarItem()
        {
            id = 0;
            icon = 0;
            title = null;
        }
    }
    
    /**
     * Setup the title bar for activities.
     * 
     * @param activity
     * @param layout
     * @param titleBar
     * @param iApplicationId
     */
    public static void addTitleBar(Activity activity, LinearLayout layout, TitleBar titleBar, int iApplicationId)
    {
        // Passes false, so the second add slot keeps whatever the screen id's case assigns, or
        // stays hidden when that case assigns nothing.
        addTitleBar(activity, layout, titleBar, iApplicationId, false);
    }
    
    /**
     * Setup the title bar for activities.
     * 
     * @param activity
     * @param layout
     * @param titleBar
     * @param iApplicationId
     * @param bSetSecondAdd true to show the second add button as an edit button
     */
    @SuppressWarnings("deprecation")
    public static void addTitleBar(Activity activity, LinearLayout layout, TitleBar titleBar, int iApplicationId, boolean bSetSecondAdd)
    {
        // Read once here for the home padding. The size-change listener fetches fresh metrics each
        // time it fires.
        DisplayMetrics displaymetrics = App.getDisplayMetrics(activity);
        // Defaults kept by any screen id whose case does not override them: home, one add button,
        // the more button and the side menu. The second add, tablet and listening buttons start
        // hidden.
        int iTitleBarHome = TITLEBAR_HOME;
        int iTitleBarListening = TITLEBAR_NONE;
        int iTitleBarAdd = TITLEBAR_ADD;
        int iTitleBarAdd2 = TITLEBAR_NONE;
        int iTitleBarTablet1 = TITLEBAR_NONE;
        int iTitleBarMore = TITLEBAR_MORE;
        int iTitleBarSideMenu = TITLEBAR_SIDEMENU;
        // When this is false, the block after the switch makes the more button invisible or gone.
        // When it is true, that block is skipped and the more button keeps the VISIBLE state
        // updateImage gives it.
        boolean bHideMore = true;
        // One fixed color, applied to both the bar and the title background further down. Nothing
        // in this method changes it.
        int iColorBkg = App.Colors.ColorDejaBlue;
        
        try
        {
            // With a null layout the method does nothing, since there is nowhere to add the bar.
            if(layout != null)
            {
                // Inflated without a parent, so it can be fully configured before it is added to
                // layout near the end.
                View viewTitleBar = View.inflate(activity, R.layout.title_bar, null);
            
                // Lookups for the second add, tablet and wrapping linear layouts are null-checked
                // before use. The home, add, more, side menu, listening and progress views are
                // used directly.
                ClxTextView textTitle = (ClxTextView)viewTitleBar.findViewById(R.id.TextViewTitle);
                ImageView ivHome = (ImageView)viewTitleBar.findViewById(R.id.ImageViewHome);
                ImageView ivAdd = (ImageView)viewTitleBar.findViewById(R.id.ImageViewAdd);
                ImageView ivAdd2 = (ImageView)viewTitleBar.findViewById(R.id.ImageViewAdd2);
                ImageView ivTablet1 = (ImageView)viewTitleBar.findViewById(R.id.ImageViewTablet1);
                ImageView ivMore = (ImageView)viewTitleBar.findViewById(R.id.ImageViewMore);
                ImageView ivSideMenu = (ImageView)viewTitleBar.findViewById(R.id.ImageViewSideMenu);
                ImageView ivTitleBarListening = (ImageView)viewTitleBar.findViewById(R.id.ImageViewListening);
            
                RelativeLayout rlTitle = (RelativeLayout)viewTitleBar.findViewById(R.id.RelativeLayoutTitle);
                ProgressBar progressBar = (ProgressBar)viewTitleBar.findViewById(R.id.progressBarTitleProgress);
            
                LinearLayout llHome = (LinearLayout)viewTitleBar.findViewById(R.id.linearLayoutTitleHome);
                LinearLayout llTitleAdd = (LinearLayout)viewTitleBar.findViewById(R.id.linearLayoutTitleAdd);
                LinearLayout llTitleAdd2 = (LinearLayout)viewTitleBar.findViewById(R.id.linearLayoutTitleAdd2);
                
                // Apply the app font to the title
                BaseActivity.updateFont(textTitle);
                
                // This runs before the switch. List screens such as APPLICATION_CONTACTS assign
                // iTitleBarAdd2 themselves and overwrite the edit button with an add button.
                // Viewer screens keep it.
                if(bSetSecondAdd)
                    iTitleBarAdd2 = TITLEBAR_EDIT;
                
                // Remove the vertical centering of the title on old SDKs
                if(App.GetSdkVersion() <= 3)
                {
                    RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams)textTitle.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                }
                
                // Both checks must pass. updateStatusBarColor also re-checks the SDK level itself
                // before touching the window.
                if(App.useNewInterface(activity) && App.GetSdkVersion() >= 21)
                    updateStatusBarColor(activity);
    
                // Update the title and home button depending on which activity is setting the titlebar
                if(textTitle != null)
                {
                    // Each case sets the title and overrides only the variables it names. For
                    // example, APPLICATION_CALENDAR_VIEW ends with back, edit, the default side
                    // menu and a visible more button, because bHideMore stays true.
                    switch(iApplicationId)
                    {
                    // The main screen puts search in the primary add slot. Clearing bHideMore here
                    // hides the more button.
                    case APPLICATION_MAIN:
                        textTitle.setText(R.string.app_name);
                        iTitleBarHome = TITLEBAR_HOME;
                        iTitleBarSideMenu = TITLEBAR_SIDEMENU;
                        iTitleBarAdd = TITLEBAR_SEARCH;
                        bHideMore = false;
                        break;
    
                    case APPLICATION_ABOUT: textTitle.setText(R.string.about); iTitleBarHome = TITLEBAR_HOME; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    
                    case APPLICATION_CONTACTS: textTitle.setText(R.string.Contacts); iTitleBarHome = TITLEBAR_HOME; iTitleBarAdd = TITLEBAR_SEARCH; iTitleBarAdd2 = TITLEBAR_ADD; break;
                    case APPLICATION_CALENDAR: textTitle.setText(R.string.calendar); iTitleBarHome = TITLEBAR_HOME; iTitleBarAdd = TITLEBAR_SEARCH; iTitleBarAdd2 = TITLEBAR_ADD; break;
                    case APPLICATION_TASKS: textTitle.setText(R.string.Tasks); iTitleBarHome = TITLEBAR_HOME; iTitleBarAdd = TITLEBAR_SEARCH; iTitleBarAdd2 = TITLEBAR_ADD; break;
                    case APPLICATION_MEMOS: textTitle.setText(R.string.Memos); iTitleBarHome = TITLEBAR_HOME; iTitleBarAdd = TITLEBAR_SEARCH; iTitleBarAdd2 = TITLEBAR_ADD; break;
                    case APPLICATION_TODAY: textTitle.setText(R.string.app_name_Today); iTitleBarHome = TITLEBAR_HOME; iTitleBarAdd = TITLEBAR_SEARCH; iTitleBarAdd2 = TITLEBAR_ADD; break;
                    // On PlanPlus, a CategoryListActivity's filter picks the title: 1 selects
                    // categories_contact, 3 selects categories_task, and any other value selects
                    // categories. Non-PlanPlus builds always use categories.
                    case APPLICATION_CATEGORIES:
                    {
                        if(activity instanceof CategoryListActivity && App.isPlanPlus(activity))
                        {
                            if(((CategoryListActivity)activity).m_iRecordTypeFilter == 1)
                                textTitle.setText(R.string.categories_contact);
                            else if(((CategoryListActivity)activity).m_iRecordTypeFilter == 3)
                                textTitle.setText(R.string.categories_task);
                            else
                                textTitle.setText(R.string.categories);
                        }
                        else
                            textTitle.setText(R.string.categories);
                        iTitleBarHome = TITLEBAR_HOME;
                        iTitleBarAdd2 = TITLEBAR_NONE;
                        break;
                    }
    
                    // dataViewer
                    case APPLICATION_CONTACTS_VIEW: textTitle.setText(R.string.Contacts); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_EDIT; break;
                    case APPLICATION_CALENDAR_VIEW: textTitle.setText(R.string.calendar); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_EDIT; break;
                    case APPLICATION_TASKS_VIEW: textTitle.setText(R.string.Tasks); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_EDIT; break;
                    case APPLICATION_MEMOS_VIEW: textTitle.setText(R.string.Memos); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_EDIT; break;
                    case APPLICATION_EXPENSES_VIEW: textTitle.setText(R.string.app_name_Expense); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_EDIT; break;
                    
                    // editors
                    case APPLICATION_CONTACTS_EDIT: textTitle.setText(R.string.Contacts); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_SAVE; iTitleBarSideMenu = TITLEBAR_NONE; break;
                    case APPLICATION_CALENDAR_EDIT: textTitle.setText(R.string.calendar); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_SAVE; iTitleBarSideMenu = TITLEBAR_NONE; break;
                    case APPLICATION_TASKS_EDIT: textTitle.setText(R.string.Tasks); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_SAVE; iTitleBarSideMenu = TITLEBAR_NONE; break;
                    case APPLICATION_MEMOS_EDIT: textTitle.setText(R.string.Memos); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_SAVE; iTitleBarSideMenu = TITLEBAR_NONE; break;
                    // Same title choice as the category list, but read from CategoryEditActivity's
                    // record type: 1 gives contact categories and 3 gives task categories.
                    case APPLICATION_CATEGORIES_EDIT:
                    {
                        if(activity instanceof CategoryEditActivity && App.isPlanPlus(activity))
                        {
                            if(((CategoryEditActivity)activity).m_iRecordType == 1)
                                textTitle.setText(R.string.categories_contact);
                            else if(((CategoryEditActivity)activity).m_iRecordType == 3)
                                textTitle.setText(R.string.categories_task);
                            else
                                textTitle.setText(R.string.categories);
                        }
                        else
                            textTitle.setText(R.string.categories);

                        iTitleBarHome = TITLEBAR_BACK;
                        iTitleBarAdd = TITLEBAR_SAVE;
                        iTitleBarSideMenu = TITLEBAR_NONE;
                        bHideMore = false;
                        break;
                    }
                    case APPLICATION_EXPENSES_EDIT: textTitle.setText(R.string.app_name_Expense); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_SAVE; iTitleBarSideMenu = TITLEBAR_NONE; break;
    
                    case APPLICATION_EXPENSES: textTitle.setText(R.string.app_name_Expense); iTitleBarHome = TITLEBAR_HOME; iTitleBarAdd = TITLEBAR_SEARCH; iTitleBarAdd2 = TITLEBAR_ADD; break;
                    case APPLICATION_HISTORY: textTitle.setText(R.string.app_name_Journal); iTitleBarHome = TITLEBAR_HOME; iTitleBarAdd = TITLEBAR_SEARCH; iTitleBarAdd2 = TITLEBAR_ADD; break;
                    case APPLICATION_HISTORY_VIEW: textTitle.setText(R.string.app_name_Journal); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_EDIT; break;
                    case APPLICATION_HISTORY_EDIT: textTitle.setText(R.string.app_name_Journal); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_SAVE; iTitleBarSideMenu = TITLEBAR_NONE; break;
                    case APPLICATION_EXPENSE_CURRENCY_EDIT: textTitle.setText(R.string.expense_currencies); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_SAVE; iTitleBarSideMenu = TITLEBAR_NONE; break;
    
                    // Lists of simple values pair a back button with a single add button. Clearing
                    // bHideMore hides the more button.
                    case APPLICATION_EXPENSE_TYPES:
                    {
                        textTitle.setText(R.string.expense_types);
                        iTitleBarHome = TITLEBAR_BACK;
                        iTitleBarAdd = TITLEBAR_ADD;
                        bHideMore = false;
                        break;
                    }
                    case APPLICATION_EXPENSE_METHODS:
                    {
                        textTitle.setText(R.string.expense_methods);
                        iTitleBarHome = TITLEBAR_BACK;
                        iTitleBarAdd = TITLEBAR_ADD;
                        bHideMore = false;
                        break;
                    }
                    case APPLICATION_EXPENSE_CURRENCIES:
                    {
                        textTitle.setText(R.string.expense_currencies);
                        iTitleBarHome = TITLEBAR_BACK;
                        iTitleBarAdd = TITLEBAR_ADD;
                        bHideMore = false;
                        break;
                    }
                    
                    // Options screens clear the add slot and hide the more button. The top options
                    // screen keeps home, and the sub-screens use back.
                    case APPLICATION_OPTIONS: bHideMore = false; textTitle.setText(R.string.options); iTitleBarHome = TITLEBAR_HOME; iTitleBarAdd = TITLEBAR_NONE; break;
                    case APPLICATION_OPTIONS_GENERAL: textTitle.setText(R.string.general_settings); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_CONTACTS: textTitle.setText(R.string.contact_options); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_CALENDAR: textTitle.setText(R.string.calendar_options); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_CALENDAR_COLORS: textTitle.setText(R.string.calendar_colors); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_PRIORITY_STRINGS: 
                    {
                        textTitle.setText(R.string.priority_list);
                        iTitleBarHome = TITLEBAR_BACK;
                        iTitleBarAdd = TITLEBAR_ADD;
                        bHideMore = false;
                        break;
                    }
                    case APPLICATION_PLANPLUS_PLANNING: textTitle.setText(R.string.Planning); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_PLANPLUS_MISSIONS:
                    {
                        textTitle.setText(R.string.planning_mission);             
                        iTitleBarHome = TITLEBAR_BACK;
                        iTitleBarAdd = TITLEBAR_ADD;
                        bHideMore = false;
                        break;
                    }
                    case APPLICATION_PLANPLUS_VALUES:
                    {
                        textTitle.setText(R.string.planning_values);             
                        iTitleBarHome = TITLEBAR_BACK;
                        iTitleBarAdd = TITLEBAR_ADD;
                        bHideMore = false;
                        break;
                    }
                    case APPLICATION_PLANPLUS_GOALS:
                    {
                        textTitle.setText(R.string.planning_goals);             
                        iTitleBarHome = TITLEBAR_BACK;
                        iTitleBarAdd = TITLEBAR_ADD;
                        bHideMore = false;
                        break;
                    }
                    case APPLICATION_PLANPLUS_ROLES:
                    {
                        textTitle.setText(R.string.planning_compass);             
                        iTitleBarHome = TITLEBAR_BACK;
                        iTitleBarAdd = TITLEBAR_ADD;
                        bHideMore = false;
                        break;
                    }
                    case APPLICATION_PLANPLUS_MISSIONS_EDIT: textTitle.setText(R.string.planning_mission); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_SAVE; iTitleBarSideMenu = TITLEBAR_NONE; break;
                    case APPLICATION_PLANPLUS_VALUES_EDIT: textTitle.setText(R.string.planning_values); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_SAVE; iTitleBarSideMenu = TITLEBAR_NONE; break;
                    case APPLICATION_PLANPLUS_GOALS_EDIT: textTitle.setText(R.string.planning_goals); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_SAVE; iTitleBarSideMenu = TITLEBAR_NONE; break;
                    case APPLICATION_PLANPLUS_ROLES_EDIT: textTitle.setText(R.string.planning_compass); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_SAVE; iTitleBarSideMenu = TITLEBAR_NONE; break;
                    case APPLICATION_PLANPLUS_SUBGOALS_EDIT: textTitle.setText(R.string.planning_subgoals); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_SAVE; iTitleBarSideMenu = TITLEBAR_NONE; break;
                    case APPLICATION_PLANPLUS_SUBROLES_EDIT: textTitle.setText(R.string.planning_subroles); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_SAVE; iTitleBarSideMenu = TITLEBAR_NONE; break;
                    case APPLICATION_OPTIONS_TASKS: textTitle.setText(R.string.task_options); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_MEMOS: textTitle.setText(R.string.memo_options); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
    
                    case APPLICATION_OPTIONS_EXPENSES: textTitle.setText(R.string.expense_options); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_HISTORY: textTitle.setText(R.string.journal_options); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_TODAY: textTitle.setText(R.string.today_options); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_ALARM: textTitle.setText(R.string.djo_alarms); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_SYNC: textTitle.setText(R.string.sync_settings); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_PRIVACY: textTitle.setText(R.string.settings_private_records); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_LOGGING: textTitle.setText(R.string.logging_settings); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_FONT: textTitle.setText(R.string.font); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_FONT_CUSTOM: textTitle.setText(R.string.font); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_CATEGORY: textTitle.setText(R.string.category_options); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_CUSTOMCONTACTFIELDS: textTitle.setText(R.string.label_contact_customfields); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_SEARCH: bHideMore = false; textTitle.setText(R.string.app_name); iTitleBarHome = TITLEBAR_HOME; iTitleBarAdd = TITLEBAR_NONE; break;
                    case APPLICATION_OPTIONS_WIRELESS_SETTINGS: textTitle.setText(R.string.wireless_settings); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_WIFI_SETTINGS: textTitle.setText(R.string.wifi_settings); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_CLOUD_SETTINGS: textTitle.setText(R.string.dejacloud_settings); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    // Both alarm lists clear home and add. The side menu default and the visible
                    // more button remain.
                    case APPLICATION_ALARM_LIST: textTitle.setText(R.string.event_alarms); iTitleBarHome = TITLEBAR_NONE; iTitleBarAdd = TITLEBAR_NONE; break;
                    case APPLICATION_ALARM_LIST_TASKS: textTitle.setText(R.string.task_alarms); iTitleBarHome = TITLEBAR_NONE; iTitleBarAdd = TITLEBAR_NONE; break;
                    case APPLICATION_ALARM_APP_LIST: textTitle.setText(R.string.app_name_alarms); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; break;
                    // Only the home slot changes here, so the add slot keeps TITLEBAR_ADD from the
                    // defaults.
                    case APPLICATION_TEMPLATE_LIST: textTitle.setText(R.string.app_name_templates); iTitleBarHome = TITLEBAR_BACK; break;
                    case APPLICATION_WIDGET_CONFIGURE_TODAY_SMALL: textTitle.setText(R.string.app_name); iTitleBarHome = TITLEBAR_NONE; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    case APPLICATION_OPTIONS_DEJAVOICE: textTitle.setText(R.string.dejavoice_settings); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; bHideMore = false; break;
                    // The only case that turns on the listening button. It starts with the
                    // listening image, and setListeningIcon can swap it later.
                    case APPLICATION_OPTIONS_VOICEEDIT:
                    {
                        textTitle.setText(R.string.app_name);
                        iTitleBarHome = TITLEBAR_BACK;
                        iTitleBarListening = TITLEBAR_LISTENING;
                        iTitleBarAdd = TITLEBAR_NONE;
                        bHideMore = false;
                        break;
                    }
                    case APPLICATION_GOOGLE_MAP: textTitle.setText(R.string.app_name); iTitleBarHome = TITLEBAR_BACK; iTitleBarAdd = TITLEBAR_NONE; break;
                    // Unknown ids leave the title text from the inflated layout and every default
                    // untouched.
                    default: break;
                    }
                    
                    // PlanPlus builds override the switch result. The title is upper-cased and
                    // centred, and the side menu is always turned off. bHideMore ends up false,
                    // which hides the more button, on every screen except
                    // APPLICATION_CONTACTS_VIEW.
                    if(App.isPlanPlus(activity))
                    {
                        textTitle.setText(textTitle.getText().toString().toUpperCase());
                        textTitle.setGravity(Gravity.CENTER);
                        
                        // For example, APPLICATION_CONTACTS starts with TITLEBAR_HOME and ends
                        // with TITLEBAR_BACK, while APPLICATION_MAIN ends with TITLEBAR_NONE.
                        // Screens already using back or none are unchanged.
                        if(iTitleBarHome == TITLEBAR_HOME)
                        {
                            if(iApplicationId == APPLICATION_MAIN)
                                iTitleBarHome = TITLEBAR_NONE;
                            else
                                iTitleBarHome = TITLEBAR_BACK;
                        }
                        
                        iTitleBarSideMenu = TITLEBAR_NONE;
                        
                        bHideMore = iApplicationId == APPLICATION_CONTACTS_VIEW;
                    }
                    
                    // Use a smaller title on very small screens
                    double screensizeInches = DejaLink.getDiagonalSize(activity);
                    // Below a 2.6 diagonal, the title size is set to 25. In the old interface the
                    // size-change listener can still resize it once the view gets a width.
                    if(screensizeInches < 2.6)
                        textTitle.setTextSize(25);
                }
                
                // The title gets the same color, so its rectangle does not show against the bar.
                rlTitle.setBackgroundColor(iColorBkg);
                if(textTitle != null)
                {
                    // Set the text to have the same background as the titlebar
                    textTitle.setBackgroundColor(iColorBkg);
                    
                    // On SDK levels below 4, the title's layout width is switched to wrap its
                    // text.
                    if(App.GetSdkVersion() < 4)
                        textTitle.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
    
                // Pad the home icon when the side menu is shown
                if(iTitleBarSideMenu != TITLEBAR_NONE)
                {
                    // The padding is 3dp, applied above and below the home icon and as its right
                    // margin. At density 2.0 that is 6 pixels. The layout params are cast to the
                    // RelativeLayout kind, and updateViewLayout reapplies the changed margin
                    // through the parent.
                    int iPadding = (int)((3 * displaymetrics.density));
                    ivHome.setPadding(0, iPadding, 0, iPadding);
                    ViewGroup.LayoutParams layoutParams = ivHome.getLayoutParams();
                    ((android.widget.RelativeLayout.LayoutParams)layoutParams).rightMargin = iPadding;
                    
                    ViewGroup viewParent = (ViewGroup)ivHome.getParent();
                    viewParent.updateViewLayout(ivHome, ivHome.getLayoutParams());
                }
                
                // These calls set each button's tag (read by the click listener), image and
                // visibility. They must run before the visibility adjustments below, which test
                // the state updateImage leaves.
                updateImage(activity, ivHome, iTitleBarHome, llHome);
                updateImage(activity, ivAdd, iTitleBarAdd, llTitleAdd);
                // updateImage has no image case for TITLEBAR_MORE. The more button therefore keeps
                // its layout image and only gets its tag and VISIBLE state here.
                updateImage(activity, ivMore, iTitleBarMore, null);
                updateImage(activity, ivSideMenu, iTitleBarSideMenu, null);
                updateImage(activity, ivTitleBarListening, iTitleBarListening, null);
                if(ivAdd2 != null)
                    updateImage(activity, ivAdd2, iTitleBarAdd2, llTitleAdd2);
                if(ivTablet1 != null)
                    updateImage(activity, ivTablet1, iTitleBarTablet1, null);
                
                // Remove invisible second add and tablet buttons from the layout
                if(ivAdd2 != null && ivAdd2.getVisibility() == View.INVISIBLE)
                {
                    ivAdd2.setVisibility(View.GONE);
                    if(llTitleAdd2 != null)
                        llTitleAdd2.setVisibility(View.GONE);
                }
                if(ivTablet1 != null && ivTablet1.getVisibility() == View.INVISIBLE)
                    ivTablet1.setVisibility(View.GONE);
                
                // Make the Options button invisible instead of gone so we can maintain the relative layout
                if(!bHideMore)
                {
                    // INVISIBLE keeps the more button's space only when both home and add are
                    // none. Otherwise GONE collapses it.
                    if(iTitleBarHome == TITLEBAR_NONE && iTitleBarAdd == TITLEBAR_NONE)
                        ivMore.setVisibility(View.INVISIBLE);
                    else
                        ivMore.setVisibility(View.GONE);
                }
                
                // Show the side menu button only when it has an action
                if(iTitleBarSideMenu != TITLEBAR_NONE)
                    ivSideMenu.setVisibility(View.VISIBLE);
                else
                    ivSideMenu.setVisibility(View.GONE);
                
                // One listener serves every fixed button. The action comes from the clicked view's
                // tag, not from which view it is, so modifyTitleBar can change a button's action
                // later without installing new listeners.
                View.OnClickListener listener = new View.OnClickListener()
                {
                    public void onClick(final View thisView)
                    {
                        Object objectTitleBarId = thisView.getTag();
                        // A view with no tag is treated as the home action.
                        int iTitleBarAction = TITLEBAR_HOME;
                        
                        if(objectTitleBarId != null)
                            iTitleBarAction = (Integer)objectTitleBarId;

                        // Short-circuit: with a null TitleBar the callback is skipped and the
                        // default always runs. Otherwise the default runs only when onTitleBar
                        // returns false.
                        if(titleBar == null || titleBar.onTitleBar(iTitleBarAction) == false)
                        {
                            // Default handling: back and save both finish the activity, home opens
                            // the side menu, and search calls onSearchRequested. Add, edit, more,
                            // side menu and listening call the matching BaseActivity method and do
                            // nothing for other activities.
                            if(iTitleBarAction == TITLEBAR_BACK)
                            {
                                Log.d(TAG, "TITLEBAR_BACK");
                                activity.finish();
                            }
                            else if(iTitleBarAction == TITLEBAR_ADD)
                            {
                                Log.d(TAG, "TITLEBAR_ADD");
                                
                                if(activity instanceof BaseActivity)
                                    ((BaseActivity)activity).onAdd();
                            }
                            else if(iTitleBarAction == TITLEBAR_EDIT)
                            {
                                Log.d(TAG, "TITLEBAR_EDIT");
                                
                                if(activity instanceof BaseActivity)
                                    ((BaseActivity)activity).onEdit();
                            }
                            else if(iTitleBarAction == TITLEBAR_HOME)
                            {
                                Log.d(TAG, "TITLEBAR_HOME");

                                if(activity instanceof BaseActivity)
                                    ((BaseActivity)activity).openSideMenu();
                            }
                            else if(iTitleBarAction == TITLEBAR_SAVE)
                            {
                                Log.d(TAG, "TITLEBAR_SAVE");
                                activity.finish();
                            }
                            else if(iTitleBarAction == TITLEBAR_MORE)
                            {
                                if(activity instanceof BaseActivity)
                                    ((BaseActivity)activity).onOptions();
                            }
                            else if(iTitleBarAction == TITLEBAR_SEARCH)
                                activity.onSearchRequested();
                            else if(iTitleBarAction == TITLEBAR_SIDEMENU)
                            {
                                if(activity instanceof BaseActivity)
                                    ((BaseActivity)activity).onSideMenu();
                            }
                            else if(iTitleBarAction == TITLEBAR_LISTENING)
                            {
                                if(activity instanceof BaseActivity)
                                    ((BaseActivity)activity).onListening();
                            }
                        }
                    }
                };
                
                // The listener goes on the wrapping linear layout when there is one, for a larger
                // touch area. updateImage gives that layout the same tag as its image, so getTag
                // yields the same action.
                if(llHome != null)
                    llHome.setOnClickListener(listener);
                else
                    ivHome.setOnClickListener(listener);
                
                if(llTitleAdd != null)
                    llTitleAdd.setOnClickListener(listener);
                else
                    ivAdd.setOnClickListener(listener);
                ivMore.setOnClickListener(listener);
                if(ivAdd2 != null)
                {
                    if(llTitleAdd2 != null)
                        llTitleAdd2.setOnClickListener(listener);
                    else
                        ivAdd2.setOnClickListener(listener);
                }
                if(ivTablet1 != null)
                    ivTablet1.setOnClickListener(listener);
                ivSideMenu.setOnClickListener(listener);
                ivTitleBarListening.setOnClickListener(listener);
                
                if(textTitle != null)
                {
                    // Tapping the title opens the options screen. A later updateTitle call with a
                    // listener replaces this one.
                    textTitle.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(final View thisView)
                        {
                            // The title bar was clicked on so goto the options screen
                            if(activity instanceof BaseActivity)
                                ((BaseActivity)activity).onOptions();
                        }
                    });
                    
                    final ClxTextView textTitleFinal = textTitle; 
                    // Refits the title text to the view's size each time its width changes. The
                    // fitting runs only in the old interface.
                    textTitle.setOnSizeChangedListener((ClxTextView.OnSizeChangedListener)new ClxTextView.OnSizeChangedListener()
                    {
                        public void onSizeChanged(int w, int h, int oldw, int oldh)
                        {
                            // An empty title gives nothing to measure, so the size is left alone.
                            if(textTitleFinal.getText().toString().length() <= 0)
                                return;
                            
                            DisplayMetrics displayMetrics = App.getDisplayMetrics(activity);
                            int iTextViewHeight = h;
                            // PlanPlus text is limited to 60% of the view height. For example, h =
                            // 100 gives a limit of 60.
                            if(App.isPlanPlus(activity))
                                iTextViewHeight = (int)(h * 0.6);
                            
                            // Height-only changes and a zero width do not trigger fitting.
                            if(w != oldw && w > 0)
                            {
                                // The target width leaves 5dp of slack. For example, w = 400 at
                                // density 2.0 gives 390 pixels.
                                int iTextWidth = (int)(w - (5 * displayMetrics.density));
                                Paint textPaint = textTitleFinal.getPaint();
                                int iTextHeight = 0;
                                float fTextSize = textTitleFinal.getTextSize();
                                float fTextWidth = textPaint.measureText(textTitleFinal.getText().toString());
                                // With the new interface, the listener measures the text but
                                // changes nothing.
                                if(App.useNewInterface(activity) == false)
                                {
                                    // Adjust until the text completely fills the space
                                    while(fTextWidth < iTextWidth)
                                    {
                                        // Grows the size one step at a time until the measured
                                        // width reaches the target. The next loop then steps back
                                        // down, so after both loops the width is at or below the
                                        // target.
                                        fTextSize = fTextSize + 1;
                                        textTitleFinal.setTextSize(fTextSize);
                                        textPaint = textTitleFinal.getPaint();
                                        fTextWidth = textPaint.measureText(textTitleFinal.getText().toString());
                                    }
                                    
                                    while(fTextWidth > iTextWidth)
                                    {
                                        // Each step calls setTextSize and re-reads the paint, so
                                        // the next measurement uses the new size.
                                        fTextSize = fTextSize - 1;
                                        textTitleFinal.setTextSize(fTextSize);
                                        textPaint = textTitleFinal.getPaint();
                                        fTextWidth = textPaint.measureText(textTitleFinal.getText().toString());
                                    }
                                    
                                    // Shrink until the font height fits in the view
                                    Paint.FontMetrics fm = textPaint.getFontMetrics();
                                    // fm.bottom - fm.top is the font's full vertical extent. The
                                    // loop below keeps shrinking until that is strictly below
                                    // iTextViewHeight, so the text can end narrower than the width
                                    // target.
                                    iTextHeight = (int)(fm.bottom - fm.top);
    
                                    while(iTextHeight >= iTextViewHeight)
                                    {
                                        fTextSize = fTextSize - 1;
                                        textTitleFinal.setTextSize(fTextSize);
                                        textPaint = textTitleFinal.getPaint();
                                        fm = textPaint.getFontMetrics();
                                        iTextHeight = (int)(fm.bottom - fm.top);
                                    }
                                }
                            }
                        }
                     });
                }

                // Toggle bold on the title for the new interface
                if(App.useNewInterface(activity))
                    textTitle.setTypeface(Typeface.defaultFromStyle(textTitle.getTypeface().getStyle() ^ Typeface.BOLD));
                
                // Hidden with GONE when built. showProgress later toggles between VISIBLE and
                // INVISIBLE.
                progressBar.setVisibility(View.GONE);
                
                // Must come before addMenuItemsToTitleBar, which finds the title bar's views
                // through layout.
                layout.addView(viewTitleBar);
                
                // Only BaseActivity subclasses get menu icons. Their m_iContextMenuID is used as
                // the menu XML resource id.
                if(activity instanceof BaseActivity)
                    addMenuItemsToTitleBar(activity, iApplicationId, layout, ((BaseActivity)activity).m_iContextMenuID);
            }
        }
        catch(Exception e)
        {
            // Any exception is logged and swallowed. If it happens before addView, the layout gets
            // no title bar at all.
            Log.e(TAG, "addTitleBar", e);
        }
    }
    
    /**
     * Allow the views to be updated to look like another application.
     * 
     * @param context
     * @param layout
     */
    public static void modifyTitleBar(Context context, LinearLayout layout, int iTitleBarHome, int iTitleBarAdd, int iTitleBarAdd2)
    {
        // Passes 0, which is TITLEBAR_NONE, for the tablet slot, so that button is hidden when the
        // layout has one.
        modifyTitleBar(context, layout, iTitleBarHome, 0, iTitleBarAdd, iTitleBarAdd2);
    }
    
    /**
     * Allow the views to be updated to look like another application.
     * 
     * @param context
     * @param layout
     */
    public static void modifyTitleBar(Context context, LinearLayout layout, int iTitleBarHome, int iTitleBarTablet1, int iTitleBarAdd, int iTitleBarAdd2)
    {
        // Both the null layout and a layout without the home image return without changes, since
        // neither holds a title bar.
        if(layout == null)
            return;

        ImageView ivTitleBarHome = ((ImageView)layout.findViewById(R.id.ImageViewHome));
        if(ivTitleBarHome == null)
            return;
        
        ImageView ivTitleBarAdd = ((ImageView)layout.findViewById(R.id.ImageViewAdd));
        ImageView ivTitleBarAdd2 = ((ImageView)layout.findViewById(R.id.ImageViewAdd2));
        ImageView ivTitleBarTablet1 = ((ImageView)layout.findViewById(R.id.ImageViewTablet1));
        LinearLayout llHome = (LinearLayout)layout.findViewById(R.id.linearLayoutTitleHome);
        LinearLayout llTitleAdd = (LinearLayout)layout.findViewById(R.id.linearLayoutTitleAdd);
        LinearLayout llTitleAdd2 = (LinearLayout)layout.findViewById(R.id.linearLayoutTitleAdd2);
        
        // Only images, tags and visibility change. The listener installed by addTitleBar reads the
        // new tags, so clicks follow the new actions.
        updateImage(context, ivTitleBarHome, iTitleBarHome, llHome);
        updateImage(context, ivTitleBarAdd, iTitleBarAdd, llTitleAdd);
        if(ivTitleBarAdd2 != null)
            updateImage(context, ivTitleBarAdd2, iTitleBarAdd2, llTitleAdd2);
        if(ivTitleBarTablet1 != null)
            updateImage(context, ivTitleBarTablet1, iTitleBarTablet1, null);
    }
    
    /**
     * Change the title of an open title bar.
     * 
     * @param sTitle
     */
    public static void updateTitle(Context context, LinearLayout layout, String sTitle, View.OnClickListener listener)
    {
        if(layout == null)
            return;
        
        ClxTextView textTitle = ((ClxTextView)layout.findViewById(R.id.TextViewTitle));
        if(textTitle != null)
        {
            // With a null listener, only the text changes and the existing click behavior (opening
            // options) stays.
            textTitle.setText(sTitle);
            
            if(listener != null)
            {
                textTitle.setOnClickListener(listener);
                // button_selector replaces the solid background color that addTitleBar set on the
                // title.
                textTitle.setBackgroundResource(R.drawable.button_selector);
            }
        }
    }
    
    /**
     * Helper function to change the image of a title bar button.
     * 
     * @param context
     * @param imageView
     * @param iIcon
     * @param linearLayout
     */
    protected static void updateImage(Context context, ImageView imageView, int iIcon, LinearLayout linearLayout)
    {
        // The tag keeps the requested code before the PlanPlus remap below. A PlanPlus home button
        // therefore shows the back image but still reports TITLEBAR_HOME when clicked.
        imageView.setTag(iIcon);
        if(linearLayout != null)
            linearLayout.setTag(iIcon);
        
        // PlanPlus shows a back image in place of the home image
        if(iIcon == TITLEBAR_HOME && App.isPlanPlus(context))
            iIcon = TITLEBAR_BACK;
        
        // Codes with no case here, such as TITLEBAR_NONE, TITLEBAR_MORE and TITLEBAR_PROGRESS,
        // leave the view's current image in place.
        switch(iIcon)
        {
        case TITLEBAR_HOME: 
            // The home image has two variants, chosen by App.useNewInterface. Every other code has
            // a single drawable.
            if(App.useNewInterface(context))
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_home2_newinterface));
            else
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_home2));
            break;
        case TITLEBAR_ADD: imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_add)); break;
        case TITLEBAR_EDIT: imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_edit)); break;
        case TITLEBAR_SAVE: imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_save)); break;
        case TITLEBAR_BACK: imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_back)); break;
        case TITLEBAR_SIDEMENU: imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_sidemenu)); break;
        case TITLEBAR_SEARCH: imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.white_search)); break;
        case TITLEBAR_LISTENING: imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.title_voice_listening_light)); break;
        default: break;
        }
        
        // TITLEBAR_NONE hides both the image and its wrapper with GONE. Any other code, including
        // ones without an image case, makes both visible.
        if(iIcon == TITLEBAR_NONE)
        {
            imageView.setVisibility(View.GONE);
            if(linearLayout != null)
                linearLayout.setVisibility(View.GONE);
        }
        else
        {
            imageView.setVisibility(View.VISIBLE);
            if(linearLayout != null)
                linearLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Return the height of the title bar.
     * 
     * @param context
     * @return
     */
    public static int getTitleHeight(Context context)
    {
        // Returns 40 when both display dimensions are at most 480, and 70 otherwise. For example,
        // 320x480 gives 40 and 480x800 gives 70. The sizes are raw display pixels, not scaled by
        // density.
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int iWidth = wm.getDefaultDisplay().getWidth();
        int iHeight = wm.getDefaultDisplay().getHeight();
        
        if(iHeight <= 480 && iWidth <= 480)
            return 40;
        
        return 70;
    }
    
    public static int getIconWidth()
    {
        // Icon size in density-independent units. Callers multiply by density, so at density 1.5
        // it becomes 48 pixels.
        return 32;
    }
    
    public static int getMenuHeight(Context context)
    {
        // A fixed value; the context argument is not consulted.
        int iMenuHeight = 56;
        
        return iMenuHeight;
    }
    
    public static final int ACTIVITYRESULT_TITLEBAR_ADD = 83851;

    /**
     * Parse an XML menu file and add as many of its items to the TitleBar as fit.
     * 
     * @param context
     * @param iApplicationId
     * @param layout
     * @param iMenuResId
     */
    public static void addMenuItemsToTitleBar(Context context, int iApplicationId, LinearLayout layout, int iMenuResId)
    {
        // Returns early, adding no icons, on portrait screens where DejaLink.getScreenSize is
        // below 3. Otherwise, it fills the free width between the title and the fixed buttons with
        // menu icons.
        int iTitleBarIconWidth = getIconWidth();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        ClxTextView titleBar = (ClxTextView)layout.findViewById(R.id.TextViewTitle);
        int iTitleFontWidth = 0;
        int iNumIcons = 0;
        int iScreenWidth = 0;

        // No menu items on small screens in portrait
        if(displayMetrics.widthPixels < displayMetrics.heightPixels && DejaLink.getScreenSize(context) < 3)
        	return;
        
        try
        {
        	// Get the titlebar layout
        	View viewTitleBar = layout.findViewById(R.id.LinearLayoutTitleBarItems);
        	// viewTitleBar already is the items layout, so this lookup finds the same view.
        	// Clearing it first makes repeated calls replace the icons instead of appending more.
        	LinearLayout llItems = (LinearLayout)viewTitleBar.findViewById(R.id.LinearLayoutTitleBarItems);
        	
        	// Clear the menu items (just incase the menu is changed)
        	llItems.removeAllViews();
            
        	{
        		// Get the width of the icons
                int iIconWidth = (int)(iTitleBarIconWidth * displayMetrics.density);
    
                // Get the width of the screen and number of icons
                iScreenWidth = displayMetrics.widthPixels;
                // Counts the fixed buttons that are VISIBLE. None of the lookups is guarded, so a
                // layout missing any of these ids throws, and the catch below ends the method with
                // no icons added.
                iNumIcons = 0;
                if(layout.findViewById(R.id.ImageViewTablet1).getVisibility() == View.VISIBLE)
                    iNumIcons++;
                if(layout.findViewById(R.id.ImageViewAdd).getVisibility() == View.VISIBLE)
                	iNumIcons++;
                if(layout.findViewById(R.id.ImageViewAdd2).getVisibility() == View.VISIBLE)
                	iNumIcons++;
                if(layout.findViewById(R.id.ImageViewMore).getVisibility() == View.VISIBLE)
                	iNumIcons++;
                if(layout.findViewById(R.id.ImageViewHome).getVisibility() == View.VISIBLE)
                	iNumIcons++;
                if(layout.findViewById(R.id.ImageViewSideMenu).getVisibility() == View.VISIBLE)
                    iNumIcons++;
                
                // Add two extra for some padding and margins
                iNumIcons+= 2;
    
                // Get the title width and assume no menu icons
                titleBar.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
                // With UNSPECIFIED there is no size limit, so this is the title text's natural
                // width. At density 2.0, with 64-pixel icons, a 1280 screen, a 300 title and three
                // visible buttons plus 2: (1280 - 300 - 320) / 64 = 10 with integer division. A
                // result of zero or less adds nothing.
                iTitleFontWidth = titleBar.getMeasuredWidth();
                
                // Determine how many menu icons we will be able to show
                int iMaxIcons = (iScreenWidth - iTitleFontWidth - (iIconWidth * iNumIcons)) / iIconWidth;
                
                // Get the menu items from the xml resource file
                ArrayList<TitleBarItem> arrayTitleBarItems = getTitleBarItems(context, iMenuResId);
                // Items come back in XML order, so earlier menu entries take the limited slots
                // first.
                if(arrayTitleBarItems != null)
                {
                	// iFoundIcons counts only accepted items. Rejected items do not use up a slot.
                	for(int i = 0, iFoundIcons = 0, iLength = arrayTitleBarItems.size(); i < iLength && iFoundIcons < iMaxIcons; i++)
            	    {
	            	    TitleBarItem titleBarItem = arrayTitleBarItems.get(i);
	                	if(isTitleBarItem(iApplicationId, titleBarItem) == true)
	                	{
        		    		addItemToTitleBar(context, viewTitleBar, titleBarItem);
        		    		iFoundIcons++;
	                	}
            	    }
            	}
            }
        }
        catch(Exception e)
        {
        	// Any failure is logged, and icons added before it stay in the row.
        	Log.e(TAG, "addMenuItemsToTitleBar()", e);
        }
    }
    
    /**
     * This function should determine if a menu item should be added to the titlebar based on the current activity type.
     * 
     * @param iApplicationId
     * @param titleBarItem
     * @return
     */
    public static boolean isTitleBarItem(int iApplicationId, TitleBarItem titleBarItem)
    {
    	// Two stages. The per-screen block marks items that must stay off this screen's title bar.
    	// The final check then accepts only ids in a fixed list that were not marked.
    	boolean bListMenuItem = false;
    	
    	// For APPLICATION_CONTACTS, item_menu_delete is marked, so the result is false.
    	// item_menu_sortby is unmarked and listed, so the result is true.
    	if(iApplicationId == APPLICATION_CONTACTS)
    	{
    		if(titleBarItem.id == R.id.item_menu_add_event || 
    				titleBarItem.id == R.id.item_menu_add_task || 
    				titleBarItem.id == R.id.item_menu_add_memo || 
    				titleBarItem.id == R.id.item_menu_add_journal || 
    				titleBarItem.id == R.id.item_menu_send_contact ||
    				titleBarItem.id == R.id.item_menu_showphones ||
    				titleBarItem.id == R.id.item_menu_merge ||
    				titleBarItem.id == R.id.item_menu_delete)
    			bListMenuItem = true;
    	}
    	else if(iApplicationId == APPLICATION_CALENDAR)
    	{
    		if(titleBarItem.id == R.id.item_menu_delete || 
    				titleBarItem.id == R.id.item_menu_send_event)
    			bListMenuItem = true;
    	}
    	else if(iApplicationId == APPLICATION_TASKS)
    	{
    		if(titleBarItem.id == R.id.item_menu_delete || 
    				titleBarItem.id == R.id.item_menu_send_task)
    			bListMenuItem = true;
    	}
    	else if(iApplicationId == APPLICATION_MEMOS)
    	{
    		if(titleBarItem.id == R.id.item_menu_delete || 
    				titleBarItem.id == R.id.item_menu_email)
    			bListMenuItem = true;
    	}
    	else if(iApplicationId == APPLICATION_TODAY)
    	{
    		if(titleBarItem.id == R.id.item_menu_delete || 
    				titleBarItem.id == R.id.item_menu_email ||
    				titleBarItem.id == R.id.item_menu_add_journal || 
    				titleBarItem.id == R.id.item_menu_add_event || 
    				titleBarItem.id == R.id.item_menu_add_memo || 
    				titleBarItem.id == R.id.item_menu_add_task || 
    				titleBarItem.id == R.id.item_menu_send_event || 
    				titleBarItem.id == R.id.item_menu_email ||
    				titleBarItem.id == R.id.item_menu_send_task|| 
    				titleBarItem.id == R.id.item_menu_send_contact||
    				titleBarItem.id == R.id.item_menu_merge ||
    				titleBarItem.id == R.id.item_menu_showphones)
    			bListMenuItem = true;
    	}
    	else if(iApplicationId == APPLICATION_EXPENSES)
    	{
    		if(titleBarItem.id == R.id.item_menu_delete)
    			bListMenuItem = true;
    	}
    	else if(iApplicationId == APPLICATION_HISTORY)
    	{
    		if(titleBarItem.id == R.id.item_menu_delete)
    			bListMenuItem = true;
    	}
    	else if(iApplicationId == APPLICATION_CATEGORIES)
    	{
    		if(titleBarItem.id == R.id.item_menu_delete)
    			bListMenuItem = true;
    	}
    	else if(iApplicationId == APPLICATION_PLANPLUS_PLANNING)
    	{
    		// Marks every item, so the planning screen never gets menu icons.
    		bListMenuItem = true;
    	}
    	else if(iApplicationId == APPLICATION_PLANPLUS_MISSIONS)
    	{
    		if(titleBarItem.id == R.id.item_menu_delete)
    			bListMenuItem = true;
    	}
    	else if(iApplicationId == APPLICATION_PLANPLUS_VALUES)
    	{
    		if(titleBarItem.id == R.id.item_menu_delete)
    			bListMenuItem = true;
    	}
    	else if(iApplicationId == APPLICATION_PLANPLUS_ROLES)
    	{
    		if(titleBarItem.id == R.id.item_menu_delete)
    			bListMenuItem = true;
    	}
    	else if(iApplicationId == APPLICATION_PLANPLUS_GOALS)
    	{
    		if(titleBarItem.id == R.id.item_menu_delete)
    			bListMenuItem = true;
    	}
    	else if(iApplicationId == APPLICATION_TASKS_VIEW)
    	{
    		// The task viewer keeps rollover off its title bar. Other listed items, such as
    		// sortby, are still accepted.
    		if(titleBarItem.id == R.id.item_menu_rollover)
    			bListMenuItem = true;
    	}
    	else if(iApplicationId == APPLICATION_CONTACTS_EDIT)
    	{
	        if(titleBarItem.id == R.id.item_menu_merge ||
	        	titleBarItem.id == R.id.item_menu_delete)
	        {
	        	bListMenuItem = true;
	        }
    	}
    	else if(iApplicationId == APPLICATION_TASKS_EDIT)
    	{
	        if(titleBarItem.id == R.id.item_menu_showphones ||
	        	titleBarItem.id == R.id.item_menu_merge)
	        {
	        	bListMenuItem = true;
	        }
    	}
    	else if(iApplicationId == APPLICATION_CALENDAR_EDIT ||
    			iApplicationId == APPLICATION_MEMOS_EDIT ||
    			iApplicationId == APPLICATION_EXPENSES_EDIT ||
    			iApplicationId == APPLICATION_HISTORY_EDIT ||
    			iApplicationId == APPLICATION_CATEGORIES_EDIT)
    	{
	        if(titleBarItem.id == R.id.item_menu_showphones ||
	        	titleBarItem.id == R.id.item_menu_merge ||
	        	titleBarItem.id == R.id.item_menu_delete)
	        {
	        	bListMenuItem = true;
	        }
    	}
   		else
   			bListMenuItem = false;

    	// Only these items can go on the title bar, unless the application above claimed them
	    if(titleBarItem.id == R.id.item_menu_categories ||
	    		titleBarItem.id == R.id.item_menu_sortby ||
	    		titleBarItem.id == R.id.item_menu_groupby ||
	    		titleBarItem.id == R.id.item_menu_fontsize ||
	    		titleBarItem.id == R.id.item_menu_today ||
	    		titleBarItem.id == R.id.item_menu_gotodate || 
	    		titleBarItem.id == R.id.item_menu_sortorder || 
	    		titleBarItem.id == R.id.item_menu_show || 
	    		titleBarItem.id == R.id.item_menu_rollover || 
	    		titleBarItem.id == R.id.item_menu_cancel || 
	    		titleBarItem.id == R.id.item_menu_showphones || 
	    		titleBarItem.id == R.id.item_menu_merge || 
	    		titleBarItem.id == R.id.item_menu_delete || 
	    		titleBarItem.id == R.id.item_menu_add_event ||
	    		titleBarItem.id == R.id.item_menu_add_task ||
	    		titleBarItem.id == R.id.item_menu_add_memo ||
	    		titleBarItem.id == R.id.item_menu_add_journal ||
	    		titleBarItem.id == R.id.item_menu_send_contact ||
	    		titleBarItem.id == R.id.item_menu_send_event || 
	    		titleBarItem.id == R.id.item_menu_send_task || 
	    		titleBarItem.id == R.id.item_menu_email)
	    {
	    	// Negated: a marked item is refused and an unmarked listed item is accepted.
	    	return !bListMenuItem;
	    }
    	    	
    	// Ids outside the list, such as item_menu_listening, are never placed on the title bar on
    	// any screen.
    	return false;
    }
    
    /**
     * Function to create an array of TitleBarItem objects from an XML file.
     * 
     * @param context
     * @param iResId
     * @return
     */
    public static ArrayList<TitleBarItem> getTitleBarItems(Context context, int iResId)
    {
    	// Always returns a list, never null. It is empty when the resource cannot be opened or
    	// nothing usable is found.
    	ArrayList<TitleBarItem> array = new ArrayList<TitleBarItem>();
    	XmlResourceParser parser = null;
    	
    	try
    	{
    		Log.d(TAG, "getTitleBarItems()");
    		// getXml throws for an unknown id. The catch below handles that, and because parser is
    		// still null, finally has nothing to close.
    		parser = context.getResources().getXml(iResId);
    		// Parsing starts only from a fresh parser positioned at START_DOCUMENT. Anything else
    		// returns the empty list.
    		if(parser != null && parser.getEventType() == XmlPullParser.START_DOCUMENT)
    		{
    			TitleBarItem titleBarItem;
    			int iCount;
    			
    			parser.next();
    			int iEventType = parser.getEventType();
    			while(iEventType != XmlPullParser.END_DOCUMENT)
    			{
    				// Every start tag is examined, including the root and any nested group. Tags
    				// that supply none of the three attributes are dropped by the check below.
    				if(iEventType == XmlPullParser.START_TAG)
    				{
    					titleBarItem = new TitleBarItem();
    					
    					String sAttributeName;
    					iCount = parser.getAttributeCount();
    					for(int i = 0; i < iCount; i++)
    					{
    						// Get the name of the attribute
    						sAttributeName = parser.getAttributeName(i);
    						// Attribute names are compared case-insensitively.
    						// getAttributeResourceValue returns the default 0 when an attribute is
    						// not a resource reference, and getString(0) then throws, which ends
    						// the parse in the catch.
    						if(sAttributeName.equalsIgnoreCase("title"))
    							titleBarItem.title = context.getString(parser.getAttributeResourceValue(i, 0));
    						else if(sAttributeName.equalsIgnoreCase("id"))
    							titleBarItem.id = parser.getAttributeResourceValue(i, 0);
    						else if(sAttributeName.equalsIgnoreCase("icon"))
    							titleBarItem.icon = parser.getAttributeResourceValue(i, 0); 
    					}
    					
    					// An entry is kept when any one of id, title or icon was found. A tag with
    					// only a title gets id 0, which isTitleBarItem never accepts.
    					if(titleBarItem.id != 0 || titleBarItem.title != null || titleBarItem.icon != 0)
    						array.add(titleBarItem);
    				}
    				
    				// Advances by one event at a time. Text, end tags and other events fall
    				// through the loop without creating items.
    				parser.next();
    				iEventType = parser.getEventType();
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		// Items parsed before the exception stay in the returned list.
    		Log.e(TAG, "getTitleBarItems()", e);
    	}
    	finally
    	{
    		// The parser is closed on both the normal path and the exception path.
    		if(parser != null)
    			parser.close();
    	}
    	
    	return array;
    }
    
    /**
     * Function to create an ImageView button for the title bar.
     * 
     * @param context
     * @param viewTitleBar
     * @param titleBarItem
     */
    public static void addItemToTitleBar(final Context context, View viewTitleBar, final TitleBarItem titleBarItem)
    {
    	// Each call appends one button to the items row, so icons appear in call order.
    	LinearLayout llItems = (LinearLayout)viewTitleBar.findViewById(R.id.LinearLayoutTitleBarItems);
    	
    	DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    	// 3dp padding on every side. At density 2.0 that is 6 pixels.
    	int iPadding = (int)(3 * displayMetrics.density);
    	// Width and height both come from getIconWidth, so fallback bitmaps are scaled to a
    	// square, for example 64x64 pixels at density 2.0.
    	int iIconWidth = (int)(getIconWidth() * displayMetrics.density);
    	int iIconHeight = (int)(getIconWidth() * displayMetrics.density);
    	
    	ImageView ivItem = new ImageView(context);
    	
    	// Create the layout to hold the menu item roughly the desired size
    	LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	
    	ivItem.setLayoutParams(ll);
    	ivItem.setPadding(iPadding, iPadding, iPadding, iPadding);
    	// The titlebar_button background gives the created button the same look as the fixed
    	// buttons' drawable, rather than the bar's plain color.
    	ivItem.setBackgroundResource(R.drawable.titlebar_button);

    	// Set the images up on the titlebar
    	switch(titleBarItem.id)
    	{
    	// Known ids use built-in drawables. Any other id falls to the default case, which decodes
    	// the item's icon resource and resizes it to the icon size.
    	case R.id.item_menu_add_event: ivItem.setImageResource(R.drawable.titlebar_addevent); break;

    	case R.id.item_menu_add_journal: ivItem.setImageResource(R.drawable.titlebar_addjournal); break;
    	case R.id.item_menu_add_memo: ivItem.setImageResource(R.drawable.titlebar_addmemo); break;
    	case R.id.item_menu_add_task: ivItem.setImageResource(R.drawable.titlebar_addtask); break;
    	case R.id.item_menu_cancel: ivItem.setImageResource(R.drawable.titlebar_cancel); break;
    	case R.id.item_menu_categories: ivItem.setImageResource(R.drawable.titlebar_categories); break;
    	case R.id.item_menu_delete: ivItem.setImageResource(R.drawable.titlebar_delete); break;
    	case R.id.item_menu_email: ivItem.setImageResource(R.drawable.titlebar_sendmemo); break;
    	case R.id.item_menu_fontsize: ivItem.setImageResource(R.drawable.titlebar_font); break;
    	case R.id.item_menu_gotodate: ivItem.setImageResource(R.drawable.titlebar_gotodate); break;
    	case R.id.item_menu_groupby: ivItem.setImageResource(R.drawable.titlebar_groupby); break;
    	case R.id.item_menu_listening: ivItem.setImageResource(R.drawable.title_voice_listening_light); break;
    	case R.id.item_menu_merge: ivItem.setImageResource(R.drawable.titlebar_merge); break;
    	case R.id.item_menu_rollover: ivItem.setImageResource(R.drawable.titlebar_rollover); break;
    	case R.id.item_menu_send_contact: ivItem.setImageResource(R.drawable.titlebar_sendcontact); break;
    	case R.id.item_menu_send_event: ivItem.setImageResource(R.drawable.titlebar_sendevent); break;
    	case R.id.item_menu_send_task: ivItem.setImageResource(R.drawable.titlebar_sendtask); break;
    	case R.id.item_menu_show: ivItem.setImageResource(R.drawable.titlebar_show); break;
    	case R.id.item_menu_showphones: ivItem.setImageResource(R.drawable.titlebar_morephones); break;
    	case R.id.item_menu_sortby: ivItem.setImageResource(R.drawable.titlebar_sortby); break;
    	case R.id.item_menu_sortorder: ivItem.setImageResource(R.drawable.titlebar_sortorder); break;
    	case R.id.item_menu_today: ivItem.setImageResource(R.drawable.titlebar_today); break;
    	default:
    	{
    		Log.d(TAG, "Adding unsupported title bar item (" + titleBarItem.title + " [" + titleBarItem.id + "])");
    		// The bitmap is decoded from titleBarItem.icon at full size first, then passed to
    		// Utility.resizeBitmap with the square icon dimensions.
    		ivItem.setImageBitmap(Utility.resizeBitmap(BitmapFactory.decodeResource(context.getResources(), titleBarItem.icon), iIconWidth, iIconHeight));
    		break;
    	}
    	}

    	// Clicks pass the item's resource id to BaseActivity.onMenuItem. For any other kind of
    	// context the click does nothing.
    	ivItem.setOnClickListener(new View.OnClickListener()
    	{
            public void onClick(final View view)
            {
        		if(context instanceof BaseActivity)
        			((BaseActivity)context).onMenuItem(titleBarItem.id);
            }
    	});

    	// Add the image to the linear layout
    	llItems.addView(ivItem);
    }
    
    public static void setListeningIcon(Context context, LinearLayout layout, boolean bListening)
    {
        // The layout is used without a null check. When it has no listening view, the call changes
        // nothing.
        ImageView ivTitleBarListening = ((ImageView)layout.findViewById(R.id.ImageViewListening));
        if(ivTitleBarListening != null)
        {
            // true shows the light listening image that addTitleBar starts with, and false shows
            // the dark voice-off image.
            if(bListening)
                ivTitleBarListening.setImageDrawable(context.getResources().getDrawable(R.drawable.title_voice_listening_light));
            else
                ivTitleBarListening.setImageDrawable(context.getResources().getDrawable(R.drawable.title_voice_off_dark));
        }
    }
    
    /**
     * Displays the progress bar in the titlebar.
     * 
     * @param context
     * @param layout
     * @param bShow
     */
    public static void showProgress(Context context, LinearLayout layout, boolean bShow)
    {
        // Does nothing when the layout has no progress bar. The layout itself must not be null.
        ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.progressBarTitleProgress);
        
        if(progressBar != null)
        {
            // Hiding uses INVISIBLE, so the bar keeps its space. This differs from the GONE state
            // addTitleBar leaves.
            if(bShow)
                progressBar.setVisibility(View.VISIBLE);
            else
                progressBar.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Update the status bar to match the new interface color
     * 
     * @param activity
     */
    private static void updateStatusBarColor(Activity activity)
    {
        // Returns without touching the window for a null activity or SDK levels below 21, where
        // setStatusBarColor does not exist.
        if(activity == null || App.GetSdkVersion() < 21)
            return;

        Window window = activity.getWindow(); 
        // Android applies setStatusBarColor only when translucent status is cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so both flags change first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if(App.GetSdkVersion() >= 21) 
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        // The color comes from the statusbarcolor_newinterface resource, not from the bar's own
        // background color.
        window.setStatusBarColor(activity.getResources().getColor(R.color.statusbarcolor_newinterface));
    }
}
