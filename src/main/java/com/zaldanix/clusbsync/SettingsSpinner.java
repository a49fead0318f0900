package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A object that displays a label and the selected value displayed underneath in a slightly smaller font size
*/
public class SettingsSpinner extends RelativeLayout{

	//The TextViews we use in the layout
	private TextView m_textLabel = null;
	private TextView m_textSelection = null;
	private TextView m_textExtraLine = null;
	private Spinner m_spinner = null;
	private ArrayAdapter<Object> m_adapter = null;
	private MultiLineSpinnerAdapter m_adapterMultiLine = null;
	
	private OnItemSelectedListener m_onItemSelectedListener = null;
	
	private int m_iThemeID = 0;
	private int m_iDropDownViewResource = android.R.layout.simple_spinner_dropdown_item;
	
	/**
	 * Change the current selection in the spinner
	 * @param oItem
	 */
	public void setSelection(Object oItem) {
		// Matches by identity (==), not equals(). If nothing matches, the current selection is
		// left unchanged, unlike setOptionByObject, which falls back to the first entry.
		int iPosition = 0;
		int iCount = this.getCount();
		for(iPosition = 0; iPosition < iCount; iPosition++) {
			if (this.getItemObject(iPosition) == oItem) {
				m_spinner.setSelection(iPosition);
				break;
			}
		}
	}
	
	/**
	 * Change the current selection in the spinner
	 * @param iPosition
	 */
	public void setSelection(int iPosition) {
		m_spinner.setSelection(iPosition);
	}

	/**
	 * Retrieve the currently selected index
	 * @return
	 */
	public int getSelectedItemPosition() {
		return m_spinner.getSelectedItemPosition();
	}
	/*
	 * Get the currently selected item object
	 */
	public Object getSelectedItem() {
		return m_spinner.getSelectedItem();
	}
	/**
	 * Get how many items are in the list
	 */
	public int getCount() {
		return m_spinner.getCount();
	}
	/*
	 * Retrieve the object at the requested index
	 */
	public Object getItemAtPosition(int iIndex) {
		return m_spinner.getItemAtPosition(iIndex);
	}
	/**
	 * Fills the spinner with values
	 * @param cContext
	 * @param arrayValues
	 */
	public void fillSpinner(Context cContext, Object[] arrayValues){
		Utility.fillSpinner(m_spinner, cContext, arrayValues);
	}
	
	/**
	 * Assumes the context is a BaseActivity. Enabled text is black on the white theme and white on
	 * any other theme; disabled text is always gray.
	 */
	@Override
	public void setEnabled (boolean bEnabled) {
		super.setEnabled(bEnabled);
		
		int iColor = 0;
		
		if (bEnabled) {
			if (((BaseActivity)this.getContext()).m_iThemeID == R.style.CLTheme_White) {
				iColor = Color.BLACK; 
			} else {
				iColor = Color.WHITE;
			}
		}else {
			iColor = Color.GRAY;
		}
		
		m_textLabel.setTextColor(iColor);
		m_textSelection.setTextColor(iColor);
		m_textExtraLine.setTextColor(iColor);
	}
	
	/**
	 * Option is an inner (non-static) class, so each instance holds a reference to the
	 * SettingsSpinner that created it.
	 */
	public class Option {
		public String m_sName = null;
		public String m_sDescription = null;
		public String m_sExtraLine = null;
		public long m_id = 0;
		public Object m_oObject = null;
		public Typeface m_cFont = null;
		public String m_sNameOverride = null;
		
		@Override
		public String toString() {
			// A non-empty override wins over m_sName. This string is what the array adapter shows
			// and what updateDisplay writes into the selection line.
			if (m_sNameOverride != null && m_sNameOverride.length() > 0) return m_sNameOverride;
			return m_sName;
		}
		
		public Option(String sName, long id) {
			m_sName = sName;
			m_id = id;
		}
		
		public Option(String sName, long id, Typeface cFont) {
			m_sName = sName;
			m_id = id;
			m_cFont = cFont;
		}
		
		public Option(String sName, String sDescription, long id) {
			m_sName = sName;
			m_sDescription = sDescription;
			m_id = id;
		}
		
		public Option(String sName, String sDescription, String sExtraLine, long id) {
			m_sName = sName;
			m_sDescription = sDescription;
			m_sExtraLine = sExtraLine;
			m_id = id;
		}
		
