package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Calendar counterpart of the contacts page. Rows are inflated straight into a LinearLayout, and
 * each checkbox adds or removes its account in m_arrayImports.
 */
public class WizardImportEventsActivity extends BaseWizardActivity {
	public static final String TAG = "WizardImportEventsActivity";
    public static final String EXTRA_IS_STANDALONE    = "extraStandalone"; // If this is set to true then we'll not allow the Next button to launch the next page
	
	protected ArrayList<AndroidAccount> m_arrayImports = new ArrayList<>();
	protected CalendarSync m_sync = null;
	protected boolean m_bIsStandalone = false;

    /**
     * Initialize the View controls
     */
    protected void initializeView()
    {
    	super.initializeView();
    	
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wizard_importcalendar);     

        // The assignment inside the condition stores the extra and branches on it. Standalone mode
        // hides Skip and turns Next into Done.
        if (m_bIsStandalone = getIntent().getBooleanExtra(EXTRA_IS_STANDALONE, false)) {
            ((Button)findViewById(R.id.ButtonSkip)).setVisibility(View.GONE);
            ((Button)findViewById(R.id.ButtonNext)).setText(R.string.wizard_done);
            ((Button)findViewById(R.id.ButtonNext)).setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
        }

    	if(App.useNewInterface(getContext()))
    		((ImageView)findViewById(R.id.ImageViewTitle)).setImageResource(R.drawable.main_calendar_newinterface);

