/*
 * Asks, as a wizard step, whether the Android calendar should sync with the PC. load reads the
 * stored choice into m_lCalendarSync and checks the matching radio button. The shared
 * checked-change listener compares each change with that stored value to warn or adjust alarm
 * preferences, then calls verifyNextButton. onNext picks the next wizard screen and passes the
 * choice along as the syncAndroidCalendarToPC extra together with the incoming extras.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.ArrayList;

public class WizardAndroidCalendarActivity extends BaseWizardActivity  {
	public static final String TAG = "WizardAndroidCalendarActivity";
	
	protected ArrayList<RadioButton> m_arrayRadioButtons = new ArrayList<RadioButton>();
	/**
	 * Holds the stored syncAndroidCalendarToPC value from load; radio changes never update it, so
	 * the listener always compares against the saved choice.
	 */
	protected long m_lCalendarSync = 0;
	
	@Override
	protected void initializeView() {
		super.initializeView();
		
		setContentView(R.layout.wizard_androidcalendar);
		
		CompoundButton.OnCheckedChangeListener cCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean bIsChecked)
			{
				// With a stored 0, checking Sync shows a warning: OK sets ringAlarmInNative to 1
				// and calendarAlarmRing to 0, while Cancel re-checks No Sync.
				if(m_lCalendarSync == 0 && buttonView.getId() == R.id.RadioButtonSync && bIsChecked) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

			        builder.setTitle(R.string.app_name);
			        builder.setMessage(R.string.native_calendar_sync_not_recommended); 
			        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	App.setPrefLong(getContext(), "ringAlarmInNative", 1);
		                	App.setPrefLong(getContext(), "calendarAlarmRing", 0);
		                }
		            });
			        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	RadioButton radio = (RadioButton)findViewById(R.id.RadioButtonNoSync);
		                	radio.setChecked(true);
		                }
		            });
			        builder.show();
				}
				// With a stored 1, unchecking Sync restores ringAlarmInNative 0 and
				// calendarAlarmRing 1 without asking.
				if(m_lCalendarSync == 1 && buttonView.getId() == R.id.RadioButtonSync && !bIsChecked) {
					App.setPrefLong(getContext(), "ringAlarmInNative", 0);
	            	App.setPrefLong(getContext(), "calendarAlarmRing", 1);
				}
				verifyNextButton();
			}
		};
		
		RadioButton radio;
		radio = (RadioButton)findViewById(R.id.RadioButtonSync);
		// Prefixes two spaces to each radio label's existing text.
		radio.setText("  " + radio.getText().toString());
	
		radio = (RadioButton)findViewById(R.id.RadioButtonNoSync);
		radio.setText("  " + radio.getText().toString());
	
		((RadioButton)findViewById(R.id.RadioButtonSync)).setOnCheckedChangeListener(cCheckedChangeListener);
		((RadioButton)findViewById(R.id.RadioButtonNoSync)).setOnCheckedChangeListener(cCheckedChangeListener);
		
		initializeWizardViews();
	}

	@Override
	protected void onNext() {
		super.onNext();
		
		Intent intent = null;
		
		// Sync leads to the calendar accounts step when App.useCalendar20 is true, otherwise to
		// the summary; No Sync leads to the tablet mode step on tablet-sized devices, otherwise to
		// the finish screen.
		if(((RadioButton)findViewById(R.id.RadioButtonSync)).isChecked()) {
			if(App.useCalendar20())
				intent = new Intent(WizardAndroidCalendarActivity.this, WizardCalendarAccountsActivity.class);
			else
				intent = new Intent(WizardAndroidCalendarActivity.this, WizardPCSyncSummaryActivity.class);
			
			intent.putExtra("syncAndroidCalendarToPC", 1L);
		} else if(((RadioButton)findViewById(R.id.RadioButtonNoSync)).isChecked()) {
			if(DejaLink.isDeviceTabletSized(this))
				intent = new Intent(WizardAndroidCalendarActivity.this, WizardTabletModeActivity.class);
			else
				intent = new Intent(WizardAndroidCalendarActivity.this, WizardFinishActivity.class);
			
			intent.putExtra("syncAndroidCalendarToPC", 0L);
		}
		
		// Incoming extras are copied after the choice, so an incoming syncAndroidCalendarToPC
		// extra replaces the one just put.
		if(getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		
		startActivity(intent);		
	}

	@Override
	protected void verifyNextButton() {
		super.verifyNextButton();
		
		// Next is disabled only while neither radio button is checked.
		if(!((RadioButton)findViewById(R.id.RadioButtonSync)).isChecked() && !((RadioButton)findViewById(R.id.RadioButtonNoSync)).isChecked()) {
        	findViewById(R.id.ButtonNext).setEnabled(false);
        } else
        	findViewById(R.id.ButtonNext).setEnabled(true);
	}

	@Override
	protected void load() {
		// Any stored value other than 1, including the default 0, checks No Sync.
		m_lCalendarSync = App.getPrefLong("syncAndroidCalendarToPC", 0);
		if(m_lCalendarSync == 1)
			((RadioButton)findViewById(R.id.RadioButtonSync)).setChecked(true);
		else
			((RadioButton)findViewById(R.id.RadioButtonNoSync)).setChecked(true);
	}
}
