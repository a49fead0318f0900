package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout that records its current size in WIDTH and HEIGHT and forwards size changes to
 * one listener.
 */
public class ClxLinearLayout extends LinearLayout
{
    //Constants
    public static final String TAG = "ClxLinearLayout";
    
	//Public Variables
	public int WIDTH = 0;
	public int HEIGHT = 0;

	//Protected Variables
    protected OnSizeChangedListener m_cOnSizeChangedListener = null;
    
	/**
	 * defStyle is not passed on; this calls the two-argument super constructor.
	 */
	public ClxLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
	}//End Constructor(Context, AttributeSet, int)

	public ClxLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}//End Constructor(Context, AttributeSet)

	public ClxLinearLayout(Context context)
	{
		super(context);
	}//Constructor(Context)

	/**
	 * WIDTH and HEIGHT are 0 until the first layout. They are updated before the listener is
	 * called.
	 */
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        WIDTH = w;
        HEIGHT = h;
        
        //Pass the event along if someone wants it
        if ( m_cOnSizeChangedListener != null )
            m_cOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
    }//End onSizeChanged(int, int, int, int)
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		return super.dispatchTouchEvent(ev);
	}//End dispatchTouchEvent(MotionEvent)

    /**
     * Notified when the size of the layout changes.
     *
     */
    public interface OnSizeChangedListener
    {
        public void onSizeChanged(int w, int h, int oldw, int oldh);
    }//End OnSizeChangedListener
    
    /**
     * Only one listener is kept. A later call replaces the earlier one.
     */
    public void setOnSizeChangedListener(OnSizeChangedListener cOnSizeChangedListener)
    {
        m_cOnSizeChangedListener = cOnSizeChangedListener;
    }//End setOnSizeChangedListener(OnSizeChangedListener)
	
}//End ClxLinearLayout
