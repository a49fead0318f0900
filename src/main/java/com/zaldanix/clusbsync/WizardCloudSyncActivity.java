/*
 * Collects the cloud account username and password. Both fields are prefilled from stored
 * preferences passed through Encrypt.decrypt, and a shared text watcher re-runs verifyNextButton
 * after every edit, so Next is enabled only while both are non-empty. onNext picks the next step
 * (contact import, event import, tablet mode or finish) and passes both values through
 * Encrypt.encrypt as extras.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

public class WizardCloudSyncActivity extends BaseWizardActivity
{
	public static final String TAG = "WizardWirelessSyncActivity";
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.wizard_cloudsync);
		
		TextWatcher watch = new TextWatcher()
        {
        	@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s)
			{
				verifyNextButton();
			}
        };
		
		Utility.useURL((TextView)findViewById(R.id.TextViewStep1),"%LINK%","http://www.vendor.example");
		
		EditText editText = null;
		editText = (EditText)findViewById(R.id.EditTextUsername);
		editText.setText(Encrypt.decrypt(App.getPrefStr("cloudUsername","")));
		// The watcher is attached after setText, so prefilling does not trigger it; the enabled
		// state then depends on the verifyNextButton calls made later.
		editText.addTextChangedListener(watch);
		
		editText = (EditText)findViewById(R.id.EditTextPassword);
		editText.setText(Encrypt.decrypt(App.getPrefStr("cloudPassword","")));
		editText.addTextChangedListener(watch);
		
		Utility.useURL((TextView)findViewById(R.id.TextViewCreateAccount),"");
		Utility.useURL((TextView)findViewById(R.id.TextViewManageAccount),"");
		
		initializeWizardViews();
	}

	@Override
	protected void onNext() 
	{
		super.onNext();

		Intent intent = null;
		// Import steps take priority: contacts first, then events, and only then the tablet-mode
		// or finish screen chosen by device size.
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
				
		// Both values are encrypted before they go into the intent, mirroring the decrypt applied
		// when the preferences are read.
		intent.putExtra("cloudUsername",Encrypt.encrypt(((EditText)findViewById(R.id.EditTextUsername)).getText().toString()));
		intent.putExtra("cloudPassword",Encrypt.encrypt(((EditText)findViewById(R.id.EditTextPassword)).getText().toString()));
		
		// Incoming extras are copied after the credentials, so a cloudUsername or cloudPassword
		// already present there replaces the typed values.
		if(getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		
		startActivity(intent);
	}
	
	@Override
	protected void verifyNextButton()
	{
		super.verifyNextButton();
		
		// Only the lengths are checked; whitespace alone counts as input.
		int iUserNameLen = ((EditText)findViewById(R.id.EditTextUsername)).getText().toString().length();
		int iPasswordLen = ((EditText)findViewById(R.id.EditTextPassword)).getText().toString().length();
		
		if(iUserNameLen == 0 || iPasswordLen == 0)
			findViewById(R.id.ButtonNext).setEnabled(false);
		else
			findViewById(R.id.ButtonNext).setEnabled(true);
	}
}
