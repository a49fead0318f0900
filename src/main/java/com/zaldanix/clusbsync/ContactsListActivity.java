/*
 * Shows the contacts of App.DB in a cursor-backed list, filtered by category, by typed search text
 * and by the private-record settings. initializeView wires the alphabet index, title bar, context
 * menu and category button, then setupCursorAndListView builds the first cursor through
 * buildCursor and binds rows through ContactsViewBinder. Typed text reaches runQuery, and category
 * changes, edits and returning activities rebuild the cursor through refreshList(true). Opening,
 * adding and editing start separate activities on phones, or fill the tablet panes. buildCursor
 * and onView set the two static fields that ContactViewActivity reads.
 */
package com.zaldanix.clusbsync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The contacts list: App.DB's contacts under the category filter, searched by the text filter,
 * with the base list's context menu, multi-select and tablet panes.
 */
public class ContactsListActivity extends BaseListActivity implements FilterQueryProvider
{
	private static final String  TAG               = "ContactsListActivity";

	/**
	 * The last query the list ran, and the row last opened. ContactViewActivity walks the same
	 * query from that row for next and previous.
	 */
	public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;
	
	/**
	 * -1 means no row has been opened. Only onView sets a real position, and only on phones.
	 */
	public static int m_iCursorPosition = -1;

	/**
	 * The order here must match the FIELD_* indexes below. Phone values 1 to 10 follow, then their
	 * labels, so the row can show the phone of the "contactDefaultPhone" label.
	 */
	protected static final String[] CONTACT_FIELDS = new String[] {
			"_id",              /* 0*/
			"fullName",         /* 1*/
			"companyName",      /* 2*/
			"private",          /* 3*/
			"clxcategory",      /* 4*/
			"multiCategory",    /* 5*/
			"phoneValue1", "phoneValue2", "phoneValue3", "phoneValue4", "phoneValue5",
			"phoneValue6", "phoneValue7", "phoneValue8", "phoneValue9", "phoneValue10",
			"phoneLabel1", "phoneLabel2", "phoneLabel3", "phoneLabel4", "phoneLabel5",
			"phoneLabel6", "phoneLabel7", "phoneLabel8", "phoneLabel9", "phoneLabel10",
	 	};

	/**
	 * These indexes are positions in CONTACT_FIELDS, so they also index each list cursor, because
	 * buildCursor always queries those fields.
	 */
	protected static final int    FIELD_ID                          = 0;
	protected static final int    FIELD_FULLNAME                    = 1;
	protected static final int    FIELD_COMPANY                     = 2;
	protected static final int    FIELD_PRIVATE                     = 3;
	protected static final int    FIELD_CATEGORY                    = 4;
	protected static final int    FIELD_MULTICATEGORY               = 5;
	/**
	 * Phone values sit at 6 to 15 and their labels at 16 to 25. getDisplayPhone adds 0 to 9 to
	 * both bases, so phone 3 is read at 8 and its label at 18.
	 */
	protected static final int    FIELD_PHONEVALUE1                 = 6;
	protected static final int    FIELD_PHONELABEL1                 = 16;

	/**
	 * Null until runQuery is called. While its trimmed text is non-empty, buildCursor runs the
	 * search query instead of the plain selection, and it also rebuilds with this text on later
	 * refreshes.
	 */
	private String          mUserFilterStr      = null;

	@Override
	protected int getEditLayoutId()
	{
		return R.layout.contact_edit;
	}

	@Override
	protected int getViewLayoutId()
	{
		return R.layout.contact_view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The static position is shared across instances, so it is reset here and in onDestroy.
		m_iCursorPosition = -1;
		
		// The tablet pane activities are created before the view is built, because
		// setupCursorAndListView may already show the view pane.
		if (isTabletMode())
			createTabletModeActivities();
		
		// Android requires this before setContentView, which initializeView calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();

		// Without data in the launching intent, the list uses the contacts content URI.
		if (intent.getData() == null)
			intent.setData(CL_Tables.ClxContacts.CONTENT_URI);

		if (App.initialize(this)) 
		{
			// The context menu id is set only when App.initialize succeeds.
			m_iContextMenuID = R.menu.memo_list_context;
			initializeView();
		}
		else
		{
			// With an encrypted database the view is still built so that the password prompt has a
			// screen behind it. Otherwise the activity closes.
			if (ClSqlDatabase.useEncryption(getContext()))
			{
				initializeView();
				// The password check runs after the view exists, so the prompt has this screen
				// behind it.
				verifyEncryptionPassword();
			}
			else
			{
				finish();
				Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
				
				DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
			}
		}
	}

	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		setContentView(R.layout.contacts_list);

