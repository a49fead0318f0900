/*
 * Drives the small home-screen "today" widget, which shows one item at a time from today's list of
 * events, tasks and contacts. A REFRESH broadcast or a system update reaches onUpdate, which loads
 * the cached options and sets an alarm. The alarm starts UpdateService, whose buildUpdate calls
 * refreshList to rebuild the list when it is stale, draws the item chosen by m_iCounter and sets
 * the next alarm. The list, its timestamp, the rotation counter, the category colours and the
 * alarm handles are static fields shared by these paths. WidgetTodaySmallPrefs holds the option
 * codes and stores per-widget choices in SharedPreferences.
 */
package com.zaldanix.clusbsync;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * All state lives in static fields because the system creates a fresh provider instance for each
 * broadcast, so instance fields would not survive between refreshes.
 */
public class WidgetTodaySmall extends AppWidgetProvider {
	private static final String TAG = "WidgetTodaySmall";
	/**
	 * The action that updateWidgets sends to each widget provider; onReceive answers it by running
	 * onUpdate for every placed instance of this widget.
	 */
	public static final String ACTION_REFRESH = "REFRESH";
	/**
	 * Rotation counter taken modulo the list size to pick the item shown; with 5 items and a
	 * counter of 7 the widget draws item 2.
	 */
	public  static int m_iCounter = 0;
    private static ArrayList<Record> todayItems = null;			// List of today's items
    /**
     * Set when the list is rebuilt and cleared by buildUpdate once it has set the left-panel click
     * and the type icon visibility, so those two are set again only after a rebuild.
     */
    private static boolean bUpdateDay = true;
    /**
     * m_lLastUpdated is the wall-clock time in ms of the last rebuild, and zero forces the next
     * refreshList to rebuild; m_lPriorityStyle 2 selects the task's priority text, any other value
     * the converted numeric priority.
     */
    private static long m_lLastUpdated = 0, m_lPriorityStyle = 0;
    /**
     * Keyed by upper-case category name; the empty-string key supplies the colour for records that
     * have no category.
     */
    private static Hashtable<String,ClSqlDatabase.CategoryInfo> m_hashCategoryInfo = null; 
    /**
     * Both option codes are cached here by loadSettings and read by refreshList to decide what to
     * fetch and how many events to keep.
     */
    private static long m_lScrollEventOptions = WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_DEFAULT;
    private static long m_lScrollContentOptions = WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_DEFAULT;
    
    /**
     * Delay in ms between alarms, and so between item rotations; the default of 5000 shows a new
     * item every 5 seconds.
     */
    public static long m_lUpdateInterval = WidgetTodaySmallPrefs.SCROLL_SPEED_DEFAULT;
    
