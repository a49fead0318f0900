/*
 * Lets the user choose, before a first sync, whether Android contacts and calendar are sent to the
 * PC. The caller sets the public count and large-database fields before showing the dialog, and
 * onStart reads them to show or hide the info rows. The two checkboxes mirror long preferences.
 * They are loaded on start and whenever the window regains focus, and saved on Sync, on cancel,
 * before Configure and whenever focus is lost. Because of this, choices made in
 * SyncSettingsActivity appear in the checkboxes when the dialog comes back to the front.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FirstSyncSetupDialog extends Dialog
{
    public static final String  TAG                         = "FirstSyncSetupDialog";
	/**
	 * Reset to false each time onStart runs.
	 */
	public boolean				m_bCanceled					= false;
	/**
	 * When true, onStart shows the large-database notice; otherwise the notice is hidden.
	 */
	public boolean				m_bLargeDb					= false;
	/**
	 * -1 means the count is unknown; any negative value hides its text row.
	 */
	public long					m_lAndroidContactCount		= -1;
	public long					m_lAndroidCalendarCount		= -1;

	private LinearLayout		m_cLinearLayoutLargeDb		= null;
	private TextView			m_cTextViewAndroidContactCount = null;
	private TextView			m_cTextViewAndroidCalendarCount = null;
	private Button				m_bButtonSync				= null;
	private CheckBox			m_cCheckBoxSyncAndroidContacts = null;
	private CheckBox			m_cCheckBoxSyncAndroidCalendar = null;
	private TextView			m_cTextViewMoreInfo			= null;
	private Button				m_bButtonConfigure			= null;
	
	public FirstSyncSetupDialog(Context cContext)
	{
		super(cContext);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Include the no-title window feature
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // set the layout for this dialog
        setContentView(R.layout.firstsyncsetup);
        
        m_cLinearLayoutLargeDb			= (LinearLayout)findViewById(R.id.LinearLayoutLargeDb);
        m_cTextViewAndroidContactCount	= (TextView)findViewById(R.id.TextViewAndroidContactCount);
        m_cTextViewAndroidCalendarCount	= (TextView)findViewById(R.id.TextViewAndroidCalendarCount);
        m_bButtonSync					= (Button)findViewById(R.id.ButtonSync);
        m_cCheckBoxSyncAndroidContacts	= (CheckBox)findViewById(R.id.CheckBoxSyncAndroidContacts);
        m_cCheckBoxSyncAndroidCalendar	= (CheckBox)findViewById(R.id.CheckBoxSyncAndroidCalendar);
        m_cTextViewMoreInfo				= (TextView)findViewById(R.id.TextViewMoreInfo);
        m_bButtonConfigure		        = (Button)findViewById(R.id.ButtonConfigure);

        // Sync saves the checkboxes before dismissing; dismiss does not run cancel, so the
        // settings are saved once.
        m_bButtonSync.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	saveSettings();
                dismiss();
            }
        });

        m_bButtonConfigure.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	onConfigure();
            }
        });
        
        // Fill in the info links
        Utility.makeURLView(m_cTextViewMoreInfo, "http://www.vendor.example/androidhelp/categoryinfo.html", getContext(), 0);
    }
    
    /**
     * A cancel from Back or an outside touch still saves, so checkbox changes are kept whichever
     * way the dialog closes.
     */
    @Override
    public void cancel()
    {
    	super.cancel();

    	saveSettings();
    }
    
    @SuppressLint("SetTextI18n")
	@Override
	protected void onStart()
	{
		super.onStart();
		m_bCanceled = false;
		
		if(m_lAndroidContactCount < 0)
		{
			m_cTextViewAndroidContactCount.setVisibility(View.GONE);
		} else {
			// The "%1" placeholder in the resource string is replaced by the count, so a count of
			// 250 gives that text with 250 in place of "%1".
			String sText = getContext().getString(R.string.info_android_contact_count).replace("%1", Long.toString(m_lAndroidContactCount));
			
	        m_cTextViewAndroidContactCount.setVisibility(View.VISIBLE);
	        m_cTextViewAndroidContactCount.setText(sText);
		}
		
		if(m_lAndroidCalendarCount < 0)
		{
			m_cTextViewAndroidCalendarCount.setVisibility(View.GONE);
		} else {
			String sText = getContext().getString(R.string.info_android_calendar_count).replace("%1", Long.toString(m_lAndroidCalendarCount));
			
	        m_cTextViewAndroidCalendarCount.setVisibility(View.VISIBLE);
	        m_cTextViewAndroidCalendarCount.setText(sText);
		}
		
		if(m_bLargeDb == false)
		{
			m_cLinearLayoutLargeDb.setVisibility(View.GONE);
		} else {
			m_cLinearLayoutLargeDb.setVisibility(View.VISIBLE);
		}
		
		// Load our current settings from preferences
    	loadSettings();
	}
	
	/**
	 * Contacts are checked by default (1) and calendar is not (0); only the stored value 1 counts
	 * as checked.
	 */
	protected void loadSettings()
	{
		// Set the controls to the preference setting values
		m_cCheckBoxSyncAndroidContacts.setChecked(App.getPrefLong("syncAndroidContactsToPC", 1) == 1 ? true : false);
		m_cCheckBoxSyncAndroidCalendar.setChecked(App.getPrefLong("syncAndroidCalendarToPC", 0) == 1 ? true : false);		
	}

	protected void saveSettings()
	{
		App.setPrefLong("syncAndroidContactsToPC", m_cCheckBoxSyncAndroidContacts.isChecked() ? 1 : 0);
		App.setPrefLong("syncAndroidCalendarToPC", m_cCheckBoxSyncAndroidCalendar.isChecked() ? 1 : 0);
	}
	
	/**
	 * Saving first lets the settings screen read the choices currently shown in the checkboxes.
	 */
	protected void onConfigure()
	{
		Intent i = new Intent(getContext(), com.zaldanix.clusbsync.SyncSettingsActivity.class);
		
    	saveSettings();
		
    	getContext().startActivity(i);
	}

	@Override
	public void onWindowFocusChanged(boolean bHasFocus)
	{
		super.onWindowFocusChanged(bHasFocus);
		
		// Saves the checkboxes when focus is lost and reloads when focus returns, so changes
		// made in the settings screen show up in the checkboxes.
		if(bHasFocus)
			loadSettings();
		else
			saveSettings();
	}
}
