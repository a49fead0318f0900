package com.zaldanix.clusbsync;

import android.content.Intent;
import android.widget.RadioButton;

import java.util.ArrayList;

public class WizardTooManyContactsActivity extends BaseWizardActivity 
{
    public static final String TAG = "WizardTooManyContactsActivity";
    protected ArrayList<RadioButton> m_arrayRadioButtons = new ArrayList<RadioButton>();
	
	/**
	 * This method should be called when the view should be initialized. The view will not 
	 * always be created so we should wrap all of our code that initializes the view in a
	 * separate method.
	 */
	@Override
	protected void initializeView() 
	{
		super.initializeView();

	    setContentView(R.layout.wizard_toomanycontacts);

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

		Intent intent = null;
		// App.useContact20 decides whether the next screen is contact account selection or the
		// contact summary.
		if ( App.useContact20() )
			intent = new Intent(this, WizardContactAccountsActivity.class);
		else
			intent = new Intent(this, WizardContactSummaryActivity.class);
		
		// Forwards everything this screen received, so earlier wizard choices reach the following
		// screens.
		if ( getIntent().getExtras() != null )
			intent.putExtras(getIntent().getExtras());
		
		startActivity(intent);	
	}	
}
