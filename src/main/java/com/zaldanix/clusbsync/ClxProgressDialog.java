/*
 * A borderless dialog showing a status line, a progress bar scaled 0 to 100 and an optional single
 * button. onCreate inflates the layout and caches its views. The setters that touch views
 * therefore work only after the dialog has been created, which Dialog does on its first show or
 * create call. The button starts hidden; setButtonType shows it labelled OK or Cancel, and a press
 * dismisses the dialog before the click goes to any listener set through setButtonOnClickListener.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ClxProgressDialog extends Dialog 
{
	public static final String TAG = "ClxProgressDialog";
	protected Button 			m_cButton 			= null;
	protected ProgressBar 		m_cProgressBar 		= null;
	protected TextView			m_cTextStatus 		= null;
	protected View.OnClickListener	m_cOnClickListener = null;
	
	public final static int BUTTON_NONE 		= 0;
	public final static int BUTTON_OK 			= 1;
	public final static int BUTTON_CANCEL 		= 2;
	
	/**
	 * Holds one of the BUTTON_ constants; it starts at BUTTON_NONE, matching the button hidden in
	 * onCreate.
	 */
	protected int				m_iButtonType 		= 0;
	
	public ClxProgressDialog(Context context) 
	{
			super(context);
	}
	
	protected ClxProgressDialog(Context context, boolean cancelable,DialogInterface.OnCancelListener cancelListener) 
	{
			super(context, cancelable, cancelListener);
	}
	
	public ClxProgressDialog(Context context, int theme) 
	{
			super(context, theme);
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, since Android rejects feature
        // requests once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.progress_bar);
        
        m_cButton 			= (Button)this.findViewById(R.id.buttonCancel);
        m_cProgressBar 		= (ProgressBar)this.findViewById(R.id.progressBarProgress);
        m_cTextStatus 		= (TextView)this.findViewById(R.id.textViewStatus);
        
        m_cButton.setVisibility(View.GONE);
        
        // Set the Max
        m_cProgressBar.setMax(100);
        
        m_cButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
        		// Dismissing first means the listener runs with the dialog already closing,
        		// whichever label the button showed.
        		dismiss();
        		
        		if (m_cOnClickListener != null)
        			m_cOnClickListener.onClick(v);
            }
        });
	}
	
	public void setButtonType(int iButtonType)
	{
		m_iButtonType = iButtonType;
		
		// Values other than the three constants are stored but leave the button's visibility and
		// label unchanged.
		switch(m_iButtonType)
		{
		case BUTTON_NONE:
			m_cButton.setVisibility(View.GONE);
			break;
			
		case BUTTON_OK:
			m_cButton.setVisibility(View.VISIBLE);
			m_cButton.setText(R.string.ok);
			break;
			
    	case BUTTON_CANCEL:
    		m_cButton.setVisibility(View.VISIBLE);
    		m_cButton.setText(R.string.Cancel);
    		break;
		}
		
	}
	
	public void setProgress(String strStatus)
	{
		m_cTextStatus.setText(strStatus);
	}
	
	public void setProgress(int iProgress)
	{
		// ProgressBar clamps the value to 0..100, so 150 shows as a full bar.
		m_cProgressBar.setProgress(iProgress);
	}
	
	public void setProgress(String strStatus, int iProgress)
	{
		setProgress(strStatus);
		setProgress(iProgress);
	}
	
	public int getButtonType()
	{
		return m_iButtonType;
	}

	/**************************************************************************
     * Set the onClickListener for the button.
     * 
     * - When the button is pressed the dialog is dismissed and then the
     *   listener's onClick() is called.
     **************************************************************************/
	public void setButtonOnClickListener(View.OnClickListener	cOnClickListener)
	{
		m_cOnClickListener = cOnClickListener;
	}
}
