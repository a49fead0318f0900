/*
 * Lets the user choose which calendar accounts to sync and which of them is the default.
 * getAccounts fills m_accounts and the index-aligned m_bSelectedAccounts, preselecting the
 * device's default calendar. load then applies the saved calendarId and calendarAccountIds
 * preferences. The Accounts button opens a selection dialog whose result replaces the selection.
 * onNext sends the default account's id and the tab-joined selected ids to the next screen.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Iterator;

public class WizardCalendarAccountsActivity extends BaseWizardActivity
{
	public static final String TAG = "WizardCalendarAccountsActivity";

	/**
	 * m_bSelectedAccounts has one flag per entry of m_accounts at the same index.
	 * m_iDefaultAccountIndex indexes both arrays.
	 */
	protected AndroidAccount[] m_accounts = null;
	protected int m_iDefaultAccountIndex = 0;
	protected boolean[] m_bSelectedAccounts = null;
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		setContentView(R.layout.wizard_calendaraccounts);

		if(App.useContact20())
			getAccounts();
		
		((Button)findViewById(R.id.ButtonAccounts)).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showGenericSelection(AccountsToGenericOption(m_accounts),m_bSelectedAccounts,false,new BaseActivity.SelectionDlgCallback()
				{
					@Override
					public void onResult(ArrayList<Object> listInfo, boolean[] bSelected, int iDefaultIndex) 
					{
						m_bSelectedAccounts = bSelected;
						
						int iSelectedCount = 0;
						int iCount = m_bSelectedAccounts.length;
						for(int i=0; i < iCount; i++)
						{
							if(m_bSelectedAccounts[i])
								iSelectedCount++;
						}
						
						// If the user unchecks everything, the first account is forced back on;
						// for example, with three accounts the result becomes [true, false,
						// false].
						if(iSelectedCount == 0 && m_bSelectedAccounts.length > 0)
							m_bSelectedAccounts[0] = true;
						
						// If the current selected account is not part of the selection
						// reset it
						if(!m_bSelectedAccounts[m_iDefaultAccountIndex])
						{
							for(int i=0; i < iCount; i++)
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
		
		Intent intent = null;
		
		if(getIntent().getLongExtra("syncType",8L) == 5L)
			intent = new Intent(this, WizardPCSyncSummaryActivity.class);
		else
			intent = new Intent(this, WizardCalendarSummaryActivity.class);
		
		// The calendar extras are set only when accounts were loaded; otherwise the next screen
		// gets only the forwarded extras.
		if(m_accounts != null && m_accounts.length > 0)
		{
			// The default account is stored as the single calendar id
			long lNewID = 0;
			if(m_iDefaultAccountIndex >= 0)
				lNewID = m_accounts[m_iDefaultAccountIndex].m_lID;
			
			int iCount = m_accounts.length;
			String sSelectedAccounts = "";
			// Selected ids are joined with tabs, so selected accounts with ids 4 and 9 give
			// "4\t9", the format load splits again.
			for(int i=0; i < iCount; i++)
			{
				if(m_bSelectedAccounts[i])
				{
					if(sSelectedAccounts != null && sSelectedAccounts.length() > 0)
						sSelectedAccounts += "\t";
					sSelectedAccounts += Long.toString(m_accounts[i].m_lID);
				}
			}

			intent.putExtra("calendarId", lNewID);
			intent.putExtra("calendarAccountIds", sSelectedAccounts);
		}
		
		if(getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		
		startActivity(intent);
	}
	
	@Override
	protected void load() 
	{
		super.load();
		
		if(App.useCalendar20())
		{
			if(m_accounts != null && m_accounts.length > 0)
			{
				// Selected accounts
				String sID = Long.toString(App.getPrefLong("calendarId", 0));
				String sSelected = App.getPrefStr("calendarAccountIds", null);				
				int iCount = m_accounts.length;				
				if(sID != null)
				{
					// A missing calendarId reads as 0. A matching account becomes the default; if
					// none matches, the index from getAccounts stays.
					long lId = Long.parseLong(sID);					
					for(int i=0; i<iCount; i++)
					{
						if(m_accounts[i].m_lID == lId)
						{
							m_iDefaultAccountIndex = i;
							break;
						}
					}
				}
				
				if(sSelected != null)
				{
					// Clear the selected accounts before applying the preference
					for(int i=0; i<iCount; i++)m_bSelectedAccounts[i] = false;
					
					// Parse the account ids and select them
					String[] sSelectedAccounts = sSelected.split("\t");
					
					iCount = sSelectedAccounts.length;
					for(int j=0; j<iCount; j++)
					{
						if(sSelectedAccounts[j].length() <= 0)continue;
						long lAccountId = Long.parseLong(sSelectedAccounts[j]);
						
						int iAccountCount = m_accounts.length;
						for(int i=0; i<iAccountCount; i++)
						{
							if(m_accounts[i].m_lID == lAccountId)
								m_bSelectedAccounts[i] = true;
						}
					}
				}
			}
		}
		
		updateAccountButtons();
	}
	
	protected void getAccounts()
	{
		try
		{
			ArrayList<AndroidAccount> accountsList = CalendarSync.getCalendarAccounts(this, false);
			m_accounts = accountsList.toArray(new AndroidAccount[accountsList.size()]);
			// Each account whose id equals the device default is selected, and the last such match
			// becomes the default index.
			long lDefaultAccountID = CalendarSync.getDefaultCalendarId(this);
			
			int iCount = m_accounts.length;
			m_bSelectedAccounts = new boolean[iCount];
			for(int i=0; i<iCount; i++)
			{
				if(m_accounts[i].m_lID == lDefaultAccountID)
				{
					m_bSelectedAccounts[i] = true;
					m_iDefaultAccountIndex = i;
				}
				else
					m_bSelectedAccounts[i] = false;
			}
		}
		catch(Exception ex)
		{
			// On failure the error is logged and the arrays can stay null, which leaves
			// updateAccountButtons without a label to set and onNext without calendar extras.
			Log.e(TAG,"getAccounts()",ex);
		}
	}
	
	/**
	 * Sets the Accounts button text to the selected display names joined by ", ", for example
	 * "Home, Work". The text is left unchanged when no selection array exists.
	 */
	protected void updateAccountButtons()
	{
		Button button = null;
		
		button = (Button)findViewById(R.id.ButtonAccounts);
		if(m_bSelectedAccounts != null)
		{
			String sAccounts = "";
			int iCount = m_bSelectedAccounts.length;
			for(int i=0; i < iCount; i++)
			{
				if(m_bSelectedAccounts[i])
				{
					if(sAccounts.length() > 0)
						sAccounts += ", ";
					sAccounts += m_accounts[i].m_sDisplayName;
				}
			}
			
			button.setText(sAccounts);
		}
	}
	
	/**
	 * Builds one option per account, using the array index as its id and the display name as its
	 * label. The icon and selection text come from the account type info whose Type matches the
	 * account type case-insensitively. The result is null when either the accounts or the type
	 * info are null.
	 */
	protected GenericOptionList.GenericOption[] AccountsToGenericOption(AndroidAccount[] accounts)
	{
		GenericOptionList.GenericOption[] options = null;
		ArrayList<OS20Helper.AccountTypeInfo> arrayTypeInfo = OS20Helper.getAccountTypeInfo(getContext());
		
		if(accounts != null && arrayTypeInfo != null)
		{
			int iCount = accounts.length;
			options = new GenericOptionList.GenericOption[iCount];
			for(int i=0; i < iCount; i++)
			{
				OS20Helper.AccountTypeInfo typeInfo = null;
				Iterator<OS20Helper.AccountTypeInfo> itType = arrayTypeInfo.iterator();
				while(itType.hasNext())
				{
					typeInfo = itType.next();
					if(typeInfo.Type.equalsIgnoreCase(accounts[i].m_sAccountType))
						break;
					// The candidate is cleared on each miss, so running out of entries without a
					// match leaves typeInfo null.
					typeInfo = null;
				}
					
				options[i] = new GenericOptionList.GenericOption(i,accounts[i].m_sDisplayName);
				
				if(typeInfo != null)
				{
					options[i].m_cIconDrawable = typeInfo.Icon;
					options[i].m_sSelection = typeInfo.Name;
				}
				else if(options[i].m_sLabel.equals(getContext().getString(R.string.phone_account_name)))
				{
					// Phone account: show its label as the selection
					options[i].m_sSelection = options[i].m_sLabel;
				}
			}
		}
		
		return options;
	}
}
