/*
 * Draws a square grid of dots and records the order in which a finger passes over them. onMeasure
 * fixes a square size and calls initializeControls, which derives the cell size, centring margin
 * and circle radii. Touch events hit-test the dots against those radii, add each newly touched dot
 * once to m_bSelected and m_arraySelectionOrder, and trigger redraws. onDraw renders the circles,
 * the lines joining selected dots in order and, while the finger is down, a trailing line to it.
 * When the finger lifts or the gesture is cancelled, the recorded grid indices go to the listener,
 * and the selection stays until reset() is called.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class UnlockControl extends View {
    public static final String TAG = "UnlockControl";
    
    /**
     * Outer rings are stroked and inner dots filled. In each colour scheme, the selected-dot paint
     * and the line paint share one colour.
     */
    protected Paint m_paintOuter;
    protected Paint m_paintInnerUnselected;
    protected Paint m_paintInnerSelected;
    protected Paint m_paintSelectionOrder;

    /**
     * Cell sizes and radii in pixels, computed by initializeControls after measuring. They stay 0
     * until the view has a positive measured size, so no dot can be selected before then, since
     * dist < 0 never holds.
     */
    protected int m_iWidthPerColumn = 0;
    protected int m_iHeightPerRow = 0;
    protected int m_iInnerRadius = 0;
    protected int m_iOuterRadius = 0;

    protected int m_iPadding = 0;
    /**
     * Horizontal offset that centres the square grid when the view is wider than it is tall.
     */
    protected int m_iLeftMargin = 0;
    
    protected int COLUMNS = 3;
    protected int ROWS = 3;
    
    /**
     * Indexed [row][col]. A cell is true once its dot has been touched in the current attempt.
     */
    protected boolean m_bSelected[][] = null;
    /**
     * Grid indices (row, col) in touch order, never pixel positions. Each dot appears at most
     * once.
     */
    protected ArrayList<Point> m_arraySelectionOrder = new ArrayList<Point>();
    
    /**
     * Last finger position in pixels, used to draw the trailing line while m_bActionDown is true.
     */
    protected int m_iLastX = 0;
    protected int m_iLastY = 0;
    protected boolean m_bActionDown = false;
    
    protected OnUnlockControlResultListener m_cOnUnlockControlResultListener = null;
    
    protected int m_iHeightReduction = 0;
    
    protected int m_iThemeID = 0;
    
    public UnlockControl(Context context) {
        super(context);
        initialize();
    }
    
    public UnlockControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    
    public UnlockControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        // Shrink a bounded side to the other side so the control stays square
        if(widthMode == MeasureSpec.AT_MOST && heightSize < widthSize)
            widthSize = heightSize;
        if(heightMode == MeasureSpec.AT_MOST && widthSize < heightSize)
            heightSize = widthSize;

        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        // Sizes are recomputed after every measure pass, since they depend on the measured width
        // and height.
        initializeControls();
    }
    
    protected void initialize() {
        m_iThemeID = App.getBaseTheme(getContext());
        App.Colors.initializeColors(getContext());
        
        // Only the colours differ between the two interface styles; the outer paint is stroked in
        // both.
        if(App.useNewInterface(getContext())) {
            m_paintOuter = new Paint();
            m_paintOuter.setColor(App.Colors.ColorDejaBlue);

            m_paintInnerUnselected = new Paint();
            m_paintInnerUnselected.setColor(App.Colors.ColorDejaBlue);

            m_paintInnerSelected = new Paint();
            m_paintInnerSelected.setColor(getResources().getColor(R.color.unlock_line_color));

            m_paintSelectionOrder = new Paint();
            m_paintSelectionOrder.setColor(getResources().getColor(R.color.unlock_line_color));

            m_paintOuter.setStyle(Paint.Style.STROKE);
        } else {
            m_paintOuter = new Paint();
            m_paintOuter.setColor(Color.LTGRAY);
            
            m_paintInnerUnselected = new Paint();
            m_paintInnerUnselected.setColor(Color.LTGRAY);
            
            m_paintInnerSelected = new Paint();
            m_paintInnerSelected.setColor(Color.GREEN);
            
            m_paintSelectionOrder = new Paint();
            m_paintSelectionOrder.setColor(Color.GREEN);
            
            m_paintOuter.setStyle(Paint.Style.STROKE);
        }
        
        this.setWillNotDraw(false);
        // reset creates the selection grid, so drawing and hit tests can index it from
        // construction onward.
        reset();
    }
    
    protected void initializeControls() {
        final int width  = getMeasuredWidth();
        final int height = getMeasuredHeight();
        // Skipped until the view has a positive measured size, which keeps the previous values.
        if(width > 0 && height > 0) {
            m_iWidthPerColumn = width/COLUMNS;
            m_iHeightPerRow = height/ROWS;
            
            // if the width is wide but there is not much height then just square the grids
            if(m_iWidthPerColumn <= m_iHeightPerRow) {
                m_iHeightPerRow = m_iWidthPerColumn;
                m_iLeftMargin = 0;
            } else if(m_iHeightPerRow < m_iWidthPerColumn) {
                m_iWidthPerColumn = m_iHeightPerRow;
                // Example: 600 by 285 gives cells of 200 by 95, squared to 95, with a margin of
                // (600-285)/2 = 157.
                m_iLeftMargin = (width-(m_iHeightPerRow*ROWS))/2; // center the controls
            }
            
            // Both cell sides are equal by this point, so the radius comes from the row height. A
            // height of 95 gives (int)66.5/2 = 33, padding (95-33)/2 = 31 and an inner radius of
            // 11.
            if(m_iWidthPerColumn < m_iHeightPerRow) {
                m_iOuterRadius = (int)(m_iWidthPerColumn*0.7)/2;
                m_iPadding = (m_iWidthPerColumn - m_iOuterRadius)/2;
            } else {
                m_iOuterRadius = (int)(m_iHeightPerRow*0.7)/2;
                m_iPadding = (m_iHeightPerRow - m_iOuterRadius)/2;
            }
            m_iInnerRadius = m_iOuterRadius/3;
        }
    }
    
    public void reset() {
        m_arraySelectionOrder.clear();
        // Clears both the order list and the grid. This is needed before a new attempt, because
        // touch handling never clears them.
        m_bSelected = new boolean[ROWS][COLUMNS];
        for(int x = 0; x < COLUMNS; x++) {
            for(int y = 0; y < ROWS; y++) {
                m_bSelected[y][x] = false;
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean bResult = super.onTouchEvent(event);
        // Masking removes the pointer index bits, so secondary-pointer actions match no case and
        // are ignored.
        switch(event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // The touch-down point itself can select a dot, so a pattern may start on its first
            // dot.
            checkFingerOver(event.getX(), event.getY());
            m_iLastX = (int)event.getX();
            m_iLastY = (int)event.getY();
            m_bActionDown = true;
            bResult = true;
            break;
        case MotionEvent.ACTION_MOVE:
            checkFingerOver(event.getX(), event.getY());
            m_iLastX = (int)event.getX();
            m_iLastY = (int)event.getY();
            invalidate();
            bResult = true;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            checkFingerOver(event.getX(), event.getY());
            m_iLastX = (int)event.getX();
            m_iLastY = (int)event.getY();
            m_bActionDown = false;
            invalidate();
            // The listener gets a new array of the recorded points only when at least one dot was
            // selected; the selection is not cleared here.
            if(m_arraySelectionOrder.size() > 0 && m_cOnUnlockControlResultListener != null)
                m_cOnUnlockControlResultListener.onComplete(m_arraySelectionOrder.toArray(new Point[m_arraySelectionOrder.size()]));
            bResult = true;
            break;
        }
        return bResult;
    }
    
    protected void checkFingerOver(float x, float y) {
        for(int col = 0; col < COLUMNS; col++) {
            for(int row = 0; row < ROWS; row++) {
                Point centerPoint = getCoordinatesFromIndex(row, col);
                float dist = (float)Math.sqrt(Math.pow(centerPoint.x-x, 2)+Math.pow(centerPoint.y-y, 2));
                // Only points strictly inside the outer ring count. Dots already selected are
                // skipped, so revisiting one adds nothing.
                if(dist < m_iOuterRadius) {
                    if(m_bSelected[row][col] == false) {
                        m_bSelected[row][col] = true;
                        m_arraySelectionOrder.add(new Point(row, col));
                        invalidate();
                    }
                }
                
            }
        }
    }
    
    /**
     * This function translates from grid coordinates to screen coordinates
     */
    protected Point getCoordinatesFromIndex(int x, int y) {
        // Example with 95-pixel cells and a margin of 157: index (1, 2) maps to x = 95 + 47 + 157
        // = 299 and y = 190 + 47 = 237.
        Point pointReturn = new Point();
        pointReturn.x = x*m_iWidthPerColumn+m_iWidthPerColumn/2;
        pointReturn.y = y*m_iHeightPerRow+m_iHeightPerRow/2;
        pointReturn.x += m_iLeftMargin;
        return pointReturn;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Guards against drawing before reset has built the grid.
        if(m_bSelected == null)
            reset();

        // Draw the grid
        for(int col = 0; col < COLUMNS; col++) {
            for (int row = 0; row < ROWS; row++) {
                Point centerPoint = getCoordinatesFromIndex(row, col);

                canvas.drawCircle(centerPoint.x, centerPoint.y, m_iOuterRadius, m_paintOuter);
                
                if(m_bSelected[row][col])
                    canvas.drawCircle(centerPoint.x, centerPoint.y, m_iInnerRadius, m_paintInnerSelected);
                else
                    canvas.drawCircle(centerPoint.x, centerPoint.y, m_iInnerRadius, m_paintInnerUnselected);
            }
        }
        
        // Draw the selection lines
        Point prevPoint = null;
        // Consecutive recorded dots are joined in touch order; the first dot only sets the
        // starting point.
        for (int i = 0; i < m_arraySelectionOrder.size(); i++) {
            Point currentPoint = m_arraySelectionOrder.get(i);
            Point currentPointScreen   =   getCoordinatesFromIndex(currentPoint.x, currentPoint.y);

            if(prevPoint != null)
                canvas.drawLine(prevPoint.x, prevPoint.y, 
                                currentPointScreen.x, currentPointScreen.y, m_paintSelectionOrder);
            prevPoint = currentPointScreen;
        }
        
        if(m_bActionDown && m_arraySelectionOrder.size() > 0) {
            Point prevPointIndex = m_arraySelectionOrder.get(m_arraySelectionOrder.size()-1);
            Point prevPointPoint   =   getCoordinatesFromIndex(prevPointIndex.x, prevPointIndex.y);
            float dist = (float)Math.sqrt(Math.pow(prevPointPoint.x-m_iLastX, 2)+Math.pow(prevPointPoint.y-m_iLastY, 2));
            // The trailing line is drawn only once the finger is outside the last dot's outer
            // ring.
            if(dist > m_iOuterRadius)
                canvas.drawLine(prevPointPoint.x, prevPointPoint.y, 
                                m_iLastX, m_iLastY, m_paintSelectionOrder);
        }
    }
    
    /**
     * Called on finger up or cancel with the selected grid indices, where x holds the row and y
     * the column.
     */
    public interface OnUnlockControlResultListener {
        public void onComplete(UnlockControl.Point[] arrayPoints);
    }
    
    /**
     * Holds either grid indices or pixel coordinates, depending on the caller.
     */
    protected class Point {
        public int x = 0;
        public int y = 0;
        public Point() {
            x = 0;
            y = 0;
        }
        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
    
    public void setHeightReduction(int iHeightReduction) {
        m_iHeightReduction = iHeightReduction;
    }
    
    /**
     * Only one listener is kept. A later call replaces it, and null stops notifications.
     */
    public void setOnUnlockControlResultListener(OnUnlockControlResultListener listener) {
        m_cOnUnlockControlResultListener = listener;
    }
}
