/*
 * Builds a settings row from XML holding a label, an optional description and a checkbox. The
 * checkbox itself is not clickable; a click anywhere on the row calls the checkbox's performClick
 * and then any second click listener a caller added. Attributes decide the label, description and
 * text appearance, and setEnabled recolours the text from the activity's theme. Created without
 * attributes, the row inflates nothing and its view fields stay null.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class SettingsCheckBox extends RelativeLayout
{
    public static final String TAG = "SettingsCheckBox";
    
    private TextView            m_text            = null;
    private TextView            m_textDescription = null;
    private CheckBox            m_check           = null;
    private int                 m_iTextStyle      = 0;
    private String              m_sDescription    = null;
    private OnClickListener     m_clickListener      = null; 
    private OnClickListener     m_clickListenerOther = null; 

    /**
     * @return the isChecked
     */
    public boolean isChecked()
    {
        return m_check.isChecked();
    }

    /**
     * Enabled text is black on CLTheme_White and white on any other theme, disabled text gray; the
     * context must be a BaseActivity for the cast.
     */
    @Override
    public void setEnabled(boolean bEnabled)
    {
    	super.setEnabled(bEnabled);
    	m_check.setEnabled(bEnabled);
    	
    	if (bEnabled == true)
    	{
    		if (((BaseActivity) getContext()).m_iThemeID == R.style.CLTheme_White)
    		{
    			m_text.setTextColor(Color.BLACK);
    			m_textDescription.setTextColor(Color.BLACK);
    		}
    		else
    		{
    			m_text.setTextColor(Color.WHITE);
    			m_textDescription.setTextColor(Color.WHITE);
    		}
    	}
    	else
    	{
    		m_text.setTextColor(Color.GRAY);
    		m_textDescription.setTextColor(Color.GRAY);
    	}
    }

    
    /**
     * @param checked the isChecked to set
     */
    public void setChecked(boolean checked)
    {
        this.m_check.setChecked(checked);
    }

    
    public SettingsCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    
    public SettingsCheckBox(Context context)
    {
        super(context);
        initialize(context, null, 0);
    }

    
    public SettingsCheckBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

	
    private void initialize(Context context, AttributeSet attrs, int defStyle)
    {
    	// With no attributes the layout is not inflated, so later calls that touch the child views
    	// get nulls.
    	if (attrs == null)
    		return;
    	
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsCheckbox);

        LayoutInflater linf = LayoutInflater.from(context);
        linf.inflate(R.layout.settings_checkbox, this, true);
        
        m_text = (TextView) findViewById(R.id.TextViewId);
        m_textDescription = (TextView) findViewById(R.id.TextViewDescription);
        m_check = (CheckBox) findViewById(R.id.CheckBoxId);
        if (m_check != null)
        	m_check.setClickable(false);
        
        // Label order: the android tag attribute, then getTag(), then styleable index SettingsCheckbox_android_text.
        String sText = attrs.getAttributeValue("android", "tag");
        if (sText == null)
        	sText = (String)getTag();

        // Read once directly and again in the index loop below; both read the same attribute.
        m_sDescription = a.getString(R.styleable.SettingsCheckbox_description);

        // Determine which XML attributes were set
        HashMap<String, Boolean> hMap = new HashMap<String, Boolean>();
        // Records which attribute names appear in the XML, so a text appearance is applied only
        // when textAppearance was written explicitly.
        for (int iLoop=0;iLoop<attrs.getAttributeCount();iLoop++)
            hMap.put(attrs.getAttributeName(iLoop), true);

        int indexCount = a.getIndexCount();
        for (int iLoop=0;iLoop < indexCount;iLoop++)
        {
            int attr = a.getIndex(iLoop);

            switch (attr)
            {
            case R.styleable.SettingsCheckbox_description:
                m_sDescription = a.getString(attr);
                break;
                
            case R.styleable.SettingsCheckbox_android_text:
                // android:text is used only when neither tag source gave a label.
                if (sText == null)
                    sText = a.getString(attr);
                break;

            case R.styleable.SettingsCheckbox_android_textAppearance:
                if (hMap.containsKey("textAppearance"))
                    m_iTextStyle = a.getResourceId(attr, 0);
                break;
            }
        }
        
        if (m_text != null)
            m_text.setText(sText);
        
        if (m_sDescription != null && m_textDescription != null)
        {
            m_textDescription.setText(m_sDescription);
            m_textDescription.setVisibility(VISIBLE);
        }
        
        if (m_iTextStyle != 0 && m_text != null)
            m_text.setTextAppearance(context, m_iTextStyle);
        
        // Apply the highlighted background
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selected_background));
        // Padding in pixels: none on the left, 10 on top, right and bottom.
        setPadding(0, 10, 10, 10);
        
        // Being the first call to the overridden setOnClickListener, this listener becomes the
        // row's real one; listeners set by callers later go into m_clickListenerOther.
        setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v) 
			{
				m_check.performClick();
				
				// Call the other onClickListener (if they are using this view as their own)
				if (m_clickListenerOther != null)
				    m_clickListenerOther.onClick(v);
			}
		});
        
        // Recycled only after every styled attribute has been read.
        a.recycle();

        if (isInEditMode() == false)
        	BaseActivity.updateFont(m_text);
    }
    
    
    /**
     * Stores the style id, but applies it, and reapplies the app font, only when the label exists
     * and the id is non-zero.
     */
    public void setTextStyle(int iResId)
    {
        m_iTextStyle = iResId;
        if (m_text != null && m_iTextStyle != 0)
        {
            m_text.setTextAppearance(getContext(), m_iTextStyle);
            BaseActivity.updateFont(m_text);
        }
    }

    
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener iListener)
    {
        m_check.setOnCheckedChangeListener(iListener);
    }
    
    
	/**
	 * Only the first listener reaches the View; each later call replaces the stored secondary
	 * listener, which the first one calls after toggling the checkbox.
	 */
	@Override
	public void setOnClickListener(OnClickListener cListener) 
	{
		if (m_clickListener == null)
		{
			m_clickListener = cListener;
			super.setOnClickListener(m_clickListener);
		}
		else
			m_clickListenerOther = cListener;
	}
	
	
	public void setText(String sText)
	{
		m_text.setText(sText);
	}
	

	public CheckBox getCheckBox()
	{
		return m_check;
	}
}
