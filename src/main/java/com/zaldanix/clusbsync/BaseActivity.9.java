package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.LocationListener;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import java.util.ArrayList;

public abstract class BaseActivity extends ComponentActivity implements LocationListener, TitleBarHelper.TitleBar {
	protected static Typeface				FontNormal 				= null;
	protected static Typeface				FontBold 				= null;

	// This Class list specifies the order of the list screens when shaking the device.
	// Shaking switches from the current list screen to the class that follows it in
	// this list (wrapping around to the first one).
	protected static final Class<?> 		m_cShakeOrder[] = {ContactsListActivity.class, EventsListActivity.class, 
															   TasksListActivity.class, MemosListActivity.class, TodayListActivity.class,
															   ExpensesListActivity.class};

	// Themes
	protected	int						m_iThemeID 				= 0;
	
	protected boolean 					m_bMaskPrivate 			= false;
	protected boolean 					m_bHidePrivate 			= false;
	protected BroadcastReceiver			m_cShakeReceiver;
	protected long						m_lActivityStart;
	protected BroadcastReceiver			m_cCalendarRefreshReceiver;
	protected BroadcastReceiver			m_cSmsMmsReceiver;
	
	protected	String m_sGenericUrlMessage1;
	protected	String m_sGenericUrlMessage2;
	protected	String m_sGenericUrlURL;
	protected	String m_sGenericUrlTitle;
	
	protected	String					m_sButtonText1;
	protected	OnClickListener			m_cButtonListener1;
	protected	String					m_sButtonText2;
	protected	OnClickListener			m_cButtonListener2;
	protected	int						m_iPrivateAction;		// Private check can either query private or reveal it
	protected	long					m_lPrivateID;			// ID of record that is being queried or revealed 
	protected	int						m_iPrivateIndex;		// Index of record that is being queried or revealed 
	protected	boolean					m_bClosingForEncryptionReload;
	protected	long					m_lLastDbOpenedTime;
	protected	String					m_sTextInputTitle;
	protected	String					m_sTextInputMessage;
	protected	String					m_sTextInputInput;
	protected	String					m_sTextInputOther;
	protected	TextInputDialog.OnTextInputListener m_listenerTextInput;
	protected	int						m_iCategoryClickedPosition;
	protected	boolean					m_bDBRequired;

	protected void onShake() {
		Log.d("BaseActivity", "onShake()");
		
		// Switch to the next list screen if enabled
		long lShakeSwitchApps = App.getPrefLong("shakeBrightSwitchApps", 0);
		try {
			boolean bEnabled = lShakeSwitchApps == 1;
			if (m_cShakeOrder != null && bEnabled == true) {
				Class<?> classCurrent = this.getClass();
				// Week, month and year views count as the events screen so they find their place
				// in the shake order.
				if (classCurrent == EventsWeekViewActivity.class || classCurrent == EventsMonthViewActivity.class || classCurrent == EventsYearActivity.class)
					classCurrent = EventsListActivity.class;
	
				int iLength = m_cShakeOrder.length;
				for(int i=0;i<iLength;i++) {
					// isAssignableFrom also matches subclasses of a listed screen; the first match
					// in the array wins.
					if (m_cShakeOrder[i].isAssignableFrom(classCurrent)) {
						int iIndex = i+1;
						// Past the last entry the cycle wraps to the first, so a shake from the
						// expenses screen goes to contacts.
						if (iIndex == iLength)
							iIndex = 0;
						Class<?> nextClass = m_cShakeOrder[iIndex];
						if (nextClass == EventsListActivity.class) {
							// If we are going to the events screen then pick the correct one
							ComponentName cn = DejaLink.getEventActivityIntent(this).getComponent();
							// The events target is taken from the configured events intent, so it
							// may be a week, month or year view rather than the list;
							// Class.forName failures are caught below.
							nextClass = Class.forName(cn.getClassName());
						}
						
						Intent intentShake = new Intent(this, nextClass);
						intentShake.putExtra("extraShakeSwitchApps", true);
						startActivity(intentShake);
						finish();
						
						// The toast only shows when more than 1000 ms have passed since
						// m_lActivityStart.
						if (System.currentTimeMillis() - m_lActivityStart > 1000)
							Toast.makeText(this, getString(R.string.shake_changing_app), Toast.LENGTH_SHORT).show();
						
						Log.d("BaseActivity", "onShake() - Changing to next list screen");
						break;
					}
				}
			}
		}catch(Exception ex) {
			Log.e("BaseActivity", "onShake()", ex);
		}
	}
	
