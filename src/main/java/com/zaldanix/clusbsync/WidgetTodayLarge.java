/*
 * Drives a large "today" home-screen widget that lists calendar events, tasks and contacts, and
 * routes taps on it into the app. On SDK 14 and later, onUpdateNew binds a collection list to
 * WidgetTodayLargeRemoteViewService, whose factory loads records, puts a RecordHeader before each
 * run of one record type, and gives every row fill-in extras. A row tap comes back to onReceive as
 * ACTION_LISTITEMCLICKED, which opens the record, its map or its list. Older SDKs use onUpdateOld,
 * which fills fixed slots of ten per section from static lists that refreshList rebuilds. Static
 * settings from loadSettings feed both paths.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Handles the standard widget update broadcasts through AppWidgetProvider, plus two custom
 * broadcasts, ACTION_REFRESH and ACTION_LISTITEMCLICKED, that its own pending intents send back to
 * this class.
 */
public class WidgetTodayLarge extends AppWidgetProvider {

    public final static String TAG                      = "WidgetTodayLarge";
    /**
     * Action of the broadcast sent by the refresh_image button in both update paths, and handled
     * in onReceive by locking or redrawing.
     */
    public final static String ACTION_REFRESH           = "REFRESH";
    /**
     * Action of the pending-intent template set on the list in onUpdateNew; every row click sends
     * it, with extras merged in from the row's fill-in intent.
     */
    public final static String ACTION_LISTITEMCLICKED   = "LISTITEMCLICKED";
    /**
     * A value of -1 under this key marks a header row, and onReceive then opens the whole list for
     * the record type instead of a single record.
     */
    public final static String EXTRA_RECORD_ID          = "extraRecordID";
    /**
     * Record type codes used with this extra are 1 for contacts, 2 for calendar events and 3 for
     * tasks, matching the switches in onReceive and loadRecords.
     */
    public final static String EXTRA_RECORD_TYPE        = "extraRecordType";
    /**
     * Set only on the map icon's fill-in intent, so onReceive opens a map only when the icon
     * itself was tapped.
     */
    public final static String EXTRA_MAP_LOCATION       = "extraMapLocation";
    /**
     * Preference key passed to DejaLink.loadDisplaySize by the factory to pick the category bar
     * size and text sizes.
     */
    public final static String PREF_KEY_DISPLAY_SIZE    = "widgetTodayLargeDisplaySize";
    
    /**
     * Shown in place of a record's name when the record is private and the maskPrivate preference
     * equals 1.
     */
    private final static String PRIVACY_MASK            = "*****"; 
    
    /**
     * Written only by loadSettings, from the weekNumber database preference, and read by both
     * update paths to choose the long date format with or without the week number.
     */
    private static boolean m_bShowWeekNumber            = false;
    /**
     * m_bCalendar and m_bTasks are rewritten by refreshList from preferences and decide whether an
     * empty section shows a message or is hidden; m_bContacts is only read in refreshList.
     */
    private static boolean m_bCalendar                  = true;
    private static boolean m_bTasks                     = true;
    private static boolean m_bContacts                  = true;
    
    /**
     * First day of the week for week-number dates; loadSettings reads it from the database and
     * passes it to getLongDateWNFormat.
     */
    private static int m_iFirstDayOfWeek                = 1;
    
    /**
     * Base for the "search" and "add" data URIs on launch intents; because Intent.filterEquals
     * compares data, the two buttons get separate PendingIntents even though both use request code
     * 0 and target the same activity.
     */
    private static final Uri    CONTENT_URI             = Uri.parse("content://com.zaldanix.clusb/today");
    
    /**
     * Each cap equals the ten slot IDs per section in the arrays below, so raising one without
     * adding slots would index past the arrays in onUpdateOld.
     */
    private static final int    TASKS_MAX               = 10;
    private static final int    CALENDAR_MAX            = 10;
    private static final int    CONTACT_MAX             = 10;

    /**
     * Column names of the MatrixCursor built by recordsToCursor; FIELDS gives their order, which
     * must match the order values are added there.
     */
    private static final String FIELD_ID                = "_id";
    private static final String FIELD_DATETIME          = "DATETIME";
    private static final String FIELD_NAME              = "NAME";
    private static final String FIELD_CATEGORY          = "CATEGORY";
    private static final String FIELD_LOCATION          = "LOCATION";
    
    private static final String[] FIELDS = {
        FIELD_ID, FIELD_DATETIME, FIELD_NAME, FIELD_CATEGORY, FIELD_LOCATION
    };
    
    /**
     * Shared state that refreshList fills and onUpdateOld reads; each stays null until one of
     * refreshList's branches runs, and onUpdateOld returns early while any of the first three is
     * null.
     */
    private static ArrayList<Record.Task>       todayTasks          = null;
    private static ArrayList<Record.Event>      todayCal            = null;
    private static ArrayList<Record.Contact>    todayContacts       = null;
    /**
     * Calendar, then tasks, then contacts, each added only when its section flag is on;
     * recordsToCursor turns this list into rows.
     */
    private static ArrayList<Record>            todayAll            = null;

    /**
     * Slot i of each array addresses row i of a section in the widget_today_large layout, so every
     * array here holds exactly ten IDs in row order.
     */
    private final static int[] layoutCalendarId   = new int[] {R.id.linearLayoutCalendar1,        R.id.linearLayoutCalendar2,        R.id.linearLayoutCalendar3,        R.id.linearLayoutCalendar4,        R.id.linearLayoutCalendar5, 
                                                                R.id.linearLayoutCalendar6,        R.id.linearLayoutCalendar7,        R.id.linearLayoutCalendar8,        R.id.linearLayoutCalendar9,        R.id.linearLayoutCalendar10};
    private final static int[] layoutTaskId       = new int[] {R.id.linearLayoutTask1,            R.id.linearLayoutTask2,            R.id.linearLayoutTask3,            R.id.linearLayoutTask4,            R.id.linearLayoutTask5,
                                                                R.id.linearLayoutTask6,            R.id.linearLayoutTask7,            R.id.linearLayoutTask8,            R.id.linearLayoutTask9,            R.id.linearLayoutTask10};
    private final static int[] layoutContactId    = new int[] {R.id.linearLayoutContact1,            R.id.linearLayoutContact2,            R.id.linearLayoutContact3,            R.id.linearLayoutContact4,            R.id.linearLayoutContact5,
                                                                R.id.linearLayoutContact6,            R.id.linearLayoutContact7,            R.id.linearLayoutContact8,            R.id.linearLayoutContact9,            R.id.linearLayoutContact10};

    /**
     * Image views that receive the colored category bar bitmap for each slot.
     */
    private final static int[] categoryLineCalendarId = new int[] {R.id.imageViewCategoryLinesCalendar1,        R.id.imageViewCategoryLinesCalendar2,        R.id.imageViewCategoryLinesCalendar3,        R.id.imageViewCategoryLinesCalendar4,        R.id.imageViewCategoryLinesCalendar5, 
                                                                     R.id.imageViewCategoryLinesCalendar6,        R.id.imageViewCategoryLinesCalendar7,        R.id.imageViewCategoryLinesCalendar8,        R.id.imageViewCategoryLinesCalendar9,        R.id.imageViewCategoryLinesCalendar10};
    private final static int[] categoryLineTaskId     = new int[] {R.id.imageViewCategoryLinesTask1,            R.id.imageViewCategoryLinesTask2,            R.id.imageViewCategoryLinesTask3,            R.id.imageViewCategoryLinesTask4,            R.id.imageViewCategoryLinesTask5,
                                                                     R.id.imageViewCategoryLinesTask6,            R.id.imageViewCategoryLinesTask7,            R.id.imageViewCategoryLinesTask8,            R.id.imageViewCategoryLinesTask9,            R.id.imageViewCategoryLinesTask10};
    private final static int[] categoryLineContactId  = new int[] {R.id.imageViewCategoryLinesContact1,        R.id.imageViewCategoryLinesContact2,        R.id.imageViewCategoryLinesContact3,        R.id.imageViewCategoryLinesContact4,        R.id.imageViewCategoryLinesContact5, 
                                                                     R.id.imageViewCategoryLinesContact6,        R.id.imageViewCategoryLinesContact7,        R.id.imageViewCategoryLinesContact8,        R.id.imageViewCategoryLinesContact9,        R.id.imageViewCategoryLinesContact10};

    /**
     * Date and time text per slot; contacts have no such view, so the contacts loop sets only the
     * name.
     */
    private final static int[] dateTimeCalendarId = new int[] {R.id.textViewDateTimeCalendar1,        R.id.textViewDateTimeCalendar2,        R.id.textViewDateTimeCalendar3,        R.id.textViewDateTimeCalendar4,        R.id.textViewDateTimeCalendar5,      
                                                                R.id.textViewDateTimeCalendar6,        R.id.textViewDateTimeCalendar7,        R.id.textViewDateTimeCalendar8,        R.id.textViewDateTimeCalendar9,        R.id.textViewDateTimeCalendar10};
    private final static int[] dateTimeTaskId     = new int[] {R.id.textViewDateTimeTask1,            R.id.textViewDateTimeTask2,            R.id.textViewDateTimeTask3,            R.id.textViewDateTimeTask4,            R.id.textViewDateTimeTask5,
                                                                R.id.textViewDateTimeTask6,            R.id.textViewDateTimeTask7,            R.id.textViewDateTimeTask8,            R.id.textViewDateTimeTask9,            R.id.textViewDateTimeTask10};

