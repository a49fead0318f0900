/*
 * Paints a bar split into equal-width vertical color segments, one for each distinct color added,
 * up to four. Colors accumulate through addColor until clearColors empties them, and the first
 * color added is drawn leftmost. draw sizes the segments from the canvas dimensions rather than
 * the drawable's bounds. Only the colors and the canvas size are read while drawing.
 */
package com.zaldanix.clusbsync;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class CategoryLineDrawable extends Drawable
{
	public static final String TAG = "CategoryLineDrawable";
	
	protected int 						m_iAlpha = 0;
	protected int 						m_iOpacity = 0;
	protected Paint						m_paint = null;
	protected ColorFilter 				m_cf = null;
	protected ArrayList<Integer> 	 	m_arrayColors = new ArrayList<Integer>();
	protected int						m_iWidth = 0;
	protected int						m_iHeight = 0;
	
	public CategoryLineDrawable()
	{
		m_paint = new Paint();
	}

	/**
	 * Duplicates are detected by value, because each stored Integer is unboxed for the comparison,
	 * so adding the same color twice keeps a single segment.
	 */
	public void addColor(int iColor)
	{
		boolean bExists = false;
		
		for(Integer iExists: m_arrayColors)
		{
			if(iExists == iColor)
				bExists = true;
		}
		
		// If it doesn't already exist then add it
		if(bExists == false)
			m_arrayColors.add(iColor);
	}
	
	public void clearColors()
	{
		m_arrayColors.clear();
	}
	
	@Override
    public void draw(Canvas canvas)
    {
		float iHeight = canvas.getHeight();
		float iWidth = canvas.getWidth();

	    // we only support drawing 4 lines currently
        int iLineSegmentCount = m_arrayColors.size();
        // Colors beyond the fourth stay stored but are never drawn.
        if(iLineSegmentCount > 4)
            iLineSegmentCount = 4;
	    
	    float iBarBottom = iHeight - 0;
	    float iBarTop = 0;
	    float iBarLeft = 0;
	    float iBarRight = iWidth;
	    
		if(iLineSegmentCount > 0)
		{
		    // Split the bar into as many segments as we have colors saved
		    float iSegmentWidth = (int) (iWidth / iLineSegmentCount);
		    
			for(int iIndex = 0; iIndex < iLineSegmentCount; iIndex++)
			{
				m_paint.setColor(m_arrayColors.get(iIndex));
				
				iBarLeft = (iIndex * iSegmentWidth);
				iBarRight = iBarLeft + iSegmentWidth;
				
				canvas.drawRect(iBarLeft, iBarTop, iBarRight, iBarBottom, m_paint);
			}
		}
    }

	protected int getHeight()
	{
		return m_iHeight;
	}

   @Override
    public int getOpacity()
    {
        // The opacity field is never changed, so this returns 0, which is PixelFormat.UNKNOWN.
        return m_iOpacity;
    }

	protected int getWidth()
	{
		return m_iWidth;
	}

	@Override
    public void setAlpha(int alpha)
    {
	    m_iAlpha = alpha;
    }

	@Override
    public void setColorFilter(ColorFilter cf)
    {
		m_cf = cf;
    }
}
