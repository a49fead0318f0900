package com.zaldanix.clusbsync;

import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxStringToken;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Converts tab-separated PPP records into field lists and applies their add, change or delete
 * actions, using per-type header maps keyed by column name.
 */
public class PPPSync
{
    /**
     * One map per record type letter. A, D, T, M and H match the iPPPType codes 65, 68, 84, 77 and
     * 72 that updateRecord switches on.
     */
    private Hashtable<String, FieldInfo> m_cHeaderMapA = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapD = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapT = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapM = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapH = null;
    /**
     * Ordered header columns for the current record layout. Element i describes token i of every
     * record, so it must be filled before updateRecord runs.
     */
    private Vector<FieldInfo> m_cHeaderFields = null;  	
    
    /**
     * Each map is filled only while it is null, so repeated calls keep the existing maps and do
     * not rebuild them.
     */
    private void setHeaderMaps()
    {
		try
		{
			if (m_cHeaderMapA == null)
			{
				m_cHeaderMapA = new Hashtable<String, FieldInfo>(50);
				// UID is built with 6 and ACTION with 7, the type codes updateRecord tests to pick
				// out the id and action columns.
				m_cHeaderMapA.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapA.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapA.put("SUFFIX", new FieldInfo(52));
				m_cHeaderMapA.put("NEWFNAME", new FieldInfo(13));
				m_cHeaderMapA.put("NEWLNAME", new FieldInfo(15));
				m_cHeaderMapA.put("MIDNAME", new FieldInfo(16));
				m_cHeaderMapA.put("SALUTATION", new FieldInfo(50));
				m_cHeaderMapA.put("FULLNAME", new FieldInfo(102));
				m_cHeaderMapA.put("EMAIL", new FieldInfo(9));
				m_cHeaderMapA.put("EMAIL2", new FieldInfo(10));
				m_cHeaderMapA.put("EMAIL3", new FieldInfo(11));
				m_cHeaderMapA.put("COMPANY", new FieldInfo(77));
				m_cHeaderMapA.put("TITLE", new FieldInfo(78));
				m_cHeaderMapA.put("NOTE", new FieldInfo(79));

				m_cHeaderMapA.put("USER1", new FieldInfo(117));
				m_cHeaderMapA.put("USER2", new FieldInfo(118));
				m_cHeaderMapA.put("USER3", new FieldInfo(119));
				m_cHeaderMapA.put("USER4", new FieldInfo(120));
				m_cHeaderMapA.put("USER5", new FieldInfo(121));
				m_cHeaderMapA.put("USER6", new FieldInfo(122));
				m_cHeaderMapA.put("USER7", new FieldInfo(123));
				m_cHeaderMapA.put("USER8", new FieldInfo(124));
				m_cHeaderMapA.put("USER9", new FieldInfo(125));

				// Ids from 100000 up are reused under the same names in every map (ACTION,
				// CATEGORYCOLOR, CONTACTS, ATTACHMENTS and others). Lower ids are per type, for
				// example NOTE is 79 here, 17 for D, 6 for T, 3 for M and 10 for H.
				m_cHeaderMapA.put("LABEL1", new FieldInfo(100010));
				m_cHeaderMapA.put("LABEL2", new FieldInfo(100011));
				m_cHeaderMapA.put("LABEL3", new FieldInfo(100012));
				m_cHeaderMapA.put("LABEL4", new FieldInfo(100013));
				m_cHeaderMapA.put("LABEL5", new FieldInfo(100014));
				m_cHeaderMapA.put("LABEL6", new FieldInfo(100015));
				m_cHeaderMapA.put("LABEL7", new FieldInfo(100016));
				m_cHeaderMapA.put("LABEL8", new FieldInfo(100017));
				m_cHeaderMapA.put("LABEL9", new FieldInfo(100018));

				m_cHeaderMapA.put("CATEGORY", new FieldInfo(127));
				
				// WEBURL and WEBURLW are built from identical arguments, so either name fills the
				// same slot.
				m_cHeaderMapA.put("WEBURL", new FieldInfo(95, 8, 5));
				m_cHeaderMapA.put("WEBURLH", new FieldInfo(95, 8, 4));
				m_cHeaderMapA.put("WEBURLW", new FieldInfo(95, 8, 5));
				m_cHeaderMapA.put("WEBURLO", new FieldInfo(95, 8, 7));
				
				m_cHeaderMapA.put("BIRTHDAY", new FieldInfo(105));
				m_cHeaderMapA.put("ANNIVERS", new FieldInfo(106));
				
				m_cHeaderMapA.put("IMADDRESS1", new FieldInfo(89));
				m_cHeaderMapA.put("IMADDRESS2", new FieldInfo(90));
				m_cHeaderMapA.put("IMADDRESS3", new FieldInfo(91));

				m_cHeaderMapA.put("IMLABEL1", new FieldInfo(86));
				m_cHeaderMapA.put("IMLABEL2", new FieldInfo(87));
				m_cHeaderMapA.put("IMLABEL3", new FieldInfo(88));
				
				m_cHeaderMapA.put("NICKNAME", new FieldInfo(19));

				m_cHeaderMapA.put("SPOUSE", new FieldInfo(107));
				m_cHeaderMapA.put("CHILDREN", new FieldInfo(104));
				
				m_cHeaderMapA.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapA.put("COLORINDEX", new FieldInfo(100005));
				
				m_cHeaderMapA.put("LASTMODIFIED", new FieldInfo(17, 9));

				m_cHeaderMapA.put("HASPICTURE", new FieldInfo(100019));
				
				m_cHeaderMapA.put("FILEAS", new FieldInfo(2));
				m_cHeaderMapA.put("PRIVATE", new FieldInfo(128));
	
				// Phones
				m_cHeaderMapA.put("WORKPHONE", new FieldInfo(0, 1, 3, 1));
				// The fourth argument separates entries that otherwise match. CELLPHONE (0, 1, 2,
				// 1) and MOBILE2 (0, 1, 2, 2) differ only there.
				m_cHeaderMapA.put("HOMEPHONE", new FieldInfo(0, 1, 1, 1));
	
				m_cHeaderMapA.put("CELLPHONE", new FieldInfo(0, 1, 2, 1));
				m_cHeaderMapA.put("MOBILE2", new FieldInfo(0, 1, 2, 2));

				m_cHeaderMapA.put("PAGER", new FieldInfo(0, 1, 6));
				m_cHeaderMapA.put("WORKFAX", new FieldInfo(0, 1, 4));
				m_cHeaderMapA.put("HOMEFAX", new FieldInfo(0, 1, 5));
				m_cHeaderMapA.put("COMPANYPH", new FieldInfo(0, 1, 10));
				m_cHeaderMapA.put("ASSISTPH", new FieldInfo(0, 1, 19));
				m_cHeaderMapA.put("OTHERPHONE", new FieldInfo(0, 1, 7));
				m_cHeaderMapA.put("RADIOPHONE", new FieldInfo(0, 1, 14));
				m_cHeaderMapA.put("CARPHONE", new FieldInfo(0, 1, 9));
				m_cHeaderMapA.put("MAINPHONE", new FieldInfo(0, 1, 12));
				// Second numbers of the same kind
				m_cHeaderMapA.put("WKPHONE2", new FieldInfo(0, 1, 3, 2));
				m_cHeaderMapA.put("HMPHONE2", new FieldInfo(0, 1, 1, 2));
	
				// Palm phone slots
	  			m_cHeaderMapA.put("USEPALMLBL", new FieldInfo(100020));	
	  			m_cHeaderMapA.put("PALMPHONE1", new FieldInfo(100021));
	  			m_cHeaderMapA.put("PALMPHONE2", new FieldInfo(100022));
	  			m_cHeaderMapA.put("PALMPHONE3", new FieldInfo(100023));
	  			m_cHeaderMapA.put("PALMPHONE4", new FieldInfo(100024));
	  			m_cHeaderMapA.put("PALMPHONE5", new FieldInfo(100025));
	  			m_cHeaderMapA.put("PALMPHONE6", new FieldInfo(100026));
	  			m_cHeaderMapA.put("PALMPHONE7", new FieldInfo(100027));
	  			
	  			// Labels for the Palm phone slots
	  			m_cHeaderMapA.put("PALMLABEL1", new FieldInfo(100028));
	  			m_cHeaderMapA.put("PALMLABEL2", new FieldInfo(100029));
	  			m_cHeaderMapA.put("PALMLABEL3", new FieldInfo(100030));
	  			m_cHeaderMapA.put("PALMLABEL4", new FieldInfo(100031));
	  			m_cHeaderMapA.put("PALMLABEL5", new FieldInfo(100032));
	  			m_cHeaderMapA.put("PALMLABEL6", new FieldInfo(100033));
	  			m_cHeaderMapA.put("PALMLABEL7", new FieldInfo(100034));
		    		  			
				// Addresses
				m_cHeaderMapA.put("WORKADDR", new FieldInfo(62, 2, 2));
				m_cHeaderMapA.put("ADDRESS1", new FieldInfo(71, 2, 2, 1));
				m_cHeaderMapA.put("ADDRESS2", new FieldInfo(71, 2, 2, 2));
				m_cHeaderMapA.put("ADDRESS3", new FieldInfo(71, 2, 2, 3));
				m_cHeaderMapA.put("CITY", new FieldInfo(53, 2, 2));
				m_cHeaderMapA.put("STATE", new FieldInfo(68, 2, 2));
				m_cHeaderMapA.put("ZIP", new FieldInfo(74, 2, 2));
				m_cHeaderMapA.put("COUNTRY", new FieldInfo(56, 2, 2));
	
				m_cHeaderMapA.put("HOMEADDR", new FieldInfo(62, 2, 1));
				m_cHeaderMapA.put("HOMEADDR1", new FieldInfo(71, 2, 1, 1));
				m_cHeaderMapA.put("HOMEADDR2", new FieldInfo(71, 2, 1, 2));
				m_cHeaderMapA.put("HOMEADDR3", new FieldInfo(71, 2, 1, 3));
				m_cHeaderMapA.put("HOMECITY", new FieldInfo(53, 2, 1));
				m_cHeaderMapA.put("HOMESTATE", new FieldInfo(68, 2, 1));
				m_cHeaderMapA.put("HOMEZIP", new FieldInfo(74, 2, 1));
				m_cHeaderMapA.put("HOMECNTRY", new FieldInfo(56, 2, 1));
	
				m_cHeaderMapA.put("OTHERADDR", new FieldInfo(62, 2, 3));
				m_cHeaderMapA.put("OTHERADDR1", new FieldInfo(71, 2, 3, 1));
				m_cHeaderMapA.put("OTHERADDR2", new FieldInfo(71, 2, 3, 2));
				m_cHeaderMapA.put("OTHERADDR3", new FieldInfo(71, 2, 3, 3));
				m_cHeaderMapA.put("OTHERCITY", new FieldInfo(53, 2, 3));
				m_cHeaderMapA.put("OTHERSTATE", new FieldInfo(68, 2, 3));
				m_cHeaderMapA.put("OTHERZIP", new FieldInfo(74, 2, 3));
				m_cHeaderMapA.put("OTHERCNTRY", new FieldInfo(56, 2, 3));
	  			
				// Linked contacts
	  			m_cHeaderMapA.put("CONTACTS", new FieldInfo(100007));
	  			m_cHeaderMapA.put("PHONES", new FieldInfo(100008));
	  			m_cHeaderMapA.put("EMAILS", new FieldInfo(100009));
	  			
	  			m_cHeaderMapA.put("ATTACHMENTS", new FieldInfo(100035));
			}
	  			
			// Make the Date PPP Id bit map array
			if (m_cHeaderMapD == null)
			{
				m_cHeaderMapD = new Hashtable<String, FieldInfo>(50);
				m_cHeaderMapD.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapD.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapD.put("SUBJECT", new FieldInfo(1));
				m_cHeaderMapD.put("LOCATION", new FieldInfo(18));
				m_cHeaderMapD.put("TYPE", new FieldInfo(5, 10));
				// A date and its time share one id and differ only in the second argument (3 for
				// the date, 4 for the time). STARTDATE and STARTTIME both use 20.
				m_cHeaderMapD.put("STARTDATE", new FieldInfo(20, 3));
				m_cHeaderMapD.put("STARTTIME", new FieldInfo(20, 4));
				m_cHeaderMapD.put("ENDDATE", new FieldInfo(29, 3));
				m_cHeaderMapD.put("ENDTIME", new FieldInfo(29, 4));
				m_cHeaderMapD.put("HASALARM", new FieldInfo(100001));
				m_cHeaderMapD.put("ALARMTIME", new FieldInfo(6));
				m_cHeaderMapD.put("PRIVATE", new FieldInfo(24));
				m_cHeaderMapD.put("NOTE", new FieldInfo(17));

				// GMT Times
				m_cHeaderMapD.put("GMTSTARTDATE", new FieldInfo(3, 3, 1));
				m_cHeaderMapD.put("GMTSTARTTIME", new FieldInfo(3, 4, 1));
				m_cHeaderMapD.put("GMTENDDATE", new FieldInfo(4, 3, 1));
				m_cHeaderMapD.put("GMTENDTIME", new FieldInfo(4, 4, 1));

				m_cHeaderMapD.put("CATEGORY", new FieldInfo(21));
				m_cHeaderMapD.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapD.put("COLORINDEX", new FieldInfo(100005));
				m_cHeaderMapD.put("LASTMODIFIED", new FieldInfo(8, 9));
	
	  			// Linked contacts
	  			m_cHeaderMapD.put("CONTACTS", new FieldInfo(100007));
	  			m_cHeaderMapD.put("PHONES", new FieldInfo(100008));
	  			m_cHeaderMapD.put("EMAILS", new FieldInfo(100009));
	  			
	  			m_cHeaderMapD.put("EVENTTZ", new FieldInfo(14));
	  			m_cHeaderMapD.put("EVENTTZINFO", new FieldInfo(35));
	  			
	  			m_cHeaderMapD.put("COMPLETED", new FieldInfo(36, 10));
	  			m_cHeaderMapD.put("BUSYSTATUS", new FieldInfo(37));
	  			
	  			// Repeat Fields
	  			m_cHeaderMapD.put("REPEAT", new FieldInfo(11, 5, 1));  			
	  			m_cHeaderMapD.put("INTERVAL", new FieldInfo(11, 5, 2));
	  			m_cHeaderMapD.put("DAYMASK", new FieldInfo(11, 5, 3));  	
	  			m_cHeaderMapD.put("DAYOFMONTH", new FieldInfo(11, 5, 4));
	  			m_cHeaderMapD.put("DAYOCCUR", new FieldInfo(11, 5, 5));
	  			m_cHeaderMapD.put("DAYTYPE", new FieldInfo(11, 5, 6));
	  			m_cHeaderMapD.put("MONTH", new FieldInfo(11, 5, 7));
	  			m_cHeaderMapD.put("REPTENDOPT", new FieldInfo(11, 5, 8));
	  			m_cHeaderMapD.put("OCCURS", new FieldInfo(11, 5, 9));
	  			m_cHeaderMapD.put("REPEATEND", new FieldInfo(11, 5, 10));
	  			m_cHeaderMapD.put("REPEATEXCEPTIONS", new FieldInfo(11, 5, 11));
	  			m_cHeaderMapD.put("ORIGDATE", new FieldInfo(11, 5, 12));
	  			m_cHeaderMapD.put("PARENTID", new FieldInfo(11, 5, 13));
	  			m_cHeaderMapD.put("REPTDAYOPT", new FieldInfo(11, 5, 14));  
	  			
	  			m_cHeaderMapD.put("RDATE", new FieldInfo(13, 0));
	  			m_cHeaderMapD.put("ATTACHMENTS", new FieldInfo(100035));
			}

			// Make the ToDo PPP Id bit map array
			if (m_cHeaderMapT == null)
			{
				m_cHeaderMapT = new Hashtable<String, FieldInfo>(50);
				m_cHeaderMapT.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapT.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapT.put("SUBJECT", new FieldInfo(1));
				m_cHeaderMapT.put("PRIORITY", new FieldInfo(3));
				m_cHeaderMapT.put("PRIORITYSTRING", new FieldInfo(12));
				m_cHeaderMapT.put("PROJECT", new FieldInfo(20));

				m_cHeaderMapT.put("HASDUEDATE", new FieldInfo(100002));  
				m_cHeaderMapT.put("DUEDATE", new FieldInfo(4, 3));  
				m_cHeaderMapT.put("DUETIME", new FieldInfo(4, 4));
				m_cHeaderMapT.put("STARTDATE", new FieldInfo(13, 3));  
				m_cHeaderMapT.put("STARTTIME", new FieldInfo(13, 4));
				
				m_cHeaderMapT.put("COMPLETE", new FieldInfo(5));
				m_cHeaderMapT.put("PERCENTCOMPLETE", new FieldInfo(11, 11));
				m_cHeaderMapT.put("STATUS", new FieldInfo(10));
				m_cHeaderMapT.put("CATEGORY", new FieldInfo(9));

				m_cHeaderMapT.put("HASALARM", new FieldInfo(100001));
				m_cHeaderMapT.put("ALARMDATE", new FieldInfo(8, 3));
				m_cHeaderMapT.put("ALARMTIME", new FieldInfo(8, 4));

				m_cHeaderMapT.put("PRIVATE", new FieldInfo(14));
	
				m_cHeaderMapT.put("MAXPRIORITY", new FieldInfo(100003));
				m_cHeaderMapT.put("NOTE", new FieldInfo(6));
				m_cHeaderMapT.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapT.put("COLORINDEX", new FieldInfo(100005));
				m_cHeaderMapT.put("LASTMODIFIED", new FieldInfo(18, 9));
	
	  			// Linked contacts
	  			m_cHeaderMapT.put("CONTACTS", new FieldInfo(100007));
	  			m_cHeaderMapT.put("PHONES", new FieldInfo(100008));
	  			m_cHeaderMapT.put("EMAILS", new FieldInfo(100009));
	  			
	  			m_cHeaderMapT.put("RRULE", new FieldInfo(21));
	  			m_cHeaderMapT.put("REPEATSTART", new FieldInfo(22, 3));
	  			m_cHeaderMapT.put("PARENTID", new FieldInfo(23));
	  			m_cHeaderMapT.put("ATTACHMENTS", new FieldInfo(100035));
			}
	  			
			// Make the Memo PPP Id bit map array
			if (m_cHeaderMapM == null)
			{
				m_cHeaderMapM = new Hashtable<String, FieldInfo>(50);
				m_cHeaderMapM.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapM.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapM.put("SUBJECT", new FieldInfo(1));
				m_cHeaderMapM.put("NEWNOTE", new FieldInfo(9));

				m_cHeaderMapM.put("NOTE", new FieldInfo(3));
				m_cHeaderMapM.put("CATEGORY", new FieldInfo(4));
				m_cHeaderMapM.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapM.put("COLORINDEX", new FieldInfo(100005));
				m_cHeaderMapM.put("LASTMODIFIED", new FieldInfo(7, 9));
				m_cHeaderMapM.put("PRIVATE", new FieldInfo(5));

				m_cHeaderMapM.put("ATTACHMENTS", new FieldInfo(100035));
			}

			// Make the History PPP Id bit map array
			if (m_cHeaderMapH == null)
			{
				m_cHeaderMapH = new Hashtable<String, FieldInfo>(50);
				m_cHeaderMapH.put("ACTION", new FieldInfo(100000, 7));
				m_cHeaderMapH.put("UID", new FieldInfo(0, 6));
				m_cHeaderMapH.put("LASTMODIFIED", new FieldInfo(5, 9));
				m_cHeaderMapH.put("PRIVATE", new FieldInfo(8));
				m_cHeaderMapH.put("SUBJECT", new FieldInfo(9));
				m_cHeaderMapH.put("CATEGORY", new FieldInfo(3));
				m_cHeaderMapH.put("CATEGORYCOLOR", new FieldInfo(100004));
				m_cHeaderMapH.put("COLORINDEX", new FieldInfo(100005));
				m_cHeaderMapH.put("NOTE", new FieldInfo(10));
				m_cHeaderMapH.put("TYPE", new FieldInfo(11, 11));
				m_cHeaderMapH.put("TIMESTAMP", new FieldInfo(6, 9));
				m_cHeaderMapH.put("DURATION", new FieldInfo(7, 11));
	
	  			// Linked contacts
	  			m_cHeaderMapH.put("CONTACTS", new FieldInfo(100007));
	  			m_cHeaderMapH.put("PHONES", new FieldInfo(100008));
	  			m_cHeaderMapH.put("EMAILS", new FieldInfo(100009));
	  			
	  			m_cHeaderMapH.put("ATTACHMENTS", new FieldInfo(100035));
			}
		}
    	catch (java.lang.Exception e) 
    	{ 
    		// The exception is logged and the method returns normally.
    		Log.e("PPPSync", "setHeaderMaps()", e);
    	}
	};
    
