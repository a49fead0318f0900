package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import java.util.ArrayList;
import java.util.Hashtable;

abstract public class BaseActivity extends ComponentActivity implements LocationListener, TitleBarHelper.TitleBar {
    protected int                     m_iThemeID = 0;
    protected long                    m_lContextRecordID;
    protected int                     m_iContextRecordPosition;
    protected long                    m_lLastContextRecordID;
    protected int                     m_iLastContextRecordPosition;
    protected Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo;
    protected ArrayList<ClSqlDatabase.CategoryInfo> m_cCategoryInfoArray;
    protected String                  m_sCategories;
    protected boolean                 m_bMaskPrivate;
    protected boolean                 m_bHidePrivate;
    protected boolean                 m_bShowPrivateDialog;
    protected int                     m_iLinkingLayoutID;
    protected int                     m_iLinkingAddButtonID;
    protected boolean                 m_bLinkingViewMode;
    public    interface AddLinkCallback { public void onAddLink(long lContactID, String sName); }
    protected AddLinkCallback         m_AddLinkCallback;
    protected int                     m_iCategoryLayoutID;
    protected Handler                 m_handler;
    protected long                    m_lViewRecordId;
    protected Spinner                 m_spSortBy;
    protected Spinner                 m_spScheme;
    protected Spinner                 m_spGroupBy;

    // 1 = view, 2 = edit, 3 = copy
    protected int                     m_iPrivateAction;
    protected long                    m_lPrivateID;
    protected int                     m_iPrivateIndex;

    protected void onEdit(long lID) { onEdit(m_iContextRecordPosition, lID); }
    protected void onEdit() {
        // Needs both a position above 0 and a positive ID. Otherwise the viewed record is edited
        // with position -1.
        if(m_iContextRecordPosition > 0 && m_lContextRecordID > 0) onEdit(m_iContextRecordPosition, m_lContextRecordID);
        else                                                       onEdit(-1, m_lViewRecordId);
    }

    protected boolean onMenuItem(int nMenuID) {
        boolean bHandled = true;
        // Captured before the reset at the end of this method. A value of -1 means no record was
        // chosen from a context menu.
        long lRecordID = m_lContextRecordID;
        int  iPosition = m_iLastContextRecordPosition;

        try {
            switch(nMenuID) {
                case R.id.item_menu_add:
                case R.id.add:
                    // An ID of 0 still counts as a context record here; only negative IDs fall
                    // back to onAdd().
                    if(lRecordID >= 0)  onAdd(lRecordID);
                    else                onAdd();
                    break;
                case R.id.item_menu_changetheme:
                    onChangeTheme();
                    break;
                case R.id.item_menu_colorscheme:
                    if(m_spScheme != null) m_spScheme.performClick();
                    break;
                case R.id.item_menu_copy:
                    // Tries position plus ID, then the ID alone, then the record being viewed.
                    if(m_iContextRecordPosition >= 0 && lRecordID >= 0)  onCopy(m_iContextRecordPosition, lRecordID);
                    else if(lRecordID >= 0)  onCopy(lRecordID);
                    else if(m_lViewRecordId > 0)    onCopy(m_lViewRecordId);
                    break;
                case R.id.item_menu_createfollowup:
                    onCreateFollowup();
                    break;
                case R.id.item_menu_cut:
                    if(lRecordID >= 0)  onCut(lRecordID);
                    else if(m_lViewRecordId > 0)    onCut(m_lViewRecordId);
                    break;
                case R.id.item_menu_delete:
                    if(lRecordID >= 0)  onDelete(lRecordID);
                    else if(m_lViewRecordId > 0)    onDelete(m_lViewRecordId);
                    else                            onDelete();
                    break;
                case R.id.item_menu_edit:
                    if(lRecordID >= 0)  onEdit(lRecordID);
                    else if(m_lViewRecordId > 0)    onEdit(m_lViewRecordId);
                    else                            onEdit();
                    break;
                case R.id.item_menu_edit_note:
                    onEditNote(iPosition, lRecordID);
                    break;
                case R.id.item_menu_fontsize:
                    showFontSelection();
                    break;
                case R.id.item_menu_groupby:
                    if(m_spGroupBy != null) m_spGroupBy.performClick();
                    break;
                case R.id.item_menu_options:
                case R.id.options:
                    onOptions();
                    break;
                case R.id.item_menu_paste:
                    onPaste();
                    break;
                case R.id.item_menu_search:
                case R.id.search:
                    onShowSearch();
                    break;
                case R.id.item_menu_showprivate:
                    onShowPrivateConfirm();
                    break;
                case R.id.item_menu_sortby:
                    if(m_spSortBy != null) m_spSortBy.performClick();
                    break;

                default:
                    bHandled = false;
                    break;
            }
        }catch(Exception e) {
            Log.e("BaseActivity", "onMenuItem()", e);
        }
        // Runs after every menu item, even one that threw. The current context record becomes the
        // "last" one and is reset to -1, so a later press with no new selection falls back to
        // m_lViewRecordId.
        m_lLastContextRecordID = m_lContextRecordID;
        m_iLastContextRecordPosition = m_iContextRecordPosition;
        m_lContextRecordID = -1;
        m_iContextRecordPosition = -1;

        return bHandled;
    }