    /**
     * Map icons per slot; onUpdateOld shows one only when the record has a location and then gives
     * it its own map pending intent.
     */
    private final static int[] mapCalendarId        = new int[] {R.id.image_map_Calendar1,        R.id.image_map_Calendar2,        R.id.image_map_Calendar3,        R.id.image_map_Calendar4,        R.id.image_map_Calendar5, 
                                                                   R.id.image_map_Calendar6,        R.id.image_map_Calendar7,        R.id.image_map_Calendar8,        R.id.image_map_Calendar9,        R.id.image_map_Calendar10};
    private final static int[] mapTaskId            = new int[] {R.id.image_map_Task1,            R.id.image_map_Task2,            R.id.image_map_Task3,            R.id.image_map_Task4,            R.id.image_map_Task5,
                                                                   R.id.image_map_Task6,            R.id.image_map_Task7,            R.id.image_map_Task8,            R.id.image_map_Task9,            R.id.image_map_Task10};
    private final static int[] mapContactId         = new int[] {R.id.image_map_Contact1,        R.id.image_map_Contact2,        R.id.image_map_Contact3,        R.id.image_map_Contact4,        R.id.image_map_Contact5, 
                                                                   R.id.image_map_Contact6,        R.id.image_map_Contact7,        R.id.image_map_Contact8,        R.id.image_map_Contact9,        R.id.image_map_Contact10};

    private final static int[] taskTextId     = new int[] {R.id.task1,            R.id.task2,            R.id.task3,            R.id.task4,            R.id.task5,
                                                             R.id.task6,            R.id.task7,            R.id.task8,            R.id.task9,            R.id.task10};
    /**
     * Divider above each event slot, shown only where an event falls on a different day from the
     * one before it.
     */
    private final static int[] eventDividerId = new int[] {R.id.divider1,         R.id.divider2,         R.id.divider3,         R.id.divider4,         R.id.divider5,
                                                             R.id.divider6,         R.id.divider7,         R.id.divider8,         R.id.divider9,         R.id.divider10};

    /**
     * Name text views per calendar slot, held as instance arrays rather than static ones like the
     * other slot tables.
     */
    int[] calTextId = new int[] { R.id.calendar1, R.id.calendar2, R.id.calendar3, R.id.calendar4, R.id.calendar5, 
            R.id.calendar6, R.id.calendar7, R.id.calendar8, R.id.calendar9, R.id.calendar10 };

    int[] contactTextId = new int[] { R.id.contact1, R.id.contact2, R.id.contact3, R.id.contact4, R.id.contact5, 
            R.id.contact6, R.id.contact7, R.id.contact8, R.id.contact9, R.id.contact10 };
    
