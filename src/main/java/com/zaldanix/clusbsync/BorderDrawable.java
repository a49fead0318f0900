package com.zaldanix.clusbsync;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

// This is a special drawable to create rectangles that have no round corners.
// It carries the following private member variables:
//
//		m_cDrawable -- This drawable is where we put the colour of the rectangle
//		
//		m_cDrawableBorder -- This drawable is where we put the colour of the border
//		
//		m_cColorFilter -- This ColorFilter is where we store the colours of
//		the colour state list for the feature this border is being applied to.
//		This ensures the border gets the same colours for different states as
//		the rest of the feature.
//
public class BorderDrawable extends ShapeDrawable
{
	private ShapeDrawable m_cDrawable = null;
	private ShapeDrawable m_cDrawableBorder = null;
	private ColorFilter m_cColorFilter = null; // Filter to provide colours for
							// our drawables
	
	private int m_iBackgroundColorRGB;		// colour of the button when no
											// select exists
	private int m_iBorderColorRGB;			// colour of the border around the
											// button
	private int m_iBorderWidthPixels;		// Width of the border rectangle in
											// pixels
	
	public BorderDrawable(int iBackgroundColorRGB, int iBorderColorRGB, 
			int iBorderWidthPixels) {
		// The outer shape is never painted itself. draw paints only the two inner drawables.
		super(new RectShape());
		
        m_iBackgroundColorRGB = iBackgroundColorRGB;
        m_iBorderColorRGB = iBorderColorRGB;
        m_iBorderWidthPixels = iBorderWidthPixels;

        initializeDrawables();
	}
	
    @Override
    public void draw(Canvas canvas)
    {
    	// Bounds are copied on every draw so the inner drawables follow any resize.
    	m_cDrawable.setBounds(getBounds());
    	m_cDrawableBorder.setBounds(getBounds());
    	
    	// The fill is drawn first, so the border stroke sits on top of it.
    	m_cDrawable.draw(canvas);
    	m_cDrawableBorder.draw(canvas);    	
    }

    @Override
    public void setColorFilter(ColorFilter cColorFilter)
    {
    	// Stored so that initializeDrawables applies it again when the drawables are rebuilt.
    	m_cColorFilter = cColorFilter;
    	
    	m_cDrawable.setColorFilter(m_cColorFilter);
    	m_cDrawableBorder.setColorFilter(m_cColorFilter);
    }
    
    /**
     * Alpha is ignored. The colours come only from the fill, the border and the colour filter.
     */
    @Override
    public void setAlpha(int iAlpha) {
    }
	    
    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }
    
    // Initializes the two internal drawables with their updated colours and
    // settings.
    private void initializeDrawables() {
		m_cDrawable = new ShapeDrawable(new RectShape());
		m_cDrawableBorder = new ShapeDrawable(new RectShape());
		
		m_cDrawable.getPaint().setColor(m_iBackgroundColorRGB);
		m_cDrawableBorder.getPaint().setColor(m_iBorderColorRGB);
		
		m_cDrawable.getPaint().setStyle(Paint.Style.FILL);
		// A stroke is centred on the rectangle edge. With a width of 4, only 2 pixels lie inside
		// the bounds.
		m_cDrawableBorder.getPaint().setStyle(Paint.Style.STROKE);
		m_cDrawableBorder.getPaint().setStrokeWidth(m_iBorderWidthPixels);
		
		if( m_cColorFilter != null ) {
			m_cDrawable.setColorFilter(m_cColorFilter);
			m_cDrawableBorder.setColorFilter(m_cColorFilter);
		}
    }
    
    /**
     * Rebuilds both drawables with the new width. The stored colour filter is applied again.
     */
    public void setBorderSize(int iBorderWidthInPixels) {
    	m_iBorderWidthPixels = iBorderWidthInPixels;
    	
    	initializeDrawables();
    }
}