    /**
     * Rebuilds the database's internal table for the month-view date range, then sends REFRESH to
     * the large, small and month widgets; any exception is logged and swallowed.
     */
    public static void updateWidgets(Context context) {
        try {
            Log.d(TAG, "updateWidgets()");
            
            // Rebuild the database cache
    		if(App.DB != null) {
    			// The range is the whole grid the month view shows around today, computed with the
    			// user's first day of week, so it spans at least the current month.
    			Calendar calNow = Calendar.getInstance();
    	    	int iFirstDayOfWeek = (int)App.getPrefLong(context, "firstDayOfWeek");
    			Calendar calFirstDay = WidgetMonthView.getFirstDayInView(calNow, iFirstDayOfWeek);
    			Calendar calLastDay = WidgetMonthView.getLastDayInView(calNow, iFirstDayOfWeek);
    			// The cache is rebuilt only when the database is already open; otherwise the
    			// broadcasts still go out.
    			App.DB.buildInternalTable(calFirstDay.getTimeInMillis(), calLastDay.getTimeInMillis());
    		}
    		
    		// Update the large widget
            Intent updateWidgetLarge = new Intent();
            // Setting an explicit class makes each broadcast reach only that one provider.
            updateWidgetLarge.setClass(context, com.zaldanix.clusbsync.WidgetTodayLarge.class);
            updateWidgetLarge.setAction(ACTION_REFRESH);
        	context.sendBroadcast(updateWidgetLarge);        			

    		// Update the small widget
            Intent updateWidgetSmall = new Intent();
            updateWidgetSmall.setClass(context, com.zaldanix.clusbsync.WidgetTodaySmall.class);
            updateWidgetSmall.setAction(ACTION_REFRESH);
        	context.sendBroadcast(updateWidgetSmall);
        	
            Intent updateWidgetMonth = new Intent();
            updateWidgetMonth.setClass(context, com.zaldanix.clusbsync.WidgetMonthView.class);
            updateWidgetMonth.setAction(ACTION_REFRESH);
        	context.sendBroadcast(updateWidgetMonth);
        }
        catch(Exception e) { Log.e(TAG, "updateWidgets()", e); };
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	// Acts only when at least one instance is placed, so a provider with no widgets schedules
    	// no alarm.
    	if(appWidgetIds != null) {
	    	if(appWidgetIds.length >= 1) {
	    		// Settings are loaded before scheduling because scheduleNextUpdate reads
	    		// m_lUpdateInterval.
	    		m_lLastUpdated = 0;		// Force an update on the next refresh
	    		loadSettings(context);
	    		
	    		scheduleNextUpdate(context);
	            Log.d(TAG, "onUpdate()");
	    	}
    	}
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	// The base class turns the standard widget broadcasts into onUpdate and related callbacks;
    	// the REFRESH check below covers the custom action.
    	super.onReceive(context, intent);
    	
        final String action = intent.getAction();
        if (action.equals(ACTION_REFRESH)) {
        	ComponentName cn = new ComponentName(context, WidgetTodaySmall.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // getAppWidgetIds returns this provider's placed instances; an empty array makes
            // onUpdate do nothing.
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(cn));
        }
        Log.logIntent(intent, "WidgetTodaySmall.onReceive()");
    }
    
    public static String getDateString(Context context, Record.Event event) {
    	// Reuses the time-range formatter and, when Record.m_bShowDate is set, puts the event's
    	// relative date and a colon in front.
    	String sDateString = WidgetTodaySmall.getDateString(context, event.lStartTime, event.lEndTime, event.bAllday);
    	if(Record.m_bShowDate)
    		sDateString = event.sRelativeDate + ": " + sDateString;
    
    	return sDateString;
    }
    
    /**
     * Builds "start - end" text; a timed event within one day gives "<time> - <time>", a timed
     * event over several days gives "<date>, <time> - <date>, <time>", a one-day all-day event
     * gives the all_day string and a longer all-day event "<date> - <date>".
     */
    public static String getDateString(Context context, long lStartTime, long lEndTime, boolean bAllDay) {
    	String sDateString = "", sStart = "", sEnd = "";
    	
		ClxSimpleDateFormat mediumDate = ClxSimpleDateFormat.getMediumDateFormat(context);
    	ClxSimpleDateFormat time = ClxSimpleDateFormat.getTimeFormat(context);
    	
    	boolean bSameDay = EventViewInfo.isOnSameDay(lStartTime, lEndTime);
    	// A zero or negative time leaves its side empty, and the " - " separator is added only
    	// when both sides are present.
    	if(lStartTime > 0) {
    		Date dateStart = new Date(lStartTime);
    		// This condition is the same as !bSameDay || bAllDay used for the end date: the date
    		// is dropped only for a timed event within one day.
    		if(!(bSameDay && !bAllDay))
    			sStart = mediumDate.format(dateStart);		// If not the same day always show the date
    		if(!bAllDay) {
	    		if(sStart.length() > 0)
	    			sStart += ", ";
	    		sStart += time.format(dateStart);
    		}
    	}
    	
    	if(lEndTime > 0) {
    		Date dateEnd = new Date(lEndTime);
    		if(!bSameDay || bAllDay)
    			sEnd = mediumDate.format(dateEnd);			// If not the same day always show the date
    		if(!bAllDay) {
	    		if(sEnd.length() > 0)
	    			sEnd += ", ";
	    		sEnd += time.format(dateEnd);
    		}
    	}
    		
    	// A one-day all-day event replaces the whole text, so its start and end dates are built
    	// and then discarded.
    	if(bSameDay && bAllDay)
    		sDateString = context.getString(R.string.all_day);
    	else {
	    	sDateString = sStart;
	    	if(lStartTime > 0 && lEndTime > 0)
	    		sDateString += " - ";
	    	sDateString += sEnd;
    	}

    	return sDateString;
    }
    
