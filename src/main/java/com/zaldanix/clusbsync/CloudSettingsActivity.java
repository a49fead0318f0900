/*
 * Provides the screen for editing the cloud account and cloud sync options, all kept as app
 * preferences. initializeView builds the layout and fills the spinners, onResume copies the stored
 * preferences into the widgets through loadSettings, and onPause writes them back through
 * saveSettings inside one database transaction. The auto-sync spinner mixes two push-sync codes
 * with intervals in milliseconds. saveSettings splits the choice into the "pushSync" and
 * "cloudAutoSyncTime" preferences, and loadSettings joins them again. The username and password
 * pass through Encrypt on the way into storage and back out.
 */
package com.zaldanix.clusbsync;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CloudSettingsActivity extends BaseActivity implements TitleBarHelper.TitleBar
{
    public static final String TAG                      = "CloudSettingsActivity";

    /**
     * These codes share the auto-sync spinner's id space with "Never" (0) and the intervals in
     * milliseconds, whose smallest value is 300,000, so 1 and 2 cannot be mistaken for an
     * interval.
     */
    public static final long   TIME_PUSH_SYNC            = 1;// push sync from the server
    public static final long   TIME_PUSH_SYNC_WIFI_ONLY  = 2;// push sync from the server, but only on WiFi network

    private EditText m_cEditTextUsername    = null;
    private EditText m_cEditTextPassword    = null;

    private SettingsCheckBox m_cCheckBoxSyncRereadHH = null;
    private SettingsCheckBox m_cCheckBoxSyncRereadPC = null;
    private SettingsCheckBox m_cCheckBoxSyncPurgeHH = null;
    private Spinner m_cSpinnerAutoSyncTimes         = null;
    private SettingsCheckBox m_cCheckBoxShowXMPPMessages = null;
    private SettingsCheckBox m_cCheckBoxSyncAttachments = null;

    /**
     * Each direction spinner maps to its own "cloudSync" preference (A, D, T, M, H) and holds one
     * of the direction codes listed in initializeView.
     */
    private SettingsSpinner m_spinnerSyncA = null;
    private SettingsSpinner m_spinnerSyncD = null;
    private SettingsSpinner m_spinnerSyncT = null;
    private SettingsSpinner m_spinnerSyncM = null;
    private SettingsSpinner m_spinnerSyncH = null;

    // Activity methods
    //*************************************************************************
    @Override protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        initializeView();
    }
    /**
     * setContentView must run before any findViewById call, or every lookup below returns null and
     * the casts and setText calls fail.
     */
    @Override protected void initializeView()
    {
        super.initializeView();

        // Setup title bar
        setContentView(R.layout.cloud_settings);
        TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle),this,47);

        m_cEditTextUsername         = (EditText)findViewById(R.id.EditTextUserName);
        m_cEditTextPassword         = (EditText)findViewById(R.id.EditTextPassword);

        m_cCheckBoxSyncRereadHH     = (SettingsCheckBox)findViewById(R.id.CheckBoxRereadHH);
        m_cCheckBoxSyncRereadPC     = (SettingsCheckBox)findViewById(R.id.CheckBoxRereadPC);
        m_cCheckBoxSyncPurgeHH      = (SettingsCheckBox)findViewById(R.id.CheckBoxPurgeHH);
        m_cSpinnerAutoSyncTimes     = (Spinner)findViewById(R.id.SpinnerAutoSync);
        m_cCheckBoxShowXMPPMessages = (SettingsCheckBox)findViewById(R.id.CheckBoxShowXMPPMessages);
        m_cCheckBoxSyncAttachments  = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncAttachments);

        m_spinnerSyncA = (SettingsSpinner) findViewById(R.id.SpinnerSyncA);
        m_spinnerSyncD = (SettingsSpinner) findViewById(R.id.SpinnerSyncD);
        m_spinnerSyncT = (SettingsSpinner) findViewById(R.id.SpinnerSyncT);
        m_spinnerSyncM = (SettingsSpinner) findViewById(R.id.SpinnerSyncM);
        m_spinnerSyncH = (SettingsSpinner) findViewById(R.id.SpinnerSyncH);

        String sHH = getString(R.string.target_handheld);
        String sPC = getString(R.string.target_cloud);
        String sText = getString(R.string.reread_target);

        sText = Utility.getString(sText,sHH);
        m_cCheckBoxSyncRereadHH.setText(sText);
		
		// The template is fetched again because sText now holds the handheld version and can't be
		// reused for the cloud label.
		sText = getString(R.string.reread_target);
		sText = Utility.getString(sText,sPC);
		m_cCheckBoxSyncRereadPC.setText(sText);

		ArrayList<Utility.SpinnerItem> autoSyncTimeItems = new ArrayList<Utility.SpinnerItem>();
		// "Never" uses id 0. The two push entries are added only when push sync is available, so
		// on other devices the interval entries come straight after "Never".
		autoSyncTimeItems.add(new Utility.SpinnerItem(getContext().getString(R.string.Never), (long)0));
        if( DejaLink.isPushSyncAvailable(getContext()) == true )
        {
            autoSyncTimeItems.add(new Utility.SpinnerItem(getContext().getString(R.string.push_sync), TIME_PUSH_SYNC));
            autoSyncTimeItems.add(new Utility.SpinnerItem(getContext().getString(R.string.push_sync_wifi_only), TIME_PUSH_SYNC_WIFI_ONLY));
        }
        // The divisions give milliseconds per minute: 86,400,000 / 24 / 60 = 60,000, so 5 minutes
        // = 300,000. All the math is int, and the largest value, 86,400,000, fits without
        // overflow.
        autoSyncTimeItems.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_5min),   (long)( 5 * (86400000 / 24 / 60))));//     300,000
        autoSyncTimeItems.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_15min),  (long)( 15 * (86400000 / 24 / 60))));//    900,000
        autoSyncTimeItems.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_30min),  (long)( 30 * (86400000 / 24 / 60))));// 1,800,000
        autoSyncTimeItems.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_1hour),  (long)( 1 * (86400000 / 24))));//      3,600,000
        autoSyncTimeItems.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_2hours), (long)( 2 * (86400000 / 24))));//      7,200,000
        autoSyncTimeItems.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_12hours), (long)(12 * (86400000 / 24))));//     43,200,000
        autoSyncTimeItems.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_1day),   (long)( 1* (86400000))));//     86,400,000
		// The list is copied into an array of exactly its size, so the spinner's order matches the
		// order of the add calls.
		Utility.fillSpinner(m_cSpinnerAutoSyncTimes, getContext(), autoSyncTimeItems.toArray(new Utility.SpinnerItem[autoSyncTimeItems.size()]));

        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutSyncTypeWireless));
        m_cCheckBoxSyncPurgeHH.setVisibility(View.GONE);
        Utility.useURL((TextView)findViewById(R.id.TextViewCreateAccount),             "");
        Utility.useURL((TextView)findViewById(R.id.TextViewManageAccount),             "");

        // Sync directions: 1 = two way, 2 = cloud to phone, 3 = phone to cloud, 0 = none
		m_spinnerSyncA.addOption(getString(R.string.sync_direction_two_way), 1L);
        m_spinnerSyncA.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
        m_spinnerSyncA.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
        m_spinnerSyncA.addOption(getString(R.string.None), 0L);

		// Every direction spinner gets the same four options in the same order, so a stored code
		// means the same direction in each of the five preferences.
		m_spinnerSyncD.addOption(getString(R.string.sync_direction_two_way), 1L);
        m_spinnerSyncD.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
        m_spinnerSyncD.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
        m_spinnerSyncD.addOption(getString(R.string.None), 0L);

		m_spinnerSyncT.addOption(getString(R.string.sync_direction_two_way), 1L);
        m_spinnerSyncT.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
        m_spinnerSyncT.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
        m_spinnerSyncT.addOption(getString(R.string.None), 0L);

		m_spinnerSyncM.addOption(getString(R.string.sync_direction_two_way), 1L);
        m_spinnerSyncM.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
        m_spinnerSyncM.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
        m_spinnerSyncM.addOption(getString(R.string.None), 0L);

		m_spinnerSyncH.addOption(getString(R.string.sync_direction_two_way), 1L);
        m_spinnerSyncH.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
        m_spinnerSyncH.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
        m_spinnerSyncH.addOption(getString(R.string.None), 0L);

	}
    /**
     * Loading on every resume shows the current stored values each time the screen comes back,
     * including changes made elsewhere while it was hidden.
     */
    @Override protected void onResume() 
    {
        super.onResume();

        loadSettings();
    }
    /**
     * Saving happens on every pause, so leaving the screen commits all edits; there is no separate
     * save action.
     */
    @Override protected void onPause() 
    {
        super.onPause();

        saveSettings();
    }

    // Settings methods
    //*************************************************************************
    protected void loadSettings()
    {
        // Everything sits in one try, so an exception partway through only logs, and the widgets
        // after the failing step keep their layout defaults.
        try
        {
        	String value = "", sValue = "";
            TextView txtField = null;
            long lValue = 0;
            
            // The stored value is encrypted, and saveSettings encrypts with the matching Encrypt
            // call, so the fields show plain text.
            value = App.getPrefStr("cloudUsername", "");
            value = Encrypt.decrypt(value);
            m_cEditTextUsername.setText(value);
        
            value = App.getPrefStr("cloudPassword", "");
            value = Encrypt.decrypt(value);
            m_cEditTextPassword.setText(value);

            // Checkboxes are stored as longs: only 1 shows as checked, and any other value,
            // including the default 0, shows as unchecked.
            lValue = App.getPrefLong("cloudRereadHH", 0);
            m_cCheckBoxSyncRereadHH.setChecked( (lValue == 1) );

            lValue = App.getPrefLong("cloudRereadCloud", 0);
            m_cCheckBoxSyncRereadPC.setChecked( (lValue == 1) );
	
            lValue = App.getPrefLong("xmppShowMessages", 0);
            m_cCheckBoxShowXMPPMessages.setChecked( (lValue == 1) );

            m_spinnerSyncA.setOption(App.getPrefLong("cloudSyncA"));
            m_spinnerSyncD.setOption(App.getPrefLong("cloudSyncD"));
            m_spinnerSyncT.setOption(App.getPrefLong("cloudSyncT"));
            m_spinnerSyncM.setOption(App.getPrefLong("cloudSyncM"));
            m_spinnerSyncH.setOption(App.getPrefLong("cloudSyncH"));
            m_cCheckBoxSyncAttachments.setChecked( App.getPrefLong("syncAttachmentsCloud") == 1);

            lValue = App.getPrefLong("cloudAutoSyncTime", 0);
            if( lValue == 60000 )// the 1 minute option is no longer offered, so a previous 1 minute setting shows as 5 min
                lValue = 5 * 60000;// 5 min
            // The pushSync preference overrides the interval and defaults to 1 when absent, so a
            // fresh install shows push sync. 0 keeps the stored interval, 1 selects id 1, 3
            // selects id 2, and any other value keeps the interval. For example, pushSync 3 with
            // cloudAutoSyncTime 0 selects the "push sync WiFi only" entry.
            long longPushSync = App.getPrefLong("pushSync", 1);
            if( longPushSync == 0 )
                ;
            else if( longPushSync == 1 )
                lValue = TIME_PUSH_SYNC;// push with data network
            else if( longPushSync == 3 )
                lValue = TIME_PUSH_SYNC_WIFI_ONLY;// push but only on WiFi
            Utility.SetSpinnerItemLong(m_cSpinnerAutoSyncTimes,lValue);
            
            // Show the last sync time
            lValue = App.DB.getPrefLong("cloudLastSyncA", 0);
            sValue = "";
            try
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sValue = sdf.format(lValue);
            }
            catch(Exception err){}
            txtField = (TextView) findViewById(R.id.lastsync);
            txtField.setText(sValue);

            // The field becomes visible only when debugShowMore is 1; otherwise it keeps the
            // visibility set in the layout.
            long showMore = App.getPrefLong("debugShowMore", 0);
            if( showMore == 1 )
                txtField.setVisibility(View.VISIBLE);
        }
        catch(Exception err)
        {
            Log.e(TAG, "loadSettings()", err);
        }
    }
    protected void saveSettings()
    {
        String value = "";
        // The selected id is 0, a push code (1 or 2), or an interval in milliseconds, and the
        // branch below decodes it.
        long   lValue = ((Utility.SpinnerItem) m_cSpinnerAutoSyncTimes.getSelectedItem()).m_lId;

        App.DB.beginTransaction();

        value = m_cEditTextUsername.getText().toString();
        value = Encrypt.encrypt(value);
        App.setPrefStr("cloudUsername", value);
        
        value = m_cEditTextPassword.getText().toString();
        value = Encrypt.encrypt(value);
        App.setPrefStr("cloudPassword", value);
        
        // Booleans are written as 1 or 0, matching the == 1 tests in loadSettings.
        App.setPrefLong("cloudRereadHH", (m_cCheckBoxSyncRereadHH.isChecked() == true) ? 1 : 0);
        App.setPrefLong("cloudRereadCloud", (m_cCheckBoxSyncRereadPC.isChecked() == true) ? 1 : 0);
        App.setPrefLong("xmppShowMessages", (m_cCheckBoxShowXMPPMessages.isChecked() == true) ? 1 : 0);

        App.setPrefLong("cloudSyncA", m_spinnerSyncA.getSelectedItemLong());
        App.setPrefLong("cloudSyncD", m_spinnerSyncD.getSelectedItemLong());
        App.setPrefLong("cloudSyncT", m_spinnerSyncT.getSelectedItemLong());
        App.setPrefLong("cloudSyncM", m_spinnerSyncM.getSelectedItemLong());
        App.setPrefLong("cloudSyncH", m_spinnerSyncH.getSelectedItemLong());
        App.setPrefLong("syncAttachmentsCloud", (m_cCheckBoxSyncAttachments.isChecked() == true) ? 1 : 0);

        // A push choice becomes pushSync 1 or 3, starts the XMPP client, and stores interval 0.
        // Any other choice stores pushSync 0, stops the client, and keeps the interval; for
        // example, "15 min" stores 900,000.
        if( lValue == TIME_PUSH_SYNC || lValue == TIME_PUSH_SYNC_WIFI_ONLY )
        {
            if( lValue == TIME_PUSH_SYNC )
                App.setPrefLong("pushSync", 1L);// 1 = push sync using any network
            else if( lValue == TIME_PUSH_SYNC_WIFI_ONLY )
                App.setPrefLong("pushSync", 3L);// 3 = push sync from XMPP server, but only when WiFi is connected

            DejaLink.startXMPPClient(getContext());
            lValue = 0;// disable auto-sync since using only push syncs
        }
        else
        {
            App.setPrefLong("pushSync", 0L);// no xmpp push sync

            DejaLink.stopXMPPClient();
        }

        // This write comes after the branch so that push choices store 0 here instead of their
        // spinner code 1 or 2.
        App.setPrefLong("cloudAutoSyncTime", lValue);
                
        App.DB.endTransaction();
    }

    // Menu methods
    //*************************************************************************
    @Override public boolean onCreateOptionsMenu(Menu menu) 
    {
      super.onCreateOptionsMenu(menu);
      MenuInflater mi = getMenuInflater();
      mi.inflate(R.menu.options, menu);
      return true;
    }
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
    	// The base class's onOptionsItemSelected result is ignored; the value returned is whatever
    	// onMenuItem gives for the item id.
    	return onMenuItem(item.getItemId());
    }
  
	/**
	 * Returns false for every item, so no title bar button is handled here.
	 */
	@Override public boolean onTitleBar(int iItemID)
	{
        return false;
    }

    @Override public long getAddDate()
    {
        return 0;
    }
}
