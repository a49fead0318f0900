/*
 * Draws copies of event backgrounds straight onto the canvas, limited to the area currently
 * visible through a vertical scroll view and a horizontal view pager. addEvent records each event
 * layout with a CategoryDrawable copied from its background and placed at its margins. onDraw then
 * draws the copies whose layout rectangles overlap the visible window. setClxViews must be called
 * before anything is drawn, because onDraw skips all of this while either view is null, and
 * removeAllViews also drops the recorded events so the copies do not outlive the views.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class EventWeekRelativeLayoutEvents extends RelativeLayout {
    public static final String TAG = "EventWeekRelativeLayoutEvents";

    protected ArrayList<EventItem> m_arrayEventItems = new ArrayList<EventItem>();
    protected ClxScrollView        m_cScrollView = null;
    protected EventWeekViewPager       m_cViewPager = null;
    protected float                m_fDensity = 0;
    protected Rect m_rect = new Rect();
    /**
     * Pairs an event layout with its data and a positioned copy of its background; items flagged
     * InLayout are counted but not drawn by onDraw.
     */
    protected class EventItem {
        protected LinearLayout LayoutEvent = null; // Contains display information
        protected EventViewInfo Event = null;
        protected boolean InLayout = false;
        protected CategoryDrawable m_cDrawable = null;
        protected String Text = null;

        /**
         * The layout must carry RelativeLayout.LayoutParams and a CategoryDrawable background, or
         * the casts throw. The copy keeps the original's size but sits at the margins: leftMargin
         * 10, topMargin 40 and 100x60 bounds give (10, 40, 110, 100). It is taken once, so later
         * margin changes affect the intersection test but not where the copy is drawn.
         */
        public void setDrawable(LinearLayout event) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)event.getLayoutParams();
            CategoryDrawable cDrawable = (CategoryDrawable)event.getBackground();
            Rect rect = cDrawable.getBounds();
            rect = new Rect(params.leftMargin, params.topMargin, params.leftMargin+rect.width(), params.topMargin+rect.height());
            m_cDrawable = new CategoryDrawable(cDrawable.getColor());
            m_cDrawable.setBorderSize(cDrawable.getBorderSize());
            m_cDrawable.setBounds(rect);
        }
    }

    public EventWeekRelativeLayoutEvents(Context context) {
        super(context);
        initialize();
    }
    public EventWeekRelativeLayoutEvents(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    public EventWeekRelativeLayoutEvents(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    protected void initialize() {
        DisplayMetrics metrics = new DisplayMetrics();
        // The display density is read once, at construction, from the default display.
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        m_fDensity = metrics.density;
    }

    public void addEvent(LinearLayout event, EventViewInfo cEventInfo) {
        EventItem item = new EventItem();
        item.LayoutEvent = event;
        item.Event = cEventInfo;
        item.setDrawable(event);
        item.Text = item.Event.m_sSubject;
        m_arrayEventItems.add(item);
    }

    public void removeAllEvents() {
        m_arrayEventItems.clear();
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // Clearing the event list along with the child views keeps onDraw from painting copies of
        // layouts that are gone.
        removeAllEvents();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d(TAG, "onDraw()");
        if (m_cScrollView != null && m_cViewPager != null)  {
            // The visible window is built from the scroll view's vertical offset and the pager's
            // horizontal offset; scrollY 500 with height 800 and scrollX 1080 with width 1080 give
            // (1080, 500, 2160, 1300).
            m_rect.top  = m_cScrollView.getScrollY();
            m_rect.bottom = m_rect.top + m_cScrollView.getHeight();
            m_rect.left = m_cViewPager.getScrollX();
            m_rect.right = m_rect.left + m_cViewPager.getWidth();
            Log.d( TAG, "onDraw() Drawing Rect: (" + m_rect.left + ", " + m_rect.top + ", " + m_rect.right + ", " + m_rect.bottom + ")");

            RelativeLayout.LayoutParams params;
            int iCounterInLayout = 0;

            int size = m_arrayEventItems.size();
            for (int i = 0; i < size; i++) {
                EventItem item = m_arrayEventItems.get(i);
                if (item.InLayout) {
                    iCounterInLayout++;
                    continue;
                }

                params = (RelativeLayout.LayoutParams)item.LayoutEvent.getLayoutParams();
                // Width and height come from the layout params, so the test assumes exact pixel
                // sizes; the negative MATCH_PARENT and WRAP_CONTENT constants would collapse the
                // rectangle.
                if (m_rect.intersects(params.leftMargin, params.topMargin, params.leftMargin+params.width, params.topMargin+params.height)) {
                    item.m_cDrawable.draw(canvas);
                }
            }
            Log.d(TAG, "onDraw() Added 0 views (Events in view: " + iCounterInLayout + ", Events in array: " + m_arrayEventItems.size() + ")");
        }
    }

    /**
     * Supplies the two views whose scroll offsets and sizes define the visible window; until both
     * are set, onDraw draws only what the superclass draws.
     */
    public void setClxViews(ClxScrollView scrollView, EventWeekViewPager viewPager) {
        m_cScrollView = scrollView;
        m_cViewPager = viewPager;
    }
}
