/*
 * TextView for cards whose base text size comes from the cardTextSize attribute and which, once
 * enabled, shrinks its font one pixel at a time until the text fits its width on one line.
 * shrinkToOneLine turns this on, and the shrinking runs in onSizeChanged whenever the view's size
 * changes.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

public class CardTextView extends TextView {
	public static final String TAG = "CardTextView";
	public static final int LARGE = 0;
	public static final int SMALL = 1;
	public static final int VERYSMALL = 2;
	public static final int MEDIUM = 3;
	
	/**
	 * Holds the raw cardTextSize attribute value, LARGE when the attribute is absent.
	 */
	private int m_iCardTextSize = LARGE;
	private int m_iThemeID = R.style.CLThemeCard_White;
	private boolean m_bShrinkToOneLine = false;

	public CardTextView(Context context) {
		super(context);
		initialize(null);
	}

	public CardTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public CardTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	private void initialize(AttributeSet attrs) {
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CardTextView, 0, 0);
		m_iCardTextSize = a.getInt(R.styleable.CardTextView_cardTextSize, LARGE);
		
		// LARGE, SMALL and VERYSMALL map to 25, 15 and 10 dp.
		switch (m_iCardTextSize) {
			case LARGE:
				this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
				break;
			case SMALL:
				this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				break;
			case VERYSMALL:
				this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				break;
			default:
				// MEDIUM and any other value keep the default text size
				break;
		}
		a.recycle();
	}
	
	public void shrinkToOneLine(boolean shrink) {
		// Passing false only clears the flag; a one-line limit set by an earlier true call
		// remains.
		m_bShrinkToOneLine = shrink;
		
		if (m_bShrinkToOneLine) {
			this.setMaxLines(1);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
			
		// If we're going to shrink to fit, keep shrinking one pixel at a time until it fits on one line
		if (m_bShrinkToOneLine && (w != oldw || h != oldh) && w > 0 && h > 0) {
			// If we're too big, shrink until below.
			boolean resized = false;
			// Each pass measures with no width limit, so the measured width is the full
			// single-line text width; it stops once that fits w or the size reaches 1 px. Example:
			// at w 200 and text 230 px wide, each pass removes one pixel until it fits.
			while (true) {
				int widthMeasureSpec = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
				int heightMeasureSpec = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
			
				measure(widthMeasureSpec, heightMeasureSpec);
				int measuredWidth = getMeasuredWidth();
				if (measuredWidth <= w || getTextSize() <= 1) {
					break;
				}
			    // Uses pixel units because getTextSize returns pixels; passing that value as dp
			    // would scale it again.
			    setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 1);
			    resized = true;
			}

			if(resized) {
				// Redraws only when the text size actually changed.
				invalidate();
			}
		}
	}
	
	/**
	 * Returns the attribute value read at construction, which may be MEDIUM or another value not
	 * mapped to a size.
	 */
	public int getCardTextSize() {
		return m_iCardTextSize;
	}
	
	public void setCardTheme(int themeID) {
		m_iThemeID = themeID;
	}
}
