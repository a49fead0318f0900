/*
 * Draws a category shape with a narrow colored bar down its left edge that reflects a busy status.
 * updateDrawables rebuilds the bar's shape, color and bounds from the current status and the
 * inherited bounds, border size and density. draw paints the inherited shape first, then the bar,
 * and for status 1 overlays alternating bands; status 2 draws no bar at all. Colors come from four
 * public getters, so a subclass can recolor each status by overriding them.
 */
package com.zaldanix.clusbsync;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * Category drawable with a busy status bar along its left edge.
 */
public class BusyStatusDrawable extends CategoryDrawable
{
    /** Width of the busy bar (in dips) **/
    public static final int WIDTH_DIPS   = 10;

    /** Current busy status associated with this object **/
    protected int m_iBusyStatus = 2;
    /** Shape of the busy status indicator **/
    protected ShapeDrawable m_cDrawableBusyStatus = null;
    
    //--------------------------------------------------------------------------------------
    public BusyStatusDrawable(int width, int widthAdj, int height, int heightAdj, int cornerRadius)
    {
        super(width, widthAdj, height, heightAdj, cornerRadius);
    }
    
    //--------------------------------------------------------------------------------------
    public BusyStatusDrawable(int widthPercent, int heightPercent, int cornerRadius, int borderSize)
    {
        super(widthPercent, heightPercent, cornerRadius, borderSize);
    }
    
    //--------------------------------------------------------------------------------------
    public BusyStatusDrawable(int cornerRadius)
    {
        super(cornerRadius);
    }
    
    //--------------------------------------------------------------------------------------
    @Override
    protected void updateDrawables()
    {
        super.updateDrawables();
        
        float[] radii = getOuterR();
        // Converted to pixels and truncated, so with density 1.5 the bar is 15 px wide.
        int     iStripeWidth = (int) (WIDTH_DIPS * m_fDensity);
        Rect    rectBorder;
        
        // Square off the right-hand corners
        radii[2] = 0.0f;
        radii[3] = 0.0f;
        radii[4] = 0.0f;
        radii[5] = 0.0f;
        
        // The bar shape is rebuilt on every update, and the status color is applied only here.
        // Calling setBusyStatus alone changes what draw decides to paint, but the bar's color
        // stays the same until updateDrawables runs again.
        m_cDrawableBusyStatus = new ShapeDrawable(new RoundRectShape(radii, null, null));
        int color = Color.WHITE;
        // Statuses 0 and 2 map to the free color, 1 to tentative, 3 to out-of-office, and any
        // other value to white.
        switch(m_iBusyStatus)
        {
        case 0:
            color = getFreeColor();
            break;
        case 1:
            color = getTentativeColor();
            break;
        case 2:
            color = getFreeColor();
            break;
        case 3:
            color = getOutOfOfficeColor();
            break;
        default:
            color = Color.WHITE;
            break;
        }
        m_cDrawableBusyStatus.getPaint().setColor(color);

        rectBorder = new Rect(getBounds());
        rectBorder.left  += m_iBorderSize;
        rectBorder.right -= m_iBorderSize;
        rectBorder.top   += m_iBorderSize;
        rectBorder.bottom-= m_iBorderSize;
        
        // The right edge is clamped so the bar is at most the stripe width wide and never extends
        // past the inset area. For bounds 0..200, border 2 and density 2, the bar spans x 2..22.
        rectBorder.right = Math.min(rectBorder.right, rectBorder.left + iStripeWidth);
                
        m_cDrawableBusyStatus.setBounds(rectBorder);
    }
    
    //-----------------------------------------------------------------------------------
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        // Relies on updateDrawables having run at least once, because the bar drawable is created
        // there.
        if(m_iBusyStatus != 2)
        {
            m_cDrawableBusyStatus.draw(canvas);

            // Status 1 gets alternating stripes over the bar
            if(m_iBusyStatus == 1)
            {
                Paint paintBorder = new Paint();
                Path pathStripe = new Path();
                int iInset    = 0;
                // Truncated to whole pixels before being used as a float.
                float fStripeWidth = (int) (WIDTH_DIPS * m_fDensity);
                int   iColor       = getTentativeColorAlt();

                float[] radii    = this.getOuterR();
                Rect    bounds   = m_cDrawableBusyStatus.getBounds();
                float   fStartY  = 0.0f;
                float   fEndY    = 0.0f;
                float   fStripeSpacing = 0.0f;
                int     iStripes = 0;
                float   fMaxHeight = 0.0f;

                paintBorder.setColor(iColor);
                paintBorder.setStyle(Paint.Style.FILL);

                // Bands start below the top-left corner radius and end above the bottom-left one,
                // which keeps them off the rounded parts of the bar.
                fStartY = bounds.top + (int) radii[0] + iInset;

                fEndY   = bounds.bottom - (int) radii[6] - iInset;

                // Adjust for a corner radius of exactly 1
                if(radii[0] == 1.0f)
                    fStartY -= 1.0f;

                if(radii[6] == 1.0f)
                    fEndY--;

                fMaxHeight = fEndY - fStartY;
                // When the corner radii together exceed the bar height, the usable height goes
                // negative; a height of 1 keeps the arithmetic below defined.
                if(fMaxHeight < 0)
                    fMaxHeight = 1.0f;

                // Band height is half the usable height or the stripe width, whichever is smaller.
                fStripeSpacing = fMaxHeight / 2;
                if(fStripeWidth <= fStripeSpacing)
                    fStripeSpacing = fStripeWidth;

                // Rounds height divided by spacing to the nearest count, then forces it odd and at
                // least 3 so the pattern begins and ends with a bar-colored band. Example: height
                // 100 and width 10 give spacing 10, then (100+5)/10 = 10, which is made 9.
                iStripes = (int) ((fMaxHeight + (fStripeSpacing / 2)) / fStripeSpacing);
                if(iStripes % 2 == 0)
                    iStripes--;
                if(iStripes < 3)
                    iStripes = 3;

                // Centers the bands in the usable height. In the example above, the start moves
                // down 5 and the loop draws overlay bands at 15..25, 35..45, 55..65 and 75..85.
                // The shift is negative when three bands need more than the available height.
                fStartY += (fMaxHeight - (fStripeSpacing * iStripes)) / 2;

                // Only odd indexes are drawn, so overlay bands alternate with the bar color
                // showing through.
                for(int i = 1; i < iStripes; i += 2)
                {
                    float fMyTop = fStartY + fStripeSpacing * i;
                    canvas.drawRect(bounds.left, fMyTop, bounds.right, fMyTop + fStripeSpacing, paintBorder);
                }
            }
        }
    }
    
    //-----------------------------------------------------------------------------------
    /**
     * Set the busy status of this object
     * @param busyStatus Busy status value
     */
    public void setBusyStatus(int busyStatus)
    {
        m_iBusyStatus = busyStatus;
    }

    //-----------------------------------------------------------------------------------
    /**
     * Get the busy status of this object
     * @return Busy status value
     */
    public int getBusyStatus()
    {
        return m_iBusyStatus;
    }

    public int getFreeColor()
    {
        return 0xFFFFFFFF;
    }

    public int getOutOfOfficeColor()
    {
        return 0xFF0000FF;
    }

    public int getTentativeColor()
    {
        return 0xFFFFFFFF;
    }

    public int getTentativeColorAlt()
    {
        return 0xFF0000FF;
    }
}
