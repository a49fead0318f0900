package com.zaldanix.clusbsync;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.activity.ComponentActivity;
import java.util.ArrayList;

public abstract class BaseActivity extends ComponentActivity implements LocationListener, TitleBarHelper.TitleBar {
	protected int m_iThemeID = 0;
	private GestureDetector m_cGestureSideMenuDetector;

	public static class RadioOption {
		public long   ID;
		public String Label;
		public Object Object;

		public RadioOption(long lID, String strLabel) { this(lID, strLabel, null); }
		public RadioOption(long lID, String strLabel, Object oObject) { ID = lID; Label = strLabel; Object = oObject; }
	}
	
	public interface OnRadioOptionPromptListener {
		public void onEditPrompt(RadioOption cOption, boolean bClickedOk);
	}

	public interface ShowAlarmPickerCallback {
		public void onShowAlarmPicker(Uri uriAlarm);
	}

	/**
	 * Callback to return when detail selection is made
	 */
	public interface SelectionDlgCallback {
		/* Selection has been made */
		public void onResult(ArrayList<Object> objectItems, boolean[] achCheckedItems, int iRecordtype);

		/* User canceled selection */
		public void onCancel();
	}

	/**
	 * Shows a single-choice dialog with one radio button per option. The button whose option ID
	 * equals lCurrentID starts checked. If no ID matches, nothing is checked, and OK reports a
	 * null option.
	 */
	protected void showRadioOptionPrompt(String strTitle, RadioOption[] aoOptions, long lCurrentID, final OnRadioOptionPromptListener listener) {
		final Context contextDlg = getDialogContext();
		AlertDialog.Builder alert = new AlertDialog.Builder(contextDlg);

		LinearLayout layoutRadioOptions = new LinearLayout(contextDlg);
		DisplayMetrics metrics = App.getDisplayMetrics(getContext());
		layoutRadioOptions.setOrientation(LinearLayout.VERTICAL);

        RadioGroup cRadioGroup = new RadioGroup(contextDlg);
        cRadioGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutRadioOptions.addView(cRadioGroup);

		for (int iIndex = 0; iIndex < aoOptions.length; iIndex++) {
			RadioButton buttonRadio = new RadioButton(contextDlg);
			buttonRadio.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			buttonRadio.setText(aoOptions[iIndex].Label);
			buttonRadio.setTag(aoOptions[iIndex]);
			// Adds 8dp of bottom padding per row, converted to pixels. For example, density 2.0
			// gives 16px.
			buttonRadio.setPadding(0, 0, 0, (int)(1.0f * 8.0f * metrics.density));
			// RadioGroup assigns IDs to children added without one, which lets
			// getCheckedRadioButtonId() find the checked button later.
			cRadioGroup.addView(buttonRadio);
			if (aoOptions[iIndex].ID == lCurrentID)
				buttonRadio.setChecked(true);
		}
		
		alert.setTitle(R.string.app_name);
		alert.setMessage(strTitle);
		alert.setView(layoutRadioOptions);
		
		// OK and Cancel both report the option that is checked at that moment; only the boolean
		// tells them apart. The selected option is read back from the button's tag.
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        if (listener != null) {
		        	RadioOption cOption = null;
		    		for (int iIndex = 0; iIndex < layoutRadioOptions.getChildCount(); iIndex++) {
		    			if (layoutRadioOptions.getChildAt(iIndex) instanceof RadioGroup) {
		    				RadioGroup cRadioGroup = (RadioGroup)layoutRadioOptions.getChildAt(iIndex);
		    				RadioButton radioButton = (RadioButton)cRadioGroup.findViewById(cRadioGroup.getCheckedRadioButtonId());
		    				if (radioButton != null && radioButton.isChecked()) {
		    					cOption = (RadioOption)radioButton.getTag();
		    				}
		    			}
		    		}

		    		listener.onEditPrompt(cOption, true);
		        }
			}
		});
		alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (listener != null) {
		        	RadioOption cOption = null;
		    		for (int iIndex = 0; iIndex < layoutRadioOptions.getChildCount(); iIndex++) {
		    			if (layoutRadioOptions.getChildAt(iIndex) instanceof RadioGroup) {
		    				RadioGroup cRadioGroup = (RadioGroup)layoutRadioOptions.getChildAt(iIndex);
		    				RadioButton radioButton = (RadioButton)cRadioGroup.findViewById(cRadioGroup.getCheckedRadioButtonId());
		    				if (radioButton != null && radioButton.isChecked()) {
		    					cOption = (RadioOption)radioButton.getTag();
		    				}
		    			}
		    		}

		    		listener.onEditPrompt(cOption, false);
		        }
			}
		});
		
		Dialog dialog = alert.create();
		dialog.getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dialog.show();

		// Called after show() so that the dialog's content views exist when the fonts are applied.
		updateFont(dialog);
	}
	
	protected ShowAlarmPickerCallback m_cShowAlarmPickerCallback = null;
	
	/**
	 * Starts the system ringtone picker for notification sounds. The result comes back under
	 * request code 12007, and onAlarmSoundReceived passes it to cCallback. Only the most recent
	 * callback is kept.
	 */
	protected void showAlarmPicker(Uri uriAlarm, ShowAlarmPickerCallback cCallback) {
		// This block only logs the available ringtones. Any failure in it is caught so that the
		// picker still opens.
		try {
			RingtoneManager cRingtoneManager = new RingtoneManager(getContext());
			cRingtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor ringerCursor = cRingtoneManager.getCursor();
			if (ringerCursor != null) {
				DejaLink.logCursor("Ringtone Cursor", ringerCursor);
				ringerCursor.close();
			}
			else
				Log.d("BaseActivity", "onAlarmSound() - No ringtone cursor");
			
			Uri cDefault = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Log.d("BaseActivity", "Default notification ringtone: " + cDefault);
				
		} catch(Exception e) {Log.e("BaseActivity", "onAlarmSound() exception logging ringtone cursor", e);}
		
		// With no current sound, the picker highlights the default notification entry.
		if (uriAlarm == null)
			uriAlarm = Settings.System.DEFAULT_NOTIFICATION_URI;

		m_cShowAlarmPickerCallback = cCallback;

		/* Show ringtone picker */
		Intent intentPick = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intentPick.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intentPick.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uriAlarm);
		intentPick.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.alarm_sound));
		
		intentPick.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, (boolean)true);
		intentPick.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

		startActivityForResult(intentPick, 12007);
	}
	
	/**
	 * If the picker returned no URI, the default notification URI is used in its place. If the
	 * intent has no extras, the exception is logged and the callback is not called.
	 */
	protected void onAlarmSoundReceived(Intent intent) {
		if (intent != null) {
			try {
				Log.logIntent(intent, "AlarmOptionsActivity.onAlarmSoundReceived()");
				Bundle extras = intent.getExtras();
				Uri uriRingtone = (Uri)extras.get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uriRingtone == null)
					uriRingtone = Settings.System.DEFAULT_NOTIFICATION_URI;

				if (m_cShowAlarmPickerCallback != null)
					m_cShowAlarmPickerCallback.onShowAlarmPicker(uriRingtone);
			} catch(Exception e) {Log.e("BaseActivity", "onAlarmSoundReceived()", e);}
		}
	}

	/**
	 * Check to see if the specified alarm is valid
	 * @param uriAlarm the alarm sound to check
	 * @return returns true if the alarm is valid
	 */
	protected boolean isAlarmValid(Uri uriAlarm) {
		boolean bSuccess = false;
		Ringtone ringtone;

		try {
			ringtone = RingtoneManager.getRingtone(getContext(), uriAlarm);
			if (ringtone != null)
				bSuccess = true;
		} catch(Exception e) {

		}
		
		return bSuccess;
	}

	protected String getAlarmTitle(Uri uriAlarm) {
		String strTitle = null;
		Ringtone ringtone;
		
		// A null URI and the default ringtone or notification URIs all show the default label
		// without a lookup. A failed lookup also falls back to that label.
		if (uriAlarm == null || uriAlarm.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0 || uriAlarm.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) == 0)
			return getString(R.string.default_alarm);

		try {
			ringtone = RingtoneManager.getRingtone(getContext(), uriAlarm);
			if (ringtone != null)
				strTitle = ringtone.getTitle(getContext());
		} catch(Exception e) {
			Log.e("BaseActivity", "getAlarmTitle() Alarm title lookup exception", e);
		}
		
		if (strTitle == null)
			strTitle = getString(R.string.default_alarm);

		return strTitle;
	}
	
	protected boolean m_bUseSideMenu;
	protected boolean m_bUseSideSearch;

	protected void onSideMenu() {
		if (!m_bUseSideMenu)
			return;

		SideMenuView view = findSideMenuView();
		if (view != null) {
			if (view.isOpen())
				view.close();
			else
				view.open();
		}
	}
	
	protected boolean isSideMenuOpen() {
		SideMenuView view = findSideMenuView();
		if (view != null && view.isOpen())
			return true;
		return false;
	}

	protected void closeSideMenu() {
		SideMenuView view = findSideMenuView();
		if (view != null && view.isOpen())
			view.close();
	}

	protected void openSideMenu() {
		if (!m_bUseSideMenu)
			return;

		// On PlanPlus the side menu is never opened this way, including by the edge swipe.
		if (App.isPlanPlus(getContext()))
			return;
		
		SideMenuView view = findSideMenuView();
		if (view != null && !view.isOpen())
			view.open();
	}
	
	/**
	 * Skips the LinearLayoutRight subtree, so a side menu nested inside it is never returned.
	 */
	protected SideMenuView findSideMenuView() {
		View viewSideMenu = null;
		
		/* Find the side menu without searching inside the LinearLayoutRight view */
		viewSideMenu = findViewByIdWithExclude(R.id.sideMenu, R.id.LinearLayoutRight);
		
		return (SideMenuView)viewSideMenu;
	}

	protected void onSideSearch() {
		if (!m_bUseSideSearch)
			return;

		SideSearchView view = findSideSearchView();
		if (view != null) {
			if (view.isOpen())
				view.close();
			else
				view.open();
		}
	}
	
	protected boolean isSideSearchOpen() {
		SideSearchView view = findSideSearchView();
		if (view != null && view.isOpen())
			return true;
		return false;
	}

	protected void closeSideSearch() {
		SideSearchView view = findSideSearchView();
		if (view != null && view.isOpen())
			view.close();
	}

	protected void openSideSearch(int nRecordType) {
		if (!m_bUseSideMenu)
			return;

		SideSearchView view = findSideSearchView();
		if (view != null && !view.isOpen()) {
			view.setRecordType(nRecordType);
			view.open();
		}
	}
	
	protected SideSearchView findSideSearchView() {
		View viewSideSearch = null;

		/* First try to find the side search without searching inside the LinearLayoutRight view,
		 * then fall back to any side search view.
		 */
		viewSideSearch = findViewByIdWithExclude(R.id.sideSearch, R.id.LinearLayoutRight);

		// Falls back to a plain search, which may return a side search inside LinearLayoutRight.
		if (viewSideSearch == null)
			viewSideSearch = findViewById(R.id.sideSearch);

		return (SideSearchView)viewSideSearch;
	}
	
	protected View findViewByIdWithExclude(int nTargetID, int nExcludeID) {
		if (!(getRootView() instanceof ViewGroup))
			return null;

		return findViewByIdWithExclude(nTargetID, nExcludeID, (ViewGroup)getRootView());
	}
	
	/**
	 * Depth-first search of parent's subtree that never descends into a view whose ID is
	 * nExcludeID. Returns null when the target ID is 0 or equals the excluded ID. The parent
	 * itself can be the match.
	 */
	protected View findViewByIdWithExclude(int nTargetID, int nExcludeID, ViewGroup parent) {
		View view = null;
		
		if (parent == null || nTargetID == 0 || nTargetID == nExcludeID)
			return view;
		
		if (parent.getId() == nTargetID)
			return parent;
		
		for (int nIndex = 0; nIndex < parent.getChildCount(); nIndex++) {
			View child = parent.getChildAt(nIndex);
			
			if (child.getId() == nTargetID)
				return child;
			
			if (child.getId() == nExcludeID)
				continue;

			if (child instanceof ViewGroup) {
				if ((view = findViewByIdWithExclude(nTargetID, nExcludeID, (ViewGroup)child)) != null)
					return view;
			}
		}

		return view;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean bConsumed = false;
		
		// Only ACTION_DOWN is checked. A press left of, right of or above the open menu closes it
		// and consumes the event. Presses below its top edge, inside its horizontal span, are
		// passed through.
		if (m_bUseSideMenu && isSideMenuOpen() && ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)) {
			Log.d("BaseActivity", "Touched outside of open side menu, closing side menu");
			SideMenuView sideMenu = findSideMenuView();

			int x = (int)ev.getX();
			int y = (int)ev.getY();
			
			if (x < sideMenu.getLeft() ||
				x > sideMenu.getRight() ||
				y < sideMenu.getTop()) {
				closeSideMenu();
				bConsumed = true;
			}
		}
		

		if (m_bUseSideSearch && isSideSearchOpen() && ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)) {
			Log.d("BaseActivity", "Touched outside of open side search, closing side search");
			SideSearchView sideSearch = findSideSearchView();

			int x = (int)ev.getX();
			int y = (int)ev.getY();
			
			if (x < sideSearch.getLeft() ||
				x > sideSearch.getRight() ||
				y < sideSearch.getTop()) {
				closeSideSearch();
				bConsumed = true;
			}
		}
		
		// When the swipe detector claims a MOVE, the views below receive an ACTION_CANCEL copy.
		// This ends any press they were tracking so a list scroll or click does not fire alongside
		// the menu swipe. The copy is recycled because it was obtained from the pool.
		if (m_cGestureSideMenuDetector != null && m_bUseSideMenu) {
			if (m_cGestureSideMenuDetector.onTouchEvent(ev)) {
				if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
					MotionEvent cEventCancel = MotionEvent.obtain(ev);
					cEventCancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cEventCancel);
					cEventCancel.recycle();
					bConsumed = true;
				}
			}
		}

		// A consumed event never reaches super, so no child sees it.
		if (!bConsumed)
			return super.dispatchTouchEvent(ev);
		
		return bConsumed;
	}
	
	/**
	 * Builds the detector once; later calls keep the existing one.
	 */
	private void initializeGestureSideMenuListener() {
		if (m_cGestureSideMenuDetector != null)
			return;
		
		m_cGestureSideMenuDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			public int  StartMinX = 0;
			public int  StartMaxX = 0;
			public int  StartMinY = 0;
			public int  RequiredDistance = 0;
			public int  ShrinkCloseDistance = 0;
			public int  HighestDistance = 0;
			public int  ConsumeDistance = 0;
			public boolean Initialized = false;
			public boolean InStartRange = false;

			// Thresholds are computed on the first event, so they use the display density and the
			// side menu position from that moment. If the menu is not found then, StartMinY stays
			// 0 for the life of the detector. At density 2.0 the start strip is 60px wide, opening
			// needs a 200px swipe, and shrink-close and consume are both 40px.
			private void initialize() {
				if (!Initialized) {
					DisplayMetrics metrics = App.getDisplayMetrics(getContext());
					SideMenuView sideMenu = findSideMenuView();

					StartMinX = 0;
					StartMaxX = (int)(30.0f * metrics.density);
					if (sideMenu != null)
						StartMinY = sideMenu.getTop() + (int)(50.0f * metrics.density);
					RequiredDistance = (int)(100.0f * metrics.density);
					ShrinkCloseDistance = (int)(20.0f * metrics.density);
					ConsumeDistance = (int)(20.0f * metrics.density);
					Initialized = true;
					Log.d("BaseActivity", "StartMinY = " + StartMinY);
				}
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
			    boolean bReturn = super.onDown(e);
				initialize();
			    
			    // A swipe counts only if it starts in the left-edge strip, at or below StartMinY.
			    if (e.getX() >= StartMinX && e.getX() <= StartMaxX && e.getY() >= StartMinY) { 
				    InStartRange = true;
				    bReturn = true;
				    HighestDistance = 0;
				    Log.d("BaseActivity", "onDown() (hit) X = " + e.getX() + ", Y = " + e.getY());
			    }
			    else {
				    InStartRange = false;
				    Log.d("BaseActivity", "onDown() (miss) X = " + e.getX() + ", Y = " + e.getY());
			    }
			    
			    return bReturn;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			    boolean bReturn = super.onScroll(e1, e2, distanceX, distanceY);
				initialize();
				
				// HighestDistance records the furthest horizontal drag while the menu is open.
				// Once the drag falls ShrinkCloseDistance short of it, the menu closes. Example at
				// density 2.0: open, drag to 260px, then back to 220px (260 - 40) and the menu
				// closes.
				if (InStartRange) { // Make sure we started in a valid area to start the scroll
					float fltDistance = Math.abs(e1.getX() - e2.getX());
					boolean bSideMenuOpen = isSideMenuOpen();

					if (bSideMenuOpen && fltDistance > HighestDistance) {
						HighestDistance = (int)fltDistance;
						Log.d("BaseActivity", "New HighestDistance = " + HighestDistance + ", Shrink = " + (HighestDistance - ShrinkCloseDistance));
					}
					
					// Below the required 200px the high-water mark resets to 0. The close
					// threshold then becomes negative, so no close can trigger.
					if (fltDistance < RequiredDistance)
						HighestDistance = 0; // Must scroll farther than required to have any effect
					
					int nRequiredMaxHore = HighestDistance - ShrinkCloseDistance; // Once the side menu is open we only need to scroll back a bit to close it.
					
					// Opening needs at least RequiredDistance and never less than the current
					// close threshold. This stops a menu that just closed from reopening on the
					// same drag.
					if (!bSideMenuOpen && fltDistance >= Math.max(RequiredDistance, nRequiredMaxHore)) {
						openSideMenu();
						bReturn = true;
						Log.d("BaseActivity", "Opening side menu");
					}
					else if (bSideMenuOpen && fltDistance <= nRequiredMaxHore) {
						closeSideMenu();
						bReturn = true;
						Log.d("BaseActivity", "Closing side menu");
					}

					// Even if we are not doing the scroll action, consume the event if we scroll far enough
					if (!bReturn && (fltDistance > ConsumeDistance))
						bReturn = true;
				}
				
				return bReturn;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				// A double tap stops any speech in progress before normal handling.
				if (App.m_cTTSHelper != null && App.m_cTTSHelper.isSpeaking())
					App.m_cTTSHelper.stop();

				return super.onDoubleTapEvent(e);
			}
		});
		
	}

	/**
	 * Sets the background of the root view to the background color of the current theme.
	 */
	protected void fixThemeBackground() {
		// Transparent activities keep their own background.
		if (this instanceof TransparentActivity)
			return;
		
		View viewContent = getRootView();
		if (viewContent != null)
			viewContent.setBackgroundColor(getActivityBackgroundColor());
	}

	public static boolean isThemeWhite(int nThemeID) {
		return !isThemeBlack(nThemeID);
	}
	
	/**
	 * Themes not listed here yield 0, which is a fully transparent color.
	 */
	protected int getActivityBackgroundColor() {
		int nColor = 0;

		if (m_iThemeID == R.style.CLTheme_White)
			nColor = getResources().getColor(R.color.color_screen_background_white);
		else if (m_iThemeID == R.style.CLTheme_Black)
			nColor = getResources().getColor(R.color.color_screen_background_black);
		else if (m_iThemeID == R.style.CLThemeCard_White)
			nColor = getResources().getColor(R.color.color_card_screen_background_white);
		else if (m_iThemeID == R.style.CLThemeCard_Black)
			nColor = getResources().getColor(R.color.color_card_screen_background_black);

		return nColor;
	}

	/**
	 * Returns the first child of the content frame, which is the layout passed to setContentView.
	 * It is null before content is set.
	 */
	protected View getRootView() {
		View viewRoot = null;

		// Find the first child of the activity's content view
		View viewContent = findViewById( android.R.id.content );
		if (viewContent != null && viewContent instanceof ViewGroup)
		{
			if (((ViewGroup)viewContent).getChildCount() > 0)
				viewRoot = ((ViewGroup)viewContent).getChildAt(0);
		}
		return viewRoot;
	}
	
	/**
	 * Does not descend into a CardLinearLayout; only its own setCardTheme is called.
	 */
	protected void updateCardTheme(ViewGroup parent, int nThemeID) {
		for (int nIndex = 0; nIndex < parent.getChildCount(); nIndex++) {
			View child = parent.getChildAt(nIndex);
			
			if (child instanceof CardTextView)
				((CardTextView)child).setCardTheme(nThemeID);
			else if (child instanceof CardLinearLayout)
				((CardLinearLayout)child).setCardTheme(nThemeID);
			else if (child instanceof ViewGroup)
				updateCardTheme((ViewGroup)child, nThemeID);
		}
	}

    /**
     * Record types not listed, including 5, return 0.
     */
    public static int getDrawableIDFromRecordType(Context context, int nRecordType) {
    	int nDrawableID = 0;
    	
    	switch(nRecordType) {
	    	case 1: nDrawableID = (App.useNewInterface(context) ? R.drawable.main_contacts_newinterface : R.drawable.main_contacts); break;
	    	case 2: nDrawableID = (App.useNewInterface(context) ? R.drawable.main_calendar_newinterface : R.drawable.main_calendar); break;
	    	case 3: nDrawableID = (App.useNewInterface(context) ? R.drawable.main_tasks_newinterface : R.drawable.main_tasks); break;
	    	case 4: nDrawableID = (App.useNewInterface(context) ? R.drawable.main_notepad_newinterface : R.drawable.main_notepad); break;
	    	case 6: nDrawableID = (App.useNewInterface(context) ? R.drawable.main_expense_newinterface : R.drawable.main_expense); break;
	    	case 7: nDrawableID = (App.useNewInterface(context) ? R.drawable.main_journal_newinterface : R.drawable.main_journal); break;
    	}
    	
    	return nDrawableID;
    }

	protected void setupLocationField(EditText editLocation, int nRequestCode) {
		setupLocationField(editLocation, null, nRequestCode);
	}
	
	protected void setupLocationField(EditText editLocation, ImageView buttonLocation, int nRequestCode) {
		setupLocationField(editLocation, buttonLocation, nRequestCode, true);
	}
	
	/**
	 * When the "locationPicker" preference is 0, or no button is given, tapping the field opens
	 * the picker and the field cannot be typed in. When it is 1, the field stays editable and the
	 * button opens the picker. Other values wire nothing.
	 */
	protected void setupLocationField(EditText editLocation, ImageView buttonLocation, final int requestCode, final boolean bShowCompany) {
		long lPickerOption = App.getPrefLong("locationPicker", 0L);

		if (buttonLocation == null)
			lPickerOption = 0L;

		if (lPickerOption == 0L) {
			editLocation.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View v) {
					showLocationPickerDialog(requestCode, getLocationInfo(requestCode), bShowCompany);
				}
			});
			editLocation.setFocusable(false);
			editLocation.setFocusableInTouchMode(false);
			editLocation.setKeyListener(null);
			if (buttonLocation != null)
				buttonLocation.setVisibility(View.GONE);
		}
		else if (lPickerOption == 1L && buttonLocation != null) {
			buttonLocation.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View v) {
					showLocationPickerDialog(requestCode, getLocationInfo(requestCode), bShowCompany);
				}
			});
			buttonLocation.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The address field is never editable. A tap opens the address dialog, and a long press offers
	 * a single "clear" choice whose ID is 1.
	 */
	protected void setupLocationAddressField(final EditText editAddress, ImageView buttonAddress, final boolean bShowCompany, final int requestCode) {
		editAddress.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				showLocationAddressDialog(requestCode, bShowCompany, getLocationInfo(requestCode));
			}
		});
		
		editAddress.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
	            ArrayList<GenericOptionList.GenericOption> clearLocationMenuItem = new ArrayList<GenericOptionList.GenericOption>();
	            clearLocationMenuItem.add(new GenericOptionList.GenericOption(1L, getContext().getString(R.string.clear)));
	            showGenericSelection(clearLocationMenuItem, -1, false, new SelectionDlgCallback() {
					@Override
					public void onResult(ArrayList<Object> objectItems, boolean[] achCheckedItems, int iRecordtype) {
						if (objectItems != null && objectItems.size() > 0) {
							long lID = ((GenericOptionList.GenericOption)objectItems.get(0)).m_lID;
							
							if (lID == 1) {
								onClearLocation(editAddress, getLocationInfo(requestCode), requestCode);
							}
						}
						
					}
					
					@Override
					public void onCancel() {
					}
				});

                return true;
            }
		});

		editAddress.setFocusable(false);
		editAddress.setFocusableInTouchMode(false);
		editAddress.setKeyListener(null);

		if (buttonAddress != null) {
			buttonAddress.setOnClickListener(new View.OnClickListener() {
				@Override
		        public void onClick(View v) {
					showLocationPickerDialog(requestCode, getLocationInfo(requestCode), bShowCompany);
				}
			});
			buttonAddress.setVisibility(View.VISIBLE);
		}
	}
}
