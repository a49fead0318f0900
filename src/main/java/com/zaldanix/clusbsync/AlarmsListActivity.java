package com.zaldanix.clusbsync;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlarmsListActivity extends BaseListActivity
{
	private static final String TAG = "AlarmsListActivity";
	
	// GUI variables
	private Button mDismissAll_Button = null;                       // Dismiss all calendar item alarms
    private Button mSnoozeAll_Button = null;                        // Snooze all calendar item alarms
    private ListView mListView = null;                              // This is our list of calendar items
    
    private boolean mAllItems = true;                               // We are currently doing all items only
    
    private Spinner mSnoozePopUpMenu = null;                        // Snooze times popup
    private ArrayAdapter<String> mSnoozeAdapter;                    // List of snooze times that fill our popup
    
    // This is list of items user can see in snooze times combo box
    // The two list have one to one correspondence and need to be synchronized
    private ArrayList<String> mSnoozeStrings = null;                // Snooze text string to popup
    private ArrayList<Integer> mSnoozeTimes = null;                 // actual number of minutes associated with snooze times string

    // The type of records we are processing. 
    // This will be 2 for calendar, 3 for tasks
    protected int RECORD_TYPE = 2;

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Assigned ahead of super.onCreate so the value is already in place while the base class
        // runs its own onCreate.
        m_bDBRequired = false;
        super.onCreate(savedInstanceState);
        
		// Initialize combo box strings
        mSnoozeStrings = new ArrayList<String>();
        // mSnoozeStrings and mSnoozeTimes are filled in pairs, so index i of one always matches
        // index i of the other. The spinner position is used directly as an index into
        // mSnoozeTimes.
        mSnoozeTimes = new ArrayList<Integer>();
		
	    // Set default values
	    mSnoozeStrings.add(Utility.getDuration(this, 5));
	    // Values are in minutes. setDefaultSnooze falls back to index 4, so inserting or removing
	    // entries ahead of 45 changes that default.
	    mSnoozeTimes.add(5);
	    mSnoozeStrings.add(Utility.getDuration(this, 10));
	    mSnoozeTimes.add(10);
	    mSnoozeStrings.add(Utility.getDuration(this, 15));
	    mSnoozeTimes.add(15);
	    mSnoozeStrings.add(Utility.getDuration(this, 30));
	    mSnoozeTimes.add(30);
	    mSnoozeStrings.add(Utility.getDuration(this, 45));
	    mSnoozeTimes.add(45);
	    mSnoozeStrings.add(Utility.getDuration(this, 60));
	    mSnoozeTimes.add(60);
	    mSnoozeStrings.add(Utility.getDuration(this, 120));
	    mSnoozeTimes.add(120);
	    mSnoozeStrings.add(Utility.getDuration(this, 180));
	    mSnoozeTimes.add(180);
	    mSnoozeStrings.add(Utility.getDuration(this, 720));
	    mSnoozeTimes.add(720);
	    mSnoozeStrings.add(Utility.getDuration(this, 1440));
	    mSnoozeTimes.add(1440);
	    mSnoozeStrings.add(Utility.getDuration(this, 2880));
	    mSnoozeTimes.add(2880);
	    mSnoozeStrings.add(Utility.getDuration(this, 10080));
	    mSnoozeTimes.add(10080);
	    
	    // Set up this activities layout...
	    mSnoozeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSnoozeStrings);
	    mSnoozeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	   
	    // Set before initializeView so the context menu ID is in place when the layout is
	    // registered for it.
	    m_iContextMenuID = R.menu.alarm_list_context;
	    
	    initializeView();
    }
    
    /**
     * initializeView
     *
     * Initialize the views
     */
    @Override
    protected void initializeView()
    {
    	super.initializeView();
        
        setContentView(R.layout.alarm_list_view);
        
        // RECORD_TYPE has to be final before onCreate runs, because the title bar is chosen here
        // and never rebuilt.
        if(RECORD_TYPE==3)
            TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_ALARM_LIST_TASKS);
        else
            TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_ALARM_LIST);
        
        registerForContextMenu(findViewById(R.id.LinearLayoutMain));
        
        // Get the buttons and assign listeners
        mSnoozeAll_Button = (Button) findViewById(R.id.alarm_list_snooze);  
        mDismissAll_Button = (Button) findViewById(R.id.alarm_list_dismiss);  
        mSnoozePopUpMenu = (Spinner) findViewById(R.id.alarm_list_snooze_time_spinner); 
        
        mSnoozeAll_Button.setOnClickListener(new OnSnoozeAllListener());
        mDismissAll_Button.setOnClickListener(new OnDismissAllListener());
        
		mSnoozePopUpMenu.setAdapter(mSnoozeAdapter);  
		mSnoozePopUpMenu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
	        @Override
	        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
	                long arg3)
	        {
                // Save the last used snooze value when the user changes it
	        	if(App.DB!=null)
	        		App.setPrefLong("snoozeLastValue", (long) mSnoozeTimes.get(arg2));
	        }
	        
	        @Override
	        public void onNothingSelected(AdapterView<?> arg0)
	        {
	        }
        }); 
        
        // Get a handle of our list view so we can keep track of selected items      
        mListView = getListView();
	}
    
    /**
     * buildCursor()
     * 
     * @return A new cursor for the alarms
     */
    protected Cursor buildCursor() 
    { 
        // Selects only alarms of this activity's record type that are already due. For example, an
        // alarm at 10:00 is listed when the screen opens at 10:05.
        String sSelection = "recordType=?" + " AND " +
                            "alarmTime" + " <= ?";
                            
        String sSelectionArgs[] = {Integer.toString(RECORD_TYPE), Long.toString(System.currentTimeMillis())};
               
        return App.AlarmDB.getAlarms(AlarmDatabase.AlarmEntry.FIELDS_ALL, sSelection, sSelectionArgs, null);
    }
    
    /**
     * onResume
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        
    	Cursor cCursor = null;
        ClxSimpleDateFormat dateTimeFormat = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());

        // Make sure that our predefined snooze value is the default selection
        setDefaultSnooze();
        
        // Initializes the app lazily. If AlarmDB is still null afterwards, the cursor stays null
        // and the adapter gets no data.
        if(App.AlarmDB==null)
            App.initialize(getContext());
        
        if(App.AlarmDB != null)
        {
            // Query our table to get a handle on the cursor
            cCursor = buildCursor();
        }
        
        // The debug dump moves the cursor position before it is handed to the adapter. COL_NAME
        // and COL_ALARM_TIME are logged as the text and the time.
        if(cCursor!=null && Log.isEnabled())
    	{
        	boolean bContinue = cCursor.moveToFirst();
        	while(bContinue)
        	{
    			Log.d(TAG, "Alarm: " + cCursor.getString(AlarmDatabase.AlarmEntry.COL_NAME) + " [" + dateTimeFormat.format(cCursor.getLong(AlarmDatabase.AlarmEntry.COL_ALARM_TIME)) + "]" );
    			bContinue = cCursor.moveToNext();
        	}
    	}
        
        // Formats the alarm time column and masks private text. Returning false hands every other
        // column to the default binding.
        final class AlarmsViewBinder implements SimpleCursorAdapter.ViewBinder 
        {  
            String mAlarmStr;
            Date   mAndroidDate;
            private DateFormat mAlarmDateFormat = null;
            private ClxSimpleDateFormat mAlarmTimeFormat = null;
            
            public AlarmsViewBinder() 
            {
                mAlarmDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);      
                mAlarmTimeFormat = ClxSimpleDateFormat.getTimeFormat(getApplicationContext());
            }
            
            @Override  
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) 
            {  
                TextView tv = (TextView)view; 
                
                /**
                 * Update the view data using the alarm object
                 */
                if(columnIndex==AlarmDatabase.AlarmEntry.COL_ALARM_TIME)
                {
                    // A nonzero value in COL_START_TIME is shown instead of the alarm time. A value of
                    // 0 falls back to the bound column.
                    long lLocalDateStarted = cursor.getLong(AlarmDatabase.AlarmEntry.COL_START_TIME);
                    
                    if(lLocalDateStarted==0)
                        lLocalDateStarted = cursor.getLong(columnIndex);
                    
                    mAndroidDate = new Date(lLocalDateStarted);
                    mAlarmStr = mAlarmDateFormat.format(mAndroidDate) + ", " + mAlarmTimeFormat.format(mAndroidDate);
                    tv.setText(mAlarmStr);
                    return true;
                }
 
				// Use the isPrivate field to mask private records
                if (((view instanceof TextView) && (m_bMaskPrivate || m_bHidePrivate)) && (cursor.getLong(AlarmDatabase.AlarmEntry.COL_PRIVATE) == 1))
                {
                    String sText = cursor.getString(columnIndex);
                    if(sText!=null && sText.length()>0)
                    {
	                    tv.setText("*****");
	                    return true;
                    }
                }
                
                return false;		// Let the data binder do the normal binding
            }  
        };
        
        // Create an array to specify the fields we want to display in the list
        String[] from = new String[] {"name", "alarmTime", "location"}; 

        // Create an array to specify the views the fields are bound to
        int[] to = new int[] {R.id.alarm_row_subject, R.id.alarm_row_start_date, R.id.alarm_row_location};

        // Now create a simple cursor adapter and set it to display
        SimpleCursorAdapter cCursorAdapter = new SimpleCursorAdapter(this, R.layout.alarm_row, cCursor, from, to);
        
        cCursorAdapter.setViewBinder(new AlarmsViewBinder());
        setListAdapter(cCursorAdapter); 
        
        // Get the list view and set the text filter
        ListView mListView = getListView();
        mListView.setTextFilterEnabled(true); 
        
        // Closes the screen once no due alarms remain. A null cursor does not close it, and the
        // code after finish still runs.
        if(cCursor!=null && cCursor.getCount()==0)
        {
            Log.d(TAG, "No alarms left, closing screen");
        	finish();
        }
        
        // Recomputes the next alarm from now, after this screen has read the due ones.
        if(App.AlarmDB!=null)
            App.AlarmDB.setNextAlarm(System.currentTimeMillis());
    }
    
    /**
     * onView
     */
    @Override
    protected boolean onView(int position, long id)
    {
        boolean bResult = super.onView(position, id);
        
        // The viewer is only opened when the base onView accepted the click.
        if(bResult)
        {
            // Query the data for the selected row, and get the internal calendar event id and task id
            Cursor cData = App.AlarmDB.getAlarmByID(id);
            // If the alarm row is not found, both IDs stay 0 and that ID is appended to the URI.
            long lTaskID = 0;
            long lEventID = 0;
            if(cData!=null)
            {
                if(cData.moveToFirst())
                {
                    // COL_PARENTID and COL_PARENTID2 are read as the task ID and the internal event ID. Only the
                    // one matching RECORD_TYPE is used.
                    lTaskID = cData.getLong(AlarmDatabase.AlarmEntry.COL_PARENTID);
                    lEventID = cData.getLong(AlarmDatabase.AlarmEntry.COL_PARENTID2);
                }
                
                cData.close();
            }
            
            // Build the intent to view the selected record based on the task or internal calendar event ID
            if(RECORD_TYPE==2)
            {
                // Build the intent to view the event for the selected alarm
                Intent cIntent = new Intent(this, EventViewActivity.class);
                cIntent.setData(Uri.withAppendedPath(CL_Tables.InternalEvents.CONTENT_URI, Long.toString(lEventID)));
                cIntent.setAction(Intent.ACTION_VIEW);
                startActivity(cIntent);
            }
            else
            {
                // Build the intent to view the task for the selected alarm
                Intent cIntent = new Intent(this, TaskViewActivity.class);
                cIntent.setData(Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(lTaskID)));
                cIntent.setAction(Intent.ACTION_VIEW);
                startActivity(cIntent);
            }
        }
     
        return bResult;
    }
    
    /**
     * Call this when the user presses the snooze all
     */
    protected void snoozeAlarms()
    {
        int iSnooze = mSnoozePopUpMenu.getSelectedItemPosition();
        // Nothing selected (-1) falls back to the first entry, 5 minutes.
        if (iSnooze < 0)
            iSnooze = 0;

        // Snooze all events by the snooze value we got from combo box
        processAllAlarms((mSnoozeTimes.get(iSnooze)) * 60 * 1000L);
    }

    /**
     * Call this when the user presses the dismiss all
     */
    protected void dismissAlarms()
    {
        // -1 is the dismiss marker that processAllAlarms and snoozeAlarm test for.
        processAllAlarms(-1);
    }
    
    /**
     * processAllAlarms
     * 
     * Process all the displayed alarms in our list based on timeMillis. 
     * If timeMillis is -1, then the alarms will be dismissed.  
     * Otherwise the alarms will be snoozed by the number of milliseconds specified by timeMillis. 
     * 
     * @param timeMillis -1 to dismiss the alarms or the snooze duration in milliseconds
     */
    protected void processAllAlarms(long timeMillis)
    {
        // Stays 0 when dismissing. When snoozing 10 minutes at time T, the value is T + 600,000.
        long lSnoozeUntil = 0;
                        
        // If we are not just dismissing (all records), then snooze all objects in our list.
        if(timeMillis!=-1)
            lSnoozeUntil = System.currentTimeMillis()+timeMillis;
            
        // Modify the alarms
        if(mAllItems && mListView!=null)
        {
            // The loop runs whether or not App.DB is open. Without App.DB, no transaction wraps
            // it.
            if(App.DB!=null)
            	App.DB.beginTransaction();
            int iCount = mListView.getCount();

            for(int i=0;i<iCount; i++)
            {
            	// Only rows currently held by the list adapter are processed, meaning the alarms
            	// that were due when the cursor was built or refreshed.
            	long lID = mListView.getItemIdAtPosition(i);
            	
                snoozeAlarm(lID, timeMillis, lSnoozeUntil);
            }
            if(App.DB!=null)
            	App.DB.endTransaction();
        }

        // Clears the shown notification for this record type regardless of how many rows were
        // processed.
        if(RECORD_TYPE==2)
            EventAlarm.dismissNotificationMgr(getContext(), 0);
        else
            TaskAlarm.dismissNotificationMgr(getContext(), 0);
        
        /**
         * Since we dismissed an alarm, clear out the next alarm.
         */
        if(App.DB!=null)
            App.DB.setNextAlarm(0);
        
        // Close the popup alarm notification window
        finish();
    }

    /**
     * Dismiss the specified alarm if lSnoozeMillis is -1, otherwise snooze it.
     * 
     * @param lAlarmId The ID of the alarm to process
     * @param lSnoozeMillis the time in milliseconds to snooze the alarm, or -1 to dismiss it
     * @param lSnoozeUntil The time until which a snoozed task alarm is snoozed
     * @return 0
     */
    protected int snoozeAlarm(final long lAlarmId, final long lSnoozeMillis, final long lSnoozeUntil)
    {
        // Failures are logged and swallowed per alarm, so one bad alarm does not stop the loop
        // over the rest.
        try
        {
            if (RECORD_TYPE == 2)
            {
                if (lSnoozeMillis == -1)
                    App.AlarmDB.dismissEvent(lAlarmId);
                else
                    App.AlarmDB.snoozeEvent(lAlarmId, lSnoozeMillis);
            }
            else
            {
                if (lSnoozeMillis == -1)
                    App.AlarmDB.dismissTask(lAlarmId);
                else
                    App.AlarmDB.snoozeTask(lAlarmId, lSnoozeMillis, lSnoozeUntil);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "dismissAlarm failed", e);
        }

        // Always returns 0; callers get no success or failure from it.
        return 0;
    }
    
    /**
     * Make sure that our predefined snooze value is the default selection.
     * 
     * If the last set snooze value is not in our snooze array, a fixed default item is selected.
     */
    protected void setDefaultSnooze()
    {
        // Set initial selection based on what was saved in preferences
        int iDefaultSnooze = 0;
        // The stored value is in minutes. The default of 0 matches no entry, so the first run
        // selects the fallback.
        if(App.DB!=null)
            iDefaultSnooze = (int)App.getPrefLong("snoozeLastValue", 0);

        // Selected item will be set to last used snooze value
        int iItems = mSnoozeTimes.size();
        for(int i=0; i<iItems; i++)
        {
        	// The Integer is unboxed, so this compares values rather than object identity.
        	if(mSnoozeTimes.get(i)==iDefaultSnooze)
        	{
        		mSnoozePopUpMenu.setSelection(i);
        		return;
        	}
        }

        // The saved snooze value is not in our list, so default to the fifth entry (45 minutes)
        mSnoozePopUpMenu.setSelection(4);
    }
    
    @Override
    protected void refreshList(boolean bCloseFirst)
    {
        try
        {
            // Tries to refresh the existing cursor in place. If that throws, a freshly built
            // cursor is swapped in and the old one is closed after the swap.
            getCursor().requery();
        }
        catch(Exception e)
        {
            Cursor cCursor = getCursor();
            ((SimpleCursorAdapter)getListAdapter()).changeCursor(buildCursor());
            if(cCursor!=null)
                cCursor.close();
        }
        ((SimpleCursorAdapter)getListAdapter()).notifyDataSetChanged();
    }
    
    /**
     * class OnSnoozeAllListener
     * 
     * Listener for when the snooze all button is pressed
     */
    class OnSnoozeAllListener implements View.OnClickListener
    {
        @Override
        public void onClick(View cView)
        {
            snoozeAlarms();
        }
    }

    /**
     * class OnDismissAllListener
     * 
     * Listener for when the dismiss all button is pressed
     */
    class OnDismissAllListener implements View.OnClickListener
    {
        @Override
        public void onClick(View cView)
        {
            dismissAlarms();
        }
    }
    
    /**
     * onCreateOptionsMenu
     * 
     * This activity has no options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu cMenu) 
    {
        // No menu items here
        return false;
    }
    
    /**
     * onOptionsItemSelected
     * 
     * This activity has no options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem cItem)
    {
        return false;
    }
    
    /**
     * onOptions
     * 
     * This is called when we process the options hard button.
     */
    @Override
    protected void onOptions()
    {
        super.onOptions();
        
        // The options button opens the same context menu that initializeView registered on this
        // layout.
        openContextMenu(findViewById(R.id.LinearLayoutMain));
    }
    
	/**
	 * Check whether the record at the given list position is private.
	 */
	@Override
	protected boolean isPrivate(int iPosition)
	{
	    boolean bResult = false;
	    
	    Cursor cData = getCursor();
	    // An out-of-range position or a null cursor is reported as not private.
	    if(cData!=null && cData.moveToPosition(iPosition))
	    {
	        if(cData.getLong(AlarmDatabase.AlarmEntry.COL_PRIVATE)==1)
	            bResult = true;
	    }
	    
	    return bResult;
	}
	
    /**
     * Get the resource ID of the view Layout for this activity.
     * 
     * @return
     */
    @Override
    protected int getViewLayoutId()
    {
        // 0 means no view layout.
        return 0;
    }
    
    /**
     * Get the resource ID of the edit Layout for this activity.
     * 
     * @return
     */
    @Override
    protected int getEditLayoutId()
    {
        // 0 means no edit layout.
        return 0;
    }
}
