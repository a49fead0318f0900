/*
 * Runs the Contacts options screen. initializeView fills each spinner with labelled long values,
 * loadSettings copies stored preferences into the controls, and saveSettings writes them back
 * inside one database transaction, flagging a search-option change in the result intent that
 * onResume creates and onPause returns. Deduplication searches on a worker thread, asks the user
 * to confirm using the counts found, backs up the database and merges on a second worker thread.
 * Progress callbacks post UI updates to m_handler, and the volatile cancel flag is shared between
 * threads. Wiping every contact needs the typed word "wipe".
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ContactsOptionsActivity extends BaseOptionsActivity {
	/**
	 * Keys for boolean extras that a caller can read from the result intent to learn which
	 * settings changed.
	 */
	public static final String INTENTEXTRA_CHANGED_DISPLAYSIZE = "CHANGED_DISPLAYSIZE";
	public static final String INTENTEXTRA_CHANGED_SEARCHOPTIONS = "CHANGED_SEARCHOPTIONS";
	public static final String INTENTEXTRA_CHANGED_SORTORDER = "CHANGED_SORTORDER";
	
	/**
	 * Each spinner maps a visible label to a long value, and that long value is what gets stored
	 * in the preferences.
	 */
	private SettingsSpinner m_spinnerSyncMode = null;
	private SettingsSpinner m_spinnerSearch = null;
	private SettingsSpinner m_spinnerDefaultCategory = null;
	private SettingsSpinner m_spinnerAddressFormat = null;
	private SettingsSpinner m_spinnerDefaultPhoneDisplay = null;
	private SettingsSpinner m_spinnerDefaultMapRecordMax = null;
	private SettingsSpinner m_spinnerPhoneCalls = null;
	
	private SettingsCheckBox m_checkAutocompleteAddresses = null;
	private SettingsCheckBox m_checkLaunchInSearch = null;
	private SettingsCheckBox m_checkNextAction = null;
	
	private SettingsClickable m_clickableDeduplicate = null;
	private SettingsClickable m_clickableWipeDejaOfficeRecords = null;
	
    /**
     * Default calendar picker, selected by position in mDefaultCalendars_Adapter from the stored
     * "calendarId" string.
     */
    private Spinner mDefaultCalendarSpinner = null;
    
    private ArrayAdapter<String> mDefaultCalendars_Adapter = null;

    private SettingsClickable m_layoutUserFields = null;
    
    public boolean sShowSystemCalendars =  false;
    
    public boolean sShowCreateOurCalendarButton = false;

	/**
	 * Result returned to the caller, rebuilt on each resume so that extras from an earlier visit
	 * do not carry over.
	 */
	private Intent					m_cResultData = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initializeView() {
		super.initializeView();

		// Android requires window features to be requested before setContentView, so these two
		// calls must stay in this order.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_options);
		
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_OPTIONS_CONTACTS);
		
		m_spinnerSyncMode = (SettingsSpinner)findViewById(R.id.SpinnerSyncMode);
		if(m_spinnerSyncMode != null){
			// Fast is stored as 1 and slow as 0 under "syncMode". The spinner is hidden when
			// Contacts 2.0 is in use.
			if(useSyncMode()){
				m_spinnerSyncMode.addOption(getString(R.string.contact_options_sync_mode_fast), 1L);
				m_spinnerSyncMode.addOption(getString(R.string.contact_options_sync_mode_slow), 0L);
			}else{
				// Sync mode is not needed for Contacts 2.0
				m_spinnerSyncMode.setVisibility(View.GONE);	
			}
		}
		
		m_spinnerSearch = (SettingsSpinner)findViewById(R.id.SpinnerSearch);
		if(m_spinnerSearch != null){
			// Values 0 to 3 are stored under "contactSortOptions". loadSettings and saveSettings
			// default to 1 (name, company and notes) when the preference is unset.
			m_spinnerSearch.addOption(getString(R.string.search_contacts_name_company), 0L);
			m_spinnerSearch.addOption(getString(R.string.search_contacts_name_company_notes), 1L);
			m_spinnerSearch.addOption(getString(R.string.search_contacts_all_fields), 2L);
			m_spinnerSearch.addOption(getString(R.string.search_contacts_all_fields_except_notes), 3L);
		}
		
        m_layoutUserFields = (SettingsClickable)findViewById(R.id.SettingsClickableUserFields);
        // There is no null check here, so the layout must contain this view.
        m_layoutUserFields.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intentSub = new Intent(ContactsOptionsActivity.this, UserFieldsActivity.class);
                ContactsOptionsActivity.this.startActivity(intentSub);
            }           
        });
        
        m_checkAutocompleteAddresses = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxAutocompleteAddresses);
        
        m_checkLaunchInSearch = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);
        m_checkNextAction = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxNextAction);
        
        m_clickableDeduplicate = (SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate);
        m_clickableDeduplicate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	onDeduplicate();
            }           
        });
        
        m_clickableWipeDejaOfficeRecords = (SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
        m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	onWipeDejaOfficeRecords();
            }           
        });
        
        // Options come from fillDefaultCategorySpinner. loadSettings selects one by its string
        // object rather than by a long value.
        m_spinnerDefaultCategory = (SettingsSpinner)findViewById(R.id.SpinnerDefaultCategory);
        if(m_spinnerDefaultCategory != null){
        	fillDefaultCategorySpinner(m_spinnerDefaultCategory);
        }
        
        m_spinnerAddressFormat = (SettingsSpinner)findViewById(R.id.SpinnerAddressFormat);
        if(m_spinnerAddressFormat != null){
            m_spinnerAddressFormat.addOption(getString(R.string.international_address), 0L);
            m_spinnerAddressFormat.addOption(getString(R.string.united_states_address), 1L);
        }
        
        m_spinnerDefaultPhoneDisplay = (SettingsSpinner)findViewById(R.id.SpinnerDefaultPhone);
        if(m_spinnerDefaultPhoneDisplay != null){
        	// Values are phone-type codes and are not in list order: work is listed first but
        	// stored as 3, and Other is stored as 7.
        	m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_work_phone), 3L);
        	m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_mobile_phone), 2L);
        	m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_home_phone), 1L);
        	m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_work_fax), 4L);
        	m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_assistant_phone), 19L);
        	m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.label_contact_company_phone), 10L);
        	m_spinnerDefaultPhoneDisplay.addOption(getString(R.string.Other), 7L);
        }

        m_spinnerDefaultMapRecordMax = (SettingsSpinner)findViewById(R.id.SpinnerMapRecordMax);
        if(m_spinnerDefaultMapRecordMax != null){
        	// 0 stands for unlimited, so any positive value is the record cap itself, for example
        	// 50.
        	m_spinnerDefaultMapRecordMax.addOption(getString(R.string.option_20_records), 20L);
        	m_spinnerDefaultMapRecordMax.addOption(getString(R.string.option_50_records), 50L);
        	m_spinnerDefaultMapRecordMax.addOption(getString(R.string.option_100_records), 100L);
        	m_spinnerDefaultMapRecordMax.addOption(getString(R.string.option_unlimited_records), 0L);
        }

        m_spinnerPhoneCalls = (SettingsSpinner)findViewById(R.id.SpinnerPhoneCalls);
        if(m_spinnerPhoneCalls != null){
        	// 0 places the call directly, and 1 opens the dialer instead.
        	m_spinnerPhoneCalls.addOption(getString(R.string.call_directly), 0L);
        	m_spinnerPhoneCalls.addOption(getString(R.string.open_dialer), 1L);
        }
	}

    /**
     * Clears the adapter before refilling it from CalendarSync.getCalendars, so repeated calls do
     * not duplicate entries. Does nothing if the adapter was never created.
     */
    void loadCalendars()
    {
        if(mDefaultCalendars_Adapter != null){
            mDefaultCalendars_Adapter.clear();
            
            ArrayList<String> arrayCalendars = CalendarSync.getCalendars(this, true);
            
            int iSize = arrayCalendars.size();
            for(int i = 0; i < iSize; i++){
                mDefaultCalendars_Adapter.add(arrayCalendars.get(i));
            }
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Sets the result on every pause, so the caller receives whatever extras saveSettings
		// added during this visit.
		setResult(Activity.RESULT_OK, m_cResultData);

	}

	@Override
	protected void onResume() {
		super.onResume();
		m_cResultData = new Intent();
	}
    /**
	 * Load the setting values from the App preferences and set the screen controls
	 * to reflect the settings.
	 */
	@Override
	public void loadSettings(){
		super.loadSettings();
		
		// Without a database no preferences are read, and the controls keep the values set up in
		// initializeView.
		if(App.DB == null) 
			return;
		
		if(useSyncMode()){
			if(m_spinnerSyncMode != null){
				// Load Sync Mode for Contacts 1.0
				long lSyncMode = App.getPrefLong("syncMode", 0);
				m_spinnerSyncMode.setOption(lSyncMode);
			}
		}

		if(mDefaultCalendars_Adapter != null){
			// Stays -1 when the database is missing or the stored id is not in the adapter,
			// because ArrayAdapter.getPosition returns -1 for an absent item.
			int iPosition = -1;
			if(App.DB != null){
				String sCurrentCalendar = App.getPrefStr("calendarId", "");		
				iPosition = mDefaultCalendars_Adapter.getPosition(sCurrentCalendar);
			}
			
			if(mDefaultCalendarSpinner != null){
				mDefaultCalendarSpinner.setSelection(iPosition);
			}
		}

		if(m_spinnerSearch != null){
			long lSearchOptions = App.getPrefLong("contactSortOptions", 1);
			m_spinnerSearch.setOption(lSearchOptions);
		}
		
		// Defaults to 1, so autocomplete starts on. Checkboxes are stored as 1 or 0 and compared
		// with 1 here.
		m_checkAutocompleteAddresses.setChecked(App.getPrefLong("autocompleteAddresses", 1) == 1);
		
		if(m_checkLaunchInSearch != null)
			m_checkLaunchInSearch.setChecked(App.getPrefLong("launchInSearchContacts", 0) == 1);
		
		if(m_checkNextAction != null)
			m_checkNextAction.setChecked(App.getPrefLong("contactNextAction") == 1);
		
		if(m_spinnerDefaultCategory != null)
			m_spinnerDefaultCategory.setOptionByObject(App.getPrefStr("defaultCategoryContact", ""));
		
		if(m_spinnerAddressFormat != null)
			m_spinnerAddressFormat.setOption(App.getPrefLong("addressFormat", 0));

		if(m_spinnerDefaultPhoneDisplay != null)
			m_spinnerDefaultPhoneDisplay.setOption(App.getPrefLong("contactDefaultPhone"));
		
		if(m_spinnerDefaultMapRecordMax != null)
			m_spinnerDefaultMapRecordMax.setOption(App.getPrefLong("contactMapCount"));
		
		if(m_spinnerPhoneCalls != null)
			m_spinnerPhoneCalls.setOption(App.getPrefLong("callMethod"));
	}
	
    /**
	 * Takes the control values and saves them to the App preferences.
	 */
	@Override
	public void saveSettings(){
		super.saveSettings();
		
		if(App.DB == null) 
			return;
		
        // Every preference write below sits between beginTransaction and endTransaction, and
        // checkCommitPrefs is called only after the transaction ends.
        App.DB.beginTransaction();	

        // Save setting for Sync Mode for Contacts 1.0
        if(useSyncMode()){
			if(m_spinnerSyncMode != null){
				App.setPrefLong("syncMode", m_spinnerSyncMode.getSelectedItemLong());
			}
        }
        
		if(App.DB != null){
	        if(mDefaultCalendarSpinner != null){
	            // A negative position means nothing is selected, so the stored calendarId is left
	            // unchanged.
	            if(mDefaultCalendarSpinner.getSelectedItemPosition() >= 0){
	            		App.setPrefStr("calendarId", (String)mDefaultCalendarSpinner.getSelectedItem());
	            }
	        }
		}

		if(m_spinnerSearch != null){
			long lSearchOptions = m_spinnerSearch.getSelectedItemLong();
			// Compares with the stored value so the extra is set only on a real change. For
			// example, stored 1 and selected 3 writes 3 and sets CHANGED_SEARCHOPTIONS, while
			// selecting 1 again writes nothing.
			if(App.getPrefLong("contactSortOptions", 1) != lSearchOptions){
				App.setPrefLong("contactSortOptions", lSearchOptions);
				m_cResultData.putExtra(INTENTEXTRA_CHANGED_SEARCHOPTIONS, true);
			}
		}
		
		// Writes 1 or 0, matching the == 1 test in loadSettings.
		App.setPrefLong("autocompleteAddresses", (m_checkAutocompleteAddresses.isChecked() ? 1 : 0));
		
		if(m_checkLaunchInSearch != null)
			App.setPrefLong("launchInSearchContacts", (m_checkLaunchInSearch.isChecked() ? 1 : 0));
		
		if(m_checkNextAction != null)
			App.setPrefLong("contactNextAction", (m_checkNextAction.isChecked() ? 1 : 0));
		
		if(m_spinnerDefaultCategory != null)
			App.setPrefStr("defaultCategoryContact", (String)m_spinnerDefaultCategory.getSelectedItemObject());
		
		if(m_spinnerAddressFormat != null)
			App.setPrefLong("addressFormat", m_spinnerAddressFormat.getSelectedItemLong());
		
		if(m_spinnerDefaultPhoneDisplay != null)
			App.setPrefLong("contactDefaultPhone", m_spinnerDefaultPhoneDisplay.getSelectedItemLong());
		
		if(m_spinnerDefaultMapRecordMax != null)
			App.setPrefLong("contactMapCount", m_spinnerDefaultMapRecordMax.getSelectedItemLong());
		
		if(m_spinnerPhoneCalls != null)
			App.setPrefLong("callMethod", m_spinnerPhoneCalls.getSelectedItemLong());

		App.DB.endTransaction();
		App.DB.checkCommitPrefs(true);
	}

	@Override
	protected int getRecordType() {
		return 1;
	}

	/**
	 * Determines whether or not we need to use sync mode.  We need it for Contacts 1.0.
	 * @return true if we should use sync mode.
	 */
	private boolean useSyncMode(){
		// Sync mode is shown, loaded and saved only when App.useContact20() is false.
		return !App.useContact20();
	}

	/**
	 * Volatile because the cancel callbacks set it on the UI thread while the worker thread reads
	 * it inside onProgress.
	 */
	protected volatile boolean m_bCancelDedupe = false;
	
	/**
	 * Called when the record deduplication button is tapped.  We check for duplicates and then merge them.
	 */
	protected void onDeduplicate(){
		// Returns before any dialog is shown when there is no database.
		final ContactsOptionsActivity activity = this;
		if(App.DB == null) 
			return;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setTitle(R.string.app_name);
        alert.setMessage(R.string.merge_duplicates_confirmation);

        alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	// The user wants to merge duplicates.
        	// Find the duplicates.
        	m_bCancelDedupe = false;
        	
			// Display the progress to the user.
        	final DejaLink.GenericProgressCallback progressCallback = new DejaLink.GenericProgressCallback() {
        		@Override
				public boolean onProgress(String sText, final int iPercent, int iGoal, int iCurrent) {
        			m_handler.post(new Runnable() {
        				@Override
        				public void run() {
                			updateGenericProgress(Utility.getString(activity.getString(R.string.sync_progress_reading_contacts), Integer.toString(iPercent)), iPercent);
        				}
        			});

        			return !m_bCancelDedupe;
				}

				@Override
				public void onComplete() {
        			m_handler.post(new Runnable() {
        				@Override
        				public void run() {
        					dismissGenericProgress();
        				}
        			});
				}
        	};
        	
        	// Shows the progress dialog at 0 percent before the worker starts. Cancelling only
        	// sets the flag, which the next onProgress call reports back.
        	activity.showGenericProgress(Utility.getString(activity.getString(R.string.sync_progress_reading_contacts), "0"), 0, new BaseActivity.ProgressCancelCallback() {
				@Override
				public void onCancel() {
					m_bCancelDedupe = true;
				}
        	});
        	
			// The search runs off the UI thread, and its result is posted back so the confirmation
			// dialog is built on the UI thread.
			new Thread() {
				@Override
				public void run() {
					// This is called with the progressCallback object will tell
					// use our progress.  We must continue on another thread so we don't block
					// the GUI updating.
		        	final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDupes = App.DB.findDuplicateContacts(progressCallback);
		            m_handler.post(new Runnable() {
		                public void run() {
		                	onDeduplicateConfirmMerge(arrayDupes);
		                }
		            });
				}
			}.start();
        }});

        alert.setNegativeButton(R.string.No, null);
        alert.show();
	}

	protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDupes){
		final ContactsOptionsActivity activity = this;
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        // A null or empty result is treated as finding no duplicates.
        if(arrayDupes != null && arrayDupes.size() > 0){
        	// Show how many duplicates are found.
        	int iTotalRecords = (int)App.DB.getRecordCount("contacts");
        	int iTotalDupes = 0;
        	Iterator<ClSqlDatabase.DuplicateRecord> i = arrayDupes.iterator();
        	while(i.hasNext()){
        		// Each record's id list includes the master, so records holding 3 ids and 2 ids
        		// give iTotalDupes = 2 + 1 = 3.
        		ClSqlDatabase.DuplicateRecord record = i.next();

        		// Do not count the master record.
        		iTotalDupes += record.DuplicateIds.size() - 1;
        		
        		// Builds a space-separated id list for the debug log, for example "12 40 57".
        		String sDupes = "";
            	Iterator<Long> iterIds = record.DuplicateIds.iterator();
            	while(iterIds.hasNext()){
            		long lDupeId = iterIds.next();
            		if(sDupes.length() > 0)
            			sDupes += " ";
            		
            		sDupes += Long.toString(lDupeId);
            	}
            	Log.d("BaseOptionsActivity", "Duplicates: " + sDupes);
        	}
        	
            alert.setTitle(R.string.app_name);
            // Fills the confirmation text with the total contact count and the duplicate count
            // computed above.
            alert.setMessage(Utility.getString(activity.getString(R.string.merge_confirm), Integer.toString(iTotalRecords), Integer.toString(iTotalDupes)));

            alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                        	onDeduplicateMerge(arrayDupes);
            }});

            alert.setNegativeButton(R.string.No, null);
            alert.show();
        }else{
        	// A set cancel flag means the user stopped the search, so the "no duplicates" message
        	// is not shown.
        	if(!m_bCancelDedupe){
	            alert.setTitle(R.string.app_name);
	            alert.setMessage(activity.getString(R.string.no_duplicates_found));
	
	            alert.setPositiveButton(R.string.ok, null);
	            alert.show();
        	}
        }
	}

	protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDupes){
		final ContactsOptionsActivity activity = this;
		ClxSimpleDateFormat dlf = new ClxSimpleDateFormat("yyyy-MM-dd");
		String sDatabaseFileName = null;

		if(App.DB == null) 
			return;
		
		// The name is the base database name plus "-dedupe-" and the date in yyyy-MM-dd form, then
		// "_enc" if the database is encrypted, then ".db".
		sDatabaseFileName = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-" + dlf.format(System.currentTimeMillis());
		if(App.DB.isEncrypted())
			sDatabaseFileName += "_enc";
		
		sDatabaseFileName += ".db";

		// The date is part of the name, so at most one dedupe backup is made per day. An existing
		// file with the same name is kept and not overwritten.
		if(!(new File(App.getStorageLocationBackups(getContext()) + sDatabaseFileName)).exists()){
			// The backup file does not already exist.
			App.backupDatabase(getContext(), sDatabaseFileName);
		}

		// This is called with the progressCallback object will tell
		// use our progress.  We must continue on another thread so we don't block
		// the GUI updating.
		m_bCancelDedupe = false;
		// Uses the same pattern as the search callback: UI updates are posted to m_handler, and it
		// returns false after a cancel.
		final DejaLink.GenericProgressCallback progressCallbackMerge = new DejaLink.GenericProgressCallback() {
    		@Override
			public boolean onProgress(String sMessage, final int iPercent, final int iTotal, final int iReceived) {
    			m_handler.post(new Runnable() {
    				@Override
    				public void run() {
                		updateGenericProgress(activity.getString(R.string.merging_records), iPercent);
    				}
    			});
    			return !m_bCancelDedupe;
			}
    		
    		@Override
    		public void onComplete() {
    			m_handler.post(new Runnable() {
    				@Override
    				public void run() {
    					dismissGenericProgress();
    				}
    			});
    		}
    	};
		
		showGenericProgress(activity.getString(R.string.merging_records), 0, new BaseActivity.ProgressCancelCallback() {
			@Override
			public void onCancel() {
				m_bCancelDedupe = true;
			}
    	});
		
		// The merge runs on a worker thread. Nothing is posted back except through the callback,
		// whose onComplete dismisses the progress dialog.
		new Thread() {
			@Override
			public void run() {
        		App.DB.mergeDuplicateContacts(arrayDupes, progressCallbackMerge);
			}
		}.start();
	}
	
	protected void onWipeDejaOfficeRecords(){
		Context context = getContext();
		
		// Passes no default text and no input type, so the dialog's own defaults apply.
		showTextInputDialog(context.getString(R.string.app_name),
								Utility.getString(context.getString(R.string.wipe_records_confirmation_prompt), context.getString(R.string.Contacts)),
								null, //sDefaultValue
								null, //InputType
								new TextInputDialog.OnTextInputListener() {
									@Override
									public void onResult(String sText, boolean bCancelled) {
										// Only text matching "wipe" with case ignored goes ahead.
										// bCancelled is not checked, and null or any other text
										// does nothing.
										if(sText != null && sText.equalsIgnoreCase("wipe")){
											onWipeDejaOfficeRecordsConfirmed();
										}
									}
								});
	}

	protected void onWipeDejaOfficeRecordsConfirmed() {
		if (App.DB != null) {
			// Deletes through the contacts content URI with no selection and no arguments, then
			// confirms with a long toast.
			App.DB.delete(CL_Tables.ClxContacts.CONTENT_URI, null, null);
			Toast toast = Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG);
			toast.show();
		}
	}
}