    /**
     * Initialize our category info array
     */
    protected void initializeCategoryInfoArray() { initializeCategoryInfoArray(isListView() || isExpandableListView(), true); }
    protected void initializeCategoryInfoArray(boolean bIncludeAll, boolean bIncludeNone) {
        if(App.DB != null) {
            m_hashCategoryInfo = App.DB.getCategoryListMap(getRecordType());
            m_cCategoryInfoArray = ClSqlDatabase.categoryInfoHashToList(m_hashCategoryInfo);

            // add an all categories item
            if(bIncludeAll) {
                // Both special items are inserted at index 0, so this branch ends with the
                // no-category item first, then all categories, then the regular ones.
                ClSqlDatabase.CategoryInfo cCategoryInfo = App.DB.getCategoryInfoBySpecialCode(90);
                if(cCategoryInfo != null) m_cCategoryInfoArray.add(0, cCategoryInfo);
            }

            // add a no category item
            if (bIncludeNone) {
                ClSqlDatabase.CategoryInfo cCategoryInfo = App.DB.getCategoryInfoBySpecialCode(100);
                if(cCategoryInfo != null) {
                    m_cCategoryInfoArray.add(0, cCategoryInfo);
                    // Only the no-category item is also placed in the map, under an empty key.
                    m_hashCategoryInfo.put("", cCategoryInfo);
                }
            }
        }else {
            // Without a database the special items are appended instead, giving all categories
            // before no category.
            m_cCategoryInfoArray = new ArrayList<>();
            m_hashCategoryInfo = new Hashtable<>();

            // add an all categories item
            if(bIncludeAll) {
                ClSqlDatabase.CategoryInfo cCategoryInfo = new ClSqlDatabase.CategoryInfo();
                cCategoryInfo.m_sName = getContext().getString(R.string.all_categories);
                cCategoryInfo.m_iSpecialCode = 90;
                m_cCategoryInfoArray.add(cCategoryInfo);
            }

            // add a no category item
            if(bIncludeNone) {
                ClSqlDatabase.CategoryInfo cCategoryInfo = new ClSqlDatabase.CategoryInfo();
                cCategoryInfo.m_sName = getContext().getString(R.string.no_categories);
                cCategoryInfo.m_iSpecialCode = 0;
                m_cCategoryInfoArray.add(cCategoryInfo);
                m_hashCategoryInfo.put("", cCategoryInfo);
            }
        }
    }

    /**
     * Sets the categories and rebuilds the category views
     */
    protected void updateCategory(String sCategories) {
        m_sCategories = sCategories;
        // With no category layout the string is only stored and no views are rebuilt.
        if(m_iCategoryLayoutID != 0) {
            LinearLayout categories = (LinearLayout) findViewById(m_iCategoryLayoutID);
            categories.removeAllViews();
            // Cleared before addCategories runs; the new list is still passed in through
            // sCategories.
            m_sCategories = null;
            addCategories(sCategories);
        }
    }

