/*
 * Shows the wireless sync step of the setup wizard, where the user enters a username and password
 * prefilled from stored preferences. A shared TextWatcher calls verifyNextButton after every edit,
 * so Next is enabled only while both fields hold text. onNext picks the next page with the same
 * priority as the other sync steps: contact import, then event import, then tablet mode or finish
 * by device size. It passes both fields, encrypted, as extras along with the incoming ones.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

public class WizardWirelessSyncActivity extends BaseWizardActivity 
{
    public static final String TAG = "WizardWirelessSyncActivity";
	
	/**
	 * This method should be called when the view should be initialized. The view will not 
	 * always be created so we should wrap all of our code that initializes the view in a
	 * separate method.
	 */
	@Override
	protected void initializeView() 
	{
		super.initializeView();

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.wizard_wirelesssync);

	    // One watcher serves both fields. Only afterTextChanged does any work, running
	    // verifyNextButton again on the full current text.
	    TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {	verifyNextButton();	}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
	    };  
	    
	    TextView textViewStep1 = (TextView)findViewById(R.id.TextViewStep1);
	    if ( App.isBlackBerry(getContext()) ) {
	    	textViewStep1.setText(R.string.wizard_wirelesssync_step1_blackberry);
	    	Utility.useURL(textViewStep1,"%LINK%","http://www.vendor.example/downloads");
	    } else {
	    	Utility.useURL(textViewStep1,"%LINK%","http://www.vendor.example/android");
	    }
	    
	    if ( App.isBlackBerry(getContext()) )
		    ((TextView)findViewById(R.id.TextViewStep2)).setText(R.string.wizard_wirelesssync_step2_blackberry);
	    
	    EditText editTextUsername = (EditText)findViewById(R.id.EditTextUsername);
	    // The preferences hold encrypted values, which are decrypted here for display. setText
	    // runs before the watcher is attached, so filling the field does not call
	    // verifyNextButton.
	    editTextUsername.setText(Encrypt.decrypt(App.getPrefStr("wirelessUsername","")));
	    editTextUsername.addTextChangedListener(textWatcher);
	    
	    EditText editTextPassword = (EditText)findViewById(R.id.EditTextPassword);
	    editTextPassword.setText(Encrypt.decrypt(App.getPrefStr("wirelessPassword","")));
	    editTextPassword.addTextChangedListener(textWatcher);
	    
		initializeWizardViews();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zaldanix.clusbsync.BaseWizardActivity#onNext()
	 */
	@Override
	protected void onNext() 
	{
		super.onNext();
		
		Intent intent = null;
		
		if ( WizardImportContactsActivity.isImportContactsNeeded(getContext()) ) {
			intent = new Intent(this, WizardImportContactsActivity.class);			
		} else if ( WizardImportEventsActivity.isImportEventsNeeded(getContext()) ) {
			intent = new Intent(this, WizardImportEventsActivity.class);			
		} else if ( App.isBlackBerry(getContext()) ) {
			if ( DejaLink.isDeviceTabletSized(this) ) {
				intent = new Intent(this, WizardTabletModeActivity.class);
			} else {
				intent = new Intent(this, WizardFinishActivity.class);
			}			
		} else {
			// Not BlackBerry
			if ( DejaLink.isDeviceTabletSized(this) ) {
				intent = new Intent(this, WizardTabletModeActivity.class);
			} else {
				intent = new Intent(this, WizardFinishActivity.class);
			}			
		}
    	
	    // The field text is encrypted before it goes into the extras. The incoming extras are
	    // merged afterwards, so on matching keys their values replace these.
	    intent.putExtra("wirelessUsername", Encrypt.encrypt(((EditText)findViewById(R.id.EditTextUsername)).getText().toString()));	    
	    intent.putExtra("wirelessPassword", Encrypt.encrypt(((EditText)findViewById(R.id.EditTextPassword)).getText().toString()));	    
		if ( getIntent().getExtras() != null )
			intent.putExtras(getIntent().getExtras());
		
		startActivity(intent);	
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zaldanix.clusbsync.BaseWizardActivity#verifyNextButton()
	 */
	@Override
	protected void verifyNextButton()
	{
		super.verifyNextButton();

	    int iUsernameLength = ((EditText)findViewById(R.id.EditTextUsername)).getText().toString().length();
	    int iPasswordLength = ((EditText)findViewById(R.id.EditTextPassword)).getText().toString().length();
	    // This runs after the base check, so its choice is the final one. For example, a username
	    // of bob with an empty password gives lengths 3 and 0, which disables Next.
	    if ( iUsernameLength == 0 || iPasswordLength == 0 )
	    	findViewById(R.id.ButtonNext).setEnabled(false);	    		    	
	    else
	    	findViewById(R.id.ButtonNext).setEnabled(true);
	}
}
