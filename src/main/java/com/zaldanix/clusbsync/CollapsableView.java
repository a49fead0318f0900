/*
 * A LinearLayout with a clickable header row above a body that shows or hides its children. It
 * inflates collapsable_view into itself and reads the header text and starting state from XML
 * attributes. Every child added later, from XML or code, is redirected into the body layout.
 * Clicking the header toggles the state, which sets the body's visibility and swaps the icon, and
 * the state is kept across instance-state save and restore in a Bundle.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public class CollapsableView extends LinearLayout
{
    public static final String TAG = "CollapsableView";
    
    /**
     * Starts true, so the setCollapsed(true) in initialize returns at once and the body and icon
     * keep what the inflated layout sets; only false changes them.
     */
    protected boolean      m_bCollapsed     = true;
    protected LinearLayout m_layoutViews    = null;
    protected LinearLayout m_layoutHeader   = null;
    protected TextView     m_textHeader     = null;
    protected ImageView    m_imageCollapse  = null;
    
    public CollapsableView(Context context) 
    {
        super(context);
        
        initialize(null);
    }
    
    public CollapsableView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        initialize(attrs);
    }

    protected void initialize(AttributeSet attrs)
    {
        TypedArray attributeArray = getContext().obtainStyledAttributes(attrs, R.styleable.CollapsableView);
        // Records which attribute names were written, so the collapsed flag is read only when
        // given explicitly and otherwise defaults to true.
        HashMap<String,Boolean> hashAttributes = new HashMap<String,Boolean>();
        boolean bCollapsed = true;
        String  strText  = "";
        
        // Inflation adds the layout's root through the addView override below, which passes it to
        // the parent only because its id is LinearLayoutCollapsable.
        View view = View.inflate(getContext(), R.layout.collapsable_view, this);

        m_textHeader    = (TextView)view.findViewById(R.id.TextViewCollaspableHeader);
        m_layoutViews   = (LinearLayout)view.findViewById(R.id.LinearLayoutCollapsableViews);
        m_layoutHeader  = (LinearLayout)view.findViewById(R.id.LinearLayoutCollapsableHeader);
        m_imageCollapse = (ImageView)view.findViewById(R.id.ImageViewCollapse);
 
        if (null != attrs)
        {
            for (int i = 0; i < attrs.getAttributeCount(); i++) 
            {
                hashAttributes.put(attrs.getAttributeName(i), true);
            }
        }
        
        if (null != attrs)
        {
            // Styleable index CollapsableView_android_text is the header text, CollapsableView_collapsed the collapsed flag
            strText    = attributeArray.getString(R.styleable.CollapsableView_android_text);

            if (hashAttributes.containsKey("collapsed"))
                bCollapsed = attributeArray.getBoolean(R.styleable.CollapsableView_collapsed,true);
        }

        // Released only after the last read, because a recycled TypedArray must not be read again.
        attributeArray.recycle();

        setText(strText);
        
        // Skipped in the layout editor, where the activity's font helper is not used.
        if (!isInEditMode())
        {
            BaseActivity.updateFont(m_textHeader);
        }
        
        m_layoutHeader.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                setCollapsed(!m_bCollapsed);
            }
        });
        
        m_layoutHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_background));
        
        setCollapsed(bCollapsed);
    }
    
    /**
     * Children other than the inflated root go into the body at the given index. Any that arrive
     * before the body is found are dropped.
     */
    @Override
    public void addView(View cChild, int iIndex, ViewGroup.LayoutParams cParams)
    {
        if (cChild.getId() == R.id.LinearLayoutCollapsable)
            super.addView(cChild,iIndex,cParams);
        else if (null != m_layoutViews)
            m_layoutViews.addView(cChild,iIndex,cParams);
    }

    public void setText(String strText)
    {
        if (null != m_textHeader)
            m_textHeader.setText(strText);
    }
    
    public String getText()
    {
        if (null != m_textHeader)
            return m_textHeader.getText().toString();
        
        return null;
    }
    
    /**
     * Returns early when nothing changes, otherwise sets the body to GONE or VISIBLE and picks the
     * matching icon outside edit mode.
     */
    public void setCollapsed(boolean bCollapsed)
    {
        if (m_bCollapsed == bCollapsed)
            return;
        
        int     iCollapsedIcon = bCollapsed?R.drawable.collapsable_closed:R.drawable.collapsable_open;
        
        m_bCollapsed = bCollapsed;
        m_layoutViews.setVisibility(m_bCollapsed?View.GONE:View.VISIBLE);
        
        if (!isInEditMode())
            m_imageCollapse.setImageDrawable(getResources().getDrawable(iCollapsedIcon));
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) 
    {
        // Expects the Bundle built by onSaveInstanceState, whose "instanceState" entry carries the
        // parent's state. A missing "collapsed" key reads as false, which expands the view.
        Bundle savedState = (Bundle)state;
        Parcelable superState = savedState.getParcelable("instanceState");
        
        super.onRestoreInstanceState(superState);
        
        setCollapsed(savedState.getBoolean("collapsed"));
    }

    @Override
    protected Parcelable onSaveInstanceState() 
    {
        Parcelable superState = super.onSaveInstanceState();
        Bundle     savedState = new Bundle();

        savedState.putParcelable("instanceState", superState );
        
        savedState.putBoolean("collapsed", m_bCollapsed);
        
        return savedState;
    }
}
