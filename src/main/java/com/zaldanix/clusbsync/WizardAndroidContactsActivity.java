/*
 * Offers four radio choices for how many Android contacts to sync to the PC, one of which means no
 * sync. load restores the choice from saved preferences. Every check change calls
 * verifyNextButton, which enables Next once any choice is made. onNext turns the choice into
 * syncAndroidContactsToPC and estimatedContactContact extras and uses the same choice to pick the
 * next wizard screen.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class WizardAndroidContactsActivity extends BaseWizardActivity
{
	public static final String TAG = "WizardAndroidContactsActivity";
	
	protected ArrayList<RadioButton> m_arrayRadioButtons = new ArrayList<RadioButton>();
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		setContentView(R.layout.wizard_androidcontacts);
		
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				verifyNextButton();
			}
		};
		
		TextView tv = (TextView)findViewById(R.id.TextViewDescription);
		// A missing syncType reads as 8, so only an explicit value of 5 swaps in the no-PC
		// description text.
		if(getIntent().getLongExtra("syncType",8L) == 5L)
        	tv.setText(R.string.wizard_androidcontacts_description_nopc);
		
		RadioButton cb;
		cb = (RadioButton)findViewById(R.id.RadioButton0_1000);
		// Each of the four labels gets two leading spaces added to the text it has from the
		// layout.
		cb.setText("  " + cb.getText().toString());
		cb = (RadioButton)findViewById(R.id.RadioButton1000_5000);
		cb.setText("  " + cb.getText().toString());
		cb = (RadioButton)findViewById(R.id.RadioButton5000_or_more);
		cb.setText("  " + cb.getText().toString());
		cb = (RadioButton)findViewById(R.id.RadioButtonNoSync);
		cb.setText("  " + cb.getText().toString());
		
		cb = (RadioButton)findViewById(R.id.RadioButton0_1000);
		// One shared listener is set on all four buttons, so checking any of them re-runs
		// verifyNextButton.
		cb.setOnCheckedChangeListener(listener);
		cb = (RadioButton)findViewById(R.id.RadioButton1000_5000);
		cb.setOnCheckedChangeListener(listener);
		cb = (RadioButton)findViewById(R.id.RadioButton5000_or_more);
		cb.setOnCheckedChangeListener(listener);
		cb = (RadioButton)findViewById(R.id.RadioButtonNoSync);
		cb.setOnCheckedChangeListener(listener);
		
		initializeWizardViews();
	}

	@Override
	protected void onNext() 
	{
		super.onNext();
		
		Intent intent = null;
		RadioButton cb;
		cb = (RadioButton)findViewById(R.id.RadioButton5000_or_more);
		// The choice maps to extras as follows: 5000-or-more sends estimate 5000 to the
		// too-many-contacts screen, no sync sends 0 with syncing off, and the two lower ranges
		// send 1 or 1000 with syncing on.
		if(cb.isChecked())
		{
			intent = new Intent(this, WizardTooManyContactsActivity.class);
			intent.putExtra("syncAndroidContactsToPC",1L);
			intent.putExtra("estimatedContactContact",5000);
		}
		else
		{
			cb = (RadioButton)findViewById(R.id.RadioButtonNoSync);
			if(cb.isChecked())
			{
				// With no contact sync the contact screens are skipped. The calendar screen
				// follows only when the native calendar is syncable; otherwise the PC sync summary
				// follows.
				if(App.isNativeCalendarSyncable(getContext()))
					intent = new Intent(this, WizardAndroidCalendarActivity.class);
				else
					intent = new Intent(this, WizardPCSyncSummaryActivity.class);
				intent.putExtra("syncAndroidContactsToPC",0L);
				intent.putExtra("estimatedContactContact",0);
			}
			else
			{
				if(App.useContact20())
					intent = new Intent(this, WizardContactAccountsActivity.class);
				else
				{
					// For sync type 5 skip the contact summary activity
					if(getIntent().getLongExtra("syncType",8L) == 5L)
					{
						if(App.isNativeCalendarSyncable(getContext()))
							intent = new Intent(this, WizardAndroidCalendarActivity.class);
						else
							intent = new Intent(this, WizardPCSyncSummaryActivity.class);
					}
					else
						intent = new Intent(this, WizardContactSummaryActivity.class);
				}
					
				intent.putExtra("syncAndroidContactsToPC",1L);
				
				// The 0–1000 choice is stored as 1, not 0, because load reads 0 as the no-sync
				// choice.
				cb = (RadioButton)findViewById(R.id.RadioButton0_1000);
				if(cb.isChecked())
					intent.putExtra("estimatedContactContact",1);
				else
				{
					cb = (RadioButton)findViewById(R.id.RadioButton1000_5000);
					if(cb.isChecked())
						intent.putExtra("estimatedContactContact",1000);
				}
			}
		}
		
		// Incoming extras are copied last, so any same-named key from the previous screen replaces
		// the values set above.
		if(getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		
		startActivity(intent);
	}
	
	@Override
	protected void verifyNextButton()
	{
		RadioButton cb;
		super.verifyNextButton();
		boolean bChecked = false;
		
		cb = (RadioButton)findViewById(R.id.RadioButton0_1000);
		// Next is enabled when any one of the four buttons is checked and disabled when none is.
		if(cb.isChecked())
			bChecked = true;
		else
		{
			cb = (RadioButton)findViewById(R.id.RadioButton1000_5000);
			if(cb.isChecked())
				bChecked = true;
			else
			{
				cb = (RadioButton)findViewById(R.id.RadioButton5000_or_more);
				if(cb.isChecked())
					bChecked = true;
				else
				{
					cb = (RadioButton)findViewById(R.id.RadioButtonNoSync);
					if(cb.isChecked())
						bChecked = true;
				}
			}
		}
		
		if(bChecked)
			findViewById(R.id.ButtonNext).setEnabled(true);
		else
			findViewById(R.id.ButtonNext).setEnabled(false);
	}
	
	@Override
	protected void load() 
	{
		super.load();
		
		// A value of -1 marks a missing estimate, and the sync flag is used instead. A stored flag
		// of 1, or no flag at all, gives lCount 1 (the 0–1000 button); a flag of 0 gives lCount 0
		// (no sync).
		long lCount = App.getPrefLong("estimatedContactContact", -1L);
		if(lCount == -1)
		{
			if(App.getPrefLong("syncAndroidContactsToPC",1L) == 1L)
				lCount = 1;
			else
				lCount = 0;
		}
		
		RadioButton cb;
		// Only 0, 1, 1000 and 5000 match a button. Any other stored count leaves all four
		// unchecked, so verifyNextButton finds nothing checked.
		if(lCount == 0)
		{
			cb = (RadioButton)findViewById(R.id.RadioButtonNoSync);
			cb.setChecked(true);
		}
		else if(lCount == 1)
		{
			cb = (RadioButton)findViewById(R.id.RadioButton0_1000);
			cb.setChecked(true);
		}
		else if(lCount == 1000)
		{
			cb = (RadioButton)findViewById(R.id.RadioButton1000_5000);
			cb.setChecked(true);
		}
		else if(lCount == 5000)
		{
			cb = (RadioButton)findViewById(R.id.RadioButton5000_or_more);
			cb.setChecked(true);
		}
	}
}
