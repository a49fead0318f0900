/*
 * Card-styled LinearLayout that picks a white or black card background from its theme id and
 * whether it is clickable, and pads itself from the XML padding attributes with a 3 dp default.
 * Each constructor runs initialize, and the background is recomputed whenever a click listener or
 * the card theme changes.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class CardLinearLayout extends LinearLayout {
	public static final String TAG = "CardLinearLayout"; 
	/**
	 * Defaults to the white card theme; ids other than the eight white and black styles checked in
	 * updateBackground leave the background as it was.
	 */
	private int m_iThemeID = R.style.CLThemeCard_White;
	
	public CardLinearLayout(Context context) {
		super(context);
		initialize(null);
	}

	public CardLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public CardLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	private void initialize(AttributeSet attrs) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		updateBackground();
		
		int []stateSet = {android.R.attr.padding,
    					   android.R.attr.paddingLeft,
    					   android.R.attr.paddingTop,
    					   android.R.attr.paddingRight,
    					   android.R.attr.paddingBottom
    					   };
    	TypedArray a = getContext().obtainStyledAttributes(attrs, stateSet);
    	
    	// The 3 dp default is scaled by density and truncated, e.g. density 2.0 gives 6 px and 1.5
    	// gives 4 px.
    	int margin = (int)(3*metrics.density);
    	int marginLeft = margin;
    	int marginTop = margin;
    	int marginBottom = margin;
    	int marginRight = margin;
    	if (a != null) {
	    	// Indices follow stateSet: 0 is padding, 1 left, 2 top, 3 right, 4 bottom. The general
	    	// padding, if set, becomes the fallback for each side, so only sides given explicitly
	    	// differ from it.
	    	margin = a.getDimensionPixelOffset(0, margin);
	    	marginLeft = a.getDimensionPixelOffset(1, margin);
	    	marginTop = a.getDimensionPixelOffset(2, margin);
	    	marginBottom = a.getDimensionPixelOffset(4, margin);
	    	marginRight = a.getDimensionPixelOffset(3, margin);
	    	
	    	a.recycle();
    	}
		// Applied after updateBackground so that padding taken from the background drawable does
		// not replace these values.
		this.setPadding(marginLeft, marginTop, marginRight, marginBottom);	
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Setting a click listener makes the view clickable, so the background is re-chosen to
		// switch to the selector drawable.
		super.setOnClickListener(l);
		updateBackground();
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		// Re-chooses the background after registering a long-click listener; updateBackground
		// looks only at isClickable.
		super.setOnLongClickListener(l);
		updateBackground();
	}
	
	/**
	 * Selector drawables go on clickable cards and plain card drawables otherwise, each in the
	 * white or black variant matching m_iThemeID.
	 */
	private void updateBackground() {
		// Now set the background drawable per the given theme if clickable or not
		final boolean clickable = this.isClickable();
		if (clickable) {
			if (m_iThemeID == R.style.CLThemeCard_White || 
   				m_iThemeID == R.style.CLThemeCard_White_Dialog ||
   				m_iThemeID == R.style.CLTheme_White ||
   				m_iThemeID == R.style.CLTheme_White_Dialog) {
				// Set white clickable background
				this.setBackgroundResource(R.drawable.cardbackground_themewhite_selector);
	    	} else if (m_iThemeID == R.style.CLThemeCard_Black || 
	    				m_iThemeID == R.style.CLThemeCard_Black_Dialog ||
	    				m_iThemeID == R.style.CLTheme_Black ||
	    				m_iThemeID == R.style.CLTheme_Black_Dialog) {
	    		// Set black clickable background
	    		this.setBackgroundResource(R.drawable.cardbackground_themeblack_selector);
	    	}
		} else { // Not clickable
			if (m_iThemeID == R.style.CLThemeCard_White || 
   				m_iThemeID == R.style.CLThemeCard_White_Dialog ||
   				m_iThemeID == R.style.CLTheme_White ||
   				m_iThemeID == R.style.CLTheme_White_Dialog) {
				// Set non-click white background
				this.setBackgroundResource(R.drawable.cardbackground_themewhite);
	    	} else if (m_iThemeID == R.style.CLThemeCard_Black || 
	    				m_iThemeID == R.style.CLThemeCard_Black_Dialog ||
	    				m_iThemeID == R.style.CLTheme_Black ||
	    				m_iThemeID == R.style.CLTheme_Black_Dialog) {
	    		// Set non-click black background
	    		this.setBackgroundResource(R.drawable.cardbackground_themeblack);
	    	}
		}
	}
	
	/**
	 * Stores the theme and re-applies the matching background at once.
	 */
	public void setCardTheme(int themeID) {
		m_iThemeID = themeID;
		updateBackground();
	}
}
