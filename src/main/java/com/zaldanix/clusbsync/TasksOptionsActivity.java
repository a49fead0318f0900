/*
 * A settings screen for tasks: it builds its spinners and check boxes, loads them from stored
 * preferences and writes them back, and runs tasks-wide maintenance. The maintenance actions are
 * merging duplicate tasks, deleting completed tasks and wiping every task. Settings flow from
 * initializeView (options filled) to loadSettings (preferences read into controls) to saveSettings
 * (controls written back inside one database transaction). Duplicate merging has three steps
 * joined through the shared m_handler and m_bCancelDedupe. A background search leads to a
 * confirmation on the UI thread, then to a backup and a background merge.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Each preference key read here has its default in loadSettings, and most are written back under
 * the same key in saveSettings.
 */
public class TasksOptionsActivity extends BaseOptionsActivity
{
    /**
     * Values stored under "taskSearchFields"; loadSettings falls back to
     * kMenuIndex_Search_Subject_Notes when nothing is stored.
     */
    public static final int kMenuIndex_Search_Subject               = 0;
    public static final int kMenuIndex_Search_Subject_Notes         = 1;
    
    private SettingsSpinner m_spinnerSearch = null;
    private SettingsCheckBox m_checkRollover = null;
    private SettingsSpinner m_spinnerPriorityStyle = null;
    private SettingsSpinner m_spinnerDefaultCategory = null;
    private SettingsCheckBox m_checkLaunchInSearch = null;
    private SettingsCheckBox m_checkSearchCompleted = null;
    private SettingsCheckBox m_checkNoDueDateAsToday = null;
    private SettingsCheckBox m_checkCombineTapZoneCategoryCompletion = null;
    private SettingsSpinner m_spinnerDefaultStartDate = null;
    private SettingsSpinner m_spinnerDefaultDueDate = null;
    private SettingsSpinner m_spinnerRolloverTime = null;
    private SettingsSpinner m_spinnerViewSize = null;
    private SettingsSpinner m_spinnerListSize = null;
    private SettingsSpinner m_spinnerEditSize = null;
    private SettingsClickable m_clickableDeduplicate = null;
    private SettingsClickable m_clickableWipeDejaOfficeRecords = null;
    /**
     * Shared between the UI thread, which sets it through the progress dialog's cancel callback,
     * and worker threads, which read it in onProgress to decide whether to keep going. It is reset
     * to false before each search and each merge.
     */
    protected boolean m_bCancelDedupe = false;
    
    @Override
    protected void initializeView()
    {
        super.initializeView();
        // Android only accepts window features requested before content is set, so this must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // No Title bar
        setContentView(R.layout.tasks_options);

        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 8);
        
        m_checkRollover = (SettingsCheckBox)findViewById(R.id.CheckBoxRollover);

        m_spinnerSearch = (SettingsSpinner)findViewById(R.id.SpinnerSearch);
        m_spinnerSearch.addOption(getString(R.string.Subject), kMenuIndex_Search_Subject);
        m_spinnerSearch.addOption(getString(R.string.SearchSubjectAndNotes), kMenuIndex_Search_Subject_Notes);

        m_spinnerPriorityStyle = (SettingsSpinner)findViewById(R.id.SpinnerPriorityStyle);
        m_spinnerPriorityStyle.addOption(getString(R.string.priority_style_basic), 0);
        m_spinnerPriorityStyle.addOption(getString(R.string.priority_style_numeric), 1);
        m_spinnerPriorityStyle.addOption(getString(R.string.priority_style_alpha), 2);

        m_spinnerListSize = (SettingsSpinner)findViewById(R.id.SpinnerListSize);
        // List and view spinners get the full set of display sizes from addDisplayOptions. The
        // edit spinner below is filled by hand.
        m_spinnerListSize.addDisplayOptions(this);
        
        m_spinnerViewSize = (SettingsSpinner)findViewById(R.id.SpinnerViewSize);
        m_spinnerViewSize.addDisplayOptions(this);

        m_spinnerEditSize = (SettingsSpinner)findViewById(R.id.SpinnerEditSize);

