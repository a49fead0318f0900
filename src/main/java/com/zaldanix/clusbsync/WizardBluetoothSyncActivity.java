/*
 * Shows the Bluetooth sync setup instructions. On Next it forwards the incoming extras to the next
 * step: contact import if needed, else event import if needed, else the tablet-mode screen on
 * tablet-sized devices or the finish screen on other devices.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.view.Window;
import android.widget.TextView;

public class WizardBluetoothSyncActivity extends BaseWizardActivity
{
	public static final String TAG = "WizardBluetoothSyncActivity";
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		// Window features must be requested before setContentView; Android throws if this is
		// called afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizard_bluetoothsync);

		// Replaces the %LINK% placeholder in the step 1 text with a link.
		Utility.useURL((TextView)findViewById(R.id.TextViewStep1),"%LINK%","http://www.vendor.example/android");
		
		initializeWizardViews();
	}

	@Override
	protected void onNext() 
	{
		super.onNext();
		
		Intent intent = null;
		if(WizardImportContactsActivity.isImportContactsNeeded(getContext()))
			intent = new Intent(this, WizardImportContactsActivity.class);
		else if(WizardImportEventsActivity.isImportEventsNeeded(getContext()))
			intent = new Intent(this, WizardImportEventsActivity.class);
		else if(App.isBlackBerry(getContext()))
		{
			if(DejaLink.isDeviceTabletSized(this))
				intent = new Intent(this, WizardTabletModeActivity.class);
			else
				intent = new Intent(this, WizardFinishActivity.class);
		}
		else 
		{
			if(DejaLink.isDeviceTabletSized(this))
				intent = new Intent(this, WizardTabletModeActivity.class);
			else
				intent = new Intent(this, WizardFinishActivity.class);
		}
		
		if(getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		
		startActivity(intent);
	}
	
}
