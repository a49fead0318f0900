/*
 * Builds a state list from two BorderDrawables that share border width and corner radius but
 * differ in color. The selected-color drawable shows while the view is pressed or selected, and
 * the normal one shows otherwise.
 */
package com.zaldanix.clusbsync;

import android.graphics.drawable.StateListDrawable;

public class BorderDrawableSelector extends StateListDrawable
{
    private BorderDrawable m_drawableNormal   = null;
    private BorderDrawable m_drawableSelected = null;

    public BorderDrawableSelector(int iColorNormal, int iBorderWidth, int iCornerRadius, int iColorSelected)
    {
        super();

        m_drawableNormal  = new BorderDrawable(iColorNormal,   iBorderWidth, iCornerRadius);
        m_drawableSelected = new BorderDrawable(iColorSelected, iBorderWidth, iCornerRadius);

        // A state list uses the first entry that matches, so the pressed and selected entries must
        // stay ahead of the enabled ones; otherwise enabled views would never show the selected
        // color.
        this.addState(new int[]{android.R.attr.state_pressed}, m_drawableSelected);
        this.addState(new int[]{android.R.attr.state_selected}, m_drawableSelected);
        this.addState(new int[]{android.R.attr.state_enabled}, m_drawableNormal);
        this.addState(new int[]{-android.R.attr.state_enabled}, m_drawableNormal);
    }

    /**
     * Padding goes to both drawables so that either state lays out with the same padding.
     */
    public void setPadding(int left, int top, int right, int bottom)
    {
        m_drawableNormal.setPadding(left, top, right, bottom);
        m_drawableSelected.setPadding(left, top, right, bottom);
    }
}
