package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView whose measured height can be capped at a fixed number of pixels.
 */
public class ClxScrollView2 extends ScrollView 
{
	private int					m_iMaxHeightPixels = -1;
	
    public ClxScrollView2(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    public ClxScrollView2(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public ClxScrollView2(Context context) 
    {
        super(context);
    }

    @Override
    protected void onMeasure(int iWidthMeasureSpec, int iHeightMeasureSpec) 
    {
    	// The parent's height spec is replaced with an AT_MOST cap, so the parent's own limit is
    	// ignored. A cap of 400 inside an 800-pixel parent measures at most 400. Any negative cap,
    	// including the default -1, keeps the parent's spec.
    	if (m_iMaxHeightPixels >= 0)
    		iHeightMeasureSpec = MeasureSpec.makeMeasureSpec(m_iMaxHeightPixels, MeasureSpec.AT_MOST);
    	
        super.onMeasure(iWidthMeasureSpec, iHeightMeasureSpec);
    }
    
    /**************************************************************************
     * This value should be set BEFORE the measure method is called
     * 
     * @param iMaxHeightPixels number of pixels to use as a max height, or -1 for no maximum
     **************************************************************************/
    public void setMaxHeight(int iMaxHeightPixels)
    {
    	m_iMaxHeightPixels = iMaxHeightPixels;
    }
}