		public Option(String sName, long id, Object oValue) {
			m_sName = sName;
			m_id = id;
			m_oObject = oValue;
		}
	}
	
	/**
	 * Only one adapter is live at a time: m_adapter until setMultiLineMode(true), then
	 * m_adapterMultiLine. If neither exists, the option is dropped without notice.
	 */
	public void addOption(String sName, long id) {
		if (m_adapter != null) {
			m_adapter.add(new Option(sName, id));
		}else if (m_adapterMultiLine != null) {
			m_adapterMultiLine.add(new Option(sName, id));
		}
	}
	
	public void addOption(String sName, long id, Typeface cFont) {
		if (m_adapter != null) {
			m_adapter.add(new Option(sName, id, cFont));
		}else if (m_adapterMultiLine != null) {
			m_adapterMultiLine.add(new Option(sName, id, cFont));
		}
	}
	
	public void addOption(String sName, String sDescription, long id) {
		if (m_adapter != null) {
			m_adapter.add(new Option(sName, sDescription, id));
		}else if (m_adapterMultiLine != null) {
			m_adapterMultiLine.add(new Option(sName, sDescription, id));
		}
	}
	
	public void addOption(String sName, String sDescription, String sExtraLine, long id) {
		if (m_adapter != null) {
			m_adapter.add(new Option(sName, sDescription, sExtraLine, id));
		}else if (m_adapterMultiLine != null) {
			m_adapterMultiLine.add(new Option(sName, sDescription, sExtraLine, id));
		}
	}
	/**
	 * This adds a option using the object as the name using oItem.toString
	 * @param oItem
	 */
	public void addOption(Object oItem) {
		if (m_adapter != null) {
			// The id is 0 here, so setOption(0) and getSelectedItemLong() cannot tell these
			// entries apart from each other or from "nothing selected".
			m_adapter.add(new Option(oItem.toString(), 0, oItem));
		}else if (m_adapterMultiLine != null) {
			m_adapterMultiLine.add(new Option(oItem.toString(), 0, oItem));
		}
	}
	
	/**
	 * This adds a option with the given name and the object attached to it
	 * @param sName
	 * @param oItem
	 */
	public void addOption(String sName, Object oItem) {
		if (m_adapter != null) {
			m_adapter.add(new Option(sName, 0, oItem));
		}else if (m_adapterMultiLine != null) {
			m_adapterMultiLine.add(new Option(sName, 0, oItem));
		}
	}
	
	public void clearOptions() {
		if (m_adapter != null) {
			m_adapter.clear();
		}else if (m_adapterMultiLine != null) {
			m_adapterMultiLine.clear();
		}
	}

	public void addDisplayOptions(Context cContext) {
		// The ids equal the size values passed to getDisplaySizeName, so setOption(size) selects
		// by size even though the list order is DISPLAYSIZE_DELIGHTFUL, DISPLAYSIZE_BUSINESS, DISPLAYSIZE_TYPEA.
		this.addOption(DisplaySize.getDisplaySizeName(this.getContext(), DisplaySize.DISPLAYSIZE_DELIGHTFUL), DisplaySize.DISPLAYSIZE_DELIGHTFUL);
		this.addOption(DisplaySize.getDisplaySizeName(this.getContext(), DisplaySize.DISPLAYSIZE_BUSINESS), DisplaySize.DISPLAYSIZE_BUSINESS);
		this.addOption(DisplaySize.getDisplaySizeName(this.getContext(), DisplaySize.DISPLAYSIZE_TYPEA), DisplaySize.DISPLAYSIZE_TYPEA);
	}

	/**
	 * Select the entry with the given id, or the first entry if none matches
	 * @param id
	 */
	public void setOption(long id) {
		// Every item must be an Option. The first entry with a matching id wins when ids repeat,
		// and an empty list leaves the spinner untouched.
		int iCount = m_spinner.getCount();
		
		for(int iIndex = 0; iIndex < iCount; iIndex++) {
			if (((Option)m_spinner.getItemAtPosition(iIndex)).m_id == id) {
				m_spinner.setSelection(iIndex);
				return;
			}
		}
		
		//If we didn't find it, then set the spinner to the first entry
		if (iCount > 0) m_spinner.setSelection(0);
	}

