/*
 * A ScrollView that can be paired with another so both move together. setLinkedScrollView links
 * two views in both directions. The view marked primary takes touches and copies each of its
 * scroll changes onto its partner, while a linked non-primary view swallows its own touches. On
 * touch down and up the primary halts its partner's fling and snaps it to the primary's position.
 * The gesture listener built in initialize flings or drags both views by equal amounts.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ClxScrollView extends ScrollView
{
	public static final String TAG = "ClxScrollView"; 

	protected ClxScrollView			m_cScrollViewLinked 			= null;
	protected int					m_iLastFlingVelocityY			= 0;
	protected MotionEvent			m_cLastTouchEvent				= null;
	protected MotionEvent			m_cLastInterceptTouchEvent		= null;
	protected boolean				m_bBounceNextEvent				= true;
	
	protected ClxScrollView			m_cFlingSource					= null;
	
	// When true and linked, the linked view is scrolled to match this one whenever
	// this one changes scroll positions
	protected boolean				m_bPrimaryLinked				= false;
	
	// Boolean indicating whether an action down event was sent without an action up, in order to
	// make sure both views drift to a stop
	protected boolean				m_bActionDown					= false;
	
	protected int					m_iDragStartY					= 0;
	protected int					m_iDragStartScrollY				= 0;
	protected boolean				m_bFlung						= false;
	protected GestureDetector		m_gestureDetector				= null;
	protected ClxScrollViewGestureDetector m_gestureListener		= null;
	protected ScrollChangedListener	m_cOnScrollChangedListener		= null;
	
	public ClxScrollView(Context context, AttributeSet attrs, int defStyle) 
	{
        super(context, attrs, defStyle);
        
        initialize();
    }

    public ClxScrollView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        initialize();
    }

    public ClxScrollView(Context context) 
    {
        super(context);
        
        initialize();
    }

    @Override
    public void scrollTo(int x, int y)
    {
    	super.scrollTo(x, y);
    }
    
    public void setLinkedScrollView(ClxScrollView cScrollViewLinked)
    {
    	// The equality check ends the mutual recursion: A.setLinkedScrollView(B) stores B and
    	// calls B.setLinkedScrollView(A), which calls back into A, finds B already stored and
    	// stops.
    	if (cScrollViewLinked != m_cScrollViewLinked)
    	{
    		// Unlinking clears this side before telling the partner, so the partner's call back
    		// here finds null already stored and returns.
    		if (cScrollViewLinked == null && m_cScrollViewLinked != null)
    		{
    			ClxScrollView cScrollViewLinkedSave = m_cScrollViewLinked;
    			
    			m_cScrollViewLinked = null;
    			
    			cScrollViewLinkedSave.setLinkedScrollView(null);
    		}
    		else
    		{
    			m_cScrollViewLinked = cScrollViewLinked;
    			
    			if (cScrollViewLinked != null)
    				m_cScrollViewLinked.setLinkedScrollView(this);
    		}
    	}
    }
    
   	@Override
   	protected void onScrollChanged(int iLeft, int iTop, int iOldLeft, int iOldTop) 
   	{
   		super.onScrollChanged(iLeft, iTop, iOldLeft, iOldTop);
   		
      	// Only the primary pushes positions; its partner is not primary, so the partner's own
      	// onScrollChanged does not push back and no loop forms.
      	if (m_cScrollViewLinked != null && m_bPrimaryLinked)
      		m_cScrollViewLinked.scrollTo(iLeft, iTop);
      	
      	if (m_cOnScrollChangedListener != null)
      		m_cOnScrollChangedListener.onScrollChanged(this, getScrollX(), getScrollY());
    }
   	
   	@Override
   	public boolean onTouchEvent(MotionEvent ev) 
   	{
        // A linked view that is not primary reports every touch as handled without passing it to
        // ScrollView, so it moves only when its partner drives it.
        if (m_cScrollViewLinked != null && !m_bPrimaryLinked)
        	return true;
        
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
        	// A zero-velocity fling replaces any fling running on the partner, and scrollTo aligns
        	// the partner with this view before the new gesture starts.
        	if (m_cScrollViewLinked != null)
        	{
        		m_cScrollViewLinked.fling(0);
        		m_cScrollViewLinked.scrollTo(getScrollX(), getScrollY());
        	}
        	
        	m_bActionDown 				= true;
        	break;
        	
        case MotionEvent.ACTION_POINTER_DOWN:
        	break;
        	
        case MotionEvent.ACTION_MOVE:
        	break;
        	
        case MotionEvent.ACTION_UP:
       		if (m_gestureListener != null)
        		m_gestureListener.m_bDragging = false;
        	
        	// Acts only when this view saw the matching ACTION_DOWN, and clears the flag so the
        	// partner is stopped and realigned once per gesture.
        	if (m_bActionDown)
        	{
        		m_bActionDown = false;
        		
        		if (m_cScrollViewLinked != null)
        		{
        			m_cScrollViewLinked.fling(0);
        			m_cScrollViewLinked.scrollTo(getScrollX(), getScrollY());
        		}
        	}
        	
        	m_bFlung = false;
        	break;
        	
        case MotionEvent.ACTION_POINTER_UP:
        	break;
        	
        default:
        	break;
        }
        	
        return super.onTouchEvent(ev);
   	}
   	
    protected void initialize()
    {
    	// Create a GestureListener
    	m_gestureListener = new ClxScrollViewGestureDetector()
    	{
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
            {
                super.onFling(e1, e2, velocityX, velocityY);
                
           		// Negated because a downward swipe reports positive velocityY while
           		// ScrollView.fling needs a negative velocity to move toward the top; velocityY
           		// 1200 becomes fling(-1200) on both views.
           		int iVelocity = (int)(velocityY * -1);
           		
           		ClxScrollView.this.fling(iVelocity);
                
                if (m_cScrollViewLinked != null)
                	m_cScrollViewLinked.fling(iVelocity);
                
                m_bFlung = true;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
            {
                super.onScroll(e1, e2, distanceX, distanceY);
                
                // The first scroll callback of a drag only sets m_bDragging and returns false, so
                // its distance is not applied.
                if (!m_bDragging)
                {
                	m_bDragging = true;
                	return false;
                }
        		
        		// distanceY is the finger travel since the previous callback; from scrollY 300
        		// with distanceY 12.7 the target is (int)312.7 = 312, and the partner gets the
        		// same target.
        		int iScrollY = (int)(getScrollY() + distanceY);
        		int iScrollX = (int)(getScrollX() + distanceX);
        		
       			ClxScrollView.this.scrollTo(iScrollX, iScrollY);
        		
       			if (m_cScrollViewLinked != null)
       				m_cScrollViewLinked.scrollTo(iScrollX, iScrollY);
       			
       			return true;
            }
    	};
    	
    	
    	m_gestureDetector = new GestureDetector(getContext(), m_gestureListener);
    }
    
	protected class ClxScrollViewGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		public boolean m_bDragging = false;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent cEvent) 
	{
        return super.dispatchTouchEvent(cEvent);
	}

	public void bounce(boolean bBounce)
	{
		m_bBounceNextEvent = bBounce;
	}
	
	public boolean isBounce()
	{
		return m_bBounceNextEvent;
	}
	
	protected interface ScrollChangedListener
	{
		public void onScrollChanged(View cView, int iX, int iY);
	}
	
	public void setOnScrollChangedListener(ScrollChangedListener cListener)
	{
		m_cOnScrollChangedListener = cListener;
	}

	/**
	 * With both views of a pair left non-primary, each one consumes its touches without scrolling,
	 * so one side must be set true.
	 */
	public void setPrimaryLinked(boolean bPrimaryLinked)
	{
		m_bPrimaryLinked = bPrimaryLinked;
	}
}
