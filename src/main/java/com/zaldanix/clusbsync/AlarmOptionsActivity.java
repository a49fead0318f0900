/*
 * Lets the user edit alarm preferences: which alarm ring mode applies, vibrate and sound,
 * repeating (insistent) alarms, snooze length, default lead times for timed and all-day items,
 * notification style and the sounds used for events and tasks. initializeView fills the spinners
 * with labelled values and wires listeners, loadSettings reads the stored preferences into the
 * controls, and saveSettings writes the controls back and cancels or rebuilds scheduled alarms
 * when a change requires it. The custom alarm and custom snooze entries open a CustomAlarmDialog
 * whose result goes through setSpinnerTime, which adds a new spinner entry when the chosen value
 * is not listed yet. Controls are enabled or disabled together by onRingAlarmChanged according to
 * the ring mode.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Activity that allows the user to edit the alarm preferences
 */
public class AlarmOptionsActivity extends BaseOptionsActivity
{
	/**
	 * Ring-mode ids stored in m_spinnerAlarms; saveSettings splits each one into the two flags
	 * "calendarAlarmRing" and "ringAlarmInNative", and loadSettings maps each of the four flag
	 * pairs back to one id.
	 */
	protected final static int ALARM_RING_NEVER =  0;
	protected final static int ALARM_RING_DEJAOFFICE =  1;
	protected final static int ALARM_RING_NATIVE =  2;
	protected final static int ALARM_RING_BOTH =  3;
	
	/**
	 * The five check boxes are optional only where the code null-checks them
	 * (no-sound-during-meetings and time compensation); the rest are used unconditionally.
	 */
	private SettingsCheckBox m_checkVibrate = null;
	private SettingsCheckBox m_checkPlaySound = null;
	private SettingsCheckBox m_checkPersistent = null;
	private SettingsCheckBox m_checkNoAlarmSoundDuringMeetings = null;
	private SettingsCheckBox m_checkAlarmTimeCompensation = null;
	
	/**
	 * m_spinnerAlarmDefault holds minutes, m_spinnerSnooze and m_spinnerPersistent hold
	 * milliseconds, and m_spinnerAlarmAlldayDefault holds minutes after midnight; -1 means none
	 * and -2 marks a custom entry.
	 */
	private SettingsSpinner m_spinnerAlarms = null;
	private SettingsSpinner m_spinnerSnooze = null;
	private SettingsSpinner m_spinnerPersistent = null;
	private SettingsSpinner m_spinnerAlarmDefault = null;
	private SettingsSpinner m_spinnerAlarmAlldayDefault = null;
	private SettingsSpinner m_spinnerNotificationStyle = null;
	private SettingsSpinner m_spinnerSnoozeNotification = null;
	
	private SettingsClickable m_clickableAlarmSoundEvent = null;
	private SettingsClickable m_clickableAlarmSoundTask = null;
	private SettingsClickable m_clickableSoundAndVibrateSettings = null;
	
	/**
	 * Previous and current alarm-default selection in minutes; the previous value seeds the custom
	 * dialog in onPrepareDialog, and -1 there means no usable previous value.
	 */
	protected long m_lLastAlarmMins = -1;
	protected long m_lAlarmMins = 0;
	/**
	 * Same pair for the snooze spinner, in milliseconds.
	 */
	protected long m_lLastSnoozeMilliseconds = -1;
	protected long m_lSnoozeMilliseconds = 0;
	
	protected boolean m_bRingAlarm = false;
	
	/**
	 * Insistent flag as first loaded; -1 means not loaded yet, so a repeated loadSettings keeps
	 * the first value and saveSettings can tell whether the user toggled it.
	 */
	protected long m_lPersistentAlarmsOriginal = -1;
	
	/**
	 * Time-compensation flag as loaded; saveSettings rebuilds alarms when the check box no longer
	 * matches it.
	 */
	protected boolean m_bAlarmTimeAdjustmentOriginal = false;
	
	/**
	 * Ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_CUSTOM_ALARM = 1;
	public static final int DIALOG_CUSTOM_SNOOZE = 2;
	
	/**
	 * Chosen sound for events and tasks; null stands for the default alarm sound and is stored as
	 * a null preference.
	 */
	protected Uri m_uriAlarmSoundEvent = null;
	protected Uri m_uriAlarmSoundTask = null;
	
