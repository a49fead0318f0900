package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A dialog that lists any objects by their toString(). In single-select mode, tapping an entry
 * sets m_oResult and closes. In multi-select mode, taps toggle checked flags on the option objects
 * until OK, back or cancel.
 */
public class GenericOptionList extends Dialog {
    public static final String TAG = "GenericOptionList";

    // different sizes that can be set with setSize()
    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_LARGE  = 1;
    public static final int SIZE_ICON   = 2;
    public static final int SIZE_SMALL  = 3;
    
    private ListView         m_cListViewOptions = null;
    private GenericOptionAdapter m_cAdapter     = null;
    private int              m_iSize            = SIZE_NORMAL;
    private int              m_iLayoutResourceID = R.layout.generic_option_entry;
    private boolean          m_bMultiSelect     = false;
    private Handler          m_handler          = null;
    private boolean          m_bOnCreateCalled  = false;

    public Object[]      m_oOptions     = null;
    public Object        m_oResult      = null; // what was actually selected
    public String        m_sTitle       = null; // title to use
    public boolean       m_bCanceled    = false;
    public String        m_sMessagePrompt = null; // optional string to display above options
    public boolean[]     m_bSelected    = null; // optional, valid for multi-selection mode, array of booleans indicating which options are selected, only applies if equal to size of m_oOptions
    protected int        m_iIndex       = -1; // index of option to be considered the default
    protected int        m_iImageWidth  = 0; // typically only used for SIZE_ICON, used to force image icons to be the same size
    protected int        m_iImageHeight = 0; // typically only used for SIZE_ICON, used to force image icons to be the same size
    protected OnShowListener m_cOnShowListener = null; // set to be notified when the dialog is being shown
    public int           m_iHapticModeOnShow = -1; // if set to >= 0 it will call performHapticFeedback with this mode some milliseconds after the dialog has been shown.
    public boolean       m_bBackPressed      = false; // set to true if the back button was pressed, this is generally checked by OnCancelListeners.
    private boolean       m_bUnfiledAsSingle  = true; // Special case where 'Unfiled' merely becomes the only category when check.
    public boolean        m_bLongClick        = false; // indicates that the click was a long click
    
    private Context m_cContext;
    private int     m_iThemeID;
    
    /**
     * Rows are built from m_oOptions as it is at draw time. With null options the count is 0, so
     * no row is ever requested.
     */
    private class GenericOptionAdapter extends BaseAdapter {
      
      @Override
      public int getCount() {
        if(m_oOptions!=null)
          return m_oOptions.length;
        
        return 0;
      }

      @Override
      public Object getItem(int iPosition) {
        return m_oOptions[iPosition];
      }

      @Override
      public long getItemId(int iPosition) {
        return iPosition;
      }

