package com.zaldanix.clusbsync;

import android.content.Intent;
import android.view.Window;
import android.widget.RadioButton;

public class WizardTabletModeActivity extends BaseWizardActivity 
{
    public static final String TAG = "WizardTabletModeActivity";

	/**
	 * This method should be called when the view should be initialized. The view will not 
	 * always be created so we should wrap all of our code that initializes the view in a
	 * separate method.
	 */
	@Override
	protected void initializeView() 
	{
		super.initializeView();

		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.wizard_tabletmode);

	    // Preselects the option that matches the current tablet mode setting, so pressing Next
	    // without a change keeps it.
	    if ( DejaLink.isTabletMode(this) ) {
	    	RadioButton radioOptionOn = (RadioButton)findViewById(R.id.RadioButtonOptionOn);
	    	radioOptionOn.setChecked(true);
	    } else {
	    	RadioButton radioOptionOff = (RadioButton)findViewById(R.id.RadioButtonOptionOff);
	    	radioOptionOff.setChecked(true);
	    }
	    
		initializeWizardViews();
	}

	/*
	 * (non-Javadoc)
	 * @see com.zaldanix.clusbsync.BaseWizardActivity#onNext()
	 */
	@Override
	protected void onNext() 
	{
		super.onNext();
		Intent intent = new Intent(this, com.zaldanix.clusbsync.WizardFinishActivity.class);
		
		RadioButton radioOptionOn = (RadioButton)findViewById(R.id.RadioButtonOptionOn);
		if ( radioOptionOn.isChecked() ) {
			// Sends 2 when On is checked and 0 otherwise.
			intent.putExtra("tabletMode", 2L);
		} else {
			intent.putExtra("tabletMode", 0L);
		}	    
    	
		// Incoming extras are merged last, so a tabletMode already among them replaces the value
		// set above.
		if ( getIntent().getExtras() != null )
			intent.putExtras(getIntent().getExtras());
		
		startActivity(intent);	
	}	
}