	// Parses a tab-separated record and applies its add/change/delete action to the platform
	private boolean updateRecord(ClxPPPData cPPPData, int iPPPType)
	{
		String sData = null;
		
		try
		{
			// Only data type 3 is decoded as UTF-8. Any other type uses the platform default
			// charset.
			if (cPPPData.m_iDataType == 3)
				sData = new String(cPPPData.m_cbData, "UTF-8");
			else
				sData = new String(cPPPData.m_cbData);

			ArrayList<FieldInfo> al = new ArrayList<FieldInfo>();
		    ClxStringToken cToker = new ClxStringToken(sData, '\t');
		    // A token at position i is mapped through m_cHeaderFields.get(i). Tokens past the end
		    // of the header list are read and dropped, which keeps the tokenizer in step.
		    int iFieldCount = m_cHeaderFields.size();
			String sPPPId = null;
		    String sAction = null;
			String sSubject = null;
			
			int i = 0;
			FieldInfo fiBit = null;
			while(cToker.hasMoreTokens())
			{
				if (i < iFieldCount)
					fiBit = m_cHeaderFields.get(i);
				else
					fiBit = null;
				
				if (fiBit != null)
				{
					// A new FieldInfo is built for each column so that m_sData is set on it and
					// not on the entry held in m_cHeaderFields.
					FieldInfo fiUpdate = new FieldInfo(fiBit);
					fiUpdate.m_sData = PPPSync.translateToHH(cToker.getNextToken());
					// Only the final column is trimmed, which drops trailing whitespace such as a
					// line end after the last value.
					if (cToker.hasMoreTokens() == false)
						fiUpdate.m_sData = fiUpdate.m_sData.trim();
					al.add(fiUpdate);
					
					if (fiUpdate.m_iFieldType == 6)		// PPP id field
					{
						sPPPId = fiUpdate.m_sData;
					}
					else if (fiUpdate.m_iFieldType == 7)	// action field
					{
						sAction = fiUpdate.m_sData;
					}
					
					// sSubject holds the value of the first mapped column, whatever its header. It
					// is not the SUBJECT column.
					if (sSubject == null)
						sSubject = fiUpdate.m_sData;
				}
				else
					cToker.getNextToken();
				
				i++;
				// Reading stops once i reaches 151, so at most 151 tokens (positions 0 to 150) are
				// examined per record.
				if (i > 150)
				{
					Log.d("PPPSync", "updateRecord() - Ending early, too many fields");
					break;
				}
			}

			// A first column starting with "clxppp" is treated as a protocol command. Returning
			// false signals the caller to ignore the rest of the packet.
			if (sSubject.startsWith("clxppp"))
			{
				Log.d("PPPSync", "WARNING!! Found clxppp command in middle of packet! Ignoring remainder of packet");
				return false;
			}

			// The id is looked up before the action is checked and is used by both the update and
			// delete branches. sPPPId stays null if no column has type 6.
			long lAutoId = getAutoIdFromPPPId(iPPPType, sPPPId);
			// Action names match without regard to case. "add" and "change" take the same path,
			// and the action string is passed on to the handler. A missing or unknown action
			// applies nothing.
			if (sAction != null && (sAction.equalsIgnoreCase("change") || sAction.equalsIgnoreCase("add")))
			{
				// iPPPType is the character code of the record type letter, the same letters as
				// the header maps.
				switch(iPPPType)
				{
					case 65:	// 'A' contact
						updateContact(lAutoId, sPPPId, sAction, al);
						break;
					case 77:	// 'M' memo
						updateMemo(lAutoId, sPPPId, sAction, al);
						break;
					case 68:	// 'D' event
						updateEvent(lAutoId, sPPPId, sAction, al);
						break;
					case 84:	// 'T' todo
						updateToDo(lAutoId, sPPPId, sAction, al);
						break;
					case 72:	// 'H' history
						updateHistory(lAutoId, sPPPId, sAction, al);
						break;
					default:
						break;
				}
			}
			else if (sAction != null && sAction.equalsIgnoreCase("delete"))
			{
				switch(iPPPType)
				{
					case 65:
						deleteContact(lAutoId, sPPPId);
						break;
					case 77:
						deleteMemo(lAutoId, sPPPId);
						break;
					case 68:
						deleteEvent(lAutoId, sPPPId);
						break;
					case 84:
						deleteToDo(lAutoId, sPPPId);
						break;
					case 72:
						deleteHistory(lAutoId, sPPPId);
						break;
					default:
						break;
				}					
			}
		}
		catch (java.lang.Exception e)
		{
			Log.e("PPPSync", "updateRecord()", e);
		}
		
		// Any exception is logged and the method still returns true. Only the clxppp check returns
		// false.
		return true;
	}

}
