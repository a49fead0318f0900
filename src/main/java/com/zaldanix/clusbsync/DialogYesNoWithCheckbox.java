/*
 * Yes/No prompt with a checkbox. The caller sets m_sPrompt and m_cDialogResultCallback on the
 * instance before showing it, and onStart copies the prompt into the layout. Either button passes
 * which one was pressed, together with the checkbox state, to the callback and then closes the
 * dialog.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class DialogYesNoWithCheckbox extends Dialog
{
	public static final String TAG = "DialogYesNoWithCheckbox";
	public String m_sPrompt = null;
	/**
	 * Receives the button code and checkbox state; may be null, in which case a press only closes
	 * the dialog.
	 */
	public OnDialogResult m_cDialogResultCallback = null;
	
	public DialogYesNoWithCheckbox(Context context)
	{
		super(context);
	}

	protected DialogYesNoWithCheckbox(Context context, boolean cancelable, OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	public DialogYesNoWithCheckbox(Context context, int theme)
	{
		super(context, theme);
	}
    

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prompt_yesno_with_checkbox);
        setTitle(R.string.app_name);
        
		(findViewById(R.id.buttonYes)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onResult(OnDialogResult.BUTTON_YES);
			}
		});
        
		(findViewById(R.id.buttonNo)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onResult(OnDialogResult.BUTTON_NO);
			}
		});
    }
    
    protected void onStart()
    {
    	super.onStart();
    	
    	// A null or empty prompt keeps the text the layout already has.
    	if(m_sPrompt != null && m_sPrompt.length() > 0)
    	{
    		((TextView) findViewById(R.id.textViewPrompt)).setText(m_sPrompt);
    	}
    }
    
	protected void onResult(int iButton)
	{
		// Cancelling by other means, such as the back key, never reaches this method, so the
		// callback is not called.
		if(m_cDialogResultCallback != null)
		{
			m_cDialogResultCallback.onResult(iButton, ((CheckBox) findViewById(R.id.checkBoxCheckbox)).isChecked());
		}
		dismiss();
	}
	
	public interface OnDialogResult
	{
		public static final int BUTTON_YES = 0;
		public static final int BUTTON_NO = 1;

		public void onResult(int iButton, boolean bIsChecked);
	}
}
