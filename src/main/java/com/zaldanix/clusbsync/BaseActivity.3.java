package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.LocationListener;
import android.view.View;

import androidx.activity.ComponentActivity;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

abstract public class BaseActivity extends ComponentActivity implements LocationListener, TitleBarHelper.TitleBar
{
	protected int m_iThemeID = 0;
	
	protected Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo = null; // A hashtable of the categories
	protected ArrayList<ClSqlDatabase.CategoryInfo> m_cCategoryInfoArray = null; 	   // An array of ClSqlDatabase.CategoryInfo objects
	
	protected int m_iCategoryClickedPosition = 0;
	protected ArrayList<GenericOptionList.GenericOption> m_arrayAlternateContextItems = null;

    protected boolean m_bContextMenuVisible = false;
    protected long m_lContextRecordID;
    protected int m_iContextRecordPosition;

    protected ProgressCancelCallback m_cProgressBarCancelListener;
    protected boolean m_bGenericProgressIndeterminate;
    protected ProgressDialog m_dlgGenericProgress;
    protected ClxProgressDialog m_dlgGenericProgressBar;
    protected GenericOptionList m_cGenericSelectionDlg;
    protected boolean m_bGenericSelectionAllowMultiple;
    protected SelectionDlgCallback m_cCallbackSelectionDlg;
    protected Object[] m_oSelectionDlgOptions;
    protected DatePickerDialogCallback m_cDatePickerCallback;
    protected long m_lDatePickerDefaultDate;
    protected long m_lDateTimePickerDefaultDate;
    protected String m_sGenericUrlMessage1;
    protected String m_sGenericUrlMessage2;
    protected String m_sGenericUrlURL;
    protected String m_sGenericUrlTitle;
    protected String m_sButtonText1;
    protected String m_sButtonText2;
    protected View.OnClickListener m_cButtonListener1;
    protected View.OnClickListener m_cButtonListener2;
    protected UnlockDialog m_cUnlockDialog;
    protected UnlockDialog m_cUnlockPrivateDialog;
    protected PasswordDialog m_cPasswordUnlockDialog;
    protected String m_sTextInputTitle;
    protected String m_sTextInputMessage;
    protected String m_sTextInputInput;
    protected String m_sTextInputOther;
    protected TextInputDialog.OnTextInputListener m_listenerTextInput;
    protected boolean m_bLaunchTTSOnLaunch;
	
