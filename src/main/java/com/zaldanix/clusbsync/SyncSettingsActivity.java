/*
 * Lets the user choose a sync connection type, whether device contacts and calendars take part,
 * which device accounts and categories are included, and which paired Bluetooth device to use, and
 * offers per-account deletion of device contacts or events. onCreate reads the device account
 * lists through getAccounts, initializeView builds the widgets and wires their listeners,
 * loadSettings copies stored preferences into the widgets and the account selection arrays, and
 * saveSettings writes them back inside one database transaction. The account arrays, their
 * parallel boolean selection arrays and a default index for each are the state shared by the
 * account dialogs, the category pickers and the save path. Category choices are written to the
 * category rows as soon as the picker returns, not at save time.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Overrides the BaseOptionsActivity hooks initializeView, loadSettings and saveSettings, and each
 * override calls the base version before doing its own work.
 */
public class SyncSettingsActivity extends BaseOptionsActivity
{
	public static final String TAG = "SyncSettingsActivity";

	/**
	 * Each option carries a long id rather than relying on its position: 1 USB, 2 wireless, 3
	 * Wi-Fi, 6 debug socket, 7 Bluetooth, 8 cloud, and 9 the single option added when
	 * App.isPlanPlus is true. The selected id is saved to the "syncType" preference.
	 */
	private SettingsSpinner m_cSpinnerSyncType = null;

	/**
	 * Backed by the "syncAndroidContactsToPC" preference; while ticked it enables the contact
	 * account, category, notes and birthday options through enableContactAccountsOptions.
	 */
	private SettingsCheckBox m_cCheckBoxSyncAndroidContactsToPC = null;
	/**
	 * Backed by the "syncAndroidCalendarToPC" preference; ticking it when the stored value is 0
	 * raises the alarm warning in the shared check listener.
	 */
	private SettingsCheckBox m_cCheckBoxSyncAndroidCalendarToPC = null;

	/**
	 * Opens the general category list; updateCheckboxes disables it as soon as either device sync
	 * box is ticked.
	 */
	private Button m_cButtonCategories = null;
	protected SettingsCheckBox m_checkSyncGroupToCategory = null;
	/**
	 * Hidden unless the "showManualSyncOption" preference is 1; a long press on the content area
	 * toggles that preference and the visibility together.
	 */
	protected SettingsCheckBox m_checkSyncManualMode = null;

	protected SettingsCheckBox m_checkSyncContactNotes = null;
	protected SettingsCheckBox m_checkSyncContactBirthdayAnnivesary = null;
	/**
	 * Items are ClxBluetoothDevice objects rebuilt by addBluetoothDevices whenever the Bluetooth
	 * sync type is applied.
	 */
	protected SettingsSpinner m_cSpinnerBluetooth = null;

	/**
	 * One detail panel per sync type; onSyncTypeChanged makes at most one of them visible and
	 * hides the rest, and it skips any panel missing from the layout.
	 */
	protected LinearLayout m_cLinearLayoutSyncTypeWireless = null;
	protected LinearLayout m_cLinearLayoutSyncTypeWifi = null;
	protected LinearLayout m_cLinearLayoutSyncTypeUsb = null;
	protected LinearLayout m_cLinearLayoutSyncTypeUsbDebugSocket = null;
	protected LinearLayout m_cLinearLayoutSyncTypeBluetooth = null;
	protected LinearLayout m_cLinearLayoutSyncTypeCloud = null;
	protected LinearLayout m_cLinearLayoutSyncTypePlanPlus = null;

	/**
	 * Shared by both device sync checkboxes so that the calendar alarm warning and the refresh
	 * through onSyncAppChanged run for either box.
	 */
	private CompoundButton.OnCheckedChangeListener m_cCheckChangeListener_SyncApp = null;
	/**
	 * Re-entry guard for updateCheckboxes.
	 */
	private boolean m_bInUpdateCheckboxes = false;
	/**
	 * Device accounts that hold contacts; index i here matches index i in
	 * m_bSelectedAccountsContacts and the option id built by AccountsToGenericOption.
	 */
	protected AndroidAccount[] m_accountsContacts = null;
	/**
	 * Device calendars; each entry's m_lID is the calendar id saved to "calendarId" and
	 * "calendarAccountIds".
	 */
	protected AndroidAccount[] m_accountsCalendar = null;
	/**
	 * Loaded lazily with record counts for the delete dialogs, then kept for the life of the
	 * activity; a successful purge sets the chosen entry's count to 0 in place.
	 */
	protected AndroidAccount[] m_accountsContactsWithCounts = null;
	protected AndroidAccount[] m_accountsCalendarWithCounts = null;
	/**
	 * Parallel to m_accountsContacts; getAccounts ticks only the default account, and the account
	 * dialog replaces the whole array with its result.
	 */
	protected boolean[] m_bSelectedAccountsContacts = null;
	protected boolean[] m_bSelectedAccountsCalendar = null;
	/**
	 * Index into the matching account array, or -1 when no default has been found.
	 */
	protected int m_iDefaultAccountIndexContacts = -1;
	protected int m_iDefaultAccountIndexCalendar = -1;

	protected boolean m_bShowMoreSyncOptions = false;
	/**
	 * Icon and display name per account type; AccountsToGenericOption returns null while this is
	 * still null.
	 */
	protected ArrayList<OS20Helper.AccountTypeInfo> m_arrayAccountTypeInfo = null;

	/**
	 * Stored calendar-sync value captured in loadSettings; the check listener compares against it,
	 * not against the box's previous state, to decide between warning and restoring alarm
	 * preferences.
	 */
	protected long m_lCalendarSync = 0;
	/**
	 * Last sync type that was applied; refused spinner choices are reverted to it, and the
	 * debug-mode dialog only appears when a new selection differs from it.
	 */
	protected long m_lLastSyncType = 1L;
	/**
	 * Saved Bluetooth address and name; the name is only used to label a saved device that is not
	 * currently paired.
	 */
	protected String m_sBluetoothDeviceAddress = null;
	protected String m_sBluetoothDeviceName = null;
	/**
	 * Written on the UI thread by the progress cancel callback and read by the deletion worker
	 * thread's progress callback.
	 */
	protected boolean m_bCancelDeleteNative = false;

	/**
	 * Request codes that onActivityResult uses to route the category picker result to the contact
	 * or calendar handler.
	 */
	final static public int ACTIVITY_CONTACT_CATEGORIES = 100;
	final static public int ACTIVITY_CALENDAR_CATEGORIES = 101;
	
	/**
	 * Spinner item for a Bluetooth device; toString supplies the label shown in the spinner, and
	 * the "None" entry has a null Address.
	 */
	protected class ClxBluetoothDevice
	{
		public String Name = null;
		public String Address = null;

		@Override
		public String toString()
		{
			return Name;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A "debugShowMore" value of exactly 1 sets the flag; any other value, including the
		// default 0, clears it.
		if(App.getPrefLong("debugShowMore", 0) == 1)
			m_bShowMoreSyncOptions = true;
		else
			m_bShowMoreSyncOptions = false;

		// Account lists are read only when App.useContact20 is true; otherwise every account array
		// stays null and the account restore and save branches are skipped.
		if(App.useContact20())
    		getAccounts();
	}
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
        // Android requires window features to be requested before setContentView, which is why
        // this precedes the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sync_settings);
		TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 38);

		m_cCheckBoxSyncAndroidContactsToPC = (SettingsCheckBox) findViewById(R.id.CheckBoxSyncAndroidContactsToPC);
		m_cCheckBoxSyncAndroidCalendarToPC = (SettingsCheckBox) findViewById(R.id.CheckBoxSyncAndroidCalendarToPC);

		m_cButtonCategories = (Button) findViewById(R.id.ButtonCategories);
		m_cSpinnerSyncType = (SettingsSpinner) findViewById(R.id.SpinnerSyncType);
		m_cSpinnerBluetooth = (SettingsSpinner) findViewById(R.id.SettingsSpinnerBluetoothSettings);
		m_checkSyncContactNotes = (SettingsCheckBox) findViewById(R.id.CheckBoxSyncContactNotes);
		m_checkSyncContactBirthdayAnnivesary = (SettingsCheckBox) findViewById(R.id.CheckBoxSyncContactBirthdayAnniversary);
		
		m_cLinearLayoutSyncTypeWireless = (LinearLayout) findViewById(R.id.LinearLayoutSyncTypeWireless);
		m_cLinearLayoutSyncTypeWifi = (LinearLayout) findViewById(R.id.LinearLayoutSyncTypeWifi);
		m_cLinearLayoutSyncTypeUsb = (LinearLayout) findViewById(R.id.LinearLayoutSyncTypeUsb);
		m_cLinearLayoutSyncTypeUsbDebugSocket = (LinearLayout) findViewById(R.id.LinearLayoutSyncTypeUsbDebugSocket);
		m_cLinearLayoutSyncTypeBluetooth = (LinearLayout) findViewById(R.id.LinearLayoutSyncTypeBluetooth);
		m_cLinearLayoutSyncTypeCloud = (LinearLayout) findViewById(R.id.LinearLayoutSyncTypeCloud);
		m_cLinearLayoutSyncTypePlanPlus = (LinearLayout) findViewById(R.id.LinearLayoutSyncTypePlanPlus);
		
		m_checkSyncGroupToCategory = (SettingsCheckBox) findViewById(R.id.CheckBoxSyncGroupToCategory);
		// On SDK versions 4 and below the group-to-category option is removed from the layout
		// flow.
		if(App.GetSdkVersion()<=4)
			if(m_checkSyncGroupToCategory!=null)
				m_checkSyncGroupToCategory.setVisibility(View.GONE);

		m_checkSyncManualMode = (SettingsCheckBox) findViewById(R.id.CheckBoxUsbManualSync);
		// With the default preference value 0 the manual sync option and its settings bar start
		// hidden.
		if(App.getPrefLong("showManualSyncOption", 0) == 0)
		{
			if(m_checkSyncManualMode!=null)
			{
				m_checkSyncManualMode.setVisibility(View.GONE);
				findViewById(R.id.SettingsBarManualSync).setVisibility(View.GONE);
			}
		}
		
