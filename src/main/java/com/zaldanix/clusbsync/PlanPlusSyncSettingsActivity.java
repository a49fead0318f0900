/*
 * Lets the user enter account, user name and password for the sync service, check them against the
 * server, and store them encrypted in preferences along with the auto-sync choice. Text changes
 * re-run checkFields, which enables the login button only when all three fields are filled. Login
 * runs on a background thread: getLoginStatus looks up a server URL, then logs in, and the status
 * code is posted back to update the result text, with 0 remembering the URL and moving on. In
 * wizard mode Next opens the welcome step; otherwise Next and Skip both mark first-time setup as
 * done and finish.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PlanPlusSyncSettingsActivity extends BaseOptionsActivity implements TitleBarHelper.TitleBar{
	public static final String TAG = "PlanPlusSyncSettingsActivity";
	
	public static final String EXTRA_IS_WIZARD = "extraIsWizard";
	public static final String EXTRA_SHOW_SKIP = "extraShowSkip";	

	/**
	 * Written to planPlusAutosyncPrompted on every save.
	 */
	public static final long TIME_PUSH_SYNC   	     		= 1;
	public static final long TIME_PUSH_SYNC_WIFI_ONLY   	= 2;
	
	private Button m_cButtonLogin = null;
	private TextView m_textViewLoginResult = null;
	private ImageView m_imageAccountCheck = null;
	private ImageView m_imageUsernameCheck = null;
	private ImageView m_imagePasswordCheck = null;
	private EditText m_cEditTextAccount = null;
	private EditText m_cEditTextUsername = null;
	private EditText m_cEditTextPassword = null;
	private CheckBox m_checkAutoSync = null;
	private boolean m_bIsWizard = false;
	/**
	 * -1 when the intent lacks EXTRA_SHOW_SKIP, otherwise 1 or 0 for its boolean value.
	 */
	private int m_iShowSkip = -1;
	/**
	 * Server URL from the last login attempt, null unless that attempt returned 0; saveSettings
	 * writes it only when non-null.
	 */
	private String m_sURL = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Intent intent;
		
		super.onCreate(savedInstanceState);
		intent = getIntent();
		if ( intent != null )
		{
			m_bIsWizard = intent.getBooleanExtra(EXTRA_IS_WIZARD, false);
			if ( intent.hasExtra(EXTRA_SHOW_SKIP) )
				m_iShowSkip = intent.getBooleanExtra(EXTRA_SHOW_SKIP, false) == true ? 1 : 0;
		}
		
		initializeView();		
	}

	@Override
	protected void initializeView() 
	{
		android.util.Log.e("initializeView: ","initializeView:");
		super.initializeView();
		setContentView(R.layout.planplus_settings);
		// Shown here only in wizard mode; the show-skip branch below may also show it.
		findViewById(R.id.LinearLayoutTitle).setVisibility(m_bIsWizard == true ? View.VISIBLE : View.GONE);
		
		// Without wizard mode or show-skip set to 1, Next and Skip get no click handlers.
		if ( m_bIsWizard == true || m_iShowSkip == 1 )
		{
			View.OnClickListener onClickListenerNext = new View.OnClickListener() { public void onClick(View v){ onNext(); } };
			View.OnClickListener onClickListenerSkip = new View.OnClickListener() { public void onClick(View v){ onSkip(); } };
			findViewById(R.id.ButtonNext).setOnClickListener(onClickListenerNext);
			findViewById(R.id.ButtonSkip).setOnClickListener(onClickListenerSkip);
			verifyNextButton();
		}
		
		// With show-skip outside the wizard, Next is made INVISIBLE, keeping its layout space, so
		// only Skip can be pressed; a successful login still calls onNext, which then acts as
		// skip.
		if ( m_iShowSkip != -1 && m_iShowSkip == 1 )
		{
			findViewById(R.id.LinearLayoutTitle).setVisibility(View.VISIBLE);
			if ( m_bIsWizard == false )
				findViewById(R.id.ButtonNext).setVisibility(View.INVISIBLE);
		}
		
		m_cButtonLogin = (Button)findViewById(R.id.buttonLogin);		
		m_textViewLoginResult = (TextView)findViewById(R.id.textViewLoginResult);
		m_imageAccountCheck = (ImageView)findViewById(R.id.imageViewAccountCheck);
		m_imageUsernameCheck = (ImageView)findViewById(R.id.imageViewUserNameCheck);
		m_imagePasswordCheck = (ImageView)findViewById(R.id.imageViewPasswordCheck);
		m_cEditTextAccount = (EditText)findViewById(R.id.EditTextAccount);
		m_cEditTextUsername = (EditText)findViewById(R.id.EditTextUserName);
		m_cEditTextPassword = (EditText)findViewById(R.id.EditTextPassword);
		m_checkAutoSync = (CheckBox)findViewById(R.id.checkBoxAutoSync);

		updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutSyncTypePlanPlus));
		
		m_cButtonLogin.setOnClickListener( new View.OnClickListener() { public void onClick(View v){ onLogin(); } } );
		// The result text stays hidden until a login starts.
		m_textViewLoginResult.setVisibility(View.GONE);
		
		TextWatcher textWatcher = new TextWatcher()
		{
		    @Override
		    public void afterTextChanged(Editable s) {}
		
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) { checkFields(); }
		};
		m_cEditTextAccount.addTextChangedListener(textWatcher);
		m_cEditTextUsername.addTextChangedListener(textWatcher);
		m_cEditTextPassword.addTextChangedListener(textWatcher);
		
		// Opens the password recovery page in an external viewer through ACTION_VIEW.
		Utility.makeClickableView( (TextView)findViewById(R.id.textViewForgotPassword), getResources().getColor(R.color.hyperlink), true, new View.OnClickListener() 
		{
			@Override
			public void onClick( View v ) 
			{
				Intent myIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://www.planplusonline.us/iGetPswd2.jsp"));
				startActivity( myIntent );
			}
		}  );
	}
	
	@Override
	protected void loadSettings() 
	{
		try
		{
			// Values are stored encrypted and decrypted before display; an exception leaves the
			// remaining fields unset and is only logged.
			m_cEditTextAccount.setText(Encrypt.decrypt(App.getPrefStr("planPlusAccount", "")));
			m_cEditTextUsername.setText(Encrypt.decrypt(App.getPrefStr("planPlusUsername", "")));
			m_cEditTextPassword.setText(Encrypt.decrypt(App.getPrefStr("planPlusPassword", "")));
			m_checkAutoSync.setChecked(App.getPrefBool("planPlusAutoSync"));
			// Refreshes the check marks and the button state for the loaded values.
			checkFields();
		} 
		catch (Exception err) 
		{
			Log.e(TAG, "loadSettings()", err);
		}
	}

	@Override
	protected void saveSettings() 
	{
		// Nothing is saved while the database is not open.
		if ( App.DB == null )
			return;
		
		// All preference writes sit between beginTransaction and endTransaction on App.DB.
		App.DB.beginTransaction();
		
		App.setPrefStr(getContext(), "planPlusAccount", Encrypt.encrypt(m_cEditTextAccount.getText().toString()));
		App.setPrefStr(getContext(), "planPlusUsername", Encrypt.encrypt(m_cEditTextUsername.getText().toString()));
		App.setPrefStr(getContext(), "planPlusPassword", Encrypt.encrypt(m_cEditTextPassword.getText().toString()));
		App.setPrefBool(getContext(), "planPlusAutoSync", m_checkAutoSync.isChecked());
		App.setPrefLong(getContext(), "planPlusAutosyncPrompted", TIME_PUSH_SYNC);
		// A URL saved earlier is kept unless the last login on this screen succeeded.
		if ( m_sURL != null )
			App.setPrefStr(getContext(), "planPlusURL", m_sURL);
		
		App.DB.endTransaction();
		
		// Rescheduling picks up the new auto-sync setting.
		DejaLink.scheduleNextAutoSync(getContext());
	}
	
	private void checkFields()
	{
		String account = m_cEditTextAccount.getText().toString();
		String username = m_cEditTextUsername.getText().toString();
		String password = m_cEditTextPassword.getText().toString();
		
		m_imageAccountCheck.setVisibility(account != null && account.length() > 0 ? View.VISIBLE : View.GONE);
		m_imageUsernameCheck.setVisibility(username != null && username.length() > 0 ? View.VISIBLE : View.GONE);
		m_imagePasswordCheck.setVisibility(password != null && password.length() > 0 ? View.VISIBLE : View.GONE);
		
		// Example: account and password filled but user name empty leaves the button disabled with
		// white text.
		if ( account != null && account.length() > 0 && username != null && username.length() > 0 && password != null && password.length() > 0 )
		{
			m_cButtonLogin.setEnabled(true); 
		}
		else
		{
			m_cButtonLogin.setEnabled(false); 
			m_cButtonLogin.setTextColor(getResources().getColor(R.color.white));
		}
	}
	
	private void onLogin()
	{
		hideKeyboard(m_textViewLoginResult);
		m_textViewLoginResult.setVisibility(View.VISIBLE);
		m_textViewLoginResult.setText(R.string.verifying_login);
		
		// getLoginStatus makes network calls, so it runs on a new thread, and the result is posted
		// through m_handler to update the views.
		new Thread(new Runnable()
		{
            @Override
            public void run()
            {
            	final int iLoginStatus;
            	
            	iLoginStatus = getLoginStatus();
				m_handler.post(new Runnable()
				{
		            @Override
		            public void run()
		            {
		            	// 0 is success; 1, 2 and 3 select user name, account and subscription
		            	// messages, and any other code is logged and shown as an account failure.
		            	if ( iLoginStatus == 0 )
		        		{
			           		m_textViewLoginResult.setText(R.string.login_successful);
			           		Log.d(TAG, "Using Server URL: " + m_sURL);
			           		// Marks setup as done, which verifyNextButton reads to show Next in
			           		// wizard mode.
			           		App.setPrefLong("planPlusSetupComplete", 1);

							// Show Next button in this layout if it is available so we can finish setup manually
			           		verifyNextButton();

			           		// Continue to the next step
		           			onNext();
		        		}
		           		else if ( iLoginStatus == 1 )
			            	m_textViewLoginResult.setText(R.string.login_failed_username);
		           		else if ( iLoginStatus == 2 )
			            	m_textViewLoginResult.setText(R.string.login_failed_account);
		           		else if ( iLoginStatus == 3 )
		           			m_textViewLoginResult.setText(R.string.planplus_invalid_subscription);
		           		else
		           		{
			           		Log.d(TAG, "Unknown login error in onLogin() (" + iLoginStatus + ")");
			           		m_textViewLoginResult.setText(R.string.login_failed_account);
		           		}
		            }
				});
            }
        }).start();		
	}
	
	/**
	 * Perform login and return result value
	 * 
	 * @return login status
	 */
	private int getLoginStatus()
	{
		// Starts at 1, so a null login result counts as a user name failure. Example: no server
		// URL gives 2 without calling login; a URL plus a login result of 3 gives 3.
		int iLoginStatus = 1;
		String account = m_cEditTextAccount.getText().toString();
		String username = m_cEditTextUsername.getText().toString();
		String password = m_cEditTextPassword.getText().toString();

		// Reads the field text from the background thread started in onLogin.
		String sServerURL = PlanPlusSync.getServerURL(getContext(), account, username, password);
		if ( sServerURL != null && sServerURL.length() > 0 )
		{
			PlanPlusSync.LoginResult loginResult = PlanPlusSync.login(getContext(), sServerURL, account, username, password);	    			
			if ( loginResult != null )
	    		iLoginStatus = loginResult.Result;
		}
		else
			iLoginStatus = 2; // The account doesn't exist since no server URL could be retrieved

		// Save the URL for later
		if ( iLoginStatus == 0 )
			m_sURL = sServerURL;
		else
			m_sURL = null;
		
		// m_sURL is set or cleared here, on the worker thread, before the status is posted back.
		return iLoginStatus;
	}//getLoginStatus
	
	protected void onNext()
	{
		// In wizard mode this activity stays open under the welcome step, and every extra of the
		// incoming intent is forwarded.
		if (m_bIsWizard == true )
		{
			Intent intent;
			
			intent = new Intent(this, WizardWelcomeActivity.class);
			if (getIntent().getExtras() != null)
				intent.putExtras(getIntent().getExtras());
			startActivity(intent);
		}
		else
			onSkip();
	}
	
	protected void onSkip()
	{
		// no longer prompt
		App.setPrefLong("firstSyncSetup", 1);
		finish();
	}
	
	protected void verifyNextButton()
	{
		// Outside wizard mode Next keeps the visibility initializeView gave it.
		if ( m_bIsWizard == true )
		{
			long lValue = App.getPrefLong("planPlusSetupComplete");
	    	// Hidden until planPlusSetupComplete becomes nonzero, which onLogin sets after a
	    	// successful login.
	    	findViewById(R.id.ButtonNext).setVisibility(lValue == 0 ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// When the app does not use local storage and lacks database permission, permission is
		// requested; granting it opens the database and refusing closes this screen.
		if ( !App.useLocalStorageForApp(getContext()) && !hasPermissionForDB())
		{
			requestPermissionForDB(new Runnable() 
			{
				@Override
				public void run() 
				{
					App.openDatabase(getContext());
				}
			}, new Runnable() 
			{
				@Override
				public void run() 
				{
					PlanPlusSyncSettingsActivity.this.finish();
				}
			});
		}
	}

	@Override
	protected int calculateThemeID() 
	{
		return R.style.CLTheme_White_App;
	}

	@Override
	public long getAddDate() 
	{
		return 0L;
	}

	@Override
	public boolean onTitleBar(int id) 
	{
		return false;
	}
}
