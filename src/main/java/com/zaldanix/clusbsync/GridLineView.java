/*
 * Draws a grid on a plain view, with horizontal lines spaced by a set height and vertical lines
 * spaced by a set width, plus one line at the top or left edge. The stroke paint is built in
 * initialize and kept current by the color and width setters. onDraw reads the spacing fields each
 * time it runs, and a spacing of zero, the default, draws no lines in that direction.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GridLineView extends View {

	public static final String TAG = "GridLineView";

	protected Paint m_paint = new Paint();
	protected int m_iGridColor = Color.BLACK;
	protected int m_iGridWidthPixels = 2;
	/**
	 * Pixel gap between horizontal lines; zero or less turns them off.
	 */
	protected int m_iHorizontalHeightPerLine = 0;
	protected int m_iVerticalWidthPerLine = 0;
	
	
	public GridLineView(Context context) {
		super(context);
		
		initialize();
	}

	public GridLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize();
	}
	
	public GridLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialize();
	}
	
	protected void initialize() {
		
		// Clears the will-not-draw flag so the framework calls onDraw for this view.
		setWillNotDraw(false);

	    m_paint.setColor(m_iGridColor);
	    m_paint.setStyle(Paint.Style.STROKE);
	    m_paint.setStrokeWidth(m_iGridWidthPixels);
	}
	
	/**
	 * Set the width of the grid line
	 * 
	 * @param a_iGridLineWidth
	 */
	public void setGridWidth(int a_iGridLineWidth) {
		
		m_iGridWidthPixels = a_iGridLineWidth;
	    // Keeps the paint in step so the next draw uses the new stroke width.
	    m_paint.setStrokeWidth(m_iGridWidthPixels);
	}
	
	/**
	 * Set the color of the grid lines
	 * @param a_iGridColor
	 */
	public void setGridColor(int a_iGridColor) {
		
		m_iGridColor = a_iGridColor;
	    m_paint.setColor(m_iGridColor);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		
		super.onDraw(canvas);

	    int iWidth = getMeasuredWidth();
	    int iHeight = getMeasuredHeight();
	    
	    if( m_iHorizontalHeightPerLine > 0 ) {
		    // Integer division gives the line count, e.g. height 100 with spacing 30 draws lines
		    // at 30, 60 and 90; the loop starts one spacing in, so the zero edge gets its own line
		    // below.
		    int iNumHorizontalLines = iHeight/m_iHorizontalHeightPerLine;
		    for( int i = 0; i < iNumHorizontalLines; i++ ) {
		    	
		    	float iYPos = m_iHorizontalHeightPerLine * (i+1);
		    	canvas.drawLine(0, iYPos, iWidth, iYPos, m_paint);		    	
		    }
		    
		    // Draw the top line
		    float iYPos = 0;
			canvas.drawLine(0, iYPos, iWidth, iYPos, m_paint);
	    }
	    
	    if( m_iVerticalWidthPerLine > 0 ) {
		    // Counts columns the same way; width 90 with spacing 30 puts the last line at 90, on
		    // the right edge.
		    int iNumVerticalLines = iWidth/m_iVerticalWidthPerLine;
		    for( int i = 0; i < iNumVerticalLines; i++ ) {
		    	
		    	float xPos = m_iVerticalWidthPerLine * (i+1);
		    	canvas.drawLine(xPos, 0, xPos, iHeight, m_paint);		    	
		    }
		    
		    // Draw the left line
		    float xPos = 0;
			canvas.drawLine(xPos, 0, xPos, iHeight, m_paint);
	    }
	}

	/**
	 * Set the horizontal height of a grid sequence
	 * 
	 * @param a_iHorizontalLineHeight
	 */
	public void setHorizontalGridHeightPerLine(int a_iHorizontalLineHeight) {

		m_iHorizontalHeightPerLine = a_iHorizontalLineHeight;
	}
	
	/**
	 * Set the vertical width of a grid sequence
	 * 
	 * @param a_iVerticalWidth
	 */
	public void setVerticalGridWidthPerLine(int a_iVerticalWidth) {
	
		m_iVerticalWidthPerLine = a_iVerticalWidth;
	}
}
