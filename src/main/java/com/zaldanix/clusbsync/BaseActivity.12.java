package com.zaldanix.clusbsync;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Base for the app's activities. Dialog arguments are parked in protected fields before
 * showDialog, because showDialog takes only an id and cannot carry them.
 */
public abstract class BaseActivity extends ComponentActivity implements LocationListener,TitleBarHelper.TitleBar
{
    protected int m_iDisplaySizeID;
    protected ArrayList<ClSqlDatabase.CategoryInfo> m_cCategoryInfoArray;
    protected String m_sCategoryFilter;

    protected int m_iLocationPickerRequestCode;
    protected LocationPickerDialog.LocationInfo m_cLocationPickerDialogInfo;
    protected boolean m_bLocationPickerShowCompany;

    //---------------------------------------------------------------------
    public void showLocationPickerDialog(int requestCode, LocationPickerDialog.LocationInfo cInfo, boolean bIncludeCompany)
    {
        m_iLocationPickerRequestCode = requestCode;
        m_cLocationPickerDialogInfo = cInfo;
        m_bLocationPickerShowCompany = bIncludeCompany;
        // A null info is replaced with an empty one, so the dialog never sees null.
        if (m_cLocationPickerDialogInfo == null)
            m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
        showDialog(5889018);
    }

    public void showLocationAddressDialog(int requestCode, boolean bIncludeCompany, LocationPickerDialog.LocationInfo cInfo)
    {
        m_iLocationPickerRequestCode = requestCode;
        m_cLocationPickerDialogInfo = cInfo;
        m_bLocationPickerShowCompany = bIncludeCompany;
        if (m_cLocationPickerDialogInfo == null)
            m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
        showDialog(5889020);
    }

    public static interface SelectionDlgCallback
    {
        public void onResult(ArrayList<Object> arrayListSelectedObjects, boolean[] booleanChecks, int iButtonClick);
        public void onCancel();
    }

    protected void onClearLocation(EditText editTextLocation, LocationPickerDialog.LocationInfo cInfo, int iRequestCode)
    {
        if (editTextLocation != null)
            editTextLocation.setText("");
        if (cInfo != null)
            cInfo.clear();
    }

