package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * This is a LinearLayout that will draw a box when the user clicks or holds over it
 */

public class EventWeekClickableLayout extends LinearLayout
{
	public static final String            TAG                 = "EventWeekClickableLayout";
	protected boolean                     m_bActionDown       = false; // True while the user is touching the view
	protected int                         m_iDownX            = 0;
	protected int                         m_iDownY            = 0;
	/**
	 * Cell size defaults to 20 by 20 until setRectSize() is called. It must not be zero, because
	 * the snapping methods divide by it.
	 */
	protected int                         m_iWidth            = 20;
	protected int                         m_iHeight           = 20;
	protected Paint                       m_cPaint            = null;
	protected Rect                        m_rect              = new Rect();
	protected GestureDetector             m_gestureDetector   = null;
	protected GestureDetector.SimpleOnGestureListener m_gestureListener = null;
	
	// This can be set to the calling view to get when the user creates a context menu
	public interface OnCreateContextMenuListener
	{
		public void onCreateContextMenu(int x, int y);
	}
	
	// This can be set to the calling view to get when the user clicks
	public interface OnClickListener
	{
		public void onClick(int x, int y);
	}
	
	public EventWeekClickableLayout(Context context)
	{
		super(context);
		initialize();
	}
	
	public EventWeekClickableLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}
	
	protected void initialize()
	{
		// This must be called otherwise 'onDraw()' is never called
		setWillNotDraw(false);
		
		m_cPaint = new Paint();
		m_cPaint.setColor(getContext().getResources().getColor(R.color.dejablue_selected));
		
		m_gestureListener = new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public void onShowPress(MotionEvent e)
			{
				super.onShowPress(e);
				Log.d(TAG,  "onShowPress()");
				
				m_bActionDown = true;
				m_iDownX = getNearestX((int)e.getX());
				m_iDownY = getNearestY((int)e.getY());
				invalidate();
			}
		};
		
		m_gestureDetector = new GestureDetector(getContext(), m_gestureListener);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (m_bActionDown == true)
		{
			m_rect.left   = m_iDownX; 
			m_rect.top    = m_iDownY; 
			m_rect.right  = m_iDownX + m_iWidth; 
			m_rect.bottom = m_iDownY + m_iHeight;
			canvas.drawRect(m_rect, m_cPaint);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The base class result is returned unchanged, so whether this view consumes the touch is
		// left to the base view.
		boolean bResult = super.onTouchEvent(event);
		Log.d(TAG, "onTouchEvent() " + event.toString());
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			m_bActionDown = true;
			m_iDownX = getNearestX((int)event.getX());
			m_iDownY = getNearestY((int)event.getY());
			invalidate();
			break;
		// Both release and cancel clear the highlight. The stored press position is kept for
		// getClickOffsetX() and getClickOffsetY().
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			m_bActionDown = false;
			invalidate();
			break;
		}
		
		return bResult;
	}
	
	/**
	 * Get the x value nearest to the x passed in this would be the int multiples of m_iWidth
	 * @param x the x
	 * @return the nearest x
	 */
	protected int getNearestX(int x)
	{
		// With a width of 20, x = 57 gives 40. Integer division truncates toward zero, so x = -5
		// gives 0.
		return (x / m_iWidth) * m_iWidth;
	}
	
	/**
	 * Get the y value nearest to the y passed in this would be the int multiples of m_iHeight
	 * @param y the y
	 * @return the nearest y
	 */
	protected int getNearestY(int y)
	{
		return (y / m_iHeight) * m_iHeight;
	}
	
	/**
	 * Get the offset x 0,1,2,3,4,5.... would be the int multiples of x and m_iWidth
	 * @param x the x to get the offset for
	 * @return the offset
	 */
	protected int getOffsetX(int x)
	{
		// With a width of 20, x = 57 gives cell index 2.
		return (x / m_iWidth);
	}

	/**
	 * Get the offset y 0,1,2,3,4,5.... would be the int multiples of y and m_iHeight
	 * @param y the y to get the offset for
	 * @return the offset
	 */
	protected int getOffsetY(int y)
	{
		return (y / m_iHeight);
	}
	
	/**
	 * Get the offset x 0,1,2,3,4,5.... would be the int multiples of x and m_iWidth for the current view port
	 * @return the offset
	 */
	public int getOffsetX()
	{
		// Converts the horizontal scroll position into the index of the first visible column.
		return getOffsetX(getScrollX());
	}	
	/**
	 * Get the offset y 0,1,2,3,4,5.... would be the int multiples of y and m_iHeight for the current view port
	 * @return the offset
	 */
	public int getOffsetY()
	{
		return getOffsetY(getScrollY());
	}
	
	/**
	 * Return the x offset of the last click or long press (like the onCreateContextMenu() event)
	 * @return the x offset
	 */
	public int getClickOffsetX()
	{
		// m_iDownX is already snapped, so this is the exact column index of the last press.
		return getOffsetX(m_iDownX);
	}
	
	/**
	 * Return the y offset of the last click or long press (like the onCreateContextMenu() event)
	 * @return the y offset
	 */
	public int getClickOffsetY()
	{
		return getOffsetY(m_iDownY);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean bResult = super.dispatchTouchEvent(ev);
		Log.d(TAG,  "dispatchTouchEvent() returning " + bResult + " " + ev.toString());
		return bResult;
	}
	
	/**
	 * Set the full rectangle size.  This is usually the column width and row height minus any delimiters
	 * @param iWidth the full width 
	 * @param iHeight the full height
	 */
	public void setRectSize(int iWidth, int iHeight)
	{
		// No redraw is requested, so the new size applies from the next press. A zero value makes
		// the snapping methods throw.
		m_iWidth  = iWidth;
		m_iHeight = iHeight;
	}
}
