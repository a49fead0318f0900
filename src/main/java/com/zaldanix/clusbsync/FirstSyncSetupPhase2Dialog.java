/*
 * Follow-up notice showing the Android contact and calendar counts only when they are large, that
 * is, at least 1500. The caller sets the public count fields before show(); onStart reads them. OK
 * dismisses the dialog, while cancel sets m_bCanceled so the caller can tell the two ways of
 * closing apart.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class FirstSyncSetupPhase2Dialog extends Dialog
{
    public static final String  TAG                         = "FirstSyncSetupPhase2Dialog";
	/**
	 * Becomes true only through cancel(); closing with OK leaves it unchanged.
	 */
	public boolean				m_bCanceled					= false;
	/**
	 * The default of -1 is below the 1500 threshold, so the rows stay hidden unless the caller
	 * sets a count.
	 */
	public long					m_lAndroidContactCount		= -1;
	public long					m_lAndroidCalendarCount		= -1;

	private TextView			m_cTextViewAndroidContactCount = null;
	private TextView			m_cTextViewAndroidCalendarCount = null;
	private Button				m_bButtonOK					= null;
	
	public FirstSyncSetupPhase2Dialog(Context cContext)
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
        setContentView(R.layout.firstsyncsetup_phase2);
        
        m_cTextViewAndroidContactCount	= (TextView)findViewById(R.id.TextViewAndroidContactCount);
        m_cTextViewAndroidCalendarCount	= (TextView)findViewById(R.id.TextViewAndroidCalendarCount);
        m_bButtonOK						= (Button)findViewById(R.id.ButtonOK);

        m_bButtonOK.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }
    
    @Override
    public void cancel()
    {
    	super.cancel();
    	m_bCanceled = true;
    }

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Counts below 1500 hide the corresponding TextView
		if(m_lAndroidContactCount < 1500)
		{
			m_cTextViewAndroidContactCount.setVisibility(View.GONE);
		} else {
	        m_cTextViewAndroidContactCount.setVisibility(View.VISIBLE);
	        // "%1" is replaced by the count, so a count of 2000 is shown in that text in place of
	        // "%1".
	        m_cTextViewAndroidContactCount.setText(getContext().getString(R.string.info_android_contact_count).replace("%1", Long.toString(m_lAndroidContactCount)));
		}
		if(m_lAndroidCalendarCount < 1500)
		{
			m_cTextViewAndroidCalendarCount.setVisibility(View.GONE);
		} else {
	        m_cTextViewAndroidCalendarCount.setVisibility(View.VISIBLE);
	        m_cTextViewAndroidCalendarCount.setText(getContext().getString(R.string.info_android_calendar_count).replace("%1", Long.toString(m_lAndroidCalendarCount)));
		}       
	}	
}
