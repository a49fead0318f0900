/*
 * A wizard page that lists the device's contact accounts that have records and are not of the
 * app's own account type, lets the user pick some to import, and then moves on. initializeView
 * builds the screen and fills the list. The list adapter works with the same selection list as the
 * page, and its callback keeps the "do not import" box and the Next label in step with the
 * selection. onNext asks once for contacts permission, then does one of three things: imports the
 * selection on a worker thread, finishes in standalone mode, or starts the next wizard page. After
 * an import, onImportComplete empties the selection and calls onNext again, so the wizard moves
 * forward.
 */
package com.zaldanix.clusbsync;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class WizardImportContactsActivity extends BaseWizardActivity {
	public static final String TAG = "WizardImportContactsActivity";
    public static final String EXTRA_IS_STANDALONE    = "extraStandalone"; // If this is set to true then we'll not allow the Next button to launch the next page
	
	/**
	 * Holds the accounts chosen for import. The same list object is passed to the adapter in
	 * fillAccounts, and onNext, onImport and updateNextButton all work from its size and contents.
	 */
	protected ArrayList<AndroidAccount> m_arrayImports = new ArrayList<>();
	protected ContactsSyncInterface m_sync = null;
	protected boolean m_bIsStandalone = false;
	/**
	 * Set once the permission dialog has been shown. The onNext calls made from the dialog's
	 * buttons, and any later Next press, then skip the dialog.
	 */
	private boolean m_bAskedForPermissions = false;
	private ImportAccountsAdapter adapter;

    /**
     * Initialize the View controls
     */
    protected void initializeView()
    {
    	super.initializeView();
    	
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wizard_importcontacts);     
        
        // Assigns and tests in one step. It stores the standalone flag for onNext, and in
        // standalone mode it hides Skip and turns Next into a Done button.
        if (m_bIsStandalone = getIntent().getBooleanExtra(EXTRA_IS_STANDALONE, false)) {
            ((Button)findViewById(R.id.ButtonSkip)).setVisibility(View.GONE);
            ((Button)findViewById(R.id.ButtonNext)).setText(R.string.wizard_done);
            ((Button)findViewById(R.id.ButtonNext)).setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
        }

    	if(App.useNewInterface(getContext()))
    		((ImageView)findViewById(R.id.ImageViewTitle)).setImageResource(R.drawable.main_contacts_newinterface);
    	
    	// Setup the "Do not import" button
    	((CheckBox)findViewById(R.id.CheckBoxDoNotImport)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	CheckBox doNotImportCheckBox = (CheckBox)view;
            	if(doNotImportCheckBox.isChecked())
            		uncheckBoxes();
            }
        });
    	((CheckBox)findViewById(R.id.CheckBoxDoNotImport)).setChecked(true); // default to not importing anything
    	

    	// Fills the list before initializeWizardViews runs. If READ_CONTACTS is missing, the
    	// load-accounts button below lets the user refill it later through onLoadAccounts.
    	fillAccounts();

        initializeWizardViews();

        if(findViewById(R.id.buttonLoadAccounts) != null) {
            findViewById(R.id.buttonLoadAccounts).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onLoadAccounts();
                }
            });
            // The button is made visible only while READ_CONTACTS is not granted. onLoadAccounts
            // hides it again after refilling the list.
            if (!App.hasPermission(getContext(), Manifest.permission.READ_CONTACTS))
                findViewById(R.id.buttonLoadAccounts).setVisibility(View.VISIBLE);
        }
    }
   
    /**
     * This gets called when the user presses the Next button
     */
    protected void onNext()
    {
        // ask for permissions
        if(!m_bAskedForPermissions && !hasPermission(new String[] {Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS })) {
            // Reached only on the first Next press when read or write contacts permission is
            // missing. The method returns right after showing the dialog, and the dialog's buttons
            // call onNext again.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);

            final View messageView = View.inflate(getContext(), R.layout.message_with_url, null);
            final TextView tvMessage = (TextView)messageView.findViewById(R.id.textMessage);
            final TextView tvURL = (TextView)messageView.findViewById(R.id.textURL);

            tvMessage.setText(getString(R.string.synchroize_with_native_contacts) + "\n\n" + getString(R.string.this_will_give_access_to_contacts));

            // Turns the whole privacy-policy text into a link that opens PrivacyDialog.
            // LinkMovementMethod is what lets the TextView pass the tap to the span.
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    new PrivacyDialog(getContext()).show();
                }
            };
            String sPrivacy = getString(R.string.privacy_policy);
            final SpannableString ss = new SpannableString(sPrivacy);
            ss.setSpan(cs, 0, sPrivacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvURL.setText(ss);
            tvURL.setMovementMethod(LinkMovementMethod.getInstance());

            builder.setView(messageView);

            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The Runnable given to requestPermission records syncAndroidContactsToPC as 1
                    // and calls onNext again. By then m_bAskedForPermissions skips the dialog.
                    requestPermission(new String[] {Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS }, new Runnable() {
                        public void run() {
                            App.setPrefLong(getContext(), "syncAndroidContactsToPC", 1L);

                            WizardImportContactsActivity.this.onNext();
                        }
                    });
                }
            });

            builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Declining stores 0 for the same preference and still moves the wizard
                    // forward, without asking for permission.
                    App.setPrefLong(getContext(), "syncAndroidContactsToPC", 0L);

                    WizardImportContactsActivity.this.onNext();
                }
            });
            builder.show();
            // Set right after show(), before any button can be pressed, so the nested onNext call
            // cannot show the dialog a second time.
            m_bAskedForPermissions = true;
            return;
        }else {
            // Reached only when no dialog was shown. The base step runs before the page chooses
            // between importing, finishing or moving on.
            super.onNext();
        }
		
		// A non-empty selection starts an import. onImportComplete later clears the list and calls
		// back here, so that second pass takes one of the other branches.
		if(m_arrayImports.size() > 0) { // try to import
			onImport();
		}else if(m_bIsStandalone) {
			finish();
		}else {
			Intent intent;
			// The next page is chosen in this order: calendar import if any calendar account has
			// records; otherwise the tablet-mode page on tablet-sized devices; otherwise the
			// finish page.
			if (WizardImportEventsActivity.isImportEventsNeeded(getContext())) {
				intent = new Intent(this, WizardImportEventsActivity.class);
			}else {
				if(DejaLink.isDeviceTabletSized(this)) {
					intent = new Intent(this, WizardTabletModeActivity.class);
				}else {
					intent = new Intent(this, WizardFinishActivity.class);
				}
			}
			// Passes this page's extras on to the next page, including the standalone flag.
			if (getIntent().getExtras() != null)
				intent.putExtras(getIntent().getExtras());
			startActivity(intent);
		}
    }

	/**
	 * Returns true as soon as it finds one contact account that holds at least one record and
	 * whose type differs from the app's own (compared ignoring case). It returns false on a null
	 * lookup or when no account qualifies. For example, foreign accounts with counts 0 and then 12
	 * give true at the second one.
	 */
	public static boolean isImportContactsNeeded(final Context context) {
		boolean bIsNeeded = false;
		ArrayList<AndroidAccount> arrayAccounts = ContactsSync.getContactAccounts(context, false, true);
		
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
     * Fill the list with the contact accounts that can be imported
     */
    protected void fillAccounts()
    {
		// Uses the same filter as isImportContactsNeeded, but keeps every matching account instead
		// of stopping at the first.
		ArrayList<AndroidAccount> arrayAccounts = ContactsSync.getContactAccounts(getContext(), false, true);
		ArrayList<OS20Helper.AccountTypeInfo> arrayAccountTypes = new ArrayList<>();
		// Account type info is loaded only on SDK 5 and above. Below that, the adapter gets an
		// empty list.
		if(App.GetSdkVersion() >= 5)
            arrayAccountTypes = OS20Helper.getAccountTypeInfo(getContext());
		
		ArrayList<AndroidAccount> importableAccounts = new ArrayList<>();
		if(arrayAccounts != null) {
			int iCount = arrayAccounts.size();
			for(int i=0;i<iCount;i++) {
				AndroidAccount account = arrayAccounts.get(i);
                // Don't include accounts that match the one used for ZaldaNix
				// or accounts with no records
				if(!account.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) && // make sure it's not our account type
						account.m_lRecordCount > 0) // has records
                    importableAccounts.add(account);
            }
        }
		RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerViewImportAccounts);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// Each call builds a new adapter, so a refill from onLoadAccounts replaces the old rows
		// while the selection list itself is kept.
		adapter = new ImportAccountsAdapter(this,
				importableAccounts,
				arrayAccountTypes,
				m_arrayImports,
				((importAccount, isChecked) -> {
					// Checking an account clears "do not import", while unchecking leaves it
					// alone. In both cases the Next label is refreshed.
					if(isChecked)
						((CheckBox)findViewById(R.id.CheckBoxDoNotImport)).setChecked(false); // uncheck "do not import" if something is selected
					updateNextButton();
				}));
		recyclerView.setAdapter(adapter);
    }
    
	/**
	 * Update the Next button to respond properly depending on whether there's accounts selected or not
	 */
	protected void updateNextButton()
	{
		// Both branches follow the same label rule: Import when at least one account is selected,
		// Next when none are.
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

		m_sync = ContactsSync.newInstance(getContext(), m_handler);
		showGenericProgress(Utility.getString(getString(R.string.import_progress),"0"), 0, new ProgressCancelCallback() {
			public void onCancel() {
				m_sync.cancel();
			}
		});
		m_sync.setSyncCallback(new ContactsSync.SyncCallback() {
			public void setConduit(int conduitID) {
			}
			public void updateStatus(final int conduitID, final int iOnRecord, final int iTotalRecords) {
				m_handler.post(new Runnable() {
					public void run() {
						// Computes the percentage by integer division. For example, record 25 of
						// 200 gives 2500 / 200 = 12. The update is posted through m_handler rather
						// than run in the callback itself.
						int val = 100*iOnRecord / iTotalRecords;
                        updateGenericProgress(Utility.getString(getString(R.string.import_progress),Integer.toString(val)), val);
					}
				});
			}
		});
		
		// start a new thread to do the sync
		Thread thread = new Thread() {
			// syncToCLDB runs on this worker thread with the selected accounts. Completion is then
			// posted through m_handler, so onImportComplete does not run on the worker thread.
			public void run() {
				m_sync.syncToCLDB(m_arrayImports);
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

		// Clearing the list before calling onNext is what stops onNext from starting the same
		// import again.
		m_arrayImports.clear();
		onNext();
	}

	/**
	 * Uncheck all the check boxes populated in the list
	 */
	protected void uncheckBoxes()
	{
		// Empties the shared selection, asks the adapter to redraw its rows, and resets the Next
		// label.
		m_arrayImports.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		updateNextButton();
	}

	protected void onLoadAccounts() {
		// Without READ_CONTACTS, the method asks for it and returns. The Runnable then calls this
		// method again, which passes the check this time, refills the list and hides the button.
		if(!hasPermission(Manifest.permission.READ_CONTACTS)) {
			requestPermission(Manifest.permission.READ_CONTACTS, new Runnable() {
				public void run() {
					onLoadAccounts();
				}
			});
			return;
		}

        fillAccounts();
        findViewById(R.id.buttonLoadAccounts).setVisibility(View.GONE);
    }
}
