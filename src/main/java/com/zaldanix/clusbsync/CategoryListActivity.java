/*
 * Lists categories from App.DB through a cursor adapter, either as a management screen (add, edit,
 * delete, recolor) or as a picker that returns one category name or several names and ids.
 * onCreate reads the mode flags from the launching intent. onResume calls loadCategories, which
 * creates or requeries the cursor and posts a task that preselects rows from the input extras.
 * Selection is kept in m_ararySelectedIndexes by cursor position; the view binder reads it to
 * check boxes and onOK reads it to build the result. Tapping a row's color line records that
 * position and opens a color picker, and dismissing the picker writes the chosen color back to the
 * database.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryListActivity extends BaseListActivity
{
	private static final String TAG="CategoryListActivity";
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_COLORPICKER = 10;
    
    /**
     * Result extras. EXTRA_ALL_CATEGORIES is set when every row is selected; otherwise the names
     * and ids arrays carry the selection, and EXTRA_CATEGORY_NAME carries a single pick.
     */
    public static final String EXTRA_ALL_CATEGORIES="extraAllCategories";
    public static final String EXTRA_CATEGORY_NAMES="extraCategoryNames";
    public static final String EXTRA_CATEGORY_IDS="extraCategoryIds";
    public static final String EXTRA_CATEGORY_NAME="extraCategoryName";
    public static final String EXTRA_PICKER_MODE="extraPickerMode";
    public static final String EXTRA_MULTI_PICKER="extraMultiPicker";
    public static final String EXTRA_SHOW_ALL_CATEGORIES="extraShowAllCategories";
    public static final String EXTRA_SHOW_NO_CATEGORY="extraShowNoCategory";

    /**
     * Input extras, read inside the task posted by loadCategories: ids to preselect, or a flag
     * that preselects every row.
     */
    public static final String EXTRA_INPUT_SELECTED_CATEGORIES="extraInputSelectedCategories";
    public static final String EXTRA_INPUT_ALL_SELECTED="extraInputAllSelected";
    
	private ListView m_cListView=null;
	
	private SimpleCursorAdapter m_cAdapter=null;
	private Cursor m_cCursor=null;
	/**
	 * Maps the cursor columns color, clxcategory and _id to the color line, name text and
	 * checkbox; the binder handles the first and third itself.
	 */
	private String[] m_sFrom=null;
	private int[] m_iTo=null;
	private CategoryViewBinder m_cViewBinder=null;

    protected boolean m_bPickerMode=false;        // Children activities like to select a category
    protected boolean m_bMultiPicker=false;
    protected boolean m_bShowAllCategories=false;        // Show the *All Categories* option.
    protected boolean m_bShowNoCategory=false;        // Show the *No Category* option.

    /**
     * Passed to getCategoryCursor as a filter and forwarded to the add screen.
     */
    protected int m_iRecordTypeFilter=0;

    /**
     * One entry per cursor position, grown lazily by setSelected, so it can be shorter than the
     * cursor; isSelected treats missing positions as unselected.
     */
    protected ArrayList<Boolean> m_ararySelectedIndexes=new ArrayList<Boolean>();
    
    /**
     * Holds the list position of the row being recolored, which updateColor receives as its
     * position argument.
     */
    protected int m_iChangeCategoryColorIndex=0;    // The category index we are changing the color on
    
    
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before content is set, and initializeView below calls
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        m_bPickerMode       =getIntent().getBooleanExtra(EXTRA_PICKER_MODE, false);
        m_iRecordTypeFilter =getIntent().getIntExtra("extraRecordType", 0);
        m_bMultiPicker      =getIntent().getBooleanExtra(EXTRA_MULTI_PICKER, false);
        m_bShowAllCategories=getIntent().getBooleanExtra(EXTRA_SHOW_ALL_CATEGORIES, false);
        m_bShowNoCategory   =getIntent().getBooleanExtra(EXTRA_SHOW_NO_CATEGORY, false);
        
        // Forcing picker mode keeps the block below from turning on both special rows for a
        // multi-picker.
        if( m_bMultiPicker==true )
        	m_bPickerMode=true;

        // The management screen always lists both special rows, whatever the extras say.
        if( m_bPickerMode==false )
        {
        	// show the *All Categories* and *No Category* for normal categories screen
        	m_bShowAllCategories=true;
        	m_bShowNoCategory=true;
        }

		m_sFrom=new String[]{"color", "clxcategory", "_id"};
		m_iTo=new int[]{R.id.CategoryLineViewCategory, R.id.TextViewCategoryName, R.id.checkBoxSelected};

		// m_cCursor is still null here, so the adapter starts empty; loadCategories attaches the
		// cursor later with changeCursor.
		m_cAdapter=new CategoryCursorAdapter(this, R.layout.category_item, m_cCursor, m_sFrom, m_iTo);
		m_iContextMenuID=R.menu.category_list_context;

        initializeView();
    }

    /** This method loads the categories. */
    protected void loadCategories()
    {
    	// Without a database nothing is loaded and the list stays empty.
    	if (App.DB == null )
    		return;
    	
    	Log.d(TAG, "loadCategories() START");
		App.DB.createDefaultCategories();
		// The category info cache is built once and used by the binder for colors.
		if( m_hashCategoryInfo==null )
		{
			Log.d(TAG, "loadCategories() loading category array START");
			initializeCategoryInfoArray();
			Log.d(TAG, "loadCategories() loading category array END");
		}
		
		// The first call creates the cursor, sorted by specialCode descending and then by name
		// ignoring case; later calls requery the same cursor so the adapter keeps it.
		if( m_cCursor==null )
		{
			Log.d(TAG, "Retrieving category cursor");
			m_cCursor=App.DB.getCategoryCursor(m_iRecordTypeFilter, null, null, "specialCode DESC, clxcategory COLLATE NOCASE", m_bShowAllCategories, m_bShowNoCategory);
			m_cAdapter.changeCursor(m_cCursor);
	    	Log.d(TAG, "Retrieved category cursor");
		}
		else
		{
			m_cCursor.requery();
	    	Log.d(TAG, "Requeried category cursor");
		}

		// The posted task runs after the current message and marks rows selected. It only sets
		// entries to true, so user choices are never cleared, and it runs again on every resume.
		// Example: input ids {4,7} with rows holding ids 1,4,7 marks positions 1 and 2.
		m_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_cCursor==null)
				{
			    	Log.d(TAG, "WARNING!! loadCategories() thread, invalid cursor");
					return;
				}

				HashMap<Long, Boolean> mapCategoryIds=new HashMap<Long, Boolean>();
				long[] arrCategories=getIntent().getLongArrayExtra(EXTRA_INPUT_SELECTED_CATEGORIES);
				boolean bAllCategoriesSelected=getIntent().getBooleanExtra(EXTRA_INPUT_ALL_SELECTED, false);
				
				// With neither input extra present, the selection is left untouched.
				if( arrCategories!=null || bAllCategoriesSelected==true )
				{
					Log.d(TAG, "Setting selection for categories");

					// Build a hash of the selected category ids
					if( arrCategories!=null )
					{
						for( long lCategoryId:arrCategories )
							mapCategoryIds.put(lCategoryId, true);
					}

					Long lCategoryId;
			        // The counter i follows the cursor position, since the walk starts at
			        // moveToFirst and advances once per moveToNext.
			        boolean bResult=m_cCursor.moveToFirst();
			        
			        for( int i=0; bResult==true; i++)
			        {
			        	// Column 0 is taken as the category id, as updateColor also does.
			        	lCategoryId=m_cCursor.getLong(0);
			        	
                        if( bAllCategoriesSelected==true || mapCategoryIds.containsKey(lCategoryId)==true )
                        	setSelected(i, true);

				        bResult=m_cCursor.moveToNext();
			        }
			        ((SimpleCursorAdapter)getListAdapter()).notifyDataSetChanged();
			        
			        Log.d(TAG, "Done setting selection for categories");
				}
			}
		});
		
		Log.d(TAG, "loadCategories() END");
    }

    @Override
    protected void initializeView()
    {
    	super.initializeView();
    	
    	// onChangeDisplaySize calls this again, so the layout is rebuilt, the same adapter is
    	// reattached and a new binder is made with the current style.
    	setContentView(R.layout.category_list);

        LinearLayout linearLayoutTitleBar=(LinearLayout)findViewById(R.id.LinearLayoutTitle);
        TitleBarHelper.addTitleBar(
                 this, linearLayoutTitleBar,
                 this,
                 TitleBarHelper.APPLICATION_CATEGORIES);

        m_cListView=(ListView)findViewById(android.R.id.list);
        setListAdapter(m_cAdapter);

        m_cViewBinder=new CategoryViewBinder(getStyle());
        m_cAdapter.setViewBinder(m_cViewBinder);
        
        setupListItemContextMenu();
        // Registered on the main layout so onOptions can open this menu without a list row.
        registerForContextMenu(findViewById(R.id.LinearLayoutMain));
        m_cListView.setFastScrollEnabled(true);
        
    	// Now setup the buttons
		findViewById(R.id.ButtonOK).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onOK();
			}
		});
		
		findViewById(R.id.ButtonSelectAll).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSelectAll();
			}
		});

		findViewById(R.id.ButtonSelectNone).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSelectNone();
			}
		});
		
		// The top and bottom button bars are shown only for a multi-picker; otherwise they keep
		// the visibility set in the layout.
		if( m_bMultiPicker==true )
		{
            findViewById(R.id.LinearLayoutTopButtons).setVisibility(View.VISIBLE);
            findViewById(R.id.LinearLayoutBottomButtons).setVisibility(View.VISIBLE);
		}
		
        // Below SDK 14 the select buttons get the small default button background.
        if( App.GetSdkVersion()<14 )
        {
        	findViewById(R.id.ButtonSelectAll).setBackgroundResource(android.R.drawable.btn_default_small);
        	findViewById(R.id.ButtonSelectNone).setBackgroundResource(android.R.drawable.btn_default_small);
        }
        
        initContextMenu();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// loadCategories creates or requeries the cursor; the requery and notify below then
    	// refresh the rows.
    	loadCategories();
		if( m_cCursor!=null )
		{
	    	m_cCursor.requery();
	    	m_cAdapter.notifyDataSetChanged();
		}
		// Stores this class name under "lastScreen" in the preferences.
		App.setPrefStr("lastScreen", CategoryListActivity.class.getName());
		
		Log.d(TAG, "onResume() completed");
    }
    
    /**
     * Viewing a row opens the same editor as editing.
     */
    @Override
    protected boolean onView(int iItem, long lRecordId)
    {
    	return( onEdit(iItem, lRecordId) );
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);

    	MenuInflater inflater=getMenuInflater();
    	inflater.inflate(R.menu.category_list, menu);

    	return(true);
    }

    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem menuItem)
    {
    	super.onMenuItemSelected(featureId, menuItem);
    	// Super hands the item to onOptionsItemSelected or onContextItemSelected, and true is always returned.
    	
		return(true);
	}
    
    @Override
    protected void onAdd()
    {    
    	super.onAdd();
		Intent intent=new Intent(this, CategoryEditActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		// The record type filter is forwarded only when App.isPlanPlus is true.
		if( App.isPlanPlus(getContext() )==true )
			intent.putExtra("extraRecordType", m_iRecordTypeFilter);
		startActivity(intent);
    }
    
    @Override
    protected boolean onEdit(int iItem, long lRecordId)
    {
    	super.onEdit(iItem, lRecordId);
    	
    	// Any exception while starting the editor is logged and swallowed; true is returned either
    	// way.
    	try
    	{
	    	Intent intent=new Intent(this, CategoryEditActivity.class);
			// The edit URI is the categories content URI with the row id appended, e.g. id 12
			// gives CONTENT_URI/12.
			intent.setData(Uri.withAppendedPath(CL_Tables.Categories.CONTENT_URI, Long.toString(lRecordId)));
			intent.setAction(Intent.ACTION_EDIT);
			// The request code ACTIVITY_EDITRECORD is matched in onActivityResult, which requeries the list
			// after editing.
			startActivityForResult(intent, ACTIVITY_EDITRECORD);
    	}
    	catch( Exception e )
    	{
    		Log.e(TAG,  "onEdit()", e);
    	}

		return(true);
    }

    /**
     * Runs for every result from the editor, whatever the result code.
     */
    protected void onEditComplete()
    {
    	if( m_cCursor!=null )
    		m_cCursor.requery();
    	
    	if( m_cAdapter!=null )
    		m_cAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onDelete(long lRecordId)
    {
    	super.onDelete(lRecordId);
    	
    	final long lDeleteRecordId=lRecordId;
    	String sCategoryName=null;
    	// The name in column 1 is used for the confirmation text; it stays null when no row is
    	// found.
    	Cursor cursor=App.DB.getCategory(lRecordId);
    	
    	if( cursor!=null )
    	{
	    	if( cursor.moveToFirst()==true ) 
    		{
	    		sCategoryName=cursor.getString(1);
    		}
	    	cursor.close();
    	}
		
		// Runs after the user answers. Only the positive button in tablet mode clears the viewed
		// record id, but the refresh and onUserDeletedRecord run whichever button was pressed.
		App.deleteCategoryConfirm(getContext(), lRecordId, sCategoryName, new DejaLink.GenericCallback() {
			
			@Override
			public void onComplete(int iButtonType)
			{
		    	if( iButtonType==DialogInterface.BUTTON_POSITIVE && isTabletMode()==true )
		    		m_lViewRecordId=0;
		    	
				if( isMultiSelectMode()==true )	// if we deleted some items, go out of multi-select mode
					enableMultiSelectMode(false);

		    	refreshList();
				
		    	if( isTabletMode()==true )
		    		showTabletViewRecord(m_lViewRecordId);
		    	
		    	CategoryListActivity.this.onUserDeletedRecord(8, lDeleteRecordId);
			}
		});
    }
    
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.adjustContextMenu(menu, menuInfo);
    	
        // info is null when the menu is opened on the main layout rather than on a row.
        AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;

        // This moves the shared cursor to the long-pressed row and leaves it there.
        if( info!=null && m_cCursor.moveToPosition(info.position)==true )
        {
        	final int iSpecialCode=m_cCursor.getInt(5);
        	
        	// Rows with special code 90 or 100, and a menu opened without a row, get no delete
        	// item.
        	if( iSpecialCode==90 || iSpecialCode==100 )
            	menu.findItem(R.id.item_menu_delete).setVisible(false);
        }
        else if( info==null )
        	menu.findItem(R.id.item_menu_delete).setVisible(false);
        
        // A multi-picker already selects with checkboxes, so the separate multi-select entry is
        // hidden.
        if( m_bMultiPicker==true && menu.findItem(R.id.item_menu_select_multiple)!=null )
        	menu.findItem(R.id.item_menu_select_multiple).setVisible(false);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);

    	switch( requestCode )
    	{
    		case ACTIVITY_EDITRECORD:
    		{
    			onEditComplete();
    			break;
    		}
    	}
    }

    @Override
    protected void onChangeDisplaySize(int iDisplaySizeID)
    {
    	// The size is captured before the super call so a real change can be detected; the style
    	// is refreshed and the view rebuilt only then.
    	int iPrevSize=m_iDisplaySizeID;
    	
    	super.onChangeDisplaySize(iDisplaySizeID);

    	if( iPrevSize!=iDisplaySizeID )
    	{
    		m_cViewBinder.setStyle(getStyle()); // update the font size to match the new style
    		m_cAdapter.notifyDataSetChanged();
            initializeView();
    	}
    }

    @Override
    protected void onOptions()
    {
        super.onOptions();
        
    	// With alternate context items the options screen opens; otherwise the context menu opens
    	// on the main layout.
    	if( m_arrayAlternateContextItems!=null )
    	{    	
    		startActivity(new Intent(this, CategoryOptionsActivity.class));
    	}
    	else
    		openContextMenu(findViewById(R.id.LinearLayoutMain));
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	// A multi-picker toggles the checkbox and the stored state directly; nothing is returned
    	// until OK.
    	if( m_bMultiPicker==true )	// for multi pickers we are doing manual selection (don't need a cursor to stay on item)
    	{
    		if( isSelected(position)==false )
    		{
				((CheckBox)v.findViewById(R.id.checkBoxSelected)).setChecked(true);
                setSelected(position, true);
    		}
			else
			{
				((CheckBox)v.findViewById(R.id.checkBoxSelected)).setChecked(false);
                setSelected(position, false);
			}
    	}
    	else if( m_bPickerMode==true )
    	{
    		// A single pick returns the name from column 1. The activity finishes even when the
    		// lookup fails, and in that case no result is set.
    		Cursor c=App.DB.getCategory(id);
    		
    		if( c!=null && c.moveToFirst()==true )
    		{
    			Intent intent=new Intent();
    			intent.putExtra(EXTRA_CATEGORY_NAME, c.getString(1));
    	    	setResult(RESULT_OK, intent);
    		}

    		if( c!=null )
    			c.close();
    		finish();
    	}
    	else
    		super.onListItemClick(l, v, position, id);
    }

    /**
     * Positions beyond the stored list count as unselected.
     */
    protected boolean isSelected(int position)
	{
    	boolean bResult=false;
    	
    	if( m_ararySelectedIndexes.size()>position && m_ararySelectedIndexes.get(position))
    		bResult=true;
    	
		return(bResult);
	}
    
	/**
	 * Grows the list to the larger of position+1 and the cursor count, filling with false, then
	 * sets the entry. Example: an empty list with 5 rows and setSelected(2,true) gives 5 entries
	 * with index 2 true; position 7 gives 8 entries.
	 */
	protected void setSelected(int position, boolean value)
	{
		int iCapacity=position+1;
		
		if( m_cCursor!=null && iCapacity<m_cCursor.getCount() )
			iCapacity=m_cCursor.getCount();
			
		m_ararySelectedIndexes.ensureCapacity(iCapacity);
        for( int i=m_ararySelectedIndexes.size(); i<iCapacity; i++ )
        	m_ararySelectedIndexes.add(false); // initialize value
		m_ararySelectedIndexes.set(position, value);
	}

	protected void onOK()
	{
    	ListView l=getListView();
    	Intent intent=new Intent();
   		ArrayList<String> arrayNames=new ArrayList<String>();
   		ArrayList<Long> arrayIds=new ArrayList<Long>();
   		
   		
    	// In this path the single-name extra is always present but null.
    	intent.putExtra(EXTRA_CATEGORY_NAME, (String)null);

    	// The flag ends true only when the list is non-empty and every entry is true:
    	// [true,true,true] sends EXTRA_ALL_CATEGORIES, while [true,false] falls through to the
    	// per-row loop.
    	boolean bAnyChecked=false;
    	if( m_ararySelectedIndexes.size()>0 )
    		bAnyChecked=true;
		for( boolean bChecked:m_ararySelectedIndexes )
		{
			if( bChecked==false )
			{
				bAnyChecked=false;
				break;
			}
		}

		if ( bAnyChecked==true )
		{
			intent.putExtra(EXTRA_ALL_CATEGORIES, true);
		}
		else
		{
	    	int count=m_ararySelectedIndexes.size();
	    	for( int position=0; position<count; position++ )
	    	{
	    		if( m_ararySelectedIndexes.get(position)==true )
	    		{
		        	// Each selected position's id is looked up again; an id with no database row
		        	// adds nothing to either array.
		        	long id=l.getItemIdAtPosition(position);
		        	
		    		Cursor c=App.DB.getCategory(id);
		    		
		    		if( c!=null )
		    		{
			    		if( c.moveToFirst()==true )
				    	{
		    				arrayNames.add(c.getString(1));
		    				arrayIds.add(id);
				    	}
			    		c.close();
		    		}
	    		}
	    	}
			// The arrays are added only when non-empty, so an empty selection leaves both extras
			// absent.
			if( arrayNames.size()>0 )
				intent.putExtra(EXTRA_CATEGORY_NAMES, arrayNames.toArray(new String[arrayNames.size()]));
			if( arrayIds.size()>0 )
			{
				long[] arrayIdsLong=new long[arrayIds.size()];
				for(int i=0; i<arrayIdsLong.length; i++)
					arrayIdsLong[i]=arrayIds.get(i);
				intent.putExtra(EXTRA_CATEGORY_IDS, arrayIdsLong);
			}
		}

		// RESULT_OK is returned even when nothing is selected.
		setResult(RESULT_OK, intent);
		finish();
	}
	
	protected void onSelectAll()
	{
    	ListView l=getListView();
		// The count comes from the list view, and setSelected may still extend the list up to the
		// cursor count.
		int count=l.getCount();
		
		for( int i=0; i<count; i++ )
			setSelected(i, true);

		((SimpleCursorAdapter)(l.getAdapter())).notifyDataSetChanged();
	}
	
	protected void onSelectNone()
	{
    	ListView l=getListView();
		int count=l.getCount();
		
		for( int i=0; i<count; i++ )
			setSelected(i, false);
		
		((SimpleCursorAdapter)(l.getAdapter())).notifyDataSetChanged();
	}

	/**
	 * The position is kept in a field because the dismiss listener, created once in
	 * onCreateDialog, reads it later.
	 */
	protected void showChangeCategoryColorDialog(int colorIndex)
	{
		m_iChangeCategoryColorIndex=colorIndex;
		showDialog(DIALOG_COLORPICKER);
	}
	
	/** Update a category color. */
	protected void updateColor(int color, int colorIndex, int position)
	{
		// The row id is read through getCursor at the given position, while the refresh below uses
		// m_cCursor.
		Cursor cursor=getCursor();
		ContentValues cv=new ContentValues();

		if( cursor.moveToPosition(position)==true )
		{
			long lId=cursor.getLong(0);
			// The color is converted with AndroidToColor for storage, and the palette index is
			// saved with it.
			cv.put("color", CL_Tables.Categories.AndroidToColor(color));
			cv.put("colorIndex", colorIndex);
			App.DB.updateCategory(lId, cv);
			
			m_cCursor.requery();
			m_cAdapter.notifyDataSetChanged();
		}
	}

	@Override
    protected Dialog onCreateDialog(int id)
    {
		// The base class gets the first chance; the color picker is built only when it returns
		// null.
		Dialog d=super.onCreateDialog(id);
		
		if( d==null && id==DIALOG_COLORPICKER )
		{
			d=new ColorPickerDialog(getContext());
	        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0)
				{
					ColorPickerDialog d=(ColorPickerDialog)arg0;
					
					// The color is applied only when the dialog reports a choice. onPrepareDialog
					// clears that flag before each showing, so dismissing without a choice leaves
					// the color unchanged.
					if( d.m_bColorSet==true )
						updateColor(d.m_iColor, d.m_iColorIndex, m_iChangeCategoryColorIndex);
				}
			});
		}

    	return(d);
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
	    if( id==DIALOG_COLORPICKER )
    	{
    		ColorPickerDialog d=((ColorPickerDialog)dialog);
    		d.m_bColorSet=false;
    	}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Option and context selections both go to onMenuItem; a context selection always reports
    	// true.
    	return( onMenuItem(item.getItemId()) );
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
    	super.onContextItemSelected(aItem);
    	onMenuItem(aItem.getItemId());
        return(true);
    }
    
	/**
	 * Builds rows styled for the current display size and tags each bound row with its cursor
	 * position.
	 */
	protected class CategoryCursorAdapter extends SimpleCursorAdapter
	{
    	protected int m_iStyle=0;
    	protected int m_iStyleSmall=0;

    	protected GestureDetector m_gestureDetector=null;
    	protected int m_iPosition=-1;
		
	    public CategoryCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
	    {
	        super(context, layout, c, from, to);
	    }
	    
	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent)
	    {
	    	int iWidth;
	    	
	    	View v= super.newView(context, cursor, parent);
	    	
	    	(((TextView)v.findViewById(R.id.TextViewCategoryName))).setTextAppearance(getContext(), getStyle());
	    	
	    	BaseActivity.updateAllFonts((ViewGroup)v);
	    	
			// Measure the LinearLayoutLines and set the heights of the color line and clickable area accordingly.
	    	View vLines=v.findViewById(R.id.LinearLayoutLines);
	    	
    		// The lines layout is measured without limits; a positive measured height is copied to
    		// the color line and the clickable area.
    		vLines.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
    		iWidth=vLines.getMeasuredHeight();
    		if( iWidth>0 )
    		{
    			v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height=iWidth;
    			v.findViewById(R.id.ViewCategoryClickable).getLayoutParams().height=iWidth;
    		}
    		
    		// At creation the checkbox is visible only for a multi-picker; the binder adjusts it
    		// again on every bind.
    		v.findViewById(R.id.checkBoxSelected).setVisibility(((m_bMultiPicker==true) ? View.VISIBLE : View.GONE));
	    	
	    	return( v );
	    }
	    
	    @Override
		public void bindView(View view, Context context, Cursor cursor)
	    {
			super.bindView(view, context, cursor);
			
			view.setTag(cursor.getPosition());
		}
	}
	
    /**
     * Draws the color line and checkbox itself and sets plain column text on any other TextView.
     */
    private class CategoryViewBinder implements SimpleCursorAdapter.ViewBinder
    {
    	private int m_iStyle=0;
    	
    	protected View.OnClickListener m_cCategoryViewClick=null;

		public CategoryViewBinder(int iStyle)
    	{
			setStyle(iStyle);
			
			// One listener is shared by all rows; it reads the row position from the tag set in
			// setViewValue.
			m_cCategoryViewClick=new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					showChangeCategoryColorDialog((Integer)v.getTag());
				}
			};
    	}

    	@Override
		public boolean setViewValue(View view, Cursor cursor, int iColumnIndex)
    	{
	    	ClSqlDatabase.CategoryInfo cCategoryInfo;
	    	int iSpecialCode;
	    	int iCategoryColor;
	    	CategoryLineView clv;
	    	View vClickable;
    		boolean bResult=false;

    		if( view.getId()==R.id.CategoryLineViewCategory )
    		{
    	    	// The cache is keyed by the trimmed name from column 1; when there is no entry,
    	    	// the stored color string is converted instead.
    	    	cCategoryInfo=m_hashCategoryInfo.get( cursor.getString(1).trim());
    	    	iSpecialCode=cursor.getInt(5);
    	    	
    	    	clv=(CategoryLineView)view;
    	    	vClickable=((View)(view.getParent())).findViewById(R.id.ViewCategoryClickable);
    	    	vClickable.setTag(cursor.getPosition());
    	    	
    	    	if( cCategoryInfo!=null )
    	    		iCategoryColor=cCategoryInfo.m_iColor;
    	    	else // fall back to DB value if we have no cache
    	    		iCategoryColor=CL_Tables.Categories.ColorToAndroid(cursor.getString(iColumnIndex));

    	    	clv.clearColors();
    	        // Rows with special code 90 show no color line and have no click handler, so they
    	        // cannot be recolored.
    	        if( iSpecialCode==90 )
    	        {
    	            clv.setVisibility(View.INVISIBLE);
    	            vClickable.setOnClickListener(null);
    	        }
    	        else
    	        {
    	        	clv.setVisibility(View.VISIBLE);

    	            clv.addColor(iCategoryColor);
    	            vClickable.setOnClickListener(m_cCategoryViewClick);
    	        }

    	    	bResult=true;
    		}
    		else if( view.getId()==R.id.checkBoxSelected )
        	{
    			// A multi-picker shows its own selection list; otherwise the checkbox follows the
    			// base class multi-select mode.
    			if( m_bMultiPicker==true )
    	    	{
    				view.setVisibility(View.VISIBLE);
    	    		if( isSelected(cursor.getPosition())==true )
    	    			((CheckBox)view).setChecked(true);
    	    		else
    	    			((CheckBox)view).setChecked(false);
    	    	}
				else // show and hide the checkbox as needed.
				{
					CheckBox c=(CheckBox)view;
					
					if( isMultiSelectMode()==true )
					{
						c.setVisibility(View.VISIBLE);
						c.setChecked( isListItemSelected(cursor.getPosition()) );
					}
					else
					{
						c.setVisibility(View.GONE);
					}
				}
	    		
    			bResult=true;
        	}
    	    
    		// Unhandled TextViews get the raw column string; returning false for other views
    		// leaves them to the adapter's default binding.
    		if( (view instanceof TextView) && bResult==false)
    		{
	    		((TextView)view).setText(cursor.getString(iColumnIndex));
	    		bResult=true;
    		}
    		
    		return(bResult);
		}
    	
		public void setStyle(int iStyle)
		{
			m_iStyle=iStyle;
		}    		
    }

	public static Intent getLaunchIntent(Context c)
	{
		return( new Intent(c, CategoryListActivity.class) );
	}

	@Override
	protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
	{
		ArrayList<GenericOptionList.GenericOption> arrayOptions=new ArrayList<GenericOptionList.GenericOption>();

		arrayOptions.add(new GenericOptionList.GenericOption(MULTISELECT_DELETE, getString(R.string.Delete), R.drawable.menu_delete));
		
		// One option is always added, so the array is never null here.
		return( (arrayOptions.size()>0) ? arrayOptions.toArray(new GenericOptionList.GenericOption[arrayOptions.size()]) : null );
	}
	
	@Override
	protected void onMultiSelectDeleteConfirmed(ArrayList<Object> arrayObjects)
	{
        if( App.DB==null )
            return;

		Log.d(TAG, "onMultiSelectDeleteConfirmed()");

		// Each id is deleted in turn, then multi-select mode is left and the list is refreshed.
		for( Long lId:arrayObjectToLong(arrayObjects) )
			App.deleteCategory(getContext(), lId);
		
		enableMultiSelectMode(false);
		refreshList();
	}
	
	@Override
	protected int getEditLayoutId()
	{
		return( R.layout.category_edit );
	}
	
	@Override
	protected int getMenuId()
	{
		return( R.menu.mainmenu );
	}
	
	@Override
	protected int getViewLayoutId()
	{
		return( R.layout.category_edit );
	}
	
	/**
	 * The cursor is requeried whatever the flag says.
	 */
	@Override
	protected void refreshList(boolean bRequeryCursor)
	{
		if( m_cCursor!=null )
			m_cCursor.requery();
	}
	
	@Override
	protected String getContextMenuSelectionName()
	{
		String sName="";
		
		// Returns the name from column 1 at the context row, or an empty string when there is no
		// valid position or cursor.
		if( m_iContextRecordPosition>=0 && m_cCursor!=null && m_cCursor.moveToPosition(m_iContextRecordPosition)==true )
			sName=m_cCursor.getString(1);
		
		return(sName);
	}
}
