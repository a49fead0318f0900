/*
 * TypefaceSpan that makes the text it covers measure and draw with BaseActivity.FontBold. Both
 * paint hooks first apply the parent span's family and then replace the typeface with the bold
 * font, so the bold font always wins.
 */
package com.zaldanix.clusbsync;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class FontBoldTypefaceSpan extends TypefaceSpan
{
	/**
	 * The reference is read once, at construction, so a span keeps the typeface that
	 * BaseActivity.FontBold held at that time.
	 */
	protected Typeface m_typefaceFont = null;
    
    public FontBoldTypefaceSpan(Parcel src)
    {
        super(src);

    	// Load the appropriate bold font
    	m_typefaceFont = BaseActivity.FontBold;
    }

    public FontBoldTypefaceSpan(String sFamily)
    {
        super(sFamily);
        
    	// Load the appropriate bold font
    	m_typefaceFont = BaseActivity.FontBold;
    }

    @Override
    public void updateDrawState(TextPaint tp)
    {
        super.updateDrawState(tp);
        // Runs after super so the family set by TypefaceSpan is replaced by the bold typeface.
        updateTypeface(tp);
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        super.updateMeasureState(paint);
        updateTypeface(paint);
    }

    protected void updateTypeface(Paint p)
    {
        p.setTypeface(m_typefaceFont);
    }
}
