package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;

import androidx.activity.ComponentActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

public abstract class BaseActivity extends ComponentActivity implements LocationListener, TitleBarHelper.TitleBar
{
    protected int                           m_iThemeID = 0;
    protected int                           m_iDisplaySizeID;
    protected boolean                       m_bMultiSelectMode          = false;
    protected ProgressDialog                m_dlgGenericProgress; // generic progress bar
    protected ClxProgressDialog             m_dlgGenericProgressBar; // progress bar with progress info
    protected Activity                      m_cActivityParent; // used for tablet UI
    protected ViewGroup                     m_cViewGroupParent; // used for tablet UI
    protected CL_Tables.Attachment.AttachmentInfo m_attachmentInfoSaved;
    protected String m_sCategoryFilter; // this is the category filter used for the list view categories

    /**
     * Any theme ID other than the white and black styles, including the initial 0, yields the
     * white dialog style.
     */
    protected int getDialogTheme()
    {
        int iReturn = R.style.CLTheme_White_Dialog;

        switch(m_iThemeID) {
            case R.style.CLTheme_White:
            case R.style.CLThemeCard_White:
                iReturn = R.style.CLTheme_White_Dialog;
                break;

            case R.style.CLTheme_Black:
            case R.style.CLThemeCard_Black:
                iReturn = R.style.CLTheme_Black_Dialog;
                break;
        }

        return iReturn;
    }

    protected String getContextMenuSelectionName()
    {
        return "";
    }
    protected void onUpdatedLocation(Location location) {
        ;
    }

    public void onLocationResult(int iRequestID, boolean bCanceled, LocationPickerDialog.LocationInfo locationInfo) {
        ;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        ;
    }

    @Override
    public void onProviderEnabled(String provider) {
        ;
    }

    @Override
    public void onProviderDisabled(String provider) {
        ;
    }

    protected void onSmsMmsRefresh() {
        ;
    }

    protected void registerSmsMmsReceiver() {
        ;
    }

    protected void initializeView() {
        ;
    }

    protected void registerShakeReceiver() {
        ;
    }

    protected boolean isMultiSelectMode()
    {
        return m_bMultiSelectMode;
    }

    protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
    {
        return null;
    }

    protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> ids, int iCalendarSyncPrompt)
    {
        ;
    }

    protected void onMultiSelectDeleteConfirmed(ArrayList<Object> aryIDs)
    {
        ;
    }

    @SuppressLint("NewApi")
    private void verifyPostNotificationPermission() {
        if(App.DB == null || App.AlarmDB == null) {
            return;
        }

        if(App.GetSdkVersion() < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        if (hasPermission(android.Manifest.permission.POST_NOTIFICATIONS)) {
            return;
        }

        boolean bAlarmRing = App.getPrefBool("calendarAlarmRing");
        if(!bAlarmRing) {
            return;
        }

        if(App.AlarmDB.getAlarmCount(0, 0L) > 0) {
            Log.d("BaseActivity", "verifyPostNotificationPermission() Permission needed for alarm notifications");

            // On grant, the next alarm is scheduled again so its notification can now be posted.
            requestPermission(android.Manifest.permission.POST_NOTIFICATIONS, new Runnable() {
                @Override
                public void run() {
                    DejaLink.startSetNextAlarm(getContext());
                }
            });
        }
    }

    /**
     * Returns null when the file is null or does not exist. Otherwise the file is served from the
     * shared_files directory under the app's files dir. FileProvider.getUriForFile throws
     * IllegalArgumentException for paths outside the configured provider paths, so the file is
     * copied there first.
     */
    public static Intent getSharedFileIntent(Context context, File file, String mimeType, String extraType) {
        Intent intentShare;
        Uri contentUri;
        File fileActual;
        String sExt;

        if(file == null) {
            Log.d("BaseActivity", "getSharedFileIntent() failed, invalid file");
            return null;
        }

        if (!file.exists()) {
            Log.d("BaseActivity", "getSharedFileIntent() failed, file does not exist");
            return null;
        }

        // A null or empty extraType defaults to EXTRA_STREAM, so the URI always lands under some
        // extra key.
        if(extraType == null || extraType.length() == 0) {
            extraType = Intent.EXTRA_STREAM;
        }

        File sharedFileDir = new File(context.getFilesDir(), "shared_files");

        fileActual = new File(sharedFileDir, file.getName());
        intentShare = new Intent();

        sExt = Utility.getFileExtension(fileActual.getPath());
        if(sExt != null && sExt.equalsIgnoreCase("PDF")) {
            // Only a PDF extension is lower-cased, so "Report.PDF" is copied and shared as
            // "Report.pdf". Every other extension keeps its case.
            fileActual = new File(Utility.replaceFileExtension(fileActual.getPath(), sExt.toLowerCase()));
            Log.d("BaseActivity", "Using lower case extension: " + fileActual.getName());
        }

        intentShare.setAction(Intent.ACTION_SEND);

        // This is a plain substring test on the path. Files already under shared_files are used in
        // place and not copied onto themselves.
        boolean bAlreadyFileInSharedDir = file.getPath().contains(sharedFileDir.getPath());
        if(!sharedFileDir.exists())
            sharedFileDir.mkdir();

        // copy the file to our shared files directory
        if(!bAlreadyFileInSharedDir && !Utility.copyFile(file.getPath(), fileActual.getPath(), true))
        {
            Log.d("BaseActivity", "Copy failed");
        }

        Log.d("BaseActivity", "getSharedFileIntent() File.exists(): " + fileActual.exists());
        // The authority must match the provider authority declared for this package, or
        // getUriForFile fails.
        contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fileActual);

        // With a null or empty mimeType the intent type is left unset, not cleared to a default.
        if(mimeType != null && mimeType.length() > 0)
        {
            intentShare.setType(mimeType);
        }

        intentShare.putExtra(extraType, contentUri);
        // Both read and write grants go to the receiving app for this one URI.
        intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentShare.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return intentShare;
    }

    /**
     * getSharedFile creates an empty file when none exists. The existence check in the File
     * overload therefore passes, and because the file is already in shared_files, no copy is made.
     */
    public static Intent getSharedFileIntent(Context context, String sFilename, String mimeType, String extraType) {
        Intent intentReturn;
        File fileActual;

        fileActual = getSharedFile(context, sFilename);

        intentReturn = getSharedFileIntent(context, fileActual, mimeType, extraType);
        return intentReturn;
    }

    /**
     * Creates shared_files and an empty file named sFilename if they are missing. A failure to
     * create the file is only logged, and the File is still returned, possibly nonexistent.
     */
    public static File getSharedFile(Context context, String sFilename) {
        File fileActual;

        File sharedFileDir = new File(context.getFilesDir(), "shared_files");

        if (!sharedFileDir.exists()) {
            sharedFileDir.mkdir();
        }

        fileActual = new File(sharedFileDir, sFilename);
        if(!fileActual.exists()) {
            try {
                fileActual.createNewFile();
            } catch (IOException e) {
                Log.e("BaseActivity", "getSharedFile() failed to create file", e);
            }
        }

        return fileActual;
    }

    /**
     * Saves the picked attachment's type, file and name to local settings. Nothing is saved for
     * null data, a null URI, or a URI that uriToAttachment cannot turn into an attachment.
     */
    protected void saveAttachmentForLater(Intent data, int iType)
    {
        if (data == null) {
            return;
        }

        Uri contentUri = data.getData();
        if (contentUri != null) {
            CL_Tables.Attachment.AttachmentInfo attachmentInfo = AttachmentListControl.uriToAttachment(getContext(), contentUri);

            if (attachmentInfo != null) {
                App.setLocalSetting(getContext(), "AttachmentIntentType", iType);
                App.setLocalSetting(getContext(), "AttachmentFile", attachmentInfo.File);
                App.setLocalSetting(getContext(), "AttachmentName", attachmentInfo.Name);
            }
        }
    }

    /**
     * A stored type of 0 means nothing was saved. An attachment saved with iType 0 is therefore
     * never restored.
     */
    protected void loadAttachmentFromBefore()
    {
        int iAttachmentType = (int)App.getLocalSetting(getContext(), "AttachmentIntentType", 0L);

        if(iAttachmentType != 0) {
            m_attachmentInfoSaved = new CL_Tables.Attachment.AttachmentInfo();
            m_attachmentInfoSaved.File = App.getLocalSetting(getContext(), "AttachmentFile", null);
            m_attachmentInfoSaved.Name = App.getLocalSetting(getContext(), "AttachmentName", null);

            // The settings are cleared once read, so a saved attachment is restored only once.
            App.clearLocalSetting(getContext(), "AttachmentIntentType");
            App.clearLocalSetting(getContext(), "AttachmentFile");
            App.clearLocalSetting(getContext(), "AttachmentName");
        }
    }

    // The note link flags map one-to-one onto the Linkify flags
    public static int NoteLinksToLinkify(int flLinksFlags)
    {
        // Each note bit sets one Linkify flag. For example, 3 gives WEB_URLS | EMAIL_ADDRESSES,
        // and 0 gives 0, which links nothing.
        int flReturn = 0;
        if((flLinksFlags & 2) != 0)
            flReturn |= Linkify.EMAIL_ADDRESSES;

        if((flLinksFlags & 8) != 0)
            flReturn |= Linkify.MAP_ADDRESSES;

        if((flLinksFlags & 4) != 0)
            flReturn |= Linkify.PHONE_NUMBERS;

        if((flLinksFlags & 1) != 0)
            flReturn |= Linkify.WEB_URLS;

        return flReturn;
    }

    /**
     * Accepts either a style ID or plain 0 or 1. 0 maps like the white styles and 1 like the
     * black. Any other value is returned unchanged, so an already-resolved style passes through.
     */
    protected static int getCardTheme(int iTheme)
    {
        int iReturn = R.style.CLThemeCard_White;

        switch(iTheme)
        {
            case R.style.CLThemeCard_White:
            case R.style.CLTheme_White:
            case 0:
                iReturn = R.style.CLThemeCard_White;
                break;

            case R.style.CLThemeCard_Black:
            case R.style.CLTheme_Black:
            case 1:
                iReturn = R.style.CLThemeCard_Black;
                break;

            default:
                iReturn = iTheme;
                break;
        }

        return iReturn;
    }

    /**
     * Same mapping as getCardTheme but returns the card dialog styles. Unknown values pass through
     * unchanged.
     */
    protected static int getCardDialogTheme(int iTheme)
    {
        int iReturn = R.style.CLThemeCard_White_Dialog;

        switch(iTheme)
        {
            case R.style.CLThemeCard_White:
            case R.style.CLTheme_White:
            case 0:
                iReturn = R.style.CLThemeCard_White_Dialog;
                break;

            case R.style.CLThemeCard_Black:
            case R.style.CLTheme_Black:
            case 1:
                iReturn = R.style.CLThemeCard_Black_Dialog;
                break;

            default:
                iReturn = iTheme;
                break;
        }

        return iReturn;
    }

    protected boolean useCardTheme()
    {
        return false;
    }

    /**
     * Same mapping to the plain dialog styles. Unknown values pass through unchanged.
     */
    protected static int getDialogTheme(int iTheme)
    {
        int iReturn = R.style.CLThemeDialogWhite;

        switch(iTheme)
        {
            case R.style.CLThemeCard_White:
            case R.style.CLTheme_White:
            case 0:
                iReturn = R.style.CLThemeDialogWhite;
                break;

            case R.style.CLThemeCard_Black:
            case R.style.CLTheme_Black:
            case 1:
                iReturn = R.style.CLThemeDialogBlack;
                break;

            default:
                iReturn = iTheme;
                break;
        }

        return iReturn;
    }

    protected boolean useTheme()
    {
        return true;
    }

    /**
     * Besides the black style IDs, plain 1 also counts as black. CLThemeCard_Black_Dialog and
     * CLThemeDialogBlack are not in the list and return false.
     */
    public static boolean isThemeBlack(int iThemeID)
    {
        if(iThemeID == R.style.CLTheme_Black ||
                iThemeID == R.style.CLThemeCard_Black ||
                iThemeID == R.style.CLTheme_Black_Dialog ||
                iThemeID == 1)
            return true;

        return false;
    }

    /**
     * Visibility is judged only by whether either dialog field is set, not by whether the dialog
     * is showing.
     */
    protected boolean isProgressVisible()
    {
        boolean bReturn = false;

        if(m_dlgGenericProgress != null)
            bReturn = true;

        if(m_dlgGenericProgressBar != null)
            bReturn = true;

        return bReturn;
    }

    /**
     * m_iDisplaySizeID 1, 2 and 3 select Business, Delightful and TypeA. Any other value,
     * including the unset 0, falls back to Business. All the style getters below follow the same
     * mapping.
     */
    protected int getStyle()
    {
        int iStyle = R.style.BusinessTheme;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case 1:
                iStyle = R.style.BusinessTheme;
                break;

            case 2:
                iStyle = R.style.DelightfulTheme;
                break;

            case 3:
                iStyle = R.style.TypeATheme;
                break;
        }

        return iStyle;
    }

    protected int getStyleBold()
    {
        int iStyle = R.style.BusinessThemeBold;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case 1:
                iStyle = R.style.BusinessThemeBold;
                break;

            case 2:
                iStyle = R.style.DelightfulThemeBold;
                break;

            case 3:
                iStyle = R.style.TypeAThemeBold;
                break;
        }

        return iStyle;
    }

    protected int getStyleSmall()
    {
        int iStyle = R.style.BusinessTheme_Small;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case 1:
                iStyle = R.style.BusinessTheme_Small;
                break;

            case 2:
                iStyle = R.style.DelightfulTheme_Small;
                break;

            case 3:
                iStyle = R.style.TypeATheme_Small;
                break;
        }

        return iStyle;
    }

    /**
     * View-screen counterpart of getStyle, with the same 1, 2 and 3 mapping and the same Business
     * fallback.
     */
    protected int getViewStyle()
    {
        int iStyle = R.style.ViewScreenBusiness;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case 1:
                iStyle = R.style.ViewScreenBusiness;
                break;

            case 2:
                iStyle = R.style.ViewScreenDelightful;
                break;

            case 3:
                iStyle = R.style.ViewScreenTypeA;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleLarge()
    {
        int iStyle = R.style.ViewScreenBusiness_Large;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case 1:
                iStyle = R.style.ViewScreenBusiness_Large;
                break;

            case 2:
                iStyle = R.style.ViewScreenDelightful_Large;
                break;

            case 3:
                iStyle = R.style.ViewScreenTypeA_Large;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleLargeBold()
    {
        int iStyle = R.style.ViewScreenBusiness_Large_Bold;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case 1:
                iStyle = R.style.ViewScreenBusiness_Large_Bold;
                break;

            case 2:
                iStyle = R.style.ViewScreenDelightful_Large_Bold;
                break;

            case 3:
                iStyle = R.style.ViewScreenTypeA_Large_Bold;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleBold()
    {
        int iStyle = R.style.ViewScreenBusiness_Bold;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case 1:
                iStyle = R.style.ViewScreenBusiness_Bold;
                break;

            case 2:
                iStyle = R.style.ViewScreenDelightful_Bold;
                break;

            case 3:
                iStyle = R.style.ViewScreenTypeA_Bold;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleMedium()
    {
        int iStyle = R.style.ViewScreenBusiness_Medium;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case 1:
                iStyle = R.style.ViewScreenBusiness_Medium;
                break;

            case 2:
                iStyle = R.style.ViewScreenDelightful_Medium;
                break;

            case 3:
                iStyle = R.style.ViewScreenTypeA_Medium;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleMediumBold()
    {
        int iStyle = R.style.ViewScreenBusiness_Medium_Bold;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case 1:
                iStyle = R.style.ViewScreenBusiness_Medium_Bold;
                break;

            case 2:
                iStyle = R.style.ViewScreenDelightful_Medium_Bold;
                break;

            case 3:
                iStyle = R.style.ViewScreenTypeA_Medium_Bold;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleSmall()
    {
        int iStyle = R.style.ViewScreenBusiness_Small;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case 1:
                iStyle = R.style.ViewScreenBusiness_Small;
                break;

            case 2:
                iStyle = R.style.ViewScreenDelightful_Small;
                break;

            case 3:
                iStyle = R.style.ViewScreenTypeA_Small;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleSmallBold()
    {
        int iStyle = R.style.ViewScreenBusiness_Small_Bold;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case 1:
                iStyle = R.style.ViewScreenBusiness_Small_Bold;
                break;

            case 2:
                iStyle = R.style.ViewScreenDelightful_Small_Bold;
                break;

            case 3:
                iStyle = R.style.ViewScreenTypeA_Small_Bold;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleVerySmall()
    {
        int iStyle = R.style.ViewScreenBusiness_VerySmall;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case 1:
                iStyle = R.style.ViewScreenBusiness_VerySmall;
                break;

            case 2:
                iStyle = R.style.ViewScreenDelightful_VerySmall;
                break;

            case 3:
                iStyle = R.style.ViewScreenTypeA_VerySmall;
                break;
        }

        return iStyle;
    }

    protected int getViewStyleVerySmallBold()
    {
        int iStyle = R.style.ViewScreenBusiness_VerySmall_Bold;
        int iDisplaySizeID = m_iDisplaySizeID;

        switch(iDisplaySizeID) {
            case 1:
                iStyle = R.style.ViewScreenBusiness_VerySmall_Bold;
                break;

            case 2:
                iStyle = R.style.ViewScreenDelightful_VerySmall_Bold;
                break;

            case 3:
                iStyle = R.style.ViewScreenTypeA_VerySmall_Bold;
                break;
        }

        return iStyle;
    }

    protected void onChangeLanguage() {
        ;
    }

    /**
     * A non-null parentActivity makes isTabletSubScreen return true.
     */
    public void initializeTabletMode(Activity parentActivity, ViewGroup viewGroup) {
        m_cActivityParent = parentActivity;
        m_cViewGroupParent = viewGroup;
    }

    /**
     * Defaults to true for every request code.
     */
    protected boolean isTabletActivityResult(int iRequestCode) {
        return true;
    }

    /**
     * True only after initializeTabletMode was called with a non-null parent activity.
     */
    protected boolean isTabletSubScreen() {
        boolean bReturn = false;
        if(m_cActivityParent != null)
            bReturn = true;

        return bReturn;
    }

    protected boolean isUSBSyncing() {
        return false;
    }

    protected int getVoiceCommandAppID() {
        return 0;
    }

    protected boolean onPartialSpeechResults(String partialResults) {
        return false;
    }

    protected void onSpeechPoints(int iPoints) {
        ;
    }

    // Return a value to get the record type of the current screen
    protected int getRecordType() {
        return 0;
    }

    // Get the current number of records this list
    protected int getRecordCount() {
        return 0;
    }

    // Get an array of categories that are already in use
    protected String[] getCategories(int iInclusionFlags) {
        return null;
    }

    // Set the categories for this record type
    protected void onChangeRecordCategories(int iInclusionFlags, String[] aryCategories) {
        ;
    }

    @Override
    public long getAddDate() {
        return 0;
    }

    protected boolean isPrivate(int id) {
        return false;
    }

    protected boolean isPrivate(long id) {
        return false;
    }

    protected LocationPickerDialog.LocationInfo getLocationInfo(int id) {
        return null;
    }

    protected void onOptions() {
        ;
    }

    protected Utility.SpinnerItem[] getGroupByItems() {
        return null;
    }

    protected void onGroupBy() {
        ;
    }

    protected void onAdd() {
        ;
    }

    protected void onAdd(long ID) {
        ;
    }

    protected void onDelete() {
        ;
    }

    protected void onDelete(long ID) {
        ;
    }

    protected boolean onGroupClick(ExpandableListView parent, View v, int iGroupPosition, long id) {
        return false;
    }

    protected void onCopy(long iID) {
        ;
    }

    protected void onCut(long iID) {
        ;
    }

    protected void onPaste() {
        ;
    }

    protected void onCreateFollowupEvent() {
        ;
    }

    protected void onCreateFollowupTask() {
        ;
    }

    protected void onHandleMessage(Message msg) {
        ;
    }

    protected void onPasswordCanceled() {
        ;
    }

    protected void onSmsMmsSyncStart() {
        ;
    }

    protected void onCalendarRefresh() {
        ;
    }

    /**
     * The base version clears the filter to null.
     */
    protected void loadCategoryFilter() {
        m_sCategoryFilter = null;
    }

    class BaseSimpleCursorTreeAdapter extends SimpleCursorTreeAdapter {

        public BaseSimpleCursorTreeAdapter(Context context, Cursor cursor, int groupLayout, int childLayout, String[] groupFrom, int[] groupTo, int childLastLayout, String[] childrenFrom, int[] childrenTo) {
            super(context, cursor, groupLayout, childLayout, groupFrom, groupTo, childLastLayout, childrenFrom, childrenTo);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            return null;
        }
    }

    public interface TimeZoneSelectionDialogCallback {
        void onSelected(TimeZone timeZone);
    }

    public interface FillLocationCallback {
        boolean onProgress(int iProgress, int iMax);
        void onComplete(boolean bCanceled);
    }

    public interface CheckAndPromptForLocationFillCallback {
        int getCursorCount();
        Cursor getCursor(int iPosition);
        ArrayList<GenericOptionList.GenericOption> getOptions();
        void onShowMap(long id);
        void fillLocationInfo(FillLocationCallback callback);
    }

    public interface ProgressCancelCallback {
        void onCancel();
    }

    public interface SelectionDlgCallback {
        void onCancel();
        void onResult(ArrayList<Object> aryIDs, boolean[] aryResults, int iCalendarSync);
    }

    public interface DatePickerDialogCallback {
        void onResult(long time);
    }

    public interface ShowAlarmPickerCallback {
        void onShowAlarmPicker(Uri uri);
    }

    // callback interface for when a file is selected
    public interface OnGetFileListener {
        void onGetFile(Intent data);
    }

    // callback interface for adding a link
    public interface AddLinkCallback {
        void onAddLink(long id, String sType);
    }

    public interface OnRadioOptionPromptListener {
        void onEditPrompt(RadioOption radioOption, boolean bDefault);
    }

    public interface OnUnlockDatabaseListener {
        void onCancel();
        void onResult(UnlockControl.Point[] gridPoints);
    }

    /**
     * Both times stay 0 when built with the no-argument constructor.
     */
    public static class EventBuildInfo {
        public long StartTime = 0;
        public long EndTime   = 0;

        public EventBuildInfo() {
            ;
        }

        public EventBuildInfo(long iTimeStart, long iTimeEnd) {
            StartTime = iTimeStart;
            EndTime = iTimeEnd;
        }
    }

    public static class RadioOption {
        public long ID;
        public String Label;
        public Object Object;

        /**
         * ID and Label are stored as given. Object may be null, as the two-argument constructor
         * passes null.
         */
        public RadioOption(long id, String sLabel, Object object) {
            ID = id;
            Label = sLabel;
            Object = object;
        }

        public RadioOption(long id, String sLabel) {
            this(id, sLabel, null);
        }
    }

    protected static class BaseHandler extends Handler {
        private BaseActivity m_cActivity = null;
        public BaseHandler(BaseActivity activity) {
            m_cActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // The base Handler runs first. The message is forwarded only while an activity is
            // attached.
            super.handleMessage(msg);
            if(m_cActivity != null)
                m_cActivity.onHandleMessage(msg);
        }
    }
    /*****************************************************************************************************************************************
     *  Simple Class that holds the information about what callback to run when a permission request completes.
     *
     *  CallbackID - The ID of the callback
     *  OnSuccess - The runnable function to run if our permissions is successful
     *  OnFailure - The runnable function to run if our permissions fails
     *********************************************************************************************************************************************/
    private static class PermissionInfo {
        public int CallbackID;
        public Runnable OnSuccess;
        public Runnable OnFailure;

        public PermissionInfo() {
            CallbackID = 0;
            OnSuccess = null;
            OnFailure = null;
        }
    }

}
