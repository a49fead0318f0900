/*
 * Provides the category settings screen and two maintenance actions for the category table.
 * loadSettings and saveSettings move two preferences between the widgets and the app's preference
 * store: the multi-select checkbox is stored as 1 or 0, and the list-view filter spinner as the
 * long value of the chosen option. Deduplication runs in two background phases, find and then
 * merge. Each phase posts its progress to the UI through m_handler and reads the shared
 * m_bCancelDedupe flag, which the progress dialog's cancel button sets. Wiping asks the user to
 * type a word to confirm, then deletes unused categories in committed batches.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class CategoryOptionsActivity extends BaseOptionsActivity
    {
    public static final String TAG="CategoryOptionsActivity";
    /**
     * Bound in initializeView; clicking it starts the deduplicate flow.
     */
    protected SettingsClickable         m_clickableDeduplicate                      = null;
    private SettingsClickable           m_clickableWipeDejaOfficeRecords            = null;
    private SettingsCheckBox            m_checkboxCategoryFilterMultiSelect         = null;
    private SettingsSpinner             m_checkboxCategoryListViewCategoryFilter    = null;

    /**
     * Set by the progress dialog's cancel callback on the UI thread, and returned in negated form
     * by each onProgress call made from a worker thread. Cleared at the start of each phase so
     * that an earlier cancel does not stop a new run.
     */
    protected boolean                   m_bCancelDedupe                             = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
        {
        super.onCreate(savedInstanceState);        
        }
    
    @Override
    protected void initializeView()
        {
        super.initializeView();
        
        // Window features must be requested before setContentView. Moving this call after it makes
        // Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
          
        setContentView(R.layout.category_options);

        LinearLayout linearLayoutTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
        TitleBarHelper.addTitleBar(this, linearLayoutTitle, this, TitleBarHelper.APPLICATION_OPTIONS_CATEGORY);
        
        m_clickableDeduplicate = (SettingsClickable)this.findViewById(R.id.SettingsClickableDeduplicate);
        m_clickableDeduplicate.setOnClickListener(new View.OnClickListener() {                
            @Override
            public void onClick(View v)
                {
                onDeduplicate();
                }
            });
        
        m_clickableWipeDejaOfficeRecords = (SettingsClickable)this.findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
        m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener() {                
            @Override
            public void onClick(View v)
                {
                onWipeDejaOfficeRecords();
                }
            });
        
        m_checkboxCategoryFilterMultiSelect = (SettingsCheckBox)this.findViewById(R.id.SettingsCheckBoxFilterMultiSelect);
        
        m_checkboxCategoryListViewCategoryFilter = (SettingsSpinner)this.findViewById(R.id.SettingsCheckBoxListViewCategoryFilter);
        // The spinner's labels map to stored longs: show is 1 and hide-when-not-set is 0.
        // saveSettings saves the chosen long as categoryListViewFilter, and loadSettings selects
        // by that same value.
        m_checkboxCategoryListViewCategoryFilter.addOption(getString(R.string.show), 1L);
        m_checkboxCategoryListViewCategoryFilter.addOption(getString(R.string.hide_when_not_set), 0L);
        }
    
    @Override
    protected void saveSettings()
        {
        super.saveSettings();
        
        // With no open database, only the base class settings are saved.
        if(App.DB == null)
            return;
        
        // Both preference writes are grouped in one transaction. checkCommitPrefs(true) is called
        // after it closes.
        App.DB.beginTransaction();
        
        App.setPrefLong(getContext(), "categoryFilterMultiSelect", (m_checkboxCategoryFilterMultiSelect.isChecked() ? 1L : 0L));
        App.setPrefLong(getContext(), "categoryListViewFilter", m_checkboxCategoryListViewCategoryFilter.getSelectedItemLong());
        
        App.DB.endTransaction();
        App.DB.checkCommitPrefs(true);
        }
    
    @Override
    protected void loadSettings()
        {
        super.loadSettings();
        
        if(App.DB == null)
            return;
        
        // Only a stored 1 checks the box. Any other value, including one never set, leaves it
        // unchecked.
        m_checkboxCategoryFilterMultiSelect.setChecked((App.getPrefLong("categoryFilterMultiSelect") == 1L));
        m_checkboxCategoryListViewCategoryFilter.setOption(App.getPrefLong("categoryListViewFilter"));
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
                // Reset before a new search so that a cancel from an earlier run cannot end this
                // one at once.
                m_bCancelDedupe = false;
                
                final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback()
                        {
                        public boolean onProgress(String szMessage, final int iPercent, int iCurrentItem, int iItemCount)
                            {
                            // onProgress is called on the search thread, so the dialog update is
                            // posted to the UI thread instead of touching views here.
                            m_handler.post(new Runnable() 
                                {
                                @Override
                                public void run() 
                                    {
                                    updateGenericProgress(Utility.getString(getString(R.string.reading_categories), Integer.toString(iPercent)), iPercent);
                                    }
                                });
                            
                            // Returns false once the user has cancelled, which signals the search
                            // to stop.
                            return !m_bCancelDedupe;
                            }
                        
                        @Override
                        public void onComplete()
                            {
                            // Dismissal is also posted, because onComplete comes from the worker
                            // thread.
                            m_handler.post(new Runnable() 
                                {
                                @Override
                                public void run() 
                                    {
                                    dismissGenericProgress();
                                    }
                                });      
                            }
                        };
                        
                // The dialog starts at 0 percent and is shown before the thread starts, so cancel
                // is available from the first progress report.
                showGenericProgress(Utility.getString(getString(R.string.reading_categories), "0"), 0, new BaseActivity.ProgressCancelCallback()
                    {
                    @Override
                    public void onCancel()
                        {
                        m_bCancelDedupe = true;
                        }
                    });
                                
                Thread thread = new Thread()
                    {
                    public void run() 
                        {
                        // Runs off the UI thread. The result, which may be empty or null, goes
                        // back to the UI thread for confirmation.
                        final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateCategories(callback);
                        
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
    
    protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
        {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        
        if(arrayDuplicateRecords != null && arrayDuplicateRecords.size() > 0)
            {
            // The total count of category records, shown in the confirmation beside the number
            // that would be removed.
            int iRecords            = (int)App.DB.getRecordCount("categories");
            int iRecordsToDelete    = 0;
            
            for(ClSqlDatabase.DuplicateRecord duplicateRecord : arrayDuplicateRecords)
                iRecordsToDelete += (duplicateRecord.DuplicateIds.size() -1);

            builder.setTitle(R.string.app_name);
            builder.setMessage(Utility.getString(getString(R.string.merge_confirm), Integer.toString(iRecords), Integer.toString(iRecordsToDelete)));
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
        else
            {
            // An empty or null result after a cancel shows nothing. Without a cancel, it tells the
            // user no duplicates were found.
            if(m_bCancelDedupe == false)
                {
                builder.setTitle(R.string.app_name);
                builder.setMessage(getString(R.string.no_duplicates_found));
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
                }
            }
        }
    
    protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
        {
        // The date pattern goes into the backup file name, giving a name like
        // base-dedupe-yyyy-MM-dd.db.
        ClxSimpleDateFormat format = new ClxSimpleDateFormat("yyyy-MM-dd");
        
        if(App.DB == null)
            return;

        // Backup the current database.
        String szBackupName = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-" + format.format(System.currentTimeMillis());
        // Encrypted databases get an _enc suffix before the .db extension.
        if(App.DB.isEncrypted())
            szBackupName += "_enc";
        szBackupName += ".db";
        File f = new File(App.getStorageLocationBackups(getContext()) + szBackupName);
        // A backup is made only if no file with this name exists yet, so a second merge on the
        // same day keeps the first backup.
        if(f.exists() == false)
            App.backupDatabase(getContext(), szBackupName);
        
        // Cleared again because the merge has its own progress dialog and its own cancel.
        m_bCancelDedupe = false;
        
        final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback()
            {
            public boolean onProgress(String szMessage, final int iPercent, int iCurrentItem, int iItemCount)
                {
                m_handler.post(new Runnable() 
                    {
                    @Override
                    public void run() 
                        {
                        updateGenericProgress(getString(R.string.merging_records), iPercent);
                        }
                    });
                
                // Returns false after the user cancels, which signals the merge to stop. Records
                // merged before that point are not undone here.
                return !m_bCancelDedupe;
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
                        }
                    });      
                }
            };
        
        showGenericProgress(getString(R.string.merging_records), 0, new BaseActivity.ProgressCancelCallback()
            {
            @Override
            public void onCancel()
                {
                m_bCancelDedupe = true;
                }
            });
        
        // The merge runs on its own thread and posts no result. The user sees the end only when
        // onComplete dismisses the progress dialog.
        Thread thread = new Thread()
            {
            public void run() 
                {
                App.DB.mergeDuplicateCategories(arrayDuplicateRecords, callback);
                }
            };

        thread.start();
        }
    
    protected void onWipeDejaOfficeRecords()
        {
        // The prompt is built by inserting the localized word for categories into the confirmation
        // text.
        showTextInputDialog(getContext().getString(R.string.app_name), Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt), getContext().getString(R.string.categories)), null, null, new TextInputDialog.OnTextInputListener()
            {
            @Override
            public void onResult(String text, boolean bCanceled)
                {
                // Only the word wipe, in any letter case, continues. Cancelling or typing anything
                // else does nothing.
                if(text != null && text.equalsIgnoreCase("wipe"))
                    onWipeDejaOfficeRecordsConfirmed();
                }
            });
        }
    
    protected void onWipeDejaOfficeRecordsConfirmed()
        {
        if(App.DB == null)
            return;
        
        // Only categories returned as unused are deleted, not every category.
        ArrayList<ClSqlDatabase.CategoryInfo> arrayCategories = App.DB.getUnusedCategories();

        if(arrayCategories.size() > 0)
            {
            // Opens the first batch. The loop closes each batch and opens the next.
            App.DB.beginTransaction();
            
            int iDeleteCount = 0;
            for(ClSqlDatabase.CategoryInfo categoryInfo : arrayCategories)
                {
                App.DB.deleteCategory(categoryInfo.m_lID);
                iDeleteCount++;
                
                // Commit in batches of 100 deletions
                if(iDeleteCount >= 100)
                    {
                    App.DB.endTransaction();
                    App.DB.beginTransaction();
                    iDeleteCount = 0;
                    }
                }
            
            App.DB.endTransaction();
            }
        
        // The toast is shown even when there were no unused categories to delete.
        Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
        }
    }
