/*
 * Shows mission records as a list, filtered by privacy settings and by text typed into the list,
 * and opens a record for viewing, adding or editing. On a tablet the record opens in an embedded
 * pane; otherwise it opens in MissionsEditActivityPlanPlus through startActivityForResult, and
 * onActivityResult refreshes the list afterwards. The flow runs onCreate, then App.initialize,
 * then initializeView, then setupCursorAndListView, which calls buildCursor and wires up
 * MissionCursorAdapter and MissionViewBinder. runQuery stores the typed filter in mUserFilterStr,
 * and each later buildCursor call reads it back, so the filter also applies to refreshes and
 * text-to-speech reads.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MissionsListActivityPlanPlus extends BaseListActivity implements FilterQueryProvider
{
    private static final String TAG = "MissionsListActivityPlanPlus";
    /**
     * The order here defines the cursor columns, so the FIELD_* indices below must match it; for
     * example, FIELD_PRIVATE = 3 reads "private".
     */
    protected final static String[] MISSION_FIELDS = new String[] {"_id", "name", "modifiedHH", "private"};
    protected final static int FIELD_ID          = 0;
    protected final static int FIELD_NAME        = 1;
    protected final static int FIELD_MODIFIED_HH = 2;
    protected final static int FIELD_PRIVATE     = 3;
    /**
     * Static, so it outlives the activity; it is reset to -1 in onCreate and onDestroy and set to
     * the tapped row just before the phone-mode edit activity is launched.
     */
    public static int                  m_iCursorPosition   = -1;
    /**
     * Copied from Missions.Instance after each query in buildCursor; it stays null until the first
     * query succeeds.
     */
    public static ClSqlDatabase.QueryInfo m_cLastQueryInfo    = null;

    /**
     * Null until runQuery first runs; after that every buildCursor call applies the last typed
     * constraint.
     */
    private String mUserFilterStr = null;
    private String mSortStr       = null;

    protected MissionViewBinder m_cMissionViewBinder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_iCursorPosition = -1;
        // The embedded edit activity is created before any view is built, so later tablet-pane
        // calls have a target.
        if(isTabletMode())
            createTabletModeActivities();

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        // Defaults the intent data to the mission content URI when the launcher supplied none.
        if (intent.getData() == null) 
            intent.setData(Missions.CONTENT_URI);

        if(App.initialize(this) == false)
        {
            // If this failed because the database is encrypted we still need to continue on so we can
            // display the dialog to enter the encryption password and only close if the password doesn't verify
            if(ClSqlDatabase.useEncryption(getContext()))
            {
                // The view must exist before the password dialog is shown; the base context-menu
                // id is left unset on this path.
                initializeView();
                verifyEncryptionPassword();
            }
            else
            {
                finish();
                Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
                DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
            }
            return;
        }

        m_iContextMenuID = R.menu.planning_list_context;

        initializeView();
    }

    protected void initializeView()
    {
        super.initializeView();

        setContentView(R.layout.base_list);

        // Add our title bar
        TitleBarHelper.addTitleBar(MissionsListActivityPlanPlus.this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), MissionsListActivityPlanPlus.this, TitleBarHelper.APPLICATION_PLANPLUS_MISSIONS);

        if(!isTabletMode())
        {
            View v = findViewById(R.id.LinearLayoutRight);
            v.setVisibility(View.GONE); // Hide the right pane when not in tablet mode
        }

        setupListItemContextMenu();

        // Setup the fast scroller
        getListView().setFastScrollEnabled(true);

        // Register the context menu for the individual list items
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));

        // This runs last because it needs the content view, the list view and the context-menu
        // registration set up above.
        setupCursorAndListView();
    }

    /**
     * Called through the adapter's filter (registered in setupCursorAndListView) with the user's
     * typed text; it keeps the text for buildCursor and hands the new cursor to the activity's
     * managed-cursor lifecycle.
     */
    public Cursor runQuery(CharSequence constraint)
    {
        mUserFilterStr = constraint.toString();

        Cursor c = buildCursor();
        if (c != null)
            startManagingCursor(c);
        
        return c;
    }    

    @Override
    protected void onResume() 
    {
        super.onResume();
        
        // The database is null when initialization failed, for example while the encryption
        // password is still unverified, so the last-screen preference is not written then.
        if(App.DB == null)
            return;

        App.setPrefStr("lastScreen", MissionsListActivityPlanPlus.class.getName());
    }    

    public boolean onOptionsItemSelected(MenuItem item) 
    {
        return onMenuItem(item.getItemId());
    }

    /**
     * Shows the selected record, either in the tablet pane or in the edit activity.
     */
    @Override
    protected boolean onView(int position, long id)
    {
        boolean bAllow = super.onView(position, id);
        if(bAllow)
        {
            if(isTabletMode())
                showTabletViewRecord(id);
            else
            {                
                // Remembers the row so the static position can be read while the edit activity is
                // open.
                m_iCursorPosition = position;
            
    	        Uri uri = ContentUris.withAppendedId(Missions.CONTENT_URI, id);        
    	        Intent intent = new Intent(MissionsListActivityPlanPlus.this, MissionsEditActivityPlanPlus.class);
    	        intent.setData(uri);
    	        intent.setAction(Intent.ACTION_EDIT);
    
    	        // Request codes ACTIVITY_VIEWRECORD (view), ACTIVITY_EDITRECORD (edit) and ACTIVITY_ADDRECORD (insert) are matched in
    	        // onActivityResult.
    	        startActivityForResult(intent, ACTIVITY_VIEWRECORD);
            }
        }
        return bAllow;
    }

    /**
     * Starts adding a new record, either in the tablet pane or in the edit activity.
     */
    @Override
    protected void onAdd()
    {
        // In tablet mode, id 0 asks the pane for a new, empty record instead of an existing one.
        super.onAdd();

        if(isTabletMode())
            showTabletEditRecord(0);
        else
        {
    	    Intent intent = new Intent(MissionsListActivityPlanPlus.this, MissionsEditActivityPlanPlus.class);        
    	    intent.setAction(Intent.ACTION_INSERT);
    	    startActivityForResult(intent, ACTIVITY_ADDRECORD);
        }
    }    

    @Override
    protected void onDelete(long id)
    {
        super.onDelete(id);

        String strName = "";
        Cursor c = null;

        // The name is used only for the confirmation text; if the record is missing it stays "".
        c = Missions.Instance.getRecord(id);
        if(c != null)
        {
            if(c.moveToFirst())
                strName = c.getString(FIELD_NAME);
            c.close();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Delete);
        builder.setMessage(Utility.getString(getString(R.string.confirm_delete_item), strName));
        builder.setNegativeButton(R.string.No, null);

        // The anonymous listener can capture only a final local, so the id is copied here.
        final long descriptionId = id;
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                SimpleCursorAdapter adapter = ((SimpleCursorAdapter)getListAdapter());
                Cursor cursor = adapter.getCursor();
                Missions.Instance.deleteRecord(descriptionId);
                // The existing cursor is requeried instead of replaced, so the adapter keeps the
                // same cursor object.
                cursor.requery();
                adapter.notifyDataSetChanged();

                if(isTabletMode())
                {
                    // View the first non-private record if it exists
                    m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
                    showTabletViewRecord(m_lViewRecordId);
                }

                // 1010 is the same record type that getRecordType returns.
                onUserDeletedRecord(1010, descriptionId);
            }
        });                

        builder.show();
    }

    @Override
    protected boolean onEdit(int position, long id, Bundle extras)
    {
        boolean bAllow = super.onEdit(position, id, extras);
        if(bAllow)
        {
            if(isTabletMode())
            {
                // An id of 0 keeps the record already shown in the pane, and editing happens only
                // when some record is selected.
                if(id != 0)
                    m_lViewRecordId = id;
                
                if(m_lViewRecordId != 0)
                    showTabletEditRecord(m_lViewRecordId, extras);
            }
            else
            {
    	        Uri uri = ContentUris.withAppendedId(Missions.CONTENT_URI, id);
            
    	        Intent intent = new Intent(MissionsListActivityPlanPlus.this, MissionsEditActivityPlanPlus.class);
    	        intent.setData(uri);
    	        intent.setAction(Intent.ACTION_EDIT);
    	        if(extras != null)
    	            intent.putExtras(extras);
    	        startActivityForResult(intent, ACTIVITY_EDITRECORD);
            }
        }
        return bAllow;
    }

    /**
     * Show the menu options.
     */
    @Override
    protected void onOptions()
    {
        super.onOptions();
        
        // When alternate context items exist, a separate options screen opens; otherwise the left
        // pane's context menu opens.
        if(m_arrayAlternateContextItems != null)
            startActivity(new Intent(getContext(), OptionsListActivity.class));
        else
            openContextMenu(findViewById(R.id.LinearLayoutLeft));
    }

    /**
     * Redraw the list causing a requery.
     * @param bMakeNew - If true make a new cursor otherwise just requery.
     */
    protected void refreshList(boolean bMakeNew)
    {
        SimpleCursorAdapter adapter = ((SimpleCursorAdapter)getListAdapter());

        try
        {
            Cursor c = getCursor();
            // A new cursor is built when one is requested or when none exists, and the old cursor
            // is closed first; otherwise the current cursor is just requeried.
            if(bMakeNew == true || c == null)
            {
                if(c != null)
                    c.close();
                
                c = buildCursor();
                if(c != null)
                    adapter.changeCursor(c);
            }
            else
                c.requery();
        }
        catch(Exception err)
        {
            // Any failure, including a failed requery, falls back to closing the current cursor
            // and building a fresh one.
            Log.e(TAG, "refreshList()", err);
            
            Cursor c = getCursor();
            if(c != null)
                c.close();

            c = buildCursor();
            if(c != null)
                adapter.changeCursor(c);
        }
    }

    /**
     * Build a cursor of all missions sorted by sort order and name.
     * @return The cursor, or null if the database is not available.
     */
    protected Cursor buildCursor()
    {        
        mSortStr = "sortOrder ASC, name COLLATE LOCALIZED ASC";        

        // Private rows are normally hidden per m_bHidePrivate, but with masking on and a non-empty
        // filter they are included. For example, hide=true, mask=true and filter "ab" gives
        // bHidePrivate=false.
        boolean bHidePrivate = m_bHidePrivate;
        if(m_bMaskPrivate && mUserFilterStr != null && mUserFilterStr.length() > 0)
            bHidePrivate = false;

        Cursor cursor = null;
        if(App.DB != null)
        {
            cursor = Missions.Instance.getRecords(MISSION_FIELDS, bHidePrivate, mUserFilterStr, mSortStr);
            m_cLastQueryInfo = Missions.Instance.m_cLastQueryInfo;
        }

        // The tablet pane picks a default record only when none is selected yet; this moves the
        // new cursor's position.
        if(isTabletMode() && m_lViewRecordId == 0 && cursor != null)
            m_lViewRecordId = this.getFirstNonPrivateRecordId(cursor);

        if(m_cMissionViewBinder != null)
            m_cMissionViewBinder.resetHeaders();
        
        return cursor;
    }

    protected boolean isPrivate(int iPosition)
    {
        boolean bPrivate = false;
        Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
        if(cursor != null)
        {
            // This moves the adapter's own cursor, and it returns false for a missing cursor or an
            // out-of-range position.
            if(cursor.moveToPosition(iPosition))
                bPrivate = (cursor.getLong(FIELD_PRIVATE) == 1);
        }
        return bPrivate;
    }
    
    protected long getFirstNonPrivateRecordId()
    {
        return getFirstNonPrivateRecordId(((SimpleCursorAdapter)getListAdapter()).getCursor());        
    }

    /**
     * Scans from the first row past private rows. Flags [1,1,0] return the third row's id. Flags
     * [1,1] fail moveToNext, leaving the cursor after the last row, so it returns 0. An empty
     * cursor also returns 0.
     */
    protected long getFirstNonPrivateRecordId(Cursor cursor)
    {
        long lFirst = 0;

        if(cursor.moveToFirst())
        {
            while(cursor.getInt(FIELD_PRIVATE) == 1)
            {
                if(!cursor.moveToNext())
                    break;
            }

            if(!cursor.isAfterLast())
                lFirst = cursor.getLong(FIELD_ID);
        }
        return lFirst;
    }

    protected void setupCursorAndListView() 
    {
        try
        {
            Cursor cursor = null;
            
            if(App.DB != null)
            {
                cursor = buildCursor();
                
                // The tablet pane is shown here only when no tablet activity exists yet.
                if(isTabletMode() && m_cTabletActivity == null)
                    showTabletViewRecord(m_lViewRecordId);
            }
            
            // The cursor may be null when the database is unavailable; the adapter then shows an
            // empty list until a cursor is supplied.
            SimpleCursorAdapter adapter = new MissionCursorAdapter(this,
                                               R.layout.mission_row, 
                                               cursor,                                             
                                               new String[] {"name", "modifiedHH", "private"},
                                               new int[] {R.id.textViewName, R.id.textViewDate, R.id.imageViewPrivate});

            m_cMissionViewBinder = new MissionViewBinder(getContext());
            adapter.setViewBinder(m_cMissionViewBinder);
            // Makes typed text reach runQuery, which rebuilds the cursor with the filter.
            adapter.setFilterQueryProvider(this); // Used for incremental filtering

            setListAdapter(adapter);

            setupRightLeftSwipeListener();

            // Typing on the list starts a local search instead of being ignored.
            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        }
        catch(Exception err)
        {
            // Errors are only logged, so the list can be left without an adapter.
            Log.e(TAG, "setupCursorAndListView()", err);
        }
    }    

    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent dataIntent)
    {
        super.onActivityResult(iRequestCode, iResultCode, dataIntent);

        switch(iRequestCode)
        {
            case ACTIVITY_VIEWRECORD:
            case ACTIVITY_EDITRECORD:
            {
                // A view or edit can change the name or modified value, so the list is redrawn
                // without requerying.
                m_cMissionViewBinder.resetHeaders();
                notifyDataSetChanged();
                break;
            }

            case ACTIVITY_ADDRECORD:
            {
                m_cMissionViewBinder.resetHeaders();
                // A new row appears only after a requery, so an add refreshes the cursor before
                // notifying.
                Cursor c = getCursor();
                if(c != null)
                    c.requery();
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        m_iCursorPosition = -1;
    }

    @Override
    protected String getContextMenuSelectionName()
    {
        Cursor c = getCursor();
        String strName = "";
        
        // m_iContextRecordPosition comes from the context-menu selection; with masking on, a
        // private row's name is replaced by asterisks.
        if(m_iContextRecordPosition >= 0 && c != null && c.moveToPosition(m_iContextRecordPosition))
        {
            strName = c.getString(FIELD_NAME);
            if(m_bMaskPrivate && c.getInt(FIELD_PRIVATE) == 1)
                strName = "*****";
        }
        
        return strName;
    }

    @Override
    protected java.util.ArrayList<String> getTTSForList(int iStartPosition, int iEntryCount)
    {
        // Returns null when there is no database, but an empty list when the query yields no
        // cursor.
        if(App.DB == null)
            return null;

        java.util.ArrayList<String> arrayTTSEntries = new java.util.ArrayList<String>();

        // A fresh cursor with the same filter and sort keeps positions aligned with the list.
        // Start 5 and count 3 on six rows read only position 5, because moveToNext then fails.
        Cursor c = buildCursor();
        if(c != null)
        {
            boolean bMove = c.moveToPosition(iStartPosition);
            while(bMove && iEntryCount > 0)
            {
                String strName = c.getString(FIELD_NAME);
                String strTTS = getTTSForEntry(getContext(), strName);
                arrayTTSEntries.add(strTTS);
                
                bMove = c.moveToNext();
                iEntryCount--;
            }
            
            c.close();
        }
        
        return arrayTTSEntries;
    }    

    @Override
    protected String getNote(long id)
    {
        String strNote = null;

        if(App.DB != null)
        {
            Cursor c = Missions.Instance.getRecord(id);
            if(c != null)
            {
                // Reads column 4 of the single-record cursor from getRecord, not a column of
                // MISSION_FIELDS.
                if(c.moveToFirst())
                    strNote = c.getString(4);
                c.close();
            }
        }

        return strNote;
    }    

    /**
     * Handles only the modified and private columns; returning false for other columns leaves the
     * name to SimpleCursorAdapter's default text binding.
     */
    protected class MissionViewBinder implements SimpleCursorAdapter.ViewBinder
    {
        private ClxSimpleDateFormat m_dtFmtDate = null; // Medium date format
        private ClxSimpleDateFormat m_dtFmtTime = null; // Time format
        
        MissionViewBinder(Context context)
        {
            m_dtFmtDate = ClxSimpleDateFormat.getMediumDateFormat(context);
            m_dtFmtTime = ClxSimpleDateFormat.getTimeFormat(context);
        }

        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            boolean bHandled = true;
            switch(columnIndex)
            {            
                default:
                    bHandled = false;
                    break;
                
                case FIELD_MODIFIED_HH:
                {
                    // The same long value is formatted twice, as a medium date and as a time,
                    // joined by a space.
                    long lHH = cursor.getLong(columnIndex);
                    StringBuilder sbTimestamp = new StringBuilder();
                    sbTimestamp.append(m_dtFmtDate.format(lHH));
                    sbTimestamp.append(" ");
                    sbTimestamp.append(m_dtFmtTime.format(lHH));
                    
                    ((TextView)view).setText(sbTimestamp.toString());
                    break;
                }
                
                case FIELD_PRIVATE:
                {
                    final long lPrivate = cursor.getLong(columnIndex);
                    ((ImageView)view).setImageResource((lPrivate == 0?R.drawable.lock_open:R.drawable.lock_locked_red));
                    break;
                }
            }
            
            return bHandled;
        }
        
        protected void resetHeaders()
        {
        }
    }

    /**
     * Applies the text styles and app fonts once per created row view, and tags each bound view
     * with its cursor position.
     */
    protected class MissionCursorAdapter extends SimpleCursorAdapter
    {
        protected int m_iStyle = 0;
        protected int m_iStyleSmall = 0;
        protected GestureDetector m_gestureDetector = null;
        protected int m_iPosition = -1;
        protected DisplayMetrics m_dm = null;

        public MissionCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
        {
            super(context, layout, c, from, to);
            // Display metrics are captured once when the adapter is constructed.
            m_dm = App.getDisplayMetrics(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = super.newView(context, cursor, parent);
            ((TextView)view.findViewById(R.id.textViewName)).setTextAppearance(getContext(), getStyle());
            ((TextView)view.findViewById(R.id.textViewDate)).setTextAppearance(getContext(), getStyleSmall());
            BaseActivity.updateAllFonts((ViewGroup)view);
            return view;
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor)
        {
            super.bindView(view, context, cursor);

            // The tag records which cursor row the recycled view currently shows, since bindView
            // reuses views for different rows.
            view.setTag(Integer.valueOf(cursor.getPosition()));
        }
    }

    protected void createTabletModeActivities()
    {
        m_cEditActivity = new MissionsEditActivityPlanPlus(); 
        // Registers the newly created edit activity with the tablet-mode setup.
        updateTabletModeActivities();
    }

    public static Intent getLaunchIntent(Context context)
    {
        return new Intent(context, MissionsListActivityPlanPlus.class);
    }

    /**
     * Returns the TTS string for a mission.
     * @param strMissionDescription - The mission name.
     * @return The mission name, or an empty string if it is null.
     */
    public final static String getTTSForEntry(Context context, String strMissionDescription)
    {
        String strResult = "";
        // A null name yields "" so callers never add null to the speech list.
        if(strMissionDescription == null)
            return strResult;
        else
            strResult = strMissionDescription;
        return strResult;
    }

    @Override
    protected int getRecordType()
    {
        return 1010;
    }

    @Override
    protected int getMenuId()
    {
        return R.menu.mainmenu;
    }

    @Override
    protected int getEditLayoutId()
    {
        return R.layout.mission_edit;
    }

    @Override
    protected int getViewLayoutId()
    {
        // Viewing and editing share the mission_edit layout.
        return R.layout.mission_edit;
    }

    @Override
    protected int getVoiceCommandAppID()
    {
        return VoiceCommand.APP_DEJAMEMOS;
    }

}
