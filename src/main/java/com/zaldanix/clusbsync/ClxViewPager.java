/*
 * A horizontal pager built on HorizontalScrollView. Each added view is wrapped in its own
 * LinearLayout, and the wrappers sit side by side in one horizontal LinearLayout that is the
 * scroll view's only child. Page offsets are multiples of the width recorded in onSizeChanged, and
 * onMeasure forces every wrapper to that width so that page i starts at x = i * WIDTH. Releasing a
 * touch, a fling or a smooth selection each run a Scroller animation stepped by posts every 33 ms.
 * When it ends, checkForModChange snaps to a page boundary or adopts the page in view as selected
 * and notifies the OnPageChangedListener.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;

public class ClxViewPager extends HorizontalScrollView
{
    public static final String TAG = "ClxViewPager";
    /**
     * Page wrappers in page order, kept parallel to the children of m_cLayoutMain, so index i here
     * is child i there.
     */
    protected ArrayList<LinearLayout> m_arrayViews = new ArrayList<LinearLayout>();
    protected LinearLayout m_cLayoutMain = null;
    /**
     * Index of the selected page, -1 until the first page is added, at which point addPageView
     * selects page 0.
     */
    protected int          m_iSelectedIndex = -1;
    
    protected OnPageChangedListener m_cOnPageChangedListener = null;
    
    /**
     * Page width in pixels from the latest onSizeChanged. While it is 0, every page offset
     * computes to 0 and index lookups log and return 0.
     */
    protected int WIDTH   = 0;
    protected int HEIGHT  = 0;
 
    /**
     * Set by the first onDraw. Until then, inserting before the selected page only bumps the index
     * and does not scroll.
     */
    protected boolean m_bDrawable = false;
    
    protected PageInflater m_cPageInflater = null;
    
    /**
     * Scroll x of the last selected page, used by scrollToNearestView to tell which way the user
     * dragged.
     */
    protected int m_iStartScrollX = 0;
    
    protected boolean m_bCustomFlinging = false;
    /**
     * True while either custom animation runs. Touch down or cancel clears it, and the posted
     * runnable then returns on its next tick without scrolling.
     */
    protected boolean m_bCustomScrolling = false;
    protected long    m_lCustomScrollDuration = 0;
    protected long    m_lCustomScrollMillisecondsPerUpdate = 0;
    protected Runnable m_customScrollRunnable = null;
    protected long    m_lCustomScrollCancelingTime = 0;
    protected Scroller m_cScroller = null;
    
    protected boolean m_bActionDown = false;
    
    protected OnSizeChangedListener m_cOnSizeChangedListener = null;
    /**
     * Deferred scrollTo for non-smooth selection. Its coordinates are written and read under a
     * lock on the runnable itself, so each run sees a matching pair.
     */
    protected Runnable              m_cRunnableScrollTo = null;
    protected int                   m_iRunnableScrollToX = 0;
    protected int                   m_iRunnableScrollToY = 0;
    
    protected int m_iInitialIndex = 0;
    /**
     * Becomes true the first time a scroll lands inside the page at m_iInitialIndex.
     */
    protected boolean m_bInitializedIndex = false;
    
    /**
     * Page to jump to on the next layout after a page was inserted at or before the selected one.
     * A value of 0 means nothing is pending, and onScrollChanged resets it once that page is
     * reached.
     */
    protected int     m_iAddPageScrollIndex = 0;
    
    public ClxViewPager(Context context) 
    {
        super(context);
        
        initializeView();
    }
    
    public ClxViewPager(Context context, AttributeSet attrs) 
    {
        super(context, attrs);

        initializeView();
    }

    /**
     * Shared by both constructors: turns off fading edges, makes sure the horizontal container
     * exists, and creates the Scroller and the deferred scroll runnable that runnableScrollTo
     * posts.
     */
    protected void initializeView()
    {
        setHorizontalFadingEdgeEnabled(false);

        initializeMainView();
        m_cScroller = new Scroller(getContext());
    
        m_cRunnableScrollTo = new Runnable()
        {
            @Override
            public void run() 
            {
                synchronized (m_cRunnableScrollTo)
                {
                    scrollTo(m_iRunnableScrollToX, m_iRunnableScrollToY);
                    m_iRunnableScrollToX = 0;
                    m_iRunnableScrollToY = 0;
                }
            }
        };
    }
    
    public void  addPageView(View view)
    {
        addPageView(view,-1);
    }
    
    public void  addPageView(View view, int iPosition)
    {
        addPageView(view,iPosition,true);
    }
    
    /**
     * Wraps view, or nothing when view is null, in a new LinearLayout and inserts it at iPosition,
     * or appends it when iPosition is out of range. Example: with pages 0 to 2 and page 2
     * selected, inserting at 1 sets m_iAddPageScrollIndex to 3 and the selection to 3, so the same
     * content stays selected.
     */
    public void  addPageView(View view, int iPosition, boolean bAllowScroll)
    {
        LinearLayout cLayout = new LinearLayout(this.getContext());
        int          iWidth  = WIDTH;
        
        Log.d(TAG,"addPageView()");
        
        if (null == m_cLayoutMain)
            initializeMainView();
        
        if (null != view)
            cLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        if (iPosition >= 0 && iPosition < m_arrayViews.size())
        {
            m_arrayViews.add(iPosition, cLayout);
        }
        else
        {
            m_arrayViews.add(cLayout);
            // Normalized to -1 so the later branches treat the page as appended.
            iPosition = -1;
        }

        // Before the size is known the wrapper gets WRAP_CONTENT; onMeasure later overwrites the
        // width with the measured one.
        if (iWidth <= 0)
        	iWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        
        if (iPosition >= 0)
        {
            // An insertion at or before the selected page shifts it right by one. The new index is
            // recorded so onLayout can scroll there once the container has been laid out with the
            // extra page.
            if (m_iSelectedIndex >= iPosition)
                m_iAddPageScrollIndex = m_iSelectedIndex+1;
        }
        
        if (iPosition >= 0)
        	m_cLayoutMain.addView(cLayout, iPosition, new LinearLayout.LayoutParams(iWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        else
        	m_cLayoutMain.addView(cLayout, new LinearLayout.LayoutParams(iWidth, LinearLayout.LayoutParams.MATCH_PARENT));

        if (m_iSelectedIndex < 0)
        {
            // The first page added becomes selected. Its offset is 0, so no scroll happens when
            // the view is already at x 0, but the listener still fires because the index changes
            // from -1 to 0.
            selectPageView(0);
        }
        else
        {
            if (iPosition >= 0 && m_iSelectedIndex >= iPosition)
            {
                m_iSelectedIndex++;
                
                // Immediate, non-smooth scroll to keep the same content in view, done only after
                // the first draw and when the caller allows it.
                if (m_bDrawable && bAllowScroll)
                    selectPageView(m_iSelectedIndex,false);
            }
        }
    }
    
    /**
     * Returns the view held by the wrapper at iIndex. It returns null when the index is out of
     * range or when the page was added empty and its wrapper has no child.
     */
    public View  getPageView(int iIndex)
    {
        View cBaseView = null;

        if (iIndex < m_arrayViews.size() && iIndex >= 0)
        {
            LinearLayout cLayout =  m_arrayViews.get(iIndex);
        
            cBaseView =  cLayout.getChildAt(0);
        }
        
        return cBaseView;
    }
    
    public int   getPageViewCount()
    {
        return m_arrayViews.size();
    }
    
    public View  getSelectedPageView()
    {
        return getPageView(getSelectedPageViewIndex());
    }
    
    public void  scrollToPageView(int iIndex)
    {
        scrollTo(getXFromIndex(iIndex), getScrollY());
    }
    
    public void  selectPageView(int iIndex)
    {
        selectPageView(iIndex,true);
    }

    /**
     * Stores the index and its offset, then either animates there over 1000 ms or posts an
     * immediate scrollTo. The index is not range-checked, and the listener fires only when the
     * index actually changed.
     */
    public void  selectPageView(int iIndex, boolean bSmooth)
    {
        int iOldSelectedIndex = m_iSelectedIndex;
        int iX = 0;

        Log.d(TAG,"selectPageView(" + iIndex + " of " + getPageViewCount() + ")");
        
    	m_iSelectedIndex = iIndex;
    	
    	iX = getXFromIndex(iIndex);
    	m_iStartScrollX = iX;

    	if (iX != getScrollX())
        {
            Log.d(TAG,"Scrolling to page (x = " + iX + ") (smooth = " + bSmooth + ")");
            
            if (bSmooth)
                customScrollX(iX, 1000);
            else
                runnableScrollTo(iX,getScrollY());
        }
        else
        {
            Log.d(TAG,"Page already in view, not scrolling");
        }
        
        if (null != m_cOnPageChangedListener && m_iSelectedIndex != iOldSelectedIndex)
            m_cOnPageChangedListener.onPageChanged(iIndex);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // The page width follows the pager's own width, so one page fills the view.
        WIDTH  = w;
        HEIGHT = h;
 
        if (null != m_cOnSizeChangedListener)
            m_cOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        // Gives every wrapper the spec's full width before the scroll view measures its child,
        // which keeps page i at x = i * width. This step is skipped when the spec size is 0.
        int iWidth = MeasureSpec.getSize(widthMeasureSpec);
        
        if (iWidth > 0)
        {
            Iterator<LinearLayout> iterator = m_arrayViews.iterator();
            
            while (iterator.hasNext())
            {
                iterator.next().getLayoutParams().width = iWidth;
            }
        }
        
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean bResult = super.onTouchEvent(ev);
        ev.getAction();

        return bResult;
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) 
    {
        int action = ev.getAction();
        
        // Mask to get just the event value
        int actionMasked = action & MotionEvent.ACTION_MASK;
        
        switch (actionMasked)
        {
            case MotionEvent.ACTION_DOWN:
            {
                // A new touch takes over from any running animation.
                m_bActionDown = true;
                m_bCustomScrolling = false;
                m_bCustomFlinging  = false;
                break;
            }
            
            case MotionEvent.ACTION_CANCEL:
            {
                m_bCustomScrolling = false;
                m_bCustomFlinging = false;
                break;
            }
            
            case MotionEvent.ACTION_UP:
            {
                m_bActionDown = false;
                
                // On release, when no fling is running and the view rests between pages, animate
                // to the boundary picked by getModX. checkForModChange then returns early while
                // that animation runs, and the animation's last tick calls it again.
                if (!isFlinging() && getScrollX() != getModX(getScrollX()))
                {
                    customScrollX(getModX(getScrollX()), 1000);
                }
                
                checkForModChange(getScrollX());
                break;
            }
        }

        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Picks a page with a bias toward the drag direction. It shifts x a quarter page away from
     * m_iStartScrollX, then rounds to the nearest page. Example: with WIDTH 400, a start of 0 and
     * scroll x 120, 120+100 = 220, +200 = 420, and 420/400 = 1, so page 1 is chosen before the
     * halfway point.
     */
    protected void scrollToNearestView()
    {
        if (WIDTH == 0)
        {
            Log.d(TAG,"scrollToNearestView() failed, width not set");
            return;
        }
        
        int iX        = getScrollX();
        int iOffset   = 0;
  
        if (iX < m_iStartScrollX)
            iX -= WIDTH/4;
        else
            iX += WIDTH/4;
        
        iOffset = iX+WIDTH/2;
        
        selectPageView(iOffset/WIDTH);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        if (!m_bDrawable)
            m_bDrawable = true;
        
        super.onDraw(canvas);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) 
    {
        super.onScrollChanged(l, t, oldl, oldt);
 
        // Both checks use the page containing the left edge, found by truncation.
        if (getScrollModIndex(l) == m_iInitialIndex)
            m_bInitializedIndex = true;
        
        if (getScrollModIndex(l) == m_iAddPageScrollIndex)
            m_iAddPageScrollIndex = 0;
    }
    
    /**
     * Stores the inflater and pads the list with empty pages until it holds iCount. A list that is
     * already larger is left as is.
     */
    public void setPageInflater(PageInflater cInflater, int iCount)
    {
        m_cPageInflater = cInflater;

        while (m_arrayViews.size() < iCount)
        {
            addPageView(null);
        }
    }
    
    /**
     * Measured width of the container holding every page, or 0 before it exists.
     */
    protected int getMaxScrollX()
    {
        View cViewContainer = getChildAt(0);
        int  iWidth = 0;
         
        if (null != cViewContainer)
            iWidth =  cViewContainer.getMeasuredWidth();
        
        return iWidth;
    }
    
    /**
     * Snaps x to a page boundary within the content. It clamps so the viewport does not pass the
     * content end, rounds to the nearest multiple of WIDTH, and steps back a page if rounding went
     * past the end. Example: with WIDTH 400, content 1200 and x 650, (650+200)/400 = 2 gives 800,
     * and 800+400 is not over 1200, so 800. WIDTH must be nonzero because it divides by it.
     */
    protected int getModX(int iX)
    {
        int iWidth          = getMaxScrollX();
        int iPageWidth      = WIDTH;
        
        if (iX + getWidth() > iWidth)
            iX = iWidth - getWidth();
        
        iX = ((iX+iPageWidth/2)/iPageWidth)*iPageWidth;

        if (iX + getWidth() > iWidth)
            iX -= iPageWidth;
        
        return iX;
    }
    
    protected int getScrollModIndex(int iX)
    {
        int iPageWidth = WIDTH;

        if (0 == iPageWidth)
        {
            Log.d(TAG,"getScrollModIndex() failed, width not set");
            return 0;
        }
        
        // Integer division truncates, so for example 799/400 gives page 1.
        return iX/iPageWidth;
    }
    
    /**
     * Settles the selection after a scroll ends and does nothing while an animation runs. When the
     * viewport touches the content end off a boundary, it picks a page through
     * scrollToNearestView. When x sits exactly on another page's boundary, it adopts that page and
     * notifies without scrolling.
     */
    protected void checkForModChange(int iX)
    {
        int iScrollModIndex = getScrollModIndex(iX);
        
        if (m_bCustomScrolling)
            return;
        
        Log.d(TAG,"checkForModChange() x = " + iX + ", getModX() = " + getModX(iX) + 
                  ", m_iScrollModIndex = " + iScrollModIndex + ", iScrollModIndex = " + getScrollModIndex(iX));
        
        int iMaxScroll      = getMaxScrollX();
        
        if (iX + getWidth() >= iMaxScroll && iX != getModX(iX))
        {
            scrollToNearestView();
        }
        else if (iX == getModX(iX) && m_iSelectedIndex != iScrollModIndex)
        {
            Log.d(TAG,"ScrollModIndex changed to " + iScrollModIndex);
            m_iSelectedIndex = iScrollModIndex;

            if (null != m_cOnPageChangedListener)
                m_cOnPageChangedListener.onPageChanged(m_iSelectedIndex);
        }
    }
        
    public void customScrollX(int iX)
    {
        customScrollX(iX,100);
    }

    /**
     * Animates scroll x to iX over lDuration with the Scroller, advancing one step per 33 ms post.
     * Each call replaces m_customScrollRunnable, and every tick reposts whatever that field holds.
     */
    public void customScrollX(int iX, long lDuration)
    {
        Log.d(TAG,"customScrollX(" + iX + ", " + lDuration + ")");
        
        m_customScrollRunnable = new Runnable()
        {
          public void run()
          {
                if (!m_bCustomScrolling)
                    return;

                // computeScrollOffset returns false once the animation is done. The view then
                // moves to the final x, and the flag is cleared first so checkForModChange does
                // not ignore the call.
                boolean bFinished = !m_cScroller.computeScrollOffset();
                int     iX = 0;
                
                if (!bFinished)
                    iX = m_cScroller.getCurrX();
                else
                    iX = m_cScroller.getFinalX();
                
                if (!bFinished)
                {
                    scrollTo(iX,getScrollY());
                    postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
                }
                else
                {
                    m_bCustomScrolling = false;
                    scrollTo(iX,getScrollY());
                    checkForModChange(iX);
                }
          }
        };

        m_bCustomScrolling = true;
        m_lCustomScrollDuration = lDuration;
        m_lCustomScrollMillisecondsPerUpdate = 33;

        m_cScroller.startScroll(getScrollX(), getScrollY(), iX - getScrollX(), 0, (int)m_lCustomScrollDuration);
        
        postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
        
        Log.d(TAG,"Scrolling from " + getScrollX() + " to " + iX);
        Log.d(TAG,"WIDTH = " + WIDTH + ", Index = " + m_iSelectedIndex);
    }
    
    /**
     * Flings with the Scroller between the first and last page boundaries. It then moves the end
     * point to the nearest boundary so the motion stops on a page.
     */
    public void customFlingX(int iVelocity)
    {
        Log.d(TAG,"customFlingX(" + iVelocity + ")");

        m_customScrollRunnable = new Runnable()
        {
          public void run()
          {
                if (!m_bCustomScrolling)
                    return;

                boolean bFinished = !m_cScroller.computeScrollOffset();
                int     iX = 0;
                
                if (!bFinished)
                    iX = m_cScroller.getCurrX();
                else
                    iX = m_cScroller.getFinalX();
                
                if (!bFinished)
                {
                    scrollTo(iX,getScrollY());
                    postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
                }
                else
                {
                    m_bCustomScrolling = false;
                    m_bCustomFlinging  = false;
                    scrollTo(iX,getScrollY());
                    checkForModChange(iX);
                }
          }
        };

        m_bCustomScrolling = true;
        m_bCustomFlinging  = true;
        m_lCustomScrollDuration = 1000;
        m_lCustomScrollMillisecondsPerUpdate = 33;

        m_cScroller.fling(getScrollX(), 0, iVelocity,0,getModX(0),getModX(getMaxScrollX()),0,0);
        m_cScroller.setFinalX(getModX(m_cScroller.getFinalX()));

        postDelayed(m_customScrollRunnable, m_lCustomScrollMillisecondsPerUpdate);
        
        Log.d(TAG,"Flinging from " + getScrollX() + " to " + m_cScroller.getFinalX());
    }
    
    @Override
    public void fling(int iVelocity)
    {
        Log.d(TAG,"fling(" + iVelocity + ")");
        
        customFlingX(iVelocity);
    }

    protected void runnableScrollTo(int iX, int iY)
    {
        synchronized (m_cRunnableScrollTo)
        {
            m_iRunnableScrollToX = iX;
            m_iRunnableScrollToY = iY;
            // Dropping an earlier pending post means only the latest coordinates are applied.
            this.removeCallbacks(m_cRunnableScrollTo);
            this.post(m_cRunnableScrollTo);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        super.onLayout(changed, l, t, r, b);

        // Once the layout includes the inserted page, jump to the shifted selection. This repeats
        // on each layout until onScrollChanged clears the pending index.
        if (m_iAddPageScrollIndex > 0)
        {
            scrollTo(getXFromIndex(m_iAddPageScrollIndex), 0);
        }
    }
    
    @Override
    public void scrollTo(int x, int y)
    {
        super.scrollTo(x,y);
    }
    
    /**
     * Empties the list and the container and resets the selection and the pending jump to 0.
     */
    public void clearViews()
    {
        m_arrayViews.clear();
        
        if (null != m_cLayoutMain)
            m_cLayoutMain.removeAllViews();
        
        m_iSelectedIndex     = 0;
        m_iAddPageScrollIndex = 0;
    }
    
    /**
     * Reuses a sole existing LinearLayout child as the container, otherwise creates a horizontal
     * one filling the view. Returns at once when the container already exists, so repeated calls
     * do nothing.
     */
    protected void initializeMainView()
    {
        if (null != m_cLayoutMain)
            return;
        
        if (getChildCount() == 1 && getChildAt(0) instanceof LinearLayout)
            m_cLayoutMain = (LinearLayout)getChildAt(0);
            
        if (null == m_cLayoutMain)
        {
            m_cLayoutMain = new LinearLayout(getContext());
            m_cLayoutMain.setOrientation(LinearLayout.HORIZONTAL);
            addView(m_cLayoutMain,new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }
    
    public int   getSelectedPageViewIndex()
    {
        return m_iSelectedIndex;
    }
    
    protected int   getXFromIndex(int iIndex)
    {
        // Example: index 3 with WIDTH 400 gives x 1200.
        return iIndex*WIDTH;
    }

    public boolean isFlinging()
    {
        return m_bCustomFlinging;
    }
    
    public boolean isScrolling()
    {
        return m_bCustomScrolling;
    }
    
    public void  setInitialIndex(int iIndex)
    {
        m_iInitialIndex = iIndex;
    }
    
    public static interface PageInflater 
    {
        public View inflate(int iIndex);
    }

    public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener)
    {
        m_cOnPageChangedListener = onPageChangedListener;
    }

    public static interface OnPageChangedListener
    {
        void onPageChanged(int index);
    }
    
    public static interface OnSizeChangedListener
    {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener cOnSizeChangedListener)
    {
        m_cOnSizeChangedListener = cOnSizeChangedListener;
    }
    
}
