/*
 * Base screen for setup wizard steps. onCreate stores the white theme, runs the base setup and
 * builds the view, while initializeWizardViews wires the optional Skip and Next buttons to onSkip
 * and onNext, restyles fonts and colours, and refreshes the Next button state. Each resume calls
 * load() so a step can refresh its data.
 */
package com.zaldanix.clusbsync;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class BaseWizardActivity extends BaseActivity {
	public static final  String TAG = "BaseWizardActivity";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		App.saveTheme(this, R.style.CLTheme_White);
		
		super.onCreate(savedInstanceState);
		
        initializeView();
    }

	protected void initializeWizardViews() {
		// Register the onClick listeners for the buttons
		if(findViewById(R.id.ButtonSkip) != null) {
			findViewById(R.id.ButtonSkip).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onSkip();
				}
			});
		}
		if(findViewById(R.id.ButtonNext) != null) {
			findViewById(R.id.ButtonNext).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onNext();
				}
			});
		}

		// Update all the fonts in the window
		LinearLayout ll = (LinearLayout)findViewById(R.id.LinearLayoutRoot);
		updateAllFonts(ll);

		// The default does nothing; subclasses decide here whether Next is usable, after listeners
		// and fonts are in place.
		verifyNextButton();
		
		findViewById(R.id.LinearLayoutTitle).setBackgroundColor(App.Colors.ColorDejaBlue);
		
        if(App.useNewInterface(getContext()))
    	    findViewById(R.id.RelativeLayout01).setBackgroundColor(App.Colors.ColorMainScreenBackground);
	}

	@Override
	protected int calculateThemeID() {
		// The old interface is always white; the new one follows the colour theme, white or black.
		if(App.useNewInterface(getContext()) == false)
			return R.style.CLTheme_White;
		else if(App.Colors.isThemeWhite())
			return R.style.CLTheme_White;
		else
			return R.style.CLTheme_Black;
	}
	
	protected void verifyNextButton() {
		// This method should be overridden.
	}
	
	protected void onNext() {
		// This method should be overridden.
	};
	
	protected void onSkip() {
		// Stores 1 under firstSyncSetup before closing, recording that setup was skipped.
		App.setPrefLong("firstSyncSetup", 1);
		finish();
	};
	
	protected void load() {
		// This method should be overridden.
	};
	
	@Override
    protected void onResume() {
		super.onResume();
		
		// load() runs on every resume, not only the first, so returning to a step refreshes it.
		load();
	}

}
