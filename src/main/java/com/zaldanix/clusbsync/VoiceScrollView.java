package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that stops intercepting drags which start on a chosen view, so that view keeps the
 * move events.
 */
public class VoiceScrollView extends ScrollView {
	public static final String TAG = "VoiceScrollView";
	
	protected View m_viewSupressScrollView = null;
	protected boolean m_bSupressMove = false;
	
	public VoiceScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VoiceScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VoiceScrollView(Context context) {
		super(context);
	}	
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        boolean bReturn = true; // Let the scroll view intercept unless a move is being supressed
        
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_UP:
        	// If the action is up, then stop supressing the scrolling
        	m_bSupressMove = false;
        	break;
        	
        case MotionEvent.ACTION_MOVE:
        	bReturn = true;
        	// We cannot handle the moving of this scroll view if the need to supress it is enabled
        	if (m_bSupressMove==true) {
        		bReturn = false;
        	}
        	break;
        	
        case MotionEvent.ACTION_DOWN:
        	m_bSupressMove = false;
        	if (m_viewSupressScrollView!=null) {
        		// If the user hit he scroll view, then we need to supress the scrolling
        		int y = (int)(ev.getY() + this.getScrollY());
        		int x = (int)(ev.getX() + this.getScrollX());
        		// All four edges count as inside.
        		if (m_viewSupressScrollView.getTop()<=y && m_viewSupressScrollView.getBottom()>=y && 
        			m_viewSupressScrollView.getLeft()<=x && m_viewSupressScrollView.getRight()>=x) {
        				m_bSupressMove = true;
        		}
        	}
        	bReturn = true; // We always want this to be true so that the instance variables above are initialized
        	break;
        }
        
        // super still runs for down and up so ScrollView records the touch start. A suppressed
        // move skips it and returns false.
        bReturn = bReturn ? super.onInterceptTouchEvent(ev) : bReturn;
		return bReturn;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bReturn = false;
		
        bReturn = super.onTouchEvent(event);
        return(bReturn);
	}	
	
	//--------------------------------------------------------------------------------------------------------------------------------------------------
	//* @param viewScrollSurpresser The view whose touches supress scrolling of the scroll view
	//--------------------------------------------------------------------------------------------------------------------------------------------------
	public void setSupressScroll(View viewScrollSurpresser) {
		// Passing null stops new suppressions from starting.
		m_viewSupressScrollView = viewScrollSurpresser;
	}
}
