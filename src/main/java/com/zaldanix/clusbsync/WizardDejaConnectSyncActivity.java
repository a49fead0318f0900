/*
 * Shows the wizard step for setting up USB sync through developer debugging, with a link and a
 * button. On most devices the button opens the system development settings; when the isKindleFire
 * check passes it only shows an explanatory dialog. onNext picks the next step in order: contact
 * import if needed, then event import if needed, then the tablet-mode step on tablet-sized devices
 * or the finish step. The incoming extras are forwarded to whichever step is chosen.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class WizardDejaConnectSyncActivity extends BaseWizardActivity 
{
	public static final String TAG = "WizardUsbSyncActivity"; 

	@Override
	protected void initializeView()
	{
		super.initializeView();
		// requestWindowFeature has to come before setContentView, because Android throws if a
		// feature is requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wizard_dejaconnectsync);
        
        TextView tv = (TextView)findViewById(R.id.TextViewStep1);
        Utility.useURL(tv, "%LINK%", "http://www.syncvendor.example/android");

        findViewById(R.id.ButtonEnableDebugging).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				if(App.isKindleFire())
				{
		            AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
		            
		            adb.setTitle(R.string.app_name);
		            adb.setMessage(R.string.wizard_dejaconnectsync_kindledebugging);
		            adb.setPositiveButton(R.string.ok, null);
		            adb.show();
				}
				else
					onUsbDebugSocketSettings();
			}
		});

        initializeWizardViews();	
	}

	@Override
	protected void onNext() 
	{
		super.onNext();
		Intent intent;
				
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

    protected void onUsbDebugSocketSettings()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The settings screen is named by a flattened component string, and startActivity throws
        // ActivityNotFoundException if no such activity exists.
        intent.setComponent(ComponentName.unflattenFromString("com.android.settings/.DevelopmentSettings"));
        startActivity(intent);
    }
}
