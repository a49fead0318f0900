package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * This is a view that draws an arrow in a specified direction
 * 
 */
public class ArrowView extends View
{
	public static final String TAG = "ArrowView";

	public static final int DIRECTION_LEFT   = 0;
	public static final int DIRECTION_RIGHT   = 1;

	protected int m_iWidth = 0;
	protected int m_iHeight = 0;
	
	/**
	 * Defaults to DIRECTION_LEFT.
	 */
	protected int  m_iDirection = DIRECTION_LEFT;
	
	protected Paint m_paint;
	protected Path  m_path;
	
	public ArrowView(Context context)
	{
		super(context);
		
		m_paint = new Paint();
		m_path = new Path();
		
		initialize();
	}

	/**
	 * Constructor so can use view in a xml as a simple view
	 * @param context
	 * @param attrs
	 */
	public ArrowView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		m_paint = new Paint();
		m_path = new Path();
		
		initialize();
	}
	
	protected void initialize()
	{
		m_paint.setColor(Color.rgb(0,  180,  0));
		m_paint.setStyle(Paint.Style.FILL_AND_STROKE);		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	protected int measureWidth(int iMeasureSpec) 
	{
		// The first positive size is cached, and later measure passes return it even if the spec
		// changes. Only a value of 0 or less is read again.
		if(m_iWidth <= 0)
			m_iWidth = MeasureSpec.getSize(iMeasureSpec);
		
		return m_iWidth;
	}

	protected int measureHeight(int iMeasureSpec) 
	{
		if(m_iHeight <= 0)
			m_iHeight = MeasureSpec.getSize(iMeasureSpec);
		
		return m_iHeight;
	}	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Draws a filled triangle with its tip at mid-height on the pointing edge. For a 40x20
		// view pointing right, the points are (0,0), (40,10), (0,20). Any other direction draws
		// nothing.
		m_path.reset();
		if(m_iDirection == DIRECTION_RIGHT)
		{
		    m_path.moveTo(0, 0);
		    m_path.lineTo(m_iWidth, m_iHeight/2);
		    m_path.lineTo(0, m_iHeight);
		    m_path.lineTo(0, 0);
		}
		else if(m_iDirection == DIRECTION_LEFT)
		{
		    m_path.moveTo(m_iWidth, 0);
		    m_path.lineTo(0, m_iHeight/2);
		    m_path.lineTo(m_iWidth, m_iHeight);
		    m_path.lineTo(m_iWidth, 0);
		}
		
	    canvas.drawPath(m_path, m_paint);
	}
}
