/*
 * Card-styled RelativeLayout that chooses a white or black card background from its theme id and
 * clickable state, and pads itself by 3 dp on every side. Constructors, click-listener setters and
 * setCardTheme all end by re-applying the background.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

public class CardRelativeLayout extends RelativeLayout {
	public static final String TAG = "CardRelativeLayout"; 
	private int m_iThemeID = R.style.CLThemeCard_White;

	public CardRelativeLayout(Context context) {
		super(context);
		initialize(null);
	}

	public CardRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public CardRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	private void initialize(AttributeSet attrs) {
		// App.getDisplayMetrics supplies the density used to turn the 3 dp padding into pixels.
		DisplayMetrics metrics = App.getDisplayMetrics(getContext());
		
		updateBackground();
    	
    	// Unlike CardLinearLayout, XML padding attributes are not read here: each side is 3 dp
    	// truncated to pixels, e.g. density 1.5 gives 4 px.
    	int marginLeft = (int)(3*metrics.density);
    	int marginTop = (int)(3*metrics.density);
    	int marginBottom = (int)(3*metrics.density);
    	int marginRight = (int)(3*metrics.density);
		// Set after the background so that padding from the drawable does not override it.
		this.setPadding(marginLeft, marginTop, marginRight, marginBottom);	
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Setting a click listener makes the view clickable, so the background switches to the
		// selector variant.
		super.setOnClickListener(l);
		updateBackground();
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		super.setOnLongClickListener(l);
		updateBackground();
	}
	
	/**
	 * Matches the same eight theme ids as CardLinearLayout; any other id leaves the background
	 * unchanged.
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
	 * Stores the theme and re-applies the background at once.
	 */
	public void setCardTheme(int themeID) {
		m_iThemeID = themeID;
		updateBackground();
	}
}