    protected void updateCategoryArray() {
        String  sCategories = CL_Tables.Categories.getNormalizedCategoryList(m_sCategories);
        boolean bBlank      = false;

        // we only use the variable to check if no categories are selected
        if(sCategories == null || sCategories.length() == 0 || sCategories.equals(";")) bBlank = true;

        if(m_cCategoryInfoArray != null) {
            int iSize = m_cCategoryInfoArray.size();
            for (int i = 0; i < iSize; i++) {
                ClSqlDatabase.CategoryInfo cCategoryInfo = m_cCategoryInfoArray.get(i);
                String sFind = ";" + cCategoryInfo.m_sName + ";";
                // A name matches only as a whole ";name;" entry. For ";Work;Home;", the item Home
                // is checked and Hom is not. The special-code-100 item is also checked when the
                // list holds ";-;".
                if (sCategories.indexOf(sFind) < 0 && (cCategoryInfo.m_iSpecialCode != 100 || sCategories.indexOf(";-;") < 0))
                    cCategoryInfo.m_bChecked = false;
                else cCategoryInfo.m_bChecked = true;
                // handle special setting of None if blank
                if(bBlank && cCategoryInfo.m_iSpecialCode == 100)
                    cCategoryInfo.m_bChecked = true;
            }
        }
    }

    protected void onPasswordVerified() {
        DejaLink.invalidatePrivacyPassword();
        DejaLink.m_bPrivatePasswordEntered = true;
        DejaLink.refreshPrivacyPassword(true);
        DejaLink.setPrivacyExplicitlySet(true);

        if(m_bShowPrivateDialog) {
            // show the private records the user asked for
            onShowPrivate();
            m_bShowPrivateDialog = false;
        }

        // A pending index below zero sends only the ID to the one-argument overload.
        if(m_iPrivateAction != 0) {
            if(     m_iPrivateAction == 1) { if(m_lPrivateID >= 0 && m_iPrivateIndex >=0) onView(m_iPrivateIndex, m_lPrivateID); else onView(m_lPrivateID); }
            else if(m_iPrivateAction == 2) { if(m_lPrivateID >= 0 && m_iPrivateIndex >=0) onEdit(m_iPrivateIndex, m_lPrivateID); else onEdit(m_lPrivateID); }
            else if(m_iPrivateAction == 3) { if(m_lPrivateID >= 0 && m_iPrivateIndex >=0) onCopy(m_iPrivateIndex, m_lPrivateID); else onCopy(m_lPrivateID); }
            // Cleared after dispatch so a later verification does not repeat the same view, edit
            // or copy.
            m_iPrivateAction = 0;
            m_lPrivateID = -1;
            m_iPrivateIndex = -1;
        }
    }
    protected void onPasswordFailed(String sPassword) {
        Toast.makeText(getContext(), R.string.invalid_password, Toast.LENGTH_LONG).show();
    }

    protected void verifyPrivate(boolean bPasswordVerified) {
        // Preferences are reread only when the password was just verified or no valid password is
        // held.
        if(bPasswordVerified || !DejaLink.isPrivacyPasswordValid(false)) {
            m_bMaskPrivate = App.getPrefLong("maskPrivate", 0) == 1;
            m_bHidePrivate = App.getPrefLong("hidePrivate", 0) == 1;
        }
        // An entered password that has not expired overrides both preferences and shows private
        // records.
        if(DejaLink.m_bPrivatePasswordEntered &&
                DejaLink.m_lPrivatePasswordExpirationTime > System.currentTimeMillis()) {
            m_bMaskPrivate = false;
            m_bHidePrivate = false;
        }
    }

