/*
 * Draws a rounded-rectangle color swatch as two stacked ShapeDrawables: a border-colored shape
 * filling the bounds, and the fill-colored shape inset by the border size on every side. Each
 * setBounds, setState, setColorFilter and clearColorFilter call rebuilds both shapes through
 * updateDrawables, which picks the corner radius from the bounds height and the density. draw
 * depends on that rebuild having happened, because the shapes are null until then. The setters for
 * color, border size and density only store values, which take effect at the next rebuild.
 * getPadding reports the border plus the configured padding so content sits inside the border.
 */
package com.zaldanix.clusbsync;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class CategoryDrawable  extends StateListDrawable
{
	public static final String TAG = "CategoryDrawable";
	/**
	 * Border thickness in pixels, which is also how far the fill is inset from each edge.
	 */
	public static final int DEFAULT_BORDER_SIZE = 3;
	
	protected int					m_iColor; 
	/**
	 * Used as the paint color of the outer shape drawn behind the fill.
	 */
	protected int					m_iBorderColor = 0;
	protected int					m_iBorderSize = DEFAULT_BORDER_SIZE;
	protected ShapeDrawable			m_cDrawable = null;
	protected ShapeDrawable			m_cDrawableBorder = null;
	
	protected int					m_iPaddingLeft = 0;
	protected int					m_iPaddingRight = 0;
	protected int					m_iPaddingTop = 0;
	protected int					m_iPaddingBottom = 0;
	
	/**
	 * Zero means no density was set; getOuterR applies its smallest radius only when this is above
	 * 0 and at most 1.
	 */
	protected float					m_fDensity = 0.0f;
	
	/**
	 * Kept so every rebuild applies the filter to the newly created shapes.
	 */
	protected ColorFilter 			m_cf = null;

	public CategoryDrawable(int iColor)
	{
		m_iColor = iColor;
		// This constructor sets no bounds, so the shapes are not built until setBounds or setState
		// is called.
		m_iBorderColor = CL_Tables.Categories.borderColor(iColor);
	}
	
	public CategoryDrawable(int iColor, int iBorderColor, int iWidth, int iHeight)
	{
		m_iColor = iColor;
		m_iBorderColor = iBorderColor;
		
		// A zero or negative size skips setBounds, which leaves the shapes unbuilt.
		if(iWidth > 0 && iHeight > 0)
			setBounds(0, 0, iWidth, iHeight);
	}
	
	public CategoryDrawable(int iColor, int iBorderColor, int iWidth, int iHeight, int iBorderSize)
	{
		m_iColor = iColor;
		m_iBorderColor = iBorderColor;
		
		if(iWidth > 0 && iHeight > 0)
			setBounds(0, 0, iWidth, iHeight);
		
		m_iBorderSize = iBorderSize;
	}
	
	@Override
	public void draw(Canvas canvas) 
	{
		// The border goes first and the inset fill on top, so only a ring of border color stays
		// visible.
		m_cDrawableBorder.draw(canvas);
		m_cDrawable.draw(canvas);
	}
	
	@Override
    public void setAlpha(int alpha)
    {
    }
    
	@Override
    public void setColorFilter(ColorFilter cf) 
    {
		m_cf = cf;
		
		updateDrawables();
	}

	@Override
    public int getOpacity() 
    {
	    // Zero is PixelFormat.UNKNOWN.
	    return 0;
    }
    
	@Override
    public boolean isStateful() 
    {
	    // Returning false means callers that check isStateful before pushing view states will not
	    // call setState.
	    return false;
    }

    @Override
	public void clearColorFilter()
	{
		// The stored filter is dropped as well, so the rebuild produces unfiltered shapes.
		super.clearColorFilter();
		
		m_cf = null;
		
		updateDrawables();
	}
    
    @Override
    public void setBounds(int left, int top, int right, int bottom) 
    {
        super.setBounds(left, top, right, bottom);
        
        updateDrawables();
    }
    
    @Override
    public void setBounds(Rect bounds) 
    {
        super.setBounds(bounds);
        
        updateDrawables();
    }
    
	/**
	 * The radius is chosen from half the bounds height, using integer division. Example: a height
	 * of 17 gives 8, which selects radius 4, or radius 1 when density is between 0 and 1. A height
	 * of 30 gives 15, which selects radius 8.
	 */
	protected float[] getOuterR()
	{		
		Rect bounds = getBounds();
		
		// If this display has a very low dpi then scale down the radius even more
		if(m_fDensity > 0.0f && m_fDensity <= 1.0f && ((bounds.bottom - bounds.top) / 2) <= 8)
			return new float[] {1, 1, 1, 1, 1, 1, 1, 1};
		else if(((bounds.bottom - bounds.top) / 2) <= 8)
			return new float[] {4, 4, 4, 4, 4, 4, 4, 4};
		else
			return new float[] {8, 8, 8, 8, 8, 8, 8, 8};
	}

	protected void updateDrawables()
	{
	    // Both shapes share this radius array, so the smaller fill keeps the same corner radius as
	    // the border.
	    float[] iOuterR = getOuterR();

	    int iBorderSize = m_iBorderSize; // the thickness of the bordar
	    
		// Fresh shapes are created on every call, and the previous ones are replaced.
		m_cDrawable = new ShapeDrawable(new RoundRectShape(iOuterR, null, null));
		
		m_cDrawableBorder = new ShapeDrawable(new RoundRectShape(iOuterR, null, null));
		
		m_cDrawable.getPaint().setColor(m_iColor);
		m_cDrawableBorder.getPaint().setColor(m_iBorderColor);
		
		Rect r = getBounds();
		m_cDrawableBorder.setBounds(r);
		
		if(m_cf != null)
		{
		    m_cDrawableBorder.setColorFilter(m_cf);
		    m_cDrawable.setColorFilter(m_cf);
		}
		
		// getBounds returns the drawable's own Rect, so it is copied before insetting to leave the
		// bounds untouched. Example: bounds 0,0,40,20 with a border of 3 give a fill of 3,3,37,17.
		r = new Rect(r);
	    r.left += iBorderSize;
	    r.right -= iBorderSize;
	    r.top += iBorderSize;
	    r.bottom -= iBorderSize;
		
		m_cDrawable.setBounds(r);
	}
	
	/**
	 * Scans the current state array for the selected attribute. isFocused and isPressed do the
	 * same scan for their own attributes.
	 */
	protected boolean isSelected()
    {
        boolean bRet = false;
        
        int[] states = getState();
        if(states != null)
        {
            int iCount = states.length;
            for(int iIndex = 0; iIndex < iCount; iIndex++)
            {
                int iState = states[iIndex];
                
                if(iState == android.R.attr.state_selected)
                    return true;
            }
        }
        
        return bRet;
    }

    protected boolean isFocused()
    {
        boolean bRet = false;
        
        int[] states = getState();
        if(states != null)
        {
            int iCount = states.length;
            for(int iIndex = 0; iIndex < iCount; iIndex++)
            {
                int iState = states[iIndex];
                
                if(iState == android.R.attr.state_focused)
                    return true;
            }
        }
        
        return bRet;
    }
    
    protected boolean isPressed()
    {
        boolean bRet = false;
        
        int[] states = getState();
        if(states != null)
        {
            int iCount = states.length;
            for(int iIndex = 0; iIndex < iCount; iIndex++)
            {
                int iState = states[iIndex];
                
                if(iState == android.R.attr.state_pressed)
                    return true;
            }
        }
        
        return bRet;
    }

    public boolean setState(int[] stateSet)
    {
        // The superclass result is passed back, but the shapes are rebuilt whether or not the
        // state changed.
        boolean bRet = super.setState(stateSet);
        
        updateDrawables();
        
        return bRet;
    }
    
	/**
	 * Whatever the superclass writes is overwritten on every side, and the method always returns
	 * true. Example: a border of 3 with setPadding(2) reports 5 on each side.
	 */
	public boolean getPadding(Rect padding)
	{
		super.getPadding(padding);
		
		if(padding != null)
		{
			padding.left = m_iBorderSize + m_iPaddingLeft;
			padding.right = m_iBorderSize + m_iPaddingRight;
			padding.top = m_iBorderSize + m_iPaddingTop;
			padding.bottom = m_iBorderSize + m_iPaddingBottom;
		}
		
		return true;
	}
	
	@Override
	protected boolean onStateChange (int[] stateSet)
	{
		super.onStateChange(stateSet);
		
	    // Always reporting a change means every new state is treated as needing a redraw.
	    return true;
	}
	
	@Override
	public int getIntrinsicHeight() 
	{
	    super.getIntrinsicHeight();
	    
	    // Returning -1 declares no intrinsic size, so the swatch takes whatever bounds it is
	    // given.
	    return -1;
	}

	@Override
	public int getIntrinsicWidth() 
	{
	    super.getIntrinsicWidth();
	    
	    return -1;
	}

    public int getBorderColor()
    {
        return m_iBorderColor;
    }
    
	public int getBorderSize()
	{
		return m_iBorderSize;
	}
	
	public int getColor()
    {
        return m_iColor;
    }
	
	/**
	 * Only stored; call setBounds or setState afterward to rebuild the shapes with the new size.
	 */
	public void setBorderSize(int iNewSize)
	{
		m_iBorderSize = iNewSize;
	}
	
	/**
	 * Like setBorderSize, the new colors appear only after the next rebuild.
	 */
	public void setColor(int iColor, int iBorderColor)
	{
		m_iColor = iColor;
		m_iBorderColor = iBorderColor;
	}
	
	/**
	 * This is used to try to better draw and size the category for the density of the device
	 * @param fDensity
	 */
	public void setDensity(float fDensity)
	{
        m_fDensity = fDensity;
	}
	
	/**
	 * Sets the padding for each side
	 * @param iPadding
	 */
	public void setPadding(int iPadding)
	{
		m_iPaddingLeft = iPadding;
		m_iPaddingRight = iPadding;
		m_iPaddingTop = iPadding;
		m_iPaddingBottom = iPadding;
	}

	/**
	 * Sets the padding for each side
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 */
	public void setPadding(int l, int t, int r, int b)
	{
		m_iPaddingLeft = l;
		m_iPaddingRight = r;
		m_iPaddingTop = t;
		m_iPaddingBottom = b;
	}
}