      @Override
      public View getView(int iPosition, View cConvertView, ViewGroup cParent) {
        Object oItem = getItem(iPosition);
        GenericOption cOption = null;
        ClSqlDatabase.CategoryInfo cCategory = null;
        
        View cView;
        // Recycled rows already had their fonts updated when first inflated, so only new rows need
        // it.
        if (cConvertView != null) 
          cView = cConvertView;
        else
        {
          cView = View.inflate(m_cContext, m_iLayoutResourceID, null);
 
          BaseActivity.updateAllFonts((ViewGroup) cView);
        }

        TextView cTextViewOption = (TextView)cView.findViewById(R.id.TextViewOption);
        ImageView cImageIcon = (ImageView)cView.findViewById(R.id.ImageViewIcon);
        LinearLayout cLinearCategory = (LinearLayout)cView.findViewById(R.id.LinearLayoutCategory);
        LinearLayout cLinearMain = (LinearLayout)cView.findViewById(R.id.LinearLayoutMain);

        CheckBox cCheckBox = (CheckBox)cView.findViewById(R.id.checkBoxCheck);

        if(oItem !=null)
        {
          cTextViewOption.setText(oItem.toString());
          
          if(oItem instanceof GenericOption)
          {
            cOption = (GenericOption)oItem;
          }
          else if(oItem instanceof ClSqlDatabase.CategoryInfo)
            cCategory = (ClSqlDatabase.CategoryInfo)oItem;
        }
        
        // SIZE_SMALL matches neither branch and keeps the text size from the row layout.
        if(m_iSize ==SIZE_LARGE)
        {
          cTextViewOption.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
        }
        else if(m_iSize ==SIZE_ICON || m_iSize ==SIZE_NORMAL)
        {
          cTextViewOption.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        }

        // Rows for every size but SIZE_ICON drop the icon and category box and get a 50dp minimum
        // height.
        if(m_iSize !=SIZE_ICON)
        {
          cImageIcon.setVisibility(View.GONE); 
          cLinearCategory.setVisibility(View.GONE);          
          cView.setMinimumHeight(dipToPixel(50));
        }
        
        if(m_iSize ==SIZE_ICON)
        {
          ImageView cIcon = (ImageView)cView.findViewById(R.id.ImageViewIcon);
          LinearLayout cLinearCategory2 = (LinearLayout)cView.findViewById(R.id.LinearLayoutCategory);

          if(cCategory !=null)
          {
            // use the width and height to display the entire size of the category item
            cLinearCategory2.getLayoutParams().height = dipToPixel(40);
            cLinearCategory2.getLayoutParams().width = dipToPixel(40);
            
            // INVISIBLE keeps the box's space, unlike GONE, so a colourless category's label still
            // lines up with the coloured ones.
            if(cCategory.m_iColor ==0 && (cCategory.m_lID ==0 || cCategory.m_iSpecialCode==90) )
              cLinearCategory2.setVisibility(View.INVISIBLE);
            else
              Utility.createCategoryBox(m_cContext, cLinearCategory2, cCategory.m_iColor, cCategory.m_iColorBorder);
            
            if(cIcon !=null)
              cIcon.setVisibility(View.GONE);
          }
          else if(oItem instanceof MenuItem)
          {
            MenuItem  cMenuItem = (MenuItem)oItem;
            
            Drawable cDrawable = cMenuItem.getIcon();
            if(cDrawable !=null)
              cIcon.setImageDrawable(cDrawable);
            
            cTextViewOption.setText(cMenuItem.getTitle());
          }
          else if(cOption !=null)
          {
            if(cOption.m_cCategoryInfo !=null)
            {
              // use the width and height to display the entire size of the category item
              Utility.createCategoryBox(m_cContext, cLinearCategory2, cOption.m_cCategoryInfo.m_iColor, cOption.m_cCategoryInfo.m_iColorBorder);
              
              if(cIcon !=null)
                cIcon.setVisibility(View.GONE);
            }
            else
            {            
              if(cOption.m_cIconDrawable !=null)
                cIcon.setImageDrawable(cOption.m_cIconDrawable);
              else if(cOption.m_iIconID !=0)
                cIcon.setImageDrawable(m_cContext.getResources().getDrawable(cOption.m_iIconID));
              else
                cIcon.setVisibility(View.INVISIBLE);
              
              if(m_iImageHeight !=0 && m_iImageWidth !=0)
              {
                // if m_iImageWidth and m_iImageHeight have been set, expand the 
                // image to those sizes
                cIcon.getLayoutParams().width = m_iImageWidth;
                cIcon.getLayoutParams().height = m_iImageHeight;
              }
              
              if(cLinearCategory2 !=null)
                cLinearCategory2.setVisibility(View.GONE);            
            }
            
            // should we display the selection string?
            if(cOption.m_sSelection !=null && cOption.m_sSelection.length() >0)
            {
              TextView cSelection = (TextView)cView.findViewById(R.id.TextViewSelection);
              cSelection.setText(cOption.m_sSelection);
              
              // should we limit the amount of lines?
              if(cOption.m_iMaxLines >0)
                ((TextView)cView.findViewById(R.id.TextViewSelection)).setMaxLines(cOption.m_iMaxLines);
              
              cView.findViewById(R.id.LinearLayoutSelection).setVisibility(View.VISIBLE);
            }
            else
              cView.findViewById(R.id.LinearLayoutSelection).setVisibility(View.GONE);

            // should we display the color line?
            if(cOption.m_arrayColors !=null && cOption.m_arrayColors.size() >0)
            {
              CategoryLineView cLine = (CategoryLineView)cView.findViewById(R.id.CategoryLineViewCategory);
              
              for(Integer oColor:cOption.m_arrayColors )
                cLine.addColor(oColor);
              
              cLine.setVisibility(View.VISIBLE);
              
              // remove an empty icon so that the colors line up nicely
              if(cImageIcon.getVisibility() ==View.INVISIBLE)
                cImageIcon.setVisibility(View.GONE);
            }            
          }
        } // if(m_iSize ==SIZE_ICON)
        
        if(cOption !=null || cCategory !=null || m_bMultiSelect)
        {
          boolean bChecked = false;
          boolean bCheckBox  = false;
          
          if(cOption !=null)
          {
            bChecked = cOption.m_bChecked;
            bCheckBox = cOption.m_bCheckable;
          }
          else if(cCategory != null)
          {
            bChecked = cCategory.m_bChecked;
          }
          else if (m_bMultiSelect && m_bSelected !=null)
          {
            // valid only if this array is the same size as the list of items provided to 
            // be displayed
            bChecked = m_bSelected[iPosition];
            bCheckBox  = true;
          }

          // A checked item always shows its checkbox, and in multi-select every row shows one,
          // even if the item is not marked checkable.
          if(bChecked || m_bMultiSelect)
            bCheckBox = true;
          
          cCheckBox.setVisibility(bCheckBox ? View.VISIBLE : View.GONE);
          if(bCheckBox)
          {
            cCheckBox.setChecked(bChecked);
            ((LinearLayout.LayoutParams)cTextViewOption.getLayoutParams()).rightMargin = 50;
          }  
        }
        
        return cView;
      }
    };
    