    protected void onShowPrivateConfirm() {
        // if we are in a private mode then authenticate else just toggle private mode
        if(m_bMaskPrivate || m_bHidePrivate) {
            if(DejaLink.isPrivacyPasswordValid(true)) {
                DejaLink.setPrivacyExplicitlySet(true);
                onShowPrivate();
            }else {
                long lPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1L);
                // Makes onPasswordVerified call onShowPrivate once the password or code is
                // accepted.
                m_bShowPrivateDialog = true;
                // An unlock mode of 0 or 1 picks the dialog directly. Any other value, including
                // the unset default of -1, lets the user choose.
                if( lPrivacyUnlockMode == 0)
                    showDialog(5889002);
                else if( lPrivacyUnlockMode == 1)
                    showDialog(5889014);
                else {  // then let the user select whether we show the password or unlock code entry
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.use_password_or_code);
                    builder.setPositiveButton(R.string.prompt_password,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showDialog(5889002);
                                }
                            }
                    );
                    builder.setNegativeButton(R.string.unlock_code,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showDialog(5889014);
                                }
                            }
                    );
                    builder.show();
                }
            }
        }else onShowPrivate();
    }

    protected void onShowPrivate() {
        // The mask preference wins: when it is nonzero only the mask flag is toggled, and the hide
        // flag is left as it is.
        if(App.getPrefLong("maskPrivate", 0) != 0) {
            if(m_bMaskPrivate)  m_bMaskPrivate = false;
            else                m_bMaskPrivate = true;
        }else if(App.getPrefLong("hidePrivate", 0) != 0) {
            if(m_bHidePrivate)  m_bHidePrivate = false;
            else                m_bHidePrivate = true;
        }
        // Turning privacy back on drops the authentication. Turning it off starts the timer that
        // re-masks on timeout.
        if(m_bMaskPrivate || m_bHidePrivate) DejaLink.invalidatePrivacyPassword();  // the user has asked us to hide private information so clear our authentication flag
        else                                 schedulePrivateTimeoutCheck();
    }

    /** This schedules a timer to check if the app should mask private information */
    protected void schedulePrivateTimeoutCheck() {
        // Without a handler no timeout check is ever scheduled.
        if(m_handler == null) return;

        long lMillisecondsLeft = DejaLink.getPrivacyTimeoutMilliseconds();

        // A negative remainder means the timeout has already passed, so no timer is set. The extra
        // millisecond makes the recheck run just after the deadline rather than exactly on it.
        if(lMillisecondsLeft >= 0) {
            m_handler.postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        long lLeft = DejaLink.getPrivacyTimeoutMilliseconds();

                        // if the time has expired then return to our masked view
                        if(lLeft < 0) {
                            // onShowPrivate toggles the mode, so it is called only while private
                            // data is showing. Calling it while already masked would unmask.
                            if(!m_bHidePrivate && !m_bMaskPrivate) onShowPrivate();
                        }else schedulePrivateTimeoutCheck();
                    }catch(Exception e) {
                        Log.e("BaseActivity", "schedulePrivateTimeoutCheck()", e);
                    }
                }
            }, lMillisecondsLeft + 1);
        }
    }

    protected void initializeLinking(int iLayoutID, int iAddButtonID, boolean bViewMode) {
        m_iLinkingLayoutID      = iLayoutID;
        m_iLinkingAddButtonID   = iAddButtonID;
        m_bLinkingViewMode      = bViewMode;

        // A button ID of 0 leaves linking without an add button.
        if(m_iLinkingAddButtonID != 0) {
            Button buttonAdd = (Button) findViewById(m_iLinkingAddButtonID);
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onAddLink();
                }
            });
        }
    }

    /** This lets the user pick a contact to add to our linking table */
    protected void onAddLink() { onAddLink(null); }
    protected void onAddLink(AddLinkCallback callback) {
        Intent intent = new Intent(getContext(), ContactsListActivity.class);
        intent.putExtra("extraPickerMode", true);
        startActivityForResult(intent, 12002);

        // Stored after the picker starts. A null callback is allowed, as onAddLink() passes.
        m_AddLinkCallback = callback;
    }

    /** Look up the contact in our database */
    protected String getContactLinkNameFromDB(long lContactID, int iOrder) {
        String sLinkName = null;
        Cursor cur = App.DB.getContact(lContactID);
        if (cur != null) {
            if(cur.moveToFirst()) {
                // Null columns become empty strings and every field is trimmed, so the length
                // tests below ignore surrounding whitespace.
                String sLastName        = cur.getString(15);
                String sFirstName       = cur.getString(13);
                String sCompanyName     = cur.getString(19);
                String sEmail           = cur.getString(2);
                String sDefaultName     = cur.getString(77);

                if(sLastName    == null) sLastName      = "";
                if(sFirstName   == null) sFirstName     = "";
                if(sCompanyName == null) sCompanyName   = "";
                if(sEmail       == null) sEmail         = "";
                if(sDefaultName == null) sDefaultName   = "";

                sLastName       = sLastName.trim();
                sFirstName      = sFirstName.trim();
                sCompanyName    = sCompanyName.trim();
                sEmail          = sEmail.trim();
                sDefaultName    = sDefaultName.trim();

                // For last name B and first name A, order 1 gives "B, A" and order 4 gives "A B".
                // Order 5 puts the company in place of the first name when there is one. Any other
                // order leaves the name null.
                switch(iOrder) {
                    case 1: // last, first
                        sLinkName = sLastName;
                        if(sFirstName.length() > 0) {
                            if(sLinkName.length() > 0)
                                sLinkName += ", ";
                            sLinkName += sFirstName;
                        }
                        break;
                    case 4: // first last
                        sLinkName = sFirstName;
                        if(sLastName.length() > 0) {
                            if(sLinkName.length() > 0)
                                sLinkName += " ";
                            sLinkName += sLastName;
                        }
                        break;
                    case 5: // company or first name, then last name
                        if(sCompanyName.length() == 0)  sLinkName = sFirstName;
                        else                            sLinkName = sCompanyName;

                        if(sLastName.length() > 0) {
                            if(sLinkName.length() > 0)
                                sLinkName += " ";
                            sLinkName += sLastName;
                        }
                        break;
                    case 7: // link by email
                        sLinkName = sEmail;
                        break;
                }
                // An empty result from any order falls back to the default name.
                if(sLinkName == null || sLinkName.length() == 0) sLinkName = sDefaultName;
            }
            // Closed whether or not a row was found.
            cur.close();
        }
        return sLinkName;
    }

    protected void addLink(long lContactID, String sName) {
        LinearLayout linking = (LinearLayout) findViewById(m_iLinkingLayoutID);
        // Without a stored preference the order defaults to 1, last name first.
        int iOrder = (int)App.getPrefLong("contactSortOrder", 1L);

        if(linking != null) {
            String sLinkName = sName;
            // The database lookup happens only when no name is passed and the ID is nonzero.
            if((sName == null || sName.length() == 0) && lContactID != 0) sLinkName = getContactLinkNameFromDB(lContactID, iOrder);

            // If the name is still empty, no row is added.
            if(sLinkName != null && sLinkName.length() != 0) {
                if (m_bLinkingViewMode) View.inflate(getContext(), R.layout.linking_info_view, linking);
                else                    View.inflate(getContext(), R.layout.linking_info_edit, linking);
                // Inflating into the layout appends the row, so the new row is always the last
                // child.
                View viewLink = linking.getChildAt(linking.getChildCount() - 1);

                if (!m_bLinkingViewMode) {
                    EditText editTextContact = (EditText) viewLink.findViewById(R.id.EditTextContact);
                    ImageView imageViewDelete = (ImageView) viewLink.findViewById(R.id.ImageViewDelete);

                    editTextContact.setText(sLinkName);
                    editTextContact.setEnabled(false);
                    // The contact ID is kept on the row so the rows can later be matched to
                    // contacts.
                    viewLink.setTag(lContactID);

                    // A final copy is needed for the anonymous listener.
                    final long lContactIDClick = lContactID;
                    imageViewDelete.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            removeLink(lContactIDClick);
                        }
                    });
                } else {
                    // sanity check the contact ID
                    if (lContactID != 0 && App.DB != null && !App.DB.isContact(lContactID)) {
                        long[] aContacts = App.DB.findContact(sName, null, null);
                        if (aContacts != null && aContacts.length > 0) {
                            lContactID = aContacts[0];
                            Log.d("BaseActivity", "addLink() Contact ID is invalid, found id by name");
                        }else {
                            Log.d("BaseActivity", "addLink() Contact ID is invalid, unable to find record by name");
                            lContactID = 0;
                        }
                    }
                    if (lContactID != 0 && App.DB != null) {
                        // For the supported orders the displayed name is rebuilt from the
                        // database, replacing the passed name.
                        if (iOrder == 1 || iOrder == 4 || iOrder == 5 || iOrder == 7) sLinkName = getContactLinkNameFromDB(lContactID, iOrder);
                    }

                    TextView viewContact = (TextView) viewLink.findViewById(R.id.TextViewContact);
                    if (sLinkName != null && sLinkName.length() > 0) viewContact.setText(sLinkName);
                    else                                             viewContact.setText(sName);
                    viewContact.setTag(lContactID);
                    viewLink.setTag(lContactID);

                    changeAppearance((LinearLayout) viewLink);
                    viewContact.setTextAppearance(getContext(), getViewStyleMedium());
                    updateFont(viewContact);
                    // A row with ID 0 shows the name but cannot be clicked.
                    if(lContactID != 0) {
                        // clicking the contact name opens the contact
                        Utility.makeClickableView(viewContact, getContext(), m_iThemeID, new View.OnClickListener() {
                            public void onClick(View v) {
                                // Read from the clicked view's tag, set above, rather than the
                                // local variable, which may have been replaced.
                                Long lContactID = (Long) v.getTag();
                                onViewContact(lContactID);
                            }
                        });
                    }
                }
            }
        }
    }
}