		((AlphaIndexLayout) findViewById(R.id.alphaIndex)).setOnAlphaIndexListener(new AlphaIndexLayout.OnAlphaIndexListener()
		{
			// Only the final selection scrolls the list. Index 0 maps to 'A' and index 2 to 'C'.
			public void onIndexSelecting(int iSelectingIndex) { }
			public void onIndexSelected(int iSelectedIndex) { scrollToLetter("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(iSelectedIndex)); }
		});

		TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_CONTACTS);

		// On phones the right-hand pane is hidden, and records open in their own activities
		// instead.
		if (!isTabletMode())
			findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);

		setupListItemContextMenu();

		getListView().setFastScrollEnabled(true);

		initContextMenu();

		// The menu is registered on the left pane, so onOptions can open it on that same view.
		registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
		
		// The category info and filter button are set up before the cursor, because buildCursor
		// reads getCategoryFilter.
		initializeCategoryInfoArray();
		
		setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());

		setupCursorAndListView();
	}

	/**
	 * The text filter of the list: the constraint is kept for buildCursor.
	 */
	@Override
	public Cursor runQuery(CharSequence constraint) 
	{ 
		// The constraint is stored before the cursor is built, because buildCursor reads it and
		// later rebuilds keep the same search. startManagingCursor ties the new cursor to the
		// activity lifecycle.
		mUserFilterStr = constraint.toString();
		Cursor c = buildCursor();

		if (c != null)
			startManagingCursor(c);
		
		return c;
	}    

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// With no database there is nothing to remember, so the last screen is saved only when
		// App.DB is open.
		if (App.DB == null)
			return;

		App.setPrefStr("lastScreen", ContactsListActivity.class.getName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return onMenuItem(item.getItemId());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// The search key opens search and is still passed to the base class.
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
			onShowSearch();
			
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	protected boolean onView(int position, long id)
	{
		// The base class decides whether the open goes ahead. On success, tablets show the record
		// in the pane, and phones start ContactViewActivity for a result that onActivityResult
		// answers with a full refresh.
		boolean bResult = super.onView(position, id);
		
		if (bResult)
		{
			if (isTabletMode())
			{
				showTabletViewRecord(id);
			}
			else
			{
				// ContactViewActivity reads this position with m_cLastQueryInfo for next and
				// previous.
				m_iCursorPosition = position;

				Intent intent = new Intent(this, ContactViewActivity.class);
				intent.setData(ContentUris.withAppendedId(CL_Tables.ClxContacts.CONTENT_URI, id));
				intent.setAction(Intent.ACTION_VIEW);
				startActivityForResult(intent, ACTIVITY_VIEWRECORD);
			}
		}
		
		return bResult;
	}

	@Override
	protected void onAdd()
	{
		super.onAdd();
		
		if (isTabletMode())
		{
			showTabletEditRecord(0L);
		}
		else
		{
			// Only the first filtered category is passed on.
			String sExtraCategory = getFirstCategoryFilter();
			Intent intent = new Intent(this, ContactEditActivity.class);
			intent.setAction(Intent.ACTION_INSERT);
			
			// The filtered category goes to the new contact unless a default contact category is
			// set. "*" means all categories and "-" none.
			if (sExtraCategory != null && !sExtraCategory.equalsIgnoreCase("*") &&
				!sExtraCategory.equalsIgnoreCase("-"))
			{
				// The extra is sent only when "defaultCategoryContact" is empty. With the filter
				// "Work" and no default, the extra is "Work". With the filter "*", nothing is
				// added.
				String sDefaultCategory = App.getPrefStr("defaultCategoryContact", "");
				
				if (sDefaultCategory == null || sDefaultCategory.length() == 0)
					intent.putExtra("extraCategory", sExtraCategory);
			}
			
			startActivityForResult(intent, ACTIVITY_ADDRECORD);
		}
	}

	@Override
	protected void onDelete(final long lRecordId)
	{
		super.onDelete(lRecordId);
		
		String sName = "";
		// Index 1 is fullName and index 2 is companyName in this projection. The company is the
		// fallback name shown in the confirmation.
		Cursor cCursor = App.DB.getContact(lRecordId, new String[] {"_id", "fullName", "companyName"});
		if (cCursor != null)
		{
			if (cCursor.moveToFirst())
			{
				sName = cCursor.getString(1);
				if (sName == null || sName.length() == 0)
					sName = cCursor.getString(2);
			}
			cCursor.close();
		}

		App.deleteContactConfirm(getContext(), lRecordId, sName, new DejaLink.GenericCallback()
		{
			public void onComplete(int lResult)	 
			{
				// In tablet mode a result of -1 clears the viewed id, so the pane is redrawn with
				// id 0 after the list refresh.
				if (lResult == -1 && isTabletMode())
					m_lViewRecordId = 0;	
				
				if (isMultiSelectMode())
					enableMultiSelectMode(false);
				
				refreshList();
				
				if (isTabletMode())
					showTabletViewRecord(m_lViewRecordId);
				
				onUserDeletedRecord(1, lRecordId);
			}
		});
	}	

	@Override
	protected boolean onEdit(int iMenuSelection, long lRecordId, Bundle bundle)
	{
		boolean bResult = super.onEdit(iMenuSelection, lRecordId, bundle);
		
		if (bResult)
		{
			if (isTabletMode())
			{
				// In tablet mode an id of 0 means edit the record already being viewed.
				if (lRecordId != 0)
					m_lViewRecordId = lRecordId;
				if (m_lViewRecordId != 0)
					showTabletEditRecord(m_lViewRecordId, bundle);
			}
			else
			{
				// On phones the record id becomes part of the edit URI, and any extras in the
				// bundle go to ContactEditActivity.
				Intent intent = new Intent(this, ContactEditActivity.class);
				intent.setData(ContentUris.withAppendedId(CL_Tables.ClxContacts.CONTENT_URI, lRecordId));
				intent.setAction(Intent.ACTION_EDIT);
				if (bundle != null)
					intent.putExtras(bundle);
				startActivityForResult(intent, ACTIVITY_EDITRECORD);
			}			
		}
		
		return bResult;
	}		

	@Override
	protected void onOptions()
	{
		super.onOptions();
		
		// With alternate context items set, options open ContactsOptionsActivity. Otherwise the
		// context menu registered on the left pane opens.
		if (m_arrayAlternateContextItems != null)
			startActivity(new Intent(this, ContactsOptionsActivity.class));
		else
			openContextMenu(findViewById(R.id.LinearLayoutLeft));
	}	

	@Override
	protected void refreshList(boolean refreshFromDatabase)
	{
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
		Cursor cursor = getCursor();

		try
		{
			// A full rebuild happens on request or when there is no cursor. The old cursor is
			// closed first, and changeCursor hands the new one to the adapter. Otherwise requery
			// reruns the existing query with the same filters.
			if (refreshFromDatabase || cursor == null)
			{
				if (cursor != null)
					cursor.close();
				cursor = buildCursor();
				if (cursor != null)
					adapter.changeCursor(cursor);
			}
			else
				cursor.requery();
		}
		catch (Exception ex)
		{
			// Failures are only logged, and the list keeps whatever it showed.
			Log.e(TAG, "refreshList()", ex);
		}
	}

	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.adjustContextMenu(menu, menuInfo);
		
		// Email, shortcut and speech items act on the viewed record, so they show only in tablet
		// mode while a record is being viewed.
		boolean bTabletView = isTabletMode() && isTabletModeOnViewRecord();
		// Each item is checked for null, because the menu may not contain it.
		for (int iItem : new int[] {R.id.item_menu_email, R.id.item_menu_createshortcut, R.id.item_menu_tts_record})
		{
			if (menu.findItem(iItem) != null)
				menu.findItem(iItem).setVisible(bTabletView);
		}
	}

	@Override
	protected void onChangeCategoryFilter(String sCategory)
	{
		super.onChangeCategoryFilter(sCategory);
		
		// The choice is stored under "contactCategory", which loadCategoryFilter reads on the next
		// load.
		App.setPrefStr("contactCategory", sCategory);

		refreshList(true);
	}

	@Override
	protected void loadCategoryFilter()
	{
		// Defaults to "*". Any name that counts as all categories is normalized to "*", which
		// buildCursor treats as no category restriction.
		m_sCategoryFilter = App.getPrefStr("contactCategory", "*");
		if (isCategoryNameAllCategories(m_sCategoryFilter))
			m_sCategoryFilter = "*";
	}

	/**
	 * Builds the list cursor: contacts not deleted, in the filtered categories, without private
	 * ones while they are hidden (or masked during a search), sorted by name then company.
	 */
	protected Cursor buildCursor()
	{
		String sCategory = getCategoryFilter();
		// bPrivate means private rows are included. Example: with hiding off, masking on and the
		// search "ann", it becomes false, so the search runs with private flag 1. Without a
		// search, masked private rows stay in the list and the binder shows them as asterisks.
		boolean bPrivate = !m_bHidePrivate;
		
		// If the user filter string is set then we are searching and private contacts are left out
		// while they are masked
		if (m_bMaskPrivate && mUserFilterStr != null && mUserFilterStr.length() > 0)
			bPrivate = false;
		
		Cursor cursor = null;
		
		if (App.DB != null)
		{
			// A null or "*" filter leaves asCategories null, so neither query path restricts by
			// category.
			String[] asCategories = (sCategory == null || sCategory.equals("*")) ? null : getCategoryFilters();
			ClSqlDatabase.QueryInfo qi = null;
			
			if (mUserFilterStr != null && mUserFilterStr.trim().length() > 0)
				qi = App.DB.getContactSearchQuery(CONTACT_FIELDS, mUserFilterStr.trim(), bPrivate ? 0 : 1, getLanguage(), asCategories);
			else
			{
				ArrayList<String> asArgs = new ArrayList<String>();
				// The selection uses ? placeholders, with the arguments added in the same order.
				// Example: a category clause "X" with argument a gives "clxdeleted=? AND (X) AND
				// private=?" with the arguments "0", a, "0".
				String sSelection = "clxdeleted=?";
				asArgs.add("0");
				
				if (asCategories != null)
				{
					ClSqlDatabase.QueryInfo qiCategory = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", asCategories, null);
					if (qiCategory.m_sSelection != null)
					{
						sSelection += " AND (" + qiCategory.m_sSelection + ")";
						if (qiCategory.m_sSelectionArgs != null)
							for (String s : qiCategory.m_sSelectionArgs)
								asArgs.add(s);
					}
				}
				
				if (bPrivate == false)
				{
					sSelection += " AND private=?";
					asArgs.add("0");
				}
				
				// The field array is cloned so the stored query info does not share the static
				// array. nullif turns empty names into null, so COALESCE falls back to the
				// company, the same choice getDisplayName makes. COLLATE LOCALIZED is Android's
				// locale-aware collation.
				qi = new ClSqlDatabase.QueryInfo("contacts", CONTACT_FIELDS.clone(), sSelection, asArgs.toArray(new String[asArgs.size()]),
												 "COALESCE(nullif(fullName, ''), nullif(companyName, '')) COLLATE LOCALIZED");
			}
			
			cursor = App.DB.getContacts(qi.m_sFields, qi.m_sSelection, qi.m_sSelectionArgs, qi.m_sSortOrder);
			// The static is copied from App.DB after getContacts, so it describes the query that
			// just ran.
			m_cLastQueryInfo = App.DB.m_cLastQueryInfo;
		}

		// In tablet mode the first build shows the first row that is not private
		if (cursor != null && isTabletMode() && m_lViewRecordId == 0)
			m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
		
		return cursor;
	}

	@Override
	protected boolean isPrivate(int position)
	{
		Cursor cursor = getCursor();

		// False when there is no cursor or the position is outside it.
		return cursor != null && cursor.moveToPosition(position) && cursor.getLong(FIELD_PRIVATE) == 1;
	}
	
	/**
	 * 0 when the cursor is empty or every row is private. The cursor is left moved.
	 */
	protected long getFirstNonPrivateRecordId(Cursor cursor)
	{
		// A private value of 1 marks a private row, and any other value is treated as not private.
		for (boolean bMore = cursor.moveToFirst(); bMore; bMore = cursor.moveToNext())
		{
			if (cursor.getInt(FIELD_PRIVATE) != 1)
				return cursor.getLong(FIELD_ID);
		}
		
		return 0;
	}	

	protected void setupCursorAndListView()
	{
		try
		{
			Cursor cursor = null;
			
			if (App.DB != null)
			{
				// A null cursor, when the database is absent, still gets an adapter, so the list
				// view exists.
				cursor = buildCursor();

				if (isTabletMode() && m_cTabletActivity == null)
					showTabletViewRecord(m_lViewRecordId);
			}
			
			// The from and to arrays pair up by index. clxcategory is bound twice so that both
			// header views reach the binder, which hides them. _id is bound to the checkbox only
			// so that the binder runs for it.
			ListAdapter adapter = new ContactCursorAdapter(
					this, R.layout.contact_row, cursor,
					new String[] {"fullName",           "companyName",       "phoneValue1",       "clxcategory",         "clxcategory",               "multiCategory",               "_id"},
					new int[]    {R.id.TextViewText1, R.id.TextViewText3, R.id.TextViewText4, R.id.section_header, R.id.LinearLayoutHeaderMain, R.id.CategoryLineViewCategory, R.id.checkBoxSelected}
				);

			((SimpleCursorAdapter)adapter).setViewBinder(new ContactsViewBinder());
			((SimpleCursorAdapter)adapter).setFilterQueryProvider(this);    

			// The binder handles every bound view, and runQuery receives the adapter's filter
			// text.
			setListAdapter(adapter);    
			
			setupRightLeftSwipeListener();
			
			setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
			
			if (App.DB != null)
				m_hashCategoryInfo = App.DB.getCategoryListMap();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "setupCursorAndListView()", ex);
		}
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The view, edit and add activities may change contacts, so any of their results triggers
		// a full rebuild.
		super.onActivityResult(requestCode, resultCode, data);
		
		// A contact may have been added, changed or deleted
		if (requestCode == ACTIVITY_VIEWRECORD || requestCode == ACTIVITY_EDITRECORD || requestCode == ACTIVITY_ADDRECORD)
			refreshList(true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		m_iCursorPosition = -1;
	}

	@Override
	protected String[] getCategories(int iPosition)
	{
		Cursor cursor = getCursor();

		if (cursor != null && cursor.moveToPosition(iPosition))
			return CL_Tables.Categories.categoriesToArray(cursor.getString(FIELD_MULTICATEGORY));
		
		return null;
	}

	@Override
	protected void onChangeRecordCategories(int iPosition, String[] asCategories)
	{
		Cursor cursor = getCursor();
		ContentValues cvValues = new ContentValues();
		
		// Nothing is written when the position is not in the cursor. multiCategory gets the
		// normalized list, clxcategory its first entry, and modifiedHH the current time in
		// milliseconds.
		String sMultiCategory = CL_Tables.Categories.arrayToCategories(asCategories);
		
		if (cursor != null && cursor.moveToPosition(iPosition))
		{
			long lRecordId = cursor.getLong(FIELD_ID);
			
			cvValues.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sMultiCategory));
			cvValues.put("clxcategory",   CL_Tables.Categories.getFirstCategory(sMultiCategory));
			cvValues.put("modifiedHH",    System.currentTimeMillis());
			
			App.DB.updateContact(lRecordId, cvValues);    
			
			// The list is refreshed before the change is reported.
			refreshList(true);
			onUserChangedRecord(1, lRecordId);
		}
	}

	@Override
	protected void onCategoryAdd(String sCategory)
	{
		if (isMultiSelectMode())
		{
			// In multi-select mode the category goes to every selected id. Otherwise it goes to
			// the row whose category line was clicked.
			onMultiSelectAddCategory(sCategory, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
		}
		else
		{
			Cursor cursor = getCursor();
			
			if (cursor != null && cursor.moveToPosition(m_iCategoryClickedPosition))
			{
				long lRecordId = cursor.getLong(FIELD_ID);
				
				App.DB.addCategoryToContact(sCategory, lRecordId, false);
				
				refreshList(true);
				onUserChangedRecord(1, lRecordId);
			}
		}
	}	

	@Override
	protected long getContactID(int iPosition)
	{
		Cursor cursor = getCursor();
		
		if (cursor != null && cursor.moveToPosition(iPosition))
			return cursor.getLong(FIELD_ID);
		
		// -1 when there is no cursor or the position is outside it.
		return -1;
	}

	@Override
	protected String getContextMenuSelectionName()
	{
		Cursor cursor = getCursor();
		String sSelectionDesc = "";
		
		if (m_iContextRecordPosition >= 0 && cursor != null && cursor.moveToPosition(m_iContextRecordPosition))
		{
			sSelectionDesc = getDisplayName(cursor);
			// Private names are replaced by asterisks while masking is on, so the menu title
			// matches the row.
			if (m_bMaskPrivate && cursor.getInt(FIELD_PRIVATE) == 1)
				sSelectionDesc = "*****";
		}
		
		return sSelectionDesc;
	}	

	@Override
	protected boolean showSearchOnLaunch()
	{
		boolean bResult = super.showSearchOnLaunch();
		
		// A "launchInSearchContacts" value of 1 forces search on launch even when the base class
		// says no.
		if (!bResult && App.getPrefLong("launchInSearchContacts", 0L) == 1)
			return true;
		
		return bResult;
	}	

	@Override
	protected ArrayList<String> getTTSForList(int iStartPosition, int iCount)
	{
		if (App.DB == null)
			return null;		
		
		ArrayList<String> asTTS = new ArrayList<String>();
		// A fresh cursor is built and closed here instead of using the adapter's cursor. It yields
		// up to iCount names from iStartPosition: start 5 and count 3 give rows 5, 6 and 7. The
		// result has fewer names near the end, and none when the start is past the last row.
		Cursor cCursor = buildCursor();
		
		if (cCursor != null)
		{
			for (boolean bMore = cCursor.moveToPosition(iStartPosition); bMore && asTTS.size() < iCount; bMore = cCursor.moveToNext())
				asTTS.add(getDisplayName(cCursor));
			
			cCursor.close();
		}
		
		return asTTS;
	}

	@Override
	protected String getNote(long lRecordId)
	{
		String sNotes = null;
		
		if (App.DB != null)
		{
			// Index 1 is the notes column of this projection. The result is null when the contact
			// is not found.
			Cursor cContact = App.DB.getContact(lRecordId, new String[] {"_id", "notes"});
			if (cContact != null)
			{
				if (cContact.moveToFirst())
					sNotes = cContact.getString(1);
				cContact.close();
			}
		}        
		
		return sNotes;
	}

	@Override
	protected void createTabletModeActivities()
	{
		// These instances act as the tablet panes and are not started as separate activities.
		m_cViewActivity = new ContactViewActivity();
		m_cEditActivity = new ContactEditActivity();
		
		updateTabletModeActivities();
	}

	public static Intent getLaunchIntent(Context cContext)
	{
		return new Intent(cContext, ContactsListActivity.class);
	}

	@Override
	protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
	{
		// Ids 1 and 2 identify the Delete and Add Category options.
		return new GenericOptionList.GenericOption[] {
				new GenericOptionList.GenericOption(1L, getString(R.string.Delete),      R.drawable.menu_delete),
				new GenericOptionList.GenericOption(2L, getString(R.string.AddCategory), R.drawable.menu_category) };
	}

	@Override
	protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> selectedIds, int iAddOrSetCategory)
	{
		if (App.DB == null)
			return;
		
		// All the category additions run between one beginTransaction and endTransaction on
		// App.DB.
		App.DB.beginTransaction();	
		for (long id: arrayObjectToLong(selectedIds))
			App.DB.addCategoryToContact(sCategory, id, false);
		App.DB.endTransaction();	
		
		enableMultiSelectMode(false);
		refreshList(true);
	}

	@Override
	protected void onMultiSelectDeleteConfirmed(ArrayList<Object> selectedIds)
	{
		if (App.DB == null)
			return;
		
		// Each contact is deleted in turn through App.deleteContact, and there is no prompt here.
		for (long id: arrayObjectToLong(selectedIds))
			App.deleteContact(getContext(), id);		
		
		enableMultiSelectMode(false);

		refreshList();
	}

	@Override
	protected int getMenuId()
	{
		return R.menu.mainmenu;
	}

	@Override
	protected int getRecordType()
	{
		return 1;
	}

	@Override
	protected int getVoiceCommandAppID()
	{
		return VoiceCommand.APP_DEJACONTACTS;
	}

	/**
	 * The full name, or the company when the contact has no name.
	 */
	protected static String getDisplayName(Cursor cursor)
	{
		// Blank or whitespace-only names fall back to the company, so a full name "  " with the
		// company "North Supply" gives "North Supply". The result is never null.
		String sName = cursor.getString(FIELD_FULLNAME);
		if (sName == null || sName.trim().length() == 0)
			sName = cursor.getString(FIELD_COMPANY);
		
		return sName == null ? "" : sName.trim();
	}

	/**
	 * The phone with the "contactDefaultPhone" label, else the first phone that is set.
	 */
	protected static String getDisplayPhone(Cursor cursor)
	{
		// The default label pref is 0 when unset. Empty phone values are skipped even if their
		// label matches. Example: with the default label 2, value1 labelled 3 and value2 labelled
		// 2, value2 is returned. If no label matches, value1 is returned.
		long lDefaultLabel = App.getPrefLong("contactDefaultPhone", 0L);
		String sFirst = null;
		
		for (int i = 0; i < 10; i++)
		{
			String sPhone = cursor.getString(FIELD_PHONEVALUE1 + i);
			if (sPhone == null || sPhone.length() == 0)
				continue;
			
			if (cursor.getLong(FIELD_PHONELABEL1 + i) == lDefaultLabel)
				return sPhone;
			if (sFirst == null)
				sFirst = sPhone;
		}
		
		return sFirst == null ? "" : sFirst;
	}

	protected class ContactCursorAdapter extends SimpleCursorAdapter
	{
		public ContactCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) 
		{
			super(context, layout, cursor, from, to);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			// Text styles are set once, when a row view is created. Unused text views and the
			// picture are hidden, and then the fonts are updated.
			View v = super.newView(context, cursor, parent);

			((TextView) v.findViewById(R.id.section_header)).setTextAppearance(getContext(), getStyle());
			((TextView) v.findViewById(R.id.TextViewText1)).setTextAppearance(getContext(), getStyleBold());
			((TextView) v.findViewById(R.id.TextViewText3)).setTextAppearance(getContext(), getStyleSmall());
			((TextView) v.findViewById(R.id.TextViewText4)).setTextAppearance(getContext(), getStyleSmall());
			v.findViewById(R.id.TextViewText2).setVisibility(View.GONE);
			v.findViewById(R.id.TextViewText5).setVisibility(View.GONE);
			v.findViewById(R.id.ImageViewPicture).setVisibility(View.GONE);
			BaseActivity.updateAllFonts((ViewGroup) v);
			
			return v;
		}

		@Override
		public void bindView(View v, Context context, Cursor c) 
		{
			super.bindView(v, context, c);
			// Recycled row views are re-tagged with their current cursor position on every bind.
			v.setTag(c.getPosition());
		}
	}

	/**
	 * Fills the rows: name, company and phone (masked for private contacts while masking is on),
	 * the category line, and the multi-select checkbox. The header is not used.
	 */
	protected class ContactsViewBinder implements SimpleCursorAdapter.ViewBinder
	{
		protected View.OnClickListener m_cCategoryViewClick = new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The tag read here is the row position stored on the clickable view by the
				// binder.
				showCategoryAddEditDeleteDialog((Integer) v.getTag());
			}
		};			

		public boolean setViewValue(View v, Cursor c, int columnIndex) 
		{
			// Masking is worked out for every view of the row, so the name, company and phone are
			// all hidden for private contacts.
			boolean bMask = m_bMaskPrivate && c.getLong(FIELD_PRIVATE) == 1;
			int iId = v.getId();
			
			if (iId == R.id.checkBoxSelected)
			{
				CheckBox checkBox = (CheckBox) v;
				checkBox.setVisibility(isMultiSelectMode() ? View.VISIBLE : View.GONE);
				// The box is visible only in multi-select mode, and it is checked only for
				// selected rows.
				checkBox.setChecked(isMultiSelectMode() && isListItemSelected(c.getPosition()));
			}
			else if (iId == R.id.section_header || iId == R.id.LinearLayoutHeaderMain)
			{
				v.setVisibility(View.GONE);
			}
			else if (iId == R.id.CategoryLineViewCategory)
			{
				CategoryLineView cV = (CategoryLineView) v;
				String[] asCategories = CL_Tables.Categories.categoriesToArray(c.getString(columnIndex));
				
				cV.clearColors();
				// A contact with no categories gets the colour for "". The clickable area is found
				// through the line's parent and tagged with the row position, for
				// m_cCategoryViewClick.
				if (asCategories != null && asCategories.length > 0)
				{
					for (String sCategory: asCategories)
						cV.addColor(getCategoryColor(sCategory));
				}
				else
					cV.addColor(getCategoryColor(""));
				
				View viewCategoryClickable = ((View) cV.getParent()).findViewById(R.id.ViewCategoryClickable);
				if (viewCategoryClickable != null)
				{
					viewCategoryClickable.setOnClickListener(m_cCategoryViewClick);
					viewCategoryClickable.setTag(c.getPosition());
				}
			}
			else if (v instanceof TextView)
			{
				String sText;
				// The name and phone come from getDisplayName and getDisplayPhone, not from the
				// bound column. For the phone this means the bound phoneValue1 is ignored.
				if (iId == R.id.TextViewText1)
					sText = getDisplayName(c);
				else if (iId == R.id.TextViewText4)
					sText = getDisplayPhone(c);
				else
					sText = c.getString(columnIndex);
				
				if (bMask)
					sText = "*****";
				
				((TextView) v).setText(sText == null ? "" : sText.trim());
				
				// Every text except the name gets the second-line colour of the current theme.
				if (iId != R.id.TextViewText1)
					((TextView) v).setTextColor(getResources().getColor(m_iThemeID == R.style.CLTheme_White ? R.color.list_second_line_themewhite : R.color.list_second_line_themeblack));
			}
			
			// Returning true tells SimpleCursorAdapter that the view is handled, so its default
			// binding never runs.
			return true;
		}
	}

	/** The alphabet index: the list moves to the first contact whose name (or company) starts at or after the letter. */
	protected void scrollToLetter(char cLetter)
	{
		Cursor cursor = getCursor();
		// The scan runs in list order, which buildCursor sorts by name and then company. The first
		// letter is compared in upper case. Example: for 'M' with "anna", "Lee" and "mark", row 2
		// is selected. If no name reaches the letter, the list does not move.
		for (int i = 0; cursor != null && cursor.moveToPosition(i); i++)
		{
			String sName = getDisplayName(cursor);
			if (sName.length() > 0 && Character.toUpperCase(sName.charAt(0)) >= cLetter)
			{
				getListView().setSelection(i);
				return;
			}
		}
	}
}
