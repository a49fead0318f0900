/*
 * Runs as an invisible host that shows one prompt, chosen by the integer EXTRA_DISPLAY_DIALOG
 * extra, and finishes once the user's choice has been carried out. onCreate reads that extra and
 * calls displayDialog, which routes to the add-contact, add-journal, snooze or add-from-email
 * prompt. A Yes answer starts an editor for a result, and onActivityResult either continues the
 * combined contact-then-journal flow or finishes. The phone number, call duration, alarm id and
 * shared content are read back from the starting intent whenever a step needs them, so that intent
 * is the state all the steps share.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This is a transparent activity that is used when an activity needs to be started from the receiver 
 * or receiving a shared email from K9
 */
public class TransparentActivity extends BaseActivity {
    public static final String TAG = "TransparentActivity";
    /**
     * Dialog codes read from EXTRA_DISPLAY_DIALOG. DIALOG_ADD_CONTACT_JOURNAL asks about the
     * contact first and then about the journal.
     */
    public static final int DIALOG_ADD_CONTACT = 1;
    public static final int DIALOG_ADD_JOURNAL = 2;
    public static final int DIALOG_ADD_CONTACT_JOURNAL = 3;
    public static final int DIALOG_SNOOZE = 4;
    public static final int DIALOG_ADD_FROM_EMAIL = 5;
    
    /**
     * Request codes for startActivityForResult. onActivityResult matches them to decide whether to
     * go on to the journal prompt or to finish.
     */
    public static final int ACTIVITYRESULT_ADD_CONTACT = 1;
    public static final int ACTIVITYRESULT_ADD_JOURNAL = 2;
    public static final int ACTIVITYRESULT_ADD_FROM_EMAIL = 3;
    
    public static final String EXTRA_PHONE_NUMBER = "extraPhoneNumber";
    public static final String EXTRA_PHONECALL_DURATION = "extraPhoneCallDuration";
    public static final String EXTRA_DISPLAY_DIALOG = "extraDisplayDialog";
    public static final String EXTRA_ALARM_ID = "extraAlarmID";
    
    /**
     * Dialog code taken from the starting intent. It is 0 when the extra is absent, and any value
     * without a case in displayDialog shows nothing and leaves the activity open.
     */
    protected int m_iDisplayDialog = 0;
    
    @Override
    protected boolean useTheme() {
        return false;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the database flag are set ahead of super.onCreate, so anything the base
        // class reads from them during its own creation already sees these values.
        App.saveTheme(this, 0);
        m_bDBRequired = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty);
        Intent intentStart = getIntent();
        if(intentStart != null)
            m_iDisplayDialog = intentStart.getIntExtra(EXTRA_DISPLAY_DIALOG, 0);
        