	protected void unregisterShakeReceiver() {
		if (m_cShakeReceiver != null) {
			unregisterReceiver(m_cShakeReceiver);
			m_cShakeReceiver = null;
		}
	}
	
	protected void registerCalendarRefreshReceiver() {
		if (m_cCalendarRefreshReceiver == null) {
			m_cCalendarRefreshReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {					
					onCalendarRefresh();
				}
			};
		    IntentFilter filter = new IntentFilter("intentCalendarRefresh");
		    registerReceiverX(m_cCalendarRefreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);	    
		}
	}
	
	protected void unregisterCalendarRefreshReceiver() {
		if (m_cCalendarRefreshReceiver != null) {
			unregisterReceiver(m_cCalendarRefreshReceiver);
			m_cCalendarRefreshReceiver = null;
		}
	}
	
	/**
	 * Register a receiver, passing the flags only where the platform supports them (API 26+).
	 */
	protected Intent registerReceiverX(BroadcastReceiver cReceiver, IntentFilter cFilter, int iFlags) {
		// The flags overload of registerReceiver exists only from API 26; older platforms register
		// without the flags.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			return registerReceiver26(cReceiver, cFilter, iFlags);
		}
		else
		{
			return registerReceiver(cReceiver, cFilter);
		}
	}
	
	private Intent registerReceiver26(BroadcastReceiver cReceiver, IntentFilter cFilter, int iFlags) {
		return registerReceiver(cReceiver, cFilter, iFlags);
	}
	
	
	protected void unregisterSmsMmsReceiver() {
		if (m_cSmsMmsReceiver != null) {
			unregisterReceiver(m_cSmsMmsReceiver);
			m_cSmsMmsReceiver = null;
		}
	}
	
	@Override public void onLowMemory() {
		super.onLowMemory();
		Log.d("BaseActivity", "onLowMemory()");
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Log.d("BaseActivity", "onUserLeaveHint()");
	}
	
	/**
	 * Filter the copy event for private items.
	 * @param iPosition Index of the item that is about to be copied.
	 * @param lAction ID of the item that is about to be copied.
	 * @return True if the action is OK.
	 */
	protected boolean onCopy(int iPosition, long lAction) {
		boolean bResult = true;
		
		// A negative position skips the privacy check and always allows the copy.
		if (iPosition >= 0) {
			// If the item is private
			boolean isPrivate = isPrivate(iPosition, lAction);
			if (isPrivate) {
				if (DejaLink.isPrivacyPasswordValid(true) == false) {
					// The copy is blocked only when the item is private, the privacy password is
					// not currently valid, and private items are hidden or masked.
					if (m_bHidePrivate == true
							|| m_bMaskPrivate == true) {
						// Action, ID and index are kept so the unlock dialog can resume the copy
						// afterwards.
						m_iPrivateAction 	= 3;	// copy
						m_lPrivateID 		= lAction;
						m_iPrivateIndex 	= iPosition;
						
						long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
						if (lPrivacyUnlockMode == 0) {
							showDialog(5889002);
						}else if (lPrivacyUnlockMode == 1) {		
							showDialog(5889014);
						}
						
						// With an unlock mode other than 0 or 1 no dialog is shown, but the copy
						// is still refused.
						bResult = false;
					}
				}
			}
		}
		
		return bResult;
	}
	
	protected void highlightSearch(String sText, TextView txtTextView) {
		// Highlight the search text with a color change
		int iColor = Color.YELLOW;
		if (m_iThemeID == R.style.CLTheme_Black || m_iThemeID == R.style.CLThemeCard_Black)
			iColor = Color.BLUE;
		
		// Matching ignores case: both strings are lowercased, and the spans are placed on the
		// original text.
		if (sText != null && sText.length() >0 && txtTextView != null) {
			int iLength = sText.length();
			String sSearch = sText.toLowerCase();
			String sFullText = txtTextView.getText().toString().toLowerCase();
			Spannable sText1 = new SpannableString(txtTextView.getText());
			int iIndex = sFullText.indexOf(sSearch);
			while(iIndex >= 0) {
				sText1.setSpan(new BackgroundColorSpan(iColor), iIndex, iIndex + iLength, 0);
				// The search restarts one character after the last match, so overlapping hits are
				// all marked; "aa" in "aaa" highlights 0-2 and 1-3.
				iIndex = sFullText.indexOf(sSearch, iIndex + 1);
			}
			txtTextView.setText(sText1);
		}
	}
	
	/**
	 * Determine the largest text size of the passed TextView at which the height of its
	 * font fits inside the given height.
	 * @param context
	 * @param txtView
	 * @return The max size in pixels.
	 */
	public static int calculateMaxTextSize(Context context, TextView txtView, int iMaxHeight) {
		int iOriginalSize 	= (int)txtView.getTextSize();
		Paint.FontMetrics fm = txtView.getPaint().getFontMetrics();
        int iHeight = (int)(fm.bottom - fm.top);

        int iNewTextSize = iOriginalSize;

    	// Sizes step by one pixel. When shrinking, the first size whose height is at most
    	// iMaxHeight is returned.
    	if (iHeight > iMaxHeight) {
    		while (iHeight > iMaxHeight) {
    			iNewTextSize--;
    			txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iNewTextSize);
    			fm = txtView.getPaint().getFontMetrics();
    	        iHeight = (int)(fm.bottom - fm.top);
    		}
    	}else if (iHeight < iMaxHeight) {
	        while (iHeight < iMaxHeight) {
    			iNewTextSize++;
    			txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iNewTextSize);
    			fm = txtView.getPaint().getFontMetrics();
    	        iHeight = (int)(fm.bottom - fm.top);
    		}
    		// The growing loop stops on the first size that reaches iMaxHeight, so one step is
    		// taken back.
    		iNewTextSize--;
    	}
		
		txtView.setTextSize(iOriginalSize);
		
		return iNewTextSize; 
	}
	
	/**
	 * Determine the largest text size of a new TextView at which the height of its
	 * font fits inside the given height.
	 * @param context
	 * @return The max size in pixels.
	 */
	public static int calculateMaxTextSize(Context context, int iMaxHeight) {
		// A new view is measured, so the result reflects the loaded app font rather than any
		// existing view.
		TextView txtNew = new TextView(context);
		updateFont(txtNew);
		
		return calculateMaxTextSize(context, txtNew, iMaxHeight);
	}
	
	protected void showGenericUrlMessage(String sMessage1, String sMessage2, String sTitle, String sUrl) {
		showGenericUrlMessage(sMessage1, sMessage2, sTitle, sUrl, getContext().getString(R.string.ok), null, null, null);
	}

	protected void showGenericUrlMessage(String sMessage1, String sMessage2, String sTitle, String sUrl, String sButtonText1, OnClickListener listener1) {
		showGenericUrlMessage(sMessage1, sMessage2, sTitle, sUrl, sButtonText1, listener1, null, null);
	}
	
	/**
	 * The texts and listeners are kept in fields because the dialog reads them when it is built.
	 */
	protected void showGenericUrlMessage(String sMessage1, String sMessage2, String sTitle, String sUrl, String sButtonText1, OnClickListener listener1, String sButtonText2, OnClickListener listener2) {
		m_sGenericUrlMessage1	= sMessage1;
		m_sGenericUrlMessage2	= sMessage2;
		m_sGenericUrlURL 		= sUrl;
		m_sGenericUrlTitle 		= sTitle;
		
		m_sButtonText1			= sButtonText1;
		m_cButtonListener1		= listener1;
		m_sButtonText2			= sButtonText2;
		m_cButtonListener2		= listener2;
		
		showDialog(5889009);	// generic URL dialog
	}
	
	protected void showYesNoPrompt(String sPrompt, OnClickListener yesListener, OnClickListener noListener) {
		// No second message, title or URL; only the two buttons are used.
		showGenericUrlMessage(sPrompt, null, null, null, getString(R.string.Yes), yesListener, getString(R.string.No), noListener);
	}
	
	protected static void removeLengthFilter(EditText edittext) {
		ArrayList<InputFilter> Filters = new ArrayList<InputFilter>();
		
		if (edittext != null) {
			InputFilter[] FilterArray = edittext.getFilters();
			if (FilterArray != null && FilterArray.length >  0) {
				for (int i=0;i<FilterArray.length;i++) {
					// Each LengthFilter is replaced by one with a 999999999 limit instead of being
					// dropped; other filters keep their order.
					if (FilterArray[i] instanceof LengthFilter)
						Filters.add(new LengthFilter(999999999));
					else
						Filters.add(FilterArray[i]);
				}
				
				edittext.setFilters(Filters.toArray(new InputFilter[Filters.size()]));
			}
		}
	}
	
	protected boolean isPinchSupported()
	{
		return App.GetSdkVersion() >= Build.VERSION_CODES.FROYO; // 2.2
	}
	
	public static void updateAllFonts(ViewGroup vg) {
		updateAllFonts(vg, null);
	}
	
	/**
	 * Update all the TextViews, Assuming that all fonts are handled the same way and are not
	 * set manually.
	 * 
	 * @param vg
	 */
	public static void updateAllFonts(ViewGroup vg, int[] iExceptedIDs) {
		SparseIntArray iaExceptedIDs = null;
		
		// Build a sparsearray that will allow us to lookup the ID very quickly
		if (iExceptedIDs != null && iExceptedIDs.length > 0) {
			// Excepted IDs map to 1; SparseIntArray.get returns 0 for IDs not present, so they are
			// not excepted.
			iaExceptedIDs = new SparseIntArray();
			for (int i=0;i<iExceptedIDs.length;i++)
				iaExceptedIDs.put(iExceptedIDs[i], 1);
		}
		
		int ucount = vg.getChildCount();
		for (int i = 0; i < ucount; i++) {
			View v = vg.getChildAt(i);
			
			// If this child is not in the excepted list then apply the font
			if (iaExceptedIDs == null
					|| iaExceptedIDs.get(v.getId()) != 1) {
				if (v instanceof TextView) {
					updateFont((TextView)v);
				} else if (v instanceof EditText) {
					updateFont((EditText)v);
				} else if (v instanceof ViewGroup)
					updateAllFonts((ViewGroup)v, iExceptedIDs);
			}
		}
	}
	
	public static void updateFont(TextView v) {
		CharSequence cs = v.getText();

		// Nothing changes unless both fonts were loaded; font IDs 1 and unknown leave them null.
		if (FontNormal != null && FontBold != null) {
			if (v.getTypeface() != null && v.getTypeface().isBold()) {
				// Boldness comes from FontBold itself, so the style passed is always NORMAL.
				v.setTypeface(FontBold, Typeface.NORMAL);
			} else
				v.setTypeface(FontNormal, Typeface.NORMAL);
			v.setPaintFlags(v.getPaintFlags() |
							Paint.SUBPIXEL_TEXT_FLAG);
		}

		// Only SpannableString text is rewritten: each StyleSpan is replaced by a
		// FontBoldTypefaceSpan over the same range.
		if (cs instanceof SpannableString) {
			SpannableString ss = (SpannableString) cs;
			Object[] objects = ss.getSpans(0, ss.length(), java.lang.Object.class);
			if (objects != null)
			{
				int ulen = objects.length;
				for (int i = 0; i < ulen; i++)
				{
					Object o = objects[i];
					if (o instanceof StyleSpan) {
						StyleSpan ss1 = (StyleSpan) o;
						ss.setSpan(new FontBoldTypefaceSpan("normal"), ss.getSpanStart(ss1), ss.getSpanEnd(ss1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ss.removeSpan(ss1);
					}
				}
			}
		}
	}

	public static void updateFont(EditText v) {
		if (FontNormal != null && FontBold != null) {
			if (v.getTypeface() != null && v.getTypeface().isBold()) {
				v.setTypeface(FontBold, Typeface.NORMAL);
			} else
				v.setTypeface(FontNormal, Typeface.NORMAL);
			v.setPaintFlags(v.getPaintFlags() |
							Paint.SUBPIXEL_TEXT_FLAG);
		}
	}

	public static void updateFont(Dialog alertDialog) {
        TextView message = (TextView)alertDialog.findViewById(android.R.id.message);
		ViewParent vp = message.getParent();
		
		// Only a dialog whose message sits in a ScrollView inside two LinearLayouts is updated;
		// other layouts are left as they are.
		if (vp instanceof ScrollView) {
			vp = vp.getParent();
			if (vp instanceof LinearLayout) {
				vp = vp.getParent();
				if (vp instanceof LinearLayout) {
					
					LinearLayout layout = (LinearLayout)vp;
					
					// Update all the fonts of the dialog 
					BaseActivity.updateAllFonts(layout);
		        }
			}
		}
	}
	
	public static void loadFont(Context context, int iFontID) {
		// Both typefaces are reloaded together so updateFont never mixes fonts from two IDs.
		FontNormal = getFont(context, iFontID, false);
		FontBold = getFont(context, iFontID, true);
	}
	
	public static Typeface getFont(Context context, int iFontID, boolean bBold) {
		Typeface typeface = null;
		Exception ExceptionForLogging = null;
		
		try {
			switch(iFontID) {
			// Every case returns, so the code after the switch runs only when loading a font
			// threw.
			case 0:
				return bBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
			// ID 1 and any unknown ID give null, which leaves the platform font in place.
			case 1:
				default:
				return null;
			case 2:
				return bBold ? Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) : Typeface.MONOSPACE;
			case 3:
					return bBold ? Typeface.create(Typeface.SERIF, Typeface.BOLD) : Typeface.SERIF;
			case 4:
				return bBold ? Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) : Typeface.SANS_SERIF;
			case 5:
			case 6:
				return bBold ? Typeface.createFromAsset(context.getAssets(), "fonts/Solomon_Bold.otf") : Typeface.createFromAsset(context.getAssets(), "fonts/Solomon_Normal.otf");
			case 7:
				return bBold ? Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans_Bold.ttf") : Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans_Regular.ttf");
			}
		} catch (Exception ex) {
			ExceptionForLogging = ex;
		}
		Log.e("BaseActivity", "getFont(" + iFontID + ")", ExceptionForLogging);
		
		// If we failed to load the selected font then use a default
		if (iFontID != 5)
			typeface = getFont(context, 5, bBold);
		
		return typeface;
	}
	
	/**
	 * Get the height of a TextView in units based on the current theme and provided size
	 * @param context
	 * @param iPixelSize
	 * @return The height in pixels
	 */
	public static int getHeightOfTextView(Context context, int iPixelSize) {
		return getHeightOfTextView(context, TypedValue.COMPLEX_UNIT_PX, iPixelSize);
	}
	
	/**
	 * Get the height of a TextView in units based on the current theme and provided size
	 * @param context
	 * @param iUnit Any of the TypedValue.COMPLEX_UNIT_ values
	 * @param iSize
	 * @return The height in pixels
	 */
	public static int getHeightOfTextView(Context context, int iUnit, int iSize) {
		String sText = "Height Text"; // Use this string as a test string for determining the height
		
		// Theme 0 applies no text appearance.
		return getHeightOfTextView(context, iUnit, iSize, 0, sText);
	}
	
	/**
	 * Get the height of a TextView in units based on the current theme, provided size and provided theme
	 * @param context
	 * @param iUnit Any of the TypedValue.COMPLEX_UNIT_ values
	 * @param iSize
	 * @return The height in pixels
	 */
	public static int getHeightOfTextView(Context context, int iUnit, int iSize, int iThemeID, String sText) {
		TextView txtHeightText = new TextView(context);
		
		// The appearance is applied before the size so the explicit size is the one measured.
		txtHeightText.setTextAppearance(context, iThemeID);
		txtHeightText.setText(sText);
		txtHeightText.setTextSize(iUnit, iSize);
		// The app font is applied last so the measured height uses it.
		updateFont(txtHeightText);
		
		// With UNSPECIFIED the size part of the spec is ignored and the view takes its natural
		// size.
		txtHeightText.measure(MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), 
				MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
		int iHeight = txtHeightText.getMeasuredHeight();
		
		return iHeight;
	}
	
	/**
	 * Get the width of a TextView based on the provided text and style
	 * @param context
	 * @param sText
	 * @param iStyleID
	 * @return The width in pixels
	 */
	public static int getWidthOfTextView(Context context, String sText, int iStyleID) {
		TextView txtWidthText = new TextView(context);
		updateFont(txtWidthText);
		
		txtWidthText.setText(sText);
		// setTextAppearance can reset the typeface, so the font is applied again after it.
		txtWidthText.setTextAppearance(context, iStyleID);
		updateFont(txtWidthText);
		
		txtWidthText.measure(MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), 
							MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
		int iWidth = txtWidthText.getMeasuredWidth();
		
		return iWidth;
	}	
	
	/**
	 * Decrement the text size of a TextView until the text will fit in the given width.
	 * @param iMaxWidth
	 * @return
	 */
	public static int calculateMaxTextWidthSize(Context context, String sText, int iThemeID, int iMaxWidth) {
		// A null context or a width of zero or less gives 0.
		if (context == null)
			return 0;
		if (iMaxWidth <= 0)
			return 0;
		// Null text is measured as empty.
		if (sText == null)
			sText = "";
		
		TextView txtWidthText = new TextView(context);
		updateFont(txtWidthText);
		
		txtWidthText.setText(sText);
		txtWidthText.setTextAppearance(context, iThemeID);
		updateFont(txtWidthText);
		
		for(;;) {
			txtWidthText.measure(MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), 
								MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
			int iWidth = txtWidthText.getMeasuredWidth();
			int iTextSize = (int) txtWidthText.getTextSize();
			if (iWidth > iMaxWidth) {
				iTextSize--;
				
				// When nothing fits, the size is returned once it drops to zero or below, so
				// callers may get 0.
				if (iTextSize <= 0)
					return iTextSize;
				else
					txtWidthText.setTextSize(iTextSize);
			}else
				break;
		}
		
		return (int) txtWidthText.getTextSize();
	}
	
	protected void onOpenEncryptedDatabase() {
		Log.d("BaseActivity", "onOpenEncryptedDatabase()");
		
		// Set the flag that lets us know that we closed the database on purpose
		// for reloading the encrypted content.
		m_bClosingForEncryptionReload = true;
		
		// If we have the alarm DB loaded then update all the alarms
		if (App.AlarmDB != null)
			App.AlarmDB.updateDatabaseAlarms(App.DB);
		
		// Restart the activity so that it will load encrypted data
		App.useNewInterface(getContext(), true);
		DejaLink.refreshEncryptionPassword(true);
		// The activity finishes and is started again with its own intent; the extra marks the
		// restart.
		finish();
		
		Intent intentSelf = getIntent();
		intentSelf.putExtra("extraEncryptionRestarted", true);
		startActivity(intentSelf);
		
	}
	
	protected void onOpenEncryptedDatabaseFailed() {
		// Make sure we aren't finishing already so we don't show two dialogs
		if (isFinishing() == true)
			return;
		
		// Mode 0 asks for a password and mode 1 for an unlock code; any other value closes the
		// screen.
		long lUnlockMode = App.getLocalSetting(getContext(), "encryptionUnlockMode", -1);
		Log.d("BaseActivity", "onOpenEncryptedDatabaseFailed()");
		
		if (lUnlockMode == 0) {
			showDialog(5889011);	// password
		}else if (lUnlockMode == 1) {		
			showDialog(5889012);	// unlock code
		}else {
			finish();
		}
	}
	
	protected void verifyEncryptionPassword() {
		// The mode is read first because the prompts below depend on it after the database may
		// have been closed.
		long lUnlockMode = App.getLocalSetting(getContext(), "encryptionUnlockMode", -1);
		
		// An encrypted database is closed once the encryption timeout has passed; otherwise an
		// open database has its timeout refreshed.
		if (DejaLink.isEncryptionValid() == false
				&& App.DB != null
				&& App.DB.isEncrypted()) {
			Log.d("BaseActivity", "verifyEncryptionPassword() - Closing db, encryption timeout hit");
			App.closeDatabase();
			WidgetTodaySmall.updateWidgets(getContext());
		}else if (App.DB != null) {
			DejaLink.refreshEncryptionPassword();
		}
		
		// if we need an database then attempt to open it
		if (App.DB == null
				&& ClSqlDatabase.useEncryption(getContext())
				&& m_bDBRequired) {
			if (lUnlockMode == 0) {
				showDialog(5889011);	// password
			}else if (lUnlockMode == 1) {		
				showDialog(5889012);	// unlock code
			}else if (lUnlockMode == -1) {
				// Ask the user to select a mode to use
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.use_password_or_code);
				
				builder.setPositiveButton(R.string.prompt_password, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						showDialog(5889011);			
					}
				});
				builder.setNegativeButton(R.string.unlock_code, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						showDialog(5889012);	
					}
				});
				
				builder.show();	
			}
		}
	}
	
	protected boolean isDbChanged() {
		boolean bResult = false;
		
		if (App.DB != null
				&& App.DB.m_lDbOpenedTime != m_lLastDbOpenedTime 
				&& m_lLastDbOpenedTime != 0) {
			bResult = true;
		}
		
		return bResult;
	}
	
	protected void onDbChanged() {
		// The activity is restarted with its own intent to reload from the new database.
		finish();
		startActivity(getIntent());
	}
	
    public static String UnlockPointsToString(UnlockControl.Point[] pointlist) {
    	// Null or empty input gives null rather than "". Points are "x,y" joined by spaces:
    	// (1,2),(3,4) gives "1,2 3,4".
    	String sResult = null;

    	if (pointlist != null && pointlist.length != 0) {
    		int iLength = pointlist.length;
    		for(int i=0;i<iLength;i++) {
   				sResult = (sResult == null) ? "" : sResult + " ";
   				sResult += Integer.toString(pointlist[i].x) + "," + Integer.toString(pointlist[i].y);
    		}
    	}

    	return sResult;
	}
    
    protected boolean onAttemptToOpenEncryptedDB(String sText) {
    	boolean bSuccess = false;
    	
		if (App.openDatabase(getContext(), sText)) {
			onOpenEncryptedDatabase();
			WidgetTodaySmall.updateWidgets(getContext());
			bSuccess = true;
			
			// If the text that opened the database equals the privacy password, privacy is
			// verified too.
			String sPassword = App.getPrefStr("privatePassword", "");
			if (sPassword == null)
				sPassword = "";
			if (sText != null
					&& sText.equals(sPassword)) {
				onPasswordVerified();
			}
		}else {
			onOpenEncryptedDatabaseFailed();
		}
    	
    	return bSuccess;
    }
    
    @Override
    public Resources getResources() {
    	Resources cResources;
    	
    	// Tablet sub-screens take their resources from the context returned by getContext().
    	if (isTabletSubScreen() == true) {
    		cResources = getContext().getResources();
    	}else {
    		cResources = super.getResources();
    	}
    	
    	return cResources;
    }
	
	protected void showTextInputDialog(String sTitle, String sMessage, String sInput, String sOther, TextInputDialog.OnTextInputListener listener) {
		m_sTextInputTitle = sTitle;
		m_sTextInputMessage = sMessage;
		m_sTextInputInput = sInput;
		m_sTextInputOther = sOther;
		m_listenerTextInput = listener;
		
		showDialog(5889013);	// text input dialog
	}
	
	protected void showCategoryAddEditDeleteDialog(int iClickedPosition) {
		m_iCategoryClickedPosition = iClickedPosition;
		
		// If the list is empty then jump right into creating a new category
		String[] saCategories = getCategories(m_iCategoryClickedPosition);
		// Only a null list goes straight to adding a category; an empty array still shows the
		// dialog.
		if (saCategories == null) {
			onAddRecordCategory();
		}else {
			showDialog(5889015);	// categories dialog
		}
	}
}
