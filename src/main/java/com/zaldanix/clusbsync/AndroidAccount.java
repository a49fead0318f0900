/*
 * Holds one account's id, names, type (contact or calendar), writability and record count in
 * public fields, plus fixed constants for a "do not sync" choice.
 */
package com.zaldanix.clusbsync;

public class AndroidAccount
{
	public static final int ACCOUNTTYPE_CONTACT    = 1;
	public static final int ACCOUNTTYPE_CALENDAR   = 2;
	public static final int ACCOUNTID_DONOTSYNC    = -1;
	public static final String ACCOUNTNAME_DONOTSYNC = "-";
	public static final String ACCOUNTTYPE_DONOTSYNC = "-";
	
	public long    m_lID          = 0;
	public String  m_sDisplayName = null;
	public String  m_sAccountName = null;
	public String  m_sAccountType = null;
	public int     m_iAccountType = ACCOUNTTYPE_CONTACT;
	public boolean m_bWritable    = true;
	public long    m_lRecordCount = 0;
	
	public AndroidAccount(long lId, String sDisplayName, String sAccountName, String sAccountType, int iAccountType)
	{
		m_lID = lId;
		m_sDisplayName = sDisplayName;
		m_sAccountName = sAccountName;
		m_sAccountType = sAccountType;
		m_iAccountType = iAccountType;
	}
	
	@Override
	public String toString()
	{
		// A null or empty display name falls back to the account name, which may itself be null;
		// for example, display "" and account "Work" give "Work".
		if(m_sDisplayName==null || m_sDisplayName.length()==0)
			return m_sAccountName;
		else
			return m_sDisplayName;
	}
}
