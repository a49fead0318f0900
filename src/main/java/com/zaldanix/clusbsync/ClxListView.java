package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

// A ListView whose height can be capped at a maximum number of pixels.
public class ClxListView extends ListView 
{
    
    // Maximum height in pixels, negative for no limit
    private int m_iMaxHeightPixels = -1;

    public ClxListView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }//End Constructor(Context, AttributeSet, int)

    public ClxListView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }//End Constructor(Context, AttributeSet)

    public ClxListView(Context context) 
    {
        super(context);
    }//End Constructor(Context)

    @Override
    protected void onMeasure(int iWidthMeasureSpec, int iHeightMeasureSpec) 
    {
        int iActualHeightSpec = iHeightMeasureSpec;

        // A negative value keeps the parent's height spec. A cap of 0 measures the list to no
        // height.
        if(m_iMaxHeightPixels >= 0)
        {
            // AT_MOST lets the list shrink to fit fewer rows but never grow past the cap.
            iActualHeightSpec = MeasureSpec.makeMeasureSpec(m_iMaxHeightPixels, 
                                                            MeasureSpec.AT_MOST);
        }//End if m_iMaxHeightPixels is set

        super.onMeasure(iWidthMeasureSpec, iActualHeightSpec);
    }//End onMeasure(int, int)

    /**
     * The new cap applies at the next measure pass; this setter does not request one.
     */
    public void setMaxHeight(int iMaxHeightPixels) 
    {
        m_iMaxHeightPixels = iMaxHeightPixels;
    }//End setMaxHeight(int)
}//End ClxListView