	/**
	 * Select the entry holding the given object, or the first entry if none matches
	 * @param oObject
	 */
	public void setOptionByObject(Object oObject) {
		// Strings match by content, other objects by identity. A null argument matches the first
		// entry whose m_oObject is null.
		boolean bIsString = (oObject instanceof String) ? true : false;
		int iCount = m_spinner.getCount();
		
		for(int iIndex = 0; iIndex < iCount; iIndex++) {
			Option option = (Option)m_spinner.getItemAtPosition(iIndex);
			if (option.m_oObject == oObject ||
					(bIsString && ((String)oObject).equals((String)option.m_oObject))) {
				m_spinner.setSelection(iIndex);
				return;
			}
		}
		
		//If we didn't find the matching object then set the spinner to the first entry
		if (iCount > 0) m_spinner.setSelection(0);
	}
	
	/**
	 * Get the id of the currently selected spinner entry
	 * @return
	 */
	public long getSelectedItemLong() {
		// Returns 0 both when nothing is selected and when the selected entry's id is 0.
		Option option = (Option)m_spinner.getSelectedItem();
		
		if (option != null) return option.m_id;
		
		return 0;
	}
	
	/**
	 * Get the id assigned to the given item in the list
	 * @param iIndex
	 * @return
	 */
	public long getItemLong(int iIndex) {
		return ((Option)m_spinner.getItemAtPosition(iIndex)).m_id;
	}
	
	/**
	 * Get the object associated with the currently selected spinner entry
	 * @return
	 */
	public Object getSelectedItemObject() {
		Option option = null;
		
		if (m_spinner != null) {
			option = (Option)m_spinner.getSelectedItem();
			if (option != null) return option.m_oObject;
		}
		
		return null;
	}
	
	/**
	 * Get the object associated with the given spinner entry
	 * @param iIndex
	 * @return
	 */
	public Object getItemObject(int iIndex) {
		return ((Option)m_spinner.getItemAtPosition(iIndex)).m_oObject;
	}
	
