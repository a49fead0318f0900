/*
 * Turns a horizontal scroll view into a pager whose resting positions lie m_iScrollMod pixels
 * apart, counted from m_iScrollModOffset. When that step is positive, flings and smooth scrolls
 * run on one shared Scroller. A Runnable posted about every 33 ms steps that Scroller, and
 * finished flings and drag releases are snapped through getModX(). Once the view rests on a snap
 * position whose index differs from the stored one, checkForModChange() stores it and tells the
 * OnScrollToModListener. Touch dispatch stops a running custom scroll on ACTION_DOWN, and while a
 * finger is down no index change is reported.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

public class EventWeekViewPager extends HorizontalScrollView {
	public    static final String TAG = "EventWeekViewPager";
	  
	/**
	 * Latest size from onSizeChanged(); both stay 0 until the first size pass.
	 */
	public int WIDTH  = 0;
	public int HEIGHT = 0;
  
	/**
	 * Pixel position of snap index 0; positions repeat every m_iScrollMod pixels, and an
	 * m_iScrollMod of 0 or less turns snapping off so the stock fling is used.
	 */
	protected int m_iScrollModOffset = 0;
	protected int m_iScrollMod = 0;
	/**
	 * Last index stored or reported; -1 until one has been set.
	 */
	protected int m_iScrollModIndex = -1;
	
	/**
	 * True from ACTION_DOWN to ACTION_UP; onScrollChanged() skips index checks meanwhile.
	 */
	protected boolean 						   m_bActionDown = false;
	protected OnScrollToModListener            m_cOnScrollToModListener = null;
	protected boolean                          m_bCustomFlinging = false;
	/**
	 * While false, the posted frame Runnable returns without rescheduling, so clearing it stops a
	 * custom scroll or fling at its next frame.
	 */
	protected boolean                          m_bCustomScrolling = false;
	protected long                             m_lCustomScrollDuration = 0;
	protected long                             m_lCustomScrollMillisecondsPerUpdate = 0;
	protected Runnable                	       m_customScrollRunnable = null;
	/**
	 * Wall-clock deadline in ms, set on ACTION_CANCEL during a custom fling; 0 means no deadline
	 * is pending.
	 */
	protected long                     	       m_lCustomScrollCancelingTime = 0;
	protected Scroller                         m_cScroller = null;
	/**
	 * Number of snap positions a fling rounds to when getModX() is asked to use the increment,
	 * counted from the index in m_iScrollModIncrementOffset.
	 */
	protected int                              m_iScrollModIncrement = 1;
	protected int                              m_iScrollModIncrementOffset = 0;
	/**
	 * Target of the initial scroll; onLayout() keeps scrolling here until onScrollChanged() sees
	 * this x and sets m_bInitializedX.
	 */
	protected int                              m_iInitialScrollX = 0;
	protected boolean                          m_bInitializedX = false;
	/**
	 * True lets a fling travel as far as its velocity carries it; false limits it to one increment
	 * from the stored index.
	 */
	protected boolean                          m_bAllowMultipleScrollIncrementsOnFling = true;
	
	/**
	 * Called with the new snap index each time the view settles on a different snap position.
	 */
	public static interface OnScrollToModListener {
		public void onScrollToMod(int index);
	}

	
	public EventWeekViewPager(Context context) {
		super(context);
		
		initializeView();
	}

	public EventWeekViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView();
	}
	
	public EventWeekViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeView();
	}
	
	/**
	 * Shared by all constructors; the one Scroller is reused by every custom scroll and fling.
	 */
	protected void initializeView() {
		setHorizontalFadingEdgeEnabled(false);
		
	    m_cScroller = new Scroller(getContext());
	}//initializeView()
	
	  @Override 
	  protected void onSizeChanged(int width, int height, int oldwidth, int oldheight)
	  {
	      super.onSizeChanged(width, height, oldwidth, oldheight);
	    
	      WIDTH  = width;
	      HEIGHT = height;
	  }//onSizeChanged()

	  public void setScrollMod(int iScrollMod) {
		  setScrollMod(iScrollMod, 0);
	  }//setScrollMod()

	  /**
	   * Both values are pixels; getModX() and getScrollModIndex() divide by iScrollMod, so it has
	   * to be positive before they are used.
	   */
	  public void setScrollMod(int iScrollMod, int iScrollModOffset) {
		  m_iScrollMod 	   	   = iScrollMod;
		  m_iScrollModOffset   = iScrollModOffset;
		  
		  Log.d(TAG, "ScrollMod: " + m_iScrollMod + ", ScrollModOffset: " + m_iScrollModOffset);
	  }//setScrollMod()

	  /**
	   * Rounds the current x to a snap position and steps back one more position if the viewport
	   * would still reach past the child's width. It then animates there over 100 ms. The scroll
	   * is posted, so it starts after the current callback returns rather than inside it.
	   */
	  public void scrollToNearestMod() {
		  if(m_iScrollMod <= 0)
			  return;
		  
		  int scrollX = getModX(getScrollX());
		  
		  if(getWidth() + scrollX > getMaxScrollX()) {
			  scrollX -= m_iScrollMod;
		  }
		  
		  if(scrollX != getScrollX()) {
			  Log.d(TAG, "scrollToNearestMod() - Scrolling to x = " + scrollX);
			  
			  final int x = scrollX;
			  post(new Runnable() {
		        public void run() {
		        	customScrollX(x);
		        }
			  });
		  } else
			  Log.d(TAG, "scrollToNearestMod() - Not scrolling, already at mod x = " + scrollX);
	  }//scrollToNearestMod()
	  
	  /**
	   * A jump stores the index before scrolling, so the onScrollChanged() it causes finds no
	   * change when that x maps back to the same index; a smooth scroll leaves the index to be set
	   * when the animation ends.
	   */
	  public void scrollToMod(int iModIndex, boolean bSmooth) {
		  if(m_iScrollMod <= 0)
			  return;
		  
		  int scrollX = getModX(getXFromIndex(iModIndex));
		  if (!bSmooth)
			  m_iScrollModIndex = iModIndex;
		  
		  if(bSmooth)
			  customScrollX(scrollX);
		  else
			  scrollTo(scrollX, getScrollY());
	  }//scrollToMod()
	  
	  /**
	   * With mod 100 and offset 0, index 2 gives getModX(200), which returns 199 after the
	   * one-pixel shift.
	   */
	  public int getXFromIndex(int iIndex) {
		  return getModX(iIndex*m_iScrollMod + m_iScrollModOffset);
	  }//getXFromIndex()
	  
	  protected int getModX(int iX) {
		  return getModX(iX, false);
	  }//getModX()

	  /**
	   * Rounds iX to the nearest snap position: with mod 100, offset 0 and a wide child, iX 160
	   * gives i = (160 + 50) / 100 = 2, so 200, then 199. With bUseIncrement, increment 3 and
	   * offset 0, i = 4 becomes ((4 + 1) / 3) * 3 = 3.
	   */
	  protected int getModX(int iX, boolean bUseIncrement) {
		  int iMaxScrollX = getMaxScrollX();
		  int iIncrement  = 1;
		  int iIncrementOffset = 0;
		  
		  if (bUseIncrement) {
			  iIncrement  = m_iScrollModIncrement;
			  iIncrementOffset = m_iScrollModIncrementOffset;
		  }
		  
		  // Keeps the viewport's right edge within the child's measured width; a max of 0 (no
		  // child) skips every right-edge check.
		  if(getWidth() + iX > iMaxScrollX && iMaxScrollX > 0)
			  iX = iMaxScrollX - getWidth();
		  
		  int i = (iX - m_iScrollModOffset + (m_iScrollMod/2)) / m_iScrollMod;
		  if (iIncrement > 1)
			  i = ((i - iIncrementOffset + iIncrement/2)/iIncrement) * iIncrement + iIncrementOffset;
		  int iModX = m_iScrollModOffset + i*m_iScrollMod;

		  // Rounding up can land one position past the right edge, so step back one position.
		  if(getWidth() + iModX > iMaxScrollX && iMaxScrollX > 0) {
			  iModX -= m_iScrollMod;
		  }

		  // Lower bound: never below a positive offset, and never below offset plus one step when
		  // the offset is negative.
		  if(m_iScrollModOffset > 0 && iModX < m_iScrollModOffset)
			  iModX = m_iScrollModOffset;
		  else if(m_iScrollModOffset < 0 && iModX < m_iScrollModOffset + m_iScrollMod)
			  iModX = m_iScrollModOffset + m_iScrollMod;
		  
		  // Positive positions are shifted back by one pixel
		  if (iModX > 0) {
			  iModX = iModX - 1;
		  }
				  
		  return iModX;
	  }//getModX()
	  
	  /**
	   * With snapping on, the stock fling is replaced entirely by customFlingX().
	   */
	  @Override
	  public void fling (int velocityX) { 
		  Log.d(TAG, "fling(" + velocityX + ")");
		  
		  if(m_iScrollMod <= 0)
			  super.fling(velocityX); 
		  else
			  customFlingX(velocityX);
	  }//fling()
	  
	  /**
	   * Inverse of getXFromIndex(): with mod 100 and offset 0, x = 199 gives 200 / 100 = 2.
	   */
	  protected int getScrollModIndex(int x) {
		  // One is added to x to make up for the one pixel shift in getModX()
		  return ((x + 1) - m_iScrollModOffset) / m_iScrollMod;			  
	  }//getScrollModIndex()
	  
	  @Override
	  protected void onScrollChanged(int l, int t, int oldl, int oldt) { 
		  super.onScrollChanged(l, t, oldl, oldt);
		  
		  // Reaching the initial x ends the forced scrolling in onLayout().
		  if (l == m_iInitialScrollX)
			  m_bInitializedX = true;
		  
		  if(m_iScrollMod > 0 && !m_bActionDown)
			  checkForModChange(l);
	  }//onScrollChanged()

	  @Override
	  public boolean dispatchTouchEvent(MotionEvent ev) {
		  boolean bResult = false;
		  switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		        case MotionEvent.ACTION_DOWN:
		        	m_bActionDown      = true;
		        	m_bCustomScrolling = false;
		        	m_bCustomFlinging  = false;
		        	// Within 500 ms of cancelling a fling, the down event goes straight to this
		        	// view's onTouchEvent() and its result is returned, bypassing
		        	// super.dispatchTouchEvent() and so the children.
		        	if (m_lCustomScrollCancelingTime != 0 && System.currentTimeMillis() < m_lCustomScrollCancelingTime) {
		        		m_lCustomScrollCancelingTime = 0;
		        		return onTouchEvent(ev);
		        	}
		            break;
		            
		        case MotionEvent.ACTION_UP:
		            m_bActionDown = false;
			           
		            // Runs before super.dispatchTouchEvent(), so isFlinging() reflects a fling
		            // started earlier, not one this release may start.
		            if(m_iScrollMod > 0 && !isFlinging() && getScrollX() != getModX(getScrollX())) {
		            	// Snap to the nearest mod position
		            	customScrollX(getModX(getScrollX()), 100);
		            }
		            
		            // Check for a mod change in case no scroll occurred
		            if(m_iScrollMod > 0)
		            	checkForModChange(getScrollX());
		            
		            break;
		            
		        case MotionEvent.ACTION_CANCEL:
			    	// Cancel our custom scrolls/flings; while a fling was running, the next
			    	// ACTION_DOWN within 500 ms is sent straight to onTouchEvent()
			    	if (m_bCustomFlinging)
			    		m_lCustomScrollCancelingTime = System.currentTimeMillis() + 500;
			    	
			    	m_bCustomScrolling = false;
		        	m_bCustomFlinging  = false;
		    	    break;
		            
		        default:
		        	break;
		  }
		  // Exceptions from the default dispatch are logged and the event is reported as not
		  // handled.
		  try{
			  bResult = super.dispatchTouchEvent(ev);
		  }catch (Exception e) {
			  Log.e(TAG, "dispatchTouchEvent()", e);
		  }
		  return bResult;
	  }//dispatchTouchEvent()

	  /**
	   * Uses the first child's measured width as the content width; 0 without a child.
	   */
	  protected int getMaxScrollX() {
	      View view = getChildAt(0);
	      if(view != null)
	    	  return view.getMeasuredWidth();
	    
		return 0;
	  }//getMaxScrollX()
	  
	  /**
	   * Does nothing while a custom scroll runs, because that scroll calls back here when it ends.
	   * At the right edge, an unaligned x triggers scrollToNearestMod(). Otherwise, an aligned x
	   * with a new index is stored and reported to the listener.
	   */
	  protected void checkForModChange(int x) {
		  int newModIndex = getScrollModIndex(x);

		  if(m_bCustomScrolling)
			  return;
		  
		  int maxScrollX = getMaxScrollX();
		  
		  if(getWidth() + x >= maxScrollX && x != getModX(x)) {
			  scrollToNearestMod();
		  } else if(x == getModX(x) && newModIndex != m_iScrollModIndex) {
			  Log.d(TAG, "ScrollModIndex changed to " + newModIndex);
			  
			  m_iScrollModIndex = newModIndex;
			  
			  if(m_cOnScrollToModListener != null)
				  m_cOnScrollToModListener.onScrollToMod(newModIndex);
		  }
	  }//checkForModChange()
	  
	  @Override
	  public void scrollTo(int x, int y) { 
	      super.scrollTo(x, y);
	  }//scrollTo()
	  
	  /**
	   * Default animation length is 100 ms.
	   */
	  public void customScrollX(int x) {
		  customScrollX(x, 100);
	  }//customScrollX()
	  
	  /**
	   * Starts a Scroller animation from the current x to x and steps it with a Runnable posted
	   * every 1000/30 = 33 ms (integer division). Each frame scrolls to the Scroller's current x,
	   * and the last frame lands on its final x.
	   */
	  public void customScrollX(int x, long lMilliseconds) {
		  Log.d(TAG, "customScrollX(" + x + ", " + lMilliseconds + ")");
	  
		  m_customScrollRunnable = new Runnable() {
		        public void run() {
		        	boolean bFinished = true;
		        	if(!m_bCustomScrolling)
		        		return;
		        	
			  	    bFinished = !m_cScroller.computeScrollOffset();
			  	    int scrollX = 0;
			  	    if(!bFinished) {
			  	      scrollX = m_cScroller.getCurrX();
			  	    } else
			  	      scrollX = m_cScroller.getFinalX();
			  	    
		  	        if(!bFinished) {
		  	        	scrollTo(scrollX, getScrollY()); 
		  	        	postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
		  	        } else {
		  	        	// Cleared before checkForModChange(), which returns early while a custom
		  	        	// scroll is flagged.
		  	        	m_bCustomScrolling = false;
		  	        	scrollTo(scrollX, getScrollY());
		  	        	checkForModChange(scrollX);
		  	        }
		        }
		  };
		  // Set before the first post; the Runnable returns at once when this is false, which is
		  // how ACTION_DOWN and ACTION_CANCEL stop it.
		  m_bCustomScrolling = true;

		  m_lCustomScrollDuration = lMilliseconds;
		  m_lCustomScrollMillisecondsPerUpdate = 1000/30;
		  m_cScroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), 0, (int)m_lCustomScrollDuration);
		  
		  postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
		  
		  Log.d(TAG, "Scrolling from " + getScrollX() + " to " + x);
	  }//customScrollX()
	  
	  /**
	   * Scales the velocity to 40%, e.g. 2000 becomes 800. The Scroller's fling bounds and end
	   * point are rounded to increment-aligned snap positions. When the fling ends, the Runnable
	   * snaps the end point again through getModX().
	   */
	  public void customFlingX(int velocityX) {
		  Log.d(TAG, "customFlingX(" + velocityX + ")");

		  final float DECELERATION_RATE = 0.4f;
		  
		  // Slow the fling down
		  velocityX = (int)(velocityX * DECELERATION_RATE);

		  m_customScrollRunnable = new Runnable() {
		        public void run() {
		        	boolean bFinished = true;
		        	if(!m_bCustomScrolling)
		        		return;
		        	
			  	    bFinished = !m_cScroller.computeScrollOffset();
			  	    int scrollX = 0;
			  	    if(!bFinished) {
			  	      scrollX = m_cScroller.getCurrX();
			  	    } else
			  	      scrollX = m_cScroller.getFinalX();
			  	    
		  	        if(!bFinished) {
		  	        	scrollTo(scrollX, getScrollY()); 
		  	        	postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
		  	        } else {
		  	        	Log.d(TAG, "Fling finished scrolling to x = " + scrollX + " (index: " + getScrollModIndex(scrollX) + ")");
		  	        	m_bCustomScrolling = false;
		  	        	m_bCustomFlinging  = false;
		  	        	// Final snap without the increment, so the resting x is a snap position
		  	        	// that checkForModChange() accepts as aligned.
		  	        	scrollX = getModX(scrollX);
		  	        	scrollTo(scrollX, getScrollY());
		  	        	checkForModChange(scrollX);
		  	        }
		        }
		  };

		  // The velocity chooses the distance, then the end point moves to the nearest
		  // increment-aligned position.
		  if (m_bAllowMultipleScrollIncrementsOnFling) {
			  m_cScroller.fling(getScrollX(), 0, velocityX, 0, 
					  			getModX(0, true),
					  			getModX(getMaxScrollX(), true), 0, 0);
			  m_cScroller.setFinalX(getModX(m_cScroller.getFinalX(), true));
			  Log.d(TAG, "ScrollModIndex: " + m_iScrollModIndex + " (" + (m_iScrollModIndex) + ")");
		  } else {
			  // Move exactly one scroll increment from the current index
			  int iIndexBeforeFling = m_iScrollModIndex;
			  m_cScroller.fling(getScrollX(), 0, velocityX, 0, 
		  			getModX(0, true),
		  			getModX(getMaxScrollX(), true), 0, 0);
			  // A zero velocity counts as backward here.
			  if (velocityX > 0) // Forward
				  m_cScroller.setFinalX(getModX(getXFromIndex(iIndexBeforeFling + m_iScrollModIncrement), true));
			  else  // Backward
				  m_cScroller.setFinalX(getModX(getXFromIndex(iIndexBeforeFling - m_iScrollModIncrement), true));
			  
			  Log.d(TAG, "ScrollModIndex: " + m_iScrollModIndex + " (" + (iIndexBeforeFling) + ")");
			  Log.d(TAG, "Capping at index: " + getScrollModIndex(m_cScroller.getFinalX()));
		  }
		  
		  // If rounding put the end point behind the start in the fling's direction, refling with
		  // the unscaled velocity (800 / 0.4 = 2000 for an original 2000; the compound assignment
		  // casts back to int) and round again.
		  if((m_cScroller.getFinalX() < getScrollX() && velocityX > 0) ||
		  	 (m_cScroller.getFinalX() > getScrollX() && velocityX < 0)) {
			  velocityX /= DECELERATION_RATE;
			  m_cScroller.fling(getScrollX(), 0, velocityX, 0, 
			  			getModX(0, true),
			  			getModX(getMaxScrollX(), true), 0, 0);
			  m_cScroller.setFinalX(getModX(m_cScroller.getFinalX(), true));

			  Log.d(TAG, "Correcting final x");
		  }
		  
		  // If the fling would still move against its direction with a scroll increment
		  // above 1, stay at the nearest mod position instead
		  if((m_cScroller.getFinalX() < getScrollX() && velocityX > 0 ||
		  	 m_cScroller.getFinalX() > getScrollX() && velocityX < 0) &&
			  	m_iScrollModIncrement > 1) {
			  m_cScroller.setFinalX(getModX(getScrollX()));
			  Log.d(TAG, "customFlingX() Fling would move backwards, adjusting to nearest positive increment");
		  }
		  
		  m_bCustomScrolling = true;
		  m_bCustomFlinging  = true;
		  m_lCustomScrollDuration = 1000;
		  m_lCustomScrollMillisecondsPerUpdate = 1000/30;

		  Log.d(TAG, "Flinging from " + getScrollX() + " to " + m_cScroller.getFinalX());
		  Log.d(TAG, "Flinging from index " + getScrollModIndex(getScrollX()) + " to " + getScrollModIndex(m_cScroller.getFinalX()));
		  
		  // The first frame runs about 33 ms later; an ACTION_DOWN before then clears the flags
		  // and the frame does nothing.
		  postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
	  }//customFlingX()
	  
	  /**
	   * Sets the initial scroll position from a page index.
	   * @param iIndex page index
	   */
	  public void setInitialIndex(int iIndex) {
		  setInitialScrollX(getXFromIndex(iIndex));
	  }//setInitialIndex()

	  @Override
	  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		  super.onLayout(changed, left, top, right, bottom);
		  
		  if (!m_bInitializedX)
			  scrollTo(m_iInitialScrollX, 0);
	  }//onLayout()
	   
	  /**
	   * Returns the stored index, not one computed from the current x; -1 until one is set.
	   */
	  public int getScrollModIndex() {
		  return m_iScrollModIndex;
	  }//getScrollModIndex()
	  
	  public boolean isFlinging() {
		  return m_bCustomFlinging;
	  }//isFlinging()

	  public boolean isScrolling() {
		  return m_bCustomScrolling;
	  }//isScrolling()

	  protected void setAllowMultipleScrollIncrementsOnFling(boolean bAllow) {
		  m_bAllowMultipleScrollIncrementsOnFling = bAllow;
	  }//setAllowMultipleScrollIncrementsOnFling()
	  
	  public void setInitialScrollX(int iX) {
		  m_iInitialScrollX = iX;
	  }//setInitialScrollX()

	  public void setOnScrollToModListener(OnScrollToModListener listener) {
		  m_cOnScrollToModListener = listener;
	  }//setOnScrollToModListener()

	  /**
	   * Used by getModX(x, true) during flings: with increment 7 and offset 0, fling targets land
	   * only on indexes 0, 7, 14 and so on.
	   */
	  public void setScrollModIncrement(int iScrollModIncrement, int iScrollModIncrementOffset) {
		  m_iScrollModIncrement       = iScrollModIncrement;
		  m_iScrollModIncrementOffset = iScrollModIncrementOffset;
	  }//setScrollModIncrement()
}//EventWeekViewPager{}
