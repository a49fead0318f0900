/*
 * Shows one history record read from the History cursor and offers edit, delete, copy, shortcut
 * and follow-up actions on it. initializeView builds the screen and wires the click, long-press
 * and swipe handlers. When started with a VIEW or MAIN intent it takes the record id from the data
 * URI and calls loadRecord. loadRecord fills every field and stores the location, privacy flag and
 * categories in fields that the click handlers and follow-up builders read later, then shows or
 * hides each section by whether the load succeeded. Returning from the edit screen reloads the
 * record, and a confirmed delete closes the screen.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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

/**
 * Every action here works on the inherited m_lRecordID, so the id must be set before loadRecord or
 * any menu action runs.
 */
public class HistoryViewActivity extends BaseViewActivity
{
	private final static String TAG = "HistoryViewActivity";
	/**
	 * Filled by loadRecord from the location columns and read by the map click, the thumbnail
	 * click and the long-press copy, so those handlers always act on the most recently loaded
	 * record.
	 */
	protected LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();
	private TextView m_textLocation = null;
	private TextView m_textLocationLines = null;
    private TextView m_textLocationLines2 = null;
	private ImageView m_imageLocation = null;
	private TextView m_textPriority = null;
	/**
	 * Set from COL_PRIVATE in loadRecord and passed on as extraPrivate when a follow-up event or
	 * task is created.
	 */
	private boolean m_bIsPrivate = false;

	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// Assigned before super.onCreate so the value is already in place while the base class
		// runs its own onCreate.
		m_cThemeClass = HistoryListActivity.class;
        super.onCreate(savedInstanceState);
        m_iContextMenuID = R.menu.history_view_context;
        