	public SettingsSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs, 0);
	}

	public SettingsSpinner(Context context) {
		super(context);
		initialize(context, null, 0);
	}

	public SettingsSpinner(Context context, AttributeSet attrs, int defStyle) {
	   super(context, attrs, defStyle);
	   initialize(context, attrs, defStyle);
	}
	
	private View.OnClickListener m_clickOnClick = null;
	private boolean m_bWasClicked = false;
	
	private void initialize(Context context, AttributeSet attrs, int defStyle) {
		//Without attributes the label comes only from the tag
	    
		//Get all the attributes passed in
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsSpinner);

		//Inflate the xml
	    LayoutInflater li = LayoutInflater.from(context);
	    // The layout is attached to this view, so the findViewById calls below search its
	    // children.
	    li.inflate(R.layout.settings_spinner, this, true);

	    //Get the object references of our textviews
	    m_textLabel = (TextView)this.findViewById(R.id.TextLabelId);
	    m_textSelection = (TextView)this.findViewById(R.id.TextSelectionId);
	    m_textExtraLine = (TextView)this.findViewById(R.id.TextExtraLine);
	    m_spinner = (Spinner)this.findViewById(R.id.SpinnerId);
	    
	    if (attrs != null) attrs.getAttributeValue("android", "tag");
	    
	    //Get the label from the tag (android:tag="")
	    String sLabel = (String)this.getTag();
	    if (sLabel == null) {
	    	sLabel = typedArray.getString(0);
	    }
	    typedArray.recycle();
	    m_textLabel.setText(sLabel);
	    m_spinner.setPrompt(sLabel);
	    
	    m_adapter = new SettingsSpinnerArrayAdapter<Object>(context, android.R.layout.simple_spinner_item);
	    // Uses the drop-down resource as it stands during construction. Later changes go through
	    // setDropDownViewResource.
	    m_adapter.setDropDownViewResource(m_iDropDownViewResource);
	    m_spinner.setAdapter(m_adapter);
	    
	    //setup the look
	    this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selected_background));
	    // setPadding takes raw pixels, so this padding does not scale with screen density.
	    this.setPadding(0, 10, 10, 10);
	    
	    // Installed on super because this class's own setOnClickListener only stores the caller's
	    // listener. The caller's listener runs after the drop-down has been opened. m_bWasClicked
	    // is never cleared here, so once set it stays true.
	    super.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_bWasClicked = true;
				m_spinner.performClick();
				
				if (m_clickOnClick != null) m_clickOnClick.onClick(v);
			}
		});
	    
	    m_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	        //Called when an item in the spinner is selected, we need to update our display
	        public void onItemSelected(AdapterView<?> parentView, View arg1, int index, long arg3) {
	            // The caller's listener runs before updateDisplay, so it still sees the previously
	            // selected text in m_textSelection.
	            if (m_onItemSelectedListener != null) m_onItemSelectedListener.onItemSelected(parentView, arg1, index, arg3);
	            updateDisplay();            	
	        }

	        public void onNothingSelected(AdapterView<?> arg0) {
	            if (m_onItemSelectedListener != null) m_onItemSelectedListener.onNothingSelected(arg0);
	        }
	    });
	    
		// Skips the font library in the layout editor.
		if (!this.isInEditMode()) {
		    BaseActivity.updateFont(m_textLabel);
		    BaseActivity.updateFont(m_textSelection);
		    BaseActivity.updateFont(m_textExtraLine);
		}
	}
	
	/**
	 * Copies the current options into the multi-line adapter and drops the array adapter. Passing
	 * false does nothing, and there is no switch back. After the switch, setDropDownViewResource
	 * no longer reaches an adapter.
	 */
	public void setMultiLineMode(boolean bEnabled) {
		ArrayList<Option> cOptions = new ArrayList<Option>();
		
		if (bEnabled == true) {
			m_adapterMultiLine = new MultiLineSpinnerAdapter(this.getContext(), m_iThemeID);
	        
			for (int iIndex = 0; iIndex < m_adapter.getCount(); iIndex++) {
				cOptions.add((Option)m_adapter.getItem(iIndex));
			}
			m_adapterMultiLine.setOptions(cOptions);
			m_adapter = null;
			m_spinner.setAdapter(m_adapterMultiLine);
		}
	}
	
	public void setTheme(int iThemeID) {
		m_iThemeID = iThemeID;
		
		// Keeps an already-created multi-line adapter in step; a later setMultiLineMode picks up
		// m_iThemeID itself.
		if (m_adapterMultiLine != null) m_adapterMultiLine.m_iThemeID = iThemeID;
	}
	
	public void setDropDownViewResource(int iResource) {
		m_iDropDownViewResource = iResource;
		if (m_adapter != null) m_adapter.setDropDownViewResource(iResource);
	}
	
	public void notifyDataSetChanged() {
		// Whichever adapter is live is notified; the display text is refreshed in either mode.
		if (m_adapter != null) m_adapter.notifyDataSetChanged();
		else if (m_adapterMultiLine != null) m_adapterMultiLine.notifyDataSetChanged();
		updateDisplay();
	}
	
	public void updateDisplay() {
	    Object item = m_spinner.getSelectedItem();
        // Shows toString(), so an Option's name override appears here. The multi-line adapter
        // lists m_sName instead.
        m_textSelection.setText(item != null ? item.toString() : "");
        
        Option option = null;
        if (item instanceof Option) option = (Option)item;
        
        // A non-Option item leaves the extra line as it was. An Option with an empty or null extra
        // line hides it.
        if (option != null) {
        	if (option.m_sExtraLine != null && option.m_sExtraLine.length() > 0) {
	        	m_textExtraLine.setText(option.m_sExtraLine);
	        	m_textExtraLine.setVisibility(View.VISIBLE);
        	} else m_textExtraLine.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener l){
		m_clickOnClick = l;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener l) {
		m_onItemSelectedListener = l;
	}
	
	public boolean wasClicked() {
		return m_bWasClicked;
	}
	
	public static class SettingsSpinnerArrayAdapter<T> extends ArrayAdapter<T> {

		public SettingsSpinnerArrayAdapter(Context context, int resource) {
			super(context, resource);
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = super.getDropDownView(position, convertView, parent);
	        
	        if (view instanceof ViewGroup) {
	        	BaseActivity.updateAllFonts((ViewGroup) view);
	        }else if (view instanceof TextView) {
	            BaseActivity.updateFont((TextView) view);
	        }
	        
	        // Runs after the global font update so that a per-option typeface takes priority in
	        // the drop-down list.
	        Object item = getItem(position);
	        
	        if (item instanceof Option) {
	        	Option option = (Option)item;
	        	if (option.m_cFont != null) {
	        		View textView = view.findViewById(android.R.id.text1);
	        		if (textView != null && textView instanceof TextView) {
	        			((TextView)textView).setTypeface(option.m_cFont);
	        		}else if (textView != null && textView instanceof CheckedTextView) {
	        			((CheckedTextView)textView).setTypeface(option.m_cFont);
	        		}
	        	}
	        }

	        return view;
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

	        if (view instanceof ViewGroup) {
	        	BaseActivity.updateAllFonts((ViewGroup) view);
	        }else if (view instanceof TextView) {
	            BaseActivity.updateFont((TextView) view);
	        }
	        
	        return view;
		}
		
	};
	
	/**
	 * Shows m_sName in the closed spinner and name plus description on two lines in the drop-down.
	 * setOptions must be called before add, because add does not create the list.
	 */
	public static class MultiLineSpinnerAdapter extends BaseAdapter {
		public int m_iTextViewResourceID = android.R.layout.simple_spinner_item;
		public int m_iDropDownResourceID = android.R.layout.simple_list_item_2;
		protected int m_iThemeID = 0;
		
		protected Context m_cContext = null;
		protected ArrayList<Option> m_cOptions = null;
		protected int m_iSelectedItemIndex = -1;
		
		public MultiLineSpinnerAdapter(Context cContext, int iThemeID) {
			m_cContext = cContext;
			m_iThemeID = iThemeID;
		}
		
		public void clear() {
			if (m_cOptions != null) m_cOptions.clear();
		}
		
		public void add(Option option) {
			m_cOptions.add(option);
		}

	    public int getCount() {
	    	if (m_cOptions != null) return m_cOptions.size();
	    	
	    	return 0;
	    }

	    public Object getItem(int position) {
	    	// Out-of-range positions return null rather than throwing.
	    	if (m_cOptions != null && position < m_cOptions.size()) return m_cOptions.get(position);
	    	
	    	return null;
	    }

	    public long getItemId(int position) {
	        // The id is the position, not Option.m_id.
	        return position;
	    }
	    
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        
	        if (v == null || v.getId() != m_iDropDownResourceID) {
	            LayoutInflater vi = (LayoutInflater)m_cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(m_iDropDownResourceID, null); //simple_list_item_2
	        }
	        
	        Option option = (Option)getItem(position);
	        
	        TextView textView1 = (TextView) v.findViewById(android.R.id.text1);
            TextView textView2 = (TextView) v.findViewById(android.R.id.text2);
            if (option != null && textView2 != null && textView1 != null) {
            	textView1.setText(option.m_sName);
            	textView2.setText(option.m_sDescription);
            }

            //Preform the drop-down view
            TextView tvText = textView1;
            // The name is drawn at 22sp and the description at 14sp. The fonts are applied after
            // the sizes are set.
            int iSize = 22;
            tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, iSize);
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            
	        //Set the font using out library
	    	if (v instanceof ViewGroup) {
	    		BaseActivity.updateAllFonts((ViewGroup)v);
	    	}else if (v instanceof TextView) {
	    		BaseActivity.updateFont((TextView)v);
	    	}
	        
	        return v;
		}
		
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;

	        if (v == null || v.getId() != m_iTextViewResourceID) {
	            LayoutInflater vi = (LayoutInflater)m_cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(m_iTextViewResourceID, null);
	        }
	        
	        Option option = (Option)getItem(position);
	        TextView textView1 = (TextView) v.findViewById(android.R.id.text1);
            textView1.setText(option.m_sName);
            
            // Records the last position rendered in the closed spinner.
            m_iSelectedItemIndex = position;
            
            //Set the font using out library
	    	if (v instanceof ViewGroup) {
	    		BaseActivity.updateAllFonts((ViewGroup)v);
	    	}else if (v instanceof TextView) {
	    		BaseActivity.updateFont((TextView)v);
	    	}

	        return v;
	    }
	    
		public void setOptions(ArrayList<Option> options) {
			// Keeps the given list itself, not a copy, so later changes to that list show up in
			// the spinner.
			m_cOptions = options;
		}
	}	
}
