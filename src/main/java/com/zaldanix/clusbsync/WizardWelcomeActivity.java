/*
 * Opens the setup wizard. It initializes App and shows a welcome screen whose image and text
 * depend on the screen resolution, the interface setting and the device checks. On Next it goes to
 * contact import when App.isPlanPlus is true, or to the PC sync page otherwise. onResume asks for
 * database permission when the app is not using local storage, and it passes a second callback
 * that ends the activity.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class WizardWelcomeActivity extends BaseWizardActivity 
{
	public static final String TAG = "WizardWelcomeActivity";

	/*
	 * (non-Javadoc)
	 * @see com.zaldanix.clusbsync.BaseWizardActivity#onCreate(android.os.Bundle)
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // App is initialized before the base class's creation runs, because the rest of this class
        // depends on App calls.
        App.initialize(this);
    	super.onCreate(savedInstanceState); 
    }
	
	/**
	 * This method should be called when the view should be initialized. The view will not 
	 * always be created so we should wrap all of our code that initializes the view in a
	 * separate method.
	 */
	@Override
	protected void initializeView() 
	{
		super.initializeView();

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.wizard_welcome);
	    
	    // The null check lets a layout without ImageView01 skip both steps. The image is swapped
	    // even when low resolution has already hidden it.
	    if ( findViewById(R.id.ImageView01) != null) {
		    if ( DejaLink.isHighRes(this) == false )
		    	findViewById(R.id.ImageView01).setVisibility(View.GONE);
		    
		    if ( App.useNewInterface(getContext()) ) {
		    	((ImageView)findViewById(R.id.ImageView01)).setImageResource(R.drawable.djo_splash_newinterface);
		    }
	    }

	    if ( App.isBlackBerry(getContext()) && findViewById(R.id.TextViewDescription) != null )
	    	((TextView)findViewById(R.id.TextViewDescription)).setText(R.string.wizard_welcome_description_blackberry);
	    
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
		
		if ( App.isPlanPlus(getContext()) ) {
			intent = new Intent(this, WizardImportContactsActivity.class);
		} else {			
			intent = new Intent(this, WizardPCSyncActivity.class);
		}
		
		if ( getIntent().getExtras() != null )
			intent.putExtras(getIntent().getExtras());
		
		startActivity(intent);	
	}	
	
	/*
	 * (non-Javadoc)
	 * @see com.zaldanix.clusbsync.BaseWizardActivity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// This check runs on every resume, so the permission is asked for again if it is still
		// missing when the user returns. The first Runnable opens the database and the second
		// finishes this activity; requestPermissionForDB decides which one runs.
		if ( App.useLocalStorageForApp(getContext()) == false && hasPermissionForDB() == false ) {						
			requestPermissionForDB(
					new Runnable() {
				        public void run() {
				        	App.openDatabase(getContext());
				        }
			        },
					new Runnable() {
				        public void run() {
				        	finish();
				        }
			        }
			);			
		}
	}
}
