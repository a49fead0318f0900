/*
 * Shows a sync progress dialog with a status line, a progress bar and one button that acts as
 * either a cancel or a done button. Callers push text through updateStatus, pick the button's role
 * with setButton, and call complete when the sync ends, which hides the bar and enables the
 * button. A button click either sets m_bCanceled or dismisses the dialog, then passes the click on
 * to the listener set by setOnButtonClicked. The view fields are assigned in onCreate, so the
 * other methods need the dialog to have been created first.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SyncProgressDialog extends Dialog
{
	public static final String TAG = "SyncProgressDialog";
	
	private TextView    m_cTextViewStatus      = null;
	private ProgressBar m_cProgressBarProgress = null;
	private Button      m_cButtonOK            = null;
	/**
	 * Counts back-key releases while the button is hidden; onStart resets it to 0 each time the
	 * dialog is shown.
	 */
	private int         m_iBack                = 0;
	private Context     m_cContext             = null;
	
	/**
	 * Only ever set to true here, so a caller polls it to learn that the user asked to stop.
	 */
	public boolean      m_bCanceled            = false;    // true if the sync was canceled
	private boolean     m_bIsCancelButton      = false;    // true if the cancel button is available, false if the done button is avaiable
	private View.OnClickListener m_cOnClick    = null;
	
	public SyncProgressDialog(Context cContext)
	{
		super(cContext);
		m_cContext = cContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  // hide the title
	    setContentView(R.layout.sync_progress_dialog);

	    m_cTextViewStatus      = (TextView)findViewById(R.id.TextViewStatus);	    
	    m_cProgressBarProgress = (ProgressBar)findViewById(R.id.ProgressBarProgress);
	    m_cButtonOK            = (Button)findViewById(R.id.ButtonOK);
	    
	    // Back cannot close the dialog, so onKey supplies the only back-key way out.
	    setCancelable(false);
		if(App.isNookHD() || App.isNook())
			m_cTextViewStatus.setTextColor(Color.BLACK);

	    m_cButtonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) 
			{
				// In cancel mode the dialog stays open and the caller decides when to close it; in
				// done mode it closes at once.
				if(m_bIsCancelButton)
					m_bCanceled = true;
				else
					SyncProgressDialog.this.dismiss();
				
				if(m_cOnClick != null)
					m_cOnClick.onClick(m_cButtonOK);
			}
        });
	    
	    this.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				return SyncProgressDialog.this.onKey(dialog, keyCode, event);
			}
	    });
	}
	
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
		boolean bResult = true;
		
		int action = event.getAction();
	    
		// Every back release is consumed, even with the button visible; all other key events
		// return false.
		if(action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
	    {
	        // Back pressed 5 times while the button is hidden closes the dialog
	        if(m_cButtonOK.getVisibility() == View.GONE)
	        {
	        	// For example, five releases take m_iBack from 0 to 5 and dismiss the dialog.
	        	if(++m_iBack >= 5)
	        		dismiss();
	        }
	    }
	    else
	    	bResult = false;
		
		return bResult;
    }
	
	/**
	 * @param sMessage
	 */
	public void updateStatus(String sMessage)
	{
		// sMessage must be non-null because trim is called on it.
		m_cTextViewStatus.setText(sMessage.trim());
	}

	/**
	 * @param iResourceID
	 */
	public void updateStatus(int iResourceID)
	{
		m_cTextViewStatus.setText(iResourceID);
	}
	
	/**
	 * Called when the sync operation completes.
	 */
	public void complete()
	{
		m_cProgressBarProgress.setVisibility(View.INVISIBLE);
		// Visibility and cancel/done mode stay as they were, so a hidden button needs
		// setButtonVisible as well.
		setButtonEnabled(true);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		m_iBack = 0;
	}

    @Override
    protected void onStop() 
    {
    	super.onStop();
    }
    
    /**
     * @param bCancelButton
     */
    public void setButton(boolean bCancelButton)
    {
    	m_bIsCancelButton = bCancelButton;
    	if(bCancelButton)
    		m_cButtonOK.setText(m_cContext.getString(R.string.Cancel));
    	else
    		m_cButtonOK.setText(m_cContext.getString(R.string.ok));
    }
    
	/**
	 * @param sText
	 */
	public void setButtonText(String sText)
	{
		m_cButtonOK.setText(sText);
	}
    
    /**
     * @param bEnabled
     */
    public void setButtonEnabled(boolean bEnabled)
    {
    	m_cButtonOK.setEnabled(bEnabled);
    }
    
    /**
     * @param bVisible
     */
    public void setButtonVisible(boolean bVisible)
    {
    	// onKey checks for GONE, not INVISIBLE, to allow the five-press back exit.
    	if(bVisible)
    		m_cButtonOK.setVisibility(View.VISIBLE);
    	else
    		m_cButtonOK.setVisibility(View.GONE);
    }
    
    /**
     * @return true if the button is a cancel button
     */
    public boolean isCancelButton()
    {
    	return m_bIsCancelButton;
    }
    
    public void setOnButtonClicked(View.OnClickListener onClick)
    {
    	m_cOnClick = onClick;
    }
}
