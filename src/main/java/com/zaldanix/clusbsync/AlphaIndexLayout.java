package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * AlphaIndexLayout.java
 * <p/>
 * A LinearLayout used to display an alphabet on the right side of the main screen to help the user quickly navigate in large contact lists. Press down to show index letter, slide a little
 * bit, and release the finger to scroll to the indexed location.
 *
 */
public class AlphaIndexLayout extends LinearLayout
{
    public static final String TAG = "AlphaIndexLayout";

    protected int TEXT_WIDTH = 10;
    protected int MAX_FONT_SIZE = 20; // converted from dp in initialize()
    protected int MIN_FONT_SIZE = 7; // converted from dp in initialize()
    protected int MIN_WIDTH = 0;

    protected TextPaint m_cPaint = null;
    protected String m_sIndexes = null;
    protected int m_iSizeBetweenLines = 0;
    protected int m_iThemeID = 0;

    protected TextView m_textViewIndex = null;
    protected GestureDetector m_gestureDetector = null;
    protected AlphaIndexGestureListener m_gestureListener = null;
    protected boolean m_bActionDown = false;
    protected OnAlphaIndexListener m_cOnAlphaIndexListener = null;
    protected OnSizeChangedListener m_cOnSizeChangedListener = null;
    
    public AlphaIndexLayout(Context context)
    {
        super(context);
        initialize(null);
    }
    