    // Refresh the events list - if more than 30 minutes old
    public static void refreshList(Context context) {
    	long lTime = Calendar.getInstance().getTimeInMillis();
    	
    	try {
	    	// 30 * 60 * 1000 = 1,800,000 ms; within that window the cached list is reused and only
	    	// the rotation advances.
	    	if(lTime > m_lLastUpdated + (30 * 60 * 1000)) {
	    		if(App.initialize(context)) {
	    			// Rollover runs before the fetch so the list reflects tasks that were just
	    			// rolled over.
	    			TasksListActivity.autoRolloverTasks(context);
	    		
	    			// The stored today category filter is passed to getTodayList, with "*" used
	    			// when none is stored.
	    			String sTodayCategory = App.getPrefStr("todayCategory", "*");
	    			
	    			boolean bEvents = false, bTasks = false, bContacts = false;
	    			int iMaxNumberOfEvents = WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_ALL_EVENTS_TODAY;			
	    			// Maps the content option to three include flags; option 4 and any unknown
	    			// value include all three kinds.
	    			switch((int)m_lScrollContentOptions) {
	    	    		case WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_EVENTS: bEvents = true; bTasks = false; bContacts = false; break;
	    	    		case WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_TASKS: bEvents = false; bTasks = true; bContacts = false; break;
	    	    		case WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_CONTACTS: bEvents = false; bTasks = false; bContacts = true;break;
	    	    		case WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_EVENTS_TASKS: bEvents = true; bTasks = true; bContacts = false; break;
	    	    		case WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_EVENTS_TASKS_CONTACTS:
	    	    		default: bEvents = true; bTasks = true; bContacts = true; break;
	    			}
	    				
	    			// Get the list of items in today's date range
	    			todayItems = Record.getTodayList(context, false, true, sTodayCategory, bEvents, bTasks, bContacts);
	    			// A null result becomes an empty list, so buildUpdate shows the "no events"
	    			// message instead of returning early.
	    			if(todayItems == null)
	    				todayItems = new ArrayList<Record>();
	    			
		    		bUpdateDay = true;
		    		m_lLastUpdated = lTime;

		    		// Trim the number of events to display in the list not to exceed the user preferences
		    		if(bEvents && (m_lScrollEventOptions != WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_ALL_EVENTS_TODAY)) {
		    			switch((int)m_lScrollEventOptions) {
		    				case WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_NEXT_1_EVENT_TODAY: iMaxNumberOfEvents = 1; break;
		    				case WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_NEXT_2_EVENTS_TODAY: iMaxNumberOfEvents = 2; break;
		    				case WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_NEXT_3_EVENTS_TODAY: iMaxNumberOfEvents = 3; break;
		    				default: iMaxNumberOfEvents = 0;
		    			}
						
		    			// Only events are counted, so tasks and contacts stay; with the "next 2"
		    			// option and events E1, E2, E3, only E3 is removed.
		    			int iEventCount = 0;
		    			// Records are collected first and removed after the loop, because removing
		    			// inside a for-each over the same list throws
		    			// ConcurrentModificationException.
		    			ArrayList<Record> removeRecord = new ArrayList<Record>();
		    			for(Record record : todayItems) {
		    				if(!(record instanceof Record.Event))
		    					continue;
		    				iEventCount++;
		    				if(iEventCount > iMaxNumberOfEvents)
		    					removeRecord.add(record);
		    			}
		    			
		    			for(Record record : removeRecord)
		    				todayItems.remove(record);
		    		}
		    		
		    		// Get the category colors to show in the widget
					m_hashCategoryInfo = App.DB.getCategoryListMap(0, true, true);

					// Get the priority display
					m_lPriorityStyle = CL_Tables.Tasks.getPriorityStyle();
	    		}
	    	}
	    		
	    	// With encryption on and the database closed or its encryption not valid, the list is
	    	// emptied and stamped, so no rebuild is tried until the window passes or onUpdate
	    	// resets it; an open database is closed.
	    	if(ClSqlDatabase.useEncryption(context) && (App.DB == null || !DejaLink.isEncryptionValid())) {
		    	todayItems = new ArrayList<Record>();
		    	bUpdateDay = true;
		    	m_lLastUpdated = lTime;
	    		if(App.DB != null)
	    			App.closeDatabase();
	    	}
    	}
    	catch(Exception e) {
    		Log.e(TAG, "refreshList()", e);
    	}
    }

    
    /**
     * Load the widget settings
     * @param context
     */
    protected static void loadSettings(Context context) {
    	// Get the widget display settings
		if(App.initialize(context) && App.DB != null) {
			// Options are read from the app database's preferences, not from the per-widget
			// SharedPreferences; if initialization fails or the database is null, the previous
			// static values remain.
			m_lUpdateInterval = App.DB.getPrefLong(WidgetTodaySmallPrefs.PREF_SCROLL_SPEED, WidgetTodaySmallPrefs.SCROLL_SPEED_DEFAULT);
			m_lScrollEventOptions = App.DB.getPrefLong(WidgetTodaySmallPrefs.PREF_SCROLL_EVENT_OPTIONS, WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_DEFAULT);
			m_lScrollContentOptions = App.DB.getPrefLong(WidgetTodaySmallPrefs.PREF_SCROLL_CONTENT_OPTIONS, WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_DEFAULT);
		}
    }
    