		// Several rows are looked up and null-checked before wiring, so layouts without them still
		// load.
		if(findViewById(R.id.SettingsClickableContactCategories) != null)
			findViewById(R.id.SettingsClickableContactCategories).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					onContactCategories();
				}
			});

		if(findViewById(R.id.SettingsClickableCalendarCategories) != null)
			findViewById(R.id.SettingsClickableCalendarCategories).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					onCalendarCategories();
				}
			});
		
		// When App.useContact20 is false both account pickers and their divider bars are hidden,
		// the calendar picker included.
		if(App.useContact20() == false)
		{
			findViewById(R.id.SettingsClickableContactAccounts).setVisibility(View.GONE);
			findViewById(R.id.SettingsClickableCalendarAccounts).setVisibility(View.GONE);
			
			if(findViewById(R.id.ViewSettingsBarContactsSync1) != null)
				findViewById(R.id.ViewSettingsBarContactsSync1).setVisibility(View.GONE);
			
			if(findViewById(R.id.ViewSettingsBarContactsSync2) != null)
				findViewById(R.id.ViewSettingsBarContactsSync2).setVisibility(View.GONE);
			
			if(findViewById(R.id.ViewSettingsBarCalendarSync1) != null)
				findViewById(R.id.ViewSettingsBarCalendarSync1).setVisibility(View.GONE);
		}
		
		// Tracks the device sync boxes; every path through this listener ends in onSyncAppChanged
		// so dependent options follow the new state.
		m_cCheckChangeListener_SyncApp = new CompoundButton.OnCheckedChangeListener()
		{
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	        {
	        	// Ticking calendar sync when it is stored as off shows a warning; OK sets native
	        	// alarms on and in-app alarms off, then offers the alarm choice through
	        	// showSyncAlarmsPrompt.
	        	if(m_lCalendarSync == 0 && buttonView == m_cCheckBoxSyncAndroidCalendarToPC.getCheckBox() && isChecked)
	        	{
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.native_calendar_sync_not_recommended);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							App.setPrefLong(getContext(), "ringAlarmInNative", 1);
							App.setPrefLong(getContext(), "calendarAlarmRing", 0);
							
							showSyncAlarmsPrompt();
						}
					});
					builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Unticking here fires this listener again with isChecked false; since
							// m_lCalendarSync is 0 no preference changes, and only
							// onSyncAppChanged runs.
							m_cCheckBoxSyncAndroidCalendarToPC.setChecked(false);
						}
					});
					builder.show();
	        	}
	        	else if(m_lCalendarSync == 1 && buttonView == m_cCheckBoxSyncAndroidCalendarToPC.getCheckBox() && isChecked == false)
	        	{
					// Unticking calendar sync when it is stored as on swaps the two alarm
					// preferences back, so alarms ring in this app instead.
					App.setPrefLong(getContext(), "ringAlarmInNative", 0);
					App.setPrefLong(getContext(), "calendarAlarmRing", 1);
	        	}
	        		
	        	onSyncAppChanged(buttonView);
	        }
	    };
	    
	    m_cCheckBoxSyncAndroidContactsToPC.setOnCheckedChangeListener(m_cCheckChangeListener_SyncApp);
	    m_cCheckBoxSyncAndroidCalendarToPC.setOnCheckedChangeListener(m_cCheckChangeListener_SyncApp);
				    
	    m_cButtonCategories.setOnClickListener(new View.OnClickListener()
	    {
	        public void onClick(View view)
	        {
	        	onCategories();
	        }
	    });

	    // Stays null except when App.isMotorola with SDK 11 or above, or App.isNookHD, holds and
	    // "mtpSyncMode" is 1 or 2, which picks the extra text passed to the USB option; any other
	    // value leaves none.
	    String strMotorolaE4Fix = null;
	    if( ( (App.isMotorola()==true && App.GetSdkVersion() >= 11) || App.isNookHD()==true))
	    {
	    	int iMtpSyncOption = (int) App.getPrefLong("mtpSyncMode", 0);
	    	if(iMtpSyncOption == 1)
	    		strMotorolaE4Fix = SyncSettingsActivity.this.getString(R.string.mtp_sync_mode_on);
	    	else if(iMtpSyncOption == 2)
	    		strMotorolaE4Fix = SyncSettingsActivity.this.getString(R.string.mtp_sync_mode_off);	    		
	    }

	    // PlanPlus builds only offer the PlanPlus sync type
	    if(App.isPlanPlus(getContext()))
	    {
	    	m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_planplus), 9L);
	    	// Hide the sync type selection for PlanPlus
	    	findViewById(R.id.LinearLayoutSyncType).setVisibility(View.GONE);
	    }
	    else
	    {
			// The order of these calls sets the order shown in the spinner; ids are kept stable so
			// saved values still map to the right option.
			m_cSpinnerSyncType.addOption(getString(R.string.sync_type_dejacloud), 8L);
			
			// The USB option is left out when App.isNookHD or App.isChrome is true, so a saved
			// type 1 may have no matching option on those devices.
			if(App.isNookHD() == false && App.isChrome() == false)
		    	m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_usb), null, strMotorolaE4Fix, 1L);
			    
		    m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_wifi), 3L);
		    m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_wireless), 2L);
		    // The debug socket option needs App.isNook to be false or App.isNookHD to be true, and
		    // neither App.isBlackBerry nor App.isChrome.
		    if((App.isNook()==false || App.isNookHD()==true) && App.isBlackBerry(getContext()) == false && App.isChrome() == false)
		    	m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_usb_debug_socket), 6L);
	
			// Bluetooth is offered only when DejaLink reports Bluetooth support for this context.
			if(DejaLink.isBluetoothSupported(getContext()) == true)
				m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_bluetooth), 7L);
	    }

		m_cSpinnerSyncType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Reads the Option object at the chosen position to get its id; a null option is
				// ignored.
				SettingsSpinner.Option option = (SettingsSpinner.Option) m_cSpinnerSyncType.getItemAtPosition(position);
				if(option != null)
				{
					// Refused choices show a message and put the spinner back to m_lLastSyncType
					// without calling onSyncTypeChanged, so the previous panel stays visible.
					if(option.m_id == 6L && App.isDejaConnectSupported() == false)
					{
			        	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		    			builder.setTitle(R.string.app_name);
		    			builder.setMessage(R.string.dejaconnect_not_supported);
		    			builder.setPositiveButton(R.string.ok, null);
		    			builder.show();	    			
	    				m_cSpinnerSyncType.setOption(m_lLastSyncType);
					}
					else if(option.m_id == 1L && App.DB.isEncrypted() == true)
					{
			        	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		    			builder.setTitle(R.string.app_name);
		    			builder.setMessage(R.string.usb_sync_not_supported_if_encrypted);
		    			builder.setPositiveButton(R.string.ok, null);
		    			builder.show();	    			
	    				m_cSpinnerSyncType.setOption(m_lLastSyncType);							
					}
					else
						onSyncTypeChanged(option.m_id);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
		});
		
        // Long press opens Wi-Fi settings only when type 3 is selected; returning false for other
        // types leaves the event unconsumed so normal handling continues.
        m_cSpinnerSyncType.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
        		boolean bHandled = false;
            	long lSyncType = m_cSpinnerSyncType.getSelectedItemLong();
            	if(lSyncType == 3L)
            	{// Open the WiFi settings if user long clicks on the Spinner
            		onWifiSettings();

            		bHandled = true;
            	}

            	return( bHandled );
            }
        });

        // Select which accounts to sync
        if(App.useContact20())
        {
        	// Opens a multi-select dialog of contact accounts whose checked states start from
        	// m_bSelectedAccountsContacts.
        	findViewById(R.id.SettingsClickableContactAccounts).setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View view)
				{
	    			showGenericSelection(AccountsToGenericOption(m_accountsContacts), m_bSelectedAccountsContacts, false, new BaseActivity.SelectionDlgCallback()
	    			{
						@Override
						public void onResult(ArrayList<Object> arrayOptions, boolean[] bChecked, int iFirstSelectedIndex)
						{
							// A null result means the dialog produced no selection, so the current
							// choice and default are kept.
							if(bChecked == null)
								return;
							
							m_bSelectedAccountsContacts = bChecked;
							
							int iSelectedCount = 0;
							int count = m_bSelectedAccountsContacts.length;
							for(int i=0; i<count; i++)
								if(m_bSelectedAccountsContacts[i] == true)
									iSelectedCount++;
							
							// At least one account always stays selected: with three accounts all
							// unticked, the flags [false,false,false] become [true,false,false].
							if(iSelectedCount == 0 && m_bSelectedAccountsContacts.length > 0)
								m_bSelectedAccountsContacts[0] = true;
		
							// Repoints the default when none is set or the default was unticked;
							// for example flags [false,true,false] with default 2 make index 1 the
							// new default.
							if(m_iDefaultAccountIndexContacts < 0 || m_bSelectedAccountsContacts[m_iDefaultAccountIndexContacts] == false)
							{// Default to the first selected account
								for(int i=0; i<count; i++)
								{
									if(m_bSelectedAccountsContacts[i] == true)
									{
										m_iDefaultAccountIndexContacts = i;
										break;
									}
								}
							}
							
							updateAccountButtons();
						}

						@Override
						public void onCancel()
						{
						}
	    			});
				}
	    	});
        }

        if(App.useCalendar20())
        {
        	// Calendar counterpart of the contact account dialog, wired only when
        	// App.useCalendar20 is true.
        	findViewById(R.id.SettingsClickableCalendarAccounts).setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View view)
				{
	    			showGenericSelection(AccountsToGenericOption(m_accountsCalendar), m_bSelectedAccountsCalendar, false, new BaseActivity.SelectionDlgCallback()
	    			{
						@Override
						public void onResult(ArrayList<Object> arrayOptions, boolean[] bChecked, int iFirstSelectedIndex)
						{
							if(bChecked == null)
								return;
							
							// Same rules as the contact dialog: the result replaces the flags, an
							// empty selection falls back to the first calendar, and the default
							// moves to the first selected one.
							m_bSelectedAccountsCalendar = bChecked;
							
							int iSelectedCount = 0;
							int count = m_bSelectedAccountsCalendar.length;
							for(int i=0; i<count; i++)
								if(m_bSelectedAccountsCalendar[i] == true)
									iSelectedCount++;
							
							if(iSelectedCount == 0 && m_bSelectedAccountsCalendar.length > 0)
								m_bSelectedAccountsCalendar[0] = true;
		
							// The bound check skips re-pointing the default when the stored index
							// is past the end of the returned array.
							if(m_iDefaultAccountIndexCalendar < 0 || (m_iDefaultAccountIndexCalendar < m_bSelectedAccountsCalendar.length && m_bSelectedAccountsCalendar[m_iDefaultAccountIndexCalendar] == false))
							{// Default to the first selected account
								for(int i=0; i<count; i++)
								{
									if(m_bSelectedAccountsCalendar[i] == true)
									{
										m_iDefaultAccountIndexCalendar = i;
										break;
									}
								}
							}
							
							updateAccountButtons();
						}

						@Override
						public void onCancel()
						{
						}
	    			});
				}
	    	});
        }

		if(findViewById(R.id.SettingsClickableWirelessSettings) != null)
			findViewById(R.id.SettingsClickableWirelessSettings).setOnClickListener(new View.OnClickListener()
			{				
				public void onClick(View view)
				{
					onWirelessSettings();
				}
			});

		if(findViewById(R.id.SettingsClickableWifiSettings) != null)
			findViewById(R.id.SettingsClickableWifiSettings).setOnClickListener(new View.OnClickListener()
			{				
				public void onClick(View view)
				{
					onWifiSettings();
				}
			});
		
		if(findViewById(R.id.SettingsClickableUsbDebugSocketSettings) != null)
			findViewById(R.id.SettingsClickableUsbDebugSocketSettings).setOnClickListener(new View.OnClickListener()
			{				
				public void onClick(View view)
				{
					onUsbDebugSocketSettings();
				}
			});
		
		// On App.isNookHD devices the debug settings row gets a different label.
		if(App.isNookHD())
			if((SettingsClickable) findViewById(R.id.SettingsClickableUsbDebugSocketSettings) != null)
				((SettingsClickable) findViewById(R.id.SettingsClickableUsbDebugSocketSettings)).setText(getString(R.string.debug_mode_setting_adb));

		if(findViewById(R.id.SettingsClickableCloudSettings) != null)
			findViewById(R.id.SettingsClickableCloudSettings).setOnClickListener(new View.OnClickListener()
			{				
				public void onClick(View view)
				{
					onCloudSettings();
				}
			});

		if(findViewById(R.id.SettingsClickablePlanPlusSyncSettings) != null)
			findViewById(R.id.SettingsClickablePlanPlusSyncSettings).setOnClickListener(new View.OnClickListener()
			{				
				public void onClick(View view)
				{
					onPlanPlusSettings();
				}
			});

		// The wizard row is wired to onPlanPlusWizard but then hidden together with its divider.
		if(findViewById(R.id.SettingsClickablePlanPlusSyncWizard) != null)
		{
			findViewById(R.id.SettingsClickablePlanPlusSyncWizard).setOnClickListener(new View.OnClickListener()
			{				
				public void onClick(View view)
				{
					onPlanPlusWizard();
				}
			});
			
			findViewById(R.id.SettingsClickablePlanPlusSyncWizard).setVisibility(View.GONE);
			findViewById(R.id.dividerSetupWizard).setVisibility(View.GONE);
		}

		// On SDK 5 and above a device store that can't be synced disables its checkbox and forces
		// it unticked.
		if(App.GetSdkVersion() >= 5)
		{
			if(App.isNativeContactsSyncable(getContext()) == false)
			{
				m_cCheckBoxSyncAndroidContactsToPC.setEnabled(false);
				m_cCheckBoxSyncAndroidContactsToPC.setChecked(false);
			}
			
			if(App.isNativeCalendarSyncable(getContext()) == false)
			{
				m_cCheckBoxSyncAndroidCalendarToPC.setEnabled(false);
				m_cCheckBoxSyncAndroidCalendarToPC.setChecked(false);
			}
		}
		
		if(m_checkSyncManualMode != null)
		{
			// Long press on the content area toggles the manual sync row between hidden and shown
			// and persists the choice in "showManualSyncOption"; returning false leaves the press
			// unconsumed.
			findViewById(R.id.LinearLayoutContent).setOnLongClickListener(new View.OnLongClickListener()
			{				
				@Override
				public boolean onLongClick(View v)
				{
					if(App.getPrefLong("showManualSyncOption", 0) == 0)
					{
						m_checkSyncManualMode.setVisibility(View.VISIBLE);
			    		findViewById(R.id.SettingsBarManualSync).setVisibility(View.VISIBLE);
			    		App.setPrefLong("showManualSyncOption", 1);
					}
					else
					{
						m_checkSyncManualMode.setVisibility(View.GONE);
			    		findViewById(R.id.SettingsBarManualSync).setVisibility(View.GONE);
			    		App.setPrefLong("showManualSyncOption", 0);
					}
					
					return(false);
				}
			});
		}

		// Delete rows start the permission check, account selection and confirmation chain in
		// onDeleteNativeContacts and onDeleteNativeCalendar.
		findViewById(R.id.SettingsClickableDeleteNativeContacts).setOnClickListener(new View.OnClickListener()
		{				
			public void onClick(View view)
			{
				onDeleteNativeContacts();
			}
		});

		findViewById(R.id.SettingsClickableDeleteNativeCalendar).setOnClickListener(new View.OnClickListener()
		{				
			public void onClick(View view)
			{
				onDeleteNativeCalendar();
			}
		});
		
		// App.isNook or App.isBlackBerry devices hide the device contact and calendar sections
		// along with their delete rows.
		if(App.isNook() || App.isBlackBerry(getContext()))
		{
			findViewById(R.id.LinearLayoutNativeContacts).setVisibility(View.GONE);
			findViewById(R.id.LinearLayoutNativeCalendar).setVisibility(View.GONE);
			findViewById(R.id.LinearLayoutDeleteNativeContacts).setVisibility(View.GONE);
			findViewById(R.id.LinearLayoutDeleteNativeCalendar).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void loadSettings()
	{
		super.loadSettings();
		// With no database nothing is loaded and the widgets keep their initial states;
		// saveSettings makes the same check.
		if(App.DB == null)
			return;
		
		Log.d(TAG, "loadSettings() START");

		// Recreates this app's own device account, and its calendar when calendar accounts are
		// supported, if either is missing, before any account lists are shown.
		if(DejaLink.isDJOContactAccountSupported() == true || DejaLink.isDJOCalendarAccountSupported() == true)
		{// Check to see if the DejaOffice account exists, if not re-add it.
			if(AccountHelper.getDJOAccount(getContext()) == null)
				AccountHelper.addDefaultAccount(getContext());
			if(DejaLink.isDJOCalendarAccountSupported() == true)
			{
				if(CalendarSync.getDJOCalendarId(getContext()) < 0)
					CalendarSync.createDJOCalendar(getContext());
			}
		}
		
		// Captured before the checkboxes are set so that the check listener already compares
		// against the stored value when setChecked runs.
		m_lCalendarSync = App.getPrefLong("syncAndroidCalendarToPC", 0);
		
		// Defaults differ: contact sync is on when the preference is missing (1), calendar sync is
		// off (0).
		boolean bNativeContactsChecked = App.getPrefLong("syncAndroidContactsToPC", 1) == 1;
		boolean bNativeCalendarsChecked = App.getPrefLong("syncAndroidCalendarToPC", 0) == 1;

		// Missing read and write permission forces the box unticked on load without prompting; the
		// prompt only comes when the user ticks it.
		if(hasPermission(new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS}) == false)
			bNativeContactsChecked = false;
		if(hasPermission(new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR}) == false)
			bNativeCalendarsChecked = false;
		
		m_cCheckBoxSyncAndroidContactsToPC.setChecked(bNativeContactsChecked);
		m_cCheckBoxSyncAndroidCalendarToPC.setChecked(bNativeCalendarsChecked);
		if(m_checkSyncGroupToCategory != null)
			m_checkSyncGroupToCategory.setChecked(App.getPrefLong("syncGroupToCategory", 0) == 1);

		if(m_checkSyncManualMode != null)
			m_checkSyncManualMode.setChecked(App.getPrefLong("manualSync", 0) == 1);
		
		if(m_checkSyncContactNotes != null)
			m_checkSyncContactNotes.setChecked(App.getPrefLong("syncAndroidContactNotes", 1) == 1);

		if(m_checkSyncContactBirthdayAnnivesary != null)
			m_checkSyncContactBirthdayAnnivesary.setChecked(App.getPrefLong("syncBirthdaysAnniversary") == 1);

		// Refreshes dependent options for the loaded check states before the sync type and
		// accounts are restored.
		onSyncCategoriesChanged();
		onSyncAppChanged(null);

		// Defaults to type 8 when no type has been saved.
		long lSyncType = App.getPrefLong("syncType", 8L);
		m_sBluetoothDeviceAddress = App.getPrefStr("bluetoothDeviceAddress", null);
		m_sBluetoothDeviceName = App.getPrefStr("bluetoothDeviceName", null);
		m_cSpinnerSyncType.setOption(lSyncType);
		// Setting m_lLastSyncType before onSyncTypeChanged makes the two equal, so a saved type 6
		// doesn't bring up the debug-mode dialog on every load.
		m_lLastSyncType = lSyncType;
		onSyncTypeChanged(lSyncType);

		// Read in the settings for the accounts
		try
		{
			// Restores contact choices only when accounts were read; the default is stored as
			// "type;name" and the list as such pairs joined by tabs, for example
			// "typeA;nameA\ttypeB;nameB".
			if(App.useContact20() == true && m_accountsContacts != null && m_accountsContacts.length > 0)
			{
				String sDefaultAccount = App.getPrefStr("accountContactDefault", null);
				String sAccountList = App.getPrefStr("accountContactList", null);
				boolean bChecked[] = m_bSelectedAccountsContacts;
				AndroidAccount accounts[] = m_accountsContacts;
				int count = accounts.length;
				String sAccount[] = null;

				// Set the default account if found, if we don't find it leave the one we first picked up
				if(sDefaultAccount != null)
				{
					// Index 0 is the account type and index 1 the name; a stored value without ";"
					// throws here, and the catch below logs it while leaving the selection
					// getAccounts made.
					sAccount = sDefaultAccount.split(";");
					for(int i = 0; i < count; i++)
					{
						if(accounts[i].m_sAccountType != null && accounts[i].m_sAccountType.equals(sAccount[0]) == true 
								&& accounts[i].m_sAccountName != null && accounts[i].m_sAccountName.equals(sAccount[1]) == true)
						{
							m_iDefaultAccountIndexContacts = i;
							break;
						}
					}
				}
				
				// A missing list keeps the default-only selection from getAccounts; a present list
				// first clears every flag so only listed accounts stay ticked.
				if(sAccountList != null)
				{// De-select all then use the list read in to enable the selected ones.
					for(int i = 0; i < count; i++)
						bChecked[i] = false;
					
					sAccount = sAccountList.split("\t");
					for(String sAcct : sAccount)
					{
						// An entry matches only when both type and name are non-null and equal
						// exactly; entries naming accounts no longer on the device are skipped.
						String sAcctType[] = sAcct.split(";");
						for(int i = 0; i < count; i++)
						{
							if(accounts[i].m_sAccountType != null && accounts[i].m_sAccountType.equals(sAcctType[0]) == true 
									&& accounts[i].m_sAccountName != null && accounts[i].m_sAccountName.equals(sAcctType[1]) == true)
								bChecked[i] = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "loadSettings() - Contact accounts", e);
		}
		
		try
		{
			if(App.useCalendar20() == true && m_accountsCalendar != null && m_accountsCalendar.length > 0 && m_bSelectedAccountsCalendar != null)
			{
				// Default calendar comes from the numeric "calendarId" preference, 0 when unset,
				// which matches no calendar unless one has that id.
				String sDefaultAccount = Long.toString( App.getPrefLong("calendarId", 0) );
				String sAccountList = App.getPrefStr("calendarAccountIds", null);
				boolean bChecked[] = m_bSelectedAccountsCalendar;
				AndroidAccount accounts[] = m_accountsCalendar;
				int count = accounts.length;
				String sAccount[] = null;
	
				// Set the default account if found, if we don't find it leave the one we first picked up
				if(sDefaultAccount != null)
				{
					long lID = Long.parseLong(sDefaultAccount);
					for(int i = 0; i < count; i++)
					{
						if(accounts[i].m_lID == lID)
						{
							m_iDefaultAccountIndexCalendar = i;
							break;
						}
					}
				}
				
				if(sAccountList != null)
				{// De-select all then use the list read in to enable the selected ones.
					for(int i = 0; i < count; i++)
						bChecked[i] = false;
					
					// Calendar ids are stored as tab-separated numbers; empty pieces are skipped
					// and a non-numeric piece throws, which the catch logs.
					sAccount = sAccountList.split("\t");
					for(String sAcct : sAccount)
					{
						if(sAcct.length() > 0)
						{
							long lID = Long.parseLong(sAcct);
							for(int i = 0; i < count; i++)
							{
								if(accounts[i].m_lID == lID)
									bChecked[i] = true;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "loadSettings() - Calendar accounts", e);
		}

		// Runs after both account restores so enabled states, account summaries and the two
		// category summaries reflect the restored selections; record type 1 is contacts and 2 is
		// calendar.
		try
		{
	        onSyncContactsChanged();
	        onSyncCalendarChanged();
	        updateAccountButtons();
	        
	        setSelectedCategoriesString(1);
	        setSelectedCategoriesString(2);
		} catch (Exception e)
		{
			Log.e(TAG, "loadSettings() - Account buttons", e);
		}
		Log.d(TAG, "loadSettings() END");
	}
	
	@Override
	protected void saveSettings()
	{
		super.saveSettings();
		if(App.DB == null)
			return;
		
		// Read once and used both for the saved preference and for choosing how stopWifiService is
		// called after the transaction.
		long lSyncType = m_cSpinnerSyncType.getSelectedItemLong();

		// Every preference below is written between beginTransaction and endTransaction, and
		// checkCommitPrefs(true) runs last.
		App.DB.beginTransaction();
		App.setPrefLong("syncAndroidContactsToPC", m_cCheckBoxSyncAndroidContactsToPC.isChecked() ? 1 : 0 );
    	App.setPrefLong("syncAndroidCalendarToPC", m_cCheckBoxSyncAndroidCalendarToPC.isChecked() ? 1 : 0 );
		if(m_checkSyncGroupToCategory != null)
	    	App.setPrefLong("syncGroupToCategory", m_checkSyncGroupToCategory.isChecked() ? 1 : 0 );
		if(m_checkSyncManualMode != null)
	    	App.setPrefLong("manualSync", m_checkSyncManualMode.isChecked() ? 1 : 0 );
		App.setPrefLong("syncType", lSyncType );

		if(m_checkSyncContactNotes != null)
			App.setPrefLong("syncAndroidContactNotes", m_checkSyncContactNotes.isChecked() ? 1 : 0 );
		
		if(m_checkSyncContactBirthdayAnnivesary != null)
			App.setPrefLong("syncBirthdaysAnniversary", m_checkSyncContactBirthdayAnnivesary.isChecked() ? 1 : 0 );

		// Only Bluetooth sync saves a device address; choosing "None" stores a null address, and
		// the device name is not written here.
		if(lSyncType == 7L && m_cSpinnerBluetooth != null)
		{
			ClxBluetoothDevice device = (ClxBluetoothDevice) m_cSpinnerBluetooth.getSelectedItemObject();
			App.setPrefStr("bluetoothDeviceAddress", device.Address );
		}
		
		try
		{
			String sDefaultAccount = null;
			String sAccountList = "";
			// Default is written as "type;name" and the selection as tab-joined pairs; for example
			// flags [true,false,true] save the first and third accounts.
			if(m_accountsContacts != null && m_accountsContacts.length > 0)
			{
				if(m_iDefaultAccountIndexContacts >= 0)
					sDefaultAccount = m_accountsContacts[m_iDefaultAccountIndexContacts].m_sAccountType + ";" + m_accountsContacts[m_iDefaultAccountIndexContacts].m_sAccountName;
	
				int count = m_accountsContacts.length;
				for(int i = 0; i < count; i++)
				{
					if(m_bSelectedAccountsContacts[i] == true)
					{
						if(sAccountList != null && sAccountList.length() > 0)
							sAccountList += "\t";
	
						sAccountList += m_accountsContacts[i].m_sAccountType + ";" + m_accountsContacts[i].m_sAccountName;
					}
				}
	
				App.setPrefStr("accountContactDefault", sDefaultAccount);
				App.setPrefStr("accountContactList", sAccountList);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "saveSettings() - Contact Accounts", e);
		}

		try
		{
			String sDefaultAccount = null;
			String sAccountList = "";
			// With calendars 5, 9 and 12 and flags [false,true,true], the list becomes "9\t12" and
			// "calendarId" becomes 9; an empty list stores 0.
			if(m_accountsCalendar != null && m_accountsCalendar.length > 0 && m_bSelectedAccountsCalendar != null)
			{
				if(m_iDefaultAccountIndexCalendar >= 0)
					sDefaultAccount = Long.toString(m_accountsCalendar[m_iDefaultAccountIndexCalendar].m_lID);
	
				int count = m_accountsCalendar.length;
				if(m_bSelectedAccountsCalendar != null)
				{
					for(int i = 0; i < count; i++)
					{
						if(m_bSelectedAccountsCalendar[i] == true)
						{
							if(sAccountList != null && sAccountList.length() > 0)
								sAccountList += "\t";
	
							sAccountList += Long.toString(m_accountsCalendar[i].m_lID);
						}
					}
				}
				
				// The calendar id holds a single id, the first one in the list
				App.setPrefLong("calendarId", Long.parseLong(sAccountList != null && sAccountList.length() != 0 ? sAccountList.split("\t")[0] : "0"));
				App.setPrefStr("calendarAccountIds", sAccountList);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "saveSettings() - Calendar accounts", e);
		}
		App.DB.endTransaction();

		// Types 3 and 6 call the three-argument stopWifiService with this context; every other
		// type uses the no-argument form.
		if(lSyncType != 3L && lSyncType != 6L)
			DejaLink.stopWifiService();
		else
			DejaLink.stopWifiService(true, getContext(), null);

		App.DB.checkCommitPrefs(true);
	}

	/**
	 * Opens the plain category list with no extras, unlike the account-filtered pickers.
	 */
	protected void onCategories()
	{
		startActivity(new Intent(this, CategoryListActivity.class));
	}
	
	/**
	 * Called on every check change and once from loadSettings with null; the buttonView argument
	 * is not read.
	 */
	protected void onSyncAppChanged(CompoundButton buttonView)
	{
		// Either device sync box being ticked disables the general categories button through
		// updateCheckboxes.
		if(m_cCheckBoxSyncAndroidContactsToPC.isChecked() || m_cCheckBoxSyncAndroidCalendarToPC.isChecked())
			updateCheckboxes(false);
		
        // Contacts first, then calendar; each may show its own permission prompt.
        onSyncContactsChanged();
        onSyncCalendarChanged();
        
        // Only allow Group to Category when Android contacts get synced
        if(m_checkSyncGroupToCategory != null)
        {
	        // Group-to-category follows the contact sync box and is disabled whenever contacts
	        // aren't synced.
	        if(m_cCheckBoxSyncAndroidContactsToPC.isChecked())
	        	m_checkSyncGroupToCategory.setEnabled(true);
	        else
	        	m_checkSyncGroupToCategory.setEnabled(false);
        }
	}
	
	protected void onSyncCategoriesChanged()
	{
		onSyncContactsChanged();
        onSyncCalendarChanged();
	}
	
	/**
	 * Disables the general categories button; the guard flag turns away a nested call while it
	 * runs.
	 */
	protected void updateCheckboxes(boolean bSyncAll)
	{
		if(m_bInUpdateCheckboxes)
			return;
		
		m_bInUpdateCheckboxes = true;
		m_cButtonCategories.setEnabled(false);
		m_bInUpdateCheckboxes = false;		
	}
	
	/**
	 * Maps the sync type id to one visible detail panel; ids outside the handled set hide every
	 * panel.
	 */
	protected void onSyncTypeChanged(long lSyncType)
	{
    	boolean bShowWireless = false;
    	boolean bShowBluetooth = false;
    	boolean bShowWifi = false;
    	boolean bShowUsb = false;
    	boolean bShowUsbDebugSocket = false;
    	boolean bShowCloud = false;
    	boolean bShowPlanPlus = false;
    	final SyncSettingsActivity parent = this;

    	if(lSyncType == 2L)
    		bShowWireless = true;
    	else if(lSyncType == 3L)
    		bShowWifi = true;
    	else if(lSyncType == 1L)
    		bShowUsb = true;
    	else if(lSyncType == 6L)
    	{
    		// For type 6 the detail panel stays hidden when App.isKindleFire is true.
    		bShowUsbDebugSocket = App.isKindleFire() == false;

    		// The debug-mode warning only shows when debugging is off and the type actually
    		// changed; its button starts the system development settings screen by component name.
    		if(App.isDebuggingEnabled(getContext()) == false && m_lLastSyncType != lSyncType)
	    	{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    		builder.setTitle(R.string.app_name);
	    		builder.setMessage(R.string.wizard_dejaconnectsync_step2);
	    		builder.setPositiveButton(R.string.debug_mode_setting, new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface dialog, int which)
	    			{
	    				Intent intent = new Intent(android.content.Intent.ACTION_MAIN);
		    			ComponentName cn = ComponentName.unflattenFromString("com.android.settings/.DevelopmentSettings");
		    			intent.setComponent(cn);
	 	    			parent.startActivity(intent);
	    			}
	    		});
	    		builder.setNegativeButton(R.string.Cancel, null);
	    		builder.show();
	    	}
    	}
    	else if(lSyncType == 7L)
    	{
    		bShowBluetooth = true;

    		// Below SDK 5 the Bluetooth panel stays hidden and the device list is not built.
    		if(App.GetSdkVersion() >= 5)
    			addBluetoothDevices();
    		else
    			bShowBluetooth = false;
    	}
    	else if(lSyncType == 8L)
    		bShowCloud = true;
    	else if(lSyncType == 9L)
    		bShowPlanPlus = true;

    	if(m_cLinearLayoutSyncTypeWireless != null)
    		m_cLinearLayoutSyncTypeWireless.setVisibility(bShowWireless ? View.VISIBLE : View.GONE);
    	if(m_cLinearLayoutSyncTypeWifi != null)
    		m_cLinearLayoutSyncTypeWifi.setVisibility(bShowWifi ? View.VISIBLE : View.GONE);
    	if(m_cLinearLayoutSyncTypeUsb != null)
    		m_cLinearLayoutSyncTypeUsb.setVisibility(bShowUsb ? View.VISIBLE : View.GONE);
    	if(m_cLinearLayoutSyncTypeUsbDebugSocket != null)
    		m_cLinearLayoutSyncTypeUsbDebugSocket.setVisibility(bShowUsbDebugSocket ? View.VISIBLE : View.GONE);
    	if(m_cLinearLayoutSyncTypeBluetooth != null)
    		m_cLinearLayoutSyncTypeBluetooth.setVisibility(bShowBluetooth ? View.VISIBLE : View.GONE);
    	if(m_cLinearLayoutSyncTypeCloud != null)
    		m_cLinearLayoutSyncTypeCloud.setVisibility(bShowCloud ? View.VISIBLE : View.GONE);
    	if(m_cLinearLayoutSyncTypePlanPlus != null)
    		m_cLinearLayoutSyncTypePlanPlus.setVisibility(bShowPlanPlus ? View.VISIBLE : View.GONE);
    	
    	// Recorded last so the debug check above compared against the previous type.
    	m_lLastSyncType = lSyncType;
	}

    /**
     * Ticked without permission asks first, ticked with permission sets default accounts and
     * enables the options, unticked disables them.
     */
    protected void onSyncContactsChanged()
    {
    	if(App.useContact20() == false)
			findViewById(R.id.SettingsClickableContactAccounts).setVisibility(View.GONE);
        else
        {
        	if(m_cCheckBoxSyncAndroidContactsToPC.isChecked() == true && hasPermission(new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS}) == false)
        	{
        		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    			builder.setTitle(R.string.app_name);
    			builder.setMessage(R.string.contact_permission_prompt);
    			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int which)
    				{
    			    	// Granting reruns this method, which now passes the permission check, then
    			    	// reloads the account lists and summaries; denying unticks the box.
    			    	requestPermission(new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS}, 
    			    				new Runnable()
						    		{
										public void run()
										{
											onSyncContactsChanged();
											getAccounts();
									    	updateAccountButtons();
										}
						    		}, 
						    		new Runnable()
						    		{
										public void run()
										{
											m_cCheckBoxSyncAndroidContactsToPC.setChecked(false);
										}
						    		});
    				}
    			});
    			builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int which)
    				{
						m_cCheckBoxSyncAndroidContactsToPC.setChecked(false);
    				}
    			});
    			builder.show();
        	}
        	else if(m_cCheckBoxSyncAndroidContactsToPC.isChecked() == true)
        	{
        		// Called each time contact sync is confirmed on, not just the first time.
        		App.setDefaultAccounts(getContext());
        		enableContactAccountsOptions(true);
        	}
        	else
    			enableContactAccountsOptions(false);
        }
    }
    
    /**
     * Calendar counterpart of onSyncContactsChanged with the calendar permissions and options.
     */
    protected void onSyncCalendarChanged()
    {
        if(App.useCalendar20() == false)
			findViewById(R.id.SettingsClickableCalendarAccounts).setVisibility(View.GONE);
        else
        {
        	if(m_cCheckBoxSyncAndroidCalendarToPC.isChecked() == true && hasPermission(new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR}) == false)
        	{
        		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    			builder.setTitle(R.string.app_name);
    			builder.setMessage(R.string.calendar_permission_prompt);
    			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int which)
    				{
    			    	requestPermission(new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR}, 
    			    				new Runnable()
						    		{
										public void run()
										{
											onSyncCalendarChanged();
											getAccounts();
									    	updateAccountButtons();
										}
						    		}, 
						    		new Runnable()
						    		{
										public void run()
										{
											m_cCheckBoxSyncAndroidCalendarToPC.setChecked(false);
										}
						    		});
    				}
    			});
    			builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int which)
    				{
						m_cCheckBoxSyncAndroidCalendarToPC.setChecked(false);
    				}
    			});
    			builder.show();
        	}
        	else if(m_cCheckBoxSyncAndroidCalendarToPC.isChecked() == true)
        	{
        		App.setDefaultAccounts(getContext());
        		enableCalendarAccountsOptions(true);
        	}
        	else
        		enableCalendarAccountsOptions(false);
        }
    }

	/**
	 * Rebuilds both account lists and resets the selections to defaults only; any exception is
	 * logged and may leave the contact fields set while calendar fields keep older values.
	 */
	protected void getAccounts()
	{
		try
		{
			ContactsSync.checkForPhoneAccount(this);
			
			ArrayList<AndroidAccount> accounts = ContactsSync.getContactAccounts(this, true);
			m_accountsContacts = accounts.toArray(new AndroidAccount[accounts.size()]);	        
	        m_iDefaultAccountIndexContacts = ContactsSync.getDefaultContactAccount(this, accounts);
	        
			accounts = CalendarSync.getCalendarAccounts(this, false);
			m_accountsCalendar = accounts.toArray(new AndroidAccount[accounts.size()]);
			long lDefaultCalendarId = CalendarSync.getDefaultCalendarId(this);
			
        	// Select only the default contact account and the default calendar
	        int count = m_accountsContacts.length;
	        // Only the default contact account starts ticked; an index of -1 or one past the end
	        // leaves every flag false.
	        m_bSelectedAccountsContacts = new boolean[count];
	        for(int i=0; i<count; i++)
	        	m_bSelectedAccountsContacts[i] = false;
	        if(m_iDefaultAccountIndexContacts >= 0 && m_iDefaultAccountIndexContacts < count)
	        	m_bSelectedAccountsContacts[m_iDefaultAccountIndexContacts] = true;
	
	        count = m_accountsCalendar.length;
	        m_bSelectedAccountsCalendar = new boolean[count];
	        for(int i=0; i<count; i++)
	        {
	        	// Only calendars whose id equals the default calendar id start ticked, and the
	        	// last match becomes the default index.
	        	if(m_accountsCalendar[i].m_lID == lDefaultCalendarId)
	        	{
		        	m_bSelectedAccountsCalendar[i] = true;
		        	m_iDefaultAccountIndexCalendar = i;
	        	}
	        	else
	        		m_bSelectedAccountsCalendar[i] = false;
	        }
	
			// Type info is loaded only on SDK 5 and above, so AccountsToGenericOption yields null
			// on older versions.
			if(App.GetSdkVersion() >= 5)
				m_arrayAccountTypeInfo = OS20Helper.getAccountTypeInfo(getContext());

		} catch (Exception e)
		{
			Log.e(TAG, "getAccounts()", e);
		}
	}

	/**
	 * Writes each picker's description as the selected display names joined by ", ", for example
	 * "Phone, Work"; a list with nothing selected gives an empty description.
	 */
	protected void updateAccountButtons()
	{
		// Show the names of the selected accounts
		String sAccountList;
		if(m_bSelectedAccountsContacts != null)
		{
			int count = m_bSelectedAccountsContacts.length;
			sAccountList = "";
			for(int i=0; i<count; i++)
			{
				if(m_bSelectedAccountsContacts[i] == true)
				{
					if(sAccountList.length() > 0)
						sAccountList += ", ";
					sAccountList += m_accountsContacts[i].m_sDisplayName;
				}
			}
			((SettingsClickable) findViewById(R.id.SettingsClickableContactAccounts)).setDescription(sAccountList);
		}
		
		if(m_bSelectedAccountsCalendar != null)
		{
			int count = m_bSelectedAccountsCalendar.length;
			sAccountList = "";
			for(int i=0; i<count; i++)
			{
				if(m_bSelectedAccountsCalendar[i] == true)
				{
					if(sAccountList.length() > 0)
						sAccountList += ", ";
					sAccountList += m_accountsCalendar[i].m_sDisplayName;
				}
			}
			
			((SettingsClickable) findViewById(R.id.SettingsClickableCalendarAccounts)).setDescription(sAccountList);
		}
	}
	
    protected void onWirelessSettings()
    {
    	startActivity(new Intent(this, WirelessSettingsActivity.class));
    }

    protected void onCloudSettings()
    {
    	startActivity(new Intent(this, CloudSettingsActivity.class));
    }

    protected void onWifiSettings()
    {
    	startActivity(new Intent(this, WifiSettingsActivity.class));
    }

    protected void onPlanPlusSettings()
    {
    	startActivity(new Intent(this, PlanPlusSyncSettingsActivity.class));
    }

    /**
     * Same screen as onPlanPlusSettings with "extraIsWizard" set to true.
     */
    protected void onPlanPlusWizard()
    {
    	Intent intent = new Intent(this, PlanPlusSyncSettingsActivity.class);
    	intent.putExtra("extraIsWizard", true);
    	startActivity(intent);
    }

	/**
	 * Notes and birthday boxes are looked up by id and follow the same enabled state as the
	 * account and category rows.
	 */
	protected void enableContactAccountsOptions(boolean bEnabled)
	{
		findViewById(R.id.SettingsClickableContactAccounts).setEnabled(bEnabled);
		if(findViewById(R.id.SettingsClickableContactCategories) != null)
			findViewById(R.id.SettingsClickableContactCategories).setEnabled(bEnabled);
		
		if(findViewById(R.id.CheckBoxSyncContactNotes) != null)
			findViewById(R.id.CheckBoxSyncContactNotes).setEnabled(bEnabled);
		
		if(findViewById(R.id.CheckBoxSyncContactBirthdayAnniversary) != null)
			findViewById(R.id.CheckBoxSyncContactBirthdayAnniversary).setEnabled(bEnabled);
	}
	
	protected void enableCalendarAccountsOptions(boolean bEnabled)
	{
		findViewById(R.id.SettingsClickableCalendarAccounts).setEnabled(bEnabled);
		if(findViewById(R.id.SettingsClickableCalendarCategories) != null)
			findViewById(R.id.SettingsClickableCalendarCategories).setEnabled(bEnabled);
	}
	
	/**
	 * Builds the category picker's starting selection for the first selected contact account: a
	 * category counts as selected when its account column is blank or equals that name ignoring
	 * case.
	 */
	protected void onContactCategories()
	{
		boolean bAllSelected = true;	// Assume All until proven different
		String sAccountName = null;
		ArrayList<Long> arrayCategories = new ArrayList<Long>();

		Intent intent = new Intent(getContext(), CategoryListActivity.class);
		intent.putExtra("extraMultiPicker", true);
		intent.putExtra("extraShowNoCategory", true);
		
		// Find the first selected account name to filter the categories
		int count = m_accountsContacts != null ? m_accountsContacts.length : 0;
		// When no account is selected the name stays null, and equalsIgnoreCase(null) is false, so
		// only categories with a blank account count as selected.
		for(int i = 0; i < count; i++)
		{
			if(m_bSelectedAccountsContacts[i] == true)
			{
				sAccountName = m_accountsContacts[i].m_sAccountName;
				break;
			}
		}

		// Record type 1 is contacts; column 0 is the category id and column 3 its account name.
		Cursor cursor = App.DB.getCategoryCursor(1, null, null, null, false, true);
		if(cursor != null)
		{
			boolean bHasRecord = cursor.moveToFirst();
			while(bHasRecord == true)
			{
				long lCategoryId = cursor.getLong(0);
				String sAccountNameLocal = cursor.getString(3);
		
				if(sAccountNameLocal == null || sAccountNameLocal.length() == 0 || sAccountNameLocal.equalsIgnoreCase(sAccountName)) 
					arrayCategories.add(lCategoryId);
				else
					bAllSelected = false;
				
				bHasRecord = cursor.moveToNext();
			}
			cursor.close();
			
			// If every category counted, "extraInputAllSelected" is sent; otherwise the matching
			// ids are sent, and when none match neither extra is added.
			if(bAllSelected != true)
			{
				count = arrayCategories.size();
				if(count > 0)
				{
					long[] arraySelectedIds = new long[count];
					for(int i = 0; i < count; i++)
						arraySelectedIds[i] = arrayCategories.get(i);
					
					intent.putExtra("extraInputSelectedCategories", arraySelectedIds);
				}
			} 
			else
				intent.putExtra("extraInputAllSelected", true);
		}
		else
			intent.putExtra("extraInputAllSelected", true);
		
    	startActivityForResult(intent, ACTIVITY_CONTACT_CATEGORIES);	
	}
	
    /**
     * Calendar picker selection: a category counts when its column 9 calendar id is 0 or equals
     * the first selected calendar's id.
     */
    protected void onCalendarCategories()
    {
    	boolean bAllSelected = true;	// Assume All until proven different
    	long lSelectedCalendarId = 0;
    	ArrayList<Long> arrayCategories = new ArrayList<Long>();

		Intent intent = new Intent(getContext(), CategoryListActivity.class);
    	intent.putExtra("extraMultiPicker", true);
    	intent.putExtra("extraShowNoCategory", true);
    	
		// Find the first selected account name to filter the categories
		int count = m_accountsCalendar.length;
		// This loop reads m_accountsCalendar directly, so it needs getAccounts to have filled the
		// calendar arrays first.
		for(int i = 0; i < count; i++)
		{
			if(m_bSelectedAccountsCalendar[i] == true)
			{
				lSelectedCalendarId = m_accountsCalendar[i].m_lID;
				break;
			}
		}

    	Cursor cursor = App.DB.getCategoryCursor(2, null, null, null, false, true);
    	if(cursor != null)
    	{
    		boolean bHasRecord = cursor.moveToFirst();
    		
    		while(bHasRecord == true)
    		{
    			long lCategoryId = cursor.getLong(0);
    			long lCalendarId = cursor.getLong(9);
    			
    			if(lCalendarId == 0 || lCalendarId == lSelectedCalendarId) 
    				arrayCategories.add(lCategoryId);
    			else
    				bAllSelected = false;

    			bHasRecord = cursor.moveToNext();
    		}
    		cursor.close();
    		
    		if(bAllSelected != true)
    		{
    			count = arrayCategories.size();
    			if(count > 0)
    			{
    				long[] arraySelectedIds = new long[count];
    				for(int i = 0; i < count; i++)
    					arraySelectedIds[i] = arrayCategories.get(i);
    				
    				intent.putExtra("extraInputSelectedCategories", arraySelectedIds);
    			}
    		} 
    		else
    			intent.putExtra("extraInputAllSelected", true);
    	}
    	else
    		intent.putExtra("extraInputAllSelected", true);
    	
    	startActivityForResult(intent, ACTIVITY_CALENDAR_CATEGORIES);
    }

	/**
	 * Fills the category summary for record type 1 (contacts) or 2 (calendar) with the included
	 * category names, or an all or none label, using the same rules as the pickers.
	 */
	protected void setSelectedCategoriesString(int iRecordType)
	{
		boolean bAllSelected = true;
		long lSelectedCalendarId = 0;
		String sSelectedAccountName = null;
		String sSelectedCategories = null;
		SettingsClickable settingsView = null;

		if(iRecordType == 1)
		{
			settingsView = ((SettingsClickable)findViewById(R.id.SettingsClickableContactCategories));
			
			// Find the first selected account name to filter the categories
			int count = m_accountsContacts.length;
			for(int i = 0; i < count; i++)
			{
				if(m_bSelectedAccountsContacts[i] == true)
				{
					sSelectedAccountName = m_accountsContacts[i].m_sAccountName;
					break;
				}
			}			
		}
		else if(iRecordType == 2)
		{
			settingsView = ((SettingsClickable)findViewById(R.id.SettingsClickableCalendarCategories));
			
			// Find the first selected account name to filter the categories
			int count = m_accountsCalendar.length;
			for(int i = 0; i < count; i++)
			{
				if(m_bSelectedAccountsCalendar[i] == true)
				{
					lSelectedCalendarId = m_accountsCalendar[i].m_lID;
					break;
				}
			}			
		}

    	// Sorted by specialCode descending, then by category name ignoring case, which fixes the
    	// order names appear in the summary.
    	Cursor cursor = App.DB.getCategoryCursor(iRecordType, null, null, "specialCode DESC, clxcategory COLLATE NOCASE", false, true);
    	if(cursor != null)
    	{
    		boolean bHasRecord = cursor.moveToFirst();
    		while(bHasRecord == true)
    		{
    			String sCategory = cursor.getString(1);
    			
    			String sCategoryAccountName = null;
    			long lCategoryCalendarId = 0;
    			if(iRecordType == 1)
    				sCategoryAccountName = cursor.getString(3);
    			else if(iRecordType == 2)
    				lCategoryCalendarId = cursor.getLong(9);
    			
    			boolean bShowCategory = false;
    			if(iRecordType == 1 && (sCategoryAccountName == null || sCategoryAccountName.length() == 0 || sCategoryAccountName.equalsIgnoreCase(sSelectedAccountName)))
    			{
    				bShowCategory = true;
    			}
    			else if(iRecordType == 2 && (lCategoryCalendarId == lSelectedCalendarId || lCategoryCalendarId == 0))
    			{
    				bShowCategory = true;
    			}
    			else
    				bAllSelected = false;
    			
    			if(bShowCategory)
    			{
	    			if(sSelectedCategories == null)
	    				sSelectedCategories = sCategory;
	    			else
	    				sSelectedCategories += ", " + sCategory;
    			}
    			
    			bHasRecord = cursor.moveToNext();
    		}
    		cursor.close();
    	}
    	
    	// For example categories A, B and C with B excluded give "A, C"; none excluded gives the
    	// all-categories text, and all excluded gives the no-categories text.
    	if(bAllSelected == true)
    		sSelectedCategories = getContext().getString(R.string.all_categories);
    	else if(sSelectedCategories == null)
    		sSelectedCategories = getContext().getString(R.string.no_categories);

    	settingsView.setDescription(sSelectedCategories);
	}
	
	/**
	 * Picker results are applied only with RESULT_OK and non-null data; other request codes pass
	 * through after the base call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
		case ACTIVITY_CONTACT_CATEGORIES:
			if(data != null && resultCode == RESULT_OK)
				onUpdateContactCategories(data);
			break;
		case ACTIVITY_CALENDAR_CATEGORIES:
			if(data != null && resultCode == RESULT_OK)
				onUpdateCalendarCategories(data);
			break;
		}
	}

	/**
	 * A blank account name marks a contact category as included, while "-" marks it excluded
	 * because it never equals a blank name and rarely an account name.
	 */
	protected void onUpdateContactCategories(Intent data)
	{
		final String ACCOUNT_NONE = "-";
		ContentValues values = new ContentValues();
		long[] arrayIds = data.getLongArrayExtra("extraCategoryIds");
		boolean bAllCategories = data.getBooleanExtra("extraAllCategories", false);
		// Neither a chosen id list nor the all flag means nothing to apply, and no transaction is
		// opened.
		if(arrayIds == null  && bAllCategories == false)
			return;
		
		// Find the first selected account name to filter the categories
		int count = m_accountsContacts.length;
		String sSelectedAccountName = null;
		for(int i = 0; i < count; i++)
		{
			if(m_bSelectedAccountsContacts[i] == true)
			{
				sSelectedAccountName = m_accountsContacts[i].m_sAccountName;
				break;
			}
		}
		
		App.DB.beginTransaction();
		
		// Choosing all blanks the account columns of every contact category, so each one counts as
		// included.
		if(bAllCategories == true)
		{// Clear the account on all categories
			values.clear();
			values.put("accountName", "");
			values.put("accountType", "");

	    	Cursor cursor = App.DB.getCategoryCursor(1, null, null, null, false, true);
	    	if(cursor != null)
	    	{
	    		boolean bHasRecord = cursor.moveToFirst();
	    		while(bHasRecord == true)
	    		{
	    			long lCategoryId = cursor.getLong(0);
	    			App.DB.updateCategory(lCategoryId, values);
	    			
	    			bHasRecord = cursor.moveToNext();
	    		}
	    		cursor.close();
	    	}
		}
		else
		{
			values.clear();
			// First marks every category currently included for the selected account as excluded,
			// then blanks the chosen ids; with X, Y, Z included and X chosen, X ends blank while Y
			// and Z end "-".
			values.put("accountName", ACCOUNT_NONE);
			values.put("accountType", ACCOUNT_NONE);

	    	Cursor cursor = App.DB.getCategoryCursor(1, null, null, null, false, true);
	    	if(cursor != null)
	    	{
	    		boolean bHasRecord = cursor.moveToFirst();
	    		while(bHasRecord == true)
	    		{
	    			String sAccountName = cursor.getString(3);
	    			// Categories tied to a different account, or already marked "-", are left as
	    			// they are.
	    			if(sAccountName == null || sAccountName.length() == 0 || sAccountName.equalsIgnoreCase(sSelectedAccountName))
	    			{
	    				long lCategoryId = cursor.getLong(0);
	    				App.DB.updateCategory(lCategoryId, values);
	    			}
	    			
	    			bHasRecord = cursor.moveToNext();
	    		}
	    		cursor.close();
	    	}

			if(arrayIds != null && arrayIds.length > 0)
			{
				values.clear();
				values.put("accountName", "");
				values.put("accountType", "");
				
				count = arrayIds.length;
				for(int i = 0; i < count; i++)
				{
					long lCategoryId = arrayIds[i];
					App.DB.updateCategory(lCategoryId, values);
				}
			}
		}

		App.DB.endTransaction();
		
		// Refreshes the contact summary after the transaction ends so it reads the updated rows.
		setSelectedCategoriesString(1);
	}
	
    /**
     * Calendar counterpart of onUpdateContactCategories using the accountCalendarId column: 0
     * means included and -1 means excluded.
     */
    protected void onUpdateCalendarCategories(Intent data)
    {
		final int ACCOUNT_NONE = -1;
		ContentValues values = new ContentValues();
		long[] arrayIds = data.getLongArrayExtra("extraCategoryIds");
		boolean bAllCategories = data.getBooleanExtra("extraAllCategories", false);
		if(arrayIds == null  && bAllCategories == false)
			return;
		
		long lSelectedCalendarId = 0;
		// Find the first selected account(id) to filter the categories
		int count = m_accountsCalendar.length;
		for(int i = 0; i < count; i++)
		{
			if(m_bSelectedAccountsCalendar[i] == true)
			{
				lSelectedCalendarId = m_accountsCalendar[i].m_lID;
				break;
			}
		}
		
		App.DB.beginTransaction();
		
		if(bAllCategories == true)
		{// Clear the calendar on all categories
			values.clear();
			values.put("accountCalendarId", 0);

	    	Cursor cursor = App.DB.getCategoryCursor(2, null, null, null, false, true);
	    	if(cursor != null)
	    	{
	    		boolean bHasRecord = cursor.moveToFirst();
	    		while(bHasRecord == true)
	    		{
	    			long lCategoryId = cursor.getLong(0);
	    			App.DB.updateCategory(lCategoryId, values);
	    			
	    			bHasRecord = cursor.moveToNext();
	    		}
	    		cursor.close();
	    	}
		}
		else
		{
			values.clear();
			values.put("accountCalendarId", ACCOUNT_NONE);

	    	Cursor cursor = App.DB.getCategoryCursor(2, null, null, null, false, true);
	    	if(cursor != null)
	    	{
	    		boolean bHasRecord = cursor.moveToFirst();
	    		while(bHasRecord == true)
	    		{
	    			long lAccountCalendarId = cursor.getLong(9);
	    			// Only categories with id 0 or the first selected calendar's id are switched
	    			// to -1; those tied to another calendar keep their value.
	    			if(lAccountCalendarId == 0 || lAccountCalendarId == lSelectedCalendarId)
	    			{
	    				long lCategoryId = cursor.getLong(0);
	    				App.DB.updateCategory(lCategoryId, values);
	    			}
	    			
	    			bHasRecord = cursor.moveToNext();
	    		}
	    		cursor.close();
	    	}

			if(arrayIds != null && arrayIds.length > 0)
			{
				values.clear();
				// Chosen categories get 0, so they count as included for any calendar.
				values.put("accountCalendarId", 0);
				
				count = arrayIds.length;
				for(int i = 0; i < count; i++)
				{
					long lCategoryId = arrayIds[i];
					App.DB.updateCategory(lCategoryId, values);
				}
			}
		}

		App.DB.endTransaction();
		
		setSelectedCategoriesString(2);
    }

	/**
	 * Builds dialog options without record counts.
	 */
	protected GenericOptionList.GenericOption[] AccountsToGenericOption(AndroidAccount[] accounts)
	{
		return AccountsToGenericOption(accounts, false);
	}

	/**
	 * Returns null when the accounts or the type info list is missing; otherwise one option per
	 * account, with the account's index as its id so dialog results map back to the arrays.
	 */
	protected GenericOptionList.GenericOption[] AccountsToGenericOption(AndroidAccount[] accounts, boolean bShowCounts)
	{
		GenericOptionList.GenericOption[] options = null;
		if(accounts != null && m_arrayAccountTypeInfo != null)
		{
			int count = accounts.length;
			options = new GenericOptionList.GenericOption[count];
			for(int i = 0; i < count; i++)
			{
				// Find the type info (icon and name) for the account type
				OS20Helper.AccountTypeInfo accountTypeInfo = null;
				// Type matching ignores case; the first matching info supplies the icon and the
				// type's display name.
				for(OS20Helper.AccountTypeInfo info : m_arrayAccountTypeInfo)
				{
					if(info.Type.equalsIgnoreCase(accounts[i].m_sAccountType))
					{
						accountTypeInfo = info;
						break;
					}
				}

				options[i] = new GenericOptionList.GenericOption(i, accounts[i].m_sDisplayName);
				// Without type info, an account labeled with the phone account string uses that
				// label as its second line; any other unmatched account gets an empty one.
				if(accountTypeInfo != null)
				{
					options[i].m_cIconDrawable = accountTypeInfo.Icon;
					options[i].m_sSelection = accountTypeInfo.Name;
				}
				else if(options[i].m_sLabel.equals(getContext().getString(R.string.phone_account_name)))
					options[i].m_sSelection = options[i].m_sLabel;

				if(options[i].m_sSelection == null)
					options[i].m_sSelection = "";

				// With counts the second line is formatted from the name_record_count string with
				// the type name and the record count.
				if(bShowCounts)
					options[i].m_sSelection = Utility.getString(getString(R.string.name_record_count), options[i].m_sSelection, Long.toString(accounts[i].m_lRecordCount));
			}
		}
		return options;
	}
	
	/**
	 * Opens development settings through an action string rather than a component name.
	 */
	protected void onUsbDebugSocketSettings()
	{
    	startActivity(new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
	}
		
	/**
	 * Rebuilds the Bluetooth list: a "None" entry, each paired device, then the saved device
	 * tagged as out of range if it is no longer paired, and selects the saved device or "None".
	 */
	protected void addBluetoothDevices()
	{
		if(m_cSpinnerBluetooth == null)
			return;

		// The default adapter is fetched before the support check; when Bluetooth isn't supported
		// the existing options are left unchanged.
		BluetoothAdapterHelper adapter = BluetoothAdapterHelper.getDefaultAdapter();
		if(DejaLink.isBluetoothSupported(getContext()) == false)
			return;

		m_cSpinnerBluetooth.clearOptions();

		// Loop through paired devices
		ClxBluetoothDevice selectedDevice = null;
		ArrayList<BluetoothDeviceHelper> pairedDevices = adapter.getBondedDevices();
		
		ClxBluetoothDevice noneDevice = new ClxBluetoothDevice();
		noneDevice.Name = getContext().getString(R.string.None);
		noneDevice.Address = null;
		m_cSpinnerBluetooth.addOption(noneDevice);
		
		int count = pairedDevices.size();
		for(int i = 0; i < count; i++)
		{
			BluetoothDeviceHelper bluetooth = pairedDevices.get(i);
			if(bluetooth == null)
				continue;
			
			ClxBluetoothDevice device = new ClxBluetoothDevice();			
			device.Name = bluetooth.getName();
			device.Address = bluetooth.getAddress();
			
			Log.d(TAG, "addBluetoothDevices() " + device.Name + " (" + device.Address + ")");
			
			// Addresses compare ignoring case; with no saved address equalsIgnoreCase(null) is
			// false, so nothing matches and "None" ends up selected.
			if(device.Address.equalsIgnoreCase(m_sBluetoothDeviceAddress))
				selectedDevice = device;
			
			m_cSpinnerBluetooth.addOption(device);
		}

		// The out-of-range entry keeps the saved address so it can be re-saved, but it isn't
		// selected; "None" is selected instead.
		if(selectedDevice == null && m_sBluetoothDeviceAddress != null && m_sBluetoothDeviceAddress.length() > 0)
		{
			ClxBluetoothDevice device = new ClxBluetoothDevice();			
			device.Name = m_sBluetoothDeviceName + " " + getContext().getString(R.string.bluetooth_device_not_in_range_tag);
			device.Address = m_sBluetoothDeviceAddress;
			m_cSpinnerBluetooth.addOption(device);			
		}
		
		if(selectedDevice != null)
			m_cSpinnerBluetooth.setSelection(selectedDevice);
		else
			m_cSpinnerBluetooth.setSelection(noneDevice);
	}
	
	/**
	 * Asks for contact permissions first and reruns itself once they are granted; then shows the
	 * contact accounts with counts so one can be picked for deletion.
	 */
	protected void onDeleteNativeContacts()
	{
		if(hasPermission(new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS}) == false)
		{
	    	requestPermission(new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS}, 
					new Runnable()
					{
						public void run()
						{
							onDeleteNativeContacts();
						}
					});
	    	
	    	return;
		}
		
		// Counts are read once; later calls reuse the cached array, including counts zeroed by a
		// finished purge.
		if(m_accountsContactsWithCounts == null)
		{
	        ArrayList<AndroidAccount> accounts = ContactsSync.getContactAccounts(getContext(), false, true);
	        m_accountsContactsWithCounts = accounts.toArray(new AndroidAccount[accounts.size()]);
		}
		
		SelectionDlgCallback callback = new SelectionDlgCallback()
		{
			@Override			
			public void onResult(ArrayList<Object> arrayOptions, boolean[] bChecked, final int iFirstSelectedIndex)
			{
				// A negative index means nothing was picked; otherwise deletion proceeds only
				// after the user confirms the warning.
				if(iFirstSelectedIndex < 0)
					return;
				
				showYesNoPrompt(getString(R.string.delete_native_data_warning), new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						onDeleteNativeContactAccount(m_accountsContactsWithCounts[iFirstSelectedIndex]);
					}
				}, null);
			}
			
			@Override
			public void onCancel()
			{
			}
		};
    	// An initial index of -1 leaves no account preselected in the dialog.
    	showGenericSelection(AccountsToGenericOption(m_accountsContactsWithCounts, true), -1, false, callback);
    	
	}

	/**
	 * Calendar counterpart of onDeleteNativeContacts, reading calendar accounts with counts.
	 */
	protected void onDeleteNativeCalendar()
	{
		if(hasPermission(new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR}) == false)
		{
	    	requestPermission(new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR}, 
					new Runnable()
					{
						public void run()
						{
							onDeleteNativeCalendar();
						}
					});
	    	
	    	return;
		}

		if(m_accountsCalendarWithCounts == null)
		{
	        ArrayList<AndroidAccount> accounts = CalendarSync.getCalendarAccounts(getContext(), true, true);
	        m_accountsCalendarWithCounts = accounts.toArray(new AndroidAccount[accounts.size()]);
		}
		
		SelectionDlgCallback callback = new SelectionDlgCallback()
		{
			@Override			
			public void onResult(ArrayList<Object> arrayOptions, boolean[] bChecked, final int iFirstSelectedIndex)
			{
				if(iFirstSelectedIndex < 0)
					return;
				
				showYesNoPrompt(getString(R.string.delete_native_data_warning), new View.OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{
						onDeleteNativeCalendarAccount(m_accountsCalendarWithCounts[iFirstSelectedIndex]);
					}
				}, null);
			}
			
			@Override
			public void onCancel()
			{
			}
		};
    	showGenericSelection(AccountsToGenericOption(m_accountsCalendarWithCounts, true), -1, false, callback);
    }

	/**
	 * Deletes one account's device contacts on a worker thread while a cancellable progress dialog
	 * runs; callbacks post UI updates through m_handler.
	 */
	protected void onDeleteNativeContactAccount(final AndroidAccount account)
	{
		if(account == null)
			return;
		
		// Records of Exchange accounts can't be deleted here
		if(account.m_sAccountType.equalsIgnoreCase("com.android.exchange"))
		{
    		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    		builder.setTitle(R.string.app_name);
    		builder.setMessage(R.string.unable_to_delete_exchange_records);
    		builder.setPositiveButton(R.string.ok, null);
    		builder.show();
    		
    		return;
		}
		
		// Reset before each deletion so a cancel from an earlier run doesn't stop this one;
		// accounts of the refused type above never reach this point.
		m_bCancelDeleteNative = false;
		
		final DejaLink.GenericProgressCallback handler = new DejaLink.GenericProgressCallback()
		{
			@Override
			public boolean onProgress(String sMessage, int iPercent, int iCurrent, int iTotal)
			{
				// Progress arrives on the worker thread, so the dialog update is posted to the
				// handler instead of touching views directly.
				m_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						updateGenericProgress(getString(R.string.deleting_contacts), iPercent);
					}
				});
				
				// Returns false once the user cancels, which the purge receives from its progress
				// callback.
				return(m_bCancelDeleteNative ? false : true); 
			}

			@Override
			public void onComplete()
			{
				m_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						dismissGenericProgress();
			    		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			    		builder.setTitle(R.string.app_name);
			    		builder.setMessage(R.string.deletion_completed);
			    		builder.setPositiveButton(R.string.ok, null);
			    		builder.show();
					}
				});
			}
		};
		
		ProgressCancelCallback cancelCallback = new ProgressCancelCallback()
		{
			@Override
			public void onCancel()
			{
				m_bCancelDeleteNative = true;
			}
		};
		
		// The progress dialog is shown before the thread starts, so the first progress post has a
		// dialog to update.
		showGenericProgress(getString(R.string.deleting_contacts), 0, cancelCallback);
		
		Thread thread = new Thread()
		{
			public void run()
			{
				ContactsSyncInterface contactsync = ContactsSync.newInstance(getContext(), null);
				// Only a successful purge clears the account name, type and "id" fields on app
				// contacts linked to that account and zeroes the cached count.
				if(contactsync.purgeContactsByAccount(account.m_sAccountName, account.m_sAccountType, handler) == true)
				{// Clear the account on the DB records so they aren't treated as linked to the deleted native records
					account.m_lRecordCount = 0;
					
					String sSelection = "androidAccountName=? AND androidAccountType=?";
					String sValues[] = new String[2];
					sValues[0] = account.m_sAccountName;
					sValues[1] = account.m_sAccountType;
					
					ContentValues values = new ContentValues();
					values.put("androidAccountName", "");
					values.put("androidAccountType", "");
					values.put("id", "");
					App.DB.updateContact(sSelection, sValues, values);					
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Deletes one account's device events the same way as onDeleteNativeContactAccount, using
	 * CalendarSync on a worker thread.
	 */
	protected void onDeleteNativeCalendarAccount(final AndroidAccount account)
	{
		if(account == null)
			return;
		
		// Records of Exchange accounts can't be deleted here
		if(account.m_sAccountType.equalsIgnoreCase("com.android.exchange"))
		{
    		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    		builder.setTitle(R.string.app_name);
    		builder.setMessage(R.string.unable_to_delete_exchange_records);
    		builder.setPositiveButton(R.string.ok, null);
    		builder.show();
    		
    		return;
		}
		
		m_bCancelDeleteNative = false;
		
		final DejaLink.GenericProgressCallback handler = new DejaLink.GenericProgressCallback()
		{
			@Override
			public boolean onProgress(String sMessage, int iPercent, int iCurrent, int iTotal)
			{
				m_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						updateGenericProgress(getString(R.string.deleting_events), iPercent);
					}
				});
				
				return(m_bCancelDeleteNative ? false : true); 
			}

			@Override
			public void onComplete()
			{
				m_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						dismissGenericProgress();
			    		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			    		builder.setTitle(R.string.app_name);
			    		builder.setMessage(R.string.deletion_completed);
			    		builder.setPositiveButton(R.string.ok, null);
			    		builder.show();
					}
				});
			}
		};
		
		ProgressCancelCallback cancelCallback = new ProgressCancelCallback()
		{
			@Override
			public void onCancel()
			{
				m_bCancelDeleteNative = true;
			}
		};
		
		showGenericProgress(getString(R.string.deleting_events), 0, cancelCallback);
		
		Thread thread = new Thread()
		{
			public void run()
			{
				CalendarSync calendarsync = new CalendarSync(getContext(), null);
				// After a successful purge the cached count and the two last-sync preferences are
				// reset to 0; no app records are changed.
				if(calendarsync.purgeEventsByAccount(account.m_sAccountName, account.m_sAccountType, handler) == true)
				{
					account.m_lRecordCount = 0;
					
					App.setPrefLong("lastSync_PcTime_PreProcessedEvents", 0);
					App.setPrefLong("lastSyncToAndroidEvents", 0);
				}
			}
		};
		thread.start();
	}

	// Enable sync alarms
	protected void showSyncAlarmsPrompt()
	{
		// Four choices map to two preferences: 0 native only, 1 both, 2 in-app only, 3 neither, as
		// (ringAlarmInNative, calendarAlarmRing) pairs (1,0), (1,1), (0,1), (0,0).
		RadioOption[] options = new RadioOption[4];
		options[0] = new RadioOption(0, getString(R.string.ring_alarms_with_native));
		options[1] = new RadioOption(1, getString(R.string.ring_alarms_with_both));
		options[2] = new RadioOption(2, getString(R.string.ring_alarms_with_self));
		options[3] = new RadioOption(3, getString(R.string.never_ring));
		
		// Option 0 starts selected, which matches the values the warning's OK button has just
		// written.
		showRadioOptionPrompt(getString(R.string.enable_alarms), options, 0, new OnRadioOptionPromptListener()
		{
			@Override
			public void onEditPrompt(RadioOption selectedOption, boolean bOK)
			{
				// Cancelling or returning no option leaves the preferences as the warning's OK
				// button set them.
				if(bOK == true && selectedOption != null)
				{
					boolean bAlarmNative = false;
					boolean bAlarmDJO = false;
					switch((int) selectedOption.ID)
					{
					case 0:
						bAlarmNative = true;
						bAlarmDJO = false;
						break;
					case 1:
						bAlarmNative = true;
						bAlarmDJO = true;
						break;
					case 2:
						bAlarmNative = false;
						bAlarmDJO = true;
						break;
					case 3:
						bAlarmNative = false;
						bAlarmDJO = false;
						break;
					}
					
					App.setPrefLong(getContext(), "ringAlarmInNative", bAlarmNative == true ? 1 : 0);
					App.setPrefLong(getContext(), "calendarAlarmRing", bAlarmDJO == true ? 1 : 0);
				}
			}
		});		
	}
	
}
