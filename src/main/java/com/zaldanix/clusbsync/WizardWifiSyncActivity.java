/*
 * Shows the Wi-Fi sync step of the setup wizard, with the device IP address and a value from
 * WifiSync.getWirelessPassword. Two steps are reworded when App.isBlackBerry is true. onNext
 * routes to contact import, event import, tablet mode or finish, in that priority, and forwards
 * the incoming extras.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.view.Window;
import android.widget.TextView;

public class WizardWifiSyncActivity extends BaseWizardActivity 
{
	public static final String TAG = "WizardWifiSyncActivity";
	
	/**
	 * This method should be called when the view should be initialized. The view will not 
	 * always be created so we should wrap all of our code that initializes the view in a
	 * separate method.
	 */
	@Override
	protected void initializeView() 
	{
		super.initializeView();

		// This is requested before setContentView because window features cannot be requested
		// after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.wizard_wifisync);

	    TextView textViewStep1 = (TextView)findViewById(R.id.TextViewStep1);
	    if ( App.isBlackBerry(getContext()) ) {
	    	textViewStep1.setText(R.string.wizard_wifisync_step1_blackberry);
	    	Utility.useURL(textViewStep1,"%LINK%","http://www.vendor.example/downloads");
	    } else {
	    	Utility.useURL(textViewStep1,"%LINK%","http://www.vendor.example/android");
	    }
	    
	    if ( App.isBlackBerry(getContext()) )
		    ((TextView)findViewById(R.id.TextViewStep2)).setText(R.string.wizard_wifisync_step2_blackberry);

	    TextView textViewIPAddress = ((TextView)findViewById(R.id.TextViewInfoIPAddress));
	    String strIPAddress = WifiSync.getIPAddress(this);
	    // A null or empty address is shown as the unknown string instead of leaving the field
	    // blank.
	    if ( strIPAddress == null || strIPAddress.length() == 0 )
	    	strIPAddress = getString(R.string.unknown);
	    textViewIPAddress.setText(strIPAddress);
	    
	    // Without a syncType extra the value 8 is used. The result of getWirelessPassword fills
	    // TextViewInfoDeviceName.
	    long lSyncType = getIntent().getLongExtra("syncType", 8L);
	    ((TextView)findViewById(R.id.TextViewInfoDeviceName)).setText(WifiSync.getWirelessPassword(this,lSyncType));
	    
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
			// The App.isBlackBerry branch and the other branch both send tablet-sized devices to
			// tablet mode and all other devices to the finish page.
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
    	
		// Forwarding the extras passes earlier choices, including any syncType received here, on
		// to the next pages.
		if ( getIntent().getExtras() != null )
			intent.putExtras(getIntent().getExtras());
		
		startActivity(intent);	
	}
}
