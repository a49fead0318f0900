/*
 * A settings screen for logging and diagnostics: a logging switch, emailing the log, dumping the
 * Android database to the log, backing up the app database, and showing record counts.
 * initializeView finds the views and attaches their listeners, and loadSettings sets the switch
 * from the "logging" preference. The database dump runs on its own thread and shows a progress
 * dialog that the shared progress callback closes when the dump completes. A backup asks the user
 * to pick a destination when more than one is found, then writes a timestamped copy there through
 * App.backupDatabase.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LoggingSettingsActivity extends BaseOptionsActivity
{
    public static final String TAG = "LoggingSettings";

    /**
     * Filled in initializeView and null before it. The record-counts view is null-checked there
     * before use.
     */
    protected SettingsCheckBox m_checkLogging = null;
    protected SettingsClickable m_clickableEmailLog = null;
    protected SettingsClickable m_clickableLogAndroidDB = null;
    protected SettingsClickable m_clickableBackupDB = null;
    protected SettingsClickable m_clickableRecordCounts = null;
    
    /**
     * -1 means loadSettings has not run yet. The checkbox listener ignores changes until then.
     */
    protected int m_iLogging = -1;
    /**
     * Holds the most recent database-dump thread; each click starts a new one.
     */
    protected Thread m_threadLogDB = null;
    /**
     * Passed to DejaLink.logAndroidDB. onProgress returns true on every call, and onComplete
     * closes the progress dialog opened by the click.
     */
    protected DejaLink.GenericProgressCallback m_cGenericProgressCallback = null;
    
    /**
     * One backup destination. Name and Description are shown in the picker, and Path is the folder
     * handed to App.backupDatabase. FreeSpace holds usable bytes and stays 0 below API 9.
     */
    public static class StorageOption
    {
        public String Name = null;
        public String Description = null;
        public String Path = null;
        public long FreeSpace = 0;
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        // Requested before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.logging_options);

        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 40);
        
        m_checkLogging = (SettingsCheckBox)findViewById(R.id.CheckBoxLogging);
        m_clickableEmailLog = (SettingsClickable)findViewById(R.id.SettingsClickableEmailLog);
        m_clickableLogAndroidDB = (SettingsClickable)findViewById(R.id.SettingsClickableLogAndroidDB);
        m_clickableBackupDB = (SettingsClickable)findViewById(R.id.SettingsClickableBackupDB);
        m_clickableRecordCounts = (SettingsClickable)findViewById(R.id.SettingsClickableRecordCounts);

        m_cGenericProgressCallback = new DejaLink.GenericProgressCallback()
        {
            @Override
            public boolean onProgress(final String sText, final int iCount, final int iTotal, final int iFlags)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                    }
                });
                
                return true;
            }

            @Override
            public void onComplete()
            {
                dismissGenericProgress();
            }
        };


        m_checkLogging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(m_iLogging != -1)
                {
                    // Applies the checkbox's current state. Processes, services and local settings
                    // are logged right after, so a newly enabled log begins with them.
                    App.enableLogging(m_checkLogging.isChecked());

                    Log.logProcessesAndServices(getContext());
                    Log.logLocalSettings(getContext());
                }
            }
        });

        // Set listeners
        m_clickableEmailLog.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DejaLink.emailLog(getContext());
            }
        });

        // Set listeners
        m_clickableLogAndroidDB.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The progress dialog shown here is closed by the callback's onComplete, not by
                // the thread.
                showGenericProgress(getString(R.string.action_logging_database), -1);
                m_threadLogDB = new Thread()
                {
                    public void run()
                    {
                        Log.d(TAG, "LogAndroidDB() thread start");
                        // If logging was off, it is turned on for the length of the dump so the
                        // output is written, then turned off again.
                        boolean bLogging = Log.isEnabled();
                        if(!bLogging)
                            App.enableLogging(true);
                        // Runs on the worker thread so that reading the database does not block
                        // the UI thread.
                        DejaLink.logAndroidDB(getContext(), m_cGenericProgressCallback);
                        if(!bLogging)
                            App.enableLogging(false);
                        
                        Log.d(TAG, "LogAndroidDB() thread end");
                    }
                };
                
                m_threadLogDB.start();
            }
        });

        m_clickableBackupDB.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onBackupDB();
            }
        });
        
        if(m_clickableRecordCounts != null)
        {
            m_clickableRecordCounts.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    onRecordCounts();
                }
            });
        }
                
        if(App.isNook() == true)
            m_clickableLogAndroidDB.setText(getString(R.string.log_database));

        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutRoot));
        // On BlackBerry, the email-log and database-dump rows are hidden.
        if(App.isBlackBerry(getContext()) == true)
        {
            findViewById(R.id.LinearLayoutEmailLog).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutLogAndroidDB).setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void loadSettings()
    {
        super.loadSettings();
        
        // The preference is cast to int, and any positive value checks the box.
        m_iLogging = (int)App.getPrefLong("logging", 0);
        m_checkLogging.setChecked(m_iLogging > 0 ? true : false);
    }
    
    protected void onBackupDB()
    {
        // More than one destination opens a picker, exactly one is used directly, and none shows
        // the failure toast. For example, on API 19+ with one extra volume the list is [default,
        // External storage 1], so the picker opens.
        ArrayList<StorageOption> aStorageList = getStorageOptions();
        
        if(aStorageList != null)
        {
            if(aStorageList.size() > 1)
            {
                ArrayList<GenericOptionList.GenericOption> aGenericList = new ArrayList<GenericOptionList.GenericOption>();
                // IDs count up from 0 in list order. Each StorageOption is stored in m_oObject so
                // the picker's result leads back to it.
                long lID = 0;
                for(StorageOption option : aStorageList)
                {
                    GenericOptionList.GenericOption genericOption = new GenericOptionList.GenericOption(lID++, option.Name);
                    genericOption.m_sSelection = option.Description;
                    genericOption.m_oObject = option;
                    aGenericList.add(genericOption);
                }
            
                showGenericSelection(aGenericList, -1, false, new BaseActivity.SelectionDlgCallback()
                {
                    @Override
                    public void onResult(ArrayList<Object> aSelected, boolean[] abSelected, int iIndex)
                    {
                        // Only the first selected item is used; an empty selection or a cancel
                        // does nothing.
                        if(aSelected != null && aSelected.size() > 0)
                        {
                            StorageOption Storage = (StorageOption)((GenericOptionList.GenericOption)aSelected.get(0)).m_oObject;
                            onBackupDB(Storage);
                        }
                    }
                    @Override
                    public void onCancel()
                    {
                    }
                });
            }
            else if(aStorageList.size() == 1)
                onBackupDB(aStorageList.get(0));
            else
            {
                Log.d(TAG, "onBackupDB() failed, no storage available");
                DejaLink.toastMessage(getContext(), getString(R.string.backup_failed));
            }
        }
        else
        {
            Log.d(TAG, "onBackupDB() failed, no storage available (2)");
            DejaLink.toastMessage(getContext(), getString(R.string.backup_failed));
        }
    }
    
    protected void onBackupDB(StorageOption Storage)
    {
        SimpleDateFormat    formatDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat    formatTime = new SimpleDateFormat("HH_mm_ss");
        
        // One timestamp feeds both the date and the time parts, so they cannot disagree across a
        // second boundary.
        long lTime = System.currentTimeMillis();
        try
        {
            String sBackupFolder = Storage.Path;
            
            File hLog = new File(sBackupFolder);
            if(hLog.exists() == false)
                hLog.mkdir();
            // The name is the base database name, then yyyy-MM-dd, a space, HH_mm_ss, and
            // "_manual", then "_enc" when encryption is on, then ".db".
            String sDatabaseName = App.getBaseDatabaseNameNoExtension(getContext()) + formatDate.format(lTime) + " " + formatTime.format(lTime) + "_manual";
            if(ClSqlDatabase.useEncryption(getContext()) == true)
                sDatabaseName += "_enc";
            sDatabaseName += ".db";
            // The toast joins folder and file name directly, relying on the folder path ending in
            // a separator.
            if(App.backupDatabase(getContext(), sDatabaseName, sBackupFolder) == true)
                DejaLink.toastMessage(getContext(), getString(R.string.backup_created) + "\n" + sBackupFolder + sDatabaseName);
            else
                DejaLink.toastMessage(getContext(), getString(R.string.backup_failed));
        }
        catch(Exception ex)
        {
            // Any exception while naming or copying ends in the same failure toast as a false
            // return.
            Log.e(TAG, "onBackupDB()", ex);
            DejaLink.toastMessage(getContext(), getString(R.string.backup_failed));
        }
    }

    protected void onRecordCounts()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        ContactsSyncInterface cContactsSync = ContactsSync.newInstance(this, null);
        CalendarSync cCalendarSync = new CalendarSync(this, null);
        
        // Counts only rows whose clxdeleted column equals "0" in each of the four app tables.
        long lContacts = App.DB.getRecordCount("contacts", "clxdeleted=?", new String[] {"0"});
        long lCalendar = App.DB.getRecordCount("calendar", "clxdeleted=?", new String[] {"0"});
        long lTasks = App.DB.getRecordCount("tasks", "clxdeleted=?", new String[] {"0"});
        long lMemos = App.DB.getRecordCount("memos", "clxdeleted=?", new String[] {"0"});
        // Native counts come from the contacts and calendar sync helpers; a negative result is
        // shown as 0.
        long lAndroidContacts = cContactsSync.getAndroidCount();
        long lAndroidCalendar = cCalendarSync.getAndroidCount();
        
        // Are the values any good?
        if(lAndroidContacts < 0)
            lAndroidContacts = 0;
        if(lAndroidCalendar < 0)
            lAndroidCalendar = 0;
        
        String sText = getString(R.string.djo_record_counts) + "\n";
        sText += "  " + getString(R.string.Contacts) + ": " + lContacts + "\n";
        sText += "  " + getString(R.string.calendar) + ": " + lCalendar + "\n";
        sText += "  " + getString(R.string.Tasks) + ": " + lTasks + "\n";
        sText += "  " + getString(R.string.Memos) + ": " + lMemos + "\n";
        
        sText += "\n";
        sText += getString(R.string.native_record_counts) + "\n";
        sText += "  " + getString(R.string.native_contacts) + ": " + lAndroidContacts + "\n";
        sText += "  " + getString(R.string.native_calendar) + ": " + lAndroidCalendar + "\n";
            
        alert.setTitle(getString(R.string.record_counts));
        alert.setMessage(sText);
        
        alert.setPositiveButton(R.string.ok, null);
        
        alert.show();
    }
    
    /**
     * On API 19+, getExternalFilesDirs lists the primary volume at index 0, which is only logged;
     * each non-null later entry becomes an "external storage" option. The default option is then
     * inserted at index 0. For example, dirs [primary, card] give [default, External storage 1].
     * If an exception occurs, the default is added only when the list is still empty.
     */
    private ArrayList<StorageOption> getStorageOptions()
    {
        ArrayList<StorageOption> aList = new ArrayList<StorageOption>();
        
        Log.d(TAG, "getStorageOptions()");
        try
        {
            if(App.GetSdkVersion() >= 19)
            {
                //NOTE: Api level 19+
                File aDir[] = getExternalFileDirs(getContext());
                if(aDir != null)
                {
                    int iCount = aDir.length;
                    Log.d(TAG, "ExternalFilesDir: [0] " + aDir[0].getPath());
                    for(int i = 1; i < iCount; i++)
                    {
                        // An entry is null when that volume is not available, and it is skipped.
                        if(aDir[i] != null)
                        {
                            StorageOption option = new StorageOption();
                            // Options are numbered by array index, so skipping a null entry leaves
                            // a gap in the numbering.
                            option.Name = Utility.getString(getString(R.string.external_storage_number), Integer.toString(i));
                            option.Description = getString(R.string.external_storage_description);
                            // A trailing "/" is added so that folder and file name can be joined
                            // directly.
                            option.Path = aDir[i].getPath() + "/";
                            if(App.GetSdkVersion() >= 9)
                                option.FreeSpace = getFileUsableSpace(aDir[i]);
                            
                            option.Description += "\n" + option.Path;
                            aList.add(option);
                        }
                    }
                }
            }
            
            //Example: /storage/emulated/0/
            File aDir = Environment.getExternalStorageDirectory();
            Log.d(TAG, "ExternalStorageDirectory: " + aDir.getPath());
            // Placed first so the picker lists it first and the single-option case uses it.
            aList.add(0, getDefaultStorageOption());
        }
        catch(Exception ex)
        {
            Log.e(TAG, "getStorageOptions()", ex);
            
            if(aList.size() == 0)
                aList.add(getDefaultStorageOption());
        }
        
        return aList;
    }

    /**
     * Builds the default destination from App's backup location, adding its usable space on API 9+
     * and its path to the description.
     */
    private StorageOption getDefaultStorageOption()
    {
        StorageOption option = new StorageOption();
        option.Name = getString(R.string.default_storage);
        option.Description = getString(R.string.default_storage_description);
        option.Path = App.getStorageLocationBackups(getContext());
        if(App.GetSdkVersion() >= 9)
            option.FreeSpace = getFileUsableSpace(new File(option.Path));
        
        option.Description += "\n" + option.Path;
        
        return option;
    }
    
    @TargetApi(9)
    private long getFileUsableSpace(File hFile)
    {
        return hFile.getUsableSpace();
    }
    
    /**
     * Returns null below API 19, where getExternalFilesDirs does not exist.
     */
    @TargetApi(19)
    private File[] getExternalFileDirs(Context hContext)
    {
        if(App.GetSdkVersion() >= 19)
            return hContext.getExternalFilesDirs(null);
        
        return null;
    }
}
