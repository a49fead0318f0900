/*
 * Lets the user pick a time zone from a spinner and reports the choice through getResult and
 * getTimeZone after the dialog closes. The caller sets the starting zone with setTimeZone before
 * showing it; onCreate fills the spinner with that zone and starts a background load through
 * TimeZoneEntry whose completion calls loadTimeZones again. Spinner selections overwrite the
 * stored zone; OK sets the result true and Cancel false, and both dismiss.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;

public class DialogTimeZoneSelection extends Dialog
{
	public static final String TAG = "DialogTimeZoneSelection";
	private String m_sTimeZone = null;
	private Handler m_cHandler = null;
	/**
	 * Stays false unless OK is pressed, so closing any other way reads as not accepted.
	 */
	private boolean m_bResult = false;
	
	public DialogTimeZoneSelection(Context context, boolean cancelable, OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	public DialogTimeZoneSelection(Context context, int themeResId)
	{
		super(context, themeResId);
	}

	public DialogTimeZoneSelection(Context context)
	{
		super(context);
	}
	
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		
		// Made on the thread running onCreate and used to move spinner updates onto it.
		m_cHandler = new Handler();
		
        setContentView(R.layout.dialog_timezoneselection);
        setTitle(getContext().getString(R.string.app_name));
        
        Spinner cSpinnerTimeZone = ((Spinner) findViewById(R.id.spinnerTimeZones));
        // Null array; the spinner shows only the preset zone straight away.
        loadTimeZones(null);

        // Now load them all in the background, this may take awhile
		TimeZoneEntry.ThreadGetAll(getContext(), new TimeZoneEntry.TimeZoneGetAllListener()
		{
			@Override
			public void onComplete(final TimeZoneEntry[] arrayTimeZones)
			{
				DialogTimeZoneSelection.this.loadTimeZones(arrayTimeZones);
			}
		});
		
		cSpinnerTimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Each selection overwrites m_sTimeZone, which getTimeZone returns after the
				// dialog closes.
				TimeZoneEntry cTimeZone = (TimeZoneEntry)parent.getItemAtPosition(position); 
				onTimeZoneSelected(cTimeZone);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{				
			}
		});
        
        // Set our OK button callback
		findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onOK();
			}
		});
		
		// Set our Cancel button callback
		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onCancel();
			}
		});
    }

    protected void onStart()
    {
    	super.onStart();
    	// Reapplies the preset zone to the spinner each time the dialog starts.
    	loadData();
    }

    protected void onStop()
    {
    	super.onStop();
    	saveData();
    }
    
    protected void loadData()
    {
    	// A null or empty zone leaves the spinner selection unchanged.
    	if(m_sTimeZone != null && m_sTimeZone.length() > 0)
    	{
    		TimeZoneEntry.setTimeZone((Spinner)findViewById(R.id.spinnerTimeZones), m_sTimeZone);
    	}
    }
    
    public void setTimeZone(String sTimeZone)
    {
		Log.d(TAG, "setTimeZone(" + sTimeZone + ")");
    	m_sTimeZone = sTimeZone;
    }
    
    protected void loadTimeZones(TimeZoneEntry[] arrayTimeZones)
    {
    	try
    	{
			Log.d(TAG, "loadTimeZones() (TimeZone = " + m_sTimeZone + ")");
    		// Without a preset zone nothing is posted and the spinner is left as it is.
    		if(m_sTimeZone != null && m_sTimeZone.length() > 0)
    		{
	    		// Posted because loadTimeZones is also reached from the background load's
	    		// callback, and the spinner must be changed on the handler's thread.
	    		m_cHandler.post(new Runnable()
	    		{
	    			public void run()
	    			{
			            Spinner cSpinnerTimeZone = ((Spinner) findViewById(R.id.spinnerTimeZones));

			            // Build the adapter on the UI thread
			    		ArrayList<String> arrayTimeZones = new ArrayList<String>();
			    		if(m_sTimeZone != null && m_sTimeZone.length() > 0)
			    		{
			    			arrayTimeZones.add(m_sTimeZone);
			    		}
			            cSpinnerTimeZone.setAdapter(new TimeZoneEntry.TimeZoneSpinnerAdapter(getContext(), false, arrayTimeZones));
			    		
			            // Set the timezone to the current one that was loaded into the dialog
			    		TimeZoneEntry.setTimeZone((Spinner)findViewById(R.id.spinnerTimeZones), m_sTimeZone);
	    			}
	    		});
    		}
    	}
    	catch(Exception ex)
    	{
    		// Errors are logged and swallowed, leaving the spinner as it was.
    		Log.e(TAG, "loadTimeZones()", ex);
    	}
    }
    
    protected void onTimeZoneSelected(TimeZoneEntry cTimeZone)
    {
    	m_sTimeZone = cTimeZone.m_sTimeZoneID;
    }
    
    protected void saveData()
    {
    	
    }
    
	protected void onOK()
	{
		m_bResult = true;
		dismiss();
	}
	
	protected void onCancel()
	{
		m_bResult = false;
		dismiss();
	}
	
	public boolean getResult()
	{
		return m_bResult;
	}
	
	public String getTimeZone()
	{
		return m_sTimeZone;
	}
}
