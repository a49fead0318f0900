package com.zaldanix.clusbsync;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorTreeAdapter;

import androidx.activity.ComponentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends ComponentActivity implements LocationListener, TitleBarHelper.TitleBar
{
    private int    m_iPermissionCallbackID;
    
    public interface SelectionDlgCallback
    {
        public void onResult(ArrayList<Object> list, boolean[] checkMarks, int iID);
        public void onCancel();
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
	
    private HashMap<Object, Object> m_mapListSelected;
    protected boolean               m_bMultiSelectMode;
    protected int                   m_iMultiSelectOptionAddCategory;
    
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
            	cursor = (Cursor)adapter.getChild(groupPosition, childPosition);
    		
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
            	cursor = (Cursor)adapter.getChild(groupPosition, childPosition);
    		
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
     * Options 2 and 3 both add a category. The option number is kept in
     * m_iMultiSelectOptionAddCategory so onAddCategory can tell them apart. Unknown IDs are
     * ignored.
     */
    protected void onMultiSelectMenuOption(long lMenuID, ArrayList<Object> arrayRecordIds)
    {
    	switch((int)lMenuID)
    	{
    	case 1: // Delete 
    		onMultiSelectDelete(arrayRecordIds);
    		break;
    		
    	case 2: // Add To Category
    		onMultiSelectAddCategory(arrayRecordIds, 2);
    		break;

    	case 3:
    		onMultiSelectAddCategory(arrayRecordIds, 3);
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
     * Title bar ID 6 opens the multi-select menu only in multi-select mode. Otherwise false is
     * returned so the caller handles it.
     */
    @Override
    public boolean onTitleBar(int iID) 
    {
    	switch(iID)
    	{
		case 6:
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
	 * This holds the callbacks for one pending permission request, stored under its request code.
	 */
	private static class PermissionInfo
    {
        public int CallbackID = 0;
        public Runnable   OnSuccess = null;
        public Runnable   OnFailure = null;
    }
    private HashMap<Integer, PermissionInfo> m_hashPermissionCallbacks;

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

}