    /**
     * Handles refresh and row-click broadcasts after letting the base class turn standard widget
     * broadcasts into onUpdate calls.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // AppWidgetProvider.onReceive dispatches the system widget actions; the custom actions
        // fall through to the checks below.
        super.onReceive(context, intent);
        
        // Launch the App if data is encrypted and database is locked
        if (intent.getAction().equals(ACTION_REFRESH)) {
            try {
            	// Same lock test as in onUpdateNew and loadRecords: if encryption is in use and
            	// the database is closed or not validated, the app is opened so the user can
            	// unlock it instead of redrawing.
            	if ((App.DB == null || !DejaLink.isEncryptionValid()) && ClSqlDatabase.useEncryption(context)) {
            		Intent intentLaunch = TodayListActivity.getLaunchIntent(context);
            		// A receiver is not an activity context, so starting an activity from here
            		// needs FLAG_ACTIVITY_NEW_TASK.
            		intentLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		context.startActivity(intentLaunch);
            	}
            	else {
            		// Redraws every instance of this provider, not only the one tapped, by asking
            		// the manager for all of its widget IDs.
            		ComponentName        me    = new ComponentName(context, WidgetTodayLarge.class);
            		AppWidgetManager     mgr   = AppWidgetManager.getInstance(context);
            		onUpdate(context, mgr, mgr.getAppWidgetIds(me));
            	}
            }
            catch (Exception ee) {
                // Errors are logged so a failed refresh does not propagate out of the receiver.
                Log.e(TAG, "onReceive() refreshing widget", ee);
            }
        }
        else if (intent.getAction().equals(ACTION_LISTITEMCLICKED)) {
            // Missing extras default to -1, which matches no type case and, for the ID, is read as
            // a header click.
            int     iRecordType     = intent.getIntExtra(EXTRA_RECORD_TYPE, -1);
            long    lRecordID       = intent.getLongExtra(EXTRA_RECORD_ID, -1);
            String  sMapLocation    = intent.getStringExtra(EXTRA_MAP_LOCATION);
            Intent  intentLaunch    = null;
            
            // With an unknown type and no record ID, intentLaunch stays null and nothing is
            // started.
            if (lRecordID == -1) {
                // The record header was clicked so just open the record list
                switch (iRecordType) {
                case 1: intentLaunch = ContactsListActivity.getLaunchIntent(context); break;
                case 2: intentLaunch = EventsListActivity.getLaunchIntent(context); break;
                case 3: intentLaunch = TasksListActivity.getLaunchIntent(context); break;
                default: break;
                }
                
                if (intentLaunch != null) {
                    intentLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentLaunch);
                }
            }
            else {
                // A location is present only when the map icon was tapped, so it takes precedence;
                // tapping elsewhere on the same row carries no location and opens the record view.
                if (sMapLocation != null && sMapLocation.length() > 0) {
                    intentLaunch = App.getMapIntent(context, sMapLocation);
                }
                else {
                    switch (iRecordType) {
                    case 1: 
                        intentLaunch = new Intent(context, ContactViewActivity.class);
                        intentLaunch.setAction(Intent.ACTION_VIEW);
                        // The view activity gets the record as the table URI with the ID appended,
                        // for example ID 42 becomes the contacts content URI followed by "/42".
                        intentLaunch.setData(Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lRecordID)));
                        break;
        
                    case 2:
                        intentLaunch = new Intent(context, EventViewActivity.class);
                        intentLaunch.setAction(Intent.ACTION_VIEW);
                        intentLaunch.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lRecordID)));
                        break;
        
                    case 3:
                        intentLaunch = new Intent(context, TaskViewActivity.class);
                        intentLaunch.setAction(Intent.ACTION_VIEW);
                        intentLaunch.setData(Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(lRecordID)));
                        break;
                        
                    default:
                        break;
                    }
                }
                
                if (intentLaunch != null) {
                    // ORs the new-task flag into whatever flags the intent already carries, unlike
                    // the header branch, which replaces them.
                    intentLaunch.setFlags(intentLaunch.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentLaunch);                
                }
            }
        }
            
    }
    
    /**
     * Picks the update path from the SDK version; any exception is logged so one failed redraw is
     * not thrown back to the caller.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            if (!use40Style())  onUpdateOld(context, appWidgetManager, appWidgetIds);
            else                onUpdateNew(context, appWidgetManager, appWidgetIds);
        }
        catch (Exception ee) {
            Log.e(TAG, "onUpdate()", ee);
        }        
    }
    
    /**
     * Builds the collection-based widget: header date, list adapter, click template and buttons;
     * the list rows come from the factory, not from this method.
     */
    public void onUpdateNew(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A null or empty ID array means no instances to draw.
        if (appWidgetIds == null || appWidgetIds.length < 1) return;

        Calendar            cal                 = null;
        String              sDate               = null;
        String              sDayOfWeek          = null;
        ClxSimpleDateFormat simpleDateFormat    = null;
        long                lToday              = 0;

        // Reads the week-number settings before the header date is formatted below.
        loadSettings(context);
        Log.d(TAG, "onUpdateNew() START");

        // One RemoteViews is built and pushed to every instance in appWidgetIds.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_today_large);
        
        //
        // Set the background image
        //
        if (App.useNewInterface(context)) {
            remoteViews.setInt(R.id.LayoutTop, "setBackgroundResource", R.drawable.widget_background_top_newinterface);
        }        

        // Truncates the local time to midnight so lToday is the start of the current day.
        cal             = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        lToday          = cal.getTimeInMillis();
        // "EEEE" gives the full weekday name for the header.
        simpleDateFormat       = new ClxSimpleDateFormat("EEEE");
        sDayOfWeek      = simpleDateFormat.format(cal.getTime());
        sDate           = m_bShowWeekNumber ? ClxSimpleDateFormat.getLongDateWNFormat(context, m_iFirstDayOfWeek).format(lToday) : ClxSimpleDateFormat.getLongDateFormat(context).format(lToday);
         
        remoteViews.setTextViewText(R.id.text_dayofweek, sDayOfWeek);
        remoteViews.setTextViewText(R.id.text_date, sDate);              

        //
        // Set the remote list adapter
        //
        Intent intentAdapter = new Intent(context, WidgetTodayLargeRemoteViewService.class);
        // Intent equality ignores extras, so copying the intent's URI form, which includes them,
        // into its data keeps adapters for different sets of widget IDs from being treated as the
        // same intent.
        intentAdapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        intentAdapter.setData(Uri.parse(intentAdapter.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.listViewRecords, intentAdapter);
        // The host shows empty_view whenever the factory's getCount returns 0, such as when the
        // database is locked.
        remoteViews.setEmptyView(R.id.listViewRecords, R.id.empty_view);

        //
        // Clicking this will run the main activity
        //
        PendingIntent pendingIntentMainList = PendingIntent.getActivity(context, 0, TodayListActivity.getLaunchIntent(context), PendingIntent.FLAG_MUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.LayoutTop, pendingIntentMainList);

        //
        // Setup the pending intent template. The WidgetTodayLargeRemoteViewsFactory.getViewAt()
        // provides a fill-in intent with the actual data.
        //
        Intent intentClickList = new Intent(context, WidgetTodayLarge.class);
        intentClickList.setAction(WidgetTodayLarge.ACTION_LISTITEMCLICKED);
        intentClickList.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Same trick as the adapter intent, so this template stays distinct per set of widget IDs.
        intentClickList.setData(Uri.parse(intentClickList.toUri(Intent.URI_INTENT_SCHEME)));

        // The template must be mutable, because the host merges each row's fill-in extras into it;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
        PendingIntent pendingIntentClickList= PendingIntent.getBroadcast(context, 0, intentClickList, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        remoteViews.setPendingIntentTemplate(R.id.listViewRecords, pendingIntentClickList);

        Intent intentRefresh = new Intent(context, WidgetTodayLarge.class);
        intentRefresh.setClass(context, WidgetTodayLarge.class);
        intentRefresh.setAction(WidgetTodayLarge.ACTION_REFRESH);
        // Sends ACTION_REFRESH back to this provider, where onReceive either opens the app to
        // unlock or reruns onUpdate.
        remoteViews.setOnClickPendingIntent(R.id.refresh_image, PendingIntent.getBroadcast(context, 0, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        Intent intentSearch = TodayListActivity.getLaunchIntent(context);
        intentSearch.setAction(Intent.ACTION_VIEW);
        intentSearch.setData(Uri.withAppendedPath(CONTENT_URI, "search"));
        intentSearch.putExtra("extraLaunchSearch", true);
        // Asks for the activity's existing task to be cleared on launch so the search extra starts
        // a fresh screen; the add button below does the same.
        intentSearch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentSearch = PendingIntent.getActivity(context, 0, intentSearch, PendingIntent.FLAG_MUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.ImageViewSearch, pendingIntentSearch);        
        
        Intent intentAdd = TodayListActivity.getLaunchIntent(context);
        intentAdd.setData(Uri.withAppendedPath(CONTENT_URI, "add"));
        intentAdd.putExtra("extraLaunchAdd", true);
        intentAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentAdd = PendingIntent.getActivity(context, 0, intentAdd, PendingIntent.FLAG_MUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.ImageViewAdd, pendingIntentAdd);        

        Intent intentMore = new Intent(context, TodayOptionsActivity.class);
        PendingIntent pendingIntentMore = PendingIntent.getActivity(context, 0, intentMore, PendingIntent.FLAG_MUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.ImageViewMore, pendingIntentMore);        

        // --- Button Main List ---
        Intent intent = null;
        PendingIntent pIntent = null;
        
        intent = TodayListActivity.getLaunchIntent(context);
        pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        
        // The bottom area also opens the main list.
        remoteViews.setOnClickPendingIntent(R.id.LayoutBottom, pIntent);
        
        // Shows the lock indicator under the same encrypted-and-not-open test as onReceive.
        if ((App.DB == null || !DejaLink.isEncryptionValid()) && ClSqlDatabase.useEncryption(context)) {
            remoteViews.setViewVisibility(R.id.db_locked, View.VISIBLE);
        }
        else {
            remoteViews.setViewVisibility(R.id.db_locked, View.GONE);
        }
        
        // Pushes the layout to all instances before the data change below, so the list is bound
        // before it is told to reload.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
            
        // Refresh the list
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listViewRecords);

        Log.d(TAG, "onUpdateNew() DONE");
        return;
        
    }
    
    /**
     * This is the old Update Widget system that displays record items at specific y coordinates.<br>
     * <br>
     * Loads records from the database.
     */
    public void onUpdateOld(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // With no instances to draw, nothing is loaded either.
        if (appWidgetIds == null || appWidgetIds.length < 1) return;

        int                 iRecord         = 0;
        int                 iCalendarMax    = 0;
        int                 iTasksMax       = 0;
        int                 iContactsMax    = 0;
        int                 iYear           = 0;
        Calendar            cal             = null;
        boolean             bMaskPrivate    = false;
        String              sDate           = null;
        String              sDayOfWeek      = null;
        long                lToday          = 0;
        ClxSimpleDateFormat simpleDateFormat       = null;
        
        Log.d(TAG, "onUpdateOld() START");
        
        loadSettings(context);
        // Fills the static lists this method reads; refreshList returns at once on SDK 14 and
        // later, but this path runs only below that.
        refreshList(context);
        
        // The lists stay null when refreshList took neither of its branches, for example when the
        // app fails to initialize and encryption is off; the widget then keeps whatever it showed
        // before.
        if (todayTasks == null || todayCal == null || todayContacts == null) return;
        
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_today_large);

        // Only a stored value of exactly 1 turns masking on.
        if (App.getPrefLong("maskPrivate", 0) == 1) {
            bMaskPrivate = true;
        }
        
        //
        // Set the background image
        //
        if (App.useNewInterface(context)) {
            remoteViews.setInt(R.id.LayoutTop, "setBackgroundResource", R.drawable.widget_background_top_newinterface);
        }

        cal             = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The current local year lets the task loop drop the year from due dates that fall in this
        // year.
        iYear           = cal.get(Calendar.YEAR);
        lToday          = cal.getTimeInMillis();
        simpleDateFormat       = new ClxSimpleDateFormat("EEEE");
        sDayOfWeek      = simpleDateFormat.format(cal.getTime());
         
        Hashtable<String, ClSqlDatabase.CategoryInfo> hashCategoryInfo = null;
        DisplayMetrics dm = App.getDisplayMetrics(context);        
        // With the database closed the color map stays null, and getCategoryLineBitmap then draws
        // its bitmap without adding any color.
        if (App.DB != null) {
            // Get colors to use when drawing the category lines
            hashCategoryInfo = App.DB.getCategoryListMap(0, true, true); 
        }
        Bitmap bmpCatLines = null;

        sDate           = m_bShowWeekNumber ? ClxSimpleDateFormat.getLongDateWNFormat(context, m_iFirstDayOfWeek).format(lToday) : ClxSimpleDateFormat.getLongDateFormat(context).format(lToday);
          
        remoteViews.setTextViewText(R.id.text_dayofweek, sDayOfWeek);
        remoteViews.setTextViewText(R.id.text_date, sDate);              
        
        // Each section first takes at most its ten slots; the steps below then cut tasks, and then
        // all three sections, to a total of 15.
        iCalendarMax    = Math.min(todayCal.size(),    CALENDAR_MAX);
        iTasksMax       = Math.min(todayTasks.size(),   TASKS_MAX         );
        iContactsMax    = Math.min(todayContacts.size(),CONTACT_MAX       );
        
        // Make sure we never display more than TOTAL_MAX records
        int TOTAL_MAX = 15;
        while (iTasksMax + iCalendarMax > TOTAL_MAX) iTasksMax--;

        // All three sections are made visible first; later GONE calls in the loops override this
        // when a section is turned off or has no records.
        remoteViews.setViewVisibility(R.id.LayoutCalendar, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.LayoutTasks, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.LayoutContacts, View.VISIBLE);
        
        // Share the remaining space between tasks and calendar
        while (iTasksMax + iCalendarMax + iContactsMax > TOTAL_MAX) {
            // Reduce contacts first, but keep at least 5
            if (iContactsMax > 5) {
                // Worked example with 10 events, 10 tasks and 10 contacts: the first cut leaves
                // tasks at 5 (10 plus 5 is 15); here contacts fall from 10 to 5, then events fall
                // from 10 to 5 while they exceed tasks, ending at 5, 5 and 5.
                iContactsMax--;
            }
            else if (iCalendarMax > iTasksMax) {
                // When events and tasks are equal, tasks are cut first, so events keep the extra
                // slot on a tie.
                iCalendarMax--;
            }
            else {
                iTasksMax--;
            }
        }
        
        // The loop visits all ten slots so that unused ones can be hidden, not just the filled
        // ones.
        for (iRecord=0; iRecord < 10; iRecord++) {
            if (iRecord < iCalendarMax) {
                String sDateTime    = null;
                String sName        = null;
                
                // The variable named task holds a Record.Event; events are listed in the order
                // that refreshList received them.
                Record.Event task               = (todayCal.get(iRecord));
                Record.Event previousEvent      = null;

                // The previous event is needed to decide whether a day divider goes above this
                // slot.
                if (iRecord > 0) previousEvent  = (todayCal.get(iRecord-1));
                
                // All-day events show a label in place of a start time.
                if (task.bAllday)   sDateTime=context.getString(R.string.all_day);
                else                sDateTime=ClxSimpleDateFormat.getTimeFormat(context).format(task.lStartTime);
                // When Record.m_bShowDate is set, getRelativeDate adds a weekday or short date, or
                // nothing for today.
                if (Record.m_bShowDate) sDateTime += " " + getRelativeDate(context, task);
                
                sName = task.sName;
                if (task.bPrivate && bMaskPrivate) sName = WidgetTodayLarge.PRIVACY_MASK;
                                
                remoteViews.setTextViewText(calTextId[iRecord], sName);
                remoteViews.setViewVisibility(calTextId[iRecord], View.VISIBLE);
                
                // INVISIBLE rather than GONE keeps the icon's space in the row when there is no
                // location.
                if (task.sLocation != null && task.sLocation.length() > 0) remoteViews.setViewVisibility(mapCalendarId[iRecord], View.VISIBLE);
                else remoteViews.setViewVisibility(mapCalendarId[iRecord], View.INVISIBLE);
                
                if (sDate           != null && sDate.length()           > 0) remoteViews.setTextViewText(dateTimeCalendarId[iRecord],   sDateTime);
                if (sName           != null && sName.length()           > 0) remoteViews.setTextViewText(calTextId[iRecord],            sName);
                // The old path always passes display size ID 0 to the bitmap builder.
                bmpCatLines = getCategoryLineBitmap(context, task.sCategory, hashCategoryInfo, dm, 0);
                remoteViews.setImageViewBitmap(categoryLineCalendarId[iRecord], bmpCatLines);        
                
                // ---- Calendar Item ----
                Intent intentActivity = null;
                PendingIntent pIntentActivity = null;
                
                intentActivity = new Intent(context, EventViewActivity.class);
                intentActivity.setAction(Intent.ACTION_VIEW);
                intentActivity.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(task.m_lID)));
                // Every slot uses request code 0, but the data URI carries the record ID, so each
                // slot still gets its own PendingIntent under Intent.filterEquals.
                pIntentActivity = PendingIntent.getActivity(context, 0, intentActivity, PendingIntent.FLAG_MUTABLE);
                remoteViews.setOnClickPendingIntent(layoutCalendarId[iRecord], pIntentActivity);
                
                // Calendar map
                if (task.sLocation != null && task.sLocation.length() > 0) {
                    Intent intentMap = null;
                    PendingIntent pIntentMap = null;
                    
                    intentMap = App.getMapIntent(context, task.sLocation);
                    pIntentMap = PendingIntent.getActivity(context, 0, intentMap, PendingIntent.FLAG_MUTABLE);
                    remoteViews.setOnClickPendingIntent(mapCalendarId[iRecord], pIntentMap);
                }
                
                // Don't put the line above the first event
                if (previousEvent != null) {
                    // For example, events at 10:00 on one day and 09:00 the next get a divider
                    // above the second; two events on the same day do not.
                    if (EventViewInfo.isOnSameDay(task.lStartTime, previousEvent.lStartTime) == false) remoteViews.setViewVisibility(eventDividerId[iRecord], View.VISIBLE);
                    else                                                                               remoteViews.setViewVisibility(eventDividerId[iRecord], View.GONE);
                }
                else remoteViews.setViewVisibility(eventDividerId[iRecord], View.GONE);
            }
            else {
                // Slot 0 of an empty calendar section shows a message instead of being hidden,
                // unless the section is turned off, in which case the whole section is hidden.
                if (iRecord == 0){
                    if (m_bCalendar) {
                        // The locked message is chosen when encryption is in use and the database
                        // is not open.
                        if (ClSqlDatabase.useEncryption(context) && App.DB == null) {
                            remoteViews.setTextViewText(calTextId[iRecord], context.getString(R.string.database_is_locked));
                        }
                        else {
                            remoteViews.setTextViewText(calTextId[iRecord], context.getString(R.string.msg_no_events));
                        }
                    }
                    else {
                        remoteViews.setViewVisibility(R.id.LayoutCalendar, View.GONE);
                    }
                    
                    // Hide the divider of the first event
                    remoteViews.setViewVisibility(eventDividerId[iRecord], View.GONE);
                }
                else {
                    // Empty slots after the first are hidden with their dividers.
                    remoteViews.setViewVisibility(layoutCalendarId[iRecord], View.GONE);
                    remoteViews.setViewVisibility(eventDividerId[iRecord], View.GONE);
                }
            }
        }

        
        // Due times are read on a UTC calendar here and in getRelativeDate, so the formatters use
        // UTC too and print the same calendar day that the year test sees.
        ClxSimpleDateFormat sdfShortDate            = ClxSimpleDateFormat.getShortDateFormat(context);
        ClxSimpleDateFormat sdfLongDate             = ClxSimpleDateFormat.getDateFormat(context);
        sdfShortDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdfLongDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar dateDue= Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        for (iRecord=0; iRecord < 10; iRecord++) {
            if (iRecord < iTasksMax) {
                String sDateTime    = "";
                String sPriority    = "";
                String sName        = "n/a";
                
                Record.Task task = (todayTasks.get(iRecord));
                
                // dateDue is moved only for tasks that have a due time; both tests below check
                // lDueTime again, so a stale value is never used.
                if (task.lDueTime != 0)  dateDue.setTimeInMillis(task.lDueTime);

                // To remove the year if the task is due this year
                if (task.lDueTime != 0 && iYear != dateDue.get(Calendar.YEAR)) sDateTime=sdfLongDate.format(new Date(task.lDueTime)) + " ";
                else if (task.lDueTime > 0)     sDateTime=sdfShortDate.format(new Date(task.lDueTime)) + " ";
                
                // A separating space is added even when no due date was printed, so the text can
                // start with a space.
                if (Record.m_bShowDate) {
                    sDateTime += " " + getRelativeDate(context, task);
                }

                // The priority is appended straight after the date text; when a date was printed,
                // its trailing space separates the two.
                if (task.sPriority   != null && task.sPriority.length() > 0) sPriority=task.sPriority;

                sName = task.sName;
                if (task.bPrivate && bMaskPrivate) sName = WidgetTodayLarge.PRIVACY_MASK;
                                
                if (task.sLocation != null && task.sLocation.length() > 0) remoteViews.setViewVisibility(mapTaskId[iRecord], View.VISIBLE);
                else remoteViews.setViewVisibility(mapTaskId[iRecord], View.INVISIBLE);
                
                // Slots whose date text is empty keep whatever text the layout holds.
                if (sDateTime   != null && sDateTime.length()   > 0) remoteViews.setTextViewText(dateTimeTaskId[iRecord],   sDateTime+sPriority);
                if (sName       != null && sName.length()       > 0) remoteViews.setTextViewText(taskTextId[iRecord],       sName);
                bmpCatLines = getCategoryLineBitmap(context, task.sCategory, hashCategoryInfo, dm, 0);
                remoteViews.setImageViewBitmap(categoryLineTaskId[iRecord], bmpCatLines);        

                // ---- Tasks Item ----
                Intent intent = null;
                PendingIntent pIntent = null;
                
                // Each task slot opens TaskViewActivity on that task's URI; the ID in the data
                // keeps the PendingIntents apart.
                intent = new Intent(context, TaskViewActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(task.m_lID)));
                pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
                remoteViews.setOnClickPendingIntent(layoutTaskId[iRecord], pIntent);
                
                // Tasks map
                if (task.sLocation != null && task.sLocation.length() > 0) {
                    Intent intentMap = null;
                    PendingIntent pIntentMap = null;
                    
                    intentMap = App.getMapIntent(context, task.sLocation);
                    pIntentMap = PendingIntent.getActivity(context, 0, intentMap, PendingIntent.FLAG_MUTABLE);
                    remoteViews.setOnClickPendingIntent(mapTaskId[iRecord], pIntentMap);
                }
            }
            else {
                // Slot 0 of an empty task section shows the locked or no-tasks message, or the
                // whole section is hidden when tasks are turned off.
                if (iRecord == 0) {
                    if (m_bTasks) {
                        if (ClSqlDatabase.useEncryption(context) && App.DB == null) {
                            remoteViews.setTextViewText(taskTextId[iRecord], context.getString(R.string.database_is_locked));
                        }
                        else {
                            remoteViews.setTextViewText(taskTextId[iRecord], context.getString(R.string.msg_NoTasks));
                        }
                    }
                    else {
                        remoteViews.setViewVisibility(R.id.LayoutTasks, View.GONE);
                    }
                }
                else {
                    remoteViews.setViewVisibility(layoutTaskId[iRecord], View.GONE);
                }
            }
        }
        