    /**
     * Constructor
     * @param oContext Context of calling Activity
     * @param oOptions Can either be an array of any object type or GenericOption objects. In either case the 
     *                 labels will be generated by calling toString(). GenericOption objects also provide the 
     *                 means of adding an icon to the option. 
     *                 Example: String is array example:
     *                          String List[] = {"test 1", "test 2", "test 3"};
     */
    public GenericOptionList(Context oContext, Object[]oOptions, int iThemeID)
    {
      super(oContext);
      
      m_oOptions = oOptions;
      m_cContext = oContext;
      m_iThemeID = iThemeID;
      
      // new Handler() throws on a thread without a Looper. m_handler then stays null, and only the
      // empty-list auto-dismiss depends on it.
      try
      {
        m_handler = new Handler();
      } catch(Exception e) {}
    }
    
    @Override
    protected void onCreate(Bundle url) {
      super.onCreate(url);

      // The no-title feature has to be requested before setContentView below, or the window
      // rejects it.
      if(m_sTitle ==null)
      {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      }
      else
        setTitle(m_sTitle);

      setContentView(R.layout.generic_option_list);

      View cLL = findViewById(R.id.linearLayoutButton);
      cLL.setVisibility(m_bMultiSelect ? View.VISIBLE : View.GONE);

      m_cListViewOptions = (ListView)findViewById(R.id.ListViewOptions);
        
      // The adapter exists here only if updateOptions ran before the dialog was created. The call
      // below attaches a fresh one in either case.
      if(m_cAdapter !=null)
        m_cListViewOptions.setAdapter(m_cAdapter);
      
      if(getMultiSelect())
      {           
          m_cListViewOptions.setVerticalScrollBarEnabled(true);

          // View.setScrollBarFadeDuration first appeared in API 16, so older systems skip the
          // call.
          if (App.GetSdkVersion()>=16)
              setListScrollBarFadeDuration(5000);
      }
              
      // generate the adapter object
      updateOptions(m_oOptions);

      m_bLongClick = false;
      m_cListViewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View cView, int iPosition, long lID) {
          m_bLongClick = false;
          onItem(iPosition, lID);
        }
      });

      m_cListViewOptions.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> arg0, View cView, int iPosition, long lID) {
          m_bLongClick = true;
          onItem(iPosition, lID);
          // Returning true consumes the long press, so no ordinary click follows and m_bLongClick
          // stays true for the handler.
          return true;
        }
      });
      
      setOnCancelListener(new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // A multi-select cancel leaves m_bCanceled false because toggles are written straight
          // into the option objects as they happen, so back or an outside tap keeps them like OK
          // does. Callers can check m_bBackPressed to tell them apart.
          if(m_bMultiSelect == false)
            m_bCanceled = true;
        }          
      });
      
      View cButtonOK = findViewById(R.id.buttonOK);
      cButtonOK.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // OK only closes the dialog. The choices are already held in each option's m_bChecked
          // and in m_bSelected.
          dismiss();
        }
      });

      View cButtonAll = findViewById(R.id.buttonAll);
      cButtonAll.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onSelectAll();
        }
      });

      View cButtonNone = findViewById(R.id.buttonNone);
      cButtonNone.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onSelectNone();
        }
      });

      // set the color of the text for different themes
      if (BaseActivity.isThemeBlack(m_iThemeID))
      {
          Button btnAll = (Button)findViewById(R.id.buttonAll);
          btnAll.setTextColor(getContext().getResources().getColor(R.color.black));

          btnAll = (Button)findViewById(R.id.buttonNone);
          btnAll.setTextColor(getContext().getResources().getColor(R.color.black));

          btnAll = (Button)findViewById(R.id.buttonOK);
          btnAll.setTextColor(getContext().getResources().getColor(R.color.black));
      }
      // The button bar is always white, which is why black-theme buttons get black text above.
      findViewById(R.id.linearLayoutButton).setBackgroundColor(getContext().getResources().getColor(R.color.white));

      if (m_bMultiSelect)
      {
          // determine and apply the maximum height for the list view
          // we'll base this on the size of the screen space.
          DisplayMetrics dm = App.getDisplayMetrics(getContext());
          int height = dm.heightPixels;

          // Leave 143dp of the screen for the title and button bar. At 1920 px and density 3.0
          // this gives 1920 - 429 = 1491 px. The compound assignment truncates the float result
          // back to int.
          height -= 143 * dm.density;
          // The layout's ListViewOptions must be a ClxListView, or this cast fails.
          ClxListView listView = (ClxListView)findViewById(R.id.ListViewOptions);
          listView.setMaxHeight(height);
      }//if (m_bMultiSelect)

      // This lets setMultiSelect() update the views when it is called after creation.
      m_bOnCreateCalled = true;
    }

    /**
     * This may be called before or after the dialog is created. The display type is decided from
     * the first option only.
     */
    public void updateOptions(Object[]oOptions)
    {
      m_oOptions = oOptions;

      m_cAdapter = new GenericOptionAdapter(); 
      
      if(m_cListViewOptions !=null)
        m_cListViewOptions.setAdapter(m_cAdapter);      
      
      m_iImageWidth = 0;
      m_iImageHeight = 0;
      
      if(m_oOptions !=null && m_oOptions.length > 0)
      {
        int iCount = m_oOptions.length;
        
        Object      oOption = m_oOptions[0];
        if(oOption instanceof ClSqlDatabase.CategoryInfo)
        {
          setSize(SIZE_ICON); // go ahead and assume that all categories should display using SIZE_ICON
        }
        else if(oOption instanceof MenuItem)
        {
          // these need to display using icons since that's how they're read.
          setSize(SIZE_ICON);
        }
        else if(oOption instanceof GenericOption)
        {
          int iIconCount=0;
          int iColorCount=0;
          {
            // Each element is cast in turn, so a plain Object[] holding GenericOption elements
            // works as well as a GenericOption[].
            for(Object oEntry : m_oOptions)
            {
              GenericOption cItem = (GenericOption)oEntry;
              // A selection string counts here because the selection row is only filled in by the
              // SIZE_ICON branch of getView. Without SIZE_ICON it would never appear.
              if(cItem.m_iIconID !=0 || cItem.m_cIconDrawable !=null || (cItem.m_sSelection !=null && cItem.m_sSelection.length() >0))
                iIconCount++;
              
              if(cItem.m_arrayColors !=null && cItem.m_arrayColors.size() >0)
                iColorCount++;
              
              if(cItem.m_cIconDrawable !=null)
              {
                // The largest intrinsic size across all icon drawables is kept so every icon is
                // drawn the same size. For example, 24x24 and 32x16 give 32 wide by 24 high. Icons
                // given only by resource ID are not measured.
                if(cItem.m_cIconDrawable.getIntrinsicHeight() > m_iImageHeight)
                  m_iImageHeight = cItem.m_cIconDrawable.getIntrinsicHeight();

                if(cItem.m_cIconDrawable.getIntrinsicWidth() > m_iImageWidth)
                  m_iImageWidth = cItem.m_cIconDrawable.getIntrinsicWidth();
              }                
            }                            
          }
          
          // if any option has an icon, a selection string or colors, all entries should make room
          // for them, so use the icon view
          if(iIconCount > 0 || iColorCount > 0)
            setSize(SIZE_ICON);
        }
        
        // null or empty options leave m_bSelected null, and multi-select toggles then skip it.
        m_bSelected = new boolean[iCount];
        
        for(int iIndex=0; iIndex < iCount; iIndex++)
        {
          if(m_oOptions[iIndex] instanceof GenericOption)
            m_bSelected[iIndex] = ((GenericOption)m_oOptions[iIndex]).m_bChecked;
          else if(m_oOptions[iIndex] instanceof ClSqlDatabase.CategoryInfo)
            m_bSelected[iIndex] = ((ClSqlDatabase.CategoryInfo)m_oOptions[iIndex]).m_bChecked;
          else
            m_bSelected[iIndex] = false;
        }
      }
      else
        m_bSelected = null;
    }

    @Override
    protected void onStart()
    {
      super.onStart();
      
      // update the status of the back-button
      m_bBackPressed = false;
      
      // With no title this passes null, which clears any earlier title.
      setTitle(m_sTitle);
      
      TextView cText = (TextView)findViewById(R.id.TextViewMessagePrompt);
      if(m_sMessagePrompt !=null && m_sMessagePrompt.length() >0)
      {
        cText.setText(m_sMessagePrompt);
        cText.setVisibility(View.VISIBLE);
      }
      else
        cText.setVisibility(View.GONE);
      
      // The adapter is never null here because onCreate always runs updateOptions before onStart.
      m_cAdapter.notifyDataSetChanged();

      // An out-of-range default index is ignored rather than clamped.
      if(m_iIndex >=0 && m_iIndex < m_cListViewOptions.getCount())
      {
          m_cListViewOptions.setSelection(m_iIndex);
      }//if(m_iIndex >=0 && m_iIndex < m_cListViewOptions.getCount())
      
      // An empty or null list closes itself without user input, leaving m_oResult null and
      // m_bCanceled false. Dismiss is posted so it runs after onStart returns. If the Handler
      // could not be created, the empty dialog stays open.
      if(m_oOptions ==null || m_oOptions.length ==0)
      {
        if(m_handler !=null)
        {
          m_handler.post(new Runnable() {
            @Override
            public void run() {
              dismiss();
            }
          });
        }
      }
    }
    
    @Override
    protected void onStop()
    {
      super.onStop();
    }

    /** 
     * Set whether the list should be a multi-select list or not.
     * */
    public void setMultiSelect(boolean bMulti)
    {
        m_bMultiSelect = bMulti;

        // this is needed for cases where we change the setting after it has already been displayed
        if (m_bOnCreateCalled)
        {
            View cLL = findViewById(R.id.linearLayoutButton);
            cLL.setVisibility(m_bMultiSelect ? View.VISIBLE : View.GONE);              

            // Unlike onCreate, this also turns the scrollbar off when multi-select is disabled.
            m_cListViewOptions.setVerticalScrollBarEnabled(m_bMultiSelect);
            if(App.GetSdkVersion()>=16)
              setListScrollBarFadeDuration(5000);
        }//if (m_bOnCreateCalled)
    }//public void setMultiSelect(boolean bMulti)

    private void setListScrollBarFadeDuration(int iDurationMilliseconds)
    {
        m_cListViewOptions.setScrollBarFadeDuration(5000);
    }

    protected float m_fDensity = 0;
    protected int dipToPixel(int iDips)
    {
      // Density is read once, on the first call, and reused after that. This needs the dialog's
      // window to exist.
      if(m_fDensity ==0)
      {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        m_fDensity = displaymetrics.density;
      }
      
      // Truncates toward zero: 50dp at density 1.5 gives 75 px, and 40dp at 2.625 gives 105 px.
      return (int) (iDips * m_fDensity);
    }
    
    /**
     * Interface to be implemented for callers of setOnShowListener
     */
    public interface OnShowListener
    {
      public void onShow(DialogInterface dialog);
    }
    
    /**
     * Show the Generic List. Overriding this to be able to hook into the event of showing
     * the dialog.
     */
    @Override
    public void show()
    {
      // The listener runs after super.show(), so the dialog has already been created and started.
      super.show();
      
      if(m_cOnShowListener !=null)
        m_cOnShowListener.onShow(this);        
      
      if(m_iHapticModeOnShow >=0)
      {
        try
        {
          // The handler uses the calling thread's Looper. The 100 ms delay lets the list appear
          // before the haptic feedback fires, and failures are only logged.
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() 
          {
              public void run() {
                m_cListViewOptions.performHapticFeedback(m_iHapticModeOnShow);
              }
          }, 100);
        }
        catch(Exception e)
        {
          Log.e(TAG, "show()", e);
        }
      }
    }
    
    /** *************************************************
     * Capture when the "back" button is selected. This is done by handling onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
      m_bBackPressed = true;
      super.onBackPressed();
    }

    /**
     * Mark All or none of the options as checked
     */
    private void changeSelectionAll(boolean bEnable)
    {
      // This keeps m_bSelected and each item's own flags in step. Options of other types only
      // change m_bSelected.
      if(m_oOptions ==null || m_bSelected==null)
        return;
      
      int iCount = m_oOptions.length;
      
      for(int iIndex=0; iIndex < iCount; iIndex++)
      {
        m_bSelected[iIndex] = bEnable;
        
        if(m_oOptions[iIndex] instanceof GenericOption)
        {
          ((GenericOption)m_oOptions[iIndex]).m_bChecked = bEnable;
          ((GenericOption)m_oOptions[iIndex]).m_bActive  = bEnable;
        }
        else if(m_oOptions[iIndex] instanceof ClSqlDatabase.CategoryInfo)
        {
          ((ClSqlDatabase.CategoryInfo)m_oOptions[iIndex]).m_bChecked = bEnable;
          ((ClSqlDatabase.CategoryInfo)m_oOptions[iIndex]).m_bChecked = bEnable;          
        }
      }
      
      if(m_cAdapter !=null)
        m_cAdapter.notifyDataSetChanged();
    }
    
    /**
     * Mark all options as selected.
     */
    private void onSelectAll()
    {
      changeSelectionAll(true);
    }
    
    /**
     * Remove the selected flag for all options.
     */
    private void onSelectNone()
    {
      changeSelectionAll(false);
    }
    
    /**
     * Single-select stores the chosen object itself, not its index, in m_oResult and closes.
     * Multi-select toggles the item and keeps the dialog open.
     */
    private void onItem(int iPosition, long lRowID) 
    {
      int iCount = m_oOptions.length;
      
      if(m_bMultiSelect == false)
          {
            m_oResult = m_oOptions[iPosition];
            dismiss();
          }
          else
          {
            GenericOption cOption = null;
            ClSqlDatabase.CategoryInfo cCategory   = null;
            
            if(m_oOptions[iPosition] instanceof GenericOption)
            {
              cOption = (GenericOption)m_oOptions[iPosition];
              
              if(cOption.m_bChecked ==false)
              {
                cOption.m_bActive = true;
                cOption.m_bChecked = true; 
              }
              else
              {
                cOption.m_bActive = false;
                cOption.m_bChecked = false; 
              }
              
              m_cAdapter.notifyDataSetChanged();
            }
            else if(m_oOptions[iPosition] instanceof ClSqlDatabase.CategoryInfo)
            {
              cCategory = (ClSqlDatabase.CategoryInfo)m_oOptions[iPosition];
              
              if(cCategory.m_bChecked)
              {
                cCategory.m_bChecked = false ;
              }
              else
              {
                cCategory.m_bChecked = true;
              }
              
              // special code 100 marks the 'Unfiled' category
              if(cCategory.m_iSpecialCode ==100 && cCategory.m_bChecked && m_bUnfiledAsSingle)
              {
                // Unfiled is now the only checked category, make sure all others are unchecked
                for(int iIndex=0; iIndex < iCount; iIndex++)
                {
                  if(iIndex !=iPosition)
                  {
                    ((ClSqlDatabase.CategoryInfo)m_oOptions[iIndex]).m_bChecked = false;
                  }
                }
              }
              else if(cCategory.m_iSpecialCode !=100 && m_bUnfiledAsSingle)
              {
                // We aren't Unfiled, so we'll want to uncheck the 'Unfiled' category
                for(int iIndex=0; iIndex < iCount; iIndex++)
                {
                  if(((ClSqlDatabase.CategoryInfo)m_oOptions[iIndex]).m_iSpecialCode == 100)
                  {
                    ((ClSqlDatabase.CategoryInfo)m_oOptions[iIndex]).m_bChecked = false;
                    // Only the first entry with special code 100 is cleared.
                    break;
                  }
                }
              }
              
              m_cAdapter.notifyDataSetChanged();
            }

            // now maintain these in a m_bSelected if it exists
            if(m_bMultiSelect )
            {
              if(m_bSelected !=null)
              {
                // m_bSelected is toggled separately from the item's flag. Both start from the same
                // value in updateOptions.
                if(m_bSelected[iPosition])
                  m_bSelected[iPosition] = false;
                else
                  m_bSelected[iPosition] = true;
                
                m_cAdapter.notifyDataSetChanged();
              }
            }
          }        
    }
    
    /**
     * Returns whether this list has been set to operate in multi-select mode.
     */
    public boolean getMultiSelect()
    {
      return m_bMultiSelect;
    }
    
    @Override
    public boolean onSearchRequested()
    {
      // Returning false keeps the search key from starting a search while the list is open.
      return false;
    }

    /**
     * Set the index that should be highlighted as the selection. The index is the index of the item 
     * as found in the original array of objects. For example if the options are
     * {"UNIX", "LINUX", "APPLE"}, calling setDefaultIndex(1) would indicate "LINUX" should be 
     * selected.
     * @param iIndex
     */
    public void setDefaultIndex(int iIndex)
    {
      // No range check is made here. onStart ignores an index outside the list.
      m_iIndex = iIndex;
    }
    
    public void setOnShowListener(OnShowListener cListener)
    {
      m_cOnShowListener = cListener;
    }
  
    /**
     * Set the size of the options. Using this is optional, but can be used to bump up the size of the 
     * text.
     * @param iSize Set to one of the SIZE_* values:
     *                    SIZE_NORMAL = just text
     *                    SIZE_LARGE  = just large text
     *                    SIZE_ICON   = use icons and text
     */
    public void setSize(int iSize)
    {
      // updateOptions may replace this with SIZE_ICON when the first option is a category or menu
      // item, or when any GenericOption has an icon, selection text or colours.
      m_iSize = iSize;
    }
    
    /**
     * If a special 'Unfiled' category is found, then mark it as the only category checked when checked.
     * @param bSet
     */
    public void setUnfiledAsSingle(boolean bSet)
    {
      m_bUnfiledAsSingle  = bSet;
    }

    /**
     * One list entry. The label comes from m_sLabel through toString(). m_lID and m_oObject are
     * carried for the caller and not read by the list. m_bActive is set alongside m_bChecked
     * whenever the list toggles the entry.
     */
    public static class GenericOption
    {
      public String m_sLabel    = null;
      public String m_sSelection = null;
      public long m_lID         = 0;
      public int  m_iIconID     = 0;
      public Drawable m_cIconDrawable = null;
      public ClSqlDatabase.CategoryInfo m_cCategoryInfo = null;
      
      public boolean m_bChecked = false;
      public boolean m_bActive = false;
      
      public int     m_iMaxLines     = 0;
      public ArrayList<Integer> m_arrayColors = null;
      
      public boolean m_bCheckable  = false; // set to have the entry display with a checkbox. Can also be set automatically in multi-select mode.
      
      public Object m_oObject = null;
      
      public GenericOption (long lID, String sLabel, int iIconID, boolean bCheckbox)
      {
        m_sLabel = sLabel;
        m_lID    = lID;
        m_iIconID = iIconID;
        m_bCheckable = bCheckbox;
      }
      
      public GenericOption (long lID, String sLabel, int iIconID)
      {
        m_sLabel = sLabel;
        m_lID    = lID;
        m_iIconID = iIconID;
      }
      
      public GenericOption (long lID, String sLabel)
      {
        m_sLabel = sLabel;
        m_lID    = lID;
      }
      
      /**
       * The colour list is created on first use, so it is null when no colour was ever added.
       */
      public void addColor(int iColor)
      {
        if(m_arrayColors == null)
          m_arrayColors = new ArrayList<Integer>();
        
        m_arrayColors.add(iColor);
      }
      
      public void setSelection(String sSelection)
      {
        m_sSelection = sSelection;
      }
      
      @Override
      public String toString()
      {
        return m_sLabel;
      }
    };//public static class GenericOption
}
