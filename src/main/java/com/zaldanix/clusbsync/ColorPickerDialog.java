/*
 * Shows a title-less dialog with a grid of 25 category colour swatches and records the one the
 * user taps. onCreate builds the colour list from Categories.COLORS and attaches an inner adapter.
 * The adapter draws each cell with Utility.createCategoryBox and gives it a click listener. A tap
 * writes the colour, its grid position and a set flag into public fields and then dismisses.
 * Callers read those fields after dismissal, and m_bColorSet separates a real pick from any other
 * dismissal.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.CL_Tables.Categories;

public class ColorPickerDialog extends Dialog
{	
	@SuppressWarnings("unused")
	private static final String TAG = "ColorPickerDialog";
	
	/**
	 * Picked colour value; it only means something once m_bColorSet is true.
	 */
	public int  m_iColor      	  = 0;
	/**
	 * Grid position of the pick, or -1 until a cell is tapped.
	 */
	public int  m_iColorIndex 	  = -1;
	public boolean m_bColorSet    = false;
	private GridView      m_cGridView      = null;
	private ColorPickerAdapter m_cGridData = null;
	private ColorInfo[]   m_cColors        = null;
	private Context       m_cContext       = null;
	
	public ColorPickerDialog(Context context) 
    {
	    super(context);
	    m_cContext = context;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    // Create the layout
	    setContentView(R.layout.colorpicker);
	    m_cGridView = (GridView)findViewById(R.id.GridView01);
	    
	    // Setup the data
	    m_cGridData = new ColorPickerAdapter();
	    // Must be assigned before setAdapter, because getCount reads m_cColors.length and would
	    // throw on null.
	    m_cColors   = ColorInfo.getAll();
	    
	    // Set the grid data
	    m_cGridView.setAdapter(m_cGridData);
    }

    public static class ColorInfo
    {
    	public int m_iColor       = 0;
    	public int m_iColorBorder = 0;
    	
    	public ColorInfo(int iColor,
    	                 int iColorBorder)
    	{
    		m_iColor       = iColor;
    		m_iColorBorder = iColorBorder;
    	}
    	
    	public static ColorInfo[] getAll()
    	{
    		// The size is fixed at 25, so Categories.COLORS needs at least 25 entries or the loop
    		// throws ArrayIndexOutOfBoundsException. Each entry pairs a colour with the border
    		// colour Categories derives from it.
    		ColorInfo cResult[] = new ColorInfo[25]; 
    		
    		for (int i = 0; i < 25; i++)
    			cResult[i] = new ColorInfo(Categories.COLORS[i], Categories.borderColor(Categories.COLORS[i]));
    		
    		return cResult;
    	}
    }
    
	private class ColorPickerAdapter extends BaseAdapter
	{
		@Override
        public int getCount()
        {
			return m_cColors.length;
        }

		@Override
        public Object getItem(int position)
        {
			return m_cColors[position];
        }

		@Override
        public long getItemId(int position)
        {
			return position;
        }

		@Override
        public View getView(final int position, View holder, ViewGroup parent)
        {
			// Inflates only when the grid has no recycled cell to offer. The swatch is redrawn in
			// both cases so that a recycled cell shows the colour for its new position.
			if (holder == null)
				holder = View.inflate(m_cContext, R.layout.colorpicker_item, null);
			LinearLayout cLinearLayout = (LinearLayout)holder.findViewById(R.id.LinearLayoutCategory); 
			Utility.createCategoryBox(m_cContext, 
					  cLinearLayout, 
					  m_cColors[position].m_iColor,
					  m_cColors[position].m_iColorBorder);
			// The listener is replaced on every getView call, so a recycled cell reports its
			// current position rather than the one it was first built for.
			cLinearLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ColorPickerDialog.this.m_bColorSet    = true;
					ColorPickerDialog.this.m_iColor 	  = m_cColors[position].m_iColor;
					ColorPickerDialog.this.m_iColorIndex  = position;
					ColorPickerDialog.this.dismiss();
				}
			});
			
	        return holder;
        }		
	}
}