        App.initialize(this);
        // The prompt is shown straight away. onOpenEncryptedDatabase shows the same code again
        // whenever the base class calls it.
        displayDialog(m_iDisplayDialog);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }
    
    protected void onAddContact() {
        Log.d(TAG, "onAddContact()");
        Intent contactIntent = new Intent(this, ContactEditActivity.class);
        contactIntent.setAction(Intent.ACTION_INSERT);
        // Forwards the caller's phone number unchanged. The editor's result comes back under
        // ACTIVITYRESULT_ADD_CONTACT.
        contactIntent.putExtra(EXTRA_PHONE_NUMBER, getIntent().getStringExtra(EXTRA_PHONE_NUMBER));
        startActivityForResult(contactIntent, ACTIVITYRESULT_ADD_CONTACT);
    }
    
    protected void onAddJournal() {
        Log.d(TAG, "onAddJournal()");
        Intent historyEditIntent = new Intent(this, HistoryEditActivity.class);
        historyEditIntent.setAction(Intent.ACTION_INSERT);
        historyEditIntent.putExtra(EXTRA_PHONE_NUMBER, getIntent().getStringExtra(EXTRA_PHONE_NUMBER));
        // The duration defaults to -1 when the starting intent carried none.
        historyEditIntent.putExtra(EXTRA_PHONECALL_DURATION, getIntent().getIntExtra(EXTRA_PHONECALL_DURATION, -1));
        historyEditIntent.putExtra("extraPromptToAddEventTask", true); // If it was initiated prompt to add the journal then prompt to add an event/task
        startActivityForResult(historyEditIntent, ACTIVITYRESULT_ADD_JOURNAL);
    }
    
    protected void displayDialog(int iDialog) {
        Log.d(TAG, "displayDialog("+iDialog+")");
        
        // Both contact codes share one prompt. The code is passed on so the No button knows
        // whether to continue to the journal prompt.
        switch(iDialog) {
        case DIALOG_ADD_CONTACT:
        case DIALOG_ADD_CONTACT_JOURNAL:
            displayDialogAddContact(iDialog);
            break;
        case DIALOG_ADD_JOURNAL:
            displayDialogAddJournal();
            break;
        case DIALOG_SNOOZE:
            displayDialogSnooze();
            break;
        case DIALOG_ADD_FROM_EMAIL:
            displayDialogAddFromEmail();
            break;
        }
    }
    
    protected void displayDialogAddContact(final int iDisplayDialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
        
        // The "always" box is read only by the No button; a Yes answer ignores it.
        final CheckBox checkBox = new CheckBox(getDialogContext());
        checkBox.setText(R.string.always_select_this_option);
        checkBox.setChecked(false);
        builder.setView(checkBox);
        
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.ask_add_contact);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "displayDialog() - User selected to add contact");
                // For the combined code, onActivityResult shows the journal prompt after the
                // contact editor returns.
                onAddContact();            
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "displayDialog() - User selected not to add contact");
                // If always check was selected set so we don't ask this again
                if(checkBox.isChecked())
                    App.setPrefLong(getContext(), "addUnknownContacts", 0);
                
                if(iDisplayDialog == DIALOG_ADD_CONTACT_JOURNAL)
                    displayDialogAddJournal(); // the user has already setup this call so just let them create a journal item
                else
                    finish();
            }
        });
        builder.show();
    }
    
    protected void displayDialogAddJournal() {
        final CheckBox checkBox = new CheckBox(getDialogContext());
        checkBox.setText(R.string.always_select_this_option);
        checkBox.setChecked(false);
        
        String strContactName = null;
        if(App.DB != null) {
            // Only the first matching contact is used. With no match the id stays 0, and that id
            // is still passed to getContact.
            ArrayList<Long> arrayContactID = App.DB.findContactByPhone(getIntent().getStringExtra(EXTRA_PHONE_NUMBER));
            long lContactID = 0;
            if(arrayContactID != null && arrayContactID.size() > 0)
                lContactID = arrayContactID.get(0);
            Cursor cursor = App.DB.getContact(lContactID);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    // Prefer the display name column, fall back to the name column
                    strContactName = cursor.getString(102);
                    if(strContactName == null || strContactName.length() == 0)
                        strContactName = cursor.getString(77);
                }
                cursor.close();
            }
        }
        
        // Without a stored name, the phone number is shown instead. If that is also missing or
        // empty, the generic question without a name is used.
        if(strContactName == null || strContactName.length() == 0)
            strContactName = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
        builder.setView(checkBox);
        builder.setTitle(R.string.app_name);
        if(strContactName != null && strContactName.length() > 0)
            builder.setMessage(Utility.getString(getString(R.string.ask_add_journal_contact), strContactName));
        else
            builder.setMessage(R.string.ask_add_journal);
        
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "displayDialog() - User selected to add journal");
                // if the user selected the always enter selection say this choice is active
                // in the future
                if(checkBox.isChecked())
                    App.setPrefLong(getContext(), "addCallJournals", 2);
                onAddJournal();
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "displayDialog() - User selected not to add journal");
                // don't bother asking the user this again
                if(checkBox.isChecked())
                    App.setPrefLong(getContext(), "addCallJournals", 0);
                finish();
            }
        });
        builder.show();
    }
    
    protected void displayDialogSnooze() {
        Utility.SpinnerItem[] arraySpinnerItems = AlarmOptionsActivity.getSnoozeOptions(getContext(), false);
        showGenericSelection(arraySpinnerItems, -1, /*bMultipleSelect=*/false, new BaseActivity.SelectionDlgCallback() {
            @Override
            public void onResult(ArrayList<Object> arraySelectedOptions, boolean[] arrayChecked, int iDialogValue) {
                // Only the first selected item is used, and its m_lId is passed to onSnooze as the
                // snooze option. The activity finishes whether or not anything was chosen.
                if(arraySelectedOptions != null && arraySelectedOptions.size() > 0) {
                    Utility.SpinnerItem spinnerItem = (Utility.SpinnerItem)arraySelectedOptions.get(0);
                    if(spinnerItem != null) {
                        onSnooze(spinnerItem.m_lId);
                    }
                }
                finish();
            }
            @Override
            public void onCancel() {
                finish();
            }
        });
    }
    
    protected void displayDialogAddFromEmail() {
        ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
        // Option ids 1, 2 and 3 are matched in onResult to the event, task and memo editors.
        arrayOptions.add(new GenericOptionList.GenericOption(1, getString(R.string.calendar),   R.drawable.main_calendar));
        arrayOptions.add(new GenericOptionList.GenericOption(2, getString(R.string.Tasks),      R.drawable.main_tasks));
        arrayOptions.add(new GenericOptionList.GenericOption(3, getString(R.string.Memos),      R.drawable.main_notepad));
        
        showGenericSelection(arrayOptions, -1, /*bMultipleSelect=*/false, new BaseActivity.SelectionDlgCallback() {
            @Override
            public void onCancel() {
                finish();
            }
            @Override
            public void onResult(ArrayList<Object> arraySelectedOptions, boolean[] arrayChecked, int iDialogValue) {
                // With an empty selection or a null option, nothing is started and the activity
                // stays open.
                if(arraySelectedOptions != null && arraySelectedOptions.size() > 0) {
                    GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arraySelectedOptions.get(0);
                    if(option != null) {
                        Intent intent = null;
                        switch((int)option.m_lID) {
                        case 1:
                            intent = new Intent(getContext(), EventActivity.class);
                            break;
                        case 2:
                            intent = new Intent(getContext(), TaskActivity.class);
                            break;
                        case 3:
                            intent = new Intent(getContext(), MemoActivity.class);
                            break;
                        }
                        
                        if(intent != null) {
                            intent.setAction(Intent.ACTION_INSERT);
                            // The shared content is the starting intent's data URI. It is copied
                            // to a file, and the file's path, not the URI, is what the editor
                            // receives.
                            Intent activityIntent = getIntent();
                            if(activityIntent != null) {
                                // A failed copy passes no file, so no stale email is loaded
                                File fileEmail = uriToFile(getContext(), activityIntent.getData());
                                if(fileEmail != null)
                                    intent.putExtra("extraK9EmailFile", fileEmail.toString());
                            }
                            startActivityForResult(intent, ACTIVITYRESULT_ADD_FROM_EMAIL);
                        } else
                            finish();
                    }
                }
            }
        });
    }
    
    @Override
    protected void onOpenEncryptedDatabase() {
        // Replays the prompt chosen in onCreate whenever the base class invokes this hook.
        displayDialog(m_iDisplayDialog);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so a cancelled contact editor still leads on to the journal
        // prompt in the combined flow.
        switch(requestCode){
        case ACTIVITYRESULT_ADD_CONTACT:
            if(m_iDisplayDialog == DIALOG_ADD_CONTACT_JOURNAL)
                displayDialog(DIALOG_ADD_JOURNAL);
            else
                finish();
            break;
        case ACTIVITYRESULT_ADD_JOURNAL:
            finish();
            break;
        case ACTIVITYRESULT_ADD_FROM_EMAIL:
            finish();
            break;
        }
    }
    
    protected void onSnooze(long lSelectedOption) {
        // The alarm id defaults to 0 when the intent or its extra is missing. The chosen option is
        // handed to App.snoozeAlarm as given.
        long lAlarmID = 0;
        Intent intent = getIntent();
        if(intent != null)
            lAlarmID = intent.getLongExtra(EXTRA_ALARM_ID, 0);
        App.snoozeAlarm(getContext(), lAlarmID, lSelectedOption);
    }
    
    /**
     * Copies the shared content into a temporary file in the database storage location and returns that file.
     */
    protected static File uriToFile(Context context, Uri uriShared) {
        Log.d(TAG, "uriToFile("+uriShared.toString()+")");
        File fileTemp = null;
        InputStream inputStream = null;
        try {
            // Every share writes to the same fixed file name, so each copy replaces the previous
            // one.
            fileTemp = new File(App.getStorageLocationDb(context), "djoemail.dat");
            inputStream = context.getContentResolver().openInputStream(uriShared);
            // A false return from streamToFile, or any exception, yields null, which the caller
            // treats as no file.
            if(Utility.streamToFile(fileTemp.toString(), inputStream) == false)
                fileTemp = null;
        } catch (Exception e) {
            Log.e(TAG, "uriToFile("+uriShared.toString()+")");
            fileTemp = null;
        } finally {
            // The stream is closed on every path, and errors from close are ignored, so they
            // cannot change the returned result.
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return fileTemp;
    }
}
