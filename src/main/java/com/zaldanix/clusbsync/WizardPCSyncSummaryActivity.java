/*
 * Shows a summary of how many Android contacts and calendar items the chosen sync will cover, then
 * moves on to tablet mode or the finish screen. The counts come from ContactsSync and
 * CalendarSync, using account and calendar details passed in the intent extras from earlier steps.
 * Whether each count is shown depends on the "syncAndroidContactsToPC" and
 * "syncAndroidCalendarToPC" long extras. If neither is 1, onNext() is called at once and the
 * activity finishes, so the user passes straight through.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class WizardPCSyncSummaryActivity extends BaseWizardActivity
{
    public final static String TAG = "WizardPCSyncSummaryActivity";

    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        Bundle extras = null;
        if(getIntent() != null)
            extras = getIntent().getExtras();
        
        // setup the layout
        setContentView(R.layout.wizard_pcsyncsummary);

        // Contacts count as selected when the extra is absent (default 1L), but calendar counts
        // only when the extra is present and equal to 1.
        int nContactSync = (getIntent().getLongExtra("syncAndroidContactsToPC", 1L) == 1L ? 1 : 0); 
        int nCalendarSync = (getIntent().getLongExtra("syncAndroidCalendarToPC", 0) == 1L ? 1 : 0);

        long nContactCount = 0;
        long nCalendarCount = 0;
        
        // get the count of items we are going to sync
        if(nContactSync == 1)
        {
            // The account extra is a semicolon-joined pair; for "a;b", getAndroidCount receives
            // "b" first and "a" second.
            String sAccount = (extras != null ? extras.getString("accountContactDefault") : null);
            String[] splitEntry = null;
            if(sAccount != null && sAccount.length() > 0)
                splitEntry = sAccount.split(";");
            if(splitEntry != null)
                nContactCount = ContactsSync.newInstance(this, null).getAndroidCount(splitEntry[1], splitEntry[0]);
            // A negative count from getAndroidCount is shown as 0.
            if(nContactCount < 0) // never show a negative count
                nContactCount = 0;
        }

        if(nCalendarSync == 1)
        {
            long nCalendarId = extras.getLong("calendarId");
            nCalendarCount = new CalendarSync(this, null).getAndroidCount(nCalendarId);
        }

        String sDescription = "";
        // The template is picked by which counts apply; with both, the contact count goes in
        // before the calendar count.
        if(nContactSync == 1 && nCalendarSync == 1)
        {
            sDescription = getString(R.string.wizard_pcsyncsummary_description);
            sDescription = Utility.getString(sDescription, Long.toString(nContactCount), Long.toString(nCalendarCount));
        }
        else if(nContactSync == 1)
        {
            sDescription = getString(R.string.wizard_pcsyncsummary_description_contacts);
            sDescription = Utility.getString(sDescription, Long.toString(nContactCount));
        }
        else if(nCalendarSync == 1)
        {
            sDescription = getString(R.string.wizard_pcsyncsummary_description_calendar);
            sDescription = Utility.getString(sDescription, Long.toString(nCalendarCount));            
        }
        else
        {
            // they did not pick anything to sync so we don't need to see this activity
            onNext();
            finish();
        }
        ((TextView)findViewById(R.id.TextViewDescription)).setText(Html.fromHtml(sDescription));
        
        initializeWizardViews();
    }
 
    @Override
    protected void onNext() 
    {
        super.onNext();

        Intent i = null;

        if(DejaLink.isDeviceTabletSized(this))
            i = new Intent(this, WizardTabletModeActivity.class);
        else
            i = new Intent(this, WizardFinishActivity.class);

        if(getIntent().getExtras() != null)
            i.putExtras(getIntent().getExtras());

        this.startActivity(i);
    }

    @Override
    protected void verifyNextButton()
    {
        super.verifyNextButton();
        // Next is always enabled here; the summary has nothing to validate.
        findViewById(R.id.ButtonNext).setEnabled(true);
    }

}
