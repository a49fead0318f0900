/*
 * Shows a list of labels in a dialog, one row per label, painted in the label's colour with its
 * text and name. Callers pass the list to setLabels, and onCreate inflates the layout and runs
 * fillList. fillList hands the list to a LabelListAdapter, which builds each row and picks white
 * or black text for contrast. setLabels only stores the reference, so labels set after onCreate
 * appear only if fillList runs again.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogLabels extends Dialog
{
	public static final String TAG = "DialogLabels";

	public static class Label
	{
		public String Label = null;
		public String Name  = null;
		/**
		 * Used both as the row background and for the dark-colour test that sets the text colour.
		 */
		public int Color = 0;
	}

	protected ArrayList<Label> m_arrayLabels = null;
	protected LabelListAdapter m_listAdapter = null;
	
	public DialogLabels(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public DialogLabels(Context context, int theme) {
		super(context, theme);
	}

	public DialogLabels(Context context) {
		super(context);
	}

    /** Called when the dialog is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.labels);
        setContentView(R.layout.dialog_labels);
        fillList();
    }
    
    protected void fillList()
    {
    	ListView list = null;
    	
    	list = (ListView) findViewById(R.id.listViewLabels);
    	
    	// The adapter is created and attached once; later calls only replace its items.
    	if (m_listAdapter == null)
    	{
    		m_listAdapter = new LabelListAdapter(getContext());
    		list.setAdapter(m_listAdapter);
    	}
    	
    	// A null list gives a count of 0, so the dialog shows no rows.
    	m_listAdapter.setItems(m_arrayLabels);
    }
    
    public void setLabels(ArrayList<Label> arrayLabels)
    {
    	m_arrayLabels = arrayLabels;
    }
    
	public static class LabelListAdapter extends BaseAdapter
	{
		private Context m_cContext = null;
		private ArrayList<Label> m_arrayItems = null;
		
		public LabelListAdapter(Context context)
		{
			m_cContext = context;
		}

		public void setItems(ArrayList<Label> arrayItems)
		{
			m_arrayItems = arrayItems;
			// Tells the ListView to rebuild its rows from the new list.
			notifyDataSetChanged();
		}
		
		public int getCount()
		{
      		if(m_arrayItems != null)
      			return m_arrayItems.size();
      		else
      			return 0;
    	}

		public Object getItem(int position)
		{
      		// An out-of-range position returns null, and getView then leaves that row's colours
      		// and text unchanged.
      		if(m_arrayItems != null && position >= 0 && position < m_arrayItems.size())
      			return m_arrayItems.get(position);
      		else
      			return null;
   		}
		
		public long getItemId(int position)
		{
			// Row ids are just positions, so they shift when the list changes.
			return position;
		}
		
		// create or reuse a row view for each label referenced by the Adapter
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	    	// Inflates and applies fonts only for a new row; recycled rows keep their fonts and
	    	// only get new colours and text.
	    	if (convertView == null)
	    	{
		    	LayoutInflater inflater=(LayoutInflater)(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		    	convertView = inflater.inflate(R.layout.dialog_label_entry, null);
		    	BaseActivity.updateAllFonts((ViewGroup)convertView);
	    	}
	    
	    	TextView textViewLabel = (TextView) convertView.findViewById(R.id.textViewLabel);
	    	TextView textViewDescription = (TextView) convertView.findViewById(R.id.textViewDescription);
	    	DialogLabels.Label label = (DialogLabels.Label) getItem(position);

	    	if (label != null)
	    	{
	    		convertView.setBackgroundColor(label.Color);
	    		textViewLabel.setText(label.Label);
	    		textViewDescription.setText(label.Name);
	    		
	    		// White text on dark colours and black text otherwise keeps the label readable on
	    		// its own background.
	    		if (CL_Tables.Categories.isColorDark(label.Color))
	    		{
	    			textViewLabel.setTextColor(Color.WHITE);
	    			textViewDescription.setTextColor(Color.WHITE);
	    		}
	    		else
	    		{
	    			textViewLabel.setTextColor(Color.BLACK);
	    			textViewDescription.setTextColor(Color.BLACK);
	    		}
	    	}
	    	
	        return convertView;
    	}

		private Context getContext()
		{
			return m_cContext;
		}
	}	
}
