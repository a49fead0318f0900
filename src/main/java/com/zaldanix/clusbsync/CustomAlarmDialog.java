package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

/**
 * This class is to set the amount of time before the alarm will sound when not set to a constant length.
 */
public class CustomAlarmDialog extends Dialog
{
	public static final String TAG = "CustomAlarmDialog";
	
	public boolean m_bCanceled = false;
	/**
	 * Always held in minutes, whatever unit is shown. Set it before showing the dialog and read it
	 * after dismissal, together with m_bCanceled.
	 */
	public int m_iAlarmMinutes = 10;	// Generic way to get/set the alarm length
	
	protected String m_sTitle = null;
	/**
	 * Kept in step with the unit button text, because updateButton sets both.
	 */
	protected int m_iUnitType = UNIT_MINUTE; // Minutes by default
	
    public final static int UNIT_MINUTE = 0;
    public final static int UNIT_HOUR = 1;
    public final static int UNIT_DAY = 2;
    public final static int UNIT_WEEK = 3;
    /**
     * onAlarmUnits wraps past this value back to minutes. A new unit needs this raised and a case
     * added in save and updateButton.
     */
    public final static int UNIT_MAX = UNIT_WEEK;
	
	protected Handler m_cHandler = new Handler();
	
	public final static int MINUTES_PER_HOUR = 60;
	/**
	 * 1440 = 24 * 60, and a week is 7 * 1440 = 10080.
	 */
	public final static int MINUTES_PER_DAY = 1440;
	public final static int MINUTES_PER_WEEK = 10080;

	/**
     * Constructor when title was not specified. Uses the custom alarm title.
     * @param cContext
     */
	public CustomAlarmDialog(Context cContext) {
		super(cContext);
		m_sTitle = cContext.getString(R.string.custom_alarm);
	}

    /**
     * Constructor when the title is known.
     * @param cContext
     * @param sTitle
     */
	public CustomAlarmDialog(Context cContext, String sTitle) {
		super(cContext);
		m_sTitle = sTitle;
	}
	
    /** Called when the dialog is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_alarm);

        setTitle(m_sTitle);
        
        View pButton = findViewById(R.id.buttonOK);
        pButton.setOnClickListener(new View.OnClickListener() 
        {
			
        	@Override
			public void onClick(View cView) {
				onOK();				
			}
		});
        
        pButton = findViewById(R.id.buttonCancel);
        pButton.setOnClickListener(new View.OnClickListener() 
        {	
        	@Override
			public void onClick(View cView) {
				onCancel();				
			}
		});
        
        pButton = findViewById(R.id.buttonAlarmUnits);
        pButton.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View cView) {
				onAlarmUnits();	
			}
        });  
    }
    
    protected void onOK()
    {
    	m_bCanceled = false;
    	this.dismiss();
    }
    
    protected void onCancel()
    {
    	m_bCanceled = true;
    	this.dismiss();
   	}
    
    // Cancel when the backkey is pressed.
    @Override
    public void cancel()
    {
    	super.cancel();
    	// The back key lands here. super.cancel dismisses the dialog, which runs onStop and save,
    	// so m_iAlarmMinutes changes even though the dialog was canceled.
    	m_bCanceled = true;
    }
    
    @Override
    protected void onStart() 
    {
    	super.onStart();

    	// Loading in onStart means each showing reflects the current m_iAlarmMinutes.
    	load();
    	
    	// Display the keyboard at the same time the dialog is made visable.
		EditText editText = (EditText)findViewById(R.id.editTextAlarmValue);
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    // Puts the caret after the existing number so typing extends it.
	    editText.setSelection(editText.getText().toString().length());			    
    }
    
    @Override
    protected void onStop() 
    {
    	super.onStop();

    	// Saves on every stop, including cancel, so callers must check m_bCanceled before using
    	// m_iAlarmMinutes.
    	save();
    }
    
    protected void load() 
    {
		EditText editText = (EditText)findViewById(R.id.editTextAlarmValue);
    	int iValueCounter = m_iAlarmMinutes;
        
        // When loading, check if dividable by a week, day or hour and display the value using 
    	// that unit if so. Else display the minutes.
        if((iValueCounter % MINUTES_PER_WEEK) == 0 || iValueCounter == 0)
        {
            // Largest unit first, since a multiple of a week is also a multiple of a day and an
            // hour. Examples: 20160 shows 2 weeks, 2880 shows 2 days, 90 shows 90 minutes, 0 shows
            // 0 weeks.
            iValueCounter /= MINUTES_PER_WEEK;
            editText.setText(Integer.toString(iValueCounter));
            updateButton(UNIT_WEEK);
        }   
        else if((iValueCounter % MINUTES_PER_DAY) == 0)
        {
            iValueCounter /= MINUTES_PER_DAY;
            editText.setText(Integer.toString(iValueCounter));
            updateButton(UNIT_DAY);
        }
        else if((iValueCounter % MINUTES_PER_HOUR) == 0)
        {
            iValueCounter /= MINUTES_PER_HOUR;
            editText.setText(Integer.toString(iValueCounter));
            updateButton(UNIT_HOUR);
        }
        else
        {
            editText.setText(Integer.toString(iValueCounter));
            updateButton(UNIT_MINUTE);
        }
    }
    
    protected void save() 
    {
    	EditText editText = (EditText)findViewById(R.id.editTextAlarmValue);
    	int iValueCounter = 10;
    	
		// Check the "alarm" edit field
	    try {
	    	iValueCounter = Integer.parseInt(editText.getText().toString());
		} catch (NumberFormatException e) {
			// Empty or non-numeric text falls back to 10 in the chosen unit, for example 600
			// minutes when hours is selected.
			iValueCounter = 10;
		}
		
		// Convert the value to minutes
		switch(m_iUnitType)
		{
		case UNIT_WEEK:
			// There is no range check. parseInt accepts negative numbers, and products above
			// Integer.MAX_VALUE wrap around.
			iValueCounter *= MINUTES_PER_WEEK;
			break;
		case UNIT_DAY:
			iValueCounter *= MINUTES_PER_DAY;
			break;
		case UNIT_HOUR:
			iValueCounter *= MINUTES_PER_HOUR;
			break;
		case UNIT_MINUTE:
			iValueCounter = iValueCounter;
			break;
		}
		
		m_iAlarmMinutes = iValueCounter;
    }
    
    protected void updateButton(int vUnitType) 
    {	
		Button btnButton = (Button)findViewById(R.id.buttonAlarmUnits);

		switch(vUnitType)
		{
		case UNIT_WEEK:
			btnButton.setText(getContext().getString(R.string.weeks));
			break;
		case UNIT_DAY:
			btnButton.setText(getContext().getString(R.string.days));
			break;
		case UNIT_HOUR:
			btnButton.setText(getContext().getString(R.string.hours));
			break;
		case UNIT_MINUTE:
			btnButton.setText(getContext().getString(R.string.minutes));
			break;
		}
		
		m_iUnitType = vUnitType;
	}
    
    protected void onAlarmUnits() 
    {
    	// Cycles minutes, hours, days, weeks and back to minutes. Only the label changes; the
    	// number in the field is not converted.
    	m_iUnitType++;
    	
    	if(m_iUnitType > UNIT_MAX)
    		m_iUnitType = UNIT_MINUTE;

    	updateButton(m_iUnitType);
	}
}
