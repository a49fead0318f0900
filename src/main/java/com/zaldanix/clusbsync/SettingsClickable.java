/*
 * Builds a clickable settings row with a main text line and a description line from XML
 * attributes, and serves as the base for other settings rows. The description is hidden whenever
 * it is empty, and text styles are applied only for attributes present in the XML. setEnabled
 * recolours both lines from the activity's theme, and getValue and setValue carry one arbitrary
 * object for the caller.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class SettingsClickable extends RelativeLayout 
{
    public static final String TAG                 = "SettingsClickable";
    
    protected Object		   m_oValue			   = null;
    
	public SettingsClickable(Context context) 
	{
		super(context);
		initialize(null); 
	}

	public SettingsClickable(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initialize(attrs);
	}

	public SettingsClickable(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	
	protected void initialize(AttributeSet attrs)
	{
		// Without attributes nothing is inflated, so the setters and getters here, which all find
		// child views by id, get null views.
		if (attrs == null)
			return;
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SettingsClickable);
		
		String       sText              = "";
		String       sDescription       = "";
		int 		 iTextStyle    		= 0;
		int 		 iDescriptionStyle  = 0;
		HashMap <String, Boolean> hMap  = new HashMap <String, Boolean>();

		View.inflate(getContext(), R.layout.settings_clickable, this);
		
		setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.selected_background));
		setPadding(0, 10, 10, 10);

		// Determine which XML attributes were set
		for (int iLoop=0;iLoop<attrs.getAttributeCount();iLoop++)
            hMap.put(attrs.getAttributeName(iLoop), true);

		if (attrs != null)
		{
			// Get string format
			sText        = a.getString(R.styleable.SettingsClickable_android_text);
			sDescription = a.getString(R.styleable.SettingsClickable_description);

			// Presence in the XML is checked first, so a style id of 0 means "keep the layout's
			// own appearance".
			if (hMap.containsKey("textAppearance") )
				iTextStyle = a.getResourceId(R.styleable.SettingsClickable_android_textAppearance, 0);
			if (hMap.containsKey("textAppearanceLine2") )
				iDescriptionStyle = a.getResourceId(R.styleable.SettingsClickable_textAppearanceLine2, 0);
		}
		
		a.recycle();
		
		// A null text keeps the layout's default, while a null or empty description hides that
		// line.
		setText(sText);
		setDescription(sDescription);
        
        // Change font sizes for top or bottom lines
		if (iTextStyle != 0)
        	((TextView)findViewById(R.id.TextViewText)).setTextAppearance(getContext(), iTextStyle);
        if (iDescriptionStyle != 0)
        	((TextView)findViewById(R.id.TextViewDescription)).setTextAppearance(getContext(), iDescriptionStyle);
        
    	if (isInEditMode() == false)
    	{
    		// Fonts are not loaded in the layout designer
    		BaseActivity.updateFont((TextView) findViewById(R.id.TextViewText));
    		BaseActivity.updateFont((TextView) findViewById(R.id.TextViewDescription));
    	}
	}

	
	public void setText(String sText)
	{
		if (sText != null)
			((TextView)findViewById(R.id.TextViewText)).setText(sText);
	}
	
	
	public void setDescription(String sText)
	{
		if (sText != null && sText.length() != 0)
		{
			findViewById(R.id.TextViewDescription).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.TextViewDescription)).setText(sText);
		}
		else
			findViewById(R.id.TextViewDescription).setVisibility(View.GONE);
	}
	
	
	/**
	 * Marquee ellipsizing also limits the line to one; passing false clears the ellipsize but
	 * leaves any earlier one-line limit.
	 */
	public void setEllipsizeDescription(boolean bEllipisize)
	{
		if (bEllipisize)
		{
			((TextView)findViewById(R.id.TextViewDescription)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
			((TextView)findViewById(R.id.TextViewDescription)).setMaxLines(1);
		}
		else
			((TextView)findViewById(R.id.TextViewDescription)).setEllipsize(null);
	}
	
	
	/**
	 * Returns the current description text even while that line is hidden.
	 */
	public String getDescription()
	{
	    TextView cTextView = (TextView)findViewById(R.id.TextViewDescription);
	    return cTextView.getText().toString();
	}
	
	
	/**
	 * Enabled rows in a BaseActivity get white text on CLTheme_Black and black otherwise; disabled
	 * rows, or rows in any other context, get gray.
	 */
	@Override
	public void setEnabled(boolean bEnabled)
	{
		super.setEnabled(bEnabled);
		
		int	iColor = Color.GRAY;
		if (bEnabled == true && getContext() instanceof BaseActivity)
		{
    		if (((BaseActivity) getContext()).m_iThemeID == R.style.CLTheme_Black)
    			iColor = Color.WHITE;
    		else
    			iColor = Color.BLACK;
		}
		
		findViewById(R.id.TextViewText).setEnabled(bEnabled);
		findViewById(R.id.TextViewDescription).setEnabled(bEnabled);
		findViewById(R.id.imageViewSpinner).setEnabled(bEnabled);
    	((TextView)findViewById(R.id.TextViewText)).setTextColor(iColor);
    	((TextView)findViewById(R.id.TextViewDescription)).setTextColor(iColor);
	}

	
	public Object getValue()
	{
		return m_oValue;
	}

	
	public void setValue(Object oValue)
	{
		m_oValue = oValue;
	}
}