        // Keep our title bar out...
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		 
		// requestWindowFeature must come before setContentView, and setContentView is called
		// inside initializeView, so this call has to stay after the window feature request.
		initializeView();
    }

	//****************************************************************************
	/**The main initialize routine for this view.
	 *
	 */
	@Override
	protected void initializeView()
	{
		// Stays null in tablet sub-screen mode, so no record is loaded here; the record then
		// arrives through loadRecord(long).
		Intent intent = null;

		super.initializeView();
		
    	if(isTabletSubScreen() == false)
    		intent = getIntent();

		if(isTabletSubScreen() == false)
		{
			// In sub-screen mode no layout is set here, so the findViewById lookups below resolve
			// against whatever content the activity already holds.
			setContentView(R.layout.history_view);
			
			TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 26);
		}

        initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
        initializeCategories(R.id.LinearLayoutCategoryList, 0, true);

        // A swipe in either direction steps to the previous or next record through the inherited
        // record navigation.
        m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener()
        {
			@Override
			public void onPrevious()
			{
				onPreviousRecord();
			}

			@Override
			public void onNext()
			{
				onNextRecord();
			}
		}));
        
		initContextMenu();
		registerForContextMenu(findViewById(R.id.LinearLayoutMainParent));
		registerForContextMenu(findViewById(R.id.LinearLayoutMain));
		
		m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
		changeAppearance((LinearLayout)findViewById(R.id.LinearLayoutMainParent), new int[]{R.id.LinearLayoutTitle});
		updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMain));
		updateCardTheme((LinearLayout)findViewById(R.id.LinearLayoutMain), m_iThemeID);
		((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);

		// Applied here for the empty view and again in loadRecord after the note text is replaced;
		// the noteLinks preference defaults to 7 when unset.
		noteLinksToLinkify((TextView)findViewById(R.id.TextViewNote), (int)App.getPrefLong("noteLinks", 7L));
        m_textLocation = (TextView)findViewById(R.id.TextViewLocation);
        m_textLocationLines = (TextView)findViewById(R.id.TextViewLocationLines);
        m_textLocationLines2 = (TextView)findViewById(R.id.TextViewLocationLines2);
        m_imageLocation = (ImageView)findViewById(R.id.ImageViewLocation);

        View.OnClickListener cClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the location name is passed to the map, not the stored latitude and
                // longitude.
                launchMap(m_cLocation.Name);
            }
        };
        View.OnLongClickListener cLongClickListener = new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v) {
                return onLongClickLocation();
            }
        };

        m_imageLocation.setOnClickListener(cClickListener);
        findViewById(R.id.LinearLayoutLocation).setOnClickListener(cClickListener);

        // Opens the full-size image only when MapFileOther is non-empty and that file exists under
        // the location-pictures storage path; otherwise the tap does nothing.
        findViewById(R.id.imageViewLocationThumbnail).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0 &&
                    Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther) == true) {
                    showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
                }
            }
        });

        findViewById(R.id.LinearLayoutLocation).setOnLongClickListener(cLongClickListener);
        findViewById(R.id.ImageViewLocation).setOnLongClickListener(cLongClickListener);

        findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onLongClickNotes();
            }
        });

        m_textPriority = (TextView)findViewById(R.id.TextViewPriority);
        
		// If we are being called by an intent, then retrieve the record id
		if(intent != null && (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) == true || intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN) == true))
		{
			m_uri = intent.getData();
	        m_lRecordID = Long.parseLong(m_uri.getLastPathSegment());
		
			loadRecord();
		}

		// Runs after any load so the note font size applies to the text loadRecord placed there.
		updateNoteFontSize(findViewById(R.id.TextViewNote));
	}
	
	@Override
	public boolean loadRecord(long lRecordIDToLoad)
	{
		// Lets a caller switch the displayed record without a new intent; the id is stored first
		// because loadRecord() reads it from the field.
		m_lRecordID = lRecordIDToLoad;
		return loadRecord();
	}
	
	/**
	 * This routine loads the record into the view 
	 */
	@Override
	protected boolean loadRecord()
	{
		// bResult turns true only when the row has been read through to the end, and every
		// visibility toggle after the try block depends on it. A zero id, a missing database, an
		// empty cursor or any exception leaves it false and hides the record's sections.
		boolean bResult = false;
		String sTaskTitle = null;
		Cursor cursor = null;
		ClxSimpleDateFormat cDateFormat = ClxSimpleDateFormat.getDateFormat(getContext());
		ClxSimpleDateFormat cTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
				
		try 
		{
			if(m_lRecordID > 0 && App.DB != null)
			{
				cursor = History.getRecord(m_lRecordID);
				if(cursor != null)
				{
					if(cursor.moveToFirst() == true)
					{
						int iType = 0;
						long lTimestamp = 0;
						
						// Kept only for the debug log line at the end of the method.
						sTaskTitle = cursor.getString(History.COL_SUBJECT);

						iType = cursor.getInt(History.COL_TYPE);
			        	setTextView(R.id.TextViewType, History.getType(getContext(), iType));
			        	setTextView(R.id.TextViewSubject, cursor.getString(History.COL_SUBJECT));
			        	setTextView(R.id.TextViewNote, cursor.getString(History.COL_NOTE));
			        	noteLinksToLinkify((TextView)findViewById(R.id.TextViewNote), (int)App.getPrefLong("noteLinks", 7L));
			        	
			        	// A duration of zero or less shows an empty string rather than a formatted
			        	// duration.
			        	int iDuration = cursor.getInt(History.COL_DURATION);
						if(iDuration > 0)
						{
							setTextView(R.id.TextViewDuration, Utility.getDuration(getContext(), iDuration));
						}
						else
							setTextView(R.id.TextViewDuration, "");
			        						
						lTimestamp = cursor.getLong(History.COL_TIMESTAMP);
						
						Date dateTime = new Date(lTimestamp);
						// A timestamp of 0 counts as unset and shows blank; otherwise it is shown
						// as the date and time, separated by a space.
						if(lTimestamp != 0)
							setTextView(R.id.TextViewTimestamp, cDateFormat.format(dateTime) + " " + cTimeFormat.format(dateTime));
						else
							setTextView(R.id.TextViewTimestamp, "");
						
						// Only the value 1 counts as private. With the card theme the row shows
						// the field label, otherwise it shows Yes.
						if(cursor.getLong(History.COL_PRIVATE) == 1)
						{
							if(useCardTheme() == true)
				        		setTextView(R.id.TextViewPrivate, getContext().getString(R.string.field_private));
				        	else
				        		setTextView(R.id.TextViewPrivate, getContext().getString(R.string.Yes));
							m_bIsPrivate = true;
						}
			        	else
			        	{
			        		setTextView(R.id.TextViewPrivate, "");
			        		m_bIsPrivate = false;
			        	}

			        	// Cleared before addCategories so a value left from the previously shown
			        	// record cannot survive. It is checked after the try block to decide
			        	// whether the category section is visible, and it is also passed to the
			        	// follow-up screens.
			        	m_sCategories = null;
						String szCategory = cursor.getString(History.COL_MULTICATEGORY);
						// COL_MULTICATEGORY is preferred, and COL_CATEGORY is used only when COL_MULTICATEGORY is null
						// or empty.
						if(szCategory == null || szCategory.length() == 0)
							szCategory = cursor.getString(History.COL_CATEGORY);
			        	addCategories(szCategory);
			        	// The new interface also shows the categories on the title line.
			        	if(App.useNewInterface(getContext()) == true)
						{
			        		fillCategoryLineView((CategoryLineView)findViewById(R.id.categoryLineViewTitle), szCategory);
			        		findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
						}

			        	// Add any links that may be attached
			        	addLinks(cursor.getString(History.COL_CONTACTIDS), cursor.getString(History.COL_CONTACTNAMES));

			        	AttachmentListControl cAttachments = (AttachmentListControl)findViewById(R.id.attachmentListControl);
		        		// The control is reused when swiping between records, so it is cleared
		        		// before the attachments for record type 7 (the same type getRecordType
		        		// returns) are added. The section is hidden when none are found.
		        		cAttachments.clearAttachments();
		        		cAttachments.addAttachments(App.DB.getAttachmentInfos(7, m_lRecordID));
		        		if(cAttachments.getAttachments().size() == 0)
		        			findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
		        		else
		        			findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
		        		BaseActivity.updateAllFonts(cAttachments);


                        // Latitude is read from COL_LOCATION_LATITUDE and Longitude from COL_LOCATION_LONGITUDE.
                        m_cLocation.Latitude = cursor.getDouble(History.COL_LOCATION_LATITUDE);
                        m_cLocation.Longitude = cursor.getDouble(History.COL_LOCATION_LONGITUDE);
                        m_cLocation.Name = cursor.getString(History.COL_LOCATION);
                        m_cLocation.Company = cursor.getString(History.COL_LOCATION_COMPANY);
                        m_cLocation.Street = cursor.getString(History.COL_LOCATION_STREET);
                        m_cLocation.City = cursor.getString(History.COL_LOCATION_CITY);
                        m_cLocation.State = cursor.getString(History.COL_LOCATION_STATE);
                        m_cLocation.Zip = cursor.getString(History.COL_LOCATION_ZIP);
                        m_cLocation.Country = cursor.getString(History.COL_LOCATION_COUNTRY);
                        m_cLocation.MapType = cursor.getInt(History.COL_LOCATION_MAPTYPE);
                        m_cLocation.MapFile = cursor.getString(History.COL_LOCATION_MAPFILE);
                        m_cLocation.MapFileOther = cursor.getString(History.COL_LOCATION_MAPFILE_OTHER);

			        	// setLocation splits the stored name into up to three display lines.
			        	setLocation(m_cLocation.Name);
			        	
			        	// The map image is replaced only when its file exists; otherwise the view
			        	// is left as it was.
			        	String sMapFile = cursor.getString(History.COL_LOCATION_MAPFILE);
			        	ImageView cImageView = (ImageView)findViewById(R.id.ImageViewLocationMap);
						if(Utility.isNullOrEmpty(sMapFile) == false && cImageView != null && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile) == true)
						{
							cImageView.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile));
						}

			        	// The thumbnail is shown only when its file exists and is hidden
			        	// otherwise, matching the check the thumbnail click handler makes.
			        	sMapFile = cursor.getString(History.COL_LOCATION_MAPFILE_OTHER);
			        	cImageView = (ImageView)findViewById(R.id.imageViewLocationThumbnail);
						if(Utility.isNullOrEmpty(sMapFile) == false && cImageView != null && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile) == true)
						{
							cImageView.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile));
							cImageView.setVisibility(View.VISIBLE);
						}
						else
							cImageView.setVisibility(View.GONE);

						// Priority style 2 shows the priority text, 1 shows the priority number
						long lPriorityStyle = CL_Tables.Tasks.getPriorityStyle();
						// Style 2 reads the text column COL_PRIORITY_STRING. Style 1 shows the number from column
						// COL_PRIORITY.
						if(lPriorityStyle == 2)
						{
			        		String szPriority = cursor.getString(History.COL_PRIORITY_STRING);
		        			m_textPriority.setText(szPriority);
						}
			        	else
			        	{
			        		int iPriority = cursor.getInt(History.COL_PRIORITY);
			        		if(lPriorityStyle == 1)
				        		m_textPriority.setText(Integer.toString(iPriority));
			        		else
			        		{
				        		// For any style other than 1 or 2, priority 1 shows High, 2 shows
				        		// Normal, and any other value, such as 0 or 3, shows Low.
				        		switch(iPriority)
				        		{
				        		case 1: m_textPriority.setText(R.string.High); break;
				        		case 2: m_textPriority.setText(R.string.Normal); break;
				        		default: m_textPriority.setText(R.string.Low); break;
				        		}
			        		}
			        	}
						
			        	bResult = true;
					}

					// The close has its own try so that a failure while closing is logged without
					// turning a successful load into a failed one.
					try
					{
						cursor.close();
					}
					catch(Exception ex)
					{
						Log.e(TAG, "loadRecord()", ex);
					}
				}		
			}		
	    }
		catch(Exception ex)
		{
			Log.e(TAG, "loadRecord()", ex);
			bResult = false;
		}
		
		// These run whether or not the load succeeded, and pass !bResult so the base helpers can
		// hide every field row after a failed load.
		setTextVisibility(R.id.TextViewType, R.id.LinearLayoutType, !bResult);
        setTextVisibility(R.id.TextViewSubject, R.id.LinearLayoutSubject, !bResult);
        setTextVisibility(R.id.TextViewDuration, R.id.LinearLayoutDuration, !bResult);
        setTextVisibility(R.id.TextViewNote, R.id.LinearLayoutNote, !bResult);
        setTextVisibility(R.id.TextViewTimestamp, R.id.LinearLayoutTimestamp, !bResult);
        setTextVisibility(R.id.TextViewPrivate, R.id.LinearLayoutPrivate, !bResult);
        setVisibility(m_textLocation, R.id.LinearLayoutLocation, !bResult);
        setVisibility(m_textLocationLines, R.id.TextViewLocationLines, !bResult);
        setVisibility(m_textLocationLines2, R.id.TextViewLocationLines2, !bResult);

        setVisibility(m_textPriority, R.id.LinearLayoutPriority, !bResult);

		// The linking section is shown only when the record has link ids and the load succeeded.
		String sLinkIds = getLinkIds();
		if(sLinkIds == null || sLinkIds.length() == 0 || bResult == false)
			findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
		else
			findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);

		if(m_sCategories == null || m_sCategories.length() == 0 || bResult == false)
			findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
		else
			findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);

		// When opened from search, the text in the extraSearchText intent extra is highlighted in
		// the note and in all three location lines.
		if(m_bLaunchedFromSearch == true)
		{
			highlightSearch(getIntent().getStringExtra("extraSearchText"), (TextView)findViewById(R.id.TextViewNote));
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocation);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines2);
		}

		// The in-try attachment toggle is skipped on failure, so the section is hidden here
		// instead.
		if(bResult == false)
			findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
	
		Log.d(TAG, "loadRecord() " + sTaskTitle);	
		return bResult;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code EDIT_REQUEST matches onEdit(). The record is reloaded whatever the result code, so
		// edits or a cancel both refresh the view.
		if(requestCode == EDIT_REQUEST)
			loadRecord();
	}
	
	/** Opens the edit screen for this record */
	@Override
	protected void onEdit()
	{
		super.onEdit();
		// The id is appended to CONTENT_URI; for example, record 42 gives a URI ending in /42, the
		// same form initializeView parses back with getLastPathSegment.
		Intent intent = new Intent(getContext(), com.zaldanix.clusbsync.HistoryEditActivity.class);
		intent.setData(ContentUris.withAppendedId(History.CONTENT_URI, m_lRecordID));
		intent.setAction(Intent.ACTION_EDIT);
	
		startActivityForResult(intent, EDIT_REQUEST);
	}
	
	/**
	 * Asks for confirmation and then deletes the record
	 */
	@Override
	protected void onDelete()
	{
		super.onDelete();
		// The subject is read from the screen, so the confirmation names the title that loadRecord
		// displayed.
		String sRecordTitle = ((TextView)findViewById(R.id.TextViewSubject)).getText().toString();

		AlertDialog.Builder cBuilder = new AlertDialog.Builder(getContext());
		cBuilder.setTitle(R.string.Delete);	
		cBuilder.setMessage(Utility.getString(getString(R.string.confirm_delete_item),  sRecordTitle));
		cBuilder.setNegativeButton(R.string.No, null);		
		cBuilder.setPositiveButton(R.string.Yes, 
			new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int whichButton)
			    {
			    	// The row is deleted only when the database is open, but the deletion notice
			    	// and finish() run either way once Yes is pressed.
			    	if(App.DB != null)
			    		History.delete(m_lRecordID);
					onUserDeletedRecord(7, m_lRecordID);
					finish();
			    }
		    }
		);
		cBuilder.show();
	}

	@Override
	protected void onCreateShortcut(int iShortcutID)
	{
    	// lID stays 0 for the add option, so the shortcut gets the bare CONTENT_URI. An id not
    	// matched by the switch leaves the class and action null.
    	String szClassForShortcut = null;
    	long lID = 0;
    	Bundle cBundle = new Bundle();
    	String szIntentAction = null;
    	
    	// SHORTCUT_OPTION_VIEW views this record, SHORTCUT_OPTION_ADD adds a new one with no id, and SHORTCUT_OPTION_EDIT edits this record.
    	switch(iShortcutID)
    	{
    	case SHORTCUT_OPTION_VIEW:
    		szClassForShortcut = HistoryViewActivity.class.getName();
    		lID = m_lRecordID;
    		szIntentAction = Intent.ACTION_VIEW;
    		break;
    	case SHORTCUT_OPTION_ADD:
    		szClassForShortcut = HistoryEditActivity.class.getName();
    		szIntentAction = Intent.ACTION_INSERT;
    		break;
    	case SHORTCUT_OPTION_EDIT:
    		szClassForShortcut = HistoryEditActivity.class.getName();
    		lID = m_lRecordID;
    		szIntentAction = Intent.ACTION_EDIT;
    		break;
    	}
    	
		String szRecordName = ((TextView)findViewById(R.id.TextViewSubject)).getText().toString();
		if(szRecordName == null || szRecordName.length() == 0)
			szRecordName = getString(R.string.unknown);
		// The add option is labelled with the add_journal string rather than the current subject,
		// since it does not refer to this record.
		if(iShortcutID == SHORTCUT_OPTION_ADD)
			szRecordName = getString(R.string.add_journal);
		Uri cUri = History.CONTENT_URI;
		if(lID > 0)
			cUri = Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lID));
		// The bundle is passed empty; the record is identified only by the URI and the action.
		Shortcuts.addDesktopShortcut(getContext(), szClassForShortcut, szRecordName, R.drawable.main_calendar, cBundle, cUri, szIntentAction);
	}
	
	@Override
	protected void onCopy()
	{
		// Copies the record's text form without a toast, unlike copyToClipboard below.
		String sRecord = App.DB.historyToString(m_lRecordID);
		if(sRecord != null && sRecord.length() > 0)
		{
			App.copyToClipboard(getContext(), sRecord);
		}
	}
	
	@Override
	protected Class getEditViewClass() {
		return HistoryEditActivity.class;
	}
	
	@Override
	protected Uri getUriForViewEditIntent(long lRecordID) {
		return Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lRecordID));
	}
	
	@Override
	protected int getRecordType() {
		// Record type 7 is the same value used for the attachment lookup and the deletion notice
		// in this class.
		return 7;
	}

	@Override
	protected ArrayList<String> getTTSForRecord() {
		// Returns null when the database is not open, without querying.
		if(App.DB == null)
			return null;
		return App.DB.getTTSForHistory(m_lRecordID);
	}

    /**
     * Update the location UI: the first line goes into the main location text and the rest
     * is split across the extra location lines
     * @param szLocation the location text, may contain line breaks
     */
    protected void setLocation(String szLocation) {
        // Example: "Acme\n1 Main St\nSpringfield" with the new interface gives "Acme", "1 Main St"
        // and "Springfield"; without it, the first extra line gets "1 Main St\nSpringfield". Text
        // with no break goes wholly into the main line. A break at index 0 skips the second
        // search, so the main line is empty and everything after the break fills the first extra
        // line.
        int iFirstReturnIndex = -1;
        int iSecondReturnIndex = -1;

        // Find the first and second line breaks. With the new interface the text after the second break goes
        // into the second extra line, otherwise everything after the first break goes into the first extra line.
        if(szLocation != null) {
            iFirstReturnIndex = szLocation.indexOf("\n");
            if(iFirstReturnIndex > 0)
                iSecondReturnIndex = szLocation.indexOf("\n", iFirstReturnIndex + 1);
        }

        if(iFirstReturnIndex >= 0) {
            m_textLocation.setText(szLocation.substring(0, iFirstReturnIndex).trim());
            if(App.useNewInterface(getContext()) == true && iSecondReturnIndex >= 0) {
                // Each substring starts at a break, and trim removes it along with the surrounding
                // spaces.
                m_textLocationLines.setText(szLocation.substring(iFirstReturnIndex, iSecondReturnIndex).trim());
                m_textLocationLines2.setText(szLocation.substring(iSecondReturnIndex).trim());
            } else {
                m_textLocationLines.setText(szLocation.substring(iFirstReturnIndex).trim());
                m_textLocationLines2.setText("");
            }
        } else {
            m_textLocation.setText(szLocation);
            m_textLocationLines.setText("");
            m_textLocationLines2.setText("");
        }
    }

	@Override
	protected String getNote() {
		return ((TextView)findViewById(R.id.TextViewNote)).getText().toString();
	}
	
	protected void copyToClipboard() {
		// The toast is shown even when historyToString returns nothing and nothing is copied.
		String sRecord = App.DB.historyToString(m_lRecordID);
		if(sRecord != null && sRecord.length() > 0)
			App.copyToClipboard(getContext(), sRecord);
		DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
	}
	
	/** Creates a follow-up event carrying over this record's categories, links, privacy and note */
	@Override
	protected void onCreateFollowupEvent()
	{
		// Copies the record text to the clipboard, then opens a new event prefilled with the
		// normalized categories, the link ids and names, the privacy flag and the note shown on
		// screen.
		copyToClipboard();
		Intent cIntent = new Intent(getContext(), com.zaldanix.clusbsync.EventActivity.class);
		cIntent.setAction(Intent.ACTION_INSERT);
		cIntent.putExtra("extraCategory", CL_Tables.Categories.getNormalizedCategoryList(m_sCategories));
		cIntent.putExtra("extraMultiContactIds", getLinkIds());
		cIntent.putExtra("extraMultiContactNames", getLinkNames());
		cIntent.putExtra("extraPrivate", m_bIsPrivate);
		cIntent.putExtra("extraNote", ((TextView)findViewById(R.id.TextViewNote)).getText().toString());
		startActivity(cIntent);
	}
	
	/** Creates a follow-up task carrying over this record's categories, links, privacy and note */
	@Override
	protected void onCreateFollowupTask()
	{
		// Carries over the same data as onCreateFollowupEvent, but opens a new task instead.
		copyToClipboard();
		Intent cIntent = new Intent(getContext(), com.zaldanix.clusbsync.TaskActivity.class);
		cIntent.setAction(Intent.ACTION_INSERT);
		cIntent.putExtra("extraCategory", CL_Tables.Categories.getNormalizedCategoryList(m_sCategories));
		cIntent.putExtra("extraMultiContactIds", getLinkIds());
		cIntent.putExtra("extraMultiContactNames", getLinkNames());
		cIntent.putExtra("extraPrivate", m_bIsPrivate);
		cIntent.putExtra("extraNote", ((TextView)findViewById(R.id.TextViewNote)).getText().toString());
		startActivity(cIntent);
	}

    /**
     * Copies only the location name. Returning true marks the long press as handled.
     */
    private boolean onLongClickLocation() {
        if(m_cLocation != null) {
            App.copyToClipboard(getContext(), m_cLocation.Name);
            DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
        }
        return true;
    }

    /**
     * Returns true so the long press on the note is treated as handled after the note is copied.
     */
    private boolean onLongClickNotes() {
		onCopyNote();

        return true;
    }
}
