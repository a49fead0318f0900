/*
 * Shows a single expense record read-only. initializeView builds the screen: it inflates the
 * layout unless the activity is a tablet sub-screen, caches the field views and the currency map,
 * takes the record id from the launching URI, and wires the gesture and click handlers. loadRecord
 * reads the expense by m_lRecordID and fills the text, location, map images, categories, links and
 * attachments, then shows or hides each section. onResume rebuilds the next/previous id cursor
 * before each load, and a finished edit or a verified password loads the record again. A private
 * record is withheld until the privacy password is accepted; a failed or cancelled password closes
 * the screen.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Fields used here but not declared in this class, such as m_lRecordID, m_uri and
 * m_cCursorListIds, come from the base activity chain and are shared with its navigation and menu
 * handling.
 */
public class ExpenseViewActivity extends BaseViewActivity
{
    private static final String TAG = "ExpenseViewActivity"; 
    
    private TextView         m_textType       = null;
    private TextView         m_textAmount     = null;
    private TextView         m_textVendor     = null;
    private TextView         m_textPayment    = null;
    private TextView         m_textDate       = null;
    private TextView         m_textPrivate    = null;
    private TextView         m_textNote       = null;
    private TextView         m_textLocation   = null;
    private TextView         m_textLocationLines = null;
    private TextView         m_textLocationLines2 = null;
    
    /**
     * Keyed by the currency id stored in the expense's currency column. It is filled once per
     * initializeView, so loadRecord formats every record against the same snapshot.
     */
    protected HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo>   m_hashCurrencyInfo = null;
    /**
     * Filled by loadRecord and read later by the location click, long-click and thumbnail
     * handlers, so each handler acts on whichever record was loaded last.
     */
    protected LocationPickerDialog.LocationInfo    m_cLocation = new LocationPickerDialog.LocationInfo();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Assigned before super.onCreate so the value is already set while the base class
    	// initializes.
    	m_cThemeClass = ExpensesListActivity.class;

        super.onCreate(savedInstanceState);

        m_iContextMenuID = R.menu.expense_view_context;