    //-------------------------------------------------------------------
    /*
     * =====================================================================
     * SCHEDULING
     * =====================================================================
     */
    //-------------------------------------------------------------------
    static PendingIntent sender = null;
    /**
     * Both handles are kept so UpdateService can cancel the pending alarm once no widget instances
     * remain.
     */
    static AlarmManager alarms = null;
    private static void scheduleNextUpdate(Context context) {
        // On API 19 and later set() may be batched and delivered late, so setExact keeps the
        // rotation on time; older releases use plain set.
        if(App.GetSdkVersion() >= 19) {
            scheduleNextUpdate19(context);    	
        }
        else {
            scheduleNextUpdateOld(context);
        }
    }

    private static void scheduleNextUpdate19(Context context) {
    	try {
	        alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	
	        Intent intents = new Intent(context,UpdateService.class);
	        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
	        // a new alarm replaces the pending one instead of adding another.
	        sender = PendingIntent.getService(context, 0, intents, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	
	        // ELAPSED_REALTIME counts from boot, so clock changes do not shift it, and it does not
	        // wake the device; an alarm that falls due while asleep fires on the next wake.
	        alarms.setExact(AlarmManager.ELAPSED_REALTIME,
	                        SystemClock.elapsedRealtime() + m_lUpdateInterval, sender);
    	}
    	catch(Exception e) { Log.e(TAG, "scheduleNextUpdate19()", e); };
    }
    
    /**
     * Same scheduling as scheduleNextUpdate19, but with set(), which the system may deliver late.
     */
    private static void scheduleNextUpdateOld(Context context) {
    	try {
    	    alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            
    	    Intent intents = new Intent(context, UpdateService.class);
            sender = PendingIntent.getService(context, 0, intents, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            alarms.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + m_lUpdateInterval,
                    sender);
            
            Log.d(TAG, "Setting refresh for " + m_lUpdateInterval + " milliseconds");
    	} catch(Exception e) { Log.e(TAG, "scheduleNextUpdateOld()", e); };
    }
    
    //-------------------------------------------------------------------
    /*
     * =====================================================================
     * NESTED CLASS : UPDATE SERVICE
     * =====================================================================
     */
    //-------------------------------------------------------------------
    public static class UpdateService extends IntentService {
        public UpdateService() {
            // IntentService handles each intent on one worker thread, one at a time; the string
            // names that thread.
            super("AppWidget$UpdateService");
        }
        
        public void onCreate() {
            super.onCreate();
        }

        /**
         * Runs on each alarm: cancels the pending alarm when no instances exist, pushes one
         * RemoteViews to every instance of this provider, then sets the next alarm.
         */
        @Override
        public void onHandleIntent(Intent intent) {
            ComponentName thisWidget = new ComponentName(this, WidgetTodaySmall.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            try {
	            int[] appWidgetIds;
                appWidgetIds = manager.getAppWidgetIds(thisWidget);
                if(appWidgetIds.length < 1) {
					if(alarms != null)
		            	alarms.cancel(sender);
		        }
	            	
	            manager.updateAppWidget(thisWidget, buildUpdate(this));
	            
	            // Schedule the next update
	            scheduleNextUpdate(this);
            }
            catch (Exception e) {
            	Log.e(TAG, "onHandleIntent()", e);
            }
        }
        
        /**
         * Builds the widget view for the current tick: the date panel on the left and one rotating
         * record on the right; on an exception it returns whatever views were built so far, or
         * null.
         */
        private RemoteViews buildUpdate(Context context) {
        	RemoteViews updateViews = null;
        	
            try {
            	// Runs first so the list, its flags and the category map are current before any
            	// view is filled.
            	refreshList(context);
            	
            	updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_today_small);
            
            	// The date strings are initialized lazily the first time they are found null.
            	if(Record.m_sDayOfWeek == null)
            		Record.initialize();
            	
                if(Record.m_sDayOfWeek != null && Record.m_sDayOfWeek.length() > 0) {
	                updateViews.setTextViewText(R.id.text_dayofweek, Record.m_sDayOfWeek);
		            updateViews.setTextViewText(R.id.text_day, Record.m_sDay);
		            updateViews.setTextViewText(R.id.text_yearmonth, Record.m_sYearMonth);
                }
                
				if(App.useNewInterface(this))
					updateViews.setInt(R.id.LayoutLeft, "setBackgroundResource", R.drawable.widget_background_left_newinterface);
                
        		// todayItems is null only if refreshList has never assigned it, for example when
        		// App.initialize fails; then only the date panel is filled.
        		if(todayItems == null)
        			return updateViews;

        		if(bUpdateDay) {
        			bUpdateDay = false;
	                updateViews.setOnClickPendingIntent(R.id.LayoutLeft,
	                		PendingIntent.getActivity(context, 0, TodayListActivity.getLaunchIntent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	                // The type icon is hidden when the list is empty; the empty branch below also
	                // makes it invisible on every tick.
	                if(todayItems.size() < 1)
	                	updateViews.setViewVisibility(R.id.type_image, View.GONE);
	                else
	                	updateViews.setViewVisibility(R.id.type_image, View.VISIBLE);
            	}
                if(todayItems.size() < 1) {
                	// Display message if no events to display
                	if(ClSqlDatabase.useEncryption(context) && (App.DB == null))
                		updateViews.setTextViewText(R.id.text_name, context.getString(R.string.database_is_locked));
                	else
                		updateViews.setTextViewText(R.id.text_name, context.getString(R.string.msg_no_events));
                	updateViews.setTextViewText(R.id.text_line2, "");
                	updateViews.setTextViewText(R.id.text_line3, "");
                	updateViews.setViewVisibility(R.id.imageViewCategoryLines, View.INVISIBLE);
                	updateViews.setViewVisibility(R.id.image_alarm, View.GONE);
                	updateViews.setViewVisibility(R.id.type_image, View.INVISIBLE);
                	updateViews.setViewVisibility(R.id.picture_image, View.GONE);
                	updateViews.setViewVisibility(R.id.image_map, View.GONE);
                }
                else {
                	updateViews.setViewVisibility(R.id.imageViewCategoryLines, View.VISIBLE);
	                // The counter keeps counting across rebuilds, so after the list shrinks the
	                // modulo still gives a valid index.
	                int iIndex = m_iCounter % todayItems.size();
	                Intent contentIntent = null;
	                Intent typeIntent = null;
	                Uri uri = null;
	                Record record = todayItems.get(iIndex);
	                int iDrawable = 0; 
	                String sLocation = "", sLine2 = "", sLine3 = "";
	                boolean bAlarmed = false;
	                boolean bHasLocation = false;
	                // The picture is hidden by default; only a contact with a picture shows it
	                // again.
	                updateViews.setViewVisibility(R.id.picture_image, View.GONE);
	                // Record type 3 is a task, 1 is a contact, anything else is shown as an event
	                if(record.getType() == 3) {
    	                // The user has clicked on a task, so show the task view activity for that item
	                	contentIntent = new Intent(this, TaskViewActivity.class);
	                    contentIntent.putExtra("extraHomeButton", true);
    					typeIntent = TasksListActivity.getLaunchIntent(context);
    					uri = CL_Tables.Tasks.CONTENT_URI;
	                    iDrawable = record.getIcon(context);
	                    sLine2 = ((Record.Task)record).sStatus;
	                    // Location and priority are joined with ", " and a dangling separator is
	                    // cut, so an empty location and priority "High" give ", High" and then
	                    // "High".
	                    sLine3 = record.sLocation + ", ";
		                if(m_lPriorityStyle == 2)
		                	sLine3 += (((Record.Task)record).sPriority != null ? ((Record.Task)record).sPriority : "");
		                else
		                	sLine3 += (CL_Tables.Tasks.priorityToString(this, ((Record.Task)record).iPriority));
		                // Only one end is trimmed, so when both parts are empty ", " becomes an
		                // empty string.
		                if(sLine3.startsWith(", ")) sLine3 = sLine3.substring(2);
		                else if(sLine3.endsWith(", ")) sLine3 = sLine3.substring(0, sLine3.length() - 2);
                    }
                    else if(record.getType() != 1) {
                        contentIntent = new Intent(this, EventViewActivity.class);
	                    contentIntent.putExtra("extraHomeButton", true);
	                    typeIntent = new Intent(context, EventsWeekViewActivity.class);
	                    uri = CL_Tables.Events.CONTENT_URI;
	                    iDrawable = record.getIcon(context);
	                    sLine2 = WidgetTodaySmall.getDateString(context, (Record.Event)record);
	                    sLine3 = record.sLocation;
	                    bAlarmed = ((Record.Event)record).bAlarmed;
                    }
                    else {
                    	contentIntent = new Intent(this, ContactViewActivity.class);
                    	typeIntent = new Intent(context, ContactsListActivity.class);
	                    uri = CL_Tables.Events.CONTENT_URI;
	                    iDrawable = record.getIcon(context);
	                    if(((Record.Contact)record).picture != null) {
	                    	BitmapDrawable bd = (BitmapDrawable)((Record.Contact)record).picture;
	                    	updateViews.setImageViewBitmap(R.id.picture_image, bd.getBitmap());
	                    	updateViews.setViewVisibility(R.id.picture_image, View.VISIBLE);
	                    }
	                    sLine2 = ((Record.Contact)record).sCompany;
	                    // Phone and email are joined the same way as for tasks; with no phone the
	                    // leading ", " is trimmed off.
	                    sLine3 = (((Record.Contact)record).sPhone != null ? ((Record.Contact)record).sPhone : "") + ", ";
	                    if(((Record.Contact)record).sEmail != null)
	                    	sLine3 += ((Record.Contact)record).sEmail;
	                    if(sLine3.startsWith(", ")) sLine3 = sLine3.substring(2);
		                else if(sLine3.endsWith(", ")) sLine3 = sLine3.substring(0, sLine3.length() - 2);
                    }
               	
	                // Determine if we need to show a MAP icon
	                if(record.sLocation != null && record.sLocation.length() > 0) {
	                	sLocation = record.sLocation;
	                	bHasLocation = true;
	                }
                
	            	// The content URI with the record id appended tells the view activity which
	            	// record to open.
	            	contentIntent.setData(ContentUris.withAppendedId(uri, record.m_lID));
	            	contentIntent.setAction(Intent.ACTION_VIEW);            	
	                // The right panel is bound again on every tick, so a tap opens the record
	                // shown at that moment.
	                updateViews.setOnClickPendingIntent(R.id.LayoutRight,
	                		PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

	                updateViews.setOnClickPendingIntent(R.id.type_image,
	                		PendingIntent.getActivity(context, 0, typeIntent, PendingIntent.FLAG_MUTABLE));
	                
	                // A drawable of 0 leaves whatever icon the type view already holds.
	                if(iDrawable > 0) {
	                	updateViews.setImageViewResource(R.id.type_image, iDrawable);
	                }

	                // Null texts are replaced with "" before they reach the views.
	                if(sLine2 == null)
	                	sLine2 = "";
                    if(sLine3 == null)
	                	sLine3 = "";

	                updateViews.setTextViewText(R.id.text_name, record.sName);
	                updateViews.setTextViewText(R.id.text_line2, sLine2);
	                updateViews.setTextViewText(R.id.text_line3, sLine3 + " ");
	                updateViews.setTextViewText(R.id.text_line2_right, "");
	                	
	                if(bAlarmed)
	                	updateViews.setViewVisibility(R.id.image_alarm, View.VISIBLE);
	                else
	                	updateViews.setViewVisibility(R.id.image_alarm, View.GONE);
	                
	                if(bHasLocation) {
	                	updateViews.setViewVisibility(R.id.image_map, View.VISIBLE);
		                updateViews.setOnClickPendingIntent(R.id.image_map,
		                		PendingIntent.getActivity(context, 0, App.getMapIntent(context, sLocation), PendingIntent.FLAG_IMMUTABLE));
	                }
	                else
	                	updateViews.setViewVisibility(R.id.image_map, View.GONE);
	                
	                // Draw the category lines
	        		DisplayMetrics metrics = App.getDisplayMetrics(this);
	               	// Bounds of 12 by 22 dp are converted to pixels, so at density 2.0 the bitmap
	               	// is 24 by 44 px.
	               	CategoryLineDrawable drawable = new CategoryLineDrawable();
	                drawable.setBounds(0, 0, (int)(metrics.density * 12), (int)(metrics.density * 22));

	                
	                // Loop through each category and make a line for it
	    			String [] asCategories = CL_Tables.listToArray(CL_Tables.Categories.getNormalizedCategoryList(record.sCategory), ";");
	    			if(asCategories != null && asCategories.length > 0) {
		    			for(String sCategory : asCategories) {
		    				if(m_hashCategoryInfo.containsKey(sCategory.toUpperCase()))
		    					drawable.addColor(m_hashCategoryInfo.get(sCategory.toUpperCase()).m_iColor);
		    			}
	    			}
	    			else {
	    				// A record with no categories gets the single colour stored under the
	    				// empty-string key.
	    				drawable.addColor(m_hashCategoryInfo.get("").m_iColor);
	    			}
	    	
	                updateViews.setImageViewBitmap(R.id.imageViewCategoryLines, Utility.drawableToBitmap(drawable));
	                
	                // The counter advances only after a full draw, so the next alarm shows the
	                // following item; an exception before this line leaves the same index for the
	                // next tick.
	                m_iCounter++;
                }}
            	catch(Exception e) {
            		Log.e(TAG, "buildUpdate()", e);
            	}

                return updateViews;
        }
    }
    
    /**
     * Per-widget options kept in one private SharedPreferences file, with each widget's values
     * stored under keys suffixed with its id.
     */
    public static class WidgetTodaySmallPrefs {
    	
    	public static final String PREF_NAME = "com.zaldanix.clusbsync.WidgetConfigureTodaySmall";    	
 		public static final String PREF_SCROLL_CONTENT_OPTIONS = "scrollContentOptions";
		public static final String PREF_SCROLL_EVENT_OPTIONS = "scrollEventOptions";
		public static final String PREF_SCROLL_SPEED = "scrollSpeed";
		
		// Fields
		public int ScrollEventOptions = SCROLL_EVENT_OPTION_DEFAULT;
		/**
		 * Instance fields carry one widget's choices between loadSettings and saveSettings.
		 */
		public int ScrollContentOptions = SCROLL_CONTENT_OPTION_DEFAULT;
		public long ScrollSpeed = SCROLL_SPEED_DEFAULT;
		
		// Controls
		public static final int SCROLL_EVENT_OPTION_DEFAULT = WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_ALL_EVENTS_TODAY;		    			
		/**
		 * Event limit codes: 0 to 2 keep the next 1 to 3 events today, 3 keeps them all and is the
		 * default.
		 */
		public static final int SCROLL_EVENT_OPTION_NEXT_1_EVENT_TODAY = 0;
		public static final int SCROLL_EVENT_OPTION_NEXT_2_EVENTS_TODAY = 1;
		public static final int SCROLL_EVENT_OPTION_NEXT_3_EVENTS_TODAY = 2;
		public static final int SCROLL_EVENT_OPTION_ALL_EVENTS_TODAY = 3;
    	
		public static final int SCROLL_CONTENT_OPTION_DEFAULT = WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_EVENTS_TASKS_CONTACTS;
    	/**
    	 * Content codes select which record kinds refreshList fetches; 4, all three kinds, is the
    	 * default.
    	 */
    	public static final int SCROLL_CONTENT_OPTION_EVENTS = 0;
    	public static final int SCROLL_CONTENT_OPTION_TASKS = 1;
    	public static final int SCROLL_CONTENT_OPTION_CONTACTS = 2;
    	public static final int SCROLL_CONTENT_OPTION_EVENTS_TASKS = 3;
    	public static final int SCROLL_CONTENT_OPTION_EVENTS_TASKS_CONTACTS = 4;
		
		/**
		 * Default rotation interval in ms, used when no scroll speed preference is stored.
		 */
		public static final long SCROLL_SPEED_DEFAULT = 5000;

    	/**
    	 * Loads a widget's settings
    	 */
		public static WidgetTodaySmallPrefs loadSettings(Context c, long lWidgetID) {
			// Returns null for a null context or a widget id of 0; otherwise each option falls
			// back to its default when its key is absent.
			WidgetTodaySmallPrefs settings = null;
			
			if(c == null || lWidgetID == 0)
				return null;
			
			SharedPreferences sp = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			settings = new WidgetTodaySmallPrefs();
			settings.ScrollEventOptions = sp.getInt(getPrefKey(PREF_SCROLL_EVENT_OPTIONS, lWidgetID), SCROLL_EVENT_OPTION_DEFAULT);
			settings.ScrollContentOptions = sp.getInt(getPrefKey(PREF_SCROLL_CONTENT_OPTIONS, lWidgetID), SCROLL_CONTENT_OPTION_DEFAULT);
			
			return settings;
		}
		
		/**
		 * Save the user preference settings
		 */
		public static void saveSettings(Context c, WidgetTodaySmallPrefs options, long lWidgetID) {
    		// Saving is skipped for the same null context and zero id cases for which loading
    		// returns null.
    		if(c == null || lWidgetID == 0)
    			return;

    		SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);	// Save in preferences
    		SharedPreferences.Editor editor = sharedPref.edit();
    		editor.putInt(getPrefKey(PREF_SCROLL_EVENT_OPTIONS, lWidgetID), options.ScrollEventOptions);
    		editor.putInt(getPrefKey(PREF_SCROLL_CONTENT_OPTIONS, lWidgetID), options.ScrollContentOptions);
    		// commit writes to disk synchronously on the calling thread and returns whether it
    		// succeeded.
    		editor.commit();
		}
		
		/**
		 * Returns the key for the widget
		 */
		public static String getPrefKey(String sKey, long lWidgetID) {
			// For example, getPrefKey("scrollEventOptions", 42) returns "scrollEventOptions_42".
			return sKey + "_" + lWidgetID;
		}
    }

}