        // The edit screen offers only sizes DISPLAYSIZE_DELIGHTFUL and DISPLAYSIZE_TYPEA, unlike the list and view spinners.
        m_spinnerEditSize.addOption(DisplaySize.getDisplaySizeName(getContext(), DisplaySize.DISPLAYSIZE_DELIGHTFUL), DisplaySize.DISPLAYSIZE_DELIGHTFUL);
        m_spinnerEditSize.addOption(DisplaySize.getDisplaySizeName(getContext(), DisplaySize.DISPLAYSIZE_TYPEA), DisplaySize.DISPLAYSIZE_TYPEA);
        
        // Display size options are hidden
        {
            m_spinnerListSize.setVisibility(View.GONE);
            m_spinnerViewSize.setVisibility(View.GONE);
            m_spinnerEditSize.setVisibility(View.GONE);
        }
        
        // Clicks only open dialogs here; the real work starts from their positive buttons.
        m_clickableDeduplicate = (SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate);
        m_clickableDeduplicate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDeduplicate();
            }
        });
        
        m_clickableWipeDejaOfficeRecords = (SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
        m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onWipeDejaOfficeRecords();
            }
        });
        
        m_checkLaunchInSearch = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);

        findViewById(R.id.SettingsClickableDeleteCompletedTasks).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDeleteCompletedTasks();
            }
        });

        m_checkSearchCompleted = (SettingsCheckBox)findViewById(R.id.CheckBoxSearchCompleted);

        // Both date spinners store 0 for no default and 1 for today, under "taskDefaultStartDate"
        // and "taskDefaultDueDate".
        m_spinnerDefaultStartDate = (SettingsSpinner)findViewById(R.id.SpinnerDefaultStartDate);
        m_spinnerDefaultStartDate.addOption(getString(R.string.None), 0);
        m_spinnerDefaultStartDate.addOption(getString(R.string.today), 1);
        
        m_spinnerDefaultDueDate = (SettingsSpinner)findViewById(R.id.SpinnerDefaultDueDate);
        m_spinnerDefaultDueDate.addOption(getString(R.string.None), 0);
        m_spinnerDefaultDueDate.addOption(getString(R.string.today), 1);

        m_spinnerDefaultCategory = (SettingsSpinner)findViewById(R.id.SpinnerDefaultCategory);
        // Options are filled before loadSettings runs, so that setOptionByObject can find the
        // stored category string among them.
        fillDefaultCategorySpinner(m_spinnerDefaultCategory);
        
        m_checkNoDueDateAsToday = (SettingsCheckBox)findViewById(R.id.CheckBoxNoDueDateAsToday);
        m_checkCombineTapZoneCategoryCompletion = (SettingsCheckBox)findViewById(R.id.CheckBoxCombineTapZoneCategoryCompletion);

        // Minutes are zeroed once, and only the hour changes below, so each label shows a whole
        // hour in the user's time format.
        ClxSimpleDateFormat sdfNewDayTime = ClxSimpleDateFormat.getTimeFormat(getContext(), true);
        Calendar calNewDay = Calendar.getInstance();
        calNewDay.set(Calendar.MINUTE, 0);
        m_spinnerRolloverTime = (SettingsSpinner)findViewById(R.id.SpinnerRolloverTime);
        calNewDay.set(Calendar.HOUR_OF_DAY, 6);
        // Each stored value is the shown hour times 60: 6 gives 360, 7 gives 420, 8 gives 480 and
        // 9 gives 540.
        m_spinnerRolloverTime.addOption(sdfNewDayTime.format(calNewDay), 360);
        calNewDay.set(Calendar.HOUR_OF_DAY, 7);
        m_spinnerRolloverTime.addOption(sdfNewDayTime.format(calNewDay), 420);
        calNewDay.set(Calendar.HOUR_OF_DAY, 8);
        m_spinnerRolloverTime.addOption(sdfNewDayTime.format(calNewDay), 480);
        calNewDay.set(Calendar.HOUR_OF_DAY, 9);
        m_spinnerRolloverTime.addOption(sdfNewDayTime.format(calNewDay), 540);
    }

    @Override
    protected void loadSettings()
    {
        super.loadSettings();
        // With no open database nothing is loaded, and the controls keep the state that
        // initializeView gave them.
        if(App.DB == null) return;

        long lPriorityStyle = CL_Tables.Tasks.getPriorityStyle();
        m_spinnerPriorityStyle.setOption(lPriorityStyle);

        // A stored size is read for each of the list, view and edit screens, keyed by that
        // screen's class, with 0 as the default.
        long nListSize = DejaLink.loadDisplaySize(TasksListActivity.class, 0);
        m_spinnerListSize.setOption(nListSize);
        
        long nViewSize = DejaLink.loadDisplaySize(TaskViewActivity.class, 0);
        m_spinnerViewSize.setOption(nViewSize);
        
        long nEditSize = DejaLink.loadDisplaySize(TaskActivity.class, 0);
        m_spinnerEditSize.setOption(nEditSize);
        
        // Defaults differ by key: search fields default to subject plus notes (1), and
        // "searchCompletedTasks" defaults to 1 so that box starts checked. The other flags default
        // to 0.
        long lSearchOption = App.getPrefLong("taskSearchFields", kMenuIndex_Search_Subject_Notes);
        m_spinnerSearch.setOption(lSearchOption);

        long lRollover = App.getPrefLong("taskRolloverAuto", 0);
        m_checkRollover.setChecked(lRollover == 1);

        boolean bSearchOnLaunch = App.getPrefLong("launchInSearchTasks", 0) == 1;
        m_checkLaunchInSearch.setChecked(bSearchOnLaunch);

        boolean bSearchCompleted = App.getPrefLong("searchCompletedTasks", 1) == 1;
        m_checkSearchCompleted.setChecked(bSearchCompleted);

        boolean bNoDueDateAsToday = App.getPrefLong("taskNoDueDateAsToday", 0) == 1;
        m_checkNoDueDateAsToday.setChecked(bNoDueDateAsToday);

        // This key and "newDayTime" use the overload without a default argument.
        boolean bCombineTapZoneCategoryCompletion = App.getPrefLong("taskCombineTapZoneCategoryCompletion") == 1;
        m_checkCombineTapZoneCategoryCompletion.setChecked(bCombineTapZoneCategoryCompletion);

        long lDefaultStartDate = App.getPrefLong("taskDefaultStartDate", 0);
        m_spinnerDefaultStartDate.setOption(lDefaultStartDate);

        long lDefaultDueDate = App.getPrefLong("taskDefaultDueDate", 0);
        m_spinnerDefaultDueDate.setOption(lDefaultDueDate);
        
        String sDefaultCategory = App.getPrefStr("defaultCategoryTask", "");
        // The stored category string is matched against the spinner's option objects; an empty
        // string is the default when nothing is stored.
        m_spinnerDefaultCategory.setOptionByObject(sDefaultCategory);
        
        long lNewDayTime = App.getPrefLong("newDayTime");
        m_spinnerRolloverTime.setOption(lNewDayTime);
    }

    @Override
    protected void saveSettings()
    {
        super.saveSettings();
        // Without a database nothing is written, so changes made on screen are dropped.
        if(App.DB == null) return;

        // All preference writes share one transaction. They are closed by endTransaction before
        // checkCommitPrefs is asked to commit.
        App.DB.beginTransaction();

        long lSearchOption = m_spinnerSearch.getSelectedItemLong();
        App.setPrefLong("taskSearchFields", lSearchOption);

        long lPriorityStyle = m_spinnerPriorityStyle.getSelectedItemLong();
        App.setPrefLong("priorityStyle", lPriorityStyle);

        // Check boxes are stored as 1 or 0, matching the "== 1" tests in loadSettings.
        long lAutoRollover = m_checkRollover.isChecked() ? 1 : 0;
        App.setPrefLong("taskRolloverAuto", lAutoRollover);

        long lSearchOnLaunch = m_checkLaunchInSearch.isChecked() ? 1 : 0;
        App.setPrefLong("launchInSearchTasks", lSearchOnLaunch);

        long lSearchCompleted = m_checkSearchCompleted.isChecked() ? 1 : 0;
        App.setPrefLong("searchCompletedTasks", lSearchCompleted);

        long lNoDueDateAsToday = m_checkNoDueDateAsToday.isChecked() ? 1 : 0;
        App.setPrefLong("taskNoDueDateAsToday", lNoDueDateAsToday);

        long lCombineTapZoneCategoryCompletion = m_checkCombineTapZoneCategoryCompletion.isChecked() ? 1 : 0;
        App.setPrefLong("taskCombineTapZoneCategoryCompletion", lCombineTapZoneCategoryCompletion);

        long lDefaultStartDate = m_spinnerDefaultStartDate.getSelectedItemLong();
        App.setPrefLong("taskDefaultStartDate", lDefaultStartDate);

        long lDefaultDueDate = m_spinnerDefaultDueDate.getSelectedItemLong();
        App.setPrefLong("taskDefaultDueDate", lDefaultDueDate);
        
        String sDefaultCategory = (String)m_spinnerDefaultCategory.getSelectedItemObject();
        App.setPrefStr("defaultCategoryTask", sDefaultCategory);

        long lNewDayTime = m_spinnerRolloverTime.getSelectedItemLong();
        App.setPrefLong("newDayTime", lNewDayTime);
        
        App.DB.endTransaction();
        App.DB.checkCommitPrefs(true);
        
        // Runs after the preferences are committed, so the alarm is scheduled from the rollover
        // time just saved.
        DejaLink.scheduleNewDayAlarm(getContext());
    }

    /**
     * First step of merging: after a yes on the confirmation, the worker thread searches for
     * duplicates while a cancellable progress dialog runs. The result is then passed to
     * onDeduplicateConfirmMerge on the UI thread.
     */
    protected void onDeduplicate()
    {
        if(App.DB == null) return;
                
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getContext());
        confirmBuilder.setTitle(R.string.app_name);
        confirmBuilder.setMessage(R.string.merge_duplicates_confirmation);
        confirmBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Cleared before the search starts, so a cancel from an earlier run does not stop
                // this one.
                m_bCancelDedupe = false;
                
                // Copied into a final local so the anonymous callbacks and the worker thread can
                // post back to the UI thread.
                final Handler handler = m_handler;
                final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback()
                {
                    @Override
                    public boolean onProgress(String sMessage, final int nPercent, final int nRecordsRemaining, int nCurrent)
                    {
                        // onProgress is called from the worker thread, so view updates are posted
                        // to the handler instead of made directly. For example, nPercent 40 is put
                        // into the reading-tasks message and also passed as the bar value.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_tasks), Integer.toString(nPercent)), nPercent);
                            }
                        });

                        // Returning false once the user cancels tells findDuplicateTasks to stop
                        // reading.
                        return !m_bCancelDedupe;
                    }

                    @Override
                    public void onComplete()
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dismissGenericProgress();
                            }
                        });
                    }
                };
                
                // The dialog starts at 0 percent before the thread is started, so the first posted
                // update always has a dialog to change.
                showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_tasks), "0"), 0, new ProgressCancelCallback()
                {
                    @Override
                    public void onCancel()
                    {
                        m_bCancelDedupe = true;
                    }
                });

                new Thread()
                {
                    @Override
                    public void run()
                    {
                        // Runs off the UI thread; the list it returns is only used after being
                        // posted back through the handler.
                        final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateTasks(callback);

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onDeduplicateConfirmMerge(arrayDuplicateRecords);
                            }
                        });
                    }
                }.start();
            }
        });

        confirmBuilder.setNegativeButton(R.string.No, null);
        confirmBuilder.show();
    }

    /**
     * Second step, on the UI thread: it shows how many extra copies would be merged and waits for
     * a yes before calling onDeduplicateMerge. With an empty or null list it reports that nothing
     * was found, unless the search was cancelled.
     */
    protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
    {
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getContext());

        if(arrayDuplicateRecords != null && arrayDuplicateRecords.size() > 0)
        {
            // The task table total is shown beside the duplicate count so the user can compare the
            // two.
            int nTotal = (int)App.DB.getRecordCount("tasks");
            int nDupes = 0;
            // Each group counts all but one of its ids, because one record survives the merge. For
            // example, groups of 3 and 2 ids give 2 + 1 = 3 duplicates.
            for(ClSqlDatabase.DuplicateRecord dupe : arrayDuplicateRecords)
                nDupes += dupe.DuplicateIds.size() - 1;

            confirmBuilder.setTitle(R.string.app_name);
            confirmBuilder.setMessage(Utility.getString(getString(R.string.merge_confirm), Integer.toString(nTotal), Integer.toString(nDupes)));
            confirmBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    onDeduplicateMerge(arrayDuplicateRecords);
                }
            });

            confirmBuilder.setNegativeButton(R.string.No, null);
            confirmBuilder.show();
        }
        else
        {
            // A cancelled search may return an empty or partial list, so the "no duplicates"
            // message is suppressed when the user cancelled.
            if(!m_bCancelDedupe)
            {
                confirmBuilder.setTitle(R.string.app_name);
                confirmBuilder.setMessage(getString(R.string.no_duplicates_found));
                confirmBuilder.setPositiveButton(R.string.ok, null);
                confirmBuilder.show();
            }
        }
    }
    
    /**
     * Final step: the database is backed up under a dated dedupe name, and then
     * mergeDuplicateTasks runs on a worker thread while a cancellable progress dialog runs. The
     * callback's onComplete closes the dialog.
     */
    protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
    {
        ClxSimpleDateFormat sdf = new ClxSimpleDateFormat("yyyy-MM-dd");

        if(App.DB == null) return;

        // The name is the base database name plus "-dedupe-" and the current date as yyyy-MM-dd.
        // "_enc" is added for an encrypted database, then ".db", for example
        // "base-dedupe-<yyyy-MM-dd>_enc.db".
        String sFilename = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-" + sdf.format(System.currentTimeMillis());
        if(App.DB.isEncrypted())
            sFilename += "_enc";
        sFilename += ".db";
        
        // The backup is skipped when a file with that name already exists in the backup folder. A
        // second merge on the same day therefore keeps the first backup, which was taken before
        // any merge that day.
        if(!(new File(App.getStorageLocationBackups(getContext()) + sFilename)).exists())
            App.backupDatabase(getContext(), sFilename);        
        
        // Reset so that a cancel during the earlier search does not stop the merge at once.
        m_bCancelDedupe = false;
        final Handler handler = m_handler;
        final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback()
        {
            @Override
            public boolean onProgress(String sMessage, int nPercent, int nRecordsRemaining, int nCurrent)
            {
                // Copied into a final local so the posted Runnable can read the percent value.
                final int nFinalMax = nPercent;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateGenericProgress(getString(R.string.merging_records), nFinalMax);                        
                    }
                });

                return !m_bCancelDedupe;
            }

            @Override
            public void onComplete()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dismissGenericProgress();
                    }
                });
            }
        };        

        showGenericProgress(getString(R.string.merging_records), 0, new ProgressCancelCallback()
        {
            @Override
            public void onCancel()
            {
                m_bCancelDedupe = true;
            }
        });

        // The merge runs off the UI thread. Only the callback reports back, through onProgress
        // updates and onComplete.
        new Thread()
        {
            @Override
            public void run()
            {
                App.DB.mergeDuplicateTasks(arrayDuplicateRecords, callback);
            }
        }.start();
    }

    /**
     * Counts completed tasks first, so the confirmation can quote the number. When the count is
     * zero only an OK notice is shown.
     */
    protected void onDeleteCompletedTasks()
    {
        if(App.DB == null) return;

        String where = "completed=?";
        String[] params = new String[] { "1" };
        // Matches tasks whose completed column equals "1". A null cursor is treated as a count of
        // zero.
        Cursor curTasks = App.DB.getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, where, params, null);
        int nCount = 0;
        if(curTasks != null)
        {
            nCount = curTasks.getCount();
            curTasks.close();
        }

        // The count goes into the message text, for example 5 gives the delete-completed string
        // filled with "5".
        if(nCount > 0)
        {
            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getContext());
            confirmBuilder.setTitle(R.string.app_name);
            
            String sMessage = Utility.getString(getContext().getString(R.string.delete_x_completed_tasks), Integer.toString(nCount));
            confirmBuilder.setMessage(sMessage);

            confirmBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    deleteCompletedTasks();
                }
            });

            confirmBuilder.setNegativeButton(R.string.No, null);
            confirmBuilder.show();
        }
        else
        {
            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getContext());
            confirmBuilder.setTitle(R.string.app_name);
            confirmBuilder.setMessage(R.string.no_completed_tasks);

            confirmBuilder.setPositiveButton(R.string.ok, null);
            confirmBuilder.show();
        }
    }

    /**
     * Runs the same completed=1 query again when the user confirms, rather than reusing the
     * earlier count, and deletes each matching task one by one.
     */
    protected void deleteCompletedTasks()
    {
        String where = "completed=?";
        String[] params = new String[] { "1" };
        Cursor curTasks = App.DB.getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, where, params, null);
        if(curTasks != null)
        {
            long lRecordID = -1;
            // The loop stops as soon as moveToFirst or moveToNext returns false, so an empty
            // cursor deletes nothing.
            for(boolean bMore = curTasks.moveToFirst(); bMore == true; bMore = curTasks.moveToNext())
            {
                // Column 0 of the TASKS_FIELDS_ALL projection is taken as the record id that is
                // passed to deleteTask.
                lRecordID = curTasks.getLong(0);
                App.DB.deleteTask(lRecordID);
            }

            curTasks.close();
        }
    }
    
    @Override
    protected int getRecordType()
    {
        return 3;
    }

    /**
     * Asks the user to type a word before anything is wiped. The prompt text is filled with the
     * localized name for tasks.
     */
    protected void onWipeDejaOfficeRecords()
    {
        String sPrompt = getContext().getString(R.string.app_name);
        String sAction = getContext().getString(R.string.wipe_records_confirmation_prompt);
        sAction = Utility.getString(sAction, getContext().getString(R.string.Tasks));

        showTextInputDialog(sPrompt, sAction, null, null, new TextInputDialog.OnTextInputListener()
        {
            @Override
            public void onResult(String sInput, boolean bCanceled)
            {
                // Only the exact word "wipe", in any letter case, goes on to the wipe. Null or any
                // other text does nothing.
                if(sInput != null)
                    if(sInput.equalsIgnoreCase("wipe"))
                        onWipeDejaOfficeRecordsConfirmed();
            }
        });
    }
    
    /**
     * Runs only after the typed check in onWipeDejaOfficeRecords, and does nothing when no
     * database is open.
     */
    protected void onWipeDejaOfficeRecordsConfirmed()
    {
        if(App.DB == null) return;
        
        // Called with null selection and null arguments against the tasks content URI; the toast
        // follows without checking a result.
        App.DB.delete(CL_Tables.Tasks.CONTENT_URI, null, null);
        Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();
    }

    /**
     * Ids 0 to 6 map in order to none, all, then the day spans 1, 2, 5, 10 and 30. The list is
     * rebuilt on every call from the given context's strings.
     */
    public static ArrayList<GenericOptionList.GenericOption> getShowCompletedOptions(Context context)
    {
        ArrayList<GenericOptionList.GenericOption> aReturn = new ArrayList<GenericOptionList.GenericOption>();
        
        aReturn.add(new GenericOptionList.GenericOption(0L, context.getString(R.string.None)));
        aReturn.add(new GenericOptionList.GenericOption(1L, context.getString(R.string.all)));
        aReturn.add(new GenericOptionList.GenericOption(2L, context.getString(R.string.time_day_1)));
        aReturn.add(new GenericOptionList.GenericOption(3L, context.getString(R.string.time_day_2)));
        aReturn.add(new GenericOptionList.GenericOption(4L, context.getString(R.string.time_day_5)));
        aReturn.add(new GenericOptionList.GenericOption(5L, context.getString(R.string.time_day_10)));
        aReturn.add(new GenericOptionList.GenericOption(6L, context.getString(R.string.time_day_30)));

        return aReturn;
    }
    
    /**
     * Rebuilds the option list and returns the label whose id equals lID. For example, 4 gives the
     * five-day label.
     */
    public static String getShowCompletedDescription(Context context, long lID)
    {
        String sReturn = null;
        
        ArrayList<GenericOptionList.GenericOption> aOptions = getShowCompletedOptions(context);
        
        for(GenericOptionList.GenericOption option : aOptions)
        {
            if(option.m_lID == lID)
            {
                sReturn = option.m_sLabel;
                break;
            }
        }
        
        // Stays null when no option matches, for example for lID 7 or -1, so callers get null
        // rather than an empty string.
        return sReturn;
    }
}