    //---------------------------------------------------------------------
    protected void showFontSelection()
    {
        Utility.SpinnerItem[] cItems = getFontSizes();

        showGenericSelection(cItems, -1, false, new SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> arrayListSelectedObjects, boolean[] booleanChecks, int iButtonClick)
            {
                // Only the first selected item is used. onChangeDisplaySize is skipped when the
                // size is unchanged.
                if (arrayListSelectedObjects != null && arrayListSelectedObjects.size() > 0)
                {
                    int iDisplaySizeID = ((Utility.SpinnerItem)arrayListSelectedObjects.get(0)).getInt();
                    if (iDisplaySizeID != m_iDisplaySizeID)
                       onChangeDisplaySize(iDisplaySizeID);
                }
            }

            @Override
            public void onCancel()
            {
            }
        });
    }

    // Get the name of the currently selected font size
    protected String getFontSelectedString()
    {
        Utility.SpinnerItem[] cItems = getFontSizes();
        // Stays empty when no item matches m_iDisplaySizeID. If several match, the last one wins.
        String                sSizeName = "";

        for (Utility.SpinnerItem cItem : cItems)
        {
            if (cItem.m_lId == m_iDisplaySizeID)
            {
                sSizeName = cItem.m_sName;
            }
         }

        return sSizeName;
    }

    //---------------------------------------------------------------------
    protected void showImageDialog(String sImageFileName)
    {
        AlertDialog.Builder    cBuilderDialog = new AlertDialog.Builder(getDialogContext());
        ImageView              cImage = new ImageView(getContext());
        LinearLayout           cLayout = new LinearLayout(getContext());
        DisplayMetrics         cDisplayMetrics = App.getDisplayMetrics(getContext());
        // A 10dp margin in pixels, e.g. 20 at density 2.0.
        int                    iMargin = (int)(10 * cDisplayMetrics.density);

        // decodeFile returns null for a missing or unreadable file. The dialog then shows with an
        // empty image.
        cImage.setImageBitmap(BitmapFactory.decodeFile(sImageFileName));

        cLayout.setGravity(Gravity.CENTER);
        cLayout.addView(cImage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cLayout.setPadding(iMargin, iMargin, iMargin, iMargin);

        cBuilderDialog.setTitle(R.string.app_name);
        cBuilderDialog.setView(cLayout);
        cBuilderDialog.setPositiveButton(R.string.ok, null);
        cBuilderDialog.show();
    }

    //---------------------------------------------------------------------
    protected String m_sFileBrowserDialogPath;
    protected FileBrowserDialog.OnFileBrowserDialogResult m_cFileBrowserDialogListener;
    protected void showFileBrowserDialog(String sPath, FileBrowserDialog.OnFileBrowserDialogResult cListener)
    {
        m_sFileBrowserDialogPath = sPath;
        m_cFileBrowserDialogListener = cListener;

        showDialog(5889019);
    }

    //---------------------------------------------------------------------
    protected OnGetFileListener m_cGetFileListener;
    protected View m_viewGetFileListenerSource;
    protected String m_sGetFileCameraPictureName;
    protected String m_sGetFileCameraPictureNameShared;
    protected void onGetCameraPictureResult(Intent cData)
    {
        // Both paths must be non-empty: the shared path is where the camera was told to write, and
        // the other is where the caller wants the picture. If either is missing, the result is
        // only logged and no listener is called.
        if (m_sGetFileCameraPictureNameShared != null && m_sGetFileCameraPictureNameShared.length() != 0)
        {
            if (m_sGetFileCameraPictureName != null && m_sGetFileCameraPictureName.length() != 0)
            {
                Log.d("BaseActivity", "onGetCameraPictureResult()");
                File cItemFile = new File(m_sGetFileCameraPictureNameShared);
                // The shared file is copied only if the camera actually wrote it. When the capture
                // intent used the caller's Uri directly, nothing exists at the shared path and the
                // caller's file is used as is.
                if (cItemFile.exists() == true)
                    Utility.copyFile(m_sGetFileCameraPictureNameShared, m_sGetFileCameraPictureName, true);

                // Delivery order is the explicit listener first, then an AttachmentListControl
                // source view. With neither, the result is saved for later and tagged 1 (gallery
                // uses 2). A source view of any other type gets nothing.
                if (m_cGetFileListener != null)
                    m_cGetFileListener.onGetFile(cData);
                else if (m_viewGetFileListenerSource != null)
                {
                    if (m_viewGetFileListenerSource instanceof AttachmentListControl)
                        ((AttachmentListControl)m_viewGetFileListenerSource).addAttachmentFromCamera(cData, m_sGetFileCameraPictureName);
                }
                else
                {
                    Log.d("BaseActivity", "onGetCameraPictureResult() no listener");
                    saveAttachmentForLater(cData, 1);
                }
            }
            else
                Log.d("BaseActivity", "onGetCameraPictureResult() failed, invalid file name (2)");
        }
        else
            Log.d("BaseActivity", "onGetCameraPictureResult() failed, invalid file name");
    }

    /**
     * Opens the camera to get a picture from the user.  Does not process the result, just opens the camera for the user
     * @param cUri Have the image placed at this location only if we can't open the shared location
     * @param cListener The listener that will process the resulting image
     */
    public void showGetCameraPictureActivity(Uri cUri, OnGetFileListener cListener, View viewSource)
    {
        m_cGetFileListener = cListener;
        m_viewGetFileListenerSource = viewSource;

        // The caller's path is remembered so onGetCameraPictureResult can copy the shared file
        // back onto it.
        m_sGetFileCameraPictureName = cUri.getPath();

        String sCameraFileNameClean = new File(m_sGetFileCameraPictureName).getName();

        Intent cIntent = getSharedFileIntent(getContext(), sCameraFileNameClean, null, "output");
        // Set on every call, even when the fallback intent below is used. onGetCameraPictureResult
        // then tells the two cases apart by whether this file exists.
        m_sGetFileCameraPictureNameShared = getSharedFile(getContext(), sCameraFileNameClean).toString();

        // A null intent from getSharedFileIntent means the shared location could not be used. The
        // camera then writes straight to cUri.
        if (cIntent == null)
        {
            cIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (cUri != null)
                cIntent.putExtra(MediaStore.EXTRA_OUTPUT, cUri);
        }
        else
            cIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

        startActivityForResult(cIntent, 12008);
    }

    protected void onGetGalleryPictureResult(Intent cData)
    {
        if (m_cGetFileListener != null)
            m_cGetFileListener.onGetFile(cData);
        else if (m_viewGetFileListenerSource != null)
        {
            if (m_viewGetFileListenerSource instanceof AttachmentListControl)
                ((AttachmentListControl)m_viewGetFileListenerSource).addAttachmentFromGallery(cData);
        }
        else
        {
            Log.d("BaseActivity", "onGetGalleryPictureResult() no listener");
            saveAttachmentForLater(cData, 2);
        }
    }

    /**
     * Opens a gallery (pictures only) to get a picture from the user.  Does not process the result, just opens the gallery for the user
     * @param cUri Unused
     * @param cListener The listener that will process the resulting image
     */
    public void showGetGalleryPictureActivity(Uri cUri, OnGetFileListener cListener, View viewSource)
    {
        m_cGetFileListener = cListener;
        m_viewGetFileListenerSource = viewSource;

        Intent cIntent = new Intent(Intent.ACTION_PICK);
        cIntent.setType("image/*");
        startActivityForResult(cIntent, 12009);

    }

    protected void onGetFilePickerResult(Intent cData)
    {
        // Unlike the camera and gallery results, there is no save-for-later fallback. With no
        // listener and no AttachmentListControl source, the picked file is dropped.
        if (m_cGetFileListener != null)
            m_cGetFileListener.onGetFile(cData);
        else if (m_viewGetFileListenerSource != null)
        {
            if (m_viewGetFileListenerSource instanceof AttachmentListControl)
                ((AttachmentListControl)m_viewGetFileListenerSource).addAttachmentFromDocuments(cData);
        }
    }

    /**
     * Opens a generic file picker to get a file from the user.
     * Does not process the result, just opens the file picker for the user.
     *
     * @param cUri Unused
     * @param cListener The listener that will process the resulting file
     */
    public void showGetFilePickerActivity(Uri cUri, OnGetFileListener cListener, View viewSource)
    {
        m_cGetFileListener = cListener;
        m_viewGetFileListenerSource = viewSource;

        Intent cIntent = new Intent(Intent.ACTION_GET_CONTENT);
        cIntent.setType("*/*");
        cIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // The result arrives under the same request code as the gallery picker.
        startActivityForResult(Intent.createChooser(cIntent, "Select Picture"), 12009);
    }

    /**
     * Pass in an AttachmentListControl, this will then wire up the ability to add GET listeners to the attachment
     * control so we can add attachments.  Currently adding camera, gallery and documents
     */
    public void initializeAttachmentListControl(final AttachmentListControl cAttachmentListControl)
    {
        if (cAttachmentListControl == null)
            return;
        
        // Each handler passes both a listener and the control as source. Because the listener is
        // non-null, it always takes priority over the source-view path in the result handlers.
        cAttachmentListControl.setGetAttachmentListener(new AttachmentListControl.GetAttachmentListener()
        {
            @Override
            public void onGetAttachmentCamera(final AttachmentListControl cControl)
            {
                final String    sPictureFileName = AttachmentListControl.getPictureFileNameForCamera(getContext());
                final Uri       cDestinationUri = Uri.fromFile(new File(sPictureFileName));
                OnGetFileListener cListener = new OnGetFileListener()
                {
                    @Override
                    public void onGetFile(Intent cData)
                    {
                        cControl.addAttachmentFromCamera(cData, sPictureFileName);
                    }
                };

                ((BaseActivity)getContext()).showGetCameraPictureActivity(cDestinationUri, cListener, cControl);
            }
            
            @Override
            public void onGetAttachmentDocument(final AttachmentListControl cControl)
            {
                // A camera file name is built here too, but the file picker ignores its Uri, so
                // this path is never written by the picker.
                final String    sPictureFileName = AttachmentListControl.getPictureFileNameForCamera(getContext());
                final Uri       cDestinationUri = Uri.fromFile(new File(sPictureFileName));
                OnGetFileListener cListener = new OnGetFileListener()
                {
                    @Override
                    public void onGetFile(Intent cData)
                    {
                        cControl.addAttachmentFromDocuments(cData);
                    }
                };

                ((BaseActivity)getContext()).showGetFilePickerActivity(cDestinationUri, cListener, cControl);
            }

            @Override
            public void onGetAttachmentGallery(final AttachmentListControl cControl)
            {
                // As with documents, the gallery picker ignores the Uri, so this name is unused.
                final String    sPictureFileName = AttachmentListControl.getPictureFileNameForCamera(getContext());
                final Uri       cDestinationUri = Uri.fromFile(new File(sPictureFileName));
                OnGetFileListener cListener = new OnGetFileListener()
                {
                    @Override
                    public void onGetFile(Intent cData)
                    {
                        cControl.addAttachmentFromGallery(cData);
                    }
                };

                ((BaseActivity)getContext()).showGetGalleryPictureActivity(cDestinationUri, cListener, cControl);
            }
        });
        
    }

    /**
     * Super simple subroutine which takes iLinkFlags and translates them to linkify arguments<br>
     * @param cTextView TextView to set the auto-links on
     * @param iLinkFlags Example: int iFlags = Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES;
     */
    public static void noteLinksToLinkify(TextView cTextView, int iLinkFlags)
    {
        int iLinkifyArguments = 0;

        // Disable auto-link
        cTextView.setAutoLinkMask(0);

        {
            // Flag bits map as 1 web, 2 email, 8 map and 4 phone. For example, iLinkFlags 5 gives
            // web links from Linkify and phone links from PhoneLinkify.
            if ((iLinkFlags & 1) != 0)
                iLinkifyArguments |= Linkify.WEB_URLS;
            if ((iLinkFlags & 2) != 0)
                iLinkifyArguments |= Linkify.EMAIL_ADDRESSES;
            if ((iLinkFlags & 8) != 0)
                iLinkifyArguments |= Linkify.MAP_ADDRESSES;

            // Linkify runs only when at least one of web, email or map was requested.
            if (iLinkifyArguments != 0)
                Linkify.addLinks(cTextView, iLinkifyArguments);
        }

        // Phone numbers are linked separately
        if ((iLinkFlags & 4) != 0)
            PhoneLinkify.addLinkify(cTextView);
    }

    //Check if we should Prompt user to Rate or Review App
    protected void checkLeaveReviewPrompt()
    {
        if (App.DB == null)
            return;

        //Check if 5 logins has passed
        Calendar cNowCal = Calendar.getInstance();
        // With no stored time, the pref reads 0, which is a different day from today. The first
        // check therefore counts as a new day.
        Calendar cLastReviewCal = Calendar.getInstance();
        long     lLastReviewTime;
        boolean  bShowPrompt = false;
        int      iLogins;

        lLastReviewTime = App.getPrefLong("lastReviewCheck"); //Time of last login check
        cLastReviewCal.setTimeInMillis(lLastReviewTime);

        // Only continue if the prompt is enabled
        if (App.getPrefLong("showLeaveReviewPrompt") == 1)
            bShowPrompt = true;

        if (bShowPrompt == false)
            return;

        // This counts distinct calendar days on which the check ran, not app launches. It is never
        // reset, so once it reaches 5 every later day qualifies.
        iLogins = (int)App.getPrefLong("lastReviewCheckCount");

        //If not same day, then add 1 to review cnt
        if (cLastReviewCal.get(Calendar.YEAR) != cNowCal.get(Calendar.YEAR) ||
            cLastReviewCal.get(Calendar.MONTH) != cNowCal.get(Calendar.MONTH) ||
            cLastReviewCal.get(Calendar.DAY_OF_MONTH) != cNowCal.get(Calendar.DAY_OF_MONTH))
        {
            iLogins++; //New count for this section
            App.setPrefLong("lastReviewCheckCount", iLogins); //Increment count for current window
            App.setPrefLong("lastReviewCheck", cNowCal.getTimeInMillis()); // New time
            App.DB.checkCommitPrefs(true);
        }
        
        if (iLogins >= 5 && bShowPrompt == true) 
        {
            //If been above a window of 1 day (86400000 ms) since last prompt then show prompt again
            long lNow = System.currentTimeMillis();
            long lLastTime = App.getPrefLong("lastReviewPrompt");
            // A lastReviewPrompt of 0 means the prompt has never been shown. Otherwise it waits
            // more than 24 hours: a prompt at 10:00 can show again after 10:00 the next day.
            if (lLastTime == 0 || (lLastTime + (1000L*60L*60L*24L)) < lNow)
            {
                // The time is saved before the dialog is shown. Dismissing it without pressing a
                // button still holds it off for a day.
                App.setPrefLong("lastReviewPrompt", System.currentTimeMillis());
                App.DB.checkCommitPrefs(true);

                AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.leave_review_message);
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Yes and No both switch the prompt off for good and record the version it
                        // was seen on. Yes then opens the store.
                        App.setPrefLong("showLeaveReviewPrompt", 0);
                        App.setPrefLong("lastReviewPromptResult", 1L);
                        App.setPrefLong("lastReviewVersion", Utility.getVersionCode(getContext())); //They have seen this for this version
                        if (App.DB != null)
                            App.DB.checkCommitPrefs(true);
                        Intent cIntentStore = AboutActivity.getAppStoreIntent(getContext());
                        startActivity(cIntentStore);
                    }
                });
                builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        App.setPrefLong("showLeaveReviewPrompt", 0);
                        App.setPrefLong("lastReviewPromptResult", 2L);
                        App.setPrefLong("lastReviewVersion", Utility.getVersionCode(getContext())); //They have seen this for this version
                        if (App.DB != null)
                            App.DB.checkCommitPrefs(true);
                    }
                });
                builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Later leaves the prompt enabled, so it returns once the 24 hour window
                        // has passed.
                        App.setPrefLong("lastReviewPromptResult", 3L);
                        if (App.DB != null)
                            App.DB.checkCommitPrefs(true);
                    }
                });
                builder.show();
            }
        }
    }

    protected void onLeaveReview()
    {
        Intent cIntentNotes = AboutActivity.getAppStoreIntent(getContext());
        startActivity(cIntentNotes);
    }

    protected void showTTSDialog()
    {

        showDialog(5889021);
    }

    //-----------------------------------------------------------------
    //  Category Filters

    /**
     * Get the current category filter.
     * @return The current category filter, "*" for all categories
     */
    protected String getCategoryFilter()
    {
        if (m_sCategoryFilter == null)
            m_sCategoryFilter = "*";
        
        // The localized "all categories" label is stored back as "*". Callers then only need to
        // test for "*".
        if (m_sCategoryFilter.equalsIgnoreCase(getString(R.string.all_categories)))
            m_sCategoryFilter = "*";
        
        return m_sCategoryFilter;
    }

    protected String getFirstCategoryFilter()
    {
        return CL_Tables.Categories.getFirstCategory(getCategoryFilter());
    }

    /**
     * Return a list of categories the user has selected to filter on.
     * @return A split list of categories the user has selected.
     */
    public String[] getCategoryFilters()
    {
        // A filter may name several categories separated by ";".
        return CL_Tables.listToArray(getCategoryFilter(), ";");
    }

    // Categories not in the current filter, "-" (unfiled) included unless it is filtered on
    public String[] getExcludedCategoryFilters()
    {
        // Null, not an empty array, means nothing is excluded.
        if (getCategoryFilter().equalsIgnoreCase("*") == true)
            return null;

        String[] categoryFilters = getCategoryFilters();
        ArrayList<String> categoryFiltersList = new ArrayList<>();
        HashMap<String, Boolean> set = new HashMap<>();
        boolean addUnfiledOfCategories = true;
        // Names are compared in upper case, so "work" in the filter excludes a category named
        // "Work".
        for (String cat : categoryFilters) {
            if (cat.equalsIgnoreCase("-")) {
                addUnfiledOfCategories = false;
            }
            set.put(cat.toUpperCase(), true);
        }

        // m_cCategoryInfoArray must be set whenever the filter is not "*". Only categories with
        // m_iSpecialCode 0 are considered. Example: with categories Work, Home and Personal,
        // filter "Work" gives Home, Personal and "-", while "Work;-" gives Home and Personal.
        for (ClSqlDatabase.CategoryInfo cat : m_cCategoryInfoArray) {
            if (cat.m_iSpecialCode == 0) {
                if (!set.containsKey(cat.m_sName.toUpperCase())) {
                    categoryFiltersList.add(cat.m_sName);
                }
            }
        }
        if (addUnfiledOfCategories) {
            categoryFiltersList.add("-");
        }
        return categoryFiltersList.toArray(new String[categoryFiltersList.size()]);
    }

    public static interface OnGetFileListener
    {
        public void onGetFile(Intent cData);
    }

    protected void onSmsMmsSyncEnd()
    {
        Log.d("BaseActivity", "onSmsMmsSyncEnd()");
        dismissGenericProgress(); //Dismiss the progress
    }

    //---------------------------------------------------------------------
    protected void showPromptToCreateEventOrTask(final HistoryEditActivity.PromptToAddEventTaskCallback cCallback)
    {
        AlertDialog.Builder   cDlgBuilder;

        cDlgBuilder = new AlertDialog.Builder(getContext());
        cDlgBuilder.setTitle(R.string.app_name);
        cDlgBuilder.setMessage(R.string.create_followup);
        cDlgBuilder.setPositiveButton(R.string.Event, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface cDialog, int iId)
            {
                // Event and Task both report 2 to the callback and None reports 0. The follow-up
                // is created before the callback runs.
                onCreateFollowupEvent();
                if (cCallback != null)
                    cCallback.onComplete(2);
            }
        });
        cDlgBuilder.setNeutralButton(R.string.Task, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface cDialog, int iId)
            {
                onCreateFollowupTask();
                if (cCallback != null)
                    cCallback.onComplete(2);
            }
        });
        cDlgBuilder.setNegativeButton(R.string.None, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface cDialog, int iId)
            {
                if (cCallback != null)
                    cCallback.onComplete(0);
            }
        });
        cDlgBuilder.show();
    }

    protected void onCreateFollowup()
    {
        showPromptToCreateEventOrTask(null);
    }

    protected boolean useSpeechRecognition()
    {
        // Both the granted RECORD_AUDIO permission and a non-zero voice commands pref are
        // required.
        boolean bSpeechRecognition = isPermissionEnabled(Manifest.permission.RECORD_AUDIO);

        if (bSpeechRecognition == true && App.getPrefLong(getContext(), "voiceCommandsDejaOffice") == 0)
            bSpeechRecognition = false;

        return bSpeechRecognition;
    }

    // See if we can request or use a specific permission
    protected boolean isPermissionEnabled(String sPermission)
    {
        boolean bEnabled = false;

        // This checks this app's own package, so it reports whether the permission is currently
        // granted.
        if (getPackageManager().checkPermission(sPermission, getPackageName()) == PackageManager.PERMISSION_GRANTED)
            bEnabled = true;

        return bEnabled;
    }

    //Process speech results voice command
    protected boolean onSpeechResults(String sResults)
    {
        boolean bUsed = false;

        if (SpeechRecognition.m_cVoiceHelper != null)
        {
            VoiceCommand voiceCommand = VoiceCommand.parse(sResults);

            // The activity gets first chance at the command. The shared voice helper is tried only
            // if the activity did not use it. An unparsable phrase is never used.
            if (voiceCommand != null)
                bUsed = processVoiceCommand(voiceCommand);

            // Otherwise let the voice helper process it
            if (voiceCommand != null && bUsed == false)
                bUsed = SpeechRecognition.m_cVoiceHelper.processCommand(voiceCommand);

            if (bUsed)
            {
                Log.d("BaseActivity", "onSpeechResults() processCommand(" + sResults + ") successful");
                int iVoiceAction = voiceCommand.getAction();
                // Only action 1 with a successful command triggers onRecordAdded, with the
                // command's record type.
                if (iVoiceAction == 1)
                {
                    int iType = voiceCommand.getType();
                    onRecordAdded(iType);            //To be used by activity to update the data for the list of records for this change
                }
            }
            else
            {
                Log.d("BaseActivity", "onSpeechResults() processCommand(" + sResults + ") failed");
            }
        }
        else
            Log.d("BaseActivity", "onSpeechResults() ignoring, voice helper not allocated");

        return bUsed;
    }

    // Check if speech recognition turned on
    protected void checkAndLaunchSpeechRecognition()
    {
        if (useSpeechRecognition())
        {
            // Progress is cleared before the recognizer is started or handed to this activity.
            showProgress(false);

            SpeechRecognition.SpeechRecognitionListener cSpeechRecognitionListener = new SpeechRecognition.SpeechRecognitionListener(getContext())
                                                     {
                                                        @Override
                                                        public void onVoiceResults(ArrayList<String> asPossibleWords, float[] fConfidences, boolean bFinalResults, String sArguments, long lSettings)
                                                        {
                                                            super.onVoiceResults(asPossibleWords, fConfidences, bFinalResults, sArguments, lSettings);

                                                            // Only the top candidate is passed on. Final results
                                                            // are treated as commands, partial ones only as
                                                            // feedback.
                                                            if (bFinalResults)
                                                            {
                                                                if (asPossibleWords != null && asPossibleWords.size() > 0)
                                                                    BaseActivity.this.onSpeechResults(asPossibleWords.get(0));
                                                            }
                                                            else
                                                            {
                                                                if (asPossibleWords != null && asPossibleWords.size() > 0)
                                                                    BaseActivity.this.onPartialSpeechResults(asPossibleWords.get(0));
                                                            }
                                                        }

                                                         @Override
                                                         public void showProgress(boolean bVisible)
                                                         {
                                                             super.showProgress(bVisible);
                                                             BaseActivity.this.showProgress(bVisible);
                                                         }

                                                         @Override
                                                         public void updateSpeechPoints(int iPoints)
                                                         {
                                                             super.updateSpeechPoints(iPoints);
                                                             BaseActivity.this.onSpeechPoints(iPoints);
                                                         }
                                                    };
            // When not started, any old session is closed before a new one starts. When already
            // running, only the listener is swapped so results reach this activity.
            if (SpeechRecognition.isSpeechRecognitionStarted() == false)
            {
                SpeechRecognition.closeSpeechRecognition();
                SpeechRecognition.startSpeechRecognition(getContext(), cSpeechRecognitionListener);
            }
            else
                SpeechRecognition.setSpeechRecognitionListener(cSpeechRecognitionListener);

            SearchManager cSearchMgr = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
            if (cSearchMgr != null)
            {
                // Closing the system search restarts this check, so recognition resumes and is
                // bound to this activity again.
                cSearchMgr.setOnDismissListener(new SearchManager.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {
                        Log.d("BaseActivity", "Search completed, restarting speech recognition");
                        checkAndLaunchSpeechRecognition();
                    }
                });
            }
        }
        else
        {
            // When speech is turned off, a running recognizer is closed.
            if  (SpeechRecognition.isSpeechRecognitionStarted())
                SpeechRecognition.closeSpeechRecognition();
        }
    }

    protected void onRecordAdded(int iRecordType)
    {
        // An added event needs the calendar to refresh
        if (iRecordType == 2)
            onCalendarRefresh();
    }

    protected void onListening()
    {
        setListening(!isListening());
    }

    protected void setListening(boolean bListen)
    {
        // Does nothing, including the icon update, when recognition was never started.
        if (SpeechRecognition.isSpeechRecognitionStarted())
        {
            if (bListen == false)
                SpeechRecognition.pauseSpeechRecognition();
            else
                SpeechRecognition.resumeSpeechRecognition();

            updateListeningTitlebarIcon(bListen);
        }
    }

    protected void updateListeningTitlebarIcon(boolean bListen)
    {
        LinearLayout cLayoutTitlebar = (LinearLayout)findViewById(R.id.linearLayoutTitle);

        // Layouts use either id spelling for the title bar. With neither present, the icon is not
        // updated.
        if (cLayoutTitlebar == null)
            cLayoutTitlebar = (LinearLayout)findViewById(R.id.LinearLayoutTitle);

        if (cLayoutTitlebar != null)
            TitleBarHelper.setListeningIcon(getContext(), cLayoutTitlebar, bListen);
    }

    // See if currently using speech recognition
    protected boolean isListening()
    {
        // Paused counts as not listening, so onListening on a paused recognizer resumes it.
        return(SpeechRecognition.isSpeechRecognitionStarted() && !SpeechRecognition.isSpeechRecognitionPaused());
    }
}
