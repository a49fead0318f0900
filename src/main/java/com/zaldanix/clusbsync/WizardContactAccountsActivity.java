/*
 * Lets the user pick which device contact accounts take part in contact sync and which of them is
 * the default, then passes both choices to the next wizard step as intent extras. When the
 * contact-2.0 check passes, initializeView loads the account list and marks only the default
 * account as selected. load then replaces that selection with any saved preferences, and the
 * button's dialog lets the user change it. m_accounts, m_bSelectedAccounts and
 * m_iDefaultAccountIndex are parallel, so flag i and the default index both refer to
 * m_accounts[i]. updateAccountButtons shows the selected display names on the button after each
 * change.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.zaldanix.clusbsync.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.OS20Helper.AccountTypeInfo;

import java.util.ArrayList;

public class WizardContactAccountsActivity extends BaseWizardActivity {
	public static final String TAG = "WizardContactAccountsActivity"; 
	/**
	 * Stays null when the contact-2.0 check fails or the account lookup throws, and onNext and
	 * load then skip all account handling.
	 */
	protected AndroidAccount[] m_accounts = null;
	protected int m_iDefaultAccountIndex = 0;
	/**
	 * Holds one flag per entry of m_accounts, in the same order.
	 */
	protected boolean[] m_bSelectedAccounts = null;
	
	@Override
	protected void initializeView() 
	{
		super.initializeView();
		setContentView(R.layout.wizard_contactaccounts);

        // Without this call m_accounts stays null, and the button label is never set.
        if(App.useContact20())
            getAccounts();

		((Button)findViewById(R.id.ButtonAccounts)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// The dialog opens with the current flags, and the flags it returns are stored in
				// place of the current ones.
				showGenericSelection(AccountsToGenericOption(m_accounts), m_bSelectedAccounts, false, new SelectionDlgCallback(){
					@Override
					public void onResult(ArrayList<Object> aSystemSelected, boolean[] abSelectedArray, int iDefaultIndex) 
					{
						m_bSelectedAccounts = abSelectedArray;

						int iSelectedCount = 0;
						for(boolean b : m_bSelectedAccounts)
						{
							if(b)
								iSelectedCount++;
						}

						// An empty selection is replaced by the first account, so a non-empty list
						// keeps at least one selected account.
						if(iSelectedCount==0 && m_bSelectedAccounts.length>0)
						{
							// At least one account should be selected
							m_bSelectedAccounts[0] = true;
						}

						// Make sure the default is selected
						if(!m_bSelectedAccounts[m_iDefaultAccountIndex])
						{
							// If the default was deselected, the first selected account becomes
							// the new default. For example, flags [false, true, true] with default
							// 0 move the default to 1.
							for(int i=0;i<m_bSelectedAccounts.length;i++)
							{
								if(m_bSelectedAccounts[i])
								{
									m_iDefaultAccountIndex = i;
									break;
								}
							}
						}
						updateAccountButtons();
					}
					@Override
					public void onCancel() {}
				});
			}
		});

        initializeWizardViews();
	}
		
	@Override
	protected void onNext() 
	{
		super.onNext();
		Intent intent;

		// Only a syncType extra equal to 5 checks calendar syncability; a missing extra reads as 8
		// and goes to the contact summary.
		if(getIntent().getLongExtra("syncType", 8L) == 5L)
		{
			if(App.isNativeCalendarSyncable(getContext()))
				intent = new Intent(this, WizardAndroidCalendarActivity.class);
			else
				intent = new Intent(this, WizardPCSyncSummaryActivity.class);
		}
		else
			intent = new Intent(this, WizardContactSummaryActivity.class);
		
        // Both account extras are added only when accounts were loaded.
        AndroidAccount[] accounts = m_accounts;
        if(accounts != null && accounts.length>0)
        {
            String sAccountContactDefault = "";
            String sAccountContactList = "";
            // Each account is encoded as type;name, the same form that load splits on ';'.
            int iDefaultAccount = m_iDefaultAccountIndex;

            // Build the default account
            if(iDefaultAccount >= 0)
                sAccountContactDefault = accounts[iDefaultAccount].m_sAccountType + ";" + accounts[iDefaultAccount].m_sAccountName;

            // Save the list of accounts to sync with the contact list
            int iCount = accounts.length;
            // Selected accounts are joined with tabs in list order, so selected entries 0 and 2
            // give "type0;name0<tab>type2;name2".
            for(int i=0;i<iCount;i++)
            {
                if(m_bSelectedAccounts[i])
                {
                    String sTemp;
                    if(sAccountContactList != null && sAccountContactList.length()>0)
                        sTemp = sAccountContactList + "\t";
                    else
                        sTemp = "";

                    sTemp += accounts[i].m_sAccountType + ";" + accounts[i].m_sAccountName;
                    sAccountContactList = sTemp;
                }
            }

            intent.putExtra("accountContactDefault", sAccountContactDefault);
            intent.putExtra("accountContactList", sAccountContactList);
        }

		// The incoming extras are copied after the account extras, so an incoming extra with the
		// same key replaces the value built above.
		if(getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		
		startActivity(intent);
	}
	
	@Override
	protected void load() 
	{
		super.load();

		if(App.useContact20())
		{
			AndroidAccount[] accounts = m_accounts;
			if(accounts != null && accounts.length>0)
			{
				// These preferences hold the same encoded strings that onNext builds; a null means
				// nothing was saved, and the selection from getAccounts stays.
				String sAccountContactDefault = App.getPrefStr("accountContactDefault", null);
                String sAccountContactList = App.getPrefStr("accountContactList", null);
				
				int iCount = accounts.length;
                
                // If there was a saved account use it, otherwise use the default
				if(sAccountContactDefault != null)
				{
					// A saved default that matches no current account leaves the default index
					// unchanged.
					String[] sSettings = sAccountContactDefault.split(";");
					for(int i=0;i<iCount;i++)
					{
						if(accounts[i].m_sAccountType!=null && accounts[i].m_sAccountType.equals(sSettings[0])
						&& accounts[i].m_sAccountName!=null && accounts[i].m_sAccountName.equals(sSettings[1]))
						{
							m_iDefaultAccountIndex = i;
							break;
						}
					}
				}

                // Check All the accounts that were saved and mark them as selected
				if(sAccountContactList != null)
				{
                    // The saved list replaces the initial selection entirely, so accounts that are
                    // not in it end up deselected.
                    for(int i=0;i<iCount;i++)
                        m_bSelectedAccounts[i] = false;

					String[] sAccounts = sAccountContactList.split("\t");
					for(String sAccount : sAccounts)
					{
						String[] sSettings = sAccount.split(";");
						for(int i=0;i<iCount;i++)
						{
							if(accounts[i].m_sAccountType!=null && accounts[i].m_sAccountType.equals(sSettings[0])
							&& accounts[i].m_sAccountName!=null && accounts[i].m_sAccountName.equals(sSettings[1]))
							{
                                // Matching needs the exact type and name, so an account with a
                                // null type or name never matches.
                                m_bSelectedAccounts[i] = true;
							}
						}
					}
				}
			}
		}

		// This also runs when no accounts were loaded; updateAccountButtons ignores null flags.
		updateAccountButtons();
	}
	

	protected void getAccounts()
	{
		try
		{
            ContactsSync.checkForPhoneAccount(this);
            ArrayList<AndroidAccount> accounts = ContactsSync.getContactAccounts(this, true);
            m_accounts = accounts.toArray(new AndroidAccount[accounts.size()]);

            // The returned index is used directly to mark the selection, so it has to lie within
            // the list.
            m_iDefaultAccountIndex = ContactsSync.getDefaultContactAccount(this, accounts);

            // Select the default by default
            int iCount = m_accounts.length;
            m_bSelectedAccounts = new boolean[iCount];
            for(int i=0;i<iCount;i++)
                m_bSelectedAccounts[i] = false;

            m_bSelectedAccounts[m_iDefaultAccountIndex] = true;
		}
		catch(Exception e)
		{
            // Fields assigned before the exception keep their values: if the default lookup
            // throws, m_accounts is set but m_bSelectedAccounts stays null.
            Log.e(TAG, "getAccounts()", e);
		}
	}

    protected void updateAccountButtons()
    {
		Button buttonAccounts = (Button)findViewById(R.id.ButtonAccounts);

        if(m_bSelectedAccounts != null)
        {
            String sSelected = "";
            int iCount = m_bSelectedAccounts.length;
            for(int i=0;i<iCount;i++)
            {
                if(m_bSelectedAccounts[i])
                {
                    if(sSelected.length()>0)
                        sSelected += ", ";
                    // Reads m_accounts at the same index, so this relies on both arrays having the
                    // same length.
                    sSelected += m_accounts[i].m_sDisplayName;
                }
            }

            // An empty selection gives an empty button label.
            buttonAccounts.setText(sSelected);
        }
    }

    /**
     * Builds one dialog option per account, with the account index as its id. Each option takes
     * the icon and name of the first account type whose Type matches the account's type, ignoring
     * case.
     */
    protected GenericOption[] AccountsToGenericOption(AndroidAccount[] accounts)
    {
        ArrayList<AccountTypeInfo> accountTypes = OS20Helper.getAccountTypeInfo(getContext());

        GenericOption[] retVal = null;

        // Returns null if either the accounts or the account-type list is null.
        if(accounts != null && accountTypes != null)
        {
            int iCount = accounts.length;

            retVal = new GenericOption[iCount];
            for(int i=0;i<iCount;i++)
            {
                AccountTypeInfo accountType = null;
                for(AccountTypeInfo accountTypeInfo : accountTypes)
                {
                    if(accountTypeInfo.Type.equalsIgnoreCase(accounts[i].m_sAccountType))
                    {
                        accountType = accountTypeInfo;
                        break;
                    }
                }

                retVal[i] = new GenericOption(i, accounts[i].m_sDisplayName);
                if(accountType != null)
                {
                    retVal[i].m_cIconDrawable = accountType.Icon;
                    retVal[i].m_sSelection = accountType.Name;
                }
                else if(retVal[i].m_sLabel.equals(getContext().getString(R.string.phone_account_name)))
                {
                    // An account of unknown type whose label equals the phone-account string uses
                    // that label as its selection text.
                    retVal[i].m_sSelection = retVal[i].m_sLabel;
                }
            }
        }

        return retVal;
    }
}
