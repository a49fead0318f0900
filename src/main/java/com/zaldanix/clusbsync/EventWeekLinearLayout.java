/*
 * Sits above a horizontal pager and a vertical scroll list and decides, for each gesture, which
 * axis a drag moves. dispatchTouchEvent feeds each event to a GestureDetector whose listener adds
 * up drag distance; once one axis passes the touch slop, the other axis is locked. After the lock,
 * move events reach the children with the locked coordinate held fixed. Flings go straight to the
 * child along the faster axis. On SDK 8 and above, a helper watches for pinch scaling, and while
 * it reports scaling the children get a cancel and no further events.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class EventWeekLinearLayout extends LinearLayout {
    public static final String TAG = "EventWeekLinearLayout";
    /**
     * The last size from onSizeChanged; both are 0 until the first layout.
     */
    public int WIDTH = 0;
    public int HEIGHT = 0;
    protected GestureDetector m_gestureDetector = null;
    protected EventWeekLinearLayoutGestureListener m_gestureListener = null;
    protected int THRESHOLD_X = 100;
    protected int THRESHOLD_Y = 100;
    /**
     * Both children are looked up by id on the first touch, so views with ids viewpager and
     * ScrollViewList must be inside this layout by then, and the first must be an
     * EventWeekViewPager.
     */
    protected EventWeekViewPager m_cViewX = null;
    protected View m_cViewY = null;
    protected boolean m_bActionDown = false;
    /**
     * The pointer position from ACTION_DOWN or from the last move before the axis locked; the
     * locked axis is pinned to this value.
     */
    protected float m_fLastX = 0;
    protected float m_fLastY = 0;
    protected EventWeekLinearLayout20Helper m_c20Helper = null;

    /**
     * Pinch callbacks that receive the scale factor and focus point; they are passed on to the
     * helper, which exists only on SDK 8 and above.
     */
    public static interface OnClxScaleListener {
        boolean onScale(float fScaleFactor, float fFocusX, float fFocusY);
        boolean onScaleBegin(float fScaleFactor, float fFocusX, float fFocusY);
        void onScaleEnd(float fScaleFactor, float fFocusX, float fFocusY);
    }

    /**
     * State shared between the detector callbacks and dispatchTouchEvent: which axes may still
     * move, whether the slop was passed, running distance totals, and whether a fling was sent to
     * either child. It is reset on every ACTION_DOWN.
     */
    protected static class EventWeekLinearLayoutGestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean m_bAllowX = true;
        public boolean m_bAllowY = true;
        public boolean m_bDragging = false;
        public boolean m_bScrolling = false;
        public boolean m_bFlingingX = false;
        public boolean m_bFlingingY = false;
        public float m_fDistanceX = 0;
        public float m_fDistanceY = 0;
    }

    public EventWeekLinearLayout(Context context) {
        super(context);
        initialize();
    }

    public EventWeekLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);

        // Get the threshold where scrolling is allowed
        THRESHOLD_X = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Both axes use the platform touch slop, which replaces the field defaults of 100.
        THRESHOLD_Y = THRESHOLD_X;
        Log.d(TAG, "THRESHOLD_X = " + THRESHOLD_X + ", THRESHOLD_Y = " + THRESHOLD_Y);

        // Initialize the gesture listener
        m_gestureListener = new EventWeekLinearLayoutGestureListener() {
            // Sends the final event e2 to the list when vertical speed is greater, and to the
            // pager otherwise, including on a tie. Returning true marks that event as consumed, so
            // dispatchTouchEvent does not also pass it through super.
            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
                // Fire up the corresponding view based on the abs difference in velocity
                if(Math.abs(velocityX) < Math.abs(velocityY)) {
                    m_cViewY.dispatchTouchEvent(e2);
                    m_bFlingingY = true;
                } else {
                    m_cViewX.dispatchTouchEvent(e2);
                    m_bFlingingX = true;
                }

                return true;
            }

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {
                // The first scroll callback only marks a drag; distances are added from the second
                // one on, until one total passes its threshold. With a slop of 16, horizontal
                // steps of 10 and 9 give 19 and lock the drag horizontally. X is checked first, so
                // it wins when both pass in the same call.
                if(!m_bDragging) m_bDragging = true;
                else if(m_bScrolling == false) {
                    m_fDistanceX = m_fDistanceX + Math.abs(distanceX);
                    m_fDistanceY = m_fDistanceY + Math.abs(distanceY);

                    if(m_fDistanceX > THRESHOLD_X) {
                        m_bScrolling = true;
                        m_bAllowY = false;
                        Log.d(TAG, "Scrolling Threshold reached for X");
                    } else if(m_fDistanceY > THRESHOLD_Y) {
                        m_bScrolling = true;
                        m_bAllowX = false;
                        Log.d(TAG, "Scrolling Threshold reached for Y");
                    }
                }
                // Returns false, so scrolling alone never marks an event as consumed.
                return false;
            }
        };
        m_gestureDetector = new GestureDetector(getContext(), m_gestureListener);

        // The helper is created only on SDK 8 and above, so each later helper call needs the same
        // check or a null test.
        if(App.GetSdkVersion() >= 8) {
            m_c20Helper = new EventWeekLinearLayout20Helper(getContext());
            m_c20Helper.initialize();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean bRet = false;
        boolean bConsumedByHelper = false;

        if(m_cViewX == null) m_cViewX = (EventWeekViewPager)findViewById(R.id.viewpager);
        if(m_cViewY == null) {
            m_cViewY = findViewById(R.id.ScrollViewList);
        }
        if(m_gestureDetector != null) bConsumedByHelper = m_gestureDetector.onTouchEvent(ev); // Give the fling gesturedetector first crack at it

        // Let the helper handle scale gestures when it is available
        if(m_c20Helper != null) {
            // Read before the event is fed in, so the switch into scaling can be detected.
            boolean bScaleWasStarted = m_c20Helper.getScaleGestureListenerMain_Scaling();
            m_c20Helper.onTouchEventScaleGestureDetectorMain(ev);
            if(m_c20Helper.getScaleGestureListenerMain_Scaling()) {
                bConsumedByHelper = true;

                // New scaling event has started, make a copy of the event with out history
                if(bScaleWasStarted == false) {
                    // On the first scaling event, both children get a cancel built from a copy
                    // without history, which drops any press or drag they were tracking.
                    MotionEvent ev2 = m_c20Helper.obtainNoHistory(ev);

                    ev2.setAction(MotionEvent.ACTION_CANCEL);
                    m_cViewX.dispatchTouchEvent(ev2);
                    m_cViewY.dispatchTouchEvent(ev2);
                }

                // While scaling, the event stops here and reaches neither the children nor the
                // axis logic.
                return bConsumedByHelper;
            }
        }

        switch(ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts unlocked, with both axes allowed and zero distance.
                m_gestureListener.m_bScrolling = false;
                m_gestureListener.m_bAllowX = true;
                m_gestureListener.m_bAllowY = true;
                m_gestureListener.m_fDistanceX = 0;
                m_gestureListener.m_fDistanceY = 0;
                m_gestureListener.m_bDragging = false;
                m_gestureListener.m_bFlingingX = false;
                m_gestureListener.m_bFlingingY = false;
                m_fLastX = ev.getX();
                m_fLastY = ev.getY();

                Log.d(TAG, "ACTION_DOWN, Fling = " + m_gestureListener.m_bFlingingX);

                break;

            case MotionEvent.ACTION_UP:
                // scrollToNearestMod is called only when no horizontal fling was sent to the pager
                // for this gesture; after such a fling, onFling already gave the pager the up
                // event.
                if(m_gestureListener.m_bFlingingX == false) m_cViewX.scrollToNearestMod();

                Log.d(TAG, "ACTION_UP, Fling = " + m_gestureListener.m_bFlingingX);
                break;

            case MotionEvent.ACTION_MOVE:
                // Once locked, a copy of the move is dispatched with the blocked coordinate
                // pinned: horizontal drags keep y at m_fLastY, and vertical drags keep x at
                // m_fLastX. The copy is recycled after dispatch, and the original counts as
                // consumed.
                if(m_gestureListener.m_bScrolling == true) {
                    MotionEvent movement = null;
                    if(App.GetSdkVersion() >= 8) movement = m_c20Helper.obtainNoHistory(ev);
                    else movement = MotionEvent.obtain(ev);

                    if(m_gestureListener.m_bAllowX) movement.setLocation(ev.getX(), m_fLastY);
                    if(m_gestureListener.m_bAllowY) movement.setLocation(m_fLastX, ev.getY());

                    super.dispatchTouchEvent(movement);
                    movement.recycle();
                    bConsumedByHelper = true;
                } else {
                    // Until the lock, the position keeps updating, so the pinned value is the last
                    // point before the lock.
                    m_fLastX = ev.getX();
                    m_fLastY = ev.getY();
                }
                break;
        }

        // If the Event was not consummed then call the parent
        if(bConsumedByHelper == false) bRet = super.dispatchTouchEvent(ev);
        else bRet = bConsumedByHelper;

        return bRet;
    }

    /**
     * Does nothing below SDK 8, where there is no helper.
     */
    public void setOnClxScaleListener(OnClxScaleListener listener) {
        if(App.GetSdkVersion() >= 8) {
            m_c20Helper.setOnClxScaleListener(listener);
        }
    }

    public EventWeekLinearLayoutGestureListener getGestureListener() {
        return m_gestureListener;
    }

    protected EventWeekLinearLayout20Helper getHelper() {
        return m_c20Helper;
    }

    /**
     * Stores the new size in WIDTH and HEIGHT for other code to read.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        WIDTH = w;
        HEIGHT = h;
    }
}