    	// Setup the "Do not import" button
    	((CheckBox)findViewById(R.id.CheckBoxDoNotImport)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	CheckBox doNotImportCheckBox = (CheckBox)view;
            	if(doNotImportCheckBox.isChecked())
            		uncheckBoxes();
            }
        });
    	((CheckBox)findViewById(R.id.CheckBoxDoNotImport)).setChecked(true); // default to not importing anything


		fillAccounts((LinearLayout)findViewById(R.id.LinearLayoutImportAccounts));
        initializeWizardViews();
    }
   
    /**
     * This gets called when the user presses the Next button
     */
    protected void onNext()
    {
		// Unlike the contacts page, no permission prompt happens here. super.onNext runs on every
		// call, including the one after an import.
		super.onNext();
		
		if(m_arrayImports.size() > 0) { // try to import
			onImport();
		}else if(m_bIsStandalone) {
			finish();
		}else {
			Intent intent;
			// Both branches pick the same next page, so the plan check does not change the target.
			if (App.isPlanPlus(getContext())) {
				if(DejaLink.isDeviceTabletSized(this)) {
					intent = new Intent(this, WizardTabletModeActivity.class);
				}else {
					intent = new Intent(this, WizardFinishActivity.class);
				}
			}else {
				if(DejaLink.isDeviceTabletSized(this))
					intent = new Intent(this, WizardTabletModeActivity.class);
				else
					intent = new Intent(this, WizardFinishActivity.class);
			}
			if (getIntent().getExtras() != null)
				intent.putExtras(getIntent().getExtras());
			startActivity(intent);
		}
    }

	/**
	 * True when at least one calendar account with records has a type other than this app's own.
	 * The contacts page uses this to decide whether to open this page.
	 */
	public static boolean isImportEventsNeeded(final Context context) {
		boolean bIsNeeded = false;
		ArrayList<AndroidAccount> arrayAccounts = new ArrayList<>();
		arrayAccounts = CalendarSync.getCalendarAccounts(context, false, true);

		if(arrayAccounts != null) {
			int iCount = arrayAccounts.size();
			for(int i=0;i<iCount && bIsNeeded==false;i++) {
				AndroidAccount account = arrayAccounts.get(i);
				
				// Don't include accounts that match the one used for ZaldaNix
				// or accounts with no records
				if(!account.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(context)) && // make sure it's not our account type
						account.m_lRecordCount > 0) // has records
					bIsNeeded = true; 
			}
		}
		
		return(bIsNeeded);
	}
	
	/**
     * Fill the layout with the calendar accounts found
     * @param layout
     */
    protected void fillAccounts(LinearLayout layout)
    {
		ArrayList<AndroidAccount> arrayAccounts = new ArrayList<>();
		ArrayList<OS20Helper.AccountTypeInfo> arrayAccountTypes = new ArrayList<>();
		// Account type icons are looked up only on SDK level 5 or later.
		if(App.GetSdkVersion() >= 5)
            arrayAccountTypes = OS20Helper.getAccountTypeInfo(getContext());
		
		arrayAccounts = CalendarSync.getCalendarAccounts(getContext(), false, true);
		if(arrayAccounts != null) {
			int iCount = arrayAccounts.size();
			for(int i=0;i<iCount;i++) {
				AndroidAccount sr = arrayAccounts.get(i);
				// Don't include accounts that match the one used for ZaldaNix
				// or accounts with no records
				if(!sr.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) && // make sure it's not our account type
						sr.m_lRecordCount > 0) { // has records
					// Inflating with the layout as parent appends the row to it, so the new row is
					// the last child.
					View.inflate(getContext(), R.layout.wizard_import_account_entry, layout);
					RelativeLayout entryView = (RelativeLayout)layout.getChildAt(layout.getChildCount()-1);
					CheckBox checkbox = (CheckBox)entryView.findViewById(R.id.checkBoxAccount);
					ImageView icon = (ImageView)entryView.findViewById(R.id.imageViewIcon);
					checkbox.setText(Utility.getString(getString(R.string.name_record_count),sr.m_sDisplayName,Long.toString(sr.m_lRecordCount)));
					// The account is stored on the checkbox so the listener knows which row
					// changed.
					checkbox.setTag(sr);
					checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							AndroidAccount account = (AndroidAccount)buttonView.getTag();
							// Removing before adding keeps each account in the list at most once,
							// however often the box toggles.
							m_arrayImports.remove(account);
							if(isChecked)
								m_arrayImports.add(account);
							updateNextButton();
							// setChecked does not fire the "Do not import" click listener, so the
							// current selection is kept.
							if(isChecked)
								((CheckBox)findViewById(R.id.CheckBoxDoNotImport)).setChecked(false); // uncheck "do not import" if something is selected
						}
					});
                    // The first matching account type supplies the row icon. With no match, the
                    // layout's own icon stays.
                    for (OS20Helper.AccountTypeInfo accountType : arrayAccountTypes) {
                        if (accountType.Type.equals(sr.m_sAccountType)) {
                            icon.setImageDrawable(accountType.Icon);
                            break;
                        }
                    }
				}
			}
		}	    	
    }
    
	/**
	 * Update the Next button to respond properly depending on whether there's calendars selected or not
	 */
	protected void updateNextButton()
	{
		if(App.isPlanPlus(getContext())) {
			TextView textView = (TextView)findViewById(R.id.ButtonNext);
			if(m_arrayImports.size() > 0) // import
				textView.setText(getString(R.string.button_import));
			else
				textView.setText(getString(R.string.next));
		}else {
			Button buttonNext = (Button) findViewById(R.id.ButtonNext);
			if (m_arrayImports.size() > 0) // import
				buttonNext.setText(getString(R.string.button_import));
			else
				buttonNext.setText(getString(R.string.next));
		}
	}

	/**
     * Perform the import
     */
	protected void onImport()
	{
		Log.d(TAG, "onImport()");
		
		// Progress is measured against the sum of the selected accounts' record counts, not the
		// total reported by the sync.
		long lFinalRecordCount = 0;
		for(AndroidAccount androidAccount : m_arrayImports)
			lFinalRecordCount += androidAccount.m_lRecordCount;
		
		m_sync = new CalendarSync(getContext(), m_handler);
		showGenericProgress(Utility.getString(getString(R.string.import_progress),"0"), 0, new ProgressCancelCallback() {
			public void onCancel() {
				m_sync.cancel();
			}
		});
		final long lFinalRecordCount2 = lFinalRecordCount;
		m_sync.setSyncCallback(new ContactsSync.SyncCallback() {
			public void setConduit(int conduitID) {
			}
			public void updateStatus(final int conduitID, final int iOnRecord, final int iTotalRecords) {
				m_handler.post(new Runnable() {
					public void run() {
						// Percent of the summed count. For example, 50 records done out of 200
						// counted gives 25.
						int val = 100*iOnRecord / (int) lFinalRecordCount2;
                        updateGenericProgress(Utility.getString(getString(R.string.import_progress),Integer.toString(val)), val);
					}
				});
			}
		});
		
		// start a new thread to do the sync
		Thread thread = new Thread() {
			public void run() {
				m_sync.sync(m_arrayImports);
				m_handler.post(new Runnable() {
					public void run() {
						onImportComplete();
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * This gets called after the import has completed
	 */
	protected void onImportComplete()
	{
		Log.d(TAG, "onImportComplete()");
		dismissGenericProgress();
		
		// Clearing before onNext makes it navigate instead of importing again.
		m_arrayImports.clear();
		onNext();
	}

	/**
	 * Uncheck all the check boxes populated in the list
	 */
	protected void uncheckBoxes()
	{
		// Unchecking each box fires its change listener, which removes the account from
		// m_arrayImports and updates the Next button.
		LinearLayout parentLayout = (LinearLayout)findViewById(R.id.LinearLayoutImportAccounts);
		int iChildCount = parentLayout.getChildCount();
		for(int i=0;i<iChildCount;i++) {
			View view = parentLayout.getChildAt(i);
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBoxAccount);
			if(checkBox != null)
				checkBox.setChecked(false);
		}
	}
}