        // Contacts
        for (iRecord=0; iRecord < 10; iRecord++) {
            if (iRecord < iContactsMax) {
                String sName = "n/a";

                // iContactsMax never exceeds the list size, so get() stays in range.
                Record.Contact contact = (todayContacts.get(iRecord));

                sName = contact.sName;
                if (contact.bPrivate && bMaskPrivate) sName = WidgetTodayLarge.PRIVACY_MASK;

                
                if (sName != null && sName.length() > 0) remoteViews.setTextViewText(contactTextId[iRecord], sName);

                if (contact.sLocation != null && contact.sLocation.length() > 0) remoteViews.setViewVisibility(mapContactId[iRecord], View.VISIBLE);
                else remoteViews.setViewVisibility(mapContactId[iRecord], View.INVISIBLE);

                bmpCatLines = getCategoryLineBitmap(context, contact.sCategory, hashCategoryInfo, dm, 0);
                remoteViews.setImageViewBitmap(categoryLineContactId[iRecord], bmpCatLines);        

                // ---- Contact Item ----
                Intent intent = null;
                PendingIntent pIntent = null;
                
                intent = new Intent(context, ContactViewActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(contact.m_lID)));
                pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
                remoteViews.setOnClickPendingIntent(layoutContactId[iRecord], pIntent);
                
                // Contact map
                if (contact.sLocation != null && contact.sLocation.length() > 0) {
                    Intent intentMap = null;
                    PendingIntent pIntentMap = null;
                    
                    intentMap = App.getMapIntent(context, contact.sLocation);
                    pIntentMap = PendingIntent.getActivity(context, 0, intentMap, PendingIntent.FLAG_MUTABLE);
                    remoteViews.setOnClickPendingIntent(mapContactId[iRecord], pIntentMap);
                }
            }
            else {
                // Unlike events and tasks, an empty contact section is always hidden whole, and
                // the loop stops because no slot needs hiding afterwards.
                if (iRecord == 0) {
                    remoteViews.setViewVisibility(R.id.LayoutContacts, View.GONE);
                    break;
                }
                remoteViews.setViewVisibility(layoutContactId[iRecord], View.GONE);
            }
        }

        // --- Button Main List ---
        Intent intent = null;
        PendingIntent pIntent = null;
        
        intent = TodayListActivity.getLaunchIntent(context);
        pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        
        // In this path the top area, not the bottom, opens the main list.
        remoteViews.setOnClickPendingIntent(R.id.LayoutTop, pIntent);
        
        // --- Button Calendar ---
        // Calendar LayoutCalendar
        intent = EventsWeekViewActivity.getLaunchIntent(context);
        // Sets the DAYVIEW extra to true on the week-view launch intent for the calendar header.
        intent.putExtra("DAYVIEW", true);
        pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.LayoutCalendar, pIntent);
        
        // --- Button Tasks ---
        intent = TasksListActivity.getLaunchIntent(context);
        pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.LayoutTasks, pIntent);
        
        // --- Button Contacts ---
        intent = ContactsListActivity.getLaunchIntent(context);
        pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.LayoutContacts, pIntent);
        
        intent = TodayListActivity.getLaunchIntent(context);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.withAppendedPath(CONTENT_URI, "search"));
        intent.putExtra("extraLaunchSearch", true);
        // The search and add intents here omit the task-clearing flag that onUpdateNew adds.
        pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.ImageViewSearch, pIntent);
        
        intent = TodayListActivity.getLaunchIntent(context);
        intent.setData(Uri.withAppendedPath(CONTENT_URI, "add"));
        intent.putExtra("extraLaunchAdd", true);
        pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.ImageViewAdd, pIntent);
        
        intent = new Intent(context, TodayOptionsActivity.class);
        pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.ImageViewMore, pIntent);
        
        Intent active = new Intent();
        active.setClass(context, WidgetTodayLarge.class);
        active.setAction(WidgetTodayLarge.ACTION_REFRESH);
        // Same refresh broadcast as the new path, so onReceive handles both alike.
        pIntent = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.refresh_image, pIntent);
        
        // Only the old path draws rows directly, so no data-changed notification follows.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        
        Log.d(TAG, "onUpdateOld() END");
        
        return;
    }
    
    /**
     * Refreshes the task, calendar and contact record lists from the database.<br>
     * <br>
     * This ensures we have the current list of all the records.
     * @param _context
     */
    public static void refreshList(Context _context) {
        // The new path's factory loads its own records, so the static lists are not refreshed
        // there.
        if (use40Style()) return;
        
        // Records are read only when the app initializes and encryption is valid; otherwise the
        // lists are emptied below if encryption is in use, or left as they were.
        if (App.initialize(_context) && DejaLink.isEncryptionValid()) {
            ArrayList<Record>   todayRecord     = null;
            String              sCategoryFilter = "*";
            
            // The filter defaults to "*" when no todayCategory preference is stored.
            sCategoryFilter = App.getPrefStr("todayCategory", "*");

            //
            // Tasks default to due yesterday and 
            // we want them to display on list today.
            //
            TasksListActivity.autoRolloverTasks(_context);

            //
            // Get the todayRecord list
            //
            todayRecord = Record.getTodayList(_context, true, false, sCategoryFilter);

            //
            // Now we need to split them into lists for Tasks, Calendar and Contacts.
            //
            if (todayTasks != null) todayTasks.clear();
            // The old lists are emptied before being replaced, so any other holder of them sees no
            // records.
            if (todayCal != null) todayCal.clear();
            if (todayContacts != null) todayContacts.clear();
            todayTasks      = new ArrayList<Record.Task>();
            todayCal        = new ArrayList<Record.Event>();
            todayContacts   = new ArrayList<Record.Contact>();
            todayAll        = new ArrayList<Record>();       // Used by Widget to display a combined list
            
            // Type 3 goes to tasks and type 1 to contacts; every other type is cast to
            // Record.Event.
            for (int iRecord=0; iRecord < todayRecord.size(); iRecord++) {
                Record record = todayRecord.get(iRecord);
                
                if (record.getType() == 3)            todayTasks.add((Record.Task)record);
                else if (record.getType() == 1)       todayContacts.add((Record.Contact)record);
                else                                  todayCal.add((Record.Event)record);
            }

            // These flags also decide in onUpdateOld whether an empty section shows a message or
            // is hidden.
            m_bCalendar     = App.getPrefBool("todayShowCalendar",   true);
            m_bTasks        = App.getPrefBool("todayShowTasks",      true);
            
            // Used by Widget to display a combined list
            if (m_bCalendar) todayAll.addAll(todayCal);
            if (m_bTasks) todayAll.addAll(todayTasks);
            if (m_bContacts) todayAll.addAll(todayContacts);
            
        }
        else if (ClSqlDatabase.useEncryption(_context)) {
            todayTasks      = new ArrayList<Record.Task>();
            todayCal        = new ArrayList<Record.Event>();
            todayContacts   = new ArrayList<Record.Contact>();
            todayAll        = new ArrayList<Record>();       // Used by Widget to display a combined list
            if (App.DB != null) App.closeDatabase();
        }
        
        // todayAll can still be null here if neither branch ever ran, so the log counts that as
        // zero.
        Log.d(TAG, "refreshList() found " + (todayAll == null ? 0 : todayAll.size()) + " records");
    }
    
    /**
     * Reads the week number settings into members
     * @param context
     */
    protected static void loadSettings(Context context) {
        try {
            // Settings are read only when the database is open and validated; otherwise the
            // previous static values stay in effect.
            if (App.initialize(context) && DejaLink.isEncryptionValid()) {
                // Read settings from the database.
                if (App.DB != null) {
                    // A stored weekNumber of 1 turns week numbers on; any other value turns them
                    // off.
                    m_bShowWeekNumber   = App.DB.getPrefLong("weekNumber",   0)  ==1?true:false;
                    m_iFirstDayOfWeek   = (int)App.DB.getPrefLong("firstDayOfWeek",    1);
                }
            }
        }
        catch (Exception ee) {
            Log.e(TAG, "loadSettings()", ee);
        }
    }

    /**
     * This creates a cursor with the columns used by our ContentProvider.
     * @return
     */
    protected static Cursor recordsToCursor() {
        // One list is reused for every row: MatrixCursor.addRow copies the values, so the list is
        // cleared after each row.
        ArrayList<Object> vRecord     = new ArrayList<Object>();        

        // The size is only a capacity hint; a null todayAll yields a cursor with the columns but
        // no rows.
        int iInitialSize = todayAll == null?0:todayAll.size();
        
        MatrixCursor row = new MatrixCursor(FIELDS, iInitialSize);

        if (todayAll != null) {
            for (Record recordTemp : todayAll) {
                // The _id column is the record's index found by indexOf, which returns the first
                // equal element, so records that compare equal share an index.
                vRecord.add(todayAll.indexOf(recordTemp));
                // Values are added in FIELDS order: index, timestamp, name, category and location.
                vRecord.add(recordTemp.lTimestamp);
                vRecord.add(recordTemp.sName);
                vRecord.add(recordTemp.sCategory);
                vRecord.add(recordTemp.sLocation);
                row.addRow(vRecord);
                vRecord.clear();
            }
        }
        
        return row;
    }

    /**
     * Determines if the SDK version is 4.0 or later.
     * @return
     */
    protected static boolean use40Style() {
        // SDK level 14 is Android 4.0, the first level where this widget uses the collection list.
        return App.GetSdkVersion() >= 14;
    }
    
    /**
     * Returns a bitmap to display next to the record(colored line).
     * @param _context 
     * @param _sCategoryList the categories to get color for.
     * @param _dm is a valid DisplayMetrics object.
     * @return a valid Bitmap or null if error;
     */
    protected static Bitmap getCategoryLineBitmap(Context _context, String _sCategoryList, Hashtable<String, ClSqlDatabase.CategoryInfo> _hashCategoryInfo, DisplayMetrics _dm, int _iDisplaySizeID) {
        String[]                sCategoryList   = null;
        // The drawable collects one color per matched category and is then drawn into a bitmap of
        // the size chosen below.
        CategoryLineDrawable    clLine          = new CategoryLineDrawable();
        Bitmap                  bmpCatLine      = null;
        int                     iCategoryWidth  = 0;
        int                     iCategoryHeight = 0;
            
        // An ID of DISPLAYSIZE_NONE becomes 22, which is none of the size IDs 1 to 3. It gives 12dp bars on the
        // new interface and falls to the 18dp default of getCategorySizeDP() on the old one.
        if (_iDisplaySizeID == DisplaySize.DISPLAYSIZE_NONE) _iDisplaySizeID = 22;
        
        // Old interface uses large bars
        if (App.useNewInterface(_context)) {
            if (_iDisplaySizeID != DisplaySize.DISPLAYSIZE_DELIGHTFUL) {
                // Worked example at density 2.0: 12dp gives 24 by 24 px, and display size DISPLAYSIZE_DELIGHTFUL gives
                // 48 by 48 px.
                iCategoryWidth  = (int)(_dm.density * 12.0f);
                iCategoryHeight = (int)(_dm.density * 12.0f);
            }
            else {
                iCategoryWidth  = (int)(_dm.density * 24.0f);
                iCategoryHeight = (int)(_dm.density * 24.0f);                
            }
        }
        else {
            iCategoryWidth  = (int)(_dm.density * 12.0f);
            // The old interface keeps a 12dp width and takes its height from getCategorySizeDP,
            // for example at density 1.5 with DISPLAYSIZE_TYPEA the bar is 18 by 22 pixels (22.5
            // truncated).
            iCategoryHeight = (int)(_dm.density * (float)getCategorySizeDP(_iDisplaySizeID));            
        }
        if (_dm != null) {
            // The bounds fix the bitmap size that Utility.drawableToBitmap produces.
            clLine.setBounds(0, 0, iCategoryWidth, iCategoryHeight);
            
            if (_hashCategoryInfo != null) {
                if (_sCategoryList != null && _sCategoryList.length() > 0) {
                    // The category string is normalized and split on semicolons into single names.
                    sCategoryList = CL_Tables.listToArray(CL_Tables.Categories.getNormalizedCategoryList(_sCategoryList), ";");
                }
                if (sCategoryList != null && sCategoryList.length > 0) {
                    for (String sCategory: sCategoryList) {
                        // Color map keys are matched in upper case, so "work" looks up "WORK";
                        // names missing from the map add no color.
                        if (_hashCategoryInfo.containsKey(sCategory.toUpperCase())) clLine.addColor(_hashCategoryInfo.get(sCategory.toUpperCase()).m_iColor);
                    }
                }
                else {
                    clLine.addColor(_hashCategoryInfo.get("").m_iColor);            // Records without categories use the color of the empty category
                }
            }

            // Create the bitmap to send to the widget
            bmpCatLine = Utility.drawableToBitmap(clLine);
        }

        return bmpCatLine;
    }
    
    /**
     * Returns the day of week for an event or task within the next 7 days, or the short date
     * for other events.<br>
     * Records on the current day return an empty string.<br>
     * @param _rec
     * @return a string representing the relative date or an empty string.
     */
    protected static String getRelativeDate(Context _context, Record _rec) {
        ClxSimpleDateFormat sdfDayOfWeek   = new ClxSimpleDateFormat("EEE");
        ClxSimpleDateFormat sdfDate        = ClxSimpleDateFormat.getShortDateFormat(_context);
        String           sDateText      = "";
        long             lDate          = 0;
        long             lToday         = 0;
        long             lWeek          = 0;
        
        // Both bounds are local times: lToday is the start of today and lWeek the start of the day
        // seven days ahead.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        lToday = cal.getTimeInMillis();

        cal.add(Calendar.DAY_OF_MONTH, 7);
        lWeek = cal.getTimeInMillis();      // 7 days from today
        
        if (_rec instanceof Record.Event) {
            // Events use their start instant directly.
            lDate = ((Record.Event)_rec).lStartTime;
        }
        else if (_rec instanceof Record.Task) {
            // Tasks without a positive due time keep lDate at 0 and get an empty result.
            if (((Record.Task)_rec).lDueTime > 0) {
                Calendar calDue = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calDue.setTimeInMillis(((Record.Task)_rec).lDueTime);
                // Copies the due date's UTC year, month and day into the local calendar at noon,
                // so a due time stored as a UTC instant lands on that same calendar day in local
                // time, whatever the zone offset.
                cal.set(Calendar.YEAR, calDue.get(Calendar.YEAR));
                cal.set(Calendar.MONTH, calDue.get(Calendar.MONTH));
                cal.set(Calendar.DAY_OF_MONTH, calDue.get(Calendar.DAY_OF_MONTH));
                cal.set(Calendar.HOUR_OF_DAY, 12);      // So we are on the correct day
                lDate = cal.getTimeInMillis();
            }
        }
        
        // Records on today's date, and tasks with no due time, return an empty string.
        if (lDate != 0 && EventViewInfo.isOnSameDay(lToday, lDate) == false) {
            // Dates from today up to the start of the seventh day ahead show a short weekday such
            // as "Fri"; a task due on the seventh day sits at noon, past lWeek, and shows nothing.
            if (lDate <= lWeek && lDate >= lToday) {
                sDateText = sdfDayOfWeek.format(lDate);
            }
            else {
                // Only events outside the week, including past ones, get a short date; overdue or
                // distant tasks get an empty string.
                if (_rec instanceof Record.Event) sDateText = sdfDate.format(lDate);
            }
        }
        
        return sDateText;
    }
    
    /**
     * RemoteViews.setTextViewTextSize exists only from API 16, so older devices keep the sizes
     * from the layout.
     */
    protected static void setRemoteViewTextSize(RemoteViews _remoteViews, int _iViewID, int _iUnits, float _fSize) {
        if (App.GetSdkVersion() >= 16) setRemoteViewTextSize16(_remoteViews, _iViewID, _iUnits, _fSize);
    }

    /**
     * The API-16 call is kept in its own method that runs only after the version check in
     * setRemoteViewTextSize.
     */
    @TargetApi(16)  // Added in SDK 4.1
    protected static void setRemoteViewTextSize16(RemoteViews _remoteViews, int _iViewID, int _iUnits, float _fSize) {
        _remoteViews.setTextViewTextSize(_iViewID, _iUnits, _fSize);
    }    
    
    /**
     * This returns the display size for category bars.
     * @param _iDisplaySizeID size id set by user i.e. small = 3, normal = 1, large = 2.
     * @return size in Dp units.
     */
    protected static int getCategorySizeDP(int _iDisplaySizeID) {
        int iSize=0;
        
        // DISPLAYSIZE_BUSINESS and the default both give 18dp; the default also covers the 22 that
        // getCategoryLineBitmap uses for DISPLAYSIZE_NONE.
        switch (_iDisplaySizeID) {
        case DisplaySize.DISPLAYSIZE_BUSINESS: iSize=18;   break;
        case DisplaySize.DISPLAYSIZE_DELIGHTFUL: iSize=22;   break;
        case DisplaySize.DISPLAYSIZE_TYPEA: iSize=15;   break;
        default: iSize=18;   break;             // Default to normal
        }

        return iSize;
    }
    
    /**
     * Returns the text size in SP for an entry (contact/task/event).
     * @param _iDisplaySizeID or the size ID.
     * @return size in SP units.
     */
    protected static int getEntrySizeSP(int _iDisplaySizeID) {
        int iSize=0;
        
        // The default of 18sp is larger than any named size, so an unknown ID gives the largest
        // entry text.
        switch (_iDisplaySizeID) {
        case DisplaySize.DISPLAYSIZE_BUSINESS: iSize=13    ;       break;
        case DisplaySize.DISPLAYSIZE_DELIGHTFUL: iSize=16    ;       break;
        case DisplaySize.DISPLAYSIZE_TYPEA: iSize=10    ;       break;
        default: iSize=18    ;       break;
        }

        return iSize;
    }
    
    /**
     * Returns the text size in SP for a header (calendar/task/contact).
     * @param _iDisplaySizeID or the size ID.
     * @return size in SP units.
     */
    protected static int getHeaderSizeSP(int _iDisplaySizeID) {
        int iSize=0;
        
        // The header sizes run 2sp above the entry sizes for each named ID, while the default
        // matches the entry default at 18sp.
        switch (_iDisplaySizeID) {
        case DisplaySize.DISPLAYSIZE_BUSINESS: iSize=15    ;       break;
        case DisplaySize.DISPLAYSIZE_DELIGHTFUL: iSize=18    ;       break;
        case DisplaySize.DISPLAYSIZE_TYPEA: iSize=12    ;       break;
        default: iSize=18    ;       break;
        }

        return iSize;
    }    
    
    /**
     * Placeholder row that loadRecords inserts before each run of one record type; getViewAt
     * detects it by type and sends record ID -1, so a tap opens the whole list for that type.
     */
    public static class RecordHeader extends Record {
        /**
         * Holds the type of the records that follow, and getType returns it so headers share the
         * type codes of real records.
         */
        public int RecordType = -1;
    
        @Override
        public int getType() { return RecordType; }
    }

    /**
     * Supplies the rows of the collection list; the host calls onCreate, then onDataSetChanged
     * after each data-changed notification, then getCount and getViewAt, all reading
     * m_arrayRecords as loadRecords last built it.
     */
    public static class WidgetTodayLargeRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
        /**
         * Read from EXTRA_APPWIDGET_ID of the adapter intent, defaulting to INVALID_APPWIDGET_ID
         * when absent.
         */
        protected long                                  m_lWidgetID                     = 0;

        /**
         * Records plus inserted RecordHeader rows, in display order; rebuilt by each loadRecords
         * call.
         */
        protected ArrayList<Record>                     m_arrayRecords                  = null;
        protected Context                               m_cContext                      = null;
        
        protected boolean                               m_bIncludeCalendar              = true;
        protected boolean                               m_bIncludeTasks                 = true;
        protected boolean                               m_bIncludeContacts              = true;
        
        protected boolean                               m_bMaskPrivate                  = false;
        /**
         * Local year of today, set by loadRecords and compared with a task's UTC due year to
         * decide whether to print the year.
         */
        protected int                                   m_iYear                         = 0;
        /**
         * Due dates print without the year in m_dueDateFormat and with it in m_dueDateFormatYear;
         * both are set to UTC in loadSettings.
         */
        protected ClxSimpleDateFormat                   m_dueDateFormat                 = null;
        protected ClxSimpleDateFormat                   m_dueDateFormatYear             = null;
        protected Hashtable<String, ClSqlDatabase.CategoryInfo>
                                                        m_hashCategoryInfo              = null;
        protected String                                m_sCategoryFilter               = "*";
        protected DisplayMetrics                        m_dm                            = null;
        /**
         * The display size ID sets the header and entry text sizes and the category bar size in
         * every row.
         */
        protected int                                   m_iDisplaySizeID                = 0;
        protected int                                   m_iHeaderSizeSP                 = 0;
        protected int                                   m_iEntrySizeSP                  = 0;
        
        /**
         * A new factory is made for each onGetViewFactory call and keeps the application context
         * given by the service.
         */
        public WidgetTodayLargeRemoteViewsFactory(Context _context, Intent _intent) {
            m_cContext  = _context;
            m_lWidgetID = _intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            loadSettings();
            
            m_dm = App.getDisplayMetrics(m_cContext);
        }
        
        protected void loadSettings() {
            // The include flags change only when the app initializes and encryption is valid;
            // otherwise they keep their previous values, true at first.
            if (App.initialize(m_cContext) && DejaLink.isEncryptionValid()) {
                m_bIncludeCalendar  = App.getPrefBool("todayShowCalendar",   true);
                m_bIncludeTasks     = App.getPrefBool("todayShowTasks",      true);
                m_bIncludeContacts  = App.getPrefBool("todayShowContacts",   true);
            }
            
            m_dueDateFormat         = ClxSimpleDateFormat.getShortDateFormat(m_cContext);
            m_dueDateFormatYear     = ClxSimpleDateFormat.getDateFormat(m_cContext);
            // UTC formatting makes the printed due date match the UTC calendar day that the year
            // test in getViewAt reads.
            m_dueDateFormat.setTimeZone           (TimeZone.getTimeZone("UTC"));
            m_dueDateFormatYear.setTimeZone       (TimeZone.getTimeZone("UTC"));
            
            m_sCategoryFilter       = App.getPrefStr("todayCategory", "*");
            // Only a stored value of exactly 1 masks private names.
            m_bMaskPrivate          = App.getPrefLong("maskPrivate", 0) == 1;

            // Text sizes are derived from the stored display size here, so a size change takes
            // effect on the next load.
            m_iDisplaySizeID        = DejaLink.loadDisplaySize(WidgetTodayLarge.PREF_KEY_DISPLAY_SIZE);
            m_iHeaderSizeSP         = getHeaderSizeSP(m_iDisplaySizeID);
            m_iEntrySizeSP          = getEntrySizeSP(m_iDisplaySizeID);
        }
        
        @Override
        public void onCreate() {
            // The first load is skipped while locked; onDataSetChanged, which follows each
            // data-changed notification, always runs loadRecords, and that has its own lock check.
            if (App.initialize(m_cContext) && DejaLink.isEncryptionValid()) loadRecords();
        }

        @Override
        public void onDataSetChanged() {
            // Runs after onUpdateNew calls notifyAppWidgetViewDataChanged, so each widget update
            // reloads the records and settings.
            loadRecords();
        }

        @Override
        public void onDestroy() {
            
        }

        @Override
        public int getCount() {
            // Before the first load the list is null, so the host shows the empty view.
            if (m_arrayRecords == null) return 0;
            else                        return m_arrayRecords.size();
        }

        /**
         * Builds one row from the item layout, switching between header mode and entry mode by
         * visibility and attaching fill-in intents that complete the click template set in
         * onUpdateNew.
         */
        @Override
        public RemoteViews getViewAt(int iPosition) {
            Record          record          = null;
            Intent          fillInIntent    = null;
            Bundle          extras          = null;
            RemoteViews     remoteViews     = new RemoteViews(m_cContext.getPackageName(), R.layout.widget_today_large_item);
            // A UTC calendar so the year of a task's due time is read the same way as the UTC
            // formatters print it.
            Calendar        cal             = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            
            
            extras = new Bundle();

            // A position past the list yields a row with no text set and no click handling.
            if (iPosition < m_arrayRecords.size()) record = m_arrayRecords.get(iPosition);
            else                                   record = null;
            
            if (record != null) {
                if (record instanceof RecordHeader) {
                    extras.putInt  (WidgetTodayLarge.EXTRA_RECORD_TYPE,     record.getType());
                    // ID -1 tells onReceive to open the list for this type instead of a single
                    // record.
                    extras.putLong (WidgetTodayLarge.EXTRA_RECORD_ID,       -1);
                    fillInIntent = new Intent();
                    fillInIntent.putExtras(extras);
                    remoteViews.setOnClickFillInIntent(R.id.linearLayoutEntry, fillInIntent);                    

                    // Header rows show only the title and hide the data area and divider.
                    remoteViews.setViewVisibility(R.id.textViewTitle, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.linearLayoutData, View.GONE);
                    remoteViews.setViewVisibility(R.id.divider, View.GONE);
                            
                    remoteViews.setTextViewText(R.id.textViewTitle, record.sName);
                    WidgetTodayLarge.setRemoteViewTextSize(remoteViews, R.id.textViewTitle, TypedValue.COMPLEX_UNIT_SP, m_iHeaderSizeSP);
                } 
                else {
                    // The row's fill-in carries type and ID only; Intent.putExtras copies the
                    // bundle now, so the location added below does not reach the row's intent.
                    extras.putInt  (WidgetTodayLarge.EXTRA_RECORD_TYPE,     record.getType());
                    extras.putLong (WidgetTodayLarge.EXTRA_RECORD_ID,       record.m_lID);
                    fillInIntent = new Intent();
                    fillInIntent.putExtras(extras);
                    remoteViews.setOnClickFillInIntent(R.id.linearLayoutEntry, fillInIntent);

                    // Map extras for pending intent
                    extras.putInt  (WidgetTodayLarge.EXTRA_RECORD_TYPE,     record.getType());
                    extras.putLong (WidgetTodayLarge.EXTRA_RECORD_ID,       record.m_lID);
                    // Only records with a non-empty location get the map extra, so tapping the map
                    // icon of such a record opens a map.
                    if (record.sLocation != null && record.sLocation.length() > 0) extras.putString (WidgetTodayLarge.EXTRA_MAP_LOCATION,         record.sLocation);
                    fillInIntent = new Intent();
                    fillInIntent.putExtras(extras);
                    remoteViews.setOnClickFillInIntent(R.id.image_map, fillInIntent);
                          
                    remoteViews.setViewVisibility(R.id.textViewTitle, View.GONE);
                    remoteViews.setViewVisibility(R.id.linearLayoutData, View.VISIBLE);
                    
                    // Category lines
                    Bitmap bmpCatLines = getCategoryLineBitmap(getContext(), record.sCategory, m_hashCategoryInfo, m_dm, m_iDisplaySizeID);
                    remoteViews.setImageViewBitmap(R.id.imageViewCategoryLines, bmpCatLines);
                    remoteViews.setImageViewBitmap(R.id.imageViewCategoryLinesNewInterface, bmpCatLines);                    
                    remoteViews.setImageViewBitmap(R.id.imageViewCategoryLinesNewInterfaceSmall, bmpCatLines);
                    // Visibility of the three category views is changed only on the new interface.
                    if (App.useNewInterface(getContext())) {
                        remoteViews.setViewVisibility(R.id.imageViewCategoryLines, View.GONE);
                        // This matches getCategoryLineBitmap(), which draws 24dp bars for display
                        // size DISPLAYSIZE_DELIGHTFUL and 12dp bars otherwise. Each size gets its own image view, and
                        // the old-interface view is hidden.
                        remoteViews.setViewVisibility(R.id.imageViewCategoryLinesNewInterface,      m_iDisplaySizeID == DisplaySize.DISPLAYSIZE_DELIGHTFUL ? View.VISIBLE : View.GONE);
                        remoteViews.setViewVisibility(R.id.imageViewCategoryLinesNewInterfaceSmall, m_iDisplaySizeID != DisplaySize.DISPLAYSIZE_DELIGHTFUL ? View.VISIBLE : View.GONE);
                    }
                    
                    // Map image
                    remoteViews.setViewVisibility(R.id.image_map, record.sLocation != null && record.sLocation.length() > 0 ? View.VISIBLE : View.GONE);
                    
                    WidgetTodayLarge.setRemoteViewTextSize(remoteViews, R.id.textViewDateTime,  TypedValue.COMPLEX_UNIT_SP, m_iEntrySizeSP);
                    WidgetTodayLarge.setRemoteViewTextSize(remoteViews, R.id.textViewName,      TypedValue.COMPLEX_UNIT_SP, m_iEntrySizeSP);   
                    
                    if (record instanceof Record.Event) {
                        Record.Event recordEvent = (Record.Event)record;
                        String sStart = "";
                        
                        // All-day events show a label, others their local start time.
                        if (recordEvent.bAllday) sStart = m_cContext.getString(R.string.all_day);
                        else                     sStart = ClxSimpleDateFormat.getTimeFormat(m_cContext).format(recordEvent.lStartTime);
                        
                        // The relative date is appended after a space only when Record.m_bShowDate
                        // is set; for today it adds nothing but the space.
                        sStart = Record.m_bShowDate ? (sStart + " " + getRelativeDate(m_cContext, recordEvent)) : sStart;
                        
                        remoteViews.setTextViewText(R.id.textViewDateTime, sStart);

                        if (record.bPrivate && m_bMaskPrivate)  remoteViews.setTextViewText(R.id.textViewName, PRIVACY_MASK);
                        else                                    remoteViews.setTextViewText(R.id.textViewName, record.sName);
                                  
                        remoteViews.setViewVisibility(R.id.textViewDateTime, View.VISIBLE);                   
                        remoteViews.setViewVisibility(R.id.textViewName, View.VISIBLE);                   
                        
                        Record recordPreviousEvent = null;
                        // Header rows are not Record.Event, so the first event after a header
                        // never gets a divider.
                        if (iPosition > 0) recordPreviousEvent  = m_arrayRecords.get(iPosition-1);
                        
                        if (recordPreviousEvent != null && recordPreviousEvent instanceof Record.Event) {
                            // A divider marks a day change between two consecutive events.
                            if (EventViewInfo.isOnSameDay(recordEvent.lStartTime, ((Record.Event)recordPreviousEvent).lStartTime) == false) remoteViews.setViewVisibility(R.id.divider, View.VISIBLE);
                            else                                                                                                            remoteViews.setViewVisibility(R.id.divider, View.GONE);
                        }
                        else remoteViews.setViewVisibility(R.id.divider, View.GONE);
                    }

                    else if (record instanceof Record.Task) {
                        Record.Task task = (Record.Task)record;
                        String sDue         = "";
                        String sPriority    = "";
                        String sName        = "";
                        
                        // Tasks without a due time leave cal at the current instant, but the tests
                        // below check lDueTime again before using it.
                        if (task.lDueTime != 0) cal.setTimeInMillis(task.lDueTime);

                        // To remove the year if the task is due this year
                        if (task.lDueTime != 0 && m_iYear != cal.get(Calendar.YEAR)) sDue=m_dueDateFormatYear.format(task.lDueTime);
                        else if (task.lDueTime > 0)     sDue=m_dueDateFormat.format(task.lDueTime);
                        
                        if (Record.m_bShowDate) {
                            // The space is added only when a date was printed, so with no due date
                            // the text is just the relative date.
                            sDue += (sDue.length() > 0?" ":"") + getRelativeDate(m_cContext, task);
                        }
                        
                        if (task.sPriority  != null && task.sPriority.length() > 0)  sPriority = task.sPriority;
                        if (m_bMaskPrivate && task.bPrivate)    sName = PRIVACY_MASK;
                        else                                    sName = task.sName;

                        if (sPriority != null && sPriority.length() > 0) {
                            // For example, with no due date and no relative text but a priority
                            // set, sDue becomes just the priority with no leading space.
                            sDue += (sDue.length() > 0?" ":"") + sPriority;
                        }
                                            
                        // Strike out completed tasks.
                        SpannableStringBuilder builder = new SpannableStringBuilder(sName);
                        // Completed tasks get a strike-through across the whole name, masked or
                        // not.
                        if (task.bCompleted) builder.setSpan(new StrikethroughSpan(), 0, builder.length(), 0);
                        remoteViews.setTextViewText(R.id.textViewName, builder);
                        remoteViews.setTextViewText(R.id.textViewDateTime, sDue);
                        
                        remoteViews.setViewVisibility(R.id.textViewName, View.VISIBLE);
                        // INVISIBLE keeps the date line's space when a task has no due text.
                        if (sDue != null && sDue.length() > 0) remoteViews.setViewVisibility(R.id.textViewDateTime, View.VISIBLE);
                        else                                   remoteViews.setViewVisibility(R.id.textViewDateTime, View.INVISIBLE);
                        
                        // Tasks and contacts never show the day divider; only events do.
                        remoteViews.setViewVisibility(R.id.divider, View.GONE);
                    }
                    else if (record instanceof Record.Contact) {
                        Record.Contact contact = (Record.Contact)record;
                        
                        // Contacts show just the name, masked if private, with the date line
                        // removed.
                        if (record.bPrivate && m_bMaskPrivate)  remoteViews.setTextViewText(R.id.textViewName, PRIVACY_MASK);
                        else                                    remoteViews.setTextViewText(R.id.textViewName, record.sName);
                                  
                        remoteViews.setViewVisibility(R.id.textViewName, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.textViewDateTime, View.GONE);
                        
                        remoteViews.setViewVisibility(R.id.divider, View.GONE);
                        
                    }
                }
            }
            
            return remoteViews;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Headers and entries share one layout and differ only by visibility, so one view type
            // is enough.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // IDs are positions, which shift as headers are inserted and records reload, so
            // hasStableIds returns false.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
        
        /**
         * Returns the context used to build the views.
         * 
         * @return a context object.
         */
        private Context getContext() {
            return m_cContext;
        }

        /**
         * Loads the records shown in the widget list and adds a header before each record type.
         */
        protected void loadRecords() {
            try {
                // Reloads preferences first, so include flags, filter, masking and sizes changed
                // since the last load apply to this list.
                loadSettings();
                
                // While locked the list is empty, so getCount returns 0 and the empty view shows.
                if ((App.DB == null || !DejaLink.isEncryptionValid()) && ClSqlDatabase.useEncryption(m_cContext)) {
                    m_arrayRecords = new ArrayList<Record>();
                }
                else {
                    m_arrayRecords    = Record.getTodayList(m_cContext, false, true, m_sCategoryFilter, m_bIncludeCalendar, m_bIncludeTasks, m_bIncludeContacts);
                    // A null result from getTodayList becomes an empty list so the header loop and
                    // getCount never see null.
                    if (m_arrayRecords == null) m_arrayRecords = new ArrayList<Record>();
                }

                // Add headers to Widget list
                int iLastDisplayType = -1;
                // Worked example with types 3, 3, 2: a header goes in at 0 giving H3, T1, T2, E1
                // and the index skips to T1; T2 matches; at E1 a header goes in giving H3, T1, T2,
                // H2, E1, and the loop ends at size 5.
                for (int iRecord=0; iRecord < m_arrayRecords.size(); iRecord++) {
                    Record record = m_arrayRecords.get(iRecord);
                    
                    // Insert a header
                    if (iLastDisplayType != record.getType()) {
                        RecordHeader header = new RecordHeader();
                        header.RecordType = record.getType();
                        // Types other than 1, 2 and 3 get a header with no name set here.
                        switch (record.getType()) {
                            case 3:         header.sName   = m_cContext.getString(R.string.Tasks);         break;
                            case 2:         header.sName   = m_cContext.getString(R.string.calendar);      break;
                            case 1:         header.sName   = m_cContext.getString(R.string.Contacts);      break;
                        }
                        m_arrayRecords.add(iRecord, header);
                        // The header now sits at iRecord, and this increment with the loop's own
                        // moves past the record it introduces.
                        iRecord++;
                    }
                    iLastDisplayType = record.getType();
                }

                Calendar cal             = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // Local year of today, used in getViewAt to decide when a due date needs its year.
                m_iYear = cal.get(Calendar.YEAR);
                
                // With the database closed the previous color map, possibly null, is kept.
                if (App.DB != null) m_hashCategoryInfo = App.DB.getCategoryListMap(0, true, true);
                
                Log.d(TAG, "loadRecords() found " + m_arrayRecords.size() + " records");

            }
            catch (Exception ee) {
                // On an error the list keeps whatever was assigned before the failure.
                Log.e(TAG, "WidgetTodayLargeRemoteViewsFactory.loadRecords()", ee);
            }
            
        }
    }

    /**
     * The system starts this service from the adapter intent set in onUpdateNew, and each call
     * hands back a new factory built on the application context.
     */
    public static class WidgetTodayLargeRemoteViewService extends RemoteViewsService {
        @Override
        public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent _intent) {
            Log.d(TAG, "WidgetTodayLargeRemoteViewService().onGetViewFactory()");
            return (new WidgetTodayLargeRemoteViewsFactory(this.getApplicationContext(), _intent));
        }
    }

}

// END OF FILE