        // Requested before initializeView because setContentView runs there, and Android only
        // accepts window features before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        initializeView();
    }
    
    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        Intent             intentThis       = null;

        // On a tablet sub-screen the intent stays null, so no record id is taken from it; the
        // caller supplies one through loadRecord(long) instead.
        if(!isTabletSubScreen())
        	intentThis = getIntent();

        if(!isTabletSubScreen())
        {
	        // Set the view layout
	        setContentView(R.layout.expense_view);
	        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 21);
        }

        m_hashCurrencyInfo = App.DB.getExpenseCurrencyInfoMap();
        m_textType         = (TextView)findViewById(R.id.TextViewType);
        m_textAmount       = (TextView)findViewById(R.id.TextViewAmount);
        m_textVendor       = (TextView)findViewById(R.id.TextViewVendor);
        m_textPayment      = (TextView)findViewById(R.id.TextViewPayment);
        m_textDate         = (TextView)findViewById(R.id.TextViewDate);
        m_textPrivate      = (TextView)findViewById(R.id.TextViewPrivate);
        m_textLocation     = (TextView)findViewById(R.id.TextViewLocation);
        m_textLocationLines= (TextView)findViewById(R.id.TextViewLocationLines);
        m_textLocationLines2=(TextView)findViewById(R.id.TextViewLocationLines2);
        
        m_textNote = (TextView)findViewById(R.id.TextViewNote);
        
        // Reads the "noteLinks" preference, with 7 as the default when it is unset, and narrows it
        // to int for the linkify setup.
        noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7));
        
        initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
        initializeCategories(R.id.LinearLayoutCategoryList, 0, true);
        
        // Only a VIEW or MAIN launch carries the record id, taken from the URI's last path
        // segment; for example ".../expenses/42" gives 42. A non-numeric segment makes
        // Long.parseLong throw out of initializeView.
        if(intentThis != null && (intentThis.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) || intentThis.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)))
        {
            m_uri = intentThis.getData();
    		m_lRecordID = Long.parseLong(m_uri.getLastPathSegment());
        }
        
	    // Swiping is routed to the base previous/next record handlers, which rely on the id cursor
	    // built by setupNextPreviousCursor.
	    m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(),
		new GenericGestureListener.GestureListener() 
	    {
			public void onPrevious() 
			{
				onPreviousRecord();
			}
			public void onNext() 
			{
				onNextRecord();
			}
		}));

	    // m_cLocation.Name is read at click time rather than captured here, so the map opens for
	    // the currently loaded record.
	    final View.OnClickListener onClickLocation = new View.OnClickListener()
	    {
	    	public void onClick(View v) 
	    	{
	    		launchMap(m_cLocation.Name);
	    	}
	    };
	    final View.OnLongClickListener onLongClickLocation = new View.OnLongClickListener()
        {
            public boolean onLongClick(View v) 
            {
                return onLongClickLocation();
            }
        };
	    
	    findViewById(R.id.LinearLayoutLocation).setOnClickListener(onClickLocation);
	    findViewById(R.id.ImageViewLocation).setOnClickListener(onClickLocation);
        findViewById(R.id.LinearLayoutLocation).setOnLongClickListener(onLongClickLocation);
        findViewById(R.id.ImageViewLocation).setOnLongClickListener(onLongClickLocation);

        findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View v) 
            {
                return onLongClickNotes();
            }
        });

	    // Opens the full-size picture only when the record names a second map file and that file
	    // exists in the location pictures folder; otherwise the tap does nothing.
	    final View.OnClickListener onClickLocationImage = new View.OnClickListener()
	    {
	    	public void onClick(View v) 
	    	{
	    		if(m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0 &&
	    		   Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther))
	    		{
	    		    showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
	    		}
	    	}
	    };
	    
	    findViewById(R.id.imageViewLocationThumbnail).setOnClickListener(onClickLocationImage);
        
        initContextMenu();
        // Both the outer screen and the main parent layout raise the same context menu, so a long
        // press on either area reaches it.
        registerForContextMenu(findViewById(R.id.RelativeLayoutScreen));
        registerForContextMenu(findViewById(R.id.LinearLayoutMainParent));
        
        m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
        
        changeAppearance((LinearLayout)findViewById(R.id.LinearLayoutMainParent), new int[] { R.id.LinearLayoutTitle });
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMain));

        updateCardTheme((LinearLayout)findViewById(R.id.LinearLayoutMain), m_iThemeID);
        
        AttachmentListControl attachments = (AttachmentListControl)findViewById(R.id.attachmentListControl);
        // The attachment control gets the theme id on its own, separately from the card theme
        // applied to the main layout.
        attachments.setThemeID(m_iThemeID);
        
        updateNoteFontSize(m_textNote);
    }
    
    /**
     * Public entry point that sets the id before loading. Tablet sub-screens use it, since they
     * never read an id from the intent.
     */
    public boolean loadRecord(long lRecordID)
    {
    	m_lRecordID = lRecordID;
    	
    	return loadRecord();
    }
    
    /**
     * Returns true when the record was shown or the privacy prompt was raised, and false when the
     * id is not positive, the database is missing, the query fails or anything throws.
     */
    protected boolean loadRecord()
    {
	    Cursor             cursor        = null;
	    boolean            bRet          = true;
	    ClxSimpleDateFormat  dateFormat    = ClxSimpleDateFormat.getDateFormat(getContext());
	    ClxSimpleDateFormat  timeFormat    = ClxSimpleDateFormat.getTimeFormat(getContext());
	    boolean            bPrivacy      = false;
    	
    	try
    	{
    	    if(m_lRecordID > 0 && App.DB != null)
    	    {
    	        cursor = App.DB.getExpense(m_lRecordID);
    	        
    	        if(cursor != null)
    	        {
    	            // On an empty cursor moveToFirst is false, and the getLong just below then
    	            // throws; the catch turns that into a false result.
    	            bRet = cursor.moveToFirst();
    	            
    	            // Is the record private and the privacy password not yet entered?
    		        if(cursor.getLong(Expenses.COL_PRIVATE) == 1 && !DejaLink.isPrivacyPasswordValid(true))
    		            bPrivacy = true;

                    // A private record with no valid privacy password skips all filling, so none
                    // of its fields reach the views.
                    if(!bRet || bPrivacy)
                        bRet = false;
                    else
                    {
                        m_textType.setText(App.DB.getExpenseTypeName(cursor.getInt(Expenses.COL_TYPE)));

                        long              lCurrencyID = cursor.getLong(Expenses.COL_CURRENCY);
                        long              lAmount      = cursor.getLong(Expenses.COL_AMOUNT);
                        // With no entry for the currency id, the raw stored value is shown
                        // unformatted; for example, 1250 is displayed as "1250".
                        ClSqlDatabase.ExpenseCurrencyInfo  cCurrencyInfo = m_hashCurrencyInfo.get(lCurrencyID);
                        
                        if(cCurrencyInfo != null)
                            m_textAmount.setText(Expenses.getFormattedCurrency(cCurrencyInfo.Symbol, cCurrencyInfo.Digits, lAmount));
                        else
                            m_textAmount.setText(Long.toString(lAmount));
                        
                        int               method         = cursor.getInt(Expenses.COL_PAYMENT);
                        m_textPayment.setText(Expenses.getMethodName(method));
                        
                        String            sCategories  = null;
                        long              lDateTicks     = cursor.getLong(Expenses.COL_DATETIME);
                        Date              date           = new Date(lDateTicks);

                        // A stored time of 0 means no date, and the field is blanked rather than
                        // showing the epoch.
                        if(lDateTicks != 0)
                            m_textDate.setText(dateFormat.format(date) + " " + timeFormat.format(date));
                        else
                            m_textDate.setText("");

                        // Cleared first so a value from an earlier record cannot keep the category
                        // section visible after this load.
                        m_sCategories = null;
                        // COL_MULTICATEGORY is preferred. COL_CATEGORY is used when it is null or empty.
                        sCategories = cursor.getString(Expenses.COL_MULTICATEGORY);
                        if(sCategories == null || sCategories.length() == 0)
                            sCategories = cursor.getString(Expenses.COL_CATEGORY);
                        addCategories(sCategories);
                        
                        if(App.useNewInterface(getContext()))
                        {
                            fillCategoryLineView((CategoryLineView)findViewById(R.id.categoryLineViewTitle), sCategories);
                            findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
                        }

                        // The private field only gets text when the flag is 1. A card theme shows
                        // the "private" label, other themes show "Yes", and an empty string leaves
                        // the row to the visibility pass below.
                        if(cursor.getLong(Expenses.COL_PRIVATE) == 1)
                        {
                            if(useCardTheme())
                                m_textPrivate.setText(getContext().getString(R.string.field_private));
                            else
                                m_textPrivate.setText(getContext().getString(R.string.Yes));
                        }
                        else
                            m_textPrivate.setText("");
                        
                        m_textVendor.setText(cursor.getString(Expenses.COL_VENDOR));
                            
                        m_textNote.setText(cursor.getString(Expenses.COL_NOTE));
                        // Link detection is applied again after the note text is replaced, using
                        // the same preference as initializeView.
                        noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7));

                        // Handle and show any links
                        addLinks(cursor.getString(Expenses.COL_MULTICONTACTIDS), cursor.getString(Expenses.COL_MULTICONTACTNAMES));
                        
                        // Latitude comes from COL_LOCATION_LATITUDE and longitude from COL_LOCATION_LONGITUDE. Keep these
                        // indexes matched to the expense query's column order.
                        m_cLocation.Latitude    = cursor.getDouble(Expenses.COL_LOCATION_LATITUDE);
                        m_cLocation.Longitude   = cursor.getDouble(Expenses.COL_LOCATION_LONGITUDE);
                        // Name is the full multi-line location text; setLocation splits it over
                        // the three location views.
                        m_cLocation.Name        = cursor.getString(Expenses.COL_LOCATION);
                        m_cLocation.Company     = cursor.getString(Expenses.COL_LOCATION_COMPANY);
                        m_cLocation.Street      = cursor.getString(Expenses.COL_LOCATION_STREET);
                        m_cLocation.City        = cursor.getString(Expenses.COL_LOCATION_CITY);
                        m_cLocation.State       = cursor.getString(Expenses.COL_LOCATION_STATE);
                        m_cLocation.Zip         = cursor.getString(Expenses.COL_LOCATION_ZIP);
                        m_cLocation.Country     = cursor.getString(Expenses.COL_LOCATION_COUNTRY);
                        m_cLocation.MapType     = cursor.getInt(Expenses.COL_LOCATION_MAPTYPE);
                        m_cLocation.MapFile     = cursor.getString(Expenses.COL_LOCATION_MAPFILE);
                        m_cLocation.MapFileOther= cursor.getString(Expenses.COL_LOCATION_MAPFILE_OTHER);
                        
                        setLocation(m_cLocation.Name);

                        // Picture paths are the location pictures folder joined directly with the
                        // stored file name, and the file must exist before it is decoded.
                        String              sMapFile = cursor.getString(Expenses.COL_LOCATION_MAPFILE);
                        ImageView           imageView = (ImageView)findViewById(R.id.ImageViewLocationMap);
                        Bitmap              image;
                        
                        if(!Utility.isNullOrEmpty(sMapFile) && imageView != null && 
                           Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile))
                        {
                            image = BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile);
                            imageView.setImageBitmap(image);
                        }

                        sMapFile = cursor.getString(Expenses.COL_LOCATION_MAPFILE_OTHER);
                        imageView = (ImageView)findViewById(R.id.imageViewLocationThumbnail);
                        
                        // The thumbnail is shown only when its file exists; otherwise it is
                        // hidden, so a record without a second map leaves no stale image.
                        if(!Utility.isNullOrEmpty(sMapFile) && imageView != null && 
                           Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile))
                        {
                            image = BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile);
                            imageView.setImageBitmap(image);
                            imageView.setVisibility(View.VISIBLE);
                        }
                        else
                            imageView.setVisibility(View.GONE);
                        
                        AttachmentListControl cAttachments = (AttachmentListControl)findViewById(R.id.attachmentListControl);
                        
                        // Cleared before adding so attachments from the previously viewed record
                        // do not pile up while swiping between records.
                        cAttachments.clearAttachments();
                        // The leading 6 is the record-type argument for attachment lookup; the
                        // same value is passed to onUserDeletedRecord in onDelete.
                        cAttachments.addAttachments(App.DB.getAttachmentInfos(6, m_lRecordID));
                        
                        if(cAttachments.getAttachments().size() == 0)
                            findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
                        else
                            findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
                        
                        BaseActivity.updateAllFonts(cAttachments);
                    }
    	        }
    	        else
    	            bRet = false;
    	    }
    	    else
    	        bRet = false;
    	}
    	catch(Exception ex)
    	{
    	    // Any failure while filling is logged and reported as a failed load; the finally block
    	    // closes the cursor on every path, including this one.
    	    Log.e(TAG, "loadRecord()", ex);
    	    bRet = false;
    	}
    	finally
    	{
    	    if(cursor != null)
    	        cursor.close();
    	}

        // Update the visibility of each field
        setVisibility(m_textType, R.id.LinearLayoutType, !bRet);
        setVisibility(m_textAmount, R.id.LinearLayoutAmount, !bRet);
        setVisibility(m_textVendor, R.id.LinearLayoutVendor, !bRet);
        setVisibility(m_textPayment, R.id.LinearLayoutPayment, !bRet);
        setVisibility(m_textDate, R.id.LinearLayoutDate, !bRet);
        setVisibility(m_textLocation, R.id.LinearLayoutLocation, !bRet);
        setVisibility(m_textLocationLines, R.id.TextViewLocationLines, !bRet);
        setVisibility(m_textLocationLines2, R.id.TextViewLocationLines2, !bRet);
        setVisibility(m_textPrivate, R.id.LinearLayoutPrivate, !bRet);
        setVisibility(m_textNote, R.id.LinearLayoutNote, !bRet);
        
        // Hide the linking
        String sLinkIDs = getLinkIds();
        // The linking section appears only when at least one link id was added and the load
        // succeeded.
        if(sLinkIDs == null || sLinkIDs.length() == 0 || !bRet)
            findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
        else
            findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);

        // Hide the category
        if(m_sCategories == null || m_sCategories.length() == 0 || !bRet)
            findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
        else
            findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);

    	// Should we highlight the results?
	    if(m_bLaunchedFromSearch)
	    {
	        // The same search text is highlighted in the note and in all three location views,
	        // matching the fields the search query can hit.
	        highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textNote);
	        highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocation);
	        highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines);
	        highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines2);
	    }

        // Private record: ask for the privacy password
	    if(bPrivacy)
	    {
            // A preference value of 0 selects the password dialog. Any other value, including -1
            // when the preference is unset, selects the unlock dialog.
            long mode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
            m_bShowPrivateDialog = true;
            if(mode == 0)
                showDialog(DIALOG_PASSWORD_VERIFY);
            else
                showDialog(DIALOG_UNLOCK_PRIVACY);
            
            // Forced to true so a caller treats the private record as handled even though its
            // content is withheld until onPasswordVerified reloads it.
            bRet = true;
	    }
	    
	    // A failed load or a locked private record also hides the attachment section and the
	    // location thumbnail, which may still hold content from an earlier record.
	    if(!bRet || bPrivacy)
	    {
	        findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
	        findViewById(R.id.imageViewLocationThumbnail).setVisibility(View.GONE);
	    }
	    
	    Log.d(TAG, "loadRecord() " + m_textVendor.getText());
	    
	    return bRet;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
      super.onActivityResult(requestCode, resultCode, data);
    
      switch(requestCode) 
      { 
        // Request code EDIT_REQUEST matches the one used by onEdit. The record is reloaded whatever the
        // result code, so cancelled edits reload too.
        case EDIT_REQUEST:
          // Reload the record
          loadRecord();
          break;
      }
    }

    @Override
    protected void onResume()
    {

        super.onResume();

        // The id cursor is prepared before loading so the swipe navigation has a current position
        // as soon as the record appears.
        setupNextPreviousCursor();

        loadRecord();
    }
    
    @Override
    protected void onEdit()
    {
    	super.onEdit();
        
		Intent intentEdit = new Intent(getContext(), ExpenseActivity.class);
		// Builds the expense content URI with the id appended, in the same form initializeView
		// parses.
		intentEdit.setData(ContentUris.withAppendedId(Expenses.CONTENT_URI, m_lRecordID));
		intentEdit.setAction(Intent.ACTION_EDIT);
    	startActivityForResult(intentEdit, EDIT_REQUEST);
    }
    
    @Override
    protected void onDelete()
    {
    	super.onDelete();

    	// The vendor is read when the dialog is built and is used only in the confirmation
    	// message.
    	final String        sVendor    = m_textVendor.getText().toString();
		AlertDialog.Builder popupDelete = new AlertDialog.Builder(getContext());
		
		popupDelete.setTitle(R.string.Delete);
		popupDelete.setMessage(Utility.getString(getString(R.string.confirm_delete_item), sVendor));
		popupDelete.setNegativeButton(R.string.No, null);
		popupDelete.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int whichButton) 
			{
    			// After the row is removed, the base class is told which record type and id went
    			// away, and then the screen closes so it never shows a deleted record.
    			if(App.DB != null)
        		    App.DB.deleteExpense(m_lRecordID);

			    onUserDeletedRecord(6, m_lRecordID);
    			
    			finish();
			}
		});
		popupDelete.show();
    }

    protected void onPasswordVerified()
    {
        super.onPasswordVerified();
        
        // Reloads now that the privacy password is valid, so the private record passes the check
        // in loadRecord.
        loadRecord();
    }

    protected void onPasswordFailed(String sPassword)
    {
        super.onPasswordFailed(sPassword);
        
        // Closing on a failed or cancelled password keeps the withheld record from ever being
        // displayed.
        finish();
    }

    protected void onPasswordCanceled()
    {
        super.onPasswordCanceled();
        
        finish();
    }

    /**
     * Builds its own id cursor only when the base class did not provide one and none exists yet.
     * It returns true once a cursor is in place, and false when no source query is available or
     * the query yields no cursor.
     */
    protected boolean setupNextPreviousCursor()
    {
        boolean   bRet = super.setupNextPreviousCursor();
        
        ArrayList<Long> arrayIDs = new ArrayList<Long>(); 
        
        if(!bRet && m_cCursorListIds == null)
        {
            if(m_bLaunchedFromSearch)
            {
                // Only the id and private flag are fetched, which is enough for stepping between
                // records.
                String[]   sFields         = { "_id", "private" };
                String[]     sCategoryFilters = getIntent().getStringArrayExtra("extraCategoryFilters");
                int         iSearchWhere   = App.DB.getSearchSelection();
                String       sSearch         = getIntent().getStringExtra("extraSearchText");
                // Reruns the expense search with the launch's search text, its category filters
                // and the current search selection, so stepping follows the same result set the
                // user saw.
                ClSqlDatabase.QueryInfo    cQueryInfo     = App.DB.getExpenseSearchQuery(sFields, sSearch, iSearchWhere, getLanguage(), sCategoryFilters);
                String[]   sProjection     = cQueryInfo.m_sFields;
                String       sSelection     = cQueryInfo.m_sSelection;
                String[]     sSelectionArgs = cQueryInfo.m_sSelectionArgs;
                String       sSortOrder     = cQueryInfo.m_sSortOrder;
            
                m_cCursorListIds = App.DB.getExpenses(sProjection, sSelection, sSelectionArgs, sSortOrder);
                
                if(m_cCursorListIds == null)
                    return bRet;
    
                m_iIdPosition = 0;
                
                // Find the position of the current record
                for(boolean bNext = m_cCursorListIds.moveToFirst(); bNext; bNext = m_cCursorListIds.moveToNext())
                {
                    if(m_cCursorListIds.getLong(0) == m_lRecordID)
                        break;
                        
                    m_iIdPosition++;
                }
            }
            else
            {
                // Is it coming from the expenses list?
                if(ExpensesListActivity.m_cLastQueryInfo == null || ExpensesListActivity.m_iCursorPosition < 0 || App.DB == null)
                    return bRet;
                
                m_cCursorListIds = App.DB.getExpenses(new String[] { "_id", "private" },
                                                      ExpensesListActivity.m_cLastQueryInfo.m_sSelection, 
                                                      ExpensesListActivity.m_cLastQueryInfo.m_sSelectionArgs,
                                                      ExpensesListActivity.m_cLastQueryInfo.m_sSortOrder,
                                                      ExpensesListActivity.m_cLastQueryInfo.m_bJoinCategory,
                                                      ExpensesListActivity.m_cLastQueryInfo.m_bJoinContacts);
                    
                if(m_cCursorListIds == null)
                    return bRet;
    
                m_iIdPosition = ExpensesListActivity.m_iCursorPosition;
    
                // Places the cursor on the saved row, assuming the list query still returns rows
                // in the same order.
                m_cCursorListIds.moveToPosition(m_iIdPosition);
            }

            bRet = true;
        }

        return bRet;
    }

    /**
     * Type 1 makes a view shortcut, type 3 an edit shortcut and type 2 an add shortcut. Any other
     * type leaves the class and action null.
     */
    @Override
    protected void onCreateShortcut(int iType) 
    {
        Class<?>    cClass = null;
    	String      sAction = null;
        long        lRecordID = 0;
        Bundle      cExtras = new Bundle();
        
    	switch(iType)
    	{
            case 1:
            	cClass      = ExpenseViewActivity.class;
            	sAction     = Intent.ACTION_VIEW;
            	lRecordID   = m_lRecordID;
                break;
            case 3:
            	cClass      = ExpenseActivity.class;
            	sAction     = Intent.ACTION_EDIT;
            	lRecordID   = m_lRecordID;
                break;
            case 2:
            	cClass      = ExpenseActivity.class;
            	sAction     = Intent.ACTION_INSERT;
                break;
    	}
        
        // If we are creating a view or edit shortcut, then use the name as the record name
        String sName    = m_textVendor.getText().toString();
        int    iIconRes = R.drawable.main_expense;
        Uri    uri      = Expenses.CONTENT_URI;
        
        // The vendor text names view and edit shortcuts, falling back to the "unknown" string when
        // it is empty. An add shortcut always uses the add-expense label.
        if(sName == null || sName.length() == 0)
            sName = getString(R.string.unknown);
        
        if(iType == 2)
            sName = getString(R.string.add_expense);

        // Only view and edit set a record id, so an add shortcut points at the bare expense URI. A
        // view shortcut for record 42 gets ".../42".
        if(lRecordID > 0)
            uri = Uri.withAppendedPath(uri, Long.toString(lRecordID));

        Shortcuts.addDesktopShortcut(getContext(), cClass != null ? cClass.getName() : null, sName, iIconRes, cExtras, uri, sAction);
    }

    protected void onCopy()
    {
        // The database builds the text for the whole record, and nothing reaches the clipboard
        // when it returns null or empty.
        String      sExpenses        = App.DB.expenseToString(m_lRecordID);
        
        if(sExpenses != null && sExpenses.length() > 0)
            App.copyToClipboard(getContext(), sExpenses);
    }

    protected Class getEditViewClass()
    {
        return ExpenseActivity.class;
    }

    protected Uri getUriForViewEditIntent(long recordId)
    {
        // Produces the same URI shape that initializeView parses; for example, id 42 becomes the
        // expense URI with "/42" appended.
        return Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(recordId));
    }
    
    /**
     * Splits at the first two newlines. For "Office\nMain St\nSpringfield", the first break is at
     * 6 and the second at 14, giving "Office", "Main St" and "Springfield". Without the new
     * interface, everything after the first line stays together in the second view.
     */
    protected void setLocation(String cLocation)
    {
        int                 iLineOne = -1;
        int                 iLineTwo = -1;
        
        if(cLocation != null)
        {
            iLineOne = cLocation.indexOf("\n");
            
            // A leading newline (index 0) skips the search for a second break, so the first view
            // gets an empty string and the whole rest goes to the second view.
            if(iLineOne > 0)
                iLineTwo = cLocation.indexOf("\n", iLineOne + 1);
        }
        
        if(iLineOne >= 0)
        {
            m_textLocation.setText(cLocation.substring(0, iLineOne).trim());
            
            if(App.useNewInterface(getContext()) && iLineTwo >= 0)
            {
                m_textLocationLines.setText(cLocation.substring(iLineOne, iLineTwo).trim());
                m_textLocationLines2.setText(cLocation.substring(iLineTwo).trim());
            }
            else
            {
                // Everything else goes together
                m_textLocationLines.setText(cLocation.substring(iLineOne).trim());
                m_textLocationLines2.setText("");
            }
        }
        else
        {
            // With no newline, or with null, the whole value goes to the first view and both extra
            // lines are blanked.
            m_textLocation.setText(cLocation);
            m_textLocationLines.setText("");
            m_textLocationLines2.setText("");
        }
    }
    
    protected ArrayList<String> getTTSForRecord()
    {
        // Returns null instead of speech text when no database is open.
        if(App.DB == null)
            return null;
        
        return App.DB.getTTSForExpense(m_lRecordID);
    }
    
    protected String getNote()
    {
        return m_textNote.getText().toString();
    }
    
    private boolean onLongClickLocation()
    {
        // Copies only the location name, not the street lines. Returning true consumes the long
        // press, so the registered context menu does not open as well.
        if (m_cLocation != null)
        {
            App.copyToClipboard(getContext(), m_cLocation.Name);
            DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
        }

        return true;
    }
    
    private boolean onLongClickNotes()
    {
        // Delegates to the base note-copy action and consumes the long press for the same reason
        // as the location handler.
        onCopyNote();
        
        return true;
    }
    
    protected int getMenuId()
    {
        // The options menu is separate from m_iContextMenuID, which onCreate sets for the
        // long-press menu.
        return R.menu.expense_view;
    }
}
