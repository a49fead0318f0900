/*
 * Shows the USB sync step of the setup wizard, with different step text when App.isBlackBerry is
 * true, and on Next picks the following wizard page. initializeView builds the screen and ends
 * with initializeWizardViews. onNext chooses among the contact import, event import, tablet mode
 * and finish pages in that order of priority, and forwards every incoming extra.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class WizardUsbSyncActivity extends BaseWizardActivity 
{
    public static final String TAG = "WizardUsbSyncActivity";
	
	/**
	 * This method should be called when the view should be initialized. The view will not 
	 * always be created so we should wrap all of our code that initializes the view in a
	 * separate method.
	 */
	@Override
	protected void initializeView() 
	{
		super.initializeView();

		// The no-title feature has to be requested before setContentView, because Android rejects
		// window feature requests once content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.wizard_usbsync);

	    TextView textViewStep1 = (TextView)findViewById(R.id.TextViewStep1);
	    if ( App.isBlackBerry(getContext()) ) {
	    	textViewStep1.setText(R.string.wizard_usbsync_step1_blackberry);
	    	Utility.useURL(textViewStep1,"%LINK%","http://www.vendor.example/downloads");
	    } else {
	    	Utility.useURL(textViewStep1,"%LINK%","http://www.vendor.example/android");
	    }

	    TextView textViewText = (TextView)findViewById(R.id.TextViewImportantText);
	    Utility.useURL(
	    		textViewText,
	    		"%LINK%",
	    		"http://www.vendor.example/support/kb/Device_Specific_Notes",getString(R.string.wizard_usbsync_description_link_text));
	    // When App.isBlackBerry is true, the device notes and their heading are hidden, even
	    // though their link was set up just above.
	    if ( App.isBlackBerry(getContext()) ) {
	    	textViewText.setVisibility(View.GONE);
	    	findViewById(R.id.TextViewImportant).setVisibility(View.GONE);	    	
	    }
	    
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
		// Import pages come first, contact import and then event import. The device size decides
		// only when neither import is needed.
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
    	
		// Carrying the incoming extras forward keeps the choices made on earlier wizard pages
		// available to the later ones.
		if ( getIntent().getExtras() != null )
			intent.putExtras(getIntent().getExtras());
		
		startActivity(intent);	
	}
}
