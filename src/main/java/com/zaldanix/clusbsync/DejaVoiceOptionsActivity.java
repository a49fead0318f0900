/*
 * Shows the voice options screen and keeps its widgets in step with stored preferences.
 * initializeView inflates the layout, finds the two checkboxes and the silence-length spinner, and
 * fills the spinner with four preset lengths. loadSettings copies the stored prefs into those
 * widgets, and saveSettings writes them back in one DB transaction. On SDK 14 and up, turning on
 * the Google Now checkbox checks whether this package's VoiceAccessibilityService is enabled. If
 * it is not, a dialog offers the system accessibility settings, and cancelling, or coming back
 * without the service enabled, unchecks the box again.
 */
package com.zaldanix.clusbsync;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.List;

public class DejaVoiceOptionsActivity extends BaseOptionsActivity
{
	public static final String     TAG = "DejaVoiceSettings";
	/**
	 * Request code for the accessibility settings screen; onActivityResult acts only on results
	 * carrying this code.
	 */
	private static final int ACTIVITYRESULT_ACCESSIBILITY_SERVICE = 10000;
	private SettingsCheckBox m_checkVoiceCommandsGoogleNow = null;
	private SettingsCheckBox m_checkVoiceCommandsDejaOffice = null;
	private SettingsSpinner  m_spinnerVoiceSilenceLength = null;
	/**
	 * Holds the Google Now value as loaded; the listener compares against it, so restoring the
	 * saved state in loadSettings does not open the setup dialog.
	 */
	private boolean m_bOldVoiceCommandsGoogleNow = false; 
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dejavoice_options);

		LinearLayout linearLayoutTitle = (LinearLayout) findViewById(R.id.LinearLayoutTitle);
		TitleBarHelper.addTitleBar(this, linearLayoutTitle, this, TitleBarHelper.APPLICATION_OPTIONS_DEJAVOICE);
		m_checkVoiceCommandsGoogleNow = (SettingsCheckBox) findViewById(R.id.CheckBoxVoiceCommandsGoogleNow);
		m_checkVoiceCommandsDejaOffice = (SettingsCheckBox) findViewById(R.id.CheckBoxVoiceCommandsDejaOffice);
		m_spinnerVoiceSilenceLength = (SettingsSpinner) findViewById(R.id.SpinnerVoiceSilenceLength);
		
		m_checkVoiceCommandsGoogleNow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Example: the stored value is 1 and loadSettings calls setChecked(true); true
				// equals the saved true, so no call is made. Only a move away from the loaded
				// value reaches onVoiceCommandsGoogleNow.
				if (m_bOldVoiceCommandsGoogleNow != isChecked)
					onVoiceCommandsGoogleNow(isChecked);
			}
		});
		
		// Each entry carries a long; saveSettings stores the selected one and passes it to
		// setLowAmplitudeSilenceTime.
		m_spinnerVoiceSilenceLength.addOption(getString(R.string.time_short), 400L);
		m_spinnerVoiceSilenceLength.addOption(getString(R.string.time_normal), 600L);
		m_spinnerVoiceSilenceLength.addOption(getString(R.string.time_long), 1200L);
		m_spinnerVoiceSilenceLength.addOption(getString(R.string.time_very_long), 2500L);
	}
	
	@Override
	protected void saveSettings()
	{
		super.saveSettings();
		
		// With no DB open, nothing is written and the live recognizer keeps its old silence time.
		if (App.DB == null)
			return;
		
		try
		{
			App.DB.beginTransaction();

			// Booleans are stored as 1 or 0; loadSettings treats only 1 as checked.
			App.setPrefLong(getContext(), "voiceCommandsGoogleNow", m_checkVoiceCommandsGoogleNow.isChecked() ? 1 : 0);
			App.setPrefLong(getContext(), "voiceCommandsDejaOffice", m_checkVoiceCommandsDejaOffice.isChecked() ? 1 : 0);
			App.setPrefLong(getContext(), "voiceSilenceLength", m_spinnerVoiceSilenceLength.getSelectedItemLong());

			App.DB.endTransaction();
			// Commits the prefs written in the transaction above.
			App.DB.checkCommitPrefs(true);
			
			// Applies the new silence time to a recognizer that already exists; when none has been
			// created, the value only takes effect through the saved pref.
			if (SpeechRecognition.m_cSpeechRecognizer != null)
				SpeechRecognition.m_cSpeechRecognizer.setLowAmplitudeSilenceTime(m_spinnerVoiceSilenceLength.getSelectedItemLong());
		}
		catch(Exception e)
		{
			Log.e(TAG, "saveSettings()", e);
		}
	}
	
	@Override
	protected void loadSettings()
	{
		super.loadSettings();
		
		if (App.DB == null)
			return;
		
		// Keep track of this as we're only supposed to do things when the setting changes to enabled
		m_bOldVoiceCommandsGoogleNow = (App.getPrefLong("voiceCommandsGoogleNow") == 1); 
		
		// Any stored value other than 1 leaves the box unchecked.
		m_checkVoiceCommandsGoogleNow.setChecked(App.getPrefLong("voiceCommandsGoogleNow") == 1);
		m_checkVoiceCommandsDejaOffice.setChecked(App.getPrefLong("voiceCommandsDejaOffice") == 1);
		
		m_spinnerVoiceSilenceLength.setOption(App.getPrefLong("voiceSilenceLength"));
	}
	
	/**
	 * Returns true only when an enabled service with generic feedback has an id containing both
	 * this package name and "VoiceAccessibilityService". Below SDK 14 it always returns false.
	 */
	public static boolean isDejaOfficeAccessibilityEnabled(Context context)
	{
		if (App.GetSdkVersion() < 14)
			return false;

		AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (am != null)
		{
			List<AccessibilityServiceInfo> services = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
			if (services != null)
			{
				for (AccessibilityServiceInfo accessibilityService : services)
				{
					String id = accessibilityService.getId();
					if (id.indexOf(context.getPackageName()) >= 0)
					{
						if (id.indexOf("VoiceAccessibilityService") >= 0)
							return true;
					}
				}
			}
		}

		return false;
	}

	// Check to see if the Deja Office accessibility is installed
	public static boolean isDejaOfficeAccessibilityInstalled(Context context)
	{
		// Uses the same id test as isDejaOfficeAccessibilityEnabled, but over every installed
		// service, whether or not it is enabled.
		if (App.GetSdkVersion() < 14)
			return false;
		
		AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (am != null)
		{
			List<AccessibilityServiceInfo> services = am.getInstalledAccessibilityServiceList();
			if (services != null)
			{
				for (AccessibilityServiceInfo accessibilityService : services)
				{
					String id = accessibilityService.getId();
					if (id.indexOf(context.getPackageName()) >= 0)
					{
						if (id.indexOf("VoiceAccessibilityService") >= 0)
							return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Called only when the checkbox moves away from its loaded value; unchecking does nothing
	 * here.
	 */
	protected void onVoiceCommandsGoogleNow(boolean isChecked)
	{
		// Don't do anything if we are pre ICS
		if (App.GetSdkVersion() < 14)
			return;
		
		// If the user just enabled Google Now voice commands then let's make sure
		// the Deja Voice accessibility service is enabled
		if (isChecked && App.GetSdkVersion() >= 14)
		{
			// When the service is already enabled, the checkbox simply stays on with no dialog.
			if (!isDejaOfficeAccessibilityEnabled(getContext()))
			{
		    	  AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		          builder.setTitle(R.string.app_name);
		          builder.setMessage(R.string.voice_commands_googlenow_setup);
		          builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		          {
		        	  public void onClick(DialogInterface dialog, int which)
		              {
		        		  Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		        		  // The result arrives in onActivityResult under this request code.
		        		  startActivityForResult(intent, ACTIVITYRESULT_ACCESSIBILITY_SERVICE);
		                }
		              });
		          
		          builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
		          {
		        	  public void onClick(DialogInterface dialog, int which)
		              {
		            	  // setChecked(false) fires the listener with false, and
		            	  // onVoiceCommandsGoogleNow returns without acting.
		            	  m_checkVoiceCommandsGoogleNow.setChecked(false);
		              }
		          });
		          
		          builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		          {
		              public void onCancel(DialogInterface dialog)
		              {
		            	  m_checkVoiceCommandsGoogleNow.setChecked(false);
		              }
		          });

		          builder.show();
			}
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ACTIVITYRESULT_ACCESSIBILITY_SERVICE)
		{
			// resultCode is not consulted; the current service state decides whether the box stays
			// checked.
			if (App.GetSdkVersion() >= 14 && !isDejaOfficeAccessibilityEnabled(getContext()))
				m_checkVoiceCommandsGoogleNow.setChecked(false);
		}
	}
}
