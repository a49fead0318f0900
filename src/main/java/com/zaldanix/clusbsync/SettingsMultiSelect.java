/*
 * Provides a settings row that picks any number of options from a list of GenericOption objects
 * and shows the checked labels, comma-separated, as its description. A click opens BaseActivity's
 * generic selection dialog over the same option objects, and the description is rebuilt when the
 * dialog reports a result. Code that adds options or changes their checked flags directly must
 * call optionsUpdated to refresh the text.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SettingsMultiSelect extends SettingsClickable 
{
    public static final String TAG = "SettingsMultiSelect";

    private ArrayList<GenericOptionList.GenericOption> m_arrayOptions = new ArrayList<GenericOptionList.GenericOption>(); 
    private String m_sNoOptionsSelectedText = null;

	public SettingsMultiSelect(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initialize();
	}

	
	public SettingsMultiSelect(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}
	
	
	public SettingsMultiSelect(Context context) 
	{
		super(context);
		initialize();
	}

	
	private void initialize()
	{
		// The default empty-selection text; setNoOptionsSelectedText replaces it, but the shown
		// text changes only at the next rebuild.
		m_sNoOptionsSelectedText = getContext().getString(R.string.None);
		
		// SettingsClickable does not override setOnClickListener, so a later caller's listener
		// replaces this one and the dialog no longer opens.
		setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				SettingsMultiSelect.this.onClick();
			}
		});
	}
	
	
	public void sortOptions(Comparator<GenericOptionList.GenericOption> oComparator)
	{
		Collections.sort(m_arrayOptions, oComparator);
	}
	
	
	public void addOption(GenericOptionList.GenericOption oOption)
	{
		m_arrayOptions.add(oOption);
	}
	
	
	public void clearOptions()
	{
		m_arrayOptions.clear();
	}
	
	
	/**
	 * An unknown id changes nothing, but the description is still rebuilt.
	 */
	public void selectOption(long lId, boolean bChecked)
	{
		GenericOptionList.GenericOption oOption = getOption(lId);
		if (oOption != null)
			oOption.m_bChecked = bChecked;
		updateDescription();
	}
	
	
	public void toggleOption(long lId)
	{
		GenericOptionList.GenericOption oOption = getOption(lId);
		if (oOption != null)
			oOption.m_bChecked = !oOption.m_bChecked;
		updateDescription();
	}
	
	
	/**
	 * Linear search that returns the first option with this id, or null.
	 */
	public GenericOptionList.GenericOption getOption(long lId)
	{
		for (GenericOptionList.GenericOption oOption : m_arrayOptions)
		{
			if (oOption.m_lID == lId)
				return oOption;
		}
		
		return null;
	}
	
	
	/**
	 * With options A checked, B unchecked and C checked, the description is "A, C"; with none
	 * checked it is the empty-selection text alone.
	 */
	private void updateDescription()
	{
		ArrayList<String> arrayValues = new ArrayList<String>(); 
		
		// Build a list of selected options
		for (GenericOptionList.GenericOption oOption : m_arrayOptions)
		{
			if (oOption.m_bChecked)
				arrayValues.add(oOption.m_sLabel);
		}
		
		// Use the "no options selected" text if nothing was selected
		if (arrayValues.size() == 0)
			arrayValues.add(m_sNoOptionsSelectedText);

		// Build the description from the selected options 
		String sDescription = "";
		for (String sValue : arrayValues)
		{
			if (sDescription.length() > 0)
				sDescription += ", ";
			sDescription += sValue;
		}
		
		setDescription(sDescription);
	}
	
	
	/**
	 * Does nothing outside a BaseActivity. The flags copy the current checked states, and every
	 * option is made checkable for good before the dialog opens. The result callback ignores its
	 * arguments and rebuilds from the options' own flags; cancelling leaves the text unchanged.
	 */
	private void onClick()
	{
		// Make sure the context is a BaseActivity
		if (!(getContext() instanceof BaseActivity))
			return;
		
		// Build an array of "checked" flags based on the options
		BaseActivity  oBaseActivity = (BaseActivity)getContext();
		boolean[] 	  abOptions     = new boolean[m_arrayOptions.size()]; 

		int iSize = m_arrayOptions.size();
		for (int iLoop=0;iLoop<iSize;iLoop++)
		{
			abOptions[iLoop] = m_arrayOptions.get(iLoop).m_bChecked;
			if (!m_arrayOptions.get(iLoop).m_bCheckable)
				m_arrayOptions.get(iLoop).m_bCheckable = true;
		}
		
		// Display the options dialog
		oBaseActivity.showGenericSelection(m_arrayOptions, abOptions, true, new BaseActivity.SelectionDlgCallback() 
		{
			public void onResult(ArrayList<Object> arrayItems, boolean[] abChecked, int iResult) 
			{
				updateDescription();
			}
			
			@Override
			public void onCancel() {
				// the user cancelled the dialog, do nothing...
			}
		});
	}
	
	
	public void optionsUpdated()
	{
		updateDescription();
	}
	
	
	/**
	 * A new list that holds the same option objects, so changing one changes the control's state.
	 */
	public ArrayList<GenericOptionList.GenericOption> getSelectedOptions()
	{
		ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
		for (GenericOptionList.GenericOption oOption : m_arrayOptions)
		{
			if (oOption.m_bChecked)
				arrayOptions.add(oOption);
		}
		
		return arrayOptions;
	}
	
	
	/**
	 * The live backing list; changes made through it skip the description rebuild until
	 * optionsUpdated is called.
	 */
	public ArrayList<GenericOptionList.GenericOption> getOptions()
	{
		return m_arrayOptions;
	}
	
	
	public void setNoOptionsSelectedText(String sText)
	{
		m_sNoOptionsSelectedText = sText;
	}
}
