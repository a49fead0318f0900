package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.util.ArrayList;

/**
 * Base for record screens: keeps the link and category rows of the current layout in step with
 * their ';' lists, gates viewing and editing of private items behind the privacy password, and
 * drives the shared progress dialogs.
 */
public abstract class BaseActivity extends ComponentActivity 
    implements LocationListener, TitleBarHelper.TitleBar
{
	protected boolean m_bContextMenuVisible;
    protected boolean m_bHidePrivate;
    protected boolean m_bMaskPrivate;

	protected long m_lPrivateID;
    protected int m_iPrivateIndex;

    protected String m_sCategories;
    
	//1- View, 2- Edit
	protected int m_iPrivateAction;
	
    //Categories
    protected int m_iCategoryLayoutID;
    protected int m_iCategoryAddButtonID;
    protected boolean m_bCategoryViewMode;
    
    //Linking
    protected int m_iLinkingLayoutID;
    
	//Display Size ID
    protected int m_iDisplaySizeID;
    protected int m_iDisplaySizeMiscFlag;
    
    /**
     * Invoked when the user cancels a generic progress dialog that was shown with a callback.
     */
    public interface ProgressCancelCallback {
        public void onCancel();
    }

	protected Activity m_cTabletActivity;
	
	protected ProgressDialog m_dlgGenericProgress;
	protected ClxProgressDialog m_dlgGenericProgressBar;
    protected ProgressCancelCallback m_cProgressBarCancelListener;
	protected boolean m_bGenericProgressIndeterminate;
	protected int m_iGroupPos;
	
	protected GenericOptionList m_cGenericSelectionDlg;

    /**
     * Notified after a contact is picked for linking, whether or not it was already linked.
     */
    public interface AddLinkCallback {
        public void onAddLink(long lID, String sItemName);
    }
    protected AddLinkCallback m_AddLinkCallback;
    
	protected void addLinks(String sIds, String sNames) {
        LinearLayout layoutLinks = (LinearLayout)this.findViewById(m_iLinkingLayoutID);

        if(layoutLinks != null) {
            ArrayList<ClSqlDatabase.LinkingEntry> linkingEntries = ClSqlDatabase.LinkingInfo.getLinkingInfo(sNames, sIds);
            
            // Old link rows are dropped before the parsed entries are added back in order.
            layoutLinks.removeAllViews();
            
            for(ClSqlDatabase.LinkingEntry cEntry : linkingEntries) {
                addLink(cEntry.ID, cEntry.Name);
            }
        }	    
	}
	protected void removeLink(long lID) {
        LinearLayout layoutLinks = (LinearLayout)this.findViewById(m_iLinkingLayoutID);
        int iCount = 0;

        if(layoutLinks != null) {
            iCount = layoutLinks.getChildCount();
            for(int i=0; i<iCount; i++)
            {
                // Every child of the link layout must carry its Long id as its tag; this unboxes
                // it.
                long lLinkingID = (Long)layoutLinks.getChildAt(i).getTag();
                
                if(lID == lLinkingID) {
                    // Only the first matching link is removed. Stopping here also avoids reading
                    // on with indices that shifted after the removal.
                    layoutLinks.removeViewAt(i);
                    break;
                }
            }
        }       
	}
	protected String getLinkIds() {
	    String sReturn = null;
        LinearLayout layoutLinks = (LinearLayout)this.findViewById(m_iLinkingLayoutID);
        int iCount = 0;
	    
        if(layoutLinks != null) {
            iCount = layoutLinks.getChildCount();

            // With no layout or no links the result stays null; otherwise it starts empty, so
            // callers can tell "no links" from an empty list.
            if(iCount > 0)
                sReturn = "";
            
            for(int i=0; i<iCount; i++)
            {
                long lLinkingID = (Long)layoutLinks.getChildAt(i).getTag();
                
                // The separator goes only between entries: ids 5 and 9 give "5;9" before
                // normalizing.
                if(sReturn.length() > 0)
                    sReturn += ";";
                sReturn += lLinkingID;
            }
        }
        
        if(sReturn != null)
            sReturn = CL_Tables.normalizeList(sReturn);
        
        return sReturn;
	}
    protected String getLinkNames() {
        String sReturn = null;
        LinearLayout layoutLinks = (LinearLayout)this.findViewById(m_iLinkingLayoutID);
        int iCount = 0;
        
        if(layoutLinks != null) {
            iCount = layoutLinks.getChildCount();

            if(iCount > 0)
                sReturn = "";
            
            for(int i=0; i<iCount; i++)
            {
                // Children without a contact field are skipped, so this list can hold fewer
                // entries than getLinkIds.
                EditText editName = (EditText)layoutLinks.getChildAt(i).findViewById(R.id.EditTextContact);
                
                if(editName != null) {
                    String sName = editName.getText().toString();
                
                    if(sReturn.length() > 0)
                        sReturn += ";";
                    sReturn += sName;
                }
            }
        }
        
        if(sReturn != null)
            sReturn = CL_Tables.normalizeList(sReturn);
        
        return sReturn;
    }
	protected boolean isLink(long lID) {
        LinearLayout layoutLinks = (LinearLayout)this.findViewById(m_iLinkingLayoutID);
        boolean bReturn = false;
        int iCount = 0;
	    
        if(layoutLinks != null) {
            iCount = layoutLinks.getChildCount();
            for(int i=0; i<iCount; i++)
            {
                long lLinkingID = (Long)layoutLinks.getChildAt(i).getTag();
                
                if(lID == lLinkingID) {
                    bReturn = true;
                    break;
                }
            }
        }
        
        return bReturn;
	}
    protected void initializeCategories(int iLayoutID, int iCategoryAddButtonID, boolean bCategoryViewMode) {
        m_iCategoryLayoutID = iLayoutID;
        m_iCategoryAddButtonID = iCategoryAddButtonID;
        m_bCategoryViewMode = bCategoryViewMode;
        
        if(iCategoryAddButtonID != 0) {
            // Add Category button should launch the category selection dialog
            final Button setCategoryBtn = (Button)this.findViewById(iCategoryAddButtonID);
            setCategoryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BaseActivity", "User clicked Set Categories button");
                    onAddCategory();
                }
            });
        }
    }
    protected void onAddCategory() {
        Intent i = new Intent(this.getContext(), CategoryListActivity.class);
        i.putExtra("extraPickerMode", true);
        i.putExtra("extraRecordType", getRecordType());
        // Request code 12004 comes back through onActivityResult, which passes the picked name to
        // onCategoryAdd.
        startActivityForResult(i, 12004);
    }
	protected void addCategory(final String sName) { 
	    int iColor = 0;
	    int iBorderColor = 0;
	    
	    // Null, empty, "*" and "-" are never shown as categories.
	    if(sName == null || sName.length() == 0 || sName.equalsIgnoreCase("*") || sName.equalsIgnoreCase("-"))
	        return;
	    
        LinearLayout layoutCategories = (LinearLayout)this.findViewById(m_iCategoryLayoutID);
        try {
            Log.d("BaseActivity", "addCategory(" + sName + ")");
            
            //Only add if not already present
            String sCategories = CL_Tables.Categories.getNormalizedCategoryList(m_sCategories);
            // The test looks for ";NAME;" in upper case, so a name counts as present only as a
            // whole entry between separators, and a case-only difference is treated as a
            // duplicate. A null list always accepts the name.
            if(sCategories == null || sCategories.toUpperCase().indexOf(";" + sName.toUpperCase() + ";") < 0) {
                if(m_sCategories == null)
                    m_sCategories = sName;
                else
                    m_sCategories += ";" + sName;
    
                if(layoutCategories != null) {
                    if(m_bCategoryViewMode)
                        View.inflate(this.getContext(), R.layout.category_info_view, layoutCategories);
                    else
                        View.inflate(this.getContext(), R.layout.category_info_edit, layoutCategories);
                    
                    // View.inflate appends to the end of the layout, so the last child is always
                    // the row just inflated.
                    View viewCategoryInfo = layoutCategories.getChildAt(layoutCategories.getChildCount()-1);
                    LinearLayout layoutColors = (LinearLayout)viewCategoryInfo.findViewById(R.id.LinearLayoutColor);
                    
                    //Use a smaller color box for this display size
					if(m_iDisplaySizeID == 3) {
						DisplayMetrics metrics = App.getDisplayMetrics(this.getContext());
						layoutColors.getLayoutParams().height = (int)(12f * metrics.density);
						layoutColors.getLayoutParams().width = (int)(12f * metrics.density);
					}
					
					iColor = getCategoryColor(sName);
			        iBorderColor = CL_Tables.Categories.borderColor(iColor);
			        Utility.createCategoryBox(this.getContext(), layoutColors, iColor, iBorderColor);                    
        
		            if(m_bCategoryViewMode) {
		                TextView textCategory = (TextView)viewCategoryInfo.findViewById(R.id.TextViewCategory);
		                            
		                textCategory.setText(sName);
		                textCategory.setTag(sName);
		                // The row tag holds the category name; removeCategory and isCategory find
		                // rows by this tag, not by the text shown.
		                viewCategoryInfo.setTag(sName);
		                            
                        changeAppearance((LinearLayout)viewCategoryInfo);
		            } else {
                        TextView textCategory = (TextView)viewCategoryInfo.findViewById(R.id.TextViewCategory);
                        ImageView imageDelete = (ImageView)viewCategoryInfo.findViewById(R.id.ImageViewDelete);
                    
                        textCategory.setText(sName);
                        textCategory.setEnabled(false);      
                        viewCategoryInfo.setTag(sName);
                        
                        imageDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener keeps the name it was created with, so deleting
                                // removes the first row whose tag matches it, ignoring case.
                                removeCategory(sName);
                            }
                        });
		            }
                    
                    //Apply the fonts to the new category view
                    updateAllFonts((ViewGroup)viewCategoryInfo);
                }
            }
		} catch (Exception e) {
			Log.e("BaseActivity", "addCategory()", e);
		}
	}
	
    protected void changeAppearance(ViewGroup cViewGroup) {
        changeAppearance(cViewGroup, null);
    }
    protected void changeAppearance(ViewGroup cViewGroup, int[] aIDs) {
        Utility.changeAppearance(
        		this.getContext(),
        		cViewGroup,
        		getViewStyle(),
        		getViewStyleBold(),
        		aIDs,
        		getViewStyleLarge(),
        		getViewStyleSmall(),
        		getViewStyleLargeBold(),
        		getViewStyleSmallBold(),
        		getViewStyleVerySmall(),
        		getViewStyleVerySmallBold(),
        		getViewStyleMedium(),
        		getViewStyleMediumBold());
    }
	
	protected void addCategories(String sNames) {
        LinearLayout layoutCategories = (LinearLayout)this.findViewById(m_iCategoryLayoutID);
        
        if(layoutCategories != null) {
        	if(sNames != null) {
        		sNames = sNames.trim();
        	}
        	
			String[] aCategories = Utility.splitString(sNames, ";");
			// Existing rows are cleared before the list is rebuilt, so a null or blank list leaves
			// the layout empty.
			layoutCategories.removeAllViews();
			int iCount = (aCategories != null ? aCategories.length : 0);
			for(int i=0; i<iCount; i++) {
			    addCategory(aCategories[i]);
			}
        }
        
        updateAddCategoryButton();

        return;
	}
	protected void removeCategory(String sName) {
        LinearLayout layoutCategories = (LinearLayout)this.findViewById(m_iCategoryLayoutID);
        int iCount = 0;
	    
        if(layoutCategories != null) {
            iCount = layoutCategories.getChildCount();
            for(int i=0; i<iCount; i++)
            {
                String sCategory = (String)layoutCategories.getChildAt(i).getTag();
                
                if(sName.equalsIgnoreCase(sCategory)) {
                    layoutCategories.removeViewAt(i);
                    break;
                }
            }
            
            // The stored list is rebuilt from the remaining rows so that a removed name can be
            // added again.
            m_sCategories = getCategoryNames();
        }
        updateAddCategoryButton();
	}
	protected String getCategoryNames() {
        String sReturn = null;
        LinearLayout layoutCategories = (LinearLayout)this.findViewById(m_iCategoryLayoutID);
        int iCount = 0;
        
        if(layoutCategories != null) {
            iCount = layoutCategories.getChildCount();

            if(iCount > 0)
                sReturn = ";";
            
            for(int i=0; i<iCount; i++)
            {
                TextView textCategory = (TextView)layoutCategories.getChildAt(i).findViewById(R.id.TextViewCategory);
                
                if(textCategory != null) {
                    String sCategory = textCategory.getText().toString();
                
                    if(sReturn.length() > 0)
                        sReturn += ";";
                    sReturn += sCategory;
                }
            }
            
            if(iCount > 0)
                sReturn += ";";
        }
        	    
        return sReturn;
	}
	protected boolean isCategory(String sName) {
        LinearLayout layoutCategories = (LinearLayout)this.findViewById(m_iCategoryLayoutID);
        boolean bReturn = false;
        int iCount = 0;
	    
        if(layoutCategories != null) {
            iCount = layoutCategories.getChildCount();
            for(int i=0; i<iCount; i++)
            {
                String sCategory = (String)layoutCategories.getChildAt(i).getTag();
                
                if(sCategory.equalsIgnoreCase(sName)) {
                    bReturn = true;
                    break;
                }
            }
        }
        
        return bReturn;
	}
	
	protected void onViewContact(long lContactID) {
	    Intent intent = new Intent(this.getContext(), ContactViewActivity.class);

	    intent.setAction(Intent.ACTION_VIEW);
	    intent.setData(Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lContactID)));
	    
   		startActivity(intent);
	}
	
    protected void onListItemClick(ListView list, View view, int position, long id) {
        try {
            // Clicks are ignored while a context menu or any tracked dialog is open. A plain list
            // click resets the group position to -1.
            if(m_bContextMenuVisible == false && isDialogOpen() == false) {
                m_iGroupPos = -1;
                if(isMultiSelectMode())
                    onListItemSelect(position,id);
                else
                    onView(position, id);
            }
        } catch (Exception e) {
            Log.e("BaseActivity", "onListItemClick()", e);
        }
    }
    protected boolean isDialogOpen() {
        boolean bDialogOpen = false;
        
        if(m_dlgGenericProgress != null && m_dlgGenericProgress.isShowing())
            bDialogOpen = true;
        else if(m_dlgGenericProgressBar != null && m_dlgGenericProgressBar.isShowing())
            bDialogOpen = true;
        else if(m_cGenericSelectionDlg != null && m_cGenericSelectionDlg.isShowing())
            bDialogOpen = true;
        else if(m_bContextMenuVisible)
            bDialogOpen = true;
        
        return bDialogOpen;
    }
	// -----------------------------------------------------
	// Begin Privacy Password handling
	// -----------------------------------------------------	
    protected boolean onView(int iIndex, long lID) {
        boolean bPrivacyPasswordOK = true;
        
    	// The view is blocked only when the item is private, the password is not currently valid,
    	// and private items are hidden or masked. The action, id and index are kept so the request
    	// can be resumed after the prompt.
    	if(isPrivate(iIndex, lID) && DejaLink.isPrivacyPasswordValid(true) == false) {
		    if(m_bHidePrivate || m_bMaskPrivate) {
		    	m_iPrivateAction = 1;
			    m_lPrivateID = lID;
                m_iPrivateIndex = iIndex;
			    
			    //Prompt for password
			    long lPrivacyUnlockMode = App.getPrefLong(this.getContext(), "privacyUnlockMode", -1L);
			    // Unlock mode 0 and 1 pick different prompts. Any other value, including the
			    // default -1, shows nothing but still blocks the view.
			    if(lPrivacyUnlockMode == 0L) {
		    		showDialog(5889002);
			    } else if(lPrivacyUnlockMode == 1L) {
			    	showDialog(5889014);
			    }
			    bPrivacyPasswordOK = false;
			}
        }
    	
        return bPrivacyPasswordOK;
    }
    protected boolean onEdit(int iIndex, long lID) {
        return onEdit(iIndex, lID, null);
    }
    protected boolean onEdit(int iIndex, long lID, Bundle bundleExtras) {
        boolean bPrivacyPasswordOK = true;
        
        // A negative index skips the privacy check, so the edit is always allowed.
        if(iIndex >= 0 && isPrivate(iIndex, lID) && DejaLink.isPrivacyPasswordValid(true) == false) {
		    if(m_bHidePrivate || m_bMaskPrivate) {
		    	// Action 2 marks an edit. It is stored with the id and index for use after the
		    	// password prompt.
		    	m_iPrivateAction = 2;
			    m_lPrivateID = lID;
                m_iPrivateIndex = iIndex;
				    
			    //Prompt for password
			    long lPrivacyUnlockMode = App.getPrefLong(this.getContext(), "privacyUnlockMode", -1L);
			    if(lPrivacyUnlockMode == 0L) {
		    		showDialog(5889002);
			    } else if(lPrivacyUnlockMode == 1L) {
			    	showDialog(5889014);
			    }
			    bPrivacyPasswordOK = false;
			}
        }
    	    	
        return bPrivacyPasswordOK;
    }
    protected boolean onView(long lID) {
        boolean bPrivacyPasswordOK = true;
        
    	if(isPrivate(lID) && DejaLink.isPrivacyPasswordValid(true) == false) {
		    if(m_bHidePrivate || m_bMaskPrivate) {
		    	m_iPrivateAction = 1;
			    m_lPrivateID = lID;
                // Index -1 marks a request made by id alone.
                m_iPrivateIndex = -1;
			    
			    //Prompt for password
			    long lPrivacyUnlockMode = App.getPrefLong(this.getContext(), "privacyUnlockMode", -1L);
			    if(lPrivacyUnlockMode == 0L) {
		    		showDialog(5889002);
			    } else if(lPrivacyUnlockMode == 1L) {
			    	showDialog(5889014);
			    }
			    bPrivacyPasswordOK = false;
			}
        }
    	
        return bPrivacyPasswordOK;
    }    
    /**
     * Expandable lists check privacy by id; flat lists check it by position.
     */
    protected boolean isPrivate(int iIndex, long lID) { return (isExpandableListView() ? isPrivate(lID) : isPrivate(iIndex)); }
	// -----------------------------------------------------
	// End Privacy Password handling
	// -----------------------------------------------------

    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
        Log.d("BaseActivity", "onActivityResult("+iRequestCode+")");
        super.onActivityResult(iRequestCode, iResultCode, data);
        // In tablet mode, results that the tablet activity claims are passed on to it and not
        // handled here as well.
        if(isTabletMode() && m_cTabletActivity != null && isTabletActivityResult(iRequestCode)) { 
            //Route the result to the tablet activity
            if(m_cTabletActivity instanceof BaseActivity) {
                ((BaseActivity)m_cTabletActivity).onActivityResult(iRequestCode, iResultCode, data);
            }
        } else if(iRequestCode == 12002) {
            if(iResultCode == RESULT_OK) {
                // A missing contact id reads as 0. The link is added only once, but the callback
                // fires even when the contact was already linked.
                long lContactID = data.getLongExtra("extraContactID", 0L);
                String sContactName = data.getStringExtra("extraContactName");
                
                if(isLink(lContactID) == false) {
                    addLink(lContactID, sContactName);
                }

                if(m_AddLinkCallback != null) {
                    m_AddLinkCallback.onAddLink(lContactID, sContactName);
                }
            }
        } else if(iRequestCode == 12004) {
            if(iResultCode == RESULT_OK) {
                onCategoryAdd(data.getStringExtra("extraCategoryName"));
            }
        } else if(iRequestCode == 12007) {
            // These handlers are called whatever the result code, so they also receive cancelled
            // results.
            onAlarmSoundReceived(data);
        } else if(iRequestCode == 12008) {
            onGetCameraPictureResult(data);
        } else if(iRequestCode == 12009) {
            onGetGalleryPictureResult(data);
        } else if(iRequestCode == 12010) {
            onGetFilePickerResult(data);
        }
        
        return;
    }
    
    protected void onCategoryAdd(String sCategories) {
        try {
            if(isCategory(sCategories) == false)
                addCategory(sCategories);
            
            updateAddCategoryButton(); 
        } catch (Exception e) {
            Log.e("BaseActivity", "onCategoryAdd()", e);
        }
    }    
    protected void showGenericProgress(String sText, int iProgressMax) {
        showGenericProgress(sText, iProgressMax, null);
    }
    protected void showGenericProgress(final String sText, final int iProgressMax, final ProgressCancelCallback sCancelCallback) {
        try {
            // A negative maximum selects the indeterminate dialog (5889003); zero or more selects
            // the bar dialog (5889010).
            if(iProgressMax >= 0)
                m_bGenericProgressIndeterminate = false;
            else
                m_bGenericProgressIndeterminate = true;
            
            if(m_bGenericProgressIndeterminate)
                showDialog(5889003);
            else
                showDialog(5889010);
            
            // Both dialog fields are checked, since either one may be set when the dialog is
            // shown.
            if(m_dlgGenericProgress != null) {
                m_dlgGenericProgress.setMessage(sText);
                updateGenericProgress(sText, iProgressMax);
                
                if(sCancelCallback != null) {
                    // Cancelling is enabled only when a callback is given; otherwise the dialog
                    // keeps its default cancel behaviour.
                    m_dlgGenericProgress.setCancelable(true);
                    m_dlgGenericProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            sCancelCallback.onCancel();
                        }
                    });
                }
            }
            if(m_dlgGenericProgressBar != null) {
                m_dlgGenericProgressBar.setProgress(sText);
                
                if(sCancelCallback != null) {
                    // For the bar dialog, button type 2 together with the stored listener is how
                    // cancelling is offered.
                    m_dlgGenericProgressBar.setButtonType(2);
                    m_cProgressBarCancelListener = sCancelCallback;
                }
                
                updateGenericProgress(sText, iProgressMax);
            }
            
        } catch (Exception e) {
            Log.e("BaseActivity", "showGenericProgress()", e);
        }
    }
    protected void updateGenericProgressComplete() {
        if(m_dlgGenericProgressBar != null) {
            // If the bar shows a button, it switches to button type 1 and stays open for the user
            // to close; without a button it is dismissed at once.
            if(m_dlgGenericProgressBar.getButtonType() != 0) {
                m_dlgGenericProgressBar.setButtonType(1);
            } else {
                dismissGenericProgress();
            }
        }
    }
    protected void updateGenericProgress(String sText, int pos){
        if(m_dlgGenericProgress != null)
            m_dlgGenericProgress.setMessage(sText);
        if(m_dlgGenericProgressBar != null)
            m_dlgGenericProgressBar.setProgress(sText, pos);
            
    }
    protected void dismissGenericProgress(){
        try{
            if(m_dlgGenericProgress != null)
                m_dlgGenericProgress.dismiss();
            if(m_dlgGenericProgressBar != null){
                m_dlgGenericProgressBar.dismiss();
                // Removing the dialog makes the next showDialog build a new bar instead of reusing
                // the old one.
                removeDialog(5889010);
            }
        }catch(Exception e)
        {
            Log.e("BaseActivity", "dismissGenericProgress()", e);
        }
    }
    protected void onChangeDisplaySize(int iDisplaySizeID) {
        m_iDisplaySizeID = iDisplaySizeID;
        // The misc flag is saved along with the new size.
        DejaLink.saveDisplaySize(this, m_iDisplaySizeID, m_iDisplaySizeMiscFlag);
    }
    
    /**
     * The shorter overloads default the minimum records and the increment to 0, the sync object to
     * null, and the last argument to 0.
     */
    protected void startBuildInternalTable(long lStartTime, long lEndTime) {
        startBuildInternalTable(lStartTime, lEndTime, 0,0L, null);
    }
    protected void startBuildInternalTable(long lStartTime, long lEndTime, Object objSyncMs) {
        startBuildInternalTable(lStartTime, lEndTime, 0,0L, objSyncMs);
    }    
    protected void startBuildInternalTable(long lStartTime, long lEndTime, int iMinimumRecords, long lIncrementAmount) {
        startBuildInternalTable(lStartTime, lEndTime, iMinimumRecords,lIncrementAmount, null);
    }
    protected void startBuildInternalTable(long lStartTime, long lEndTime, int iMinimumRecords, long lIncrementAmount, Object objSyncMs) {
        startBuildInternalTable(lStartTime, lEndTime, iMinimumRecords,lIncrementAmount, objSyncMs, 0L);
    }
    
}
