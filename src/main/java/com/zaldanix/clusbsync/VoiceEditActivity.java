/*
 * Shows one record's field values as a vertical list of voice text views and lets the user select,
 * delete or hear a field, or add values by voice. On resume, loadRecord calls initialize for the
 * record type, which builds the field-order table, its ID map, the shared listeners and the TTS
 * and voice helpers. loadContentValues then turns a ContentValues set into an ordered
 * VoiceViewInfo list, and createVoiceViews rebuilds the layout from it. m_listVoiceViewInfo and
 * the layout's children must stay aligned index for index, and each view's tag is its info object;
 * getIndex, getVoiceTextView and onDeleteField all depend on this. An unhandled spoken result that
 * parses as an ADD command is merged into m_cValues, which is then reloaded. Text-to-speech pauses
 * recognition, and onTTSComplete resumes it.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class VoiceEditActivity extends BaseEditActivity implements TTSHelper.OnTTSProgressListener {
	public static final String TAG = "VoiceEditActivity";
	
	//Holds information about each VoiceTextView
	private static class VoiceViewInfo {
		/**
		 * The ContentValues key this entry came from. It is matched case-insensitively against the
		 * field-order IDs when placing the entry.
		 */
		public String ID;
		public String Label;
		public String Text;
		
		public VoiceViewInfo() {
			ID = null;
			Label = null;
			Text = null;
		}
	}
	
	/**
	 * One row of the per-record-type field table. ID is the ContentValues key, and Label is the
	 * fallback display label. ID2 names another key whose Integer value is a label code; if
	 * nothing is stored under ID2, ID2 itself is parsed as the integer.
	 */
	private static class VoiceFieldInfo {
		public String ID;
		public String ID2; //Optional, key of the label value, or the label value itself as an integer
		public String Label;
		
		public VoiceFieldInfo() {
			ID = null;
			ID2 = null;
			Label = null;
		}
		
		/**
		 * Leaves ID2 null, so contentValuesToVoiceViewInfo looks up no label code for these fields
		 * and getLabel supplies the label.
		 */
		public VoiceFieldInfo(String sID, String sLabel) {
			ID = sID;
			Label = sLabel;
		}
		public VoiceFieldInfo(String sID, String sID2, String sLabel) {
			ID = sID;
			ID2 = sID2;
			Label = sLabel;
		}
	}
	
	private LinearLayout m_layoutVoiceViews = null;
	/**
	 * Index i here is always child i of m_layoutVoiceViews. createVoiceViews replaces the whole
	 * list, and onDeleteField removes an entry together with its view.
	 */
	private ArrayList<VoiceViewInfo> m_listVoiceViewInfo = null;
	private int m_iRecordType = 0;
	/**
	 * Display order of fields. insertVoiceViewInfo uses a field's position in this list to decide
	 * where its entry goes among those already present.
	 */
	private ArrayList<VoiceFieldInfo> m_arrayFieldOrder = null;
	/**
	 * The same objects keyed by exact ID, for label and ID2 lookups. A repeated ID would keep the
	 * later row.
	 */
	private HashMap<String, VoiceFieldInfo> m_hashIDToVoiceFieldInfo = null;
	/**
	 * Indexed directly by the custom field number in getCustomLabel.
	 */
	private String[] m_sUserLabels = null;
	private VoiceTextView.OnToolbarOptionListener m_cToolbarOptionListener = null;
	private View.OnClickListener m_cOnClickVoiceViewBox = null;
	/**
	 * Latest partial recognition text. It is cleared when a final result is not handled by the
	 * base class.
	 */
	private String m_sPartialText = null;
	/**
	 * Number of dot groups shown after the partial text, set by onSpeechPoints.
	 */
	private int m_iSpeechPoints = 0;
	/**
	 * Whether recognition was on when speaking began, so onTTSComplete resumes it only in that
	 * case.
	 */
	private boolean m_bResumeSpeechRecognitionOnTTSComplete = false;
	private VoiceHelper m_cVoiceHelper = null;
	/**
	 * The values currently displayed. Speech ADD commands merge into this same object before it is
	 * reloaded.
	 */
	private ContentValues m_cValues = null;
	/**
	 * The field in edit mode, or null. While it is set, tapping the speech bar or pressing Back
	 * deselects it instead of doing anything else.
	 */
	private VoiceTextView m_cVoiceTextViewSelected = null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	initializeView();        
	}

	@Override
	protected void initializeView() {
		super.initializeView();
		
        // Android requires window features to be requested before setContentView, so this must
        // stay above the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voice_edit);
		
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_OPTIONS_VOICEEDIT);
        m_layoutVoiceViews = (LinearLayout) findViewById(R.id.linearLayoutVoiceViews);

		updateAllFonts((LinearLayout)findViewById(R.id.linearLayoutRoot));
		
		// Tapping the status bar either leaves field selection or toggles listening; see
		// onClickInProgressSpeech.
		View v = findViewById(R.id.linearLayoutInProgressSpeech);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickInProgressSpeech();				
			}
		});
		
		TextView textView = (TextView)findViewById(R.id.textViewInProgressSpeech);
		// Keeps the view's current typeface family and changes only its style to italic.
		Typeface typeface = textView.getTypeface();
		textView.setTypeface(typeface, Typeface.ITALIC);
	}

	@Override
	protected void onCancel() {
		// Marks the result as canceled before closing, so the caller sees no changes.
		m_iResultCode = Activity.RESULT_CANCELED;
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		//Skip reloading the record for this result code
		if (m_iResultCode == RESULT_SAVED_INSTANCE)
			Log.d(TAG, "onResume() skip load");
		else
			loadRecord();
		
		// The reset means the skipped reload above applies to a single resume only, unless the
		// result code is set back to RESULT_SAVED_INSTANCE.
		m_iResultCode = Activity.RESULT_OK;
		
    	// Registration here is paired with removal in onPause, so progress callbacks stop while
    	// the activity is paused.
    	if (App.m_cTTSHelper != null)
    		App.m_cTTSHelper.addOnTTSProgressListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
    	if (App.m_cTTSHelper != null)
    		App.m_cTTSHelper.removeOnTTSProgressListener(this);
	}	
	
	@Override
	protected void loadRecord() {
		super.loadRecord();
		
		ContentValues cNewValues = new ContentValues();
		
		//*** TEST ***************************************************************
		if (true) {
			// Record type 1 is the only type for which initialize builds a field order and
			// contentValuesToVoiceViewInfo has a case.
			m_iRecordType = 1;
			// Must run before loadContentValues, because conversion reads the field order and ID
			// map that initialize builds.
			initialize(m_iRecordType);
			
			cNewValues.put("firstName", "Bob");
			cNewValues.put("middleName", "Middle");
			cNewValues.put("lastName", "Smith");
			cNewValues.put("prefix", "Mr");
			cNewValues.put("suffix", "Jr");
			cNewValues.put("companyName", "Some Company");
			cNewValues.put("phoneValue1", "503-555-1111");
			// An Integer label code. When an ID2 key holds this value, insertVoiceViewInfo_Contact
			// turns it into the phone label text.
			cNewValues.put("phoneLabel1", 2);
			cNewValues.put("phoneValue2", "503-555-2222");
			cNewValues.put("phoneLabel2", 3);
			cNewValues.put("phoneValue3", "503-555-3333");
			cNewValues.put("phoneLabel3", 1);
			cNewValues.put("emailValue1", "test@mail.example");
			cNewValues.put("emailLabel1", 1);
			cNewValues.put("emailValue2", "othertest@mail.example");
			cNewValues.put("emailLabel2", 2);
			cNewValues.put("addrFreeformAddress1", "12345 Fake St.\nPortland OR 97203\nUnited States");
			cNewValues.put("addrLabel1", 2);
			cNewValues.put("clxcategory", "Business");
			cNewValues.put("multiCategory", CL_Tables.normalizeList("Business;Personal"));
			cNewValues.put("notes", "This is a note.\nLine two of a note.\nLine three of a note.");
			cNewValues.put("hasNote", 1);
			cNewValues.put("recordType", (short)1);
			
			// Keys with no row in the field order, such as the label keys, hasNote and recordType,
			// are skipped during conversion and get no view.
			loadContentValues(cNewValues);
		}
		//************************************************************************

		updateListeningText();
		updateListeningTitlebarIcon(isListening());
	}

	@Override
	public boolean saveRecord() {
		super.saveRecord();
		
	    return true;
	}

	/**
	 * Rebuilds every view from scratch and keeps a reference to cValues, so later merges change
	 * the object being shown.
	 */
	private void loadContentValues(ContentValues cValues) {
		ArrayList<VoiceViewInfo> listVoiceViewInfo = contentValuesToVoiceViewInfo(m_iRecordType, cValues);
		createVoiceViews(listVoiceViewInfo);
		
		m_cValues = cValues;
	}
	
	private void initialize(int iRecordType) {
		m_arrayFieldOrder = new ArrayList<VoiceFieldInfo>();
		m_iRecordType = iRecordType;
		
		// The order of these additions is the on-screen order of the fields.
		if (m_iRecordType == 1) {
			//Note order is important here
			m_arrayFieldOrder.add(new VoiceFieldInfo("prefix", getString(R.string.label_contact_name_salutation)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("firstName", getString(R.string.label_contact_name_firstname)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("middleName", getString(R.string.label_contact_name_middlename)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("lastName", getString(R.string.label_contact_name_surname)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("suffix", getString(R.string.label_contact_name_suffix)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("nickname", getString(R.string.label_contact_nickname)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("displayText", getString(R.string.label_contact_fileas)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("multiCategory", getString(R.string.Category)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("companyName", getString(R.string.label_contact_company)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("jobTitle", getString(R.string.label_contact_jobtitle)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("department", getString(R.string.label_contact_department)));
			// The empty fallback label means a phone with no usable label code shows an empty
			// label. getLabel falls back to the key only when the label is null.
			for (int i=1; i<=10; i++)
				m_arrayFieldOrder.add(new VoiceFieldInfo(CL_Tables.ClxContacts.getPhoneValue(i), CL_Tables.ClxContacts.getPhoneLabel(i), ""));
			for (int i=1; i<=3; i++)
				m_arrayFieldOrder.add(new VoiceFieldInfo(CL_Tables.ClxContacts.getEmailValue(i), CL_Tables.ClxContacts.getEmailLabel(i), getString(R.string.label_contact_email)));
			for (int i=1; i<=3; i++)
				m_arrayFieldOrder.add(new VoiceFieldInfo(CL_Tables.ClxContacts.getURLURL(i), CL_Tables.ClxContacts.getURLLabel(i), getString(R.string.label_contact_url)));
			for (int i=1; i<=3; i++)
				m_arrayFieldOrder.add(new VoiceFieldInfo(CL_Tables.ClxContacts.getAddressFreeFormAddress(i), CL_Tables.ClxContacts.getAddressLabel(i), getString(R.string.address)));
			// ID2 here is the literal number i. It is parsed as the custom label index unless a
			// value is stored under that number as a key.
			for (int i=1; i<=9; i++)
				m_arrayFieldOrder.add(new VoiceFieldInfo(CL_Tables.ClxContacts.getCustomValue(i), Integer.toString(i), getString(R.string.custom)));
			for (int i=1; i<=3; i++)
				m_arrayFieldOrder.add(new VoiceFieldInfo(CL_Tables.ClxContacts.getIMValue(i), CL_Tables.ClxContacts.getIMLabel(i), getString(R.string.label_contact_imchat)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("birthday", getString(R.string.label_contact_birthday)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("anniversary", getString(R.string.label_contact_anniversary)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("spouse", getString(R.string.label_contact_spouse)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("children", getString(R.string.label_contact_children)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("notes", getString(R.string.note)));
		}
		
		// Built after the order list is complete. Lookups here use exact keys, unlike the
		// case-insensitive search in insertVoiceViewInfo.
		m_hashIDToVoiceFieldInfo = new HashMap<String, VoiceEditActivity.VoiceFieldInfo>();
		for (VoiceFieldInfo cVoiceFieldInfo : m_arrayFieldOrder) {
			m_hashIDToVoiceFieldInfo.put(cVoiceFieldInfo.ID, cVoiceFieldInfo);
		}

		m_sUserLabels = ContactViewActivity.getUserLabels();
		
		// Only the delete and text-to-speech toolbar options have effects; every other callback is
		// empty.
		m_cToolbarOptionListener = new VoiceTextView.OnToolbarOptionListener() {
			@Override public void onVoiceTextCapitalize(VoiceTextView view){}
			@Override public void onVoiceTextEditSelection(VoiceTextView view){}
			@Override public void onVoiceTextDeleteEntry(VoiceTextView view) {
				// The index is looked up from the tag on every call, because earlier deletions
				// shift positions.
				int iVoiceViewIndex = getIndex(view);
				onDeleteField(iVoiceViewIndex);
			}
			@Override public void onVoiceTextEdit(VoiceTextView view) {}
			@Override public void onVoiceTextDelete(VoiceTextView view) {}
			@Override public void onVoiceTextPeriod(VoiceTextView view) {}
			@Override
			public void onVoiceTextTextToVoice(VoiceTextView view) {
				int iVoiceViewIndex = getIndex(view);
				onTTSField(iVoiceViewIndex);
			}
			@Override public void onVoiceTextAdd(VoiceTextView view) {}
			@Override public void onVoiceTextShare(VoiceTextView view) {}
			@Override public void onVoiceTextHelp(VoiceTextView view) {}
			@Override public void onVoiceTextJoinPrevious(VoiceTextView view) {}
			@Override public void onVoiceTextJoinNext(VoiceTextView view) {}
		};
		
		// One listener is shared by all voice views and created once per initialize.
		m_cOnClickVoiceViewBox = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onVoiceTextViewClicked((VoiceTextView)v);
			}
		};
		
		//Create the TTS helper
		App.initializeTTS(getApplicationContext());
		// initializeTTS may leave the helper null, so every TTS use in this class checks it first.
		if (App.m_cTTSHelper != null)
			App.m_cTTSHelper.addOnTTSProgressListener(this);
		// Converts parsed ADD commands into ContentValues and merges them; see onSpeechResults.
		m_cVoiceHelper = new VoiceHelper(getContext());		
	}
	
	private void createVoiceViews(ArrayList<VoiceViewInfo> listVoiceViewInfo) {
		// Null only when contentValuesToVoiceViewInfo was given null values; the existing views
		// are then left in place.
		if (listVoiceViewInfo == null) {
			Log.d(TAG, "createVoiceViews() failed, invalid layout");
			return;
		}
		
		Log.d(TAG, "createVoiceViews()");
		
		DisplayMetrics displayMetrics = App.getDisplayMetrics(getContext());

		// The base size of 20 is scaled by screen density; for example, density 1.5 gives 30.
		int iFontSize = (int) (20 * displayMetrics.density);
		
		//Create the voice views
		m_cVoiceTextViewSelected = null;
		// The old views are discarded, so the selection reference was cleared just before this.
		m_layoutVoiceViews.removeAllViews();
		m_listVoiceViewInfo = listVoiceViewInfo;
		int iTagCount = m_listVoiceViewInfo.size();
		for (int i=0; i<iTagCount; i++) {
			VoiceViewInfo cVoiceViewInfo = m_listVoiceViewInfo.get(i);
			VoiceTextView.VoiceEntry cEntry = new VoiceTextView.VoiceEntry();
			cEntry.Text = cVoiceViewInfo.Text;
			// The entry ID is the position at build time. Later deletions renumber the displayed
			// number but do not touch this ID.
			cEntry.ID = i;
			
			//Create the VoiceTextView
			VoiceTextView cVoiceTextView = new VoiceTextView(getContext());
			cVoiceTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			LinearLayout.LayoutParams cVoiceViewLayout = (LinearLayout.LayoutParams) cVoiceTextView.getLayoutParams();
			// Each margin is 5 scaled by density; for example, density 2.0 gives 10 pixels.
			cVoiceViewLayout.bottomMargin = (int)(5*displayMetrics.density);
			cVoiceViewLayout.leftMargin = (int)(5*displayMetrics.density);
			cVoiceViewLayout.rightMargin = (int)(5*displayMetrics.density);
			// The tag is the info object itself. getIndex finds it with indexOf, which uses
			// reference equality because VoiceViewInfo does not override equals.
			cVoiceTextView.setTag(cVoiceViewInfo);
			cVoiceTextView.setTextSize(iFontSize);
			cVoiceTextView.setLabel(cVoiceViewInfo.Label);
			cVoiceTextView.setVoiceEntry(cEntry, 3);
			cVoiceTextView.setOnToolbarOptionListener(m_cToolbarOptionListener);
			cVoiceTextView.setOnClickListener(m_cOnClickVoiceViewBox);
			cVoiceTextView.setEditMode(false);
			// Displayed numbers are one-based, while list and child indexes are zero-based.
			cVoiceTextView.setNumber(i+1);
			updateFont(cVoiceTextView.getVoiceTextView());
			
			m_layoutVoiceViews.addView(cVoiceTextView);
		}
	}
	
	/**
	 * ContentValues iteration order is unspecified, but insertVoiceViewInfo places each entry by
	 * field order, so the result follows m_arrayFieldOrder whatever order keys arrive in. Returns
	 * null for null values.
	 */
	private ArrayList<VoiceViewInfo> contentValuesToVoiceViewInfo(int iRecordType, ContentValues cValues) {
		int iInsertedIndex = 0;
		
		if (cValues == null) return null;
		ArrayList<VoiceViewInfo> listVoiceViewInfo = new ArrayList<VoiceViewInfo>();
		
		for (Map.Entry<String,Object> cEntry : cValues.valueSet()) {
			String sHashKey = cEntry.getKey();
			Object oValue = cEntry.getValue();
			
			//See if this has a second ID that we should use instead
			VoiceFieldInfo cVoiceFieldInfo = null;
			Object oValue2 = null;
			if (m_hashIDToVoiceFieldInfo != null) {
				cVoiceFieldInfo = m_hashIDToVoiceFieldInfo.get(sHashKey);
				// For example, if a phone value's ID2 key holds 2, oValue2 becomes 2. For a custom
				// value with ID2 "3" and nothing stored under "3", parseInt gives 3.
				if (cVoiceFieldInfo != null && cVoiceFieldInfo.ID2 != null && cVoiceFieldInfo.ID2.length() > 0) {
					oValue2 = cValues.get(cVoiceFieldInfo.ID2);
					// ContentValues.get also returns null for a key stored with a null value, so
					// that case also falls through to parsing.
					if (oValue2 == null) {
						try { oValue2 = Integer.parseInt(cVoiceFieldInfo.ID2); }
						catch (NumberFormatException e) {oValue2 = null;}
					}
				}
			}
			
			switch (iRecordType) {
			// The returned index is not used here, since each insert already places the entry in
			// listVoiceViewInfo.
			case 1: iInsertedIndex = insertVoiceViewInfo_Contact(sHashKey, oValue, oValue2, listVoiceViewInfo);break;
			}
			
		}
		
		return listVoiceViewInfo;
	}
	
	private int insertVoiceViewInfo_Contact(String sHashKey, Object oValue, Object oValue2, ArrayList<VoiceViewInfo> listVoiceViewInfo) {
		if (listVoiceViewInfo == null) return -1;
		if (sHashKey == null || sHashKey.length() == 0) return -1;
		// A null value produces no entry and no view, even for a known field.
		if (oValue == null) return -1;
		
		String sLabel = getLabel(sHashKey);
		// A label code overrides the field-order label. The Integer cast means a code stored as
		// any other type, such as Long or String, throws ClassCastException.
		if (oValue2 != null && sHashKey.startsWith("phoneValue")) sLabel = getPhoneLabel((Integer)oValue2);
		if (oValue2 != null && sHashKey.startsWith("emailValue")) sLabel = getEmailLabel((Integer)oValue2);
		if (oValue2 != null && sHashKey.startsWith("urlURL")) sLabel = getURLLabel((Integer)oValue2);
		if (oValue2 != null && sHashKey.startsWith("addrFreeformAddress")) sLabel = getAddressLabel((Integer)oValue2);
		if (oValue2 != null && sHashKey.startsWith("customValue")) sLabel = getCustomLabel((Integer)oValue2);
		if (oValue2 != null && sHashKey.startsWith("imValue")) sLabel = getIMLabel((Integer)oValue2);
		
		VoiceViewInfo cVoiceViewInfo = new VoiceViewInfo();
		cVoiceViewInfo.ID = sHashKey;
		cVoiceViewInfo.Label = sLabel;
		// Only String values become text, so a non-string value for a known field yields a view
		// with null text.
		if (sHashKey.equalsIgnoreCase("multiCategory")) {
			if (oValue instanceof String)
				cVoiceViewInfo.Text = getCategoryDisplay((String)oValue);
		} else {
			if (oValue instanceof String)
				cVoiceViewInfo.Text = (String)oValue;
		}

		// Returns -1 and adds nothing when the key is not in the field order.
		int iInsertedIndex = insertVoiceViewInfo(cVoiceViewInfo, listVoiceViewInfo);
		
		Log.d(TAG, "insertVoiceViewInfo_Contact(" + sHashKey + ", " + oValue + ") index=" + iInsertedIndex);
		return iInsertedIndex;
	}
	
	/**
	 * Locates the field in the order table, then walks back from it to find the nearest field
	 * already in the list. The entry goes just after that field, or replaces it if it is the same
	 * field. For example, with [firstName, lastName], inserting middleName finds firstName at 0
	 * and inserts at 1.
	 */
	private int insertVoiceViewInfo(VoiceViewInfo cVoiceViewInfo, ArrayList<VoiceViewInfo> listVoiceViewInfo) {
		if (listVoiceViewInfo == null) return -1;
		if (cVoiceViewInfo == null) return -1;
		if (cVoiceViewInfo.ID == null || cVoiceViewInfo.ID.length() == 0) return -1;
		
		int iInsertIndex = -1;
		boolean bInsert = false, bReplace = false;
		
		//Figure out what index to insert this in
		int iArrayCount = m_arrayFieldOrder.size();
		int iArrayIndex = -1;
		for (int i=0; i<iArrayCount;i++) {
			// Case-insensitive match. An ID found nowhere leaves iArrayIndex at -1, and the entry
			// is dropped.
			if (m_arrayFieldOrder.get(i).ID.equalsIgnoreCase(cVoiceViewInfo.ID)) {
				iArrayIndex = i;
				break;
			}
		}
		
		if (iArrayIndex >= 0) {
			iInsertIndex = 0;
			int iLayoutCount = listVoiceViewInfo.size();
			// Starts at the field itself, so an entry already present for the same ID is found
			// first and replaced rather than duplicated.
			for (; iArrayIndex >=0 && bInsert != true; iArrayIndex--) {
				String sArrayID = m_arrayFieldOrder.get(iArrayIndex).ID;
				for (int i=0; i<iLayoutCount; i++) {
					VoiceViewInfo cLayoutVoiceViewInfo = listVoiceViewInfo.get(i);
					if (cLayoutVoiceViewInfo.ID.equalsIgnoreCase(sArrayID)) {
						if (sArrayID.equalsIgnoreCase(cVoiceViewInfo.ID))
							bReplace = true;
						iInsertIndex = bReplace ? i : i+1;
						bInsert = true;
						break;
					}
				}
			}
			//No preceding field is shown yet, so insert at the top
			if (bInsert != true) {
				iInsertIndex = 0;
				bInsert = true;
			}
		}
		
		if (bInsert == true) {
			if (bReplace == true) {
				//Stomp on the old
				listVoiceViewInfo.remove(iInsertIndex);
				listVoiceViewInfo.add(iInsertIndex, cVoiceViewInfo);
			} else {
				//Insert the new
				listVoiceViewInfo.add(iInsertIndex, cVoiceViewInfo);
			}
			
			return iInsertIndex;
		}
		
		return -1;
	}
	
	/**
	 * Falls back to the raw key when the field has no row or its label is null.
	 */
	private String getLabel(String sHashKey) {
		VoiceFieldInfo cVoiceFieldInfo = null;
		String sLabel = null;
		if (m_hashIDToVoiceFieldInfo != null) {
			cVoiceFieldInfo = m_hashIDToVoiceFieldInfo.get(sHashKey);
			if (cVoiceFieldInfo != null)
				sLabel = cVoiceFieldInfo.Label;
		}
		
		if (sLabel != null)
			return sLabel;
		else
			return sHashKey;
	}
	
	private String getPhoneLabel(int iLabelValue) {
		return ContactViewActivity.getPhoneLabel(iLabelValue, null, getContext());
	}
	
	private String getEmailLabel(int iLabelValue) {
		return ContactViewActivity.getEmailLabel(iLabelValue, 1, getContext());
	}
	
	private String getURLLabel(int iLabelValue) {
		return ContactViewActivity.getUrlLabel(iLabelValue, 1, getContext());
	}
	
	private String getAddressLabel(int iLabelValue) {
		return ContactViewActivity.getAddressLabel(iLabelValue, getContext());
	}
	
	/**
	 * The code is used directly as an array index. A negative or too-large code, or missing user
	 * labels, gives a null label.
	 */
	private String getCustomLabel(int iLabelValue) {
		if (m_sUserLabels != null) {
			if (iLabelValue >= 0 && iLabelValue < m_sUserLabels.length)
				return m_sUserLabels[iLabelValue];
		}
		return null;
	}
	
	private String getIMLabel(int iLabelValue) {
		return ContactViewActivity.getIMChatLabel(iLabelValue, null, getContext());
	}
	
	/**
	 * Only leading and trailing semicolons are trimmed; for example, ";Business;Personal;" becomes
	 * "Business, Personal". Inner empty items remain, so "a;;b" becomes "a, , b".
	 */
	private String getCategoryDisplay(String sCategory) {
		if (sCategory == null) return null;
		if (sCategory.length() == 0) return "";
		
		while (sCategory.startsWith(";"))
			sCategory = sCategory.substring(1);
		while (sCategory.endsWith(";"))
			sCategory = sCategory.substring(0, sCategory.length()-1);
	
		return sCategory.replace(";", ", ");
	}
	
	private void onDeleteField(int iVoiceViewIndex) {
		if (m_listVoiceViewInfo == null) return;
		if (iVoiceViewIndex < 0 || iVoiceViewIndex >= m_listVoiceViewInfo.size()) return;
		VoiceViewInfo cVoiceViewInfo = m_listVoiceViewInfo.get(iVoiceViewIndex);
		if (cVoiceViewInfo == null) return;
		
		// Nothing is removed unless a view exists at that index, which keeps the list and the
		// layout the same length.
		VoiceTextView cVoiceTextView = getVoiceTextView(iVoiceViewIndex);
		if (cVoiceTextView != null) {
			removeView(cVoiceTextView);
			m_listVoiceViewInfo.remove(iVoiceViewIndex);
			// Renumbers from the removed position onward, so displayed numbers stay consecutive
			// from 1.
			renumberViews(iVoiceViewIndex);
		}
	}
	
	private int getIndex(VoiceTextView view) {
		// Returns -1 when the tag is not in the list; callers treat that as out of range and do
		// nothing.
		return m_listVoiceViewInfo.indexOf(view.getTag());
	}
	
	private VoiceTextView getVoiceTextView(int iVoiceViewIndex) {
		if (iVoiceViewIndex >= 0 && iVoiceViewIndex < m_layoutVoiceViews.getChildCount())
			return (VoiceTextView)m_layoutVoiceViews.getChildAt(iVoiceViewIndex);
		else
			return null;
	}
	
	private void removeView(VoiceTextView view) {
		m_layoutVoiceViews.removeView(view);
	}

	private void renumberViews(int iBaseIndex) {
		// After deleting the last field, the base index equals the child count, and nothing needs
		// renumbering.
		if (iBaseIndex < 0 || iBaseIndex >= m_layoutVoiceViews.getChildCount()) return;
		
		int iCount = m_layoutVoiceViews.getChildCount();
		for (int i=iBaseIndex; i<iCount; i++) {
			VoiceTextView cVoiceTextView = (VoiceTextView)m_layoutVoiceViews.getChildAt(i);
			cVoiceTextView.setNumber(i+1);
		}
	}
	
	private void onTTSField(int iVoiceViewIndex) {
		if (m_listVoiceViewInfo == null) return;
		if (iVoiceViewIndex < 0 || iVoiceViewIndex >= m_listVoiceViewInfo.size()) return;
		if (App.m_cTTSHelper == null) return;
		VoiceViewInfo cVoiceViewInfo = m_listVoiceViewInfo.get(iVoiceViewIndex);
		if (cVoiceViewInfo == null) return;
		
		// Records the listening state before pausing, so onTTSComplete knows whether to resume
		// recognition.
		m_bResumeSpeechRecognitionOnTTSComplete = isListening();
		SpeechRecognition.pauseSpeechRecognition();

		App.m_cTTSHelper.setText(cVoiceViewInfo.Text, false);
		App.m_cTTSHelper.start();

	}
	
	@Override
	public void onTTSProgress(int iProgressCurrent, int iProgressTotal) {
		
	}
	
	@Override
	protected void setListening(boolean bEnable) {
		super.setListening(bEnable);
		updateListeningText();
	}
	
	private void updateListeningText() {
		TextView textView = (TextView)findViewById(R.id.textViewInProgressSpeech);
		// Shows three states: not listening shows "tap to start"; listening with no partial text
		// and no points shows "speak now"; otherwise the partial text is followed by the point
		// groups.
		if (isListening()) {
			if (!(m_sPartialText != null && m_sPartialText.length() > 0) && m_iSpeechPoints <= 0) {
				textView.setText(R.string.speak_now);
				textView.setTextColor(getResources().getColor(R.color.partialtext_speaknow));
			} else {
				String sPartialText = m_sPartialText;
				if (sPartialText == null) sPartialText = "";
				textView.setText(sPartialText + speechPointsToString());
				textView.setTextColor(getResources().getColor(R.color.partialtext_text));				
			}
		} else {
			textView.setText(R.string.tap_to_start);
			textView.setTextColor(getResources().getColor(R.color.partialtext_speaknow));
		}
		
		Log.d(TAG, "updateListeningText(" + textView.getText().toString() + ")");
	}
	
	private void onClickInProgressSpeech() {
		// A selected field takes priority: the first tap only deselects it, and a later tap
		// toggles listening.
		if (m_cVoiceTextViewSelected != null)
			deselectVoiceTextView();
		else
			setListening(!isListening());
	}
	
	@Override
	protected boolean onSpeechResults(String sText) {
		// The base class gets the first chance. Only results it leaves unhandled are parsed as
		// commands here.
		boolean bHandled = super.onSpeechResults(sText);
		Log.d(TAG, "onSpeechResults(" + sText + ") " + bHandled);
		
		//*** TEST ***************************************************************
		if (!bHandled) {
			m_sPartialText = null;
			updateListeningText();
			
			//Process the results as a command
			VoiceCommand cVoiceCommand = VoiceCommand.parse(sText, false, m_iRecordType);
			if (cVoiceCommand != null) {
				// ADD is the only action acted on; any other parsed action is ignored.
				switch (cVoiceCommand.getAction()) {
					case VoiceCommand.ACTION_ADD:
						ContentValues cValues = m_cVoiceHelper.voiceCommandToValues(cVoiceCommand);
						if (cValues != null) {
							m_cVoiceHelper.mergeValues(m_iRecordType, m_cValues, cValues);
							// Reloading rebuilds every view from the merged values, which also
							// clears the current selection.
							loadContentValues(m_cValues);
						}
						break;
				}
			}
		}
		//************************************************************************
		
		return bHandled;
	}
	
	@Override
	protected boolean onPartialSpeechResults(String sText) {
		boolean bHandled = super.onPartialSpeechResults(sText);
		Log.d(TAG, "onPartialSpeechResults(" + sText + ")");
		
		if (!bHandled) {
			m_sPartialText = sText;
			updateListeningText();
		}

		return bHandled;
	}
	
	/**
	 * Each point is a group of five characters from the three symbols, with groups separated by
	 * spaces. For example, 3 points give 17 characters, and zero or negative points give an empty
	 * string. Because of the fixed seed, existing groups never change as more are added.
	 */
	protected String speechPointsToString() {
		int iPoints = m_iSpeechPoints;
		final char[] points = new char[] { '.', ':', '-' };
		final int iVariance = 5;
		int iValue;
		String sPoints = "";
		
		//Make sure we repeat the string each time this is called, even if that means we only do a few operations
		long lSeed = 12398712;
		Random cRandom = new Random(lSeed);
		
		for (int r=0; r<iPoints; r++) {
			if (sPoints.length() > 0) {
				sPoints += " ";
			}
			for (int s=0; s<iVariance; s++) {
				iValue = cRandom.nextInt(points.length);
				sPoints += points[iValue];
			}
		}
		
		return sPoints;
	}
	
	@Override
	protected void onSpeechPoints(int iValue) {
		Log.d(TAG, "onSpeechPoints(" + iValue + ")");
		// Stored and shown at once; speechPointsToString renders it on the next status update.
		m_iSpeechPoints = iValue;
		updateListeningText();
	}
	
	@Override
	public void onTTSComplete() {
		//Re-enable speech recognition after a short delay on the UI thread
		final int TTS_RESUME_DELAY = 200;
		// The flag is read when the runnable runs, 200 ms after completion, not when it is posted.
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (m_bResumeSpeechRecognitionOnTTSComplete)
					SpeechRecognition.resumeSpeechRecognition();
			}
		}, TTS_RESUME_DELAY);
	}
	
	private void onVoiceTextViewClicked(VoiceTextView voiceTextView) {
		// Selection happens first, so the scroll check uses the view already in edit mode.
		selectVoiceTextView(voiceTextView);
		scrollIntoView(voiceTextView);
	}

	private void deselectVoiceTextView() {
		if (m_cVoiceTextViewSelected != null) {
			VoiceTextView cVoiceTextView = m_cVoiceTextViewSelected;
			cVoiceTextView.setEditMode(false);
			cVoiceTextView.setSelected(false);
			m_cVoiceTextViewSelected = null;
			((VoiceScrollView)findViewById(R.id.scrollViewDisplay)).setSupressScroll(null);
		}
	}
	
	private void selectVoiceTextView(VoiceTextView view) {
		// Clears any earlier selection first, so at most one field is in edit mode.
		deselectVoiceTextView();

		//Select the record
		VoiceTextView cVoiceTextView = view;
		cVoiceTextView.setEditMode(true);
		cVoiceTextView.setWordMode(VoiceTextEditView.WORDMODE_REPLACE);
		cVoiceTextView.setSelected(true);
		m_cVoiceTextViewSelected = cVoiceTextView;
		// Scrolling is suppressed only for a field shorter than the main layout. A taller field,
		// or any field before layout when measured heights are still 0, leaves scrolling free.
		if (cVoiceTextView.getMeasuredHeight() < findViewById(R.id.relativeLayoutMain).getMeasuredHeight())
			((VoiceScrollView)findViewById(R.id.scrollViewDisplay)).setSupressScroll(m_cVoiceTextViewSelected);
	}
	
	@Override
	protected boolean onBack() {
		// When a field is selected, Back only deselects it and returns false without calling the
		// base handler.
		if (m_cVoiceTextViewSelected != null) {
			deselectVoiceTextView();
			return false;
		} else {
			return super.onBack();
		}
	}
	
	protected void scrollIntoView(final VoiceTextView voiceTextView) {
		// Defaults to a smooth scroll with no delay.
		scrollIntoView(voiceTextView, true, 0);
	}
	
	/**
	 * The work is posted so it runs after layout. If the scroll view is still unmeasured (height
	 * 0), it reposts itself every 100 ms until measured.
	 */
	protected void scrollIntoView(final VoiceTextView voiceTextView, final boolean bSmooth, final int iMSec) {
		final ScrollView scrollView = (ScrollView)findViewById(R.id.scrollViewDisplay);
		if (voiceTextView != null) {
			m_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (scrollView.getMeasuredHeight() == 0)
						scrollIntoView(voiceTextView, bSmooth, 100);
					else if (voiceTextView.getBottom() >= scrollView.getScrollY() && voiceTextView.getBottom() <= scrollView.getScrollY() + scrollView.getMeasuredHeight() &&
							 (voiceTextView.getTop() >= scrollView.getScrollY() || voiceTextView.getMeasuredHeight() >= scrollView.getMeasuredHeight())) {
						Log.d(TAG, "scrollIntoView() already at bottom of view");
					} else {
						Log.d(TAG, "scrollIntoView() scrolling bottom into view");
						int top;
						// For example, with scrollY 0, height 800, and a field spanning 900 to
						// 1000, top is 1000 minus 800, which is 200. A field entirely above the
						// viewport that fits is aligned by its top instead.
						if (voiceTextView.getBottom() < scrollView.getScrollY() && scrollView.getMeasuredHeight() > voiceTextView.getHeight())
							top = voiceTextView.getTop();
						else
							top = voiceTextView.getBottom() - scrollView.getMeasuredHeight();
						if (bSmooth)
							scrollView.smoothScrollTo(0, top);
						else
							scrollView.scrollTo(0, top);
					}
				}
			}, iMSec);
		}
	}
	
	@Override
	protected boolean useCardTheme() {
		return true;
	}
}
