/*
 * Shows the calendar sync summary and a help link, and hides the account-selected section unless
 * App.useCalendar20() is true. Next is always enabled and leads to the PC sync summary, passing
 * the incoming extras along.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

public class WizardCalendarSummaryActivity extends BaseWizardActivity
{
	public static final String TAG = "WizardCalendarSummaryActivity";

	@Override
	protected void initializeView()
	{
		super.initializeView();
				
		setContentView(R.layout.wizard_calendarsummary);

		TextView tv = (TextView)findViewById(R.id.TextViewHelpTurnGoogleSyncOff);
		Utility.useURL(tv,tv.getText().toString(),"http://www.product.example/disablegooglesync",tv.getText().toString());
						
		if(!App.useCalendar20())
			findViewById(R.id.LinearLayoutGoogleAccountSelected).setVisibility(View.GONE);
		
		initializeWizardViews();
	}

	@Override
	protected void onNext() 
	{
		super.onNext();

		Intent intent = null;
		intent = new Intent(this, WizardPCSyncSummaryActivity.class);
		
		if(getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		
		startActivity(intent);
	}
	
	@Override
	protected void verifyNextButton()
	{
		super.verifyNextButton();
		
		// Next is enabled regardless of the base check, because this page has no input to check.
		findViewById(R.id.ButtonNext).setEnabled(true);
	}
}