    public AlphaIndexLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(attrs);
    }
    
    protected void initialize(AttributeSet attrs)
    {
        Typeface typeFace = Typeface.DEFAULT;
        
        // LinearLayout skips onDraw by default; drawing has to be enabled for the letters to
        // appear.
        setWillNotDraw(false);
        m_sIndexes = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        
        m_cPaint = new TextPaint();
        m_cPaint.setTypeface(typeFace);
        m_cPaint.setAntiAlias(true);
        m_cPaint.setStyle(Paint.Style.FILL);
        updateColor();
        
        // These sizes come from the default paint and only serve until calculateOptimalSize runs
        // with a measured height.
        m_iSizeBetweenLines = calculateTextHeight();
        TEXT_WIDTH = calculateTextWidth();
        MAX_FONT_SIZE = (int) (20.0f * App.getDisplayMetrics(getContext()).density); // Change from dp to pixels
        MIN_FONT_SIZE = (int) (7.0f * App.getDisplayMetrics(getContext()).density); // Change from dp to pixels
        
        m_gestureListener = new AlphaIndexGestureListener();
        m_gestureDetector = new GestureDetector(getContext(), m_gestureListener);
        
        if (attrs != null)
        {
            Resources.Theme th = getContext().getTheme();
            TypedArray a = th.obtainStyledAttributes(attrs, new int[] { android.R.attr.minWidth }, 0, 0);
            // android:minWidth from XML, converted to pixels. onMeasure never makes the view
            // narrower than this.
            MIN_WIDTH = (int) a.getDimension(0, 0);
            a.recycle();
        }
    }

    protected int calculateTextWidth()
    {
        int iTextWidth = 0;

        int iCharCount = m_sIndexes.length();
        for (int i = 0; i < iCharCount; i++)
        {
            String sChar = "" + m_sIndexes.charAt(i);
            float fWidth = m_cPaint.measureText(sChar);
            if (fWidth > iTextWidth)
                iTextWidth = (int) fWidth;
        }

        return iTextWidth;
    }

    protected int calculateTextHeight()
    {
        Paint.FontMetrics fm = m_cPaint.getFontMetrics();
        // Line height includes leading, so rows do not touch.
        float fTextHeight = fm.bottom - fm.top + fm.leading;
        return (int) fTextHeight;
    }

    /**
     * Finds the largest whole font size where letters + 1 lines fit the height, stepping by 1 from
     * size 10. It then caps the size and spreads the leftover height across rows.
     */
    protected void calculateOptimalSize()
    {
        int iHeight = getMeasuredHeight();
        // No height yet means nothing to fit, so the previous sizes are kept.
        if (iHeight <= 0)
            return;

        int fontSize = 10;
        m_cPaint.setTextSize(fontSize);
        int iTempHeight = calculateTextHeight() * (m_sIndexes.length() + 1);
        if (iTempHeight > iHeight)
        {
            while (iTempHeight > iHeight)
            {
                fontSize--;
                m_cPaint.setTextSize(fontSize);
                iTempHeight = calculateTextHeight() * (m_sIndexes.length() + 1);
            }
        }
        else if (iTempHeight < iHeight)
        {
            while (iTempHeight < iHeight)
            {
                fontSize++;
                m_cPaint.setTextSize(fontSize);
                iTempHeight = calculateTextHeight() * (m_sIndexes.length() + 1);
            }
            // The loop stops at the first size that reaches the height, so it steps back one.
            fontSize--;
            m_cPaint.setTextSize(fontSize);
        }

        // MAX_FONT_SIZE is already in pixels, as is the font size.
        if (fontSize > MAX_FONT_SIZE)
        {
            fontSize = MAX_FONT_SIZE;
            m_cPaint.setTextSize(fontSize);
        }

        m_iSizeBetweenLines = calculateTextHeight();

        TEXT_WIDTH = calculateTextWidth();

        // If the user makes this control small enough, then we just make it not draw the text
        if (fontSize < MIN_FONT_SIZE)
        {
            // A zero width makes onMeasure fall back to MIN_WIDTH.
            TEXT_WIDTH = 0;
        }

        // distribute extra height throughout the view
        m_iSizeBetweenLines += (iHeight - m_sIndexes.length() * m_iSizeBetweenLines) / m_sIndexes.length();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int iIndexCount = m_sIndexes.length();
        // The first baseline sits one spacing down, so letter i is drawn at (i + 1) × spacing.
        int iHeight = m_iSizeBetweenLines;
        // to get index text start position, an offset (TEXT_WIDTH - m_cPaint.measureText(sTempIndex)) / 2F is added too. (to make it center align)

        for (int i = 0; i < iIndexCount; i++)
        {
            String sTempIndex = "" + m_sIndexes.charAt(i);
            // Centers each letter within the rightmost TEXT_WIDTH pixels, clamped so it never
            // starts left of 0.
            int x = canvas.getWidth() - TEXT_WIDTH + (int) ((TEXT_WIDTH - m_cPaint.measureText(sTempIndex)) / 2F);
            x = (x < 0) ? 0 : x;
            canvas.drawText(sTempIndex, x, iHeight, m_cPaint);
            iHeight += m_iSizeBetweenLines;
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int iWidth = (TEXT_WIDTH > MIN_WIDTH) ? TEXT_WIDTH : MIN_WIDTH;
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(iWidth, MeasureSpec.EXACTLY);
        
        // The first pass supplies the measured height that calculateOptimalSize needs. The second
        // pass uses the width recomputed from its result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        calculateOptimalSize();
        
        iWidth = (TEXT_WIDTH > MIN_WIDTH) ? TEXT_WIDTH : MIN_WIDTH;
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(iWidth, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent cEvent)
    {
        boolean bEventProcessed = super.dispatchTouchEvent(cEvent);
        int iY = (int) cEvent.getY();
        
        // Down, move and up are always consumed so the rest of the gesture keeps arriving here,
        // whatever the children returned.
        switch (cEvent.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                // Set before onFingerStart so its updateColor picks the pressed color.
                m_bActionDown = true;
                onFingerStart(iY);
                bEventProcessed = true;
                break;
                
            case MotionEvent.ACTION_MOVE:
                onFingerMove(iY);
                bEventProcessed = true;
                break;
                
            case MotionEvent.ACTION_UP:
                m_bActionDown = false;
                onFingerRelease(iY);
                bEventProcessed = true;
                
                break;
        }

        return bEventProcessed;
    }

    protected int getIndexFromY(int iY)
    {
        // Clamps touches above or below the letters to the first or last index.
        int iIndex = iY / m_iSizeBetweenLines;
        if (iIndex < 0)
            iIndex = 0;

        if (iIndex >= m_sIndexes.length())
            iIndex = m_sIndexes.length() - 1;

        return iIndex;
    }

    /**
     * onFingerStart() called when our alpha index layout is touched
     * 
     * @param iY vertical location touched
     */
    protected void onFingerStart(int iY)
    {
        if (m_textViewIndex != null)
            m_textViewIndex.setVisibility(View.VISIBLE);
        onFingerMove(iY);
        
        updateColor();
    }

    /**
     * onFingerMove() called when our alpha index layout is moved
     * 
     * @param iY vertical location touched
     */
    protected void onFingerMove(int iY)
    {
        int iIndex = getIndexFromY(iY);

        String sTempIndex = "" + m_sIndexes.charAt(iIndex);
        if (m_textViewIndex != null)
            m_textViewIndex.setText(sTempIndex);

        if (m_cOnAlphaIndexListener != null)
            m_cOnAlphaIndexListener.onIndexSelecting(iIndex);
    }

    /**
     * onFingerRelease() called when our alpha index finger lifts up
     * 
     * @param iY vertical location touched
     */
    protected void onFingerRelease(int iY)
    {
        int iIndex = getIndexFromY(iY);
        
        if (m_textViewIndex != null)
            m_textViewIndex.setVisibility(View.GONE);

        if (m_cOnAlphaIndexListener != null)
            m_cOnAlphaIndexListener.onIndexSelected(iIndex);
        
        updateColor();
    }

    /**
     * setThemeID()
     * 
     * Change the color of the right hand side alphabet list view
     * 
     * @param iThemeID the theme ID to change to
     */
    public void setThemeID(int iThemeID)
    {
        m_iThemeID = iThemeID;
        updateColor();
    }
    
    /**
     * updateColor() updates the color scheme of the right hand side alphabet list
     */
    protected void updateColor()
    {
        // Gray when idle. While pressed, white on the black theme and black otherwise.
        if (!m_bActionDown)
            m_cPaint.setColor(Color.GRAY);
        else
        {
            if (m_iThemeID == R.style.CLTheme_Black)
                m_cPaint.setColor(Color.WHITE);
            else
                m_cPaint.setColor(Color.BLACK);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (m_cOnSizeChangedListener != null)
            m_cOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
    }
    
    public int getTextWidth()
    {
        return TEXT_WIDTH;
    }

    public void setIndexTextView(TextView indexTextView)
    {
        m_textViewIndex = indexTextView;
    }

    public void setOnAlphaIndexListener(OnAlphaIndexListener listener)
    {
        m_cOnAlphaIndexListener = listener;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener)
    {
        m_cOnSizeChangedListener = listener;
    }

    public interface OnSizeChangedListener
    {
        public void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public interface OnAlphaIndexListener
    {
        public void onIndexSelected(int iSelectedIndex);

        public void onIndexSelecting(int iSelectingIndex);
    }

    protected class AlphaIndexGestureListener extends GestureDetector.SimpleOnGestureListener
    {
    }
}