	/**
	 * Builds the screen; loadSettings later sets the values, so every option list must be filled
	 * here first or setOption and setSpinnerTime would find nothing to select.
	 */
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		ClxSimpleDateFormat dateTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext()); 
		Calendar calEvent = Calendar.getInstance();
		
		// The no-title feature has to be requested before setContentView adds content, as Android
		// requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.alarm_options);

		LinearLayout linearLayoutTitle = (LinearLayout) findViewById(R.id.LinearLayoutTitle);
		TitleBarHelper.addTitleBar(this, linearLayoutTitle, this, TitleBarHelper.APPLICATION_OPTIONS_ALARM);
		
		m_spinnerAlarms = (SettingsSpinner) findViewById(R.id.SettingsSpinnerAlarms);
		m_checkVibrate = (SettingsCheckBox) findViewById(R.id.CheckBoxVibrate);
		m_checkPlaySound = (SettingsCheckBox) findViewById(R.id.CheckBoxPlaySound);
		m_checkPersistent = (SettingsCheckBox) findViewById(R.id.CheckBoxPersistent);
		m_checkNoAlarmSoundDuringMeetings = (SettingsCheckBox) findViewById(R.id.CheckBoxNoAlarmSoundDuringMeetings);
		m_clickableAlarmSoundEvent = (SettingsClickable) findViewById(R.id.SettingsClickableAlarmSoundEvent);
		m_clickableAlarmSoundTask = (SettingsClickable) findViewById(R.id.SettingsClickableAlarmSoundTask);
		m_clickableSoundAndVibrateSettings = (SettingsClickable) findViewById(R.id.SettingsClickableSoundAndVibrateSettings);
		m_checkAlarmTimeCompensation = (SettingsCheckBox) findViewById(R.id.CheckBoxAlarmTimeCompensation);
		
		m_spinnerAlarms.addOption(getString(R.string.never_ring), ALARM_RING_NEVER);
		m_spinnerAlarms.addOption(getString(R.string.ring_in_dejaoffice), ALARM_RING_DEJAOFFICE);
		m_spinnerAlarms.addOption(getString(R.string.ring_in_native), ALARM_RING_NATIVE);
		m_spinnerAlarms.addOption(getString(R.string.ring_in_both), ALARM_RING_BOTH);

		// Each ring-mode change re-runs onRingAlarmChanged so dependent controls follow the
		// selected mode.
		m_spinnerAlarms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int iPosition, long lId)
			{onRingAlarmChanged();}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{}        
		});

		// The interval spinner is only usable while insistent alarms are on; the listener reads
		// m_spinnerPersistent when it fires, after it has been assigned below.
		m_checkPersistent.setOnCheckedChangeListener(
	   		new CompoundButton.OnCheckedChangeListener()
		   	{
		   		public void onCheckedChanged(CompoundButton buttonView, boolean bIsChecked) 
			   	{m_spinnerPersistent.setEnabled(bIsChecked);}
		   	});

		m_spinnerPersistent = (SettingsSpinner) findViewById(R.id.SpinnerPersistent);
		// Values are milliseconds, e.g. the 5 minute entry stores 5 * 60000 = 300000.
		m_spinnerPersistent.addOption(getString(R.string.time_option_1min), 1 * 60000);
		m_spinnerPersistent.addOption(getString(R.string.time_option_5min), 5 * 60000);
		m_spinnerPersistent.addOption(getString(R.string.time_option_10min), 10 * 60000);
		m_spinnerPersistent.addOption(getString(R.string.time_option_15min), 15 * 60000);
		m_spinnerPersistent.addOption(getString(R.string.time_option_30min), 30 * 60000);

		m_spinnerSnooze = (SettingsSpinner) findViewById(R.id.SpinnerSnooze);
		
		// Uses the shared snooze list including the custom entry (id -2).
		Utility.SpinnerItem[] snoozeOptions = getSnoozeOptions(this); 
		for(int x=0; x<snoozeOptions.length; x++)
			m_spinnerSnooze.addOption(snoozeOptions[x].m_sName, snoozeOptions[x].m_lId);

		m_spinnerAlarmDefault = (SettingsSpinner) findViewById(R.id.SpinnerAlarmDefault);
		// Values are minutes before the item; -1 is no alarm and -2 opens the custom dialog
		// instead of being a real time.
		m_spinnerAlarmDefault.addOption(getString(R.string.alarm_none), -1);
		m_spinnerAlarmDefault.addOption(getString(R.string.time_minute_0), 0);
		m_spinnerAlarmDefault.addOption(getString(R.string.time_minute_5), 5);
		m_spinnerAlarmDefault.addOption(getString(R.string.time_minute_10), 10);
		m_spinnerAlarmDefault.addOption(getString(R.string.time_minute_15), 15);
		m_spinnerAlarmDefault.addOption(getString(R.string.time_minute_30), 30);
		m_spinnerAlarmDefault.addOption(getString(R.string.time_minute_45), 45);
		m_spinnerAlarmDefault.addOption(getString(R.string.time_hour_1), 60);
		m_spinnerAlarmDefault.addOption(getString(R.string.time_hour_2), 120);
		m_spinnerAlarmDefault.addOption(getString(R.string.time_hour_3), 180);
		m_spinnerAlarmDefault.addOption(getString(R.string.time_hour_12), 720);
		m_spinnerAlarmDefault.addOption(getString(R.string.time_day_1), 1440);
		m_spinnerAlarmDefault.addOption(getString(R.string.time_day_2), 2880);
		m_spinnerAlarmDefault.addOption(getString(R.string.time_week_1), 10080);
		m_spinnerAlarmDefault.addOption(getString(R.string.custom_alarm), -2);

		m_spinnerAlarmDefault.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int iPosition, long lPosition)
			{
				// The old value is kept before overwriting so onPrepareDialog can preload the
				// custom dialog with it, e.g. switching from 30 to custom opens the dialog at 30
				// minutes.
				m_lLastAlarmMins = m_lAlarmMins;
				long lId = m_spinnerAlarmDefault.getItemLong(iPosition);
				if(lId == -2)
					showDialog(DIALOG_CUSTOM_ALARM);
				m_lAlarmMins = lId;
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{}        
		});

		// Midnight of today is the base, so setting only the hour below yields labels such as 7:00
		// in the user's time format.
		calEvent.set(Calendar.HOUR_OF_DAY, 0);
		calEvent.set(Calendar.MINUTE, 0);
		calEvent.set(Calendar.SECOND, 0);
		calEvent.set(Calendar.MILLISECOND, 0);
		
		m_spinnerAlarmAlldayDefault = (SettingsSpinner) findViewById(R.id.SpinnerAlarmAlldayDefault);
		m_spinnerAlarmAlldayDefault.addOption(getString(R.string.alarm_none), -1);
		calEvent.set(Calendar.HOUR_OF_DAY, 7);
		// Stored value is minutes after midnight, 7 * 60 = 420; each following entry adds 60.
		m_spinnerAlarmAlldayDefault.addOption(dateTimeFormat.format(calEvent.getTimeInMillis()), 420); // 7:00am
		calEvent.set(Calendar.HOUR_OF_DAY, 8);
		m_spinnerAlarmAlldayDefault.addOption(dateTimeFormat.format(calEvent.getTimeInMillis()), 480); // 8:00am
		calEvent.set(Calendar.HOUR_OF_DAY, 9);
		m_spinnerAlarmAlldayDefault.addOption(dateTimeFormat.format(calEvent.getTimeInMillis()), 540); // 9:00am
		calEvent.set(Calendar.HOUR_OF_DAY, 10);
		m_spinnerAlarmAlldayDefault.addOption(dateTimeFormat.format(calEvent.getTimeInMillis()), 600); // 10:00am
		calEvent.set(Calendar.HOUR_OF_DAY, 11);
		m_spinnerAlarmAlldayDefault.addOption(dateTimeFormat.format(calEvent.getTimeInMillis()), 660); // 11:00am
		calEvent.set(Calendar.HOUR_OF_DAY, 12);
		m_spinnerAlarmAlldayDefault.addOption(dateTimeFormat.format(calEvent.getTimeInMillis()), 720); // 12:00pm
		
		m_spinnerSnooze.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int iPosition, long lPosition)
			{
				// Mirrors the alarm-default listener, in milliseconds; choosing -2 shows the
				// custom snooze dialog.
				m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;
				long lId = m_spinnerSnooze.getItemLong(iPosition);
				if(lId == -2)
					showDialog(DIALOG_CUSTOM_SNOOZE);
				m_lSnoozeMilliseconds = lId;
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{}        
		});
		
		// Record type 2 selects the event sound in onAlarmSound and onAlarmPicker; any other
		// value, here 3, selects the task sound.
		m_clickableAlarmSoundEvent.setOnClickListener(
			new View.OnClickListener() 
			{
		        public void onClick(View view) 
		        {onAlarmSound(2);}
		    }); 
		
		m_clickableAlarmSoundTask.setOnClickListener(
			new View.OnClickListener() 
			{
		        public void onClick(View view) 
		        {onAlarmSound(3);}
		    }); 
		
		m_clickableSoundAndVibrateSettings.setOnClickListener(
			new View.OnClickListener() 
			{
		        public void onClick(View view) 
		        {
		        	// The target screen is the per-app notification settings page, which exists
		        	// from API 26; on older versions the click does nothing.
		        	if(App.GetSdkVersion() >= 26)
		        		onSoundAndVibrateSettings();
		        }
		    }); 
		
		// Sound choices only matter while sound is on, so their pickers follow the check box.
		m_checkPlaySound.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean bIsChecked) 
				{
					m_clickableAlarmSoundEvent.setEnabled(bIsChecked);
					m_clickableAlarmSoundTask.setEnabled(bIsChecked);
				}
		   	});
		
		m_spinnerNotificationStyle = (SettingsSpinner) findViewById(R.id.SettingsSpinnerNotificationStyle);
		// The layout may lack this spinner, so every use of it is null-checked; below API 16 it is
		// hidden.
		if(m_spinnerNotificationStyle != null)
		{
			m_spinnerNotificationStyle.addOption(getString(R.string.notification_style_old), 0);
			m_spinnerNotificationStyle.addOption(getString(R.string.notification_style_new), 1);
		
			if (App.GetSdkVersion() < 16)
				m_spinnerNotificationStyle.setVisibility(View.GONE);
		}
		
		// Stored as 0 for automatic and 1 for prompt.
		m_spinnerSnoozeNotification = (SettingsSpinner) findViewById(R.id.SpinnerSnoozeNotification);
		m_spinnerSnoozeNotification.addOption(getString(R.string.option_automatic), 0);
		m_spinnerSnoozeNotification.addOption(getString(R.string.option_prompt), 1);
			
		// Exactly one of the two layout blocks is shown, chosen by whether the device runs API 26
		// or later.
		if (App.GetSdkVersion() >= 26) 
		{
			findViewById(R.id.linearLayoutAlarmSettings80).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayoutAlarmSettingsOlderThan80).setVisibility(View.GONE);
		} 
		else 
		{
			findViewById(R.id.linearLayoutAlarmSettings80).setVisibility(View.GONE);
			findViewById(R.id.linearLayoutAlarmSettingsOlderThan80).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes all controls to preferences, then decides whether scheduled alarms must be cancelled
	 * or rebuilt.
	 */
	@Override
	protected void saveSettings()
	{
		super.saveSettings();
		if(App.DB == null)
			return;

		// The alarm database is opened on demand; without it nothing is saved.
		if(App.AlarmDB == null)
			App.openAlarmDatabase(this.getContext());
		if(App.AlarmDB == null)
			return;
		
		long lPrefSync = 0;
		long lPrefAlarmInNative = 0;
		boolean bRebuildAlarms = false;
		
		// Example: ALARM_RING_NATIVE gives calendarAlarmRing 0 and ringAlarmInNative 1; an unknown
		// selection leaves both at 0, the same as ALARM_RING_NEVER.
		switch((int)m_spinnerAlarms.getSelectedItemLong())
		{
			case ALARM_RING_DEJAOFFICE	:
				lPrefSync = 1;
				break;
			
			case ALARM_RING_NATIVE		:
				lPrefAlarmInNative = 1;
				break;
				
			case ALARM_RING_BOTH		:
				lPrefSync = 1;
				lPrefAlarmInNative = 1;
				break;
		}
		
		// True when the insistent check box differs from its first loaded state, e.g. loaded 1 and
		// now unchecked.
		bRebuildAlarms = m_lPersistentAlarmsOriginal == 1 ? !m_checkPersistent.isChecked() : m_checkPersistent.isChecked();
		// The preference writes below run between beginTransaction and endTransaction on App.DB.
		App.DB.beginTransaction();
		
		// Alarm behaviour preferences are written both to the app preferences and, further down,
		// to AlarmDB's own preference store.
		App.setPrefLong(getContext(), "calendarAlarmVibrate", m_checkVibrate.isChecked() ? 1 : 0);
		App.setPrefLong(getContext(), "calendarAlarmSound", m_checkPlaySound.isChecked() ? 1 : 0);
		App.setPrefLong(getContext(), "calendarAlarmInsistent", m_checkPersistent.isChecked() ? 1 : 0);
		App.setPrefLong(getContext(), "calendarAlarmInsistentInterval", m_spinnerPersistent.getSelectedItemLong());
		App.setPrefLong(getContext(), "snoozeTime", m_spinnerSnooze.getSelectedItemLong());
		App.setPrefLong(getContext(), "alarmDefault", m_spinnerAlarmDefault.getSelectedItemLong());
		App.setPrefLong(getContext(), "alarmAlldayDefault", m_spinnerAlarmAlldayDefault.getSelectedItemLong());
		
		if(m_checkNoAlarmSoundDuringMeetings != null)
			App.setPrefLong(getContext(), "noAlarmSoundDuringMeetings", m_checkNoAlarmSoundDuringMeetings.isChecked() ? 1 : 0);

		if(m_checkAlarmTimeCompensation != null)
			App.setPrefLong(getContext(), "alarmTimeCompensation", m_checkAlarmTimeCompensation.isChecked() ? 1 : 0);
			
		App.AlarmDB.setPrefLong("calendarAlarmVibrate", m_checkVibrate.isChecked() ? 1 : 0);
		App.AlarmDB.setPrefLong("calendarAlarmSound", m_checkPlaySound.isChecked() ? 1 : 0);
		App.AlarmDB.setPrefLong("calendarAlarmInsistent", m_checkPersistent.isChecked() ? 1 : 0);
		App.AlarmDB.setPrefLong("calendarAlarmInsistentInterval", m_spinnerPersistent.getSelectedItemLong());
		App.AlarmDB.setPrefLong("snoozeTime", m_spinnerSnooze.getSelectedItemLong());
		App.AlarmDB.setPrefLong("alarmDefault", m_spinnerAlarmDefault.getSelectedItemLong());
		App.AlarmDB.setPrefLong("alarmAlldayDefault", m_spinnerAlarmAlldayDefault.getSelectedItemLong());
		
		if(m_checkNoAlarmSoundDuringMeetings != null)
			App.AlarmDB.setPrefLong("noAlarmSoundDuringMeetings", m_checkNoAlarmSoundDuringMeetings.isChecked() ? 1 : 0);

		if(m_checkAlarmTimeCompensation != null)
			App.AlarmDB.setPrefLong("alarmTimeCompensation", m_checkAlarmTimeCompensation.isChecked() ? 1 : 0);
			
		// Ring mode, sound URIs, notification style and snooze notification are written only to
		// the app preferences.
		App.setPrefLong(getContext(), "ringAlarmInNative", lPrefAlarmInNative);
		App.setPrefLong(getContext(), "calendarAlarmRing", lPrefSync);
		
		// A system default ringtone or notification URI is turned into null, so the stored
		// preference means "default alarm sound" rather than a fixed URI.
		if(m_uriAlarmSoundEvent != null && (m_uriAlarmSoundEvent.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0 || m_uriAlarmSoundEvent.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) == 0))
			m_uriAlarmSoundEvent = null;
		if(m_uriAlarmSoundTask != null && (m_uriAlarmSoundTask.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0 || m_uriAlarmSoundTask.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) == 0))
			m_uriAlarmSoundTask = null;
		App.setPrefStr(getContext(), "alarmSoundUriEvent", m_uriAlarmSoundEvent == null ? null : m_uriAlarmSoundEvent.toString());
		App.setPrefStr(getContext(), "alarmSoundUriTask", m_uriAlarmSoundTask == null ? null : m_uriAlarmSoundTask.toString());
		
		// Captures the style in effect before the new value is written, so a change can be
		// detected after commit and old notifications dismissed in the old style.
		boolean b41StyleNotification = AlarmBroadcast.isNotification41Style(getContext());
		if(m_spinnerNotificationStyle != null)
		{
			App.setPrefLong(getContext(), "notificationStyle41", m_spinnerNotificationStyle.getSelectedItemLong());
			
			// Reload the notification style so the new value is used below
			AlarmBroadcast.isNotification41Style(getContext(), true);
		}
		// Stored as 0 or 1 from the snooze notification spinner.
		App.setPrefLong(getContext(), "snoozeNotification", m_spinnerSnoozeNotification.getSelectedItemLong());
		
		App.DB.endTransaction();
		// Commits pending preference writes before the style check below re-reads them.
		App.DB.checkCommitPrefs(true);
		
		// A changed notification style forces a rebuild so existing notifications and alarms use
		// the new style.
		if(b41StyleNotification != AlarmBroadcast.isNotification41Style(getContext()))
			bRebuildAlarms = true;
		
		if(m_checkAlarmTimeCompensation != null && m_bAlarmTimeAdjustmentOriginal != m_checkAlarmTimeCompensation.isChecked())
			bRebuildAlarms = true;
		
		// When alarms do not ring through this app (never or native only) all scheduled alarms are
		// cancelled; otherwise they are rebuilt only if a relevant setting changed.
		if(lPrefSync == 0)
			AlarmDatabase.cancelAlarms(getContext());
		else if(bRebuildAlarms)
		{
			Log.d("BaseOptionsActivity", "Rebuilding alarms due to settings changes");
			AlarmDatabase.cancelAlarms(getContext());
			// Uses the style captured before saving, since current notifications were posted in
			// that style.
			if(b41StyleNotification)
				AlarmBroadcast.dismissAllAlarmNotifications41(getContext());
			else
			{
				EventAlarm.dismissNotificationMgr(getContext(), 0);
				TaskAlarm.dismissNotificationMgr(getContext(), 0);
			}
			
			// setNextAlarm is called after the cancel and dismiss steps above.
			if(App.AlarmDB != null)
				App.AlarmDB.setNextAlarm();
		}
	}
	
	/**
	 * Reads stored preferences into the controls; initializeView must already have filled the
	 * option lists.
	 */
	@Override
	protected void loadSettings()
	{
		super.loadSettings();
		if(App.DB == null)
			return;
		
		// Ring defaults to 1 and native to 0, so with nothing stored the mode shows as
		// ALARM_RING_DEJAOFFICE.
		long lRingAlarm = App.getPrefLong("calendarAlarmRing", 1);
		m_bRingAlarm = lRingAlarm == 1;

		long lVibrate = App.getPrefLong("calendarAlarmVibrate", 1);
		long lSound = App.getPrefLong("calendarAlarmSound", 0);
		long lInsistent = App.getPrefLong("calendarAlarmInsistent", 0);
		long lRing = App.getPrefLong("calendarAlarmRing", 1);
		long lAlarmInNative = App.getPrefLong("ringAlarmInNative", 0);
		long lNoAlarmSoundDuringMeetings = App.getPrefLong("noAlarmSoundDuringMeetings", 0);
		long lAlarmTimeCompensation = App.getPrefLong("alarmTimeCompensation", 0);
		
		// Only the first load records the original, keeping saveSettings' comparison against the
		// state the screen opened with.
		if(m_lPersistentAlarmsOriginal == -1)
			m_lPersistentAlarmsOriginal = lInsistent;
		m_bAlarmTimeAdjustmentOriginal = lAlarmTimeCompensation == 1;
		
		// Only the four 0/1 combinations are handled; any other stored value leaves the spinner at
		// its current selection.
		if(lRing == 0 && lAlarmInNative == 0)
			m_spinnerAlarms.setOption(ALARM_RING_NEVER);
		else if(lRing == 1 && lAlarmInNative == 0)
			m_spinnerAlarms.setOption(ALARM_RING_DEJAOFFICE);
		else if(lRing == 0 && lAlarmInNative == 1)
			m_spinnerAlarms.setOption(ALARM_RING_NATIVE);
		else if(lRing == 1 && lAlarmInNative == 1)
			m_spinnerAlarms.setOption(ALARM_RING_BOTH);
		
		m_checkVibrate.setChecked(lVibrate == 1);
		m_checkPlaySound.setChecked(lSound == 1);
		m_checkPersistent.setChecked(lInsistent == 1);
		if(m_checkNoAlarmSoundDuringMeetings != null)
			m_checkNoAlarmSoundDuringMeetings.setChecked(lNoAlarmSoundDuringMeetings == 1);
		if(m_checkAlarmTimeCompensation != null)
			m_checkAlarmTimeCompensation.setChecked(lAlarmTimeCompensation == 1);
		// Called after the check boxes are set so the persistent spinner's enabled state reflects
		// the restored insistent flag.
		onRingAlarmChanged();
		m_spinnerPersistent.setEnabled(lInsistent == 1 && m_checkPersistent.isEnabled());
		
		// Defaults to one minute (60000 ms) between repeats.
		long lInterval = App.getPrefLong("calendarAlarmInsistentInterval", 60000);
		m_spinnerPersistent.setOption(lInterval);
		// Snooze defaults to 5 minutes; a stored value not in the list is added as a new entry by
		// setSpinnerTime.
		setSnoozeMilliseconds((int) App.getPrefLong("snoozeTime", 5 * 60000));
		setAlarmMins((int) App.getPrefLong("alarmDefault", -1));
		m_spinnerAlarmAlldayDefault.setOption(App.getPrefLong("alarmAlldayDefault", -1));
		
		// The check box listener only runs on later changes, so the pickers are disabled here
		// directly when sound is off.
		if(lSound == 0)
		{
			m_clickableAlarmSoundEvent.setEnabled(false);
			m_clickableAlarmSoundTask.setEnabled(false);
		}
		
		if(m_spinnerNotificationStyle != null)
		{
			long lNotificationStyle = 0;
			// The spinner shows 1 when the new style is active, matching the value written by
			// saveSettings.
			if(AlarmBroadcast.isNotification41Style(getContext()))
				lNotificationStyle = 1;
			m_spinnerNotificationStyle.setOption(lNotificationStyle);
		}
		m_spinnerSnoozeNotification.setOption(App.getPrefLong("snoozeNotification", 0));
		
		try
		{
			// A stored URI is shown by its ringtone title; if RingtoneManager returns no ringtone
			// the URI is dropped, so the next save stores the default.
			String sNotificationUri = App.getPrefStr("alarmSoundUriEvent", null);
			String sDescription = getString(R.string.default_alarm);
			if(sNotificationUri != null && sNotificationUri.length() > 0)
			{
				m_uriAlarmSoundEvent = Uri.parse(sNotificationUri);
				Ringtone ringTone = RingtoneManager.getRingtone(getContext(), m_uriAlarmSoundEvent);
				
				if(ringTone != null)
					sDescription = ringTone.getTitle(getContext());
				else
					m_uriAlarmSoundEvent = null;
			}
			m_clickableAlarmSoundEvent.setDescription(sDescription);
		}
		catch(Exception ex)
		{
			// Any failure while resolving the sound falls back to the default description.
			Log.e("BaseOptionsActivity", "loadSettings() Notification sound lookup exception (event)", ex);
			m_clickableAlarmSoundEvent.setDescription(getString(R.string.default_alarm));
		}
		
		try
		{
			String sNotificationUri = App.getPrefStr("alarmSoundUriTask", null);
			String sDescription = getString(R.string.default_alarm);
			if(sNotificationUri != null && sNotificationUri.length() > 0)
			{
				m_uriAlarmSoundTask = Uri.parse(sNotificationUri);
				Ringtone ringTone = RingtoneManager.getRingtone(getContext(), m_uriAlarmSoundTask);
				
				if(ringTone != null)
					sDescription = ringTone.getTitle(getContext());
				else
					m_uriAlarmSoundTask = null;
			}
			m_clickableAlarmSoundTask.setDescription(sDescription);
		}
		catch(Exception ex)
		{
			Log.e("BaseOptionsActivity", "loadSettings() Notification sound lookup exception (task)", ex);
			m_clickableAlarmSoundTask.setDescription(getString(R.string.default_alarm));
		}
		
		// Registered here, after the stored state is applied, so user taps can raise muted volumes
		// via onPlaySoundChecked.
		m_checkPlaySound.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View view) 
				{onPlaySoundChecked(((SettingsCheckBox)view).isChecked());}
			});	
	}
	
	/**
	 * Enable or disable the alarm controls based on the current alarm settings
	 */
	protected void onRingAlarmChanged()
	{
		// Settings that affect alarms this app rings are enabled only for ALARM_RING_DEJAOFFICE
		// and ALARM_RING_BOTH; the other modes disable them all.
		boolean bEnable = false;
		
		switch((int)m_spinnerAlarms.getSelectedItemLong())
		{
			case ALARM_RING_DEJAOFFICE	:
			case ALARM_RING_BOTH		:
				bEnable = true;
				break;
		}
		
		m_checkVibrate.setEnabled(bEnable);
		m_checkPlaySound.setEnabled(bEnable);
		m_checkPersistent.setEnabled(bEnable);
		m_spinnerSnooze.setEnabled(bEnable);
		m_spinnerAlarmDefault.setEnabled(bEnable);
		if(m_checkNoAlarmSoundDuringMeetings != null)
			m_checkNoAlarmSoundDuringMeetings.setEnabled(bEnable);
		if(m_checkAlarmTimeCompensation != null)
			m_checkAlarmTimeCompensation.setEnabled(bEnable);
		m_spinnerAlarmAlldayDefault.setEnabled(bEnable);
		
		// The interval spinner needs both an enabling mode and a checked insistent box.
		if(m_checkPersistent.isChecked()) {
			m_spinnerPersistent.setEnabled(bEnable);
		} else {
			m_spinnerPersistent.setEnabled(false);
		}
	}
	
	/**
	 * Return all possible snooze options
	 * @return Options
	 */
	static public Utility.SpinnerItem[] getSnoozeOptions(Context context)
	{return getSnoozeOptions(context, true);}
	
	/**
	 * Return all possible snooze options
	 * @param bIncludeCustom Whether to include the "Custom" option
	 * @return Options
	 */
	static public Utility.SpinnerItem[] getSnoozeOptions(Context context, boolean bIncludeCustom)
	{
		// -1 means no current value, so nothing is inserted.
		return getSnoozeOptions(context, bIncludeCustom, -1);
	}
	
	/**
	 * Return all possible snooze options
	 * @param bIncludeCustom Whether to include the "Custom" option
	 * @param lCurrentSnoozeMilliseconds Current snooze time to add if not an option
	 * @return Options
	 */
	static public Utility.SpinnerItem[] getSnoozeOptions(Context context, boolean bIncludeCustom, long lCurrentSnoozeMilliseconds)
	{
		// Builds the standard snooze list in ascending order and, if given a positive current
		// value not already listed, inserts it at its sorted position.
		ArrayList<Utility.SpinnerItem> arraySnoozeOptions = new ArrayList<Utility.SpinnerItem>();

		arraySnoozeOptions.add(new Utility.SpinnerItem(context.getString(R.string.time_option_1min), 1 * 60000));
		arraySnoozeOptions.add(new Utility.SpinnerItem(context.getString(R.string.time_option_2min), 2 * 60000));
		arraySnoozeOptions.add(new Utility.SpinnerItem(context.getString(R.string.time_option_3min), 3 * 60000));
		arraySnoozeOptions.add(new Utility.SpinnerItem(context.getString(R.string.time_option_5min), 5 * 60000));
		arraySnoozeOptions.add(new Utility.SpinnerItem(context.getString(R.string.time_option_10min), 10 * 60000));
		arraySnoozeOptions.add(new Utility.SpinnerItem(context.getString(R.string.time_option_15min), 15 * 60000));
		arraySnoozeOptions.add(new Utility.SpinnerItem(context.getString(R.string.time_option_20min), 20 * 60000));
		arraySnoozeOptions.add(new Utility.SpinnerItem(context.getString(R.string.time_option_30min), 30 * 60000));
		arraySnoozeOptions.add(new Utility.SpinnerItem(context.getString(R.string.time_option_1hour), 60 * 60000));
		arraySnoozeOptions.add(new Utility.SpinnerItem(context.getString(R.string.time_option_2hours), 120 * 60000));
		// One day is 1440 * 60000 = 86,400,000 ms and two days 172,800,000 ms, both within int
		// range.
		arraySnoozeOptions.add(new Utility.SpinnerItem(context.getString(R.string.time_day_1), 1440 * 60000));
		arraySnoozeOptions.add(new Utility.SpinnerItem(context.getString(R.string.time_day_2), 2880 * 60000));
		if(bIncludeCustom)
			arraySnoozeOptions.add(new Utility.SpinnerItem(context.getString(R.string.custom_snooze), -2));
		
		// If we have a current snooze time add it to the list if needed
		if(lCurrentSnoozeMilliseconds > 0)
		{
			int iOptions = arraySnoozeOptions.size();
			int x;
			// The label is built from whole minutes, e.g. 240000 ms gives 4.
			String sName = Utility.getDuration(context, (int) (lCurrentSnoozeMilliseconds / 60000));
			// Stops at the first equal value (x = -2, nothing added) or the first larger value;
			// the custom entry's -2 is never larger than a positive value.
			for(x=0; x<iOptions; x++)
			{
				if(lCurrentSnoozeMilliseconds == arraySnoozeOptions.get(x).m_lId)
				{
					x = -2; // Nothing to add
					break;
				}
				
				else if(lCurrentSnoozeMilliseconds < arraySnoozeOptions.get(x).m_lId)
					break;
			}
			// Example with custom included: 3 days is larger than all 13 items, so x becomes 13,
			// then -1, then 12, and the value goes just before the custom entry.
			if(x == iOptions)
				x = -1; // Larger than every option
			
			// Add the item
			if(x != -2)
			{
				if(x == -1 && bIncludeCustom)
					x = iOptions-1; // keep the custom option last
				// Example: 4 minutes stops at index 3 (5 minutes) and is inserted there, between 3
				// and 5 minutes; with no custom entry and a larger value it is appended.
				if(x >= 0)
					arraySnoozeOptions.add(x, new Utility.SpinnerItem(sName, lCurrentSnoozeMilliseconds));
				else
					arraySnoozeOptions.add(new Utility.SpinnerItem(sName, lCurrentSnoozeMilliseconds));
			}
		}
		
		return arraySnoozeOptions.toArray(new Utility.SpinnerItem[arraySnoozeOptions.size()]);
	}
	
	/**
	 * Creates the custom alarm or custom snooze dialog; other ids get the dialog from the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
    { 
        Dialog dialog = super.onCreateDialog(id);

        final int dialogId = id;
        final CustomAlarmDialog customDialog; 
    	switch(dialogId)
    	{
	    	case DIALOG_CUSTOM_ALARM :
	    		customDialog = new CustomAlarmDialog(getContext());
	    		dialog = customDialog;
	            customDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		        {
					public void onDismiss(DialogInterface dialogCustom)
					{
						// A dialog that was not cancelled applies its minutes through
						// setAlarmMins, which selects or adds the matching entry.
						if(((CustomAlarmDialog)dialogCustom).m_bCanceled == false)
							setAlarmMins(((CustomAlarmDialog)dialogCustom).m_iAlarmMinutes);
					}
	            });
	            break;
	    	
	    	case DIALOG_CUSTOM_SNOOZE :
	    		customDialog = new CustomAlarmDialog(getContext());
	    		dialog = customDialog;
	            customDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		        {
					public void onDismiss(DialogInterface dialogCustom)
					{
						// The dialog works in minutes, so the value is converted to milliseconds,
						// e.g. 25 becomes 1,500,000.
						if(((CustomAlarmDialog)dialogCustom).m_bCanceled == false)
							setSnoozeMilliseconds(((CustomAlarmDialog)dialogCustom).m_iAlarmMinutes * 60000);
					}
	            });
	            break;
    	}
    	
    	return(dialog);
    }
  
	/**
	 * Runs before each display of a dialog, so the dialog is preloaded with the selection that was
	 * active before custom was chosen.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
        	case DIALOG_CUSTOM_ALARM :
        		CustomAlarmDialog customDialog = (CustomAlarmDialog) dialog;
        		// Negative previous values (none or custom) leave the dialog's own minutes as they
        		// are.
        		if(m_lLastAlarmMins >= 0)
        			customDialog.m_iAlarmMinutes = (int) m_lLastAlarmMins;
        		break;
        		
        	case DIALOG_CUSTOM_SNOOZE :
        		CustomAlarmDialog customSnoozeDialog = (CustomAlarmDialog) dialog;
        		if(m_lLastSnoozeMilliseconds >= 0)
        			customSnoozeDialog.m_iAlarmMinutes = ((int) m_lLastSnoozeMilliseconds) / 60000;
        		break;
        }
    }
	
	/**
	 * Set the alarm spinner value to the supplied number of minutes
	 * @param iMinutes Value to set
	 */
	protected void setAlarmMins(int iMinutes)
	{setSpinnerTime(iMinutes, m_spinnerAlarmDefault, 1);}
	
	/**
	 * Set the snooze spinner value to the supplied number of milliseconds
	 * @param lMilliseconds Value to set
	 */
	protected void setSnoozeMilliseconds(long lMilliseconds)
	{setSpinnerTime((int) lMilliseconds, m_spinnerSnooze, 60000);}
	
	/**
	 * Set the supplied spinner value to the supplied value, adding an option if needed
	 * @param iMilliseconds Value to set
	 * @param spinner Spinner to change
	 * @param iMillisecondFactor Value to divide iMilliseconds by to get minutes for the label
	 */
	protected void setSpinnerTime(int iMilliseconds, SettingsSpinner spinner, int iMillisecondFactor)
	{
		// Selects the entry whose value equals iMilliseconds, taking the last match, or else adds
		// a labelled entry and selects it.
		boolean bFound = false;
		int y = -1;
		int iCount = spinner.getCount();
		for(int x=0; x<iCount; x++)
		{
			if(spinner.getItemLong(x) == iMilliseconds)
			{
				bFound = true;
				y = x;
			}
		}
		
		if(bFound == false)
		{
			String sMinutes = getContext().getString(R.string.time_minute_x);
			int iValue = iMilliseconds / iMillisecondFactor;
			// The label uses the largest whole unit: e.g. 4320 minutes is divisible by 1440 so it
			// reads as 3 days, while 90 minutes fits no larger unit and stays 90 minutes.
			if(iValue % 10080 == 0)
			{
				sMinutes = getContext().getString(R.string.time_week_x);
				iValue /= 10080;
			}
			else if(iValue % 1440 == 0)
			{
				sMinutes = getContext().getString(R.string.time_day_x);
				iValue /= 1440;
			}
			else if(iValue % 60 == 0)
			{
				sMinutes = getContext().getString(R.string.time_hour_x);
				iValue /= 60;
			}
			// The chosen template's "%d" placeholder is replaced with the computed count.
			sMinutes = sMinutes.replace("%d", Integer.toString(iValue));
			spinner.addOption(sMinutes, iMilliseconds);
			y = spinner.getCount() - 1;
		}
		// Selecting an entry goes through setSelection.
		if(y >= 0)
			spinner.setSelection(y);
	}
	
	/**
	 * Opens the sound picker with the current sound for the record type and hands the result to
	 * onAlarmPicker.
	 */
	protected void onAlarmSound(final int iRecordType)
	{
		Uri uri = null;
		if(iRecordType == 2)
			uri = m_uriAlarmSoundEvent;
		else
			uri = m_uriAlarmSoundTask;
		
		showAlarmPicker(uri,
			new BaseActivity.ShowAlarmPickerCallback()
			{
				@Override
				public void onShowAlarmPicker(Uri uri)
				{onAlarmPicker(uri, iRecordType);}
			});
	}
	
	/**
	 * Applies a picked sound at once to the preference and the row description; a null URI changes
	 * nothing.
	 */
	protected void onAlarmPicker(Uri uri, int iRecordType)
	{
		String sPref = "alarmSoundUriEvent";
		if(iRecordType != 2)
			sPref = "alarmSoundUriTask";
		
		if(uri != null)
		{
			String sDescription;
			// System default URIs are stored as a null preference and shown as the default alarm.
			if(uri.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) == 0 || uri.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0)
			{
				sDescription = getString(R.string.default_alarm);
				App.setPrefStr(sPref, null);
			}
			else
			{
				Ringtone ringTone = RingtoneManager.getRingtone(getContext(), uri);
				// If no ringtone can be found the URI is still stored, but the row keeps its
				// previous description.
				if(ringTone != null)
					sDescription = ringTone.getTitle(getContext());
				else
					sDescription = null;
				App.setPrefStr(sPref, uri.toString());
			}
			
			if(sDescription != null)
			{
				if(iRecordType == 2)
					m_clickableAlarmSoundEvent.setDescription(sDescription);
				else
					m_clickableAlarmSoundTask.setDescription(sDescription);
			}
			
			// The field is kept too, since saveSettings writes the sound preference again from it.
			if(iRecordType == 2)
				m_uriAlarmSoundEvent = uri;
			else
				m_uriAlarmSoundTask = uri;
		}
	}
	
	/**
	 * When sound is switched on, any alarm, ring or notification stream that is fully muted is
	 * raised to half its maximum, e.g. a maximum of 7 gives 3 by integer division; flag 0 shows no
	 * volume UI.
	 */
	protected void onPlaySoundChecked(boolean bChecked)
	{
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		if(bChecked == true)
		{
			logVolumes(audioManager);
			if(audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 0)
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 2, 0);
			if(audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0)
				audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) / 2, 0);
			if(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0)
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2, 0);
			logVolumes(audioManager);
		}
	}
	
	/**
	 * Log several streams to make sure the user is aware of any settings they might need to change
	 * @param audioManager
	 */
	protected void logVolumes(AudioManager audioManager)
	{
		Log.d("BaseOptionsActivity", "logVolumes()");
		
		logVolume(AudioManager.STREAM_ALARM, audioManager);
		logVolume(AudioManager.STREAM_MUSIC, audioManager);
		logVolume(AudioManager.STREAM_NOTIFICATION, audioManager);
		logVolume(AudioManager.STREAM_RING, audioManager);
		logVolume(AudioManager.STREAM_SYSTEM, audioManager);
		logVolume(AudioManager.STREAM_VOICE_CALL, audioManager);
	}
	
	/**
	 * Writes one stream's volume and maximum to the debug log; a failure only logs and does not
	 * stop the other streams.
	 */
	protected void logVolume(int iStream, AudioManager audioManager)
	{
		try
		{
			String sStream = "Other";
			switch(iStream)
			{
				case AudioManager.STREAM_ALARM :
					sStream = "Alarm";
					break;
				
				case AudioManager.STREAM_NOTIFICATION :
					sStream = "Notification";
					break;
					
				case AudioManager.STREAM_RING :
					sStream = "Ring";
					break;
					
				case AudioManager.STREAM_MUSIC :
					sStream = "Music";
					break;
					
				case AudioManager.STREAM_SYSTEM :
					sStream = "System";
					break;
					
				case AudioManager.STREAM_VOICE_CALL :
					sStream = "Voice";
					break;
			}
			
			Log.d("BaseOptionsActivity", "logVolume(" + sStream + "): " + audioManager.getStreamVolume(iStream) + " of " + audioManager.getStreamMaxVolume(iStream));
		}
		catch(Exception e)
		{Log.e("BaseOptionsActivity", "logVolume(" + iStream + ")", e);}
	}
	
	/**
	 * Opens the system notification settings page for this package, passing it as
	 * EXTRA_APP_PACKAGE.
	 */
	protected void onSoundAndVibrateSettings() {
		Log.d("BaseOptionsActivity", "onSoundAndVibrateSettings()");
		Intent settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		startActivity(settingsIntent);
	}
}
