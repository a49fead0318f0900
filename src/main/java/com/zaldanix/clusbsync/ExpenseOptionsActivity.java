/*
 * Provides the expense settings screen. It wires the layout's controls, fills them from stored
 * preferences and the database in loadSettings, and writes the search-launch flag and default
 * category back in saveSettings. Three clickable rows open list editors for types, methods and
 * currencies, and onActivityResult rebuilds each row's summary when its editor returns.
 * Deduplication runs as a chain: confirm, scan for duplicates on a background thread, confirm the
 * merge with counts, back up the database, then merge on another thread, with progress posted
 * through m_handler and cancellation shared through m_bCancelDedupe. Wiping deletes expense
 * records after a typed confirmation.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ExpenseOptionsActivity extends BaseOptionsActivity {
	public static final String TAG = "ExpenseOptionsActivity";
	protected SettingsSpinner m_spinnerViewSize = null;
	protected SettingsSpinner m_spinnerListSize = null;
	protected SettingsSpinner m_spinnerEditSize = null;
	protected SettingsClickable m_clickableExpenseTypes = null;
	protected SettingsClickable m_clickableExpenseMethods = null;
	protected SettingsClickable m_clickableExpenseCurrencies = null;
	private SettingsCheckBox m_checkLaunchInSearch = null;
	private SettingsSpinner m_spinnerDefaultCategory = null;
	private SettingsClickable m_clickableDeduplicate = null;
	private SettingsClickable m_clickableWipeDejaOfficeRecords = null;
	/**
	 * Set by the progress dialogs' cancel callbacks on the UI thread and read by the background
	 * scan and merge through onProgress, whose return value tells them whether to go on; it also
	 * suppresses the "no duplicates" message after a cancelled scan.
	 */
	protected boolean m_bCancelDedupe = false;
	
	@Override protected int getRecordType() {return 6;};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initializeView() {
		super.initializeView();
	    // requestWindowFeature must come before setContentView on the next line, or Android
	    // throws; the title bar is instead added into LinearLayoutTitle.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.expense_options);
	    TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 34);

		m_spinnerListSize = (SettingsSpinner)findViewById(R.id.SpinnerListSize);
		m_spinnerListSize.addDisplayOptions(this);
		m_spinnerViewSize = (SettingsSpinner)findViewById(R.id.SpinnerViewSize);
		m_spinnerViewSize.addDisplayOptions(this);
		m_spinnerEditSize = (SettingsSpinner)findViewById(R.id.SpinnerEditSize);
		// The edit-size spinner offers only these two sizes, while the list and view spinners are
		// filled by addDisplayOptions.
		m_spinnerEditSize.addOption(DisplaySize.getDisplaySizeName(getContext(), DisplaySize.DISPLAYSIZE_DELIGHTFUL), DisplaySize.DISPLAYSIZE_DELIGHTFUL);
		m_spinnerEditSize.addOption(DisplaySize.getDisplaySizeName(getContext(), DisplaySize.DISPLAYSIZE_TYPEA), DisplaySize.DISPLAYSIZE_TYPEA);
		// All three size spinners are hidden, yet loadSettings still sets their selections from
		// the stored display sizes.
		m_spinnerListSize.setVisibility(View.GONE);
		m_spinnerViewSize.setVisibility(View.GONE);
		m_spinnerEditSize.setVisibility(View.GONE);

		m_clickableExpenseTypes = (SettingsClickable)findViewById(R.id.ClickableExpenseTypes);
		m_clickableExpenseTypes.setEllipsizeDescription(true);
		m_clickableExpenseTypes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onExpenseTypes();
			}
		});

		m_clickableExpenseMethods = (SettingsClickable)findViewById(R.id.ClickableExpenseMethods);
		m_clickableExpenseMethods.setEllipsizeDescription(true);
		m_clickableExpenseMethods.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onExpenseMethods();
			}
		});
		
		m_clickableExpenseCurrencies = (SettingsClickable)findViewById(R.id.ClickableExpenseCurrency);
		m_clickableExpenseCurrencies.setEllipsizeDescription(true);
		m_clickableExpenseCurrencies.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onExpenseCurrencies();
			}
		});

		m_clickableDeduplicate = (SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate);
		m_clickableDeduplicate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDeduplicate();
			}
		});
		m_clickableWipeDejaOfficeRecords = (SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
		m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onWipeDejaOfficeRecords();
			}
		});
		m_checkLaunchInSearch = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);
		m_spinnerDefaultCategory = (SettingsSpinner)findViewById(R.id.SpinnerDefaultCategory);
		// The category spinner is filled here so that loadSettings can later select the stored
		// category in it by object.
		fillDefaultCategorySpinner(m_spinnerDefaultCategory);		
	}

	@Override
	protected void loadSettings() {
		super.loadSettings();
		// Without a database none of the values below can be read, so the controls keep the state
		// initializeView left them in.
		if (App.DB == null) return;
		m_spinnerListSize.setOption(DejaLink.loadDisplaySize(ExpensesListActivity.class, 0));
		m_spinnerViewSize.setOption(DejaLink.loadDisplaySize(ExpenseViewActivity.class, 0));
		m_spinnerEditSize.setOption(DejaLink.loadDisplaySize(ExpenseActivity.class, 0));
		// Selects the entry whose object equals the stored category string, with an empty string
		// when nothing was saved.
		m_spinnerDefaultCategory.setOptionByObject(App.getPrefStr("defaultCategoryExpense", ""));
		updateExpenseTypes();
		updateExpenseMethods();
		updateExpenseCurrencies();
		// The flag is stored as a long: 1 means checked, any other value unchecked.
		m_checkLaunchInSearch.setChecked(App.getPrefLong("launchInSearchExpense", 0) == 1);
	}

	@Override
	protected void saveSettings() {
		super.saveSettings();
		if (App.DB == null) return;
		
		// Both preferences are written inside one database transaction; a failure in either is
		// logged, the transaction is still ended, and then checkCommitPrefs(true) runs.
		App.DB.beginTransaction();
		try {
			App.setPrefLong("launchInSearchExpense", m_checkLaunchInSearch.isChecked() == true ? 1 : 0);
			// The cast requires the spinner's item objects to be strings; loadSettings matches the
			// same stored value back with setOptionByObject.
			App.setPrefStr("defaultCategoryExpense", (String) m_spinnerDefaultCategory.getSelectedItemObject());
		} catch (Exception e) {
			Log.e(TAG, "saveOptions failed", e);
		}
		App.DB.endTransaction();
		App.DB.checkCommitPrefs(true);
	}
	
	/**
	 * Request codes passed to startActivityForResult so onActivityResult knows which summary row
	 * to rebuild.
	 */
	protected static final int ACTIVITYRESULT_EXPENSETYPES = 1;
	protected static final int ACTIVITYRESULT_EXPENSEMETHODS = 2; 
	protected static final int ACTIVITYRESULT_EXPENSECURRENCIES = 3; 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code and data are ignored: however the editor closes, its summary is rebuilt
		// from the database, so edits made before backing out still show.
		switch(requestCode) {
		case ACTIVITYRESULT_EXPENSETYPES:
			updateExpenseTypes();
			break;
			
		case ACTIVITYRESULT_EXPENSEMETHODS:
			updateExpenseMethods();
			break;
			
		case ACTIVITYRESULT_EXPENSECURRENCIES:
			updateExpenseCurrencies();
			break;
		}
	}

	/*************************************************************
	 *	onExpenseTypes
	 * @brief Click event for the expense types button
	 *************************************************************/
	protected void onExpenseTypes() {
		Intent intent = new Intent(getContext(), ExpenseTypeList.class);
		startActivityForResult(intent, ACTIVITYRESULT_EXPENSETYPES);
	}
	
	/*************************************************************
	 *	updateExpenseTypes
	 * @brief Update the expense types description
	 *************************************************************/
	protected void updateExpenseTypes() {
		Cursor cursor = App.DB.getExpenseTypes();
		String strType = "";
		if (cursor != null) {
			String strName;
			int iCount;
			
			// List at most 7 names, then an ellipsis
			for(iCount=0, cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext()) {
				// Column 1 of the cursor holds the display name.
				strName = cursor.getString(1);
				// Example: with nine names, the first seven are joined as "A, B, ..., G"; the
				// eighth raises iCount to 8, appends ", ..." and stops, so the ninth is never
				// read. Exactly seven names give no ellipsis, and an empty or null cursor leaves
				// the description empty.
				if (++iCount > 7) {
					strType += ", ...";
					break;
				}
				if (strType.length() > 0) strType += ", ";
				strType += strName;
			}
			cursor.close();
		}
		
		m_clickableExpenseTypes.setDescription(strType);
	}

	/*************************************************************
	 *	onExpenseMethods
	 * @brief Click event for the expense methods button
	 *************************************************************/
	protected void onExpenseMethods() {
		Intent intent = new Intent(getContext(), ExpenseMethodList.class);
		startActivityForResult(intent, ACTIVITYRESULT_EXPENSEMETHODS);
	}
	
	/*************************************************************
	 *	updateExpenseMethods
	 * @brief Update the expense methods description
	 *************************************************************/
	protected void updateExpenseMethods() {
		// Methods come from Expenses rather than App.DB, but are summarised with the same
		// seven-name rule as types and currencies.
		Cursor cursor = Expenses.getMethods();
		String strType = "";
		if (cursor != null) {
			String strName;
			int iCount;
			
			// List at most 7 names, then an ellipsis
			for(iCount=0, cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext()) {
				strName = cursor.getString(1);
				if (++iCount > 7) {
					strType += ", ...";
					break;
				}
				if (strType.length() > 0) strType += ", ";
				strType += strName;
			}
			cursor.close();
		}
		
		m_clickableExpenseMethods.setDescription(strType);
	}
	
	/*************************************************************
	 *	onExpenseCurrencies
	 * @brief Click event for the expense currencies button
	 *************************************************************/
	protected void onExpenseCurrencies() {
		Intent intent = new Intent(getContext(), ExpenseCurrencyList.class);
		startActivityForResult(intent, ACTIVITYRESULT_EXPENSECURRENCIES);
	}

	/*************************************************************
	 *	updateExpenseCurrencies
	 * @brief Update the expense currency description
	 *************************************************************/
	protected void updateExpenseCurrencies() {
		Cursor cursor = App.DB.getExpenseCurrencies();
		String strType = "";
		if (cursor != null) {
			String strName;
			int iCount;
			
			// List at most 7 names, then an ellipsis
			for(iCount=0, cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext()) {
				strName = cursor.getString(1);
				if (++iCount > 7) {
					strType += ", ...";
					break;
				}
				if (strType.length() > 0) strType += ", ";
				strType += strName;
			}
			cursor.close();
		}
		
		m_clickableExpenseCurrencies.setDescription(strType);
	}
	
	/*************************************************************
	 *	onDeduplicate
	 * @brief Find and remove duplicate records
	 *************************************************************/
	protected void onDeduplicate() {
		// This first dialog only asks for consent; the scan starts when Yes is pressed, and No
		// just closes the dialog.
		if (App.DB == null) return;
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(R.string.app_name);
		alert.setMessage(R.string.merge_duplicates_confirmation);
		alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Reset so a cancel from an earlier run does not stop this scan at its first
				// progress report.
				m_bCancelDedupe = false;
				final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
					@Override
					public boolean onProgress(String strTitle, int iPercent, int iCount1, int iCount2) {
						// onProgress is called on the scan thread, so the dialog update is posted
						// to m_handler to run on the UI thread; the flag is read directly, so a
						// cancel takes effect at the next report.
						m_handler.post(new Runnable() {
							@Override
							public void run() {
								updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_expenses), Integer.toString(iPercent)), iPercent);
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
				
				// Display the progress window
				showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_expenses), "0"), 0, new ProgressCancelCallback() {
					@Override
					public void onCancel() {
						m_bCancelDedupe = true;
					}
				});
				
				// Find the duplicate expenses in the background
				Thread t = new Thread() {
					public void run() {
						// The scan runs off the UI thread; its result, which may be null or empty,
						// is handed back through m_handler so the next dialog is built on the UI
						// thread.
						final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateExpenses(callback);
						m_handler.post(new Runnable() {
							@Override
							public void run() {
								onDeduplicateConfirmMerge(arrayDuplicateRecords);
							}
						});
					}
				};
				t.start();
        	}
		});		

		alert.setNegativeButton(R.string.No, null);
		alert.show();
	}

	/*************************************************************
	 *	onDeduplicateConfirmMerge
	 * @brief Ask the user to confirm the merge
	 *************************************************************/
	protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		if (arrayDuplicateRecords != null && arrayDuplicateRecords.size() > 0) {
			// Total expense count, shown next to the duplicate total in the merge prompt.
			int iRecordCount = (int)App.DB.getRecordCount("expenses");
			int iDuplicates  = 0;
			// Each group counts its ids minus one; groups of three and two ids give 2 + 1 = 3.
			for (ClSqlDatabase.DuplicateRecord d : arrayDuplicateRecords) iDuplicates += d.DuplicateIds.size() - 1;
			
			alert.setTitle(R.string.app_name);
			alert.setMessage(Utility.getString(getString(R.string.merge_confirm), Integer.toString(iRecordCount), Integer.toString(iDuplicates)));
			alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					onDeduplicateMerge(arrayDuplicateRecords);
	        	}
			});		
			alert.setNegativeButton(R.string.No, null);
			alert.show();
		} else if (!m_bCancelDedupe) {
			alert.setTitle(R.string.app_name);
			alert.setMessage(getString(R.string.no_duplicates_found));
			alert.setPositiveButton(R.string.ok, null);
			alert.show();
		}
	}

	/*************************************************************
	 *	onDeduplicateMerge
	 * @brief Perform the merge, the user confirms, merge the records
	 *************************************************************/
	protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords) {
		ClxSimpleDateFormat df = new ClxSimpleDateFormat("yyyy-MM-dd");
		String strBackupFileName, strBackupFullPath;
		
		if (App.DB == null) return;

		// Backup the database
		strBackupFileName = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-" + df.format(System.currentTimeMillis());
		if (App.DB.isEncrypted()) strBackupFileName += "_enc";
		strBackupFileName += ".db";
		strBackupFullPath = App.getStorageLocationBackups(getContext()) + strBackupFileName; 
		// The backup is made only when no file of that name exists, so repeated merges on one day
		// keep that day's first backup; it runs on the UI thread before the merge thread starts.
		if (new File(strBackupFullPath).exists() == false) App.backupDatabase(getContext(), strBackupFileName);
	    
		// Reset so a cancel left over from the scan does not abort the merge at its first progress
		// report.
		m_bCancelDedupe = false;
		final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
			@Override
			public boolean onProgress(String strTitle, final int iPercent, int iCount1, int iCount2) {
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						updateGenericProgress(getString(R.string.merging_records), iPercent);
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

		showGenericProgress(getString(R.string.merging_records), 0, new ProgressCancelCallback() {
			@Override
			public void onCancel() {
				m_bCancelDedupe = true;
			}
		});

		// The merge runs on its own thread; the progress dialog is dismissed only by the
		// callback's onComplete, posted back to the UI thread.
		Thread t = new Thread() {
			public void run() {
				// Merge all the records
				App.DB.mergeDuplicateExpenses(arrayDuplicateRecords, callback);
			}
		};
		t.start();
	}

	/*************************************************************
	 *	onWipeDejaOfficeRecords
	 * @brief Ask the user to confirm wiping all expense records
	 *************************************************************/
	protected void onWipeDejaOfficeRecords() {
		showTextInputDialog(getContext().getString(R.string.app_name),
				Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt), getContext().getString(R.string.app_name_Expense)),
				null,
				null,
				new TextInputDialog.OnTextInputListener() {
					@Override
					public void onResult(String strText, boolean bButton2) {
						// Only the word wipe, in any letter case, goes on to the delete; other
						// text or null does nothing.
						if (strText != null && strText.equalsIgnoreCase("wipe")) {
							onWipeDejaOfficeRecordsConfirmed();
						}
					}
				}
		);
	}
	
	/*************************************************************
	 *	onWipeDejaOfficeRecordsConfirmed
	 * @brief Deletes all of the expense records
	 *************************************************************/
	protected void onWipeDejaOfficeRecordsConfirmed() {
		if (App.DB != null) {
			 // Null selection and arguments put no filter on the delete under
			 // Expenses.CONTENT_URI; the toast is shown only after the call returns.
			 App.DB.delete(Expenses.CONTENT_URI, null, null);
			 Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
		}
	}
}
