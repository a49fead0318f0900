/*
 * Shows the final wizard step, with support links chosen by the sync type. On Next it saves the
 * wizard choices carried in the intent extras and returns to the main activity. saveWizardSettings
 * walks the extras gathered by earlier steps inside one database transaction, storing string and
 * number values as preferences. For the shortcut key it creates the shortcuts instead of storing
 * the value. onNext then marks first setup as done and starts the main activity with
 * FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above it if it is already in the task.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Set;

public class WizardFinishActivity extends BaseWizardActivity 
{
	public static final String TAG = "WizardFinishSyncActivity"; 
	
	@Override
	protected void initializeView() 
	{
		super.initializeView();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wizard_finish);
        
        if(App.isPlanPlus(getContext()))
        	((TextView)findViewById(R.id.TextViewTitle)).setText(R.string.wizard_finish_titlebar_title);
        
        // A missing syncType reads as 5, which falls to the default case and hides the setup-guide
        // link; only 1, 2 and 3 show a guide link.
        long lSyncType = getIntent().getLongExtra("syncType", 5L); 
		TextView tv = (TextView)findViewById(R.id.TextViewReadSetupGuide);
		if(tv != null)
		{
			switch((int)lSyncType)
			{
			default:
				tv.setVisibility(View.GONE);
				break;
			case 3:
				Utility.useURL(tv, "http://www.syncvendor.example/support/setup_android_wifi.html");
				break;
				
			case 2:
				Utility.useURL(tv, "http://www.syncvendor.example/support/setup_android_wireless.html");
				break;

			case 1:
				Utility.useURL(tv, "http://www.syncvendor.example/support/setupguides-android-usb.html");
				break;
			}
		}
		
        tv = (TextView)findViewById(R.id.TextViewContactTechSupport);
        if(tv != null)
        	Utility.useURL(tv, "http://www.syncvendor.example/support");
        
        tv = (TextView)findViewById(R.id.TextViewDejaOfficeForums);
        if(tv != null)
        	Utility.useURL(tv, "http://www.officeapp.example/forums");
        
        if(App.isPlanPlus(getContext()))
        {
        	TextView b = (TextView)findViewById(R.id.ButtonNext);
        	b.setText(R.string.wizard_done);
        }
               	
        initializeWizardViews();
	}
	
	@Override
	protected void onNext() 
	{
		super.onNext();
		saveWizardSettings();
		// This is written after the extras are saved, so it wins over an incoming extra with the
		// same key.
		App.setPrefLong("firstSyncSetup", 1);
		
		Intent intent = new Intent(this, DejaLink.class); 
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

    @Override
    protected void verifyNextButton()
    {
        super.verifyNextButton();
        findViewById(R.id.ButtonNext).setEnabled(true);
    }

	protected void saveWizardSettings()
	{
		Log.d(TAG, "saveWizardSettings()");
		// When the database is missing nothing is saved, yet onNext still marks setup as done and
		// leaves the wizard.
		if(App.DB != null)
		{
			App.DB.beginTransaction();
				
			Bundle extras = null;
			Intent intent = getIntent();
			if(intent != null)
				extras = intent.getExtras();
			
			// Save the settings
			Set<String> settings = null;
			if(extras != null)
				settings = extras.keySet();
				
			Iterator<String> it = null;
			if(settings != null)
				it = settings.iterator();
			while(it != null && it.hasNext())
			{
				String sKey = it.next();
				
				// special case, need to run some commands
				if(sKey.equalsIgnoreCase("extraDJOShortcuts"))
				{
					// The shortcut key is consumed here and never stored as a preference.
					WizardShortcutsActivity.createShortcuts(this, extras.getString(sKey));
					continue;
				}
				
				Object value = extras.get(sKey);
				// Integers are stored as longs, and values of any other type, such as booleans,
				// are skipped without a log entry.
				if(value instanceof String)
					App.setPrefStr(sKey, (String)value);
				else if(value instanceof Long)
					App.setPrefLong(sKey, (Long)value);
				else if(value instanceof Integer)
					App.setPrefLong(sKey, ((Integer)value).intValue());
			}
			
			App.DB.endTransaction();
			App.DB.checkCommitPrefs(true);
			
			DejaLink.isTabletMode(this, true);
		}
		else
			Log.d(TAG, "Failed to save wizard settings, database not available");
	}
}