    @Override
	protected Dialog onCreateDialog(int iID) 
	{
		Dialog dialog = super.onCreateDialog(iID);
		if (dialog == null)
		{
			switch (iID)
		    {
			    case 5889005: // Date picker
				{
					final Calendar calDate = Calendar.getInstance();
					if (m_lDatePickerDefaultDate != 0)
						calDate.setTimeInMillis(m_lDatePickerDefaultDate);
	
					dialog = new ClxDatePickerDialog(getContext(), getDialogTheme());
					((ClxDatePickerDialog)dialog).setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() 
					{
						public void onDateSelected(int year, int month, int day) 
						{
							Calendar calDate = Calendar.getInstance();
							calDate.set(Calendar.YEAR, year);
							calDate.set(Calendar.MONTH, month);
							calDate.set(Calendar.DAY_OF_MONTH, day);						
							if (m_cDatePickerCallback != null)
								m_cDatePickerCallback.onResult(calDate.getTimeInMillis());
						}
					});
					((ClxDatePickerDialog)dialog).initialize(calDate.get(Calendar.YEAR), 
                            calDate.get(Calendar.MONTH), 
                            calDate.get(Calendar.DATE));
				    break;
				}
			    case 5889006: // Date picker that only logs the selection
                {
                    dialog = new ClxDatePickerDialog(getContext(), getDialogTheme());
                    ((ClxDatePickerDialog)dialog).setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() 
                    {
                        public void onDateSelected(int year, int month, int day) 
                        {
                        	Log.d("BaseActivity", "onDateSelected(" + year + ", " + month + ", " + day + ")");
                        }
                    });
                    break;
                }
			    case 5889007: // Date/time picker that only logs the selection
                {
			    	dialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
			    	((ClxDateTimePickerDialog)dialog).setTimeInterval((int)App.getPrefLong("timePickerInterval", 5L));
			    	((ClxDateTimePickerDialog)dialog).setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener()
					{
						@Override
						public void onDateTimeSelected(long time, long duration, boolean isAllDay)
						{
							Log.d("BaseActivity", "onDateTimeSelected(" + time + ", " + duration + ", " + isAllDay + ")");
						}
					});
                    break;
                }
                case 5889022: // Date/time picker
                {
                    final Calendar calDate = Calendar.getInstance();
                    if (m_lDateTimePickerDefaultDate != 0)
                        calDate.setTimeInMillis(m_lDateTimePickerDefaultDate);

                    dialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
                    ((ClxDateTimePickerDialog)dialog).setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener()
                    {
                        @Override
                        public void onDateTimeSelected(long time, long duration, boolean isAllDay)
                        {
                            if (m_cDatePickerCallback != null)
                                m_cDatePickerCallback.onResult(time);
                        }
                    });
                    ((ClxDateTimePickerDialog)dialog).initialize(calDate.getTimeInMillis(), 0L, false);
                    break;
                }
				case 5889002: // Private records password
					dialog = new PasswordDialog(getContext(), false);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface d)
						{
							if (d == null)
								return;
							
							PasswordDialog dialog = (PasswordDialog)d;
							String sUserPassword = dialog.m_sPassword;
							if (dialog.m_bCanceled == false)
							{
								if (sUserPassword == null)
									sUserPassword = "";
							
								// Compare the user's password with the one we have saved
								String sPassword = App.getPrefStr("privatePassword", "");
								if (sPassword == null)
									sPassword = "";
						
								if (sUserPassword.equals(sPassword))
								{
									onPasswordVerified();
									App.setPrefLong(getContext(), "privacyUnlockMode", 0L);
								}
								else
								{
									onPasswordFailed(sUserPassword);
								}
							}
							else
								onPasswordCanceled();
						}
					});
					break;
				case 5889016: // Invalid database
					dialog = new InvalidDBDialog(getContext());
					break; 
				case 5889014: // Private records unlock pattern
                {
                    UnlockDialog dialogUnlock = new UnlockDialog(getContext());
                    dialog = dialogUnlock;
                    m_cUnlockPrivateDialog = dialogUnlock;
                    dialogUnlock.setUnlockTitle(getContext().getString(R.string.unlock_private_records));
                    dialogUnlock.setTextLine1(null);
                    dialogUnlock.setVerifyTwice(false);
                    dialogUnlock.setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener()
                    {
                        public boolean onVerify(UnlockControl.Point[] points)
                        {
                            boolean bUnlockSuccessful = false;
                            String sUserPassword = UnlockPointsToString(points);
                            
                            // Compare the user's password with the one we have saved
                            String sPassword = App.getPrefStr("privatePassword", "");
                            if (sPassword == null)
                                sPassword = "";
                    
                            if (sPassword.equals(sUserPassword))
                            {
                                bUnlockSuccessful = true;
                                onPasswordVerified();
                                App.setPrefLong(getContext(), "privacyUnlockMode", 1L);
                            }
                            else
                                onPasswordFailed(sUserPassword);
                            return bUnlockSuccessful;
                        }
                        
                        public void onCancel()
                        {
                            onPasswordCanceled();
                        }
                    });
                    break;
                }
				case 5889011: // Encrypted database password
				{
					m_cPasswordUnlockDialog = new PasswordDialog(getContext(), false);
					dialog = m_cPasswordUnlockDialog;
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface d)
						{
							if (d == null)
								return;
							
							PasswordDialog dialog = (PasswordDialog)d;
							String sPassword = dialog.m_sPassword;
							if (dialog.m_bCanceled == false && dialog.m_bSnoozed == false)
							{
								boolean bPasswordVerified = false;
							
								bPasswordVerified = onAttemptToOpenEncryptedDB(sPassword);
								if (bPasswordVerified == true)
								{
									// The database was opened with a text password
									App.setLocalSetting(getContext(), "encryptionUnlockMode", 0L);
								}
							}
							else
							{
								finish(); // Can't access the database without the password so we must close the activity
							}
						}
					});
					break;
				}
			    case 5889001: // Record category selection
			    {
			    	if (m_hashCategoryInfo == null)
			    		initializeCategoryInfoArray();
					
					dialog = new GenericOptionList(getContext(), null, getDialogTheme());
					((GenericOptionList)dialog).setMultiSelect(true);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface d)
						{
							if (d == null)
								return;
							
							GenericOptionList dialog = ((GenericOptionList)d);
							if (dialog.m_bCanceled == false)						    
							{		
								int iSize = m_cCategoryInfoArray.size();
								if (dialog.getMultiSelect() == false)
								{
									int i = 0;
									int iCategoryIndex = -1;
									ClSqlDatabase.CategoryInfo oSelectedCategory = (ClSqlDatabase.CategoryInfo)dialog.m_oResult;
									
									// Find the CategoryInfo on our internal list which matches the selected
									for (i = 0; i < iSize; i++)
									{
										if (m_cCategoryInfoArray.get(i).m_lID == oSelectedCategory.m_lID)
										{
											iCategoryIndex = i;
											break;
										}
									}

									if (iCategoryIndex >= 0)
									{
										ClSqlDatabase.CategoryInfo oCategory = m_cCategoryInfoArray.get(iCategoryIndex);
										if (oCategory.m_iSpecialCode == 100)
											updateCategory(null);
									    else
									    	updateCategory(oCategory.m_sName);
									}
								}
								else
								{
									ClSqlDatabase.CategoryInfo oCategoryTemp;
								
									// Build up the new category by looking at the dialog
									String sNewCategories = "";
									int i = 0;
									for (i = 0; i < iSize; i++)
									{
										oCategoryTemp = (ClSqlDatabase.CategoryInfo)dialog.m_oOptions[i];
										if (oCategoryTemp.m_bChecked == true)
										{
											// Never add the -unfiled- category
											if (oCategoryTemp.m_iSpecialCode != 100)
												sNewCategories += ";" + oCategoryTemp.m_sName;
										}
									}
									if (sNewCategories != null && sNewCategories.length() > 0)
										sNewCategories += ";";
									updateCategory(sNewCategories);
								}
							}
						}
					});
			    	break;
			    }
			    case 5889008: // Category filter
                {
                    if (m_hashCategoryInfo == null)
                        initializeCategoryInfoArray();
                    dialog = new GenericOptionList(getContext(), null, getDialogTheme());
                    ((GenericOptionList)dialog).setMultiSelect(isCategoryFilterMultiSelect());
                    ((GenericOptionList)dialog).setUnfiledAsSingle(false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface d)
                        {
                            if (d == null)
                                return;
                            
                            GenericOptionList dialog = ((GenericOptionList)d);
                            if (dialog != null && dialog.m_bCanceled == false && dialog.m_oOptions != null)                            
                            {       
                                if (isCategoryFilterMultiSelect() == true)
                                {
	                                int i;
	                                String sNewCategories = "";
	                                ClSqlDatabase.CategoryInfo oCategoryInfo = null;
	                                int iCategoryFromDatabaseSize = m_cCategoryInfoArray.size();
	                                
	                                // Walk through each category
	                                boolean bAllChecked = true;
	                                int iSize = dialog.m_oOptions.length;
	                                for (i = 0; i < iSize; i++)
	                                {
	                                    oCategoryInfo = (ClSqlDatabase.CategoryInfo)dialog.m_oOptions[i];
	                                    int j;
	                                    
	                                    // Update the internal list
	                                    for (j = 0; j < iCategoryFromDatabaseSize; j++)
	                                    {
	                                        if (m_cCategoryInfoArray.get(j).m_lID == oCategoryInfo.m_lID)
	                                        {
	                                            if (oCategoryInfo.m_bChecked == true)
	                                            {
	                                                if (oCategoryInfo.m_iSpecialCode == 100)
	                                                    sNewCategories += ";-";
	                                                else
	                                                    sNewCategories += ";" + oCategoryInfo.m_sName;
	                                            }
	                                            else
	                                                bAllChecked = false;
	                                            m_cCategoryInfoArray.get(j).m_bChecked = oCategoryInfo.m_bChecked;
	                                        }
	                                    }
	                                }
	                                if (sNewCategories.length() > 0)
	                                    sNewCategories += ";";
	                                
	                                if (bAllChecked == true || sNewCategories.length() == 0)
	                                    sNewCategories = "*";
	                                
	                                onChangeCategoryFilter(sNewCategories);
                                }
                                else
                                {
                                    String sNewCategories = "";
                                    ClSqlDatabase.CategoryInfo oCategorySource = (ClSqlDatabase.CategoryInfo)dialog.m_oResult;
                                    if (oCategorySource != null)
                                    {
                                        int iSize = m_cCategoryInfoArray.size();
                                        for (int i = 0; i < iSize; i++)
                                        {
                                            ClSqlDatabase.CategoryInfo oCategoryInfo = m_cCategoryInfoArray.get(i);
                                            if (oCategoryInfo == oCategorySource || oCategoryInfo.m_sName.equalsIgnoreCase(oCategorySource.m_sName))
                                                oCategoryInfo.m_bChecked = true;
                                            else
                                                oCategoryInfo.m_bChecked = false;
                                        }
                                        
                                        if (oCategorySource.m_iSpecialCode == 100)
                                            sNewCategories += ";-;";
                                        else if (oCategorySource.m_iSpecialCode == 90)
                                            sNewCategories += "*";
                                        else
                                            sNewCategories += ";" + oCategorySource.m_sName + ";";
                                        onChangeCategoryFilter(sNewCategories);
                                    }
                                }
                            }
                        }
                    });
                    break;
                }
			    case 5889015: // Add/edit/delete record categories
			    {
			        dialog = new CategoryAddEditDeleteDialog(getContext(), m_iThemeID);
			        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			        {
			            public void onDismiss(DialogInterface d)
			            {
			                if (d == null)
			                    return;
			                
			                CategoryAddEditDeleteDialog dialog = (CategoryAddEditDeleteDialog)d;
			                if (dialog.getResult() != 1123)
			                    onChangeRecordCategories(m_iCategoryClickedPosition, dialog.getCategories());
			                if (dialog.getResult() == 1123)
			                    onAddRecordCategory(); 
			            }
			        });
			        break;
			    }
                case 5889003: // Generic progress
                {	
                	m_dlgGenericProgress = new ProgressDialog(getContext(), m_bGenericProgressIndeterminate == true ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
                	if (m_bGenericProgressIndeterminate == false)
                	{
                		m_dlgGenericProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                		m_dlgGenericProgress.setMax(100);
                		m_dlgGenericProgress.setIndeterminate(m_bGenericProgressIndeterminate);
                	}
                	dialog = m_dlgGenericProgress;
                	dialog.setCancelable(false);
                	m_dlgGenericProgress.setOnDismissListener(new DialogInterface.OnDismissListener()
        			{
        				public void onDismiss(DialogInterface d)
        				{
        					removeDialog(5889003);
        					m_dlgGenericProgress = null;
        				}
        			});
                    break;
                }
                case 5889004: // Generic selection
                {  
                	m_cGenericSelectionDlg = new GenericOptionList(getContext(), null, getDialogTheme());
                	m_cGenericSelectionDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface d)
						{
							if (d == null)
								return;
							
							GenericOptionList dlg = (GenericOptionList)d;
							
							// Build the array of chosen db records/items
							int iSize = 0;
							ArrayList<Object> oFinalChosen = new ArrayList<Object>();					
							if (dlg.m_bCanceled == false)
							{						
								boolean[] bChecked = null;
								if (m_bGenericSelectionAllowMultiple == true)
								{
									int i;
									iSize = dlg.m_oOptions.length;
									bChecked = new boolean[iSize];
									if (dlg.m_bSelected != null)
									{
										for (i = 0; i < iSize; i++)
										{
											if (dlg.m_bSelected[i] == true)
											{
												oFinalChosen.add(dlg.m_oOptions[i]);
												bChecked[i] = true;
											}
											else
											    bChecked[i] = false;
										}
									}
									else
									{
										for (i = 0; i < iSize; i++)
										{
											if (dlg.m_oOptions[i] instanceof GenericOptionList.GenericOption)
											{
												bChecked[i] = ((GenericOptionList.GenericOption)dlg.m_oOptions[i]).m_bChecked;
												if (bChecked[i] == true)
													oFinalChosen.add(dlg.m_oOptions[i]);
											}
										}
									}
								}
								else if (dlg.m_oOptions != null)
								{
									iSize = dlg.m_oOptions.length;
									if (dlg.m_oResult != null)
										oFinalChosen.add(dlg.m_oResult);
									bChecked = new boolean[iSize];
									for (int j = 0; j < iSize; j++)
									{
										if (dlg.m_oOptions[j] == dlg.m_oResult)
											bChecked[j] = true;
										else
										    bChecked[j] = false;
									}
								}								
								
								// Were we given an array of options and did we find the result in that array?
								int iResult = -1;
								Object oResult;
								if (m_oSelectionDlgOptions != null && m_oSelectionDlgOptions.length > 0)
								{
									if (oFinalChosen.size() > 0)
										oResult = oFinalChosen.get(0);
									else
										oResult = null;
									
									for (int i = 0; i < m_oSelectionDlgOptions.length; i++)
									{
										if (m_oSelectionDlgOptions[i] == oResult)
										{
											iResult = i;
											break;
										}
									}
								}
								if (m_cCallbackSelectionDlg != null)
								{
									if (oFinalChosen.size() > 0 || dlg.m_bBackPressed == true || dlg.getMultiSelect() == true)
									    m_cCallbackSelectionDlg.onResult(oFinalChosen, bChecked, iResult);
									else
									    m_cCallbackSelectionDlg.onCancel();
								}
							}
							else
							{
								if (m_cCallbackSelectionDlg != null)
									m_cCallbackSelectionDlg.onCancel();
							}
						}			
					});
                	dialog = m_cGenericSelectionDlg;
                    break;
                }
                case 5889009: // Generic message with URL
                {  
                	dialog = new GenericUrlDialog(getContext());
                	if (m_sGenericUrlMessage1 != null)
                	{
                		if (m_sGenericUrlMessage1.length() > 0)
                			((GenericUrlDialog)dialog).add(2, m_sGenericUrlMessage1);
                	}
                	if (m_sGenericUrlMessage2 != null)
                	{
                		if (m_sGenericUrlMessage2.length() > 0)
                			((GenericUrlDialog)dialog).add(2, m_sGenericUrlMessage2);
                	}
                	if (m_sGenericUrlTitle != null && m_sGenericUrlURL != null)
                		((GenericUrlDialog)dialog).add(3, m_sGenericUrlTitle, m_sGenericUrlURL);
                	((GenericUrlDialog)dialog).addButton(4, m_sButtonText1, m_cButtonListener1);
                	if (m_sButtonText2 != null && m_sButtonText2.length() > 0)
                		((GenericUrlDialog)dialog).addButton(4, m_sButtonText2, m_cButtonListener2);
                	
                	// Remove the dialog when we dismiss
                	dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface d)
						{
							removeDialog(5889009);
						}			
					});
                    break;
                }
                case 5889010: // Generic progress bar
                {	
                	m_dlgGenericProgressBar = new ClxProgressDialog(getContext(), false, null);
                	m_dlgGenericProgressBar.setOnDismissListener(new DialogInterface.OnDismissListener()
        			{
        				public void onDismiss(DialogInterface d)
        				{
        					removeDialog(5889010);
        					m_dlgGenericProgressBar = null;
        					
        					if (m_cProgressBarCancelListener != null)
        						m_cProgressBarCancelListener.onCancel();
        				}
        			});
                	dialog = m_dlgGenericProgressBar;
                    break;
                }
                case 5889012: // Encrypted database unlock pattern
                {
                    UnlockDialog dialogUnlock = new UnlockDialog(getContext());
                    dialog = dialogUnlock;
                    dialogUnlock.setUnlockTitle(getContext().getString(R.string.database_unlock));
                    dialogUnlock.setTextLine1(null);
                    dialogUnlock.setVerifyTwice(false);
                    dialogUnlock.setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener()
                    {
                        public boolean onVerify(UnlockControl.Point[] points)
                        {
                            boolean bUnlockSuccessful = onAttemptToOpenEncryptedDB(UnlockPointsToString(points));
                            if (bUnlockSuccessful == false)
                            {
	                            if (m_cUnlockDialog != null)
	                                m_cUnlockDialog.setTextLine1(getContext().getString(R.string.unlock_invalid_code));
                            }
                            App.setLocalSetting(getContext(), "encryptionUnlockMode", 1L);
                            return bUnlockSuccessful;
                        }
                        
                        public void onCancel()
                        {
                            if (App.DB == null)
                                finish();
                        }
                    });
                    m_cUnlockDialog = dialogUnlock;
                    break;
                }
                case 5889013: // Text input
                {
                    TextInputDialog dialogTextInput = new TextInputDialog(getContext());
                    dialog = dialogTextInput;
                    dialogTextInput.setTitle(m_sTextInputTitle);
                    dialogTextInput.setMessage(m_sTextInputMessage);
                    dialogTextInput.setInput(m_sTextInputInput);
                    dialogTextInput.setOther(m_sTextInputOther);
                    dialogTextInput.setOnTextInputResult(m_listenerTextInput);
                    break;
                }
                case 5889017: // Yes/no with checkbox
                {  
                	dialog = new DialogYesNoWithCheckbox(getContext());
                	break;
                }
                case 5889018: // Location picker
                {
                	dialog = new LocationPickerDialog(getContext(), m_iThemeID);
                	break;
                }
                case 5889019: // File browser
                {
                	dialog = new FileBrowserDialog(getContext(), getDialogTheme(m_iThemeID));
                	break;
                }
                case 5889020: // Location address
                {
                    dialog = new LocationAddressDialog(getContext(), m_iThemeID);
                    break;
                }
                case 5889021: // Text to speech
                {
                    dialog = new DialogTTS(getContext(), m_iThemeID);
                    ((DialogTTS)dialog).setTTSHelper(App.m_cTTSHelper);
                    ((DialogTTS)dialog).setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface d)
                        {
                            m_bLaunchTTSOnLaunch = false;
                        }
                    });
                    break;
                }
                case 5889000: // Alternate context menu
                {
                    dialog = new GenericOptionList(getContext(), null, getDialogTheme());
                    ((GenericOptionList)dialog).setSize(2);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface d)
                        {
                            if (d == null)
                                return;
                            
                            GenericOptionList.GenericOption oResult = null;
                            GenericOptionList dialog = (GenericOptionList)d;
                            if (dialog != null && dialog.m_bCanceled == false)
                            {
                                oResult = (GenericOptionList.GenericOption)dialog.m_oResult;
                                if (oResult != null)
                                    onAlternateContextMenu((int)oResult.m_lID);
                            }
                            
                            // Reset so that the next time the user long clicks we have a non-null value
                            if ((dialog != null && dialog.m_bCanceled == true) || oResult != null)
                                m_arrayAlternateContextItems = null;

                            m_bContextMenuVisible = false;
                            m_iContextRecordPosition = -1;
                            m_lContextRecordID = -1;
                        }
                    });
                    ((GenericOptionList)dialog).setOnShowListener(new GenericOptionList.OnShowListener()
                    {
                        @Override
                        public void onShow(DialogInterface dialog)
                        {
                            m_bContextMenuVisible = true;
                        }
                    });
                    ((GenericOptionList)dialog).m_iHapticModeOnShow = 0;
                    break;
                }
			}
		}
		return dialog;
	}
}
