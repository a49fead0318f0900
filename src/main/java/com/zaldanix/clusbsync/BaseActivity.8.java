package com.zaldanix.clusbsync;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationListener;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Spinner;

import androidx.activity.ComponentActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public abstract class BaseActivity extends ComponentActivity implements LocationListener, TitleBarHelper.TitleBar
{
    protected int                           m_iThemeID = 0;
    protected int                           m_iContextRecordPosition;
    protected boolean                       m_bContextMenuVisible;
    
    // Category filter related
    protected Hashtable<String, ClSqlDatabase.CategoryInfo>   m_hashCategoryInfo;      // Hash keyed by upper case category name and containing CategoryInfo objects
    protected ArrayList<ClSqlDatabase.CategoryInfo>           m_cCategoryInfoArray;    // List of all category info
    /**
     * 0 means this screen has no category filter bar, and updateCategoryFilterButton does nothing.
     */
    protected int                               m_iCategoryButtonViewParentID;
    
    protected boolean                       m_bMaskPrivate;
    protected boolean                       m_bHidePrivate;
    
    protected Handler                       m_handler;
    protected boolean                       m_bUserPressedBack;
    
    protected boolean                       m_bInitializedListView;
    protected ListAdapter                   m_cListAdapter;
    protected ExpandableListAdapter         m_cExpandableListAdapter;
    protected int                           m_iGroupPos;
    
    protected long                          m_lActivityStart;
    
    protected String                        m_sNoCategoryName;      // Cached name of the "No Category" category
    protected boolean                       m_bUseOptionsMenu;
    protected boolean                       m_bUseSideSearch;
    protected String                        m_sCategoryFilter;
    /**
     * Rewrites the stored names of the All Categories and No Category rows to the current locale's
     * strings. Rows with id <= 0 are left untouched.
     */
    protected void updateCategoryLanguage()
    {
        Log.d("BaseActivity", "Updating special categories to current language");

        if(App.DB != null)
        {
            // All Categories
            Cursor SpecialCategoryCursor = App.DB.getCategoryBySpecialCode(90);
            if (SpecialCategoryCursor != null)
            {
                if (SpecialCategoryCursor.moveToFirst())
                {
                    long lID = SpecialCategoryCursor.getLong(0);
                    if (lID > 0)
                    {
                        ContentValues values = new ContentValues();
                        values.put("clxcategory", getContext().getString(R.string.all_categories));
                        App.DB.updateCategory(lID, values);
                    }
                }

                // Closed whether or not a row was found, so an empty result does not leak the
                // cursor.
                SpecialCategoryCursor.close();
            }

            // No Category
            SpecialCategoryCursor = App.DB.getCategoryBySpecialCode(100);
            if (SpecialCategoryCursor != null)
            {
                if (SpecialCategoryCursor.moveToFirst())
                {
                    long lID = SpecialCategoryCursor.getLong(0);
                    if (lID > 0)
                    {
                        ContentValues values = new ContentValues();
                        values.put("clxcategory", getContext().getString(R.string.no_category));
                        App.DB.updateCategory(lID, values);
                    }
                }

                SpecialCategoryCursor.close();
            }
        }
    }
    protected ClSqlDatabase.CategoryInfo getCategoryInfo(String sName)
    {
        ClSqlDatabase.CategoryInfo cCategoryInfo = null;
        // m_sNoCategoryName is only filled in by getCategoryColor. Until then a null name never
        // matches here.
        if(m_hashCategoryInfo == null)
            initializeCategoryInfoArray();

        if(sName == null)
            sName = "";

        // Ignore the "No Category" category
        if(sName.equalsIgnoreCase(m_sNoCategoryName) == true)
            sName = "";

        // Trimming happens after the "No Category" check, so only an untrimmed, case-insensitive
        // match is folded into the "" key.
        sName = sName.trim();
        if(m_hashCategoryInfo != null)
            cCategoryInfo = m_hashCategoryInfo.get(sName.toUpperCase());

        return(cCategoryInfo);
    }
    protected int getCategoryColor(String sCategory)
    {
        ClSqlDatabase.CategoryInfo cCategoryInfo = null;
        int iColor = 0;

        // Make sure the category info is loaded
        if(m_hashCategoryInfo == null)
            initializeCategoryInfoArray();

        // Lets get the no category name if needed
        if(m_sNoCategoryName == null)
        {
            if(App.DB != null)
                cCategoryInfo = App.DB.getCategoryInfoBySpecialCode(100);

            if(cCategoryInfo != null)
                m_sNoCategoryName = cCategoryInfo.m_sName;
        }

        if(sCategory == null)
            sCategory = "";

        // Ignore the "No Category" category
        if(sCategory.equalsIgnoreCase(m_sNoCategoryName) == true)
            sCategory = "";

        // The lookup key is trimmed and upper-cased to match how m_hashCategoryInfo is keyed.
        sCategory = sCategory.trim();

        if(m_hashCategoryInfo != null)
            cCategoryInfo = m_hashCategoryInfo.get(sCategory.toUpperCase());

        // Cached colour wins. Otherwise the database is asked, and the result is 0 when it is
        // unavailable.
        if(cCategoryInfo != null)
            iColor = cCategoryInfo.m_iColor;
        else if(App.DB != null)
            iColor = App.DB.getCategoryColor(0, sCategory);

        return(iColor);
    }
    protected void onShowSearch()
    {
        onSearchRequested();
    }

    protected void updateCategoryFilterButton()
    {
        // The filter counts as in use only when the preference is exactly 1.
        long lUseCategories = App.getPrefLong(getContext(), "categoryListViewFilter");
        boolean bFilterUsed = lUseCategories==1;
        boolean bFilterAll = true;
        boolean bFilterNone = true;
        int iSelectedCount = 0;

        // Allow user to change category filter by pressing the Filter Button
        View.OnClickListener CategoryClickListener = new View.OnClickListener()
        {
            public void onClick(View OnClickView)
            {
                showDialog(5889008);
            }
        };


        if (m_iCategoryButtonViewParentID != 0)
        {
            View UpdateView = findViewById(m_iCategoryButtonViewParentID);

            if(UpdateView != null)
            {
                ViewGroup UpdateLayout = (ViewGroup)UpdateView;
                UpdateLayout.removeAllViews();

                if(m_cCategoryInfoArray == null)
                    initializeCategoryInfoArray();

                int iCount = m_cCategoryInfoArray.size();
                for(int iIndex = 0; iIndex < iCount; iIndex++)
                {
                    ClSqlDatabase.CategoryInfo cCategoryInfo = m_cCategoryInfoArray.get(iIndex);
                    // Special code 90 is the "All Categories" row, so it never counts toward the
                    // checked or unchecked totals.
                    if(cCategoryInfo.m_iSpecialCode != 90)
                    {
                        if(cCategoryInfo.m_bChecked == false)
                            bFilterAll = false;
                        else
                        {
                            bFilterNone = false;
                            iSelectedCount++;
                        }
                    }
                }

                // When every category or none is checked, the bar is hidden unless the filter
                // preference is on. If it is on, the bar shows a single "all categories" button.
                if( bFilterAll == true ||
                    bFilterNone == true   ) // If all categories are checked or unchecked then just show all as filtered
                {
                    UpdateView.setVisibility(bFilterUsed == true ? View.VISIBLE : View.GONE);

                    if(bFilterUsed == true)
                    {
                        Utility.createCategoryButton(   getContext(),
                                                        UpdateLayout,
                                                        getString(R.string.all_categories),
                                                        CL_Tables.Categories.getNoCategoryColor(m_iThemeID),
                                                        CategoryClickListener);
                    }
                }
                else
                {
                    int iButtonCount = 0;
                    for(int iIndex = 0; iIndex < iCount; iIndex++)
                    {
                        ClSqlDatabase.CategoryInfo cCategoryInfo = m_cCategoryInfoArray.get(iIndex);
                        if( cCategoryInfo.m_iSpecialCode != 90 &&
                                cCategoryInfo.m_bChecked == true   )
                        {
                            // Named buttons go only to the first two checked categories, plus a
                            // third when exactly three are checked. With more than three, the
                            // third slot becomes an "other" summary instead. For example, 5
                            // checked gives A, B and "3 other categories" (5 - 2). Later
                            // categories still advance iButtonCount but get no button.
                            if( iButtonCount < 2 ||
                                    (iButtonCount == 2 && iSelectedCount == 3)     )
                            {
                                int iColor = cCategoryInfo.m_iColor;

                                // On black themes, don't allow pure black, it won't be visible
                                if( (m_iThemeID == R.style.CLTheme_Black || m_iThemeID == R.style.CLThemeCard_Black ) &&
                                        (iColor == Color.rgb(0, 0, 0)||iColor == 0x0ff000000||iColor == 0) )
                                    iColor = Color.rgb(128, 128, 128);

                                // On white themes, don't allow pure white, it won't be visible
                                if( (m_iThemeID == R.style.CLTheme_White || m_iThemeID == R.style.CLThemeCard_White ) &&
                                    (iColor == Color.rgb(255, 255, 255)||iColor == 0x0ffffffff||iColor == 0) )
                                    iColor = Color.rgb(128, 128, 128);

                                View cButton = Utility.createCategoryButton(  getContext(),
                                                                              UpdateLayout,
                                                                              cCategoryInfo.m_sName,
                                                                              iColor,
                                                                              CategoryClickListener);

                                // Allow the button to be wrapped
                                ((LinearLayout.LayoutParams)cButton.getLayoutParams()).weight = 1;
                                // All buttons start from the same base width with equal weight, so
                                // leftover row space is split evenly between them.
                                cButton.getLayoutParams().width = 100;
                                UpdateLayout.updateViewLayout(cButton, cButton.getLayoutParams());
                            }
                            else if(iButtonCount == 2 && iSelectedCount > 3)
                            {
                                // Show other button even if we have a space left to keep button order consistent
                                String sName = Utility.getString(getString(R.string.x_other_categories), Integer.toString(iSelectedCount-iButtonCount));

                                int iColor = CL_Tables.Categories.COLORS[10];
                                View cButton = Utility.createCategoryButton(  getContext(),
                                                                              UpdateLayout,
                                                                              sName,
                                                                              iColor,
                                                                              CategoryClickListener);

                                // Allow the button to be wrapped
                                ((LinearLayout.LayoutParams)cButton.getLayoutParams()).weight = 1;
                                cButton.getLayoutParams().width = 100;
                                UpdateLayout.updateViewLayout(cButton, cButton.getLayoutParams());

                            }

                            iButtonCount++;
                        }
                    }

                    UpdateView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    protected void onChangeCategoryFilter(String sCategory)
    {
        m_sCategoryFilter = sCategory;
        updateCategoryFilterButton();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItem MenuItem = null;

        // The show/hide private item is visible only when the database is missing or either
        // private preference is on. Its title offers the opposite of the current state.
        if( (MenuItem = menu.findItem(R.id.item_menu_showprivate)) != null )
        {
            long lMaskPrivate = App.getPrefLong("maskPrivate", 0);
            long lHidePrivate = App.getPrefLong("hidePrivate", 0);

            if( App.DB == null ||
                    lMaskPrivate != 0 ||
                    lHidePrivate != 0    )
            {
                if( m_bMaskPrivate == true  ||
                        m_bHidePrivate == true     )
                    MenuItem.setTitle(getString(R.string.show_private));
                else
                    MenuItem.setTitle(getString(R.string.hide_private));
            }
            else
                MenuItem.setVisible(false);
        }

        if(m_bUseOptionsMenu == false)
        {
            // Returning false below keeps the system menu from showing. onOptions is posted
            // instead so it runs after this preparation pass finishes. It is skipped if Back was
            // pressed in the 1 ms before it runs. m_handler must already be set.
            m_handler.postDelayed(new Runnable(){
                public void run()
                {
                    if(m_bUserPressedBack == true)
                        return;

                    onOptions();
                }
            }, 1);
        }

        return(m_bUseOptionsMenu);
    }

    protected void selectSpinnerItem(Spinner spinner, long lId)
    {
        if(spinner != null)
        {
            int iCount = spinner.getCount();
            for(int iIndex = 0; iIndex < iCount; iIndex++)
            {
                // Every spinner item must be a Utility.SpinnerItem, or the cast throws. If no id
                // matches, the current selection is left as is.
                if(((Utility.SpinnerItem)spinner.getItemAtPosition(iIndex)).m_lId == lId)
                {
                    spinner.setSelection(iIndex);
                    break;
                }
            }
        }
    }

    /**
     * Returns the first case-insensitive name match, or -1 if none or the list is not loaded. "*"
     * or null resolves to the special-code 90 row, and "-" to the special-code 100 row.
     */
    protected int findCategoryIndexByName(String sName)
    {
        int iIndex = 0;
        int iFound = -1;
        // "*" (or no name) means all categories, "-" means no category
        boolean bNotFound = sName == null || sName.equals("*") || sName.equals("-");

        if(bNotFound == false && m_cCategoryInfoArray != null)
        {
            for(iIndex = 0; iIndex < m_cCategoryInfoArray.size(); iIndex++)
            {
                if(m_cCategoryInfoArray.get(iIndex).m_sName.equalsIgnoreCase(sName))
                {
                    iFound = iIndex;
                    break;
                }
            }
        }
        else if(m_cCategoryInfoArray != null)
        {
            int iSpecialCode = 90;

            if(sName != null && sName.equals("-"))
                iSpecialCode = 100;

            for(iIndex = 0; iIndex < m_cCategoryInfoArray.size(); iIndex++)
            {
                if(m_cCategoryInfoArray.get(iIndex).m_iSpecialCode == iSpecialCode)
                {
                    iFound = iIndex;
                    break;
                }
            }
        }

        return(iFound);
    }
    /**
     * The index is valid because it comes from the same m_cCategoryInfoArray that is read here.
     */
    protected ClSqlDatabase.CategoryInfo findCategoryByName(String sName)
    {
        ClSqlDatabase.CategoryInfo cCategoryInfo = null;
        int iIndex = findCategoryIndexByName(sName);
        if(iIndex >= 0)
            cCategoryInfo = m_cCategoryInfoArray.get(iIndex);

        return(cCategoryInfo);
    }

    protected ListView getListView()
    {
        View cView = null;
        ListView cListView = null;

        cView = findViewById(android.R.id.list);
        if(cView != null && cView instanceof ListView)
            cListView = (ListView)cView;

        return(cListView);
    }

    /**
     * Falls back to R.id.listExpandable when android.R.id.list is absent or is not expandable.
     */
    protected ExpandableListView getExpandableListView()
    {
        View cView = null;
        ExpandableListView cListView = null;

        cView = findViewById(android.R.id.list);
        if(cView != null && cView instanceof ExpandableListView)
            cListView = (ExpandableListView)cView;
        else
        {
            // Try another expandable list id if one is used
            cView = findViewById(R.id.listExpandable);

            if(cView != null && cView instanceof ExpandableListView)
                cListView = (ExpandableListView)cView;
        }

        return(cListView);
    }

    protected ListAdapter getListAdapter()
    {
        ListAdapter cAdapter = null;
        ListView cListView = getListView();

        if(cListView != null)
            cAdapter = cListView.getAdapter();

        return(cAdapter);
    }

    protected ExpandableListAdapter getExpandableListAdapter()
    {
        ExpandableListAdapter cAdapter = null;
        ExpandableListView cListView = getExpandableListView();

        if(cListView != null)
            cAdapter = cListView.getExpandableListAdapter();

        return(cAdapter);
    }

    protected long getSelectedItemId()
    {
        long lSelectedItemId = -1;
        ListView cListView = getListView();

        if(cListView != null)
            lSelectedItemId = cListView.getSelectedItemId();

        return(lSelectedItemId);
    }

    protected int getSelectedItemPosition()
    {
        int iSelectedItemPosition = -1;
        ListView cListView = getListView();

        if(cListView != null)
            iSelectedItemPosition = cListView.getSelectedItemPosition();

        return(iSelectedItemPosition);
    }

    /**
     * The adapter is stored only when a ListView exists. A call made before the layout is set is
     * dropped, not deferred.
     */
    protected void setListAdapter(ListAdapter adapter)
    {
        ListView cListView = getListView();

        if(cListView != null)
        {
            m_cListAdapter = adapter;
            cListView.setAdapter(adapter);
        }
        else
            Log.d("BaseActivity", "setListAdapter() failed, no ListView found");
    }

    protected void setListAdapter(ExpandableListAdapter adapter)
    {
        ExpandableListView cListView = getExpandableListView();

        if(cListView != null)
        {
            m_cExpandableListAdapter = adapter;
            cListView.setAdapter(adapter);
        }
        else
            Log.d("BaseActivity", "setListAdapter() failed, no ExpandableListView found");
    }

    protected void setSelection(int iPosition)
    {
        ListView cListView = getListView();

        if(cListView != null)
            cListView.setSelection(iPosition);
    }

    /**
     * Clicks are ignored while a context menu or dialog is open. True is always returned, so the
     * click counts as handled even when ignored or failed.
     */
    protected boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        try
        {
            if(m_bContextMenuVisible == false && isDialogOpen() == false)
            {
                // Remembered so the no-argument getCursor calls resolve against this group.
                m_iGroupPos = groupPosition;

                if(isMultiSelectMode() == true)
                    onListItemSelect(groupPosition, childPosition, id);
                else
                    onView(childPosition, id);
            }
        }
        catch(Exception e)
        {
            Log.e("BaseActivity", "onChildClick()", e);
        }

        return(true);
    }

    /**
     * Runs once per layout. setContentView clears the flag so a new layout's list views get
     * listeners and the stored adapters are reattached.
     */
    protected void initializeListView()
    {
        if(m_bInitializedListView == false)
        {
            ListView cListView = getListView();

            if(cListView != null)
            {
                cListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {onListItemClick((ListView)adapterView, view, position, id);}

                });
            }

            ExpandableListView cExpandableListView = getExpandableListView();

            if(cExpandableListView != null)
            {
                if(m_cExpandableListAdapter != null)
                    cExpandableListView.setAdapter(m_cExpandableListAdapter);

                cExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
                {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) { return(BaseActivity.this.onChildClick(parent, v, groupPosition, childPosition, id));}

                });

                cExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
                {

                    @Override
                    public void onGroupCollapse(int groupPosition) {BaseActivity.this.onGroupCollapse(groupPosition);}

                });

                cExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
                {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) { return BaseActivity.this.onGroupClick(parent, v, groupPosition, id);}

                });
            }

            if(m_cListAdapter != null)
                setListAdapter(m_cListAdapter);

            if(m_cExpandableListAdapter != null)
                setListAdapter(m_cExpandableListAdapter);

            // The empty view starts hidden regardless of adapter contents.
            View EmptyView = findViewById(android.R.id.empty);

            if(EmptyView != null)
                EmptyView.setVisibility(View.GONE);

            m_bInitializedListView = true;
        }
    }

    protected Cursor getCursor()
    {
        return(getCursor(false));
    }
    protected Cursor getCursor(boolean bGetChildCursor)
    {
        // Defaults to the group last clicked in onChildClick and the stored context record
        // position.
        return(getCursor(bGetChildCursor, m_iGroupPos, m_iContextRecordPosition));
    }
    protected Cursor getCursor(boolean bGetChildCursor, long lPackedPosition)
    {
        // Unpacks an ExpandableListView packed position into its group and child indexes.
        return(getCursor(bGetChildCursor, ExpandableListView.getPackedPositionGroup(lPackedPosition), ExpandableListView.getPackedPositionChild(lPackedPosition)));
    }
    /**
     * An expandable adapter takes precedence. If one exists but is not a SimpleCursorTreeAdapter,
     * null is returned without falling back to the plain list. Child cursors are only available
     * from a SimpleCursorTreeAdapter. Any exception yields null.
     */
    protected Cursor getCursor(boolean bGetChildCursor, int iGroupPosition, int iChildPosition)
    {
        Cursor cCursor = null;

        try
        {
            ExpandableListAdapter cExpandableAdapter = getExpandableListAdapter();
            if(cExpandableAdapter != null)
            {
                if(cExpandableAdapter instanceof SimpleCursorTreeAdapter)
                {
                    if(bGetChildCursor == false)
                        cCursor = ((SimpleCursorTreeAdapter)cExpandableAdapter).getCursor();
                    else
                        cCursor = (Cursor)((SimpleCursorTreeAdapter)cExpandableAdapter).getChild(iGroupPosition, iChildPosition);
                }
            }
            else
            {
                ListAdapter cAdapter = getListAdapter();
                if(cAdapter != null)
                {
                    if(cAdapter instanceof SimpleCursorAdapter)
                        cCursor = ((SimpleCursorAdapter)cAdapter).getCursor();
                }
            }
        }
        catch(Exception e)
        {
            Log.e("BaseActivity", "getCursor("+bGetChildCursor+", "+iGroupPosition+", "+iChildPosition+")", e);
        }

        return(cCursor);
    }
    /**
     * With no database the activity closes instead of refreshing.
     */
    protected void notifyDataSetChanged()
    {
        if(App.DB == null)
            finish();
        else
        {
            ExpandableListAdapter cExpandableListAdapter = getExpandableListAdapter();
            // The expandable adapter is checked first. The plain list adapter is notified only
            // when there is no SimpleCursorTreeAdapter.
            if(cExpandableListAdapter != null && cExpandableListAdapter instanceof SimpleCursorTreeAdapter)
                ((SimpleCursorTreeAdapter)cExpandableListAdapter).notifyDataSetChanged();
            else
            {
                ListAdapter cAdapter = getListAdapter();
                if(cAdapter != null)
                {
                    if(cAdapter instanceof SimpleCursorAdapter)
                        ((SimpleCursorAdapter)cAdapter).notifyDataSetChanged();
                }
            }
        }
    }
    protected boolean isListView()
    {
        return(getListView() != null);
    }
    protected boolean isExpandableListView()
    {
        return(getExpandableListView() != null);
    }

    @Override
    public void setContentView(int iLayoutResID)
    {
        super.setContentView(iLayoutResID);

        // Must be cleared before initializing, or a replaced layout would keep unwired list views.
        m_bInitializedListView = false;
        initializeListView();
    }

    protected void expandAllGroups()
    {
        ExpandableListView cExpandableListView = getExpandableListView();

        if(cExpandableListView != null)
        {
            ExpandableListAdapter cAdapter = getExpandableListAdapter();
            if(cAdapter != null)
            {
                int iCount = cAdapter.getGroupCount();
                for(int iIndex = 0; iIndex < iCount; iIndex++)
                    cExpandableListView.expandGroup(iIndex);
            }
        }
    }

    /**
     * Group ids rather than positions are saved, so expansion can be restored after the groups are
     * re-queried or reordered. An empty array, never null, is returned when nothing is expanded or
     * there is no list.
     */
    protected long[] getExpandedGroupIds()
    {
        ArrayList<Long> cGroupIds = new ArrayList< Long >();
        long[] lGroupIds = null;

        ExpandableListView cExpandableListView = getExpandableListView();

        if(cExpandableListView != null)
        {
            ExpandableListAdapter cAdapter = getExpandableListAdapter();
            if(cAdapter != null)
            {
                int iCount = cAdapter.getGroupCount();
                for(int iIndex = 0; iIndex < iCount; iIndex++)
                {
                    if(cExpandableListView.isGroupExpanded(iIndex) == true)
                        cGroupIds.add(cAdapter.getGroupId(iIndex));
                }
            }
        }

        lGroupIds = new long[cGroupIds.size()];
        for(int iIndex = 0; iIndex < lGroupIds.length; iIndex++)
            lGroupIds[iIndex] = cGroupIds.get(iIndex);

        return(lGroupIds);
    }

    /**
     * Groups are matched by id. Saved ids that no longer exist are ignored, and groups already
     * expanded are not collapsed.
     */
    protected void expandGroups(long[] lExpandedGroups)
    {
        if( lExpandedGroups != null &&
                lExpandedGroups.length != 0    )
        {
            HashMap<Long, Boolean> cIdMap = new HashMap<Long, Boolean>();

            for(long lId : lExpandedGroups)
                cIdMap.put(Long.valueOf(lId), true);

            ExpandableListView cExpandableListView = getExpandableListView();

            if(cExpandableListView != null)
            {
                ExpandableListAdapter cAdapter = getExpandableListAdapter();
                if(cAdapter != null)
                {
                    int iCount = cAdapter.getGroupCount();
                    for(int iIndex = 0; iIndex < iCount; iIndex++)
                    {
                        long lId = cAdapter.getGroupId(iIndex);
                        if(cIdMap.containsKey(lId) == true)
                            cExpandableListView.expandGroup(iIndex);
                    }
                }
            }
        }
    }

    protected boolean isAdvertisingOn()
    {
        // Ads are considered on only in portrait, with the preference set, and outside tablet
        // mode.
        return(  App.isLandscape(getContext()) == false && App.getPrefLong("advertisements", 0) != 0 && isTabletMode() == false  );
    }
    @Override
    public boolean onSearchRequested()
    {
        boolean bResult = false;

        // Side search returns false, so no system search UI is started.
        if(m_bUseSideSearch == true)
        {
            openSideSearch(getRecordType());
            bResult = false;
        }
        else
        {
            // The SearchProvider statics are filled in before the search starts so it sees this
            // screen's record type and category filters.
            SearchProvider.LOCAL_SEARCH = true;
            SearchProvider.FIRST_RECORD_TYPE_SEARCH = getRecordType();
            SearchProvider.CATEGORY_FILTER = getCategoryFilters();

            // Speech listening is closed so it does not compete with the search UI.
            if(SpeechRecognition.isSpeechRecognitionStarted() == true)
            {
                Log.d("BaseActivity", "Pausing speech listening due to search request");
                SpeechRecognition.closeSpeechRecognition();
            }

            bResult = super.onSearchRequested();
        }

        return(bResult);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        m_lActivityStart = System.currentTimeMillis();
        // Registered in onStart and unregistered in onStop, so the receiver is active only while
        // the activity is visible.
        registerShakeReceiver();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        unregisterShakeReceiver();
    }
}
