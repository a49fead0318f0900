package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import com.zaldanix.ppp.Inet;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;

// Base class for the app's activities.
public abstract class BaseActivity extends ComponentActivity implements
		LocationListener,
		TitleBarHelper.TitleBar {
	protected   Class<? extends Activity> m_cThemeClass = null;
	protected   int            m_iThemeMiscFlag; // Miscellaneous flag passed to App.loadTheme()
	protected static long nextVerifyWifiSyncIPCheck = 0;

	protected Handler m_handler;
	
	public interface ProgressCancelCallback {
		public void onCancel();
	}
	
	protected void showProgress(boolean bShow) {
        // Does nothing when neither title layout id is present in the current content view, so
        // activities without a title bar can call this safely.
        LinearLayout linearLayoutTitle = (LinearLayout)findViewById(R.id.linearLayoutTitle);
        // Fall back to the alternate title layout id
        if (linearLayoutTitle == null)
            linearLayoutTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);

        if (linearLayoutTitle != null)
            TitleBarHelper.showProgress(getContext(), linearLayoutTitle, bShow);
	}
	
	/** Return the name of the category with the given special code, or null if not found
	 */
	protected String getCategoryNameBySpecialCode(int iSpecialCode) {
		// Null is returned when App.DB is missing, the cursor is null or no row matches; column 1
		// of the category cursor is read as the name.
		String sName = null;
		if (App.DB != null) {
			Cursor cursor = App.DB.getCategoryBySpecialCode(iSpecialCode);
			if (cursor != null) {
				if (cursor.moveToFirst())
					sName = cursor.getString(1);
				cursor.close();
			}
		}
		return sName;
	}
	
	/** Return true if the category name stands for all categories
	 */
	protected boolean isCategoryNameAllCategories(String sCategory) {
		// A null name counts as all categories, as do "*" and the localized all-categories label,
		// compared without case.
		boolean bAll = (sCategory == null || sCategory.equalsIgnoreCase("*") || sCategory.equalsIgnoreCase(getString(R.string.all_categories)));
		if (!bAll) {
			// The category with special code 90 also counts as all categories
			String sSpecialName = getCategoryNameBySpecialCode(90);
			// sCategory cannot be null here, since a null name already set bAll.
			if (sSpecialName != null && sCategory.equalsIgnoreCase(sSpecialName))
				return true;
		}
		return bAll;
	}
	
	/**
	 * Process a voice command.  A close command for this app closes the activity.
	 * @param voiceCommand The voice command that was retrieved 
	 * @return true if the command was handled
	 */
	protected boolean processVoiceCommand(VoiceCommand voiceCommand) {
		// A close command matches when its app is 0, 1 or this activity's own ID; every other
		// command is left unhandled for the caller.
		if (voiceCommand != null && voiceCommand.getAction() == 6 && (voiceCommand.getApp() == 0 || voiceCommand.getApp() == 1 || voiceCommand.getApp() == getVoiceCommandAppID())) {
			onVoiceCommandClose();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Helper method to be overridden for voice command close event
	 */
	protected void onVoiceCommandClose() {
		finish();
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
    }
	
	protected boolean isCategoryFilterMultiSelect() {
		// Only the stored value 1 turns multi-select on; any other value means single selection.
		return (App.getPrefLong(getContext(), "categoryFilterMultiSelect") == 1);
	}
	
	protected boolean isGooglePlayServicesAvailable() {
		return App.isGooglePlayServicesAvailable(getContext());
	}
	
	/** Allow the caller to supply a list of locations to display on a map in its own activity.
	 * Google Play Services availability determines if we use the native map activity
	 * or a retrieved map image.
	 */
	protected void showMapLocations(ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlaces) {
		if (isGooglePlayServicesAvailable())
			showMapLocationsWithGooglePlay(arrayPlaces);
		else
			showMapLocationsNoGooglePlay(arrayPlaces);
	}
	
	protected void showMapLocationsWithGooglePlay(ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlaces) {
		Intent intentGoogleMap = new Intent(getContext(), GoogleMapActivity.class);
		Bundle extraLocations = new Bundle();
		Log.d("BaseActivity", "showMapLocationsWithGooglePlay()");
		
		// An empty or null list starts no activity.
		if (arrayPlaces == null || arrayPlaces.size() == 0) {
			Log.d("BaseActivity", "showMapLocationsWithGooglePlay() skipping display, no records in list");
			return;
		}
		
		for (PlacesAutocomplete.PlacesEntry place : arrayPlaces) {
			if (place.DetailLatitude != 0D || place.DetailLatitude != 0D)
				GoogleMapActivity.addLocationToBundle(extraLocations, place.DetailLatitude, place.DetailLongitude, place.DetailName, place.DetailFormattedAddress, place.MapColorHue, place.DetailCompany, place.DetailPhoneNumber, place.DetailPhoneNumberLabel);
		}
		
		intentGoogleMap.putExtra(GoogleMapActivity.EXTRA_LOCATIONS, extraLocations);
		startActivity(intentGoogleMap);
	}

	protected void showMapLocationsNoGooglePlay(ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlaces) {
		DisplayMetrics displayMetrics = App.getDisplayMetrics(getContext());
		
		Log.d("BaseActivity", "showMapLocationsNoGooglePlay()");
		
		if (arrayPlaces == null || arrayPlaces.size() == 0) {
			Log.d("BaseActivity", "showMapLocationsNoGooglePlay() skipping display, no records in list");
			return;
		}
		
		// High-density screens request a half-size image at scale 2, so a 1080x1920 display at
		// density 3 asks for 540x960.
		int iScale = (displayMetrics.density >= 1.5 ? 2 : 1);
		int iHeight = displayMetrics.heightPixels / iScale;
		int iWidth = displayMetrics.widthPixels / iScale;
		if (arrayPlaces != null) {
			if (arrayPlaces.size() > 0) {
				// Generic progress
				final ArrayList<PlacesAutocomplete.PlacesEntry>  afinal_arrayPlaces = arrayPlaces; 
				showGenericProgress(getString(R.string.retrieving_data), -1);

				PlacesAutocomplete.getMap(arrayPlaces, iWidth, iHeight, iScale, 0, new Inet.InetCallback() {
					@Override
					public void onComplete(final byte abData[]) {
						// The result is posted through m_handler so the progress dismissal and the
						// image activity run on the handler's thread; m_handler must be non-null
						// by the time the map data arrives.
						m_handler.post(new Runnable() {
							@Override
							public void run() {
								if (abData != null)
									Log.d("BaseActivity", "getMap() retrieved " + abData.length + " bytes");
								else
									Log.d("BaseActivity", "getMap() failed");

								dismissGenericProgress();

								if (abData != null)
									showImageActivity(abData, getImageLabelsFromPlacesEntries(afinal_arrayPlaces));
								else
									DejaLink.toastMessage(getContext(), getString(R.string.failed_to_retrieve_map));
							}
						});
					}
				});
			}
		}
	}
	
	/*
	 * This method will build the JSON information that states the details of each location on the map.
	 */
	private JSONArray getImageLabelsFromPlacesEntries(ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlaces) {
		if (arrayPlaces == null || arrayPlaces.size() == 0)
			return null;

		JSONArray response = new JSONArray();

		for (PlacesAutocomplete.PlacesEntry placesEntry : arrayPlaces) {
			response.put(ImageActivity.createLabel(placesEntry.MapLabel, placesEntry.DetailName, PlacesAutocomplete.PlacesEntry.getColorRGB(placesEntry.MapColor)));
		}

		return response;
	}
	
	public interface FillLocationCallback {
		public void onComplete(boolean bDidAllRecords);
		public boolean onProgress(int iCurrent, int iTotal);  // Return true to continue or false to cancel
	}
	
	public interface CheckAndPromptForLocationFillCallback {
		public Cursor getCursor(int iCursor);
		public int getCursorCount();
		public void fillLocationInfo(FillLocationCallback callback);
		public ArrayList<GenericOptionList.GenericOption> getOptions();  // Can return null to skip the selection dialog
		public void onShowMap(long lSelectionID);
	}
	
	/** Allow the caller to fill in location data for contacts.
	 * @param callback
	 * @return true if the user was prompted to fill in location info.  False if GPS is disabled,
	 * the current location is unknown or there are no records to fill in.
	 */
	protected boolean checkAndPromptForLocationInfo(final CheckAndPromptForLocationFillCallback callback) {
		if (callback == null)
			return false;
		
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The current location is read before the GPS check, but only used once GPS is known to be
		// enabled.
		GpsHelper.GpsLocation gpsLocation = GpsHelper.getCurrentLocation(getContext());
		if (locationManager == null || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
			Log.d("BaseActivity", "checkAndPromptForLocationInfo() failed, GPS is disabled");

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.error_gps_disabled);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
					startActivity(intent);  
				}
			});
			builder.setNegativeButton(R.string.Cancel, null);
			builder.show();

			// Returns false even though a dialog was shown; the caller gets true only for the fill
			// prompt.
			return false;
		}
		
		if (gpsLocation == null) {
			Log.d("BaseActivity", "checkAndPromptForLocationInfo() current GPS location is unknown");
			Toast.makeText(getContext(), getString(R.string.error_current_gps_location_unknown), Toast.LENGTH_LONG).show();
			return false;
		}
		
		// Find out how many records our cursor has
		int iCursorCount = 0;
		int iCursors = callback.getCursorCount();
		
		for (int iLoop = 0; iLoop < iCursors; iLoop++) {
			// This method closes every cursor it gets, so getCursor must hand out a new cursor on
			// each call.
			Cursor cursor = callback.getCursor(iLoop);
			if (cursor == null)
				continue;
			
			iCursorCount = cursor.getCount();
			cursor.close();
		}
		
		boolean bPrompted = false;
		
		// If we don't have any records to update than don't tell the user that we do.
		if (iCursorCount > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.app_name);
			builder.setMessage(Utility.getString(getString(R.string.prompt_for_location_retrieval_records), Integer.toString(iCursorCount)));
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startFillLocationInfo(callback);
				}
			});
	
			builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Skip filling in locations and go straight to the map options
					showDialogOnShowMapOptions(callback); 
				}
			});
			builder.show();
			bPrompted = true;
		}
		else {
			// With no records to fill, the map options still appear, but the method reports that
			// no prompt was made.
			showDialogOnShowMapOptions(callback);
		}
		
		return bPrompted;
	}
	
	private void showDialogOnShowMapOptions(final CheckAndPromptForLocationFillCallback callback) {
		ArrayList<GenericOptionList.GenericOption> arrayOptions = null;

		if (callback == null)
			return;

		// Let the caller provide some custom options
		if (callback != null)
			arrayOptions = callback.getOptions();

		// A null or empty option list skips the dialog and shows the map with selection ID 0.
		if (arrayOptions != null && arrayOptions.size() > 0) {
			showGenericSelection(arrayOptions, null, false, new SelectionDlgCallback() {
				@Override
				public void onResult(ArrayList<Object> arraySelections, boolean abCheckBoxes[], int iWhere) {
					if (arraySelections != null && arraySelections.size() > 0) {
						// Only the first selection is used.
						GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arraySelections.get(0);
						if (callback != null)
							callback.onShowMap(option.m_lID);
					}
				}

				@Override
				public void onCancel() {
				}
			});
		}
		else if (callback != null)
			callback.onShowMap(0);
	}

	private void startFillLocationInfo(final CheckAndPromptForLocationFillCallback callback) {
		if (callback == null)
			return;
		
		// onProgress and onComplete are called from the worker thread started below, so all UI
		// updates go through runOnUiThread.
		class MyFillLocationCallback implements FillLocationCallback {
			public boolean m_bContinue = true;
			public int m_iLastPercent = 0;
			
			@Override
			public boolean onProgress(final int iCurrent, final int iTotal) {
				// Zero total gives 0 instead of dividing by zero; 3 of 8 records gives 300 / 8 =
				// 37 percent.
				int iPercent = (iTotal > 0 ? iCurrent * 100 / iTotal : 0);
				final int iDisplayPercent = iPercent;

				runOnUiThread(new Runnable() {
					public void run() {
						updateGenericProgress(Utility.getString(getString(R.string.retrieving_record_locations), Integer.toString(iCurrent), Integer.toString(iTotal)), iDisplayPercent);
					}
				});
					
				m_iLastPercent = iPercent;
				// Cancelling only clears this flag, so the fill stops at its next progress report
				// rather than at once.
				return m_bContinue;
			}
			
			@Override
			public void onComplete(final boolean bDidAllRecords) {
				dismissGenericProgress();

				Log.d("BaseActivity", "startFillLocationInfo() onComplete(" + bDidAllRecords + ")");
				
				runOnUiThread(new Runnable() {
					public void run() {
						showDialogOnShowMapOptions(callback);
					}
				});
			}
		}
		
		final MyFillLocationCallback fillLocationCallback = new MyFillLocationCallback();
		// The progress dialog is shown before the thread starts so the first progress update has a
		// dialog to change.
		showGenericProgress(getString(R.string.retrieving_data), 0, new ProgressCancelCallback() {
			@Override
			public void onCancel() {
				Log.d("BaseActivity", "startFillLocationInfo() Canceling...");
				fillLocationCallback.m_bContinue = false; 
				
				runOnUiThread(new Runnable() {
					public void run() {
						// Keeps the last percent so the bar does not jump while the cancel takes
						// effect.
						updateGenericProgress(getString(R.string.canceling), fillLocationCallback.m_iLastPercent);
					}
				});
			}
		});
		
		new Thread() {
			public void run() {
				if (callback != null)
					callback.fillLocationInfo(fillLocationCallback);
			}
		}.start();
	}
	
	public interface TimeZoneSelectionDialogCallback {
		public void onSelected(TimeZone timeZone);
	}
	
	/** Allow the caller to prompt the user with a dialog containing the time zone information.
	 * @param sExistingID
	 * @param callback
	 */
	protected void showTimeZoneSelectionDialog(final String sExistingID, final TimeZoneSelectionDialogCallback callback) {
		DialogTimeZoneSelection dialogTZ = new DialogTimeZoneSelection(getContext());
		
		// A null or empty ID preselects the device's default time zone.
		if (sExistingID == null || sExistingID.length() == 0)
			dialogTZ.setTimeZone(TimeZone.getDefault().getID());
		else
			dialogTZ.setTimeZone(sExistingID);
		
		dialogTZ.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (callback != null) {
					DialogTimeZoneSelection dialogTZ = (DialogTimeZoneSelection)dialog;
					// Both a cancelled dialog and an empty ID report null, so callbacks must
					// accept a null time zone. An unknown ID is turned into GMT by
					// TimeZone.getTimeZone.
					if (dialogTZ.getResult()) {
						String sID = dialogTZ.getTimeZone();
						if (sID == null || sID.length() == 0)
							callback.onSelected(null);
						else {
							TimeZone timeZone = TimeZone.getTimeZone(sID);
							callback.onSelected(timeZone);
						}
					}
					else
						callback.onSelected(null);
				}
			}
		});
		
		dialogTZ.show();
	}
	
	public interface SelectionDlgCallback {
		public void onResult(ArrayList<Object> arraySelections, boolean abCheckBoxes[], int iWhere);
		public void onCancel();
	}

	protected void verifyWifiSyncIP() {
		long lNow = System.currentTimeMillis();
		
		// The check time is shared by all activities
		if (nextVerifyWifiSyncIPCheck > lNow) {
			return;
		}
		
		// The next check time is set before the sync type is tested, so a skipped or negative
		// check still waits the full 900,000 ms before running again.
		nextVerifyWifiSyncIPCheck = lNow + (1000 * 60 * 15);  // 15 minutes
	
		// When unset, syncType is read as 8, so only a stored value of 3 can send the broadcast.
		if (App.getPrefLong(getContext(), "syncType", 8) == 3 && WifiSync.isWifiIPDifferent(getContext())) {
			Log.d("BaseActivity", "Wifi IP address changed, sending verifyip broadcast");
			WifiSync.sendBroadcastVerifyIP(getContext());
		}
	}

	// Apply the view styles and, if enabled, the monospace note font.
	protected void updateNoteFontSize(View view) {
		// Views other than TextView are left unchanged.
		if (view instanceof TextView) {
			Utility.changeViewAppearance(getContext(), view, getViewStyle(), getViewStyleBold(), null, getViewStyleLarge(), getViewStyleSmall(), getViewStyleLargeBold(), getViewStyleSmallBold(), getViewStyleVerySmall(), getViewStyleVerySmallBold(), getViewStyleMedium(), getViewStyleMediumBold());
			if (App.getPrefLong(getContext(), "noteMonospaceFont") == 1) {
				Typeface typeFace = getFont(getContext(), 2, false);
				((TextView)view).setTypeface(typeFace, Typeface.NORMAL);
				
				if (view instanceof EditText) {
					// Three density-independent pixels, e.g. 6 px at density 2.
					int iPadding = (int)(3 * App.getDisplayMetrics(getContext()).density);
					ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
					EditText editText = ((EditText)view);

					shapeDrawable.setPadding(iPadding, iPadding, iPadding, iPadding);
					// A fully transparent fill replaces the default edit background while keeping
					// the padding.
					shapeDrawable.getPaint().setColor(Color.argb(0, 0, 0, 0));
					// Stops the full-screen extract editor so the monospace font stays visible
					// while typing.
					editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					editText.setBackgroundDrawable(shapeDrawable);
				}
			}			
		}
	}
	
	protected int calculateThemeID() {
		int iThemeID = App.loadTheme(getContext(), m_cThemeClass, m_iThemeMiscFlag);
		
		// The card theme is derived from the loaded theme and replaces it only when useCardTheme()
		// returns true.
		if (useCardTheme())
			iThemeID = getCardTheme(iThemeID);

		return iThemeID;
	}

	/*
	 * This method will show a part to allow the user to select the e-mail address they want to send the e-mail to.
	 * This will choose between the 3 e-mail fields.
	 */
	protected void onSendEmailToContact(long lContactID) {
		ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
		String sEmailAddress;
		Cursor cursor;
		Log.d("BaseActivity", "onSendEmailToContact()");
		
		if (App.DB == null)
			return;
		
		cursor = App.DB.getContact(lContactID);
		String sEmailAddresses = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {		
				// Checks the three e-mail slots in order; the option ID is the slot number 1 to 3.
				for (int iLoop = 1; iLoop <= 3; iLoop++) {
					sEmailAddress = cursor.getString(CL_Tables.ClxContacts.getEmailValueCol(iLoop));
					if (sEmailAddress != null && sEmailAddress.length() > 0) {
						String sTitle = getString(R.string.label_contact_email);
						GenericOptionList.GenericOption option = new GenericOptionList.GenericOption(iLoop, sTitle);
						option.m_sSelection = sEmailAddress;
						option.m_iIconID = R.drawable.menu_email;
						arrayOptions.add(option);
					}
				}
				
				// ';' separated contact IDs used when this contact has no e-mail addresses
				sEmailAddresses = cursor.getString(134);
			}

			cursor.close();
		}
		
		// A single address sends straight away without asking the user.
		if (arrayOptions.size() == 1) {
			Intent intentEmail = new Intent(android.content.Intent.ACTION_SEND);  
			String sAddresses[] = new String[1];
			sAddresses[0] = arrayOptions.get(0).m_sSelection;
			intentEmail.putExtra(android.content.Intent.EXTRA_EMAIL, sAddresses);  
			intentEmail.setType("text/csv");
			startActivity(intentEmail);  
		}
		else if (arrayOptions.size() > 1) {
			showGenericSelection(arrayOptions, 0, false, new SelectionDlgCallback() {
				@Override
				public void onResult(ArrayList<Object> arraySelections, boolean abCheckBoxes[], int iWhere) {
					if (arraySelections == null || arraySelections.size() < 1)
						return;
					
					GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arraySelections.get(0);
					if (option != null) {
						Intent intentEmail = new Intent(android.content.Intent.ACTION_SEND);  
						String sAddresses[] = new String[1];
						sAddresses[0] = option.m_sSelection;
						intentEmail.putExtra(android.content.Intent.EXTRA_EMAIL, sAddresses);  
						intentEmail.setType("text/csv");
						startActivity(intentEmail);  
					}
				}
				
				@Override
				public void onCancel() {
				}
			});
		}
		else if (arrayOptions.size() == 0 && sEmailAddresses != null && sEmailAddresses.length() > 0) {
			onEmailMultipleContacts(Utility.splitString(sEmailAddresses, ";"));
		}
	}

	/** Send an e-mail to every contact with an e-mail address in the list
	 * @param alContactIDs
	 */
	protected void onEmailMultipleContacts(Long alContactIDs[]) {
		if (alContactIDs == null || alContactIDs.length == 0)
			return;
		
		long lContactIDs[] = new long[alContactIDs.length];
		for (int iIndex = 0; iIndex < lContactIDs.length; iIndex++) {
			// Every element must be non-null; unboxing a null Long throws NullPointerException.
			lContactIDs[iIndex] = (long)alContactIDs[iIndex];
		}
		
		onEmailMultipleContacts(lContactIDs);
	}

	/** Send an e-mail to every contact with an e-mail address in the list
	 * @param alContactIDs
	 */
	protected void onEmailMultipleContacts(String alContactIDs[]) {
		if (alContactIDs == null || alContactIDs.length == 0)
			return;
		
		long lContactIDs[] = new long[alContactIDs.length];
		for (int iIndex = 0; iIndex < lContactIDs.length; iIndex++) {
			// Every entry must parse as a long; a non-numeric entry throws NumberFormatException
			// and nothing is sent.
			lContactIDs[iIndex] = Long.parseLong(alContactIDs[iIndex]);
		}
		
		onEmailMultipleContacts(lContactIDs);
	}

	/** Send an e-mail to every contact with an e-mail address in the list
	 * @param alContactIDs
	 */
	protected void onEmailMultipleContacts(long alContactIDs[]) {
		if (App.DB == null)
			return;
		
		if (alContactIDs == null || alContactIDs.length == 0)
			return;
		
		ArrayList<String> arrayEmailAddresses = new ArrayList<String>();

		// Each contact gives at most its first non-empty address; contacts with none are skipped
		// and repeated addresses are kept.
		for (long lContactID : alContactIDs) {
			Cursor cursor = App.DB.getContact(lContactID);
			String sEmailAddress;
			if (cursor != null) {
				if (cursor.moveToFirst()) {		
					for (int iLoop = 1; iLoop <= 3; iLoop++) {
						sEmailAddress = cursor.getString(CL_Tables.ClxContacts.getEmailValueCol(iLoop));
						if (sEmailAddress != null && sEmailAddress.length() > 0) {
							arrayEmailAddresses.add(sEmailAddress);
							break;  // Pick the first e-mail address and move to next contact
						}
					}
				}

				cursor.close();
			}
		}
		
		// No intent is started when none of the contacts has an address.
		if (arrayEmailAddresses.size() > 0) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);  
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, arrayEmailAddresses.toArray(new String[arrayEmailAddresses.size()]));  
			intent.setType("text/csv");
			startActivity(intent);  
		}
	}
	
	/*
	 * This method will show a part to allow the user to select the SMS number they want to send the message to.
	 * This will choose between the 10 phone fields.
	 */
	protected void onSendSMSToContact(long lContactID) {
		ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
		Log.d("BaseActivity", "onSendSMSToContact()");
		
		if (App.DB == null)
			return;
		
		String sSelection;
		Cursor cursor = App.DB.getContact(lContactID);
		String sPhoneNumbers = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Checks the ten phone slots in order; the option ID is the slot number 1 to 10.
				for (int iLoop = 1; iLoop <= 10; iLoop++) {
					sSelection = cursor.getString(CL_Tables.ClxContacts.getPhoneValueCol(iLoop));
					
					// Get the label that's on the phone record
					int iLabel = cursor.getInt(CL_Tables.ClxContacts.getPhoneLabelCol(iLoop));
					String sCustomLabel = cursor.getString(CL_Tables.ClxContacts.getPhoneCustomLabelCol(iLoop));
					if (sSelection != null && sSelection.length() > 0) {
						String sTitle = ContactViewActivity.getPhoneLabel(iLabel, sCustomLabel, getContext());
						GenericOptionList.GenericOption option = new GenericOptionList.GenericOption(iLoop, sTitle);
						option.m_sSelection = sSelection;
						option.m_iIconID = R.drawable.contact_sms;
						arrayOptions.add(option);
					}
				}
				
				// ';' separated contact IDs used when this contact has no phone numbers
				sPhoneNumbers = cursor.getString(134);
			}

			cursor.close();
		}
		
		// A single number opens the SMS app directly without asking the user.
		if (arrayOptions.size() == 1) {
			DejaLink.launchSMS(getContext(), arrayOptions.get(0).m_sSelection);
		}
		else if (arrayOptions.size() > 1) {
			showGenericSelection(arrayOptions, 0, false, new SelectionDlgCallback() {
				@Override
				public void onResult(ArrayList<Object> arraySelections, boolean abCheckBoxes[], int iWhere) {
					if (arraySelections == null || arraySelections.size() < 1)
						return;
					
					GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arraySelections.get(0);
					if (option != null)
						DejaLink.launchSMS(getContext(), option.m_sSelection);
				}
				
				@Override
				public void onCancel() {
				}
			});
		}
		else if (arrayOptions.size() == 0 && sPhoneNumbers != null && sPhoneNumbers.length() > 0) {
			onSMSMultipleContacts(Utility.splitString(sPhoneNumbers, ";"));
		}
	}

	/** Send SMS to multiple contacts
	 * @param alContactIDs
	 */
	protected void onSMSMultipleContacts(Long alContactIDs[]) {
		if (alContactIDs == null || alContactIDs.length == 0)
			return;
		
		long lContactIDs[] = new long[alContactIDs.length];
		for (int iIndex = 0; iIndex < lContactIDs.length; iIndex++) {
			// Every element must be non-null; unboxing a null Long throws NullPointerException.
			lContactIDs[iIndex] = (long)alContactIDs[iIndex];
		}
		
		onSMSMultipleContacts(lContactIDs);
	}
	
}
