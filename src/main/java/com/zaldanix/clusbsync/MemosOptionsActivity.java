/*
 * Runs the memo options screen: it binds the layout's controls, loads and saves two memo
 * preferences, and starts two maintenance actions, merging duplicate memos and wiping all memo
 * records. Deduplication is a chain of steps. A confirmation dialog starts a worker thread that
 * finds duplicates, and its result is posted back to the handler. A second prompt shows the
 * counts, and on acceptance a backup is made and a second worker merges the records. The worker
 * threads report through progress callbacks that post UI updates to m_handler. The progress
 * dialog's cancel button and those callbacks share the m_bCancelDedupe flag.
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

public class MemosOptionsActivity extends BaseOptionsActivity
{
    private static final String TAG = "MemosOptionsActivity";
    
    private SettingsClickable       m_clickableDeduplicate           = null;
    private SettingsClickable       m_clickableWipeDejaOfficeRecords = null;

    private SettingsCheckBox        m_checkLaunchInSearch            = null;
    
    private SettingsSpinner         m_spinnerDefaultCategory         = null;

    /**
     * Set to true only by the progress dialog's cancel callback. The progress callbacks return its
     * negation, so false means keep going, and it is reset to false at the start of each find and
     * each merge. onDeduplicateConfirmMerge also reads it to skip the "no duplicates" message
     * after a cancel.
     */
    protected boolean               m_bCancelDedupe                  = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void initializeView()
    {
        super.initializeView();

        // Window features must be requested before setContentView adds content; Android rejects
        // the request once content is present.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.memos_options);
        
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_OPTIONS_MEMOS);
        
        m_clickableDeduplicate = (SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate);
        m_clickableDeduplicate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onDeduplicate();
            }
        });
        
        m_clickableWipeDejaOfficeRecords = (SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
        m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onWipeDejaOfficeRecords();
            }
        });
        
        m_checkLaunchInSearch = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);
        
        m_spinnerDefaultCategory = (SettingsSpinner)findViewById(R.id.SpinnerDefaultCategory);
        fillDefaultCategorySpinner(m_spinnerDefaultCategory);
    }
    
    @Override
    protected void loadSettings()
    {
        super.loadSettings();

        // Without a database the controls keep their layout defaults.
        if(App.DB == null) return;

        // The flag is stored as a long, 1 or 0; a missing preference reads as 0, so the box starts
        // unchecked.
        m_checkLaunchInSearch.setChecked(App.getPrefLong("launchInSearchMemos", 0L) == 1);
        
        // Selects the spinner option whose object equals the stored category string; an unset
        // preference looks up the empty string.
        m_spinnerDefaultCategory.setOptionByObject(App.getPrefStr("defaultCategoryMemo", ""));
    }

    @Override
    protected void saveSettings()
    {
        super.saveSettings();

        if(App.DB == null) return;
        
        // Both preference writes share one transaction. An exception is logged rather than thrown,
        // so endTransaction and checkCommitPrefs still run after a failed write.
        App.DB.beginTransaction();
        try
        {
            App.setPrefLong("launchInSearchMemos", (m_checkLaunchInSearch.isChecked() ? 1: 0));

            App.setPrefStr("defaultCategoryMemo", (String)m_spinnerDefaultCategory.getSelectedItemObject());
        }
        catch(Exception ex)
        {
            Log.e(TAG, "saveOptions failed", ex);
        }
        App.DB.endTransaction();
        App.DB.checkCommitPrefs(true);
    }

    @Override
    protected int getRecordType()
    {
        // Record type code this screen reports; Missions reports 1010 for its table.
        return 4;
    }
    
    protected void onDeduplicate()
    {
        if(App.DB == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Ask for confirmation before searching for duplicates
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.merge_duplicates_confirmation);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Clears any cancel left over from an earlier run, so the new search is not
                // stopped at its first progress report.
                m_bCancelDedupe = false;
                
                final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback()
                {
                    public boolean onProgress(String sMsg, final int iPercent, int iRecordIndex, int iRecordCount)
                    {
                        // Progress reports come from the worker thread, so the dialog update is
                        // posted to m_handler instead of touching views directly.
                        m_handler.post(new Runnable()
                        {
                            public void run()
                            {
                                updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_memos), Integer.toString(iPercent)), iPercent);
                            }
                        });
                        // Returning false tells findDuplicateMemos to stop once the user has
                        // pressed cancel.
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

                // The progress dialog is shown before the worker starts, so the first progress
                // post always has a dialog to update.
                showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_memos), "0"), 0, new BaseActivity.ProgressCancelCallback()
                {
                    @Override
                    public void onCancel()
                    {
                        m_bCancelDedupe = true;
                    }
                });
                Thread dedupeThread = new Thread()
                {
                    public void run()
                    {
                        // The search runs off the UI thread; its list, possibly null or empty, is
                        // handed back through m_handler for the follow-up prompt.
                        ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateMemos(callback);
                        m_handler.post(new Runnable()
                        {
                            public void run() 
                            {
                                onDeduplicateConfirmMerge(arrayDuplicateRecords);
                            }
                        });
                    }
                };
                
                dedupeThread.start();
            }
        });
        builder.setNegativeButton(R.string.No, null);
        builder.show();        
    }
    
    protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // A null list and an empty list both take the "no duplicates" branch.
        if((arrayDuplicateRecords != null) && (arrayDuplicateRecords.size() > 0))
        {            
            // Set up strings for confirmation prompt
            int iMemos = (int)App.DB.getRecordCount("memos");
            int iDuplicates = 0;
            // Each group holds one original plus its copies. Groups of 3 and 2 IDs give 2 + 1 = 3
            // duplicates.
            for(ClSqlDatabase.DuplicateRecord record: arrayDuplicateRecords)
                iDuplicates += record.DuplicateIds.size() - 1;  // Subtract one as original doesn't count as duplicate
            
            builder.setTitle(R.string.app_name);
            builder.setMessage(Utility.getString(getString(R.string.merge_confirm), Integer.toString(iMemos), Integer.toString(iDuplicates)));
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    onDeduplicateMerge(arrayDuplicateRecords);
                }
            });
            builder.setNegativeButton(R.string.No, null);
            builder.show();
        }
        else
        {
            // If the user intentionally canceled, don't bother to tell them that no duplicates were found
            if(!m_bCancelDedupe)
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
        // The stamp has day resolution, so all merges on one day share a single backup name.
        ClxSimpleDateFormat sdf = new ClxSimpleDateFormat("yyyy-MM-dd");
        
        if(App.DB == null) return;
        
        Log.d(TAG, "onDeduplicateMerge()");        

        // Back up current database prior to running merge
        Log.d(TAG, "Backing up database prior to merge");
        // The name is the database base name, "-dedupe-", and the day stamp.
        String sDest = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-" + sdf.format(System.currentTimeMillis());   
        if(App.DB.isEncrypted()) sDest += "_enc";   // Mark encrypted databases in the filename
        sDest += ".db";

        File file = new File(App.getStorageLocationBackups(getContext()) + sDest);
        // If a merge already ran today, the existing backup is kept. It still holds the state from
        // before that day's first merge.
        if(!file.exists())
            App.backupDatabase(getContext(), sDest);  // Create backup if it doesn't already exist
        
        m_bCancelDedupe = false;
        
        // Same callback pattern as the search, but the progress text is fixed and does not include
        // the percentage.
        final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback()
        {
            public boolean onProgress(String sMsg, final int iPercent, int iRecordIndex, int iRecordCount)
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
            @Override
            public void onCancel()
            {
                m_bCancelDedupe = true;
            }
        });
        Log.d(TAG, "Starting merge thread");
        // Nothing is posted back when the merge ends; the dialog is closed only by the callback's
        // onComplete.
        Thread dedupeThread = new Thread()
        {
            public void run()
            {
                // Merge runs on a background thread
                App.DB.mergeDuplicateMemos(arrayDuplicateRecords, callback);
            }
        };
        
        dedupeThread.start();
    }
    
    protected void onWipeDejaOfficeRecords()
    {
        // The prompt names the memo type. The wipe runs only if the user types "wipe" in any
        // letter case. Null text, other text or a cancel does nothing, and bUserCanceled itself is
        // not checked.
        showTextInputDialog(getContext().getString(R.string.app_name),
                            Utility.getString(getContext().getString(R.string.wipe_records_confirmation_prompt), getContext().getString(R.string.Memos)),
                            null, 
                            null, 
                            new TextInputDialog.OnTextInputListener()
                            {
                                @Override
                                public void onResult(String sText, boolean bUserCanceled)
                                {
                                    if((sText != null) && sText.equalsIgnoreCase("wipe"))
                                        onWipeDejaOfficeRecordsConfirmed();
                                }
                            });    
    }
    
    protected void onWipeDejaOfficeRecordsConfirmed()
    {
        if(App.DB != null)
        {
            // Passes no selection and no arguments, so no rows are filtered out of the memos
            // content URI.
            App.DB.delete(CL_Tables.Memos.CONTENT_URI, null, null);
            // The toast is shown whatever number of rows was removed.
            Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
        }
    }
}
