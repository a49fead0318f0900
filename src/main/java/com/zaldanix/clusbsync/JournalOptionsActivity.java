/*
 * Journal settings screen: it loads journal preferences into custom settings controls, writes them
 * back in one database transaction, and runs maintenance actions on the journal history records.
 * Deduplication is a chain of steps. A confirmation dialog starts a worker thread that finds
 * duplicate histories, and the result is posted back through m_handler to a second confirmation. A
 * further worker then merges the duplicates after a dated backup of the database. Both workers
 * share m_bCancelDedupe with the progress dialog's cancel callback. The SMS collection category
 * choice is held as a list of category IDs and converted to and from a semicolon-separated name
 * string for the stored preference.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class JournalOptionsActivity extends BaseOptionsActivity
{
    protected SettingsCheckBox  m_checkAddUseDejaJournal            = null;
    protected SettingsClickable m_clickableDeduplicate              = null;

    
    private SettingsCheckBox    m_checkLaunchInSearch               = null;
    private SettingsClickable   m_clickableWipeDejaOfficeRecords    = null;
    private SettingsSpinner     m_spinnerDefaultCategory            = null;
    private SettingsCheckBox    m_checkAddJournalAfterCompletion    = null;

    public final static String TAG = "JournalOptionsActivity";
    
    /**
     * Written by the progress dialog's cancel callback and read by the progress callbacks running
     * on the worker threads. It is reset to false before each find or merge starts.
     */
    protected boolean m_bCancelDedupe = false;

    public final static int ACTIVITY_COLLET_SMS_CATEGORIES = 100; 
    
    /**
     * Category IDs chosen for SMS collection. An empty list is displayed as the "all" string and
     * stored as an empty preference.
     */
    private ArrayList<Long> m_arrayCollectSMSCategories = new ArrayList<Long>();
    /**
     * ID-to-category map filled in loadSettings. The display string and the stored preference both
     * need it to turn IDs into names and special codes.
     */
    private Hashtable<Long, ClSqlDatabase.CategoryInfo> m_hashIDToCategory = null;
    private long m_lCollectSMSOriginal = 0;
    private boolean m_bRunFullSMSSync = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.journal_options);
        
        LinearLayout linearTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
        TitleBarHelper.addTitleBar(this, linearTitle, this, 36);
        
        m_checkAddUseDejaJournal            = (SettingsCheckBox)findViewById(R.id.SettingsCheckboxUseJournal);
        m_clickableDeduplicate              = (SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate);
        m_clickableDeduplicate.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onDeduplicate();
            }
        });
        m_clickableWipeDejaOfficeRecords    = (SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
        m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onWipeDejaOfficeRecords();
            }
        });
        m_checkLaunchInSearch               = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);

        m_spinnerDefaultCategory            = (SettingsSpinner)findViewById(R.id.SpinnerDefaultCategory);
        fillDefaultCategorySpinner(m_spinnerDefaultCategory);
        
        // Unchecking use-journal disables search launch, default category, deduplicate and wipe,
        // and checking it again re-enables all four.
        m_checkAddUseDejaJournal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                m_checkLaunchInSearch.setEnabled(isChecked);
                m_spinnerDefaultCategory.setEnabled(isChecked);
                
                m_clickableDeduplicate.setEnabled(isChecked);
                m_clickableWipeDejaOfficeRecords.setEnabled(isChecked);
            }
        });
        
        m_checkAddJournalAfterCompletion = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxAddJournalAfterCompletion);
    }

    @Override
    protected void saveSettings()
    {
        super.saveSettings();

        // All preference writes share one transaction, followed by checkCommitPrefs(true). Any
        // exception is only logged, so a failed save is not reported to the user.
        try
        {
            App.DB.beginTransaction();

            // Booleans are stored as 1 or 0 and read back by comparing with 1.
            App.setPrefLong("launchInSearchHistory",    (m_checkLaunchInSearch.isChecked())         ? 1 : 0);
            App.setPrefLong("useDejaJournal",           (m_checkAddUseDejaJournal.isChecked())      ? 1 : 0);
            App.setPrefStr ("defaultCategoryJournal",(String) m_spinnerDefaultCategory.getSelectedItemObject());
            // The categories are stored as names rather than IDs, through
            // collectSMSCategoriesToPreference.
            App.setPrefStr ("collectSMSCategories",collectSMSCategoriesToPreference());
            App.setPrefLong("historyAddAfterCompletion", (m_checkAddJournalAfterCompletion.isChecked())? 1 : 0);

            App.DB.endTransaction();
            App.DB.checkCommitPrefs(true);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "saveSettings()", ex);
        }
    }

    @Override
    protected void loadSettings()
    {
        super.loadSettings();
                
        m_lCollectSMSOriginal = App.getPrefLong("collectSMS");
        // When a key is missing, launch-in-search defaults to off (0) and use-journal defaults to
        // on (1).
        m_checkLaunchInSearch.setChecked(App.getPrefLong("launchInSearchHistory",   0) == 1);
        m_checkAddUseDejaJournal.setChecked(App.getPrefLong("useDejaJournal",       1) == 1);
        m_spinnerDefaultCategory.setOptionByObject(App.getPrefStr("defaultCategoryJournal", ""));
        m_checkAddJournalAfterCompletion.setChecked(App.getPrefLong("historyAddAfterCompletion") == 1);
        
        // This map must be loaded before saveSettings builds the category string. If it is null,
        // the saved list is empty and the display string falls back to "all".
        m_hashIDToCategory = App.DB.getCategoryListIDMap(0, true);
        setCollectSMSCategoriesFromPreference(App.getPrefStr("collectSMSCategories", ""));
    }

    protected void onDeduplicate()
    {
        if(App.DB == null)
        	return;
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.merge_duplicates_confirmation);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The flag is cleared so that a cancel from an earlier run does not stop this
                // search at once.
                m_bCancelDedupe = false;
                final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback()
                {
                    @Override
                    public boolean onProgress(String message, final int iPercent, int iRecordsRead, int iTotalRecords)
                    {
                        m_handler.post(new Runnable()
                        {
                            public void run()
                            {
                                updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_journal), Integer.toString(iPercent)), iPercent);
                            }
                        });
                        
                        // Returns false once the user has cancelled, which tells the search to
                        // stop.
                        return !m_bCancelDedupe;
                    }

                    public void onComplete()
                    {
                        m_handler.post(new Runnable()
                        {
                            public void run()
                            {
                                dismissGenericProgress();
                            }
                        });
                    }
                };

                showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_journal),"0"), 0, new BaseActivity.ProgressCancelCallback()
                {
                    public void onCancel()
                    {
                        m_bCancelDedupe = true;
                    }
                });

                // The search runs off the UI thread. Its result, even if null, empty or cut short
                // by a cancel, is posted back so that onDeduplicateConfirmMerge can decide what to
                // show.
                Thread thread = new Thread()
                {
                    public void run()
                    {
                        final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateHistories(callback);
                        m_handler.post(new Runnable()
                        {
                            public void run()
                            {
                                onDeduplicateConfirmMerge(arrayDuplicateRecords);
                            }
                        });
                    }
                };
                thread.start();
            }
        });
        builder.setNegativeButton(R.string.No, null);
        builder.show();
    }
    
    /**
     * Each duplicate group keeps one record, so a group adds its ID count minus one. For example,
     * groups of 2 and 3 IDs give 1 + 2 = 3, shown next to the total history count.
     */
    protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if(arrayDuplicateRecords != null && arrayDuplicateRecords.size() > 0)
        {
            int iTotalRecords = (int)App.DB.getRecordCount("history");
            int iDuplicateCount = 0;
            for(ClSqlDatabase.DuplicateRecord record:arrayDuplicateRecords)
                iDuplicateCount += record.DuplicateIds.size() - 1;
            
            builder.setTitle(R.string.app_name);
            builder.setMessage(Utility.getString(getString(R.string.merge_confirm), Integer.toString(iTotalRecords), Integer.toString(iDuplicateCount)));
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    onDeduplicateMerge(arrayDuplicateRecords);
                }
            });
            builder.setNegativeButton(R.string.No, null);
            builder.show();
        }
        else if(!m_bCancelDedupe)
        {
            builder.setTitle(R.string.app_name);
            builder.setMessage(getString(R.string.no_duplicates_found));
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
    }
    
    /**
     * Backs up the database before merging, then merges on a worker thread with the same progress
     * and cancel wiring as the search.
     */
    protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
    {
        String sFileName = null;
        ClxSimpleDateFormat sdf = new ClxSimpleDateFormat("yyyy-MM-dd");
        
        if(App.DB == null)
            return;

        //If the backup doesn't yet exist, then run it
        sFileName = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-" + sdf.format(System.currentTimeMillis());
        if(App.DB.isEncrypted())
            sFileName = sFileName + "_enc";
        
        // The name follows the pattern base-dedupe-yyyy-MM-dd.db, and an encrypted database adds
        // "_enc" before ".db". The name carries only the day, so repeated merges on the same day
        // reuse the first backup.
        sFileName = sFileName + ".db";
        
        String sDatabasePath = App.getStorageLocationBackups(getContext());
        File fileBackup = new File(sDatabasePath + sFileName);
        if(!fileBackup.exists()) //Note: this will keep us from writing over and over again, i.e., are you sure ++ are you REALLY sure, etc.
            App.backupDatabase(getContext(), sFileName);
        
        
        m_bCancelDedupe = false;
        final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback()
        {
            public boolean onProgress(String message, final int iPercent, int iRecordsRead, int iTotalRecords)
            {
                m_handler.post(new Runnable()
                {
                    public void run()
                    {
                        updateGenericProgress(getString(R.string.merging_records), iPercent);
                    }
                });
                
                return !m_bCancelDedupe;
            }

            public void onComplete()
            {
                m_handler.post(new Runnable()
                {
                    public void run()
                    {
                        dismissGenericProgress();
                    }
                });
            }
        };

        showGenericProgress(getString(R.string.merging_records), 0, new BaseActivity.ProgressCancelCallback()
        {
            public void onCancel()
            {
                m_bCancelDedupe = true;
            }
        });

        // The merge's onComplete callback dismisses the progress dialog, so this method does not
        // wait for the thread.
        Thread thread = new Thread()
        {
            public void run()
            {
                App.DB.mergeDuplicateHistories(arrayDuplicateRecords, callback);
            }
        };
        thread.start();
    }
    
    /**
     * The user must type "wipe" in any letter case. A cancel, which gives null text, or any other
     * text leaves the records untouched.
     */
    protected void onWipeDejaOfficeRecords()
    {
        showTextInputDialog(getContext().getString(R.string.app_name), Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt), getContext().getString(R.string.app_name_Journal)), null, null, new TextInputDialog.OnTextInputListener()
        {
            @Override
            public void onResult(String sText, boolean bCheckValue)
            {
                if(sText != null && sText.equalsIgnoreCase("wipe"))
                    onWipeDejaOfficeRecordsConfirmed();
            }
        });
    }
    
    protected void onWipeDejaOfficeRecordsConfirmed()
    {
        if(App.DB != null)
        {
            // A null selection with null arguments deletes every history row, not only the journal
            // rows shown here.
            App.DB.delete(History.CONTENT_URI, null, null);
            // The last SMS sync marker is reset to 0 together with the wipe.
            App.setPrefLong(getContext(), "lastSMSSync", 0);
            
            Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Opens the category picker in multi-select mode with a "no category" entry. The current
     * selection is passed as a long[] only when it is non-empty.
     */
    protected void onCollectSMSCategories()
    {
        Intent categoryListIntent = new Intent(getContext(), CategoryListActivity.class);

        ArrayList<Long> arrayInputSelectedCatgories = m_arrayCollectSMSCategories;
        categoryListIntent.putExtra("extraMultiPicker", true);
        categoryListIntent.putExtra("extraShowNoCategory", true);
        if(arrayInputSelectedCatgories != null)
        {
            int iCount = arrayInputSelectedCatgories.size();
            if(iCount > 0)
            {
                long lIDs[] = new long[iCount];
                for(int i = 0; i < iCount; i++)
                    lIDs[i] = arrayInputSelectedCatgories.get(i);
                
                categoryListIntent.putExtra("extraInputSelectedCategories", lIDs);
            }
        }
        
        // The request code routes the picker's result to onActivityResult and on to
        // onCollectSMSCategoriesComplete.
        startActivityForResult(categoryListIntent, ACTIVITY_COLLET_SMS_CATEGORIES);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode)
        {
            case ACTIVITY_COLLET_SMS_CATEGORIES:
                onCollectSMSCategoriesComplete(intent);
            break;
        }
    }

    protected void onCollectSMSCategoriesComplete(Intent intent)
    {   
    }
    
    /**
     * Joins category names with ", ". For example, IDs for Work and Home give "Work, Home", and an
     * empty list gives the localized "all" string.
     */
    protected String getCollectSMSCategoriesUIString()
    {
        String sUI = "";

        if(m_hashIDToCategory != null)
        {
            for(Long id:m_arrayCollectSMSCategories)
            {
                ClSqlDatabase.CategoryInfo info = m_hashIDToCategory.get(id);

                if(sUI.length() > 0)
                    sUI += ", ";

                sUI += info.m_sName;
            }
        }

        if(sUI.length() == 0)
            sUI = getString(R.string.all);

        return sUI;
    }
    
    /**
     * Joins entries with ";" and writes "-" for the category whose special code is 100. For
     * example, Work plus no category gives "Work;-" before normalizeList runs. An empty result is
     * returned unnormalized as "".
     */
    protected String collectSMSCategoriesToPreference()
    {
        String sPreference = "";

        if(m_hashIDToCategory != null)
        {
            for(Long id:m_arrayCollectSMSCategories)
            {
                ClSqlDatabase.CategoryInfo info = m_hashIDToCategory.get(id);

                if(sPreference.length() > 0)
                    sPreference += ";";

                //No category is translatable, use our special character if it is a no category
                if(info.m_iSpecialCode == 100)
                    sPreference += "-";
                else
                    sPreference += info.m_sName;
            }
        }

        if(sPreference.length() > 0)
            sPreference = CL_Tables.normalizeList(sPreference);
        
        return sPreference;
    }
    
    /**
     * Reverses collectSMSCategoriesToPreference: "-" is looked up as the empty category name. The
     * list is cleared first so that reloading does not append to it, and names that
     * getCategoryInfo cannot resolve are dropped.
     */
    protected void setCollectSMSCategoriesFromPreference(String sPreference)
    {
        String sArrayCategories[] = CL_Tables.listToArray(sPreference, ";");
        m_arrayCollectSMSCategories.clear();
        if(sArrayCategories != null)
        {
            for(String sCategory:sArrayCategories)
            {
                ClSqlDatabase.CategoryInfo categoryInfo = null;
                if(sCategory.equalsIgnoreCase("-"))
                    categoryInfo = getCategoryInfo("");
                else
                    categoryInfo = getCategoryInfo(sCategory);

                if(categoryInfo != null)
                    m_arrayCollectSMSCategories.add(categoryInfo.m_lID);
            }
        }
    }
    
    protected void onPromptForSMSMMSRemoval()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());

        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.prompt_sms_mms_removal);
        // Yes deletes all SMS and MMS messages through SmsMmsHelper, called directly in the click
        // handler. No does nothing.
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                SmsMmsHelper smsMmsHelper = new SmsMmsHelper(getContext());
                smsMmsHelper.deleteAllSMSMMS();
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.show();
    }

    protected boolean onBack()
    {
        if(super.onBack())
            return true;

        return false;
    }
    
    protected void onCollectSMSChanged(long lCollectSMS)
    {
    }
    
    protected void onSmsMmsSyncEnd()
    {
    	super.onSmsMmsSyncEnd();
    }
    
    @Override
    protected int getRecordType()
    {
        return 2;
    }
}
