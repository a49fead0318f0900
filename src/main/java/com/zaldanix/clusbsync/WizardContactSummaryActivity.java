/*
 * Shows the contact-sync summary step with a help link, and shows the selected-account section
 * only when the contact-2.0 check passes. On Next it goes to the calendar step when native
 * calendars can sync and to the PC-sync summary otherwise, forwarding the incoming extras.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

public class WizardContactSummaryActivity extends BaseWizardActivity 
{
	public static final String TAG = "WizardContactSummaryActivity"; 
	
	@Override
	protected void initializeView() 
	{
		super.initializeView();
		setContentView(R.layout.wizard_contactsummary);
		
		TextView textView = (TextView)findViewById(R.id.TextViewHelpTurnGoogleSyncOff);
		Utility.useURL(textView, textView.getText().toString(), "http://www.officeapp.example/disablegooglesync", textView.getText().toString());
		
		if(!App.useContact20())
		{
			findViewById(R.id.LinearLayoutGoogleAccountSelected).setVisibility(View.GONE);
		}
	
        initializeWizardViews();	
	}
		
	@Override
	protected void onNext() 
	{
		super.onNext();
		Intent intent;
		
		if(App.isNativeCalendarSyncable(getContext()))
			intent = new Intent(this, WizardAndroidCalendarActivity.class);
		else
			intent = new Intent(this, WizardPCSyncSummaryActivity.class);

		if(getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		
		startActivity(intent);
	}

    @Override
    protected void verifyNextButton()
    {
        super.verifyNextButton();
        // The button is enabled after the base check, so this step can always be passed.
        findViewById(R.id.ButtonNext).setEnabled(true);
    }
}
