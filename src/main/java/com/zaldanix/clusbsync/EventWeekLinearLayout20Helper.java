/*
 * Tracks the positions of the first two pointers of each touch event and feeds the events to a
 * ScaleGestureDetector. The detector's listener forwards pinch begin, progress and end to an
 * optional OnClxScaleListener, together with the horizontal and vertical distance between the
 * pointers. initialize() must run before onTouchEventScaleGestureDetectorMain or
 * getScaleGestureListenerMain_Scaling, because it creates both the listener and the detector. The
 * touch handler stores the pointer coordinates before passing the event on, so the callbacks,
 * which the detector fires inside that call, read the current event's positions.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class EventWeekLinearLayout20Helper {
    public static final String TAG = "EventWeekLinearLayout20Helper";

    // Members
    protected Context                    m_cContext = null;
    protected ScaleGestureDetector       m_scaleGestureDetectorMain = null;
    protected EventWeekScaleGestureListener   m_scaleGestureListenerMain = null;

    protected EventWeekLinearLayout.OnClxScaleListener    m_onClxScaleListener = null;

    /**
     * Coordinates of pointers 0 and 1 from the latest event that had at least two pointers;
     * one-finger events leave them unchanged.
     */
    protected float m_fLastX0 = 0;
    protected float m_fLastY0 = 0;
    protected float m_fLastX1 = 0;
    protected float m_fLastY1 = 0;

    /**
     * Snapshot of the last pointer positions, copied when a pinch begins and used again in the end
     * report.
     */
    protected float m_fStartX0 = 0;
    protected float m_fStartY0 = 0;
    protected float m_fStartX1 = 0;
    protected float m_fStartY1 = 0;

    public EventWeekLinearLayout20Helper(Context context) {
        m_cContext = context;
    }

    /**
     * Initialize any helper values, listeners, etc
     */
    public void initialize() {
        m_scaleGestureListenerMain = new EventWeekScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                boolean bHandled = false;
                if (m_onClxScaleListener != null) {
                    // The distances passed on are the absolute differences between pointer 0 and
                    // pointer 1 in the latest event.
                    bHandled = m_onClxScaleListener.onScale(detector.getScaleFactor(), Math.abs(m_fLastX0 - m_fLastX1), Math.abs(m_fLastY0 - m_fLastY1));
                }
                return bHandled;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                Log.d(TAG, "onScaleBegin()");
                // Copying before reporting means start and last values agree here; pointers at
                // (100,200) and (300,260) give spreads of 200 and 60.
                m_fStartX0 = m_fLastX0;
                m_fStartY0 = m_fLastY0;
                m_fStartX1 = m_fLastX1;
                m_fStartY1 = m_fLastY1;
                // The flag lives on the listener object and is read through
                // getScaleGestureListenerMain_Scaling; it stays true until onScaleEnd.
                m_bScaling = true;

                boolean bHandled = false;
                if (m_onClxScaleListener != null) {
                    bHandled = m_onClxScaleListener.onScaleBegin(detector.getScaleFactor(), Math.abs(m_fStartX0 - m_fLastX1), Math.abs(m_fStartY0 - m_fLastY1));
                }
                return bHandled;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                Log.d(TAG, "onScaleEnd()");
                m_bScaling = false;
                if (m_onClxScaleListener != null) {
                    // The end report measures pointer 1's last position against pointer 0's
                    // position at the start of the pinch.
                    m_onClxScaleListener.onScaleEnd(detector.getScaleFactor(), Math.abs(m_fStartX0 - m_fLastX1), Math.abs(m_fStartY0 - m_fLastY1));
                }
            }
        };

        m_scaleGestureDetectorMain  = new ScaleGestureDetector(getContext(), m_scaleGestureListenerMain);
    }

    public boolean getScaleGestureListenerMain_Scaling() {
        return m_scaleGestureListenerMain.m_bScaling;
    }

    public boolean onTouchEventScaleGestureDetectorMain(MotionEvent ev) {
        // Coordinates are read only when a second pointer exists, since getX(1) throws on a
        // one-pointer event.
        if (ev.getPointerCount() >= 2) {
            m_fLastX0 = ev.getX(0);
            m_fLastY0 = ev.getY(0);
            m_fLastX1 = ev.getX(1);
            m_fLastY1 = ev.getY(1);
        }
        return m_scaleGestureDetectorMain.onTouchEvent(ev);
    }

    public MotionEvent obtainNoHistory(MotionEvent ev) {
        return MotionEvent.obtainNoHistory(ev);
    }

    protected class EventWeekScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public boolean m_bScaling = false;
    }

    protected Context getContext() { return m_cContext; }

    public void setOnClxScaleListener(EventWeekLinearLayout.OnClxScaleListener listener) {
        m_onClxScaleListener = listener;
    }
}
