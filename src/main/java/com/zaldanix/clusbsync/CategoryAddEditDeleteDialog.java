/*
 * Shows a dialog that lists categories looked up by name in the app database, one row each with a
 * color box, a read-only name and a delete icon. The caller passes names through setCategories.
 * onStart resets the result, reloads the list from the database and rebuilds the rows, so names
 * set before the dialog is shown appear when it opens. Deleting a row removes it only from the
 * in-memory list and redraws, and the dialog closes when the last row goes. The add button records
 * RESULT_ADDCATEGORY and dismisses, and getResult and getCategories then expose the outcome.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CategoryAddEditDeleteDialog extends Dialog
{
	public static final String TAG = "CategoryAddEditDeleteDialog";
	/**
	 * Set only by the add button; any other way of closing leaves getResult at -1.
	 */
	public static final int RESULT_ADDCATEGORY = 1123;	
	
	/**
	 * A null or empty array leaves the list empty, so no rows are shown.
	 */
	protected String[] m_sCategories = null;
	protected LinearLayout m_layoutCategories = null;
	protected Button m_buttonAddCategory = null;
	/**
	 * Working copy of the categories; removeCategory edits only this list and never the database.
	 */
	protected ArrayList<ClSqlDatabase.CategoryInfo> m_arrayCategories = new ArrayList<ClSqlDatabase.CategoryInfo>();
	/**
	 * Read only in loadView to pick white or black row text; the one-argument constructor uses the
	 * black theme.
	 */
	protected int m_iThemeID;
	protected int m_iResult = -1;
	
	public CategoryAddEditDeleteDialog(Context context) 
	{
		super(context);
		m_iThemeID = R.style.CLTheme_Black;
	}
	
	public CategoryAddEditDeleteDialog(Context context, int theme) 
	{
		super(context);
		
		m_iThemeID = theme;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	  super.onCreate(savedInstanceState);
	  
	  // Window features must be requested before content is set, so this has to precede
	  // setContentView.
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  setContentView(R.layout.category_addeditdelete);
	  	  
	  
	  m_layoutCategories = (LinearLayout) findViewById(R.id.LinearLayoutCategoryList);
	  m_buttonAddCategory = (Button) findViewById(R.id.button_category_add);
	  m_buttonAddCategory.setOnClickListener(
			  new View.OnClickListener() 
			  	{
					public void onClick(View v) 
					{
						onAddCategory();
					}
			  	});	 
	}
	 
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Reset on every showing so a reopened dialog does not report an earlier add.
		m_iResult = -1;
		
		// Rebuilding from m_sCategories brings back rows deleted during an earlier showing unless
		// the caller sets new names.
		loadList();
		loadView();
	}
	
	public void setCategories(String[] sCategories)
	{
		m_sCategories = sCategories;
		// Only the list is refreshed here; rows already on screen are rebuilt at the next onStart.
		loadList();
	}
	
	protected void loadList()
	{
		m_arrayCategories.clear();
		
		if(m_sCategories != null && m_sCategories.length > 0)
		{
			Cursor c = App.DB.getCategories(m_sCategories);
			
			if(c != null)
			{
				if(c.moveToFirst() == true)
				{
					do{
						ClSqlDatabase.CategoryInfo cat = App.DB.getCategoryInfo(c);
						
						m_arrayCategories.add(cat);
					}while(c.moveToNext() == true);
				}
				
				// The cursor is closed once every row has been copied into CategoryInfo objects.
				c.close();
				c = null;
			}	
		}	
	}
	
	protected void loadView()
	{
		// The layout stays null until onCreate has run, so there is nothing to fill before then.
		if(m_layoutCategories == null || m_arrayCategories == null)
			return;
		
		m_layoutCategories.removeAllViews();
		
		int iCount = m_arrayCategories.size();
		for(int iIndex = 0; iIndex < iCount; iIndex++)
		{
			ClSqlDatabase.CategoryInfo category = m_arrayCategories.get(iIndex);
			
			// Inflating with a root attaches the row and returns the root rather than the row, so
			// the new row is fetched as the last child.
			View.inflate(getContext(), R.layout.category_info_edit, m_layoutCategories);
			View v = m_layoutCategories.getChildAt(m_layoutCategories.getChildCount() - 1);
			
			LinearLayout layoutColor = (LinearLayout) v.findViewById(R.id.LinearLayoutColor);
			Utility.createCategoryBox(getContext(), layoutColor, category.m_iColor, category.m_iColorBorder);
			
			TextView textViewCategory = (TextView) v.findViewById(R.id.TextViewCategory);
			ImageView imageViewDeleteCategory = (ImageView) v.findViewById(R.id.ImageViewDelete);
			
			textViewCategory.setText(category.m_sName);
			// A single color set after disabling applies to every state, which overrides any
			// dimmed disabled text color.
			textViewCategory.setEnabled(false);
			if(BaseActivity.isThemeBlack(m_iThemeID) == true)
			{
				textViewCategory.setTextColor(0xffffffff);
			}	
			else
			{
				textViewCategory.setTextColor(0xff000000);
			}
			
			// The tag carries the category name, so the click handler knows which entry to remove.
			imageViewDeleteCategory.setTag(category.m_sName);
			imageViewDeleteCategory.setOnClickListener(
					  new View.OnClickListener() 
				  		{
							public void onClick(View v) 
							{
								removeCategory((String) v.getTag());								
							}
				  		});			
			
			// Go through all the views of this and set the font
			BaseActivity.updateAllFonts((ViewGroup) v);	
		}		
	}
	
	/**
	 * The name is matched case-insensitively and only the first match is removed. An unknown name
	 * leaves the list unchanged but still redraws. Removing the last entry dismisses without
	 * rebuilding, and the result stays -1.
	 */
	protected void removeCategory(String sCategory)
	{
		// Remove it from the list
		int iCount = m_arrayCategories.size();
		for(int iIndex = 0; iIndex < iCount; iIndex++)
		{
			ClSqlDatabase.CategoryInfo category = m_arrayCategories.get(iIndex);
			
			if(category.m_sName.equalsIgnoreCase(sCategory) == true)
			{
				m_arrayCategories.remove(iIndex);
				break;
			}	
		}	
		
		// If we have no more categories then close the dialog
		if(m_arrayCategories.size() == 0)
			dismiss();
		else
			loadView();
	}
	
	/**
	 * Returns null rather than an empty array when no categories remain, for example after the
	 * last one was deleted. Otherwise the names keep the list's order.
	 */
	protected String[] getCategories()
	{
		String[] sCategories = null;
		
		int iCount = m_arrayCategories.size();
		if(iCount > 0)
		{
			sCategories = new String[iCount];
			
			for(int iIndex = 0; iIndex < iCount; iIndex++)
			{
				ClSqlDatabase.CategoryInfo category = m_arrayCategories.get(iIndex);
				
				sCategories[iIndex] = category.m_sName;
			}	
		}
		
		return sCategories;
	}
	
	protected void onAddCategory()
	{
		// The result is set before dismiss so it is already in place when dismissal is handled.
		m_iResult = RESULT_ADDCATEGORY;
		
		dismiss();
	}
	
	public int getResult()
	{
		return m_iResult;
	}
}
