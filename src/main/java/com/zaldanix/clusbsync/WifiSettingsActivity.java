/*
 * Shows this device's IP address, Wi-Fi network name and sync password, and stores an edited
 * password under the "wifiPassword" preference. Values are reloaded in onResume and written back
 * in onPause, so each visit starts from stored values and each exit commits the edit box. When no
 * IP address is available, a notice is shown and a Handler re-checks every two seconds until an
 * address appears or the activity is no longer active. The password is shown read-only until a
 * long press swaps in the editable field.
 */
package com.zaldanix.clusbsync;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WifiSettingsActivity extends BaseActivity implements TitleBarHelper.TitleBar 
{
    public final static String TAG = "WifiSettingsActivity";
    
    protected Handler m_handler = null;
    
	@Override protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        // Created before initializeView, so the delayed IP checks that loadSettings schedules
        // always have a handler to post to.
        m_handler = new Handler();

		initializeView();
	}

	@Override protected void initializeView() 
	{
		super.initializeView();
		setContentView(R.layout.wifi_settings);

        LinearLayout linearTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
        TitleBarHelper.addTitleBar(this, linearTitle, this, TitleBarHelper.APPLICATION_OPTIONS_WIFI_SETTINGS);

        // The title bar layout is passed as the one view that the appearance change leaves out.
        changeAppearance((LinearLayout)findViewById(R.id.LinearLayoutMainParent), new int[] {R.id.LinearLayoutTitle} );
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMainParent));
    }
		
	@Override protected void onPause() 
	{
		super.onPause();
		
		saveSettings();
	}
	
	@Override protected void onResume()
	{
		super.onResume();
		
		loadSettings();
	}
	
	/**
	 * Runs on every resume. The views are refilled and edit mode is switched off each time, even
	 * if the user was editing before leaving.
	 */
	protected void loadSettings()
	{
	    String sIPAddress = WifiSync.getIPAddress(getApplicationContext());
	    
	    // A null or empty address means no network address yet, so "unknown" is displayed and
	    // polling starts.
	    if ((sIPAddress == null) || (sIPAddress.length() == 0))
	    {
	        sIPAddress = getString(R.string.unknown);
	        
	        TextView textView = (TextView)findViewById(R.id.TextViewNoIPAddress);
	        textView.setVisibility(View.VISIBLE);
	        checkIPDelayed();
	    }
	    else
        {
            TextView textView = (TextView)findViewById(R.id.TextViewNoIPAddress);
            textView.setVisibility(View.GONE);
        }
	    
	    TextView textView = (TextView)findViewById(R.id.TextViewIPAddress);
	    textView.setText(sIPAddress);
	    
        ((EditText)findViewById(R.id.EditTextPassword)).setText(WifiSync.getWirelessPassword(getContext()));
        ((TextView)findViewById(R.id.TextViewPasswordReadonly)).setText(WifiSync.getWirelessPassword(getContext()));
        ((TextView)findViewById(R.id.TextViewNetworkName)).setText(WifiSync.getWifiSSID(getContext()));
        
        findViewById(R.id.TextViewPasswordReadonly).setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                enableEditMode(true);
                return(true);
            }
        });
        
        // The screen starts read-only. The long-press listener above is the only caller that turns
        // edit mode on.
        enableEditMode(false);
	}
	
	protected void saveSettings()
	{
        String sNewValue = ((EditText)findViewById(R.id.EditTextPassword)).getText().toString();

        // If the value was left blank, use the current wireless password
        if ( (sNewValue == null) || (sNewValue.length() == 0) )
            sNewValue = WifiSync.getWirelessPassword(this);

        // Written even when the value is unchanged. A blank edit box saves the current wireless
        // password rather than an empty string.
        App.setPrefStr("wifiPassword", sNewValue);

        Log.d(TAG, "Saving Wifi Device Name");
	}

    /**
     * Each run reschedules itself only while the address is still missing and m_bActiveActivity is
     * true. The poll ends once an address shows up or the activity is inactive, but the first
     * check always runs.
     */
    protected void checkIPDelayed()
    {
        // Wait two seconds before checking again
        m_handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                String sIPAddress = WifiSync.getIPAddress(getApplicationContext());
                
                if ( (sIPAddress != null) && (sIPAddress.length() > 0) )
                {
                    TextView textView = (TextView)findViewById(R.id.TextViewIPAddress);
                    textView.setText(sIPAddress);
                    
                    textView = (TextView)findViewById(R.id.TextViewNoIPAddress);
                    textView.setVisibility(View.GONE);
                }
                else if (m_bActiveActivity == true)
                {
                    TextView textView = (TextView)findViewById(R.id.TextViewNoIPAddress);
                    textView.setVisibility(View.VISIBLE);
                    checkIPDelayed();
                }
            }
        }, 2000);
    }
    
    /**
     * Exactly one of the two password views is visible at a time.
     */
    private void enableEditMode(boolean bEnable)
    {
        findViewById(R.id.TextViewPasswordReadonly).setVisibility(bEnable == true ? View.GONE : View.VISIBLE);
        findViewById(R.id.EditTextPassword).setVisibility(bEnable == true ? View.VISIBLE : View.GONE);
    }

    @Override public boolean onTitleBar(int iID)
    {
        return(false);
    }

    @Override public long getAddDate() 
    {
        return(0);
    }
}
