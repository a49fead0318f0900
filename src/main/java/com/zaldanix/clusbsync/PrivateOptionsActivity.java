/*
 * Edits the privacy preferences. initializeView fills two spinners and binds two clickable rows.
 * loadSettings maps the stored preferences onto the spinners, and saveSettings writes the
 * selections back. Both do nothing while App.DB is null. Setting a password or an unlock code
 * opens a dialog whose result goes to savePassword. Both write the same preference, so whichever
 * is set last replaces the other.
 */
package com.zaldanix.clusbsync;

import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Options for private records: whether they are shown, masked ("maskPrivate") or hidden
 * ("hidePrivate"), how long an entered password stays good ("privateTimeout", milliseconds), and
 * the password or unlock code that shows them ("privatePassword", with "privacyUnlockMode" 0 for a
 * password and 1 for an unlock code, the way the privacy prompts read them).
 */
public class PrivateOptionsActivity extends BaseOptionsActivity
{
	public static final String TAG = "PrivateOptionsActivity";
	
	/**
	 * Ids of the private records options
	 */
	public static final long PRIVATE_SHOW = 0;
	public static final long PRIVATE_MASK = 1;
	public static final long PRIVATE_HIDE = 2;
	
	private SettingsSpinner   m_spinnerPrivateRecords = null;
	private SettingsSpinner   m_spinnerTimeout        = null;
	private SettingsClickable m_clickablePassword     = null;
	private SettingsClickable m_clickableUnlockCode   = null;
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		// Has to come before setContentView, since Android accepts window features only before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.private_options);
		
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_OPTIONS_PRIVACY);
		
		m_spinnerPrivateRecords = (SettingsSpinner)findViewById(R.id.SpinnerPrivateRecords);
		m_spinnerPrivateRecords.addOption(getString(R.string.private_records_show), PRIVATE_SHOW);
		m_spinnerPrivateRecords.addOption(getString(R.string.private_records_mask), PRIVATE_MASK);
		m_spinnerPrivateRecords.addOption(getString(R.string.private_records_hide), PRIVATE_HIDE);
		
		m_spinnerTimeout = (SettingsSpinner)findViewById(R.id.SpinnerPrivateTimeout);
		// Values are stored in milliseconds: 5 minutes becomes 300000, the default loadSettings
		// uses.
		for (int iMinutes : new int[] {1, 5, 15, 30, 60})
			m_spinnerTimeout.addOption(Utility.getDuration(getContext(), iMinutes), iMinutes * 60000L);
		
		m_clickablePassword = (SettingsClickable)findViewById(R.id.SettingsClickablePassword);
		m_clickablePassword.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onSetPassword();
			}
		});
		
		m_clickableUnlockCode = (SettingsClickable)findViewById(R.id.SettingsClickableUnlockCode);
		m_clickableUnlockCode.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onSetUnlockCode();
			}
		});
	}
	
	@Override
	protected void loadSettings()
	{
		super.loadSettings();
		if (App.DB == null)
			return;
		
		// The mask flag is checked first, so if both flags are 1 the spinner shows mask.
		if (App.getPrefLong("maskPrivate", 0) == 1)
			m_spinnerPrivateRecords.setOption(PRIVATE_MASK);
		else if (App.getPrefLong("hidePrivate", 0) == 1)
			m_spinnerPrivateRecords.setOption(PRIVATE_HIDE);
		else
			m_spinnerPrivateRecords.setOption(PRIVATE_SHOW);
		
		m_spinnerTimeout.setOption(App.getPrefLong("privateTimeout", 300000));
	}
	
	@Override
	protected void saveSettings()
	{
		super.saveSettings();
		if (App.DB == null)
			return;
		
		// The one selection becomes two flags: show sets both to 0, mask sets only maskPrivate and
		// hide sets only hidePrivate, so at most one flag is ever written as 1.
		long lPrivateRecords = m_spinnerPrivateRecords.getSelectedItemLong();
		App.setPrefLong("maskPrivate", lPrivateRecords == PRIVATE_MASK ? 1 : 0);
		App.setPrefLong("hidePrivate", lPrivateRecords == PRIVATE_HIDE ? 1 : 0);
		App.setPrefLong("privateTimeout", m_spinnerTimeout.getSelectedItemLong());
		
		App.DB.checkCommitPrefs(true);
	}
	
	/**
	 * Asks twice for the new password; the two entries must match.
	 */
	protected void onSetPassword()
	{
		PasswordDialog dlg = new PasswordDialog(getContext(), true);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface d)
			{
				PasswordDialog dialog = (PasswordDialog)d;
				// A canceled dialog leaves the stored password unchanged.
				if (dialog.m_bCanceled)
					return;
				
				// A null password means the entry was not accepted; the old one stays and a toast
				// says so.
				if (dialog.m_sPassword != null)
					savePassword(dialog.m_sPassword, 0);
				else
					Toast.makeText(getContext(), R.string.invalid_password, Toast.LENGTH_LONG).show();
			}
		});
		dlg.show();
	}
	
	/**
	 * Asks twice for the new unlock code; UnlockDialog compares the two entries.
	 */
	protected void onSetUnlockCode()
	{
		UnlockDialog dlg = new UnlockDialog(getContext());
		dlg.setUnlockTitle(getString(R.string.unlock_code));
		dlg.setVerifyTwice(true);
		dlg.setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener()
		{
			public boolean onVerify(UnlockControl.Point[] points)
			{
				// The points are stored as a string in the same preference as a password, with
				// mode 1 telling the two apart.
				savePassword(UnlockPointsToString(points), 1);
				return true;
			}
			
			// Cancelling keeps the current password or code.
			public void onCancel()
			{
			}
		});
		dlg.show();
	}
	
	/**
	 * lUnlockMode is 0 for a password and 1 for an unlock code. With App.DB null nothing is saved
	 * and the old unlock is not invalidated.
	 */
	protected void savePassword(String sPassword, long lUnlockMode)
	{
		if (App.DB == null)
			return;
		
		App.setPrefStr("privatePassword", sPassword);
		App.setPrefLong("privacyUnlockMode", lUnlockMode);
		App.DB.checkCommitPrefs(true);
		
		// The old password's unlock no longer counts
		DejaLink.invalidatePrivacyPassword();
	}
}
