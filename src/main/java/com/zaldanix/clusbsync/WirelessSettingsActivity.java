/*
 * Shows and edits the wireless sync settings: initializeView builds the screen and fills the
 * auto-sync spinner from AutoSyncOption.getAll, onResume copies stored preferences into the
 * widgets through loadSettings, and onPause writes them back through saveSettings. Every return to
 * the foreground reloads the values and every departure persists them. Username and password go
 * through Encrypt on the way out and Encrypt.decrypt on the way in. The auto-sync interval is
 * stored in milliseconds and mapped back to a spinner position by matching that value.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * The TitleBar callback only reports false from onTitleBar.
 */
public class WirelessSettingsActivity extends BaseActivity implements TitleBarHelper.TitleBar {
	@SuppressWarnings("unused")
	public static final String TAG = "WirelessSettingsActivity"; 
	
	private EditText m_cEditTextUsername = null;
	private EditText m_cEditTextPassword = null;
	private CheckBox m_cCheckBoxSyncRereadHH = null;
	private CheckBox m_cCheckBoxSyncRereadPC = null;
	private CheckBox m_cCheckBoxSyncPurgeHH = null;
	private Spinner m_cSpinnerAutoSyncTimes = null;
	/**
	 * True only when the debugShowMore preference equals exactly 1; it adds a one-minute choice to
	 * the spinner.
	 */
	private boolean m_bShowMoreSyncOptions = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    initializeView();
    }

	protected void initializeView() {
		super.initializeView();
		setContentView(R.layout.wireless_settings);
		
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_OPTIONS_WIRELESS_SETTINGS);
		
		if(App.getPrefLong("debugShowMore", 0) == 1)
			m_bShowMoreSyncOptions = true;
		else
			m_bShowMoreSyncOptions = false;
		
		m_cEditTextUsername = (EditText)findViewById(R.id.EditTextUserName); 
		m_cEditTextPassword = (EditText)findViewById(R.id.EditTextPassword);
		m_cCheckBoxSyncRereadHH = (CheckBox)findViewById(R.id.CheckBoxRereadHH);
		m_cCheckBoxSyncRereadPC = (CheckBox)findViewById(R.id.CheckBoxRereadPC);
		m_cCheckBoxSyncPurgeHH = (CheckBox)findViewById(R.id.CheckBoxPurgeHH);
		m_cSpinnerAutoSyncTimes = (Spinner)findViewById(R.id.SpinnerAutoSync);
		
		String sTargetHH = getString(R.string.target_handheld);
		// The PC name comes from the wirelessDisplayNamePC preference, falling back to the string
		// resource; both checkbox labels fill the same reread_target template, one with the
		// handheld name and one with the PC name.
		String sTargetPC = App.getPrefStr("wirelessDisplayNamePC", getString(R.string.target_pc));
		String sLabelText = Utility.getString(getString(R.string.reread_target), sTargetHH);
		m_cCheckBoxSyncRereadHH.setText(sLabelText);
		sLabelText = Utility.getString(getString(R.string.reread_target), sTargetPC);
		m_cCheckBoxSyncRereadPC.setText(sLabelText);
		
		// The spinner must be filled here, because loadSettings in onResume searches its items and
		// onCreate runs before onResume.
		Utility.fillSpinner(m_cSpinnerAutoSyncTimes, this, WirelessSettingsActivity.AutoSyncOption.getAll(this, m_bShowMoreSyncOptions));
		
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypeWireless);
		updateAllFonts(linearLayout);
	}
	
	@Override
    protected void onResume() {
	    super.onResume();
	    
	    loadSettings();
    }

	
	@Override
    protected void onPause() {
	    super.onPause();
	    
	    saveSettings();
    }
	
	protected void saveSettings() {
		// The spinner cast assumes every item is an AutoSyncOption, as getAll supplies; the three
		// checkboxes are stored as 1 or 0 longs.
		long lAutoSyncTime = 0;
		
		AutoSyncOption item = (AutoSyncOption)m_cSpinnerAutoSyncTimes.getSelectedItem();
		lAutoSyncTime = item.m_lMilliseconds;
		
		// The six preference writes are grouped between beginTransaction and endTransaction.
		App.DB.beginTransaction();
		App.setPrefLong("wirelessRereadHHNextSync", (m_cCheckBoxSyncRereadHH.isChecked()?1:0));
		App.setPrefLong("wirelessRereadPCNextSync", (m_cCheckBoxSyncRereadPC.isChecked()?1:0));
		App.setPrefLong("wirelessPurgeHHNextSync", (m_cCheckBoxSyncPurgeHH.isChecked()?1:0));
		App.setPrefStr("wirelessUsername", Encrypt.encrypt(m_cEditTextUsername.getText().toString()));
		App.setPrefStr("wirelessPassword", Encrypt.encrypt(m_cEditTextPassword.getText().toString()));
		App.setPrefLong("wirelessAutoSyncTime", lAutoSyncTime);
		App.DB.endTransaction();	
	}
	
	protected void loadSettings() {
		// Only a stored value of exactly 1 checks a box; the default 0 or any other value leaves
		// it unchecked.
		m_cCheckBoxSyncRereadHH.setChecked((App.getPrefLong("wirelessRereadHHNextSync", 0) == 1));
		m_cCheckBoxSyncRereadPC.setChecked((App.getPrefLong("wirelessRereadPCNextSync", 0) == 1));
		m_cCheckBoxSyncPurgeHH.setChecked((App.getPrefLong("wirelessPurgeHHNextSync", 0) == 1));
		m_cEditTextUsername.setText(Encrypt.decrypt(App.getPrefStr("wirelessUsername", "")));
		m_cEditTextPassword.setText(Encrypt.decrypt(App.getPrefStr("wirelessPassword", "")));
		
		// The stored milliseconds are matched against each item: with debug options hidden, 900000
		// matches the 15-minute entry at index 2 (Never, 5 min, 15 min). If nothing matches, for
		// example 60000 saved while the one-minute entry is hidden, the spinner keeps its current
		// selection and the next onPause saves that instead.
		long lAutoSyncTime = App.getPrefLong("wirelessAutoSyncTime", 0);
		int count = m_cSpinnerAutoSyncTimes.getCount();
		
		for(int i = 0; i < count ; i++) {
			if(((AutoSyncOption)m_cSpinnerAutoSyncTimes.getItemAtPosition(i)).m_lMilliseconds == lAutoSyncTime) {
				m_cSpinnerAutoSyncTimes.setSelection(i);
				break;
			}
		}
	}
	
	/**
     * Sets the option menu.
     */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options, menu);
		return true;
    }
    
	/**
	 * Handles option menu selections
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {	      
		super.onOptionsItemSelected(item);
		return onMenuItem(item.getItemId());
    }
    
    public long getAddDate()
	{
    	return 0;
	}

	@Override
	public boolean onTitleBar(int id) {
		return false;
	}
	
	/**
	 * A spinner item pairing a display label with an interval in milliseconds; toString returns
	 * the label so the spinner shows it.
	 */
	public static class AutoSyncOption {
		public String m_sName;
		public long m_lMilliseconds;
		
		public AutoSyncOption(String sText, long lMilliseconds) {
			m_sName = sText;
			m_lMilliseconds = lMilliseconds;
		}
		
		/**
		 * Builds a fixed ascending list: eight entries normally, nine when bShowMoreDebugOptions
		 * adds the one-minute choice after Never, which shifts every later index by one.
		 */
		public static WirelessSettingsActivity.AutoSyncOption[] getAll(Context context, boolean bShowMoreDebugOptions) {
			ArrayList<WirelessSettingsActivity.AutoSyncOption> all = new ArrayList<WirelessSettingsActivity.AutoSyncOption>();
			
			all.add(new WirelessSettingsActivity.AutoSyncOption(context.getString(R.string.Never), 0));
			if(bShowMoreDebugOptions)
				all.add(new WirelessSettingsActivity.AutoSyncOption(context.getString(R.string.time_option_1min), 60 * 1000));
			all.add(new WirelessSettingsActivity.AutoSyncOption(context.getString(R.string.time_option_5min), 5 * 60 * 1000));
			all.add(new WirelessSettingsActivity.AutoSyncOption(context.getString(R.string.time_option_15min), 15 * 60 * 1000));
			all.add(new WirelessSettingsActivity.AutoSyncOption(context.getString(R.string.time_option_30min), 30 * 60 * 1000));
			all.add(new WirelessSettingsActivity.AutoSyncOption(context.getString(R.string.time_option_1hour), 60 * 60 * 1000));
			all.add(new WirelessSettingsActivity.AutoSyncOption(context.getString(R.string.time_option_2hours), 2 * 60 * 60 * 1000));
			all.add(new WirelessSettingsActivity.AutoSyncOption(context.getString(R.string.time_option_12hours), 12 * 60 * 60 * 1000));
			// The largest value, 24*60*60*1000 = 86,400,000, fits in an int, so the int
			// multiplication does not overflow before widening to long.
			all.add(new WirelessSettingsActivity.AutoSyncOption(context.getString(R.string.time_option_1day), 24 * 60 * 60 * 1000));
			
			return all.toArray(new WirelessSettingsActivity.AutoSyncOption[all.size()]);
		}
		
		public String toString() { 
			return m_sName;
		}
	}
}
