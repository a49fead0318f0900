/*
 * Asks whether an edit to a recurring item applies to all instances, to this one, to future ones
 * or, optionally, to past ones. Callers set the texts and listeners before the dialog is shown.
 * onCreate picks the layout from whether a past listener exists, and onStart fills in the texts
 * and hides the future button when its listener is missing. Each choice button runs its listener,
 * if any, and then dismisses; Cancel cancels without calling any listener.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class RecurringEditPromptDialog extends Dialog
{
    public static final String TAG = "RecurringEditPromptDialog";
    
    protected String m_sDescription = null;
    protected String m_sTitle       = null;
    /**
     * Each listener is optional; with a null listener its button still closes the dialog.
     */
    protected View.OnClickListener m_cOnAllInstancesListener    = null;
    protected View.OnClickListener m_cOnThisInstanceListener    = null;
    protected View.OnClickListener m_cOnFutureInstancesListener = null;
    protected View.OnClickListener m_cOnPastInstancesListener   = null;
    
    public RecurringEditPromptDialog(Context context) 
    {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires; the layout choice below is made
        // once, so a past listener set after the first show adds no past button.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Use the layout with a past instances button only when a past listener is set
        if(m_cOnPastInstancesListener != null)
            setContentView(R.layout.recurring_edit_prompt_dialog_withpast);
        else
            setContentView(R.layout.recurring_edit_prompt_dialog);
        
        findViewById(R.id.ButtonAllInstances).setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                // The listener runs before dismiss, so it sees the dialog still showing.
                if(m_cOnAllInstancesListener != null)
                    m_cOnAllInstancesListener.onClick(v);
                RecurringEditPromptDialog.this.dismiss();
            }
        });
        
        findViewById(R.id.ButtonThisInstance).setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                if(m_cOnThisInstanceListener != null)
                    m_cOnThisInstanceListener.onClick(v);
                RecurringEditPromptDialog.this.dismiss();
            }
        });
        
        findViewById(R.id.ButtonFutureInstances).setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                if(m_cOnFutureInstancesListener != null)
                    m_cOnFutureInstancesListener.onClick(v);
                RecurringEditPromptDialog.this.dismiss();
            }
        });
        
        // Only the with-past layout has this button; in the other layout the lookup yields null
        // and the step is skipped.
        if(findViewById(R.id.ButtonPastInstances) != null)
        {
            findViewById(R.id.ButtonPastInstances).setOnClickListener(new Button.OnClickListener()
            {
                public void onClick(View v)
                {
                    if(m_cOnPastInstancesListener != null)
                        m_cOnPastInstancesListener.onClick(v);
                    RecurringEditPromptDialog.this.dismiss();
                }
            });
        }
        
        findViewById(R.id.ButtonCancel).setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                // Unlike dismiss, cancel also triggers any cancel listener set on the Dialog.
                RecurringEditPromptDialog.this.cancel();
            }
        });
    }

    @Override
    protected void onStart()
    {
        // Runs on every show, so the texts and the future button follow the fields as they are at
        // that moment; a future button hidden here is not made visible again.
        super.onStart();
        
        if(m_sDescription != null)
            ((TextView)findViewById(R.id.TextViewEdit)).setText(m_sDescription);
            
        if(m_sTitle != null)
            ((TextView)findViewById(R.id.TextViewTitle)).setText(m_sTitle);
            
        // Hide the future button when no future listener is set
        if(m_cOnFutureInstancesListener == null)
            findViewById(R.id.ButtonFutureInstances).setVisibility(View.GONE);
    }
    
    /**
     * The setters only store values, which take effect at the next onCreate or onStart.
     */
    public void setDescription(String sDescription) { m_sDescription = sDescription; }
    public void setOnAllInstancesListener(View.OnClickListener listener) { m_cOnAllInstancesListener    = listener; }
    public void setOnFutureInstancesListener(View.OnClickListener listener) { m_cOnFutureInstancesListener = listener; }
    public void setOnPastInstancesListener(View.OnClickListener listener) { m_cOnPastInstancesListener   = listener; }
    public void setOnThisInstanceListener(View.OnClickListener listener) { m_cOnThisInstanceListener = listener; }
    /**
     * Because it takes a String, this overloads Dialog.setTitle, so String calls land here and set
     * the TextViewTitle text in onStart rather than the window title.
     */
    public void setTitle(String sTitle) { m_sTitle = sTitle; }
}
