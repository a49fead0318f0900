package com.zaldanix.clusbsync;

import android.content.ContentValues;

import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxStringToken;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class handles the actual synchronization
 */
public class PPPSync
{
    protected boolean m_bSyncToAndroidContact = false;
    protected boolean m_bSyncToAndroidCalendar = false;
    private ContactsSyncInterface m_cContactsSync = null;
    private CalendarSync m_cCalendarSync = null;

    /**
     * Purges the shadow database for the given conduit and the matching Android data.
     * An empty category list means all categories.
     */
    protected void purgeHH(int iDB, String[] sCategories)
    {
    	String sTable = null;
    	
    	switch(iDB)
    	{
    	case 'D':
    		sTable = "calendar";
    		break;     
    	case 'T':
    		sTable = "tasks";
    		break;
    	case 'M':
    		sTable = "memos";
    		break;
    	case 'A':
    		sTable = "contacts";
    		break;
    	case 'H':
    		sTable = "history";
    		break;
    		
    	default: 
    		sTable = null;
    		break;
    	}
    	
    	if( App.DB != null )
    	{
    		// An empty array or a single empty string means all categories, so null is passed to
    		// purge.
    		if ( sCategories != null && 
    			( sCategories.length == 0 || 
    			( sCategories.length == 1 && sCategories[0].length() == 0 ) ) )
    		{
    			sCategories = null;
    		}
    		
    		App.DB.purge( sTable, sCategories );
    		
			if (! useOneCategoryForAllConduits() ) 
			{
				clearCategoryConduits();
			}
			
			// A failure while purging Android data is only logged, so the picture, event and alarm
			// cleanup below still runs.
			try
			{
				if ( iDB == 'A' && m_bSyncToAndroidContact )
				{
					m_cContactsSync.purgeContacts( m_sExcludedCategoriesA );					
				}
				else if( iDB == 'D' && m_bSyncToAndroidCalendar ) 
				{
					m_cCalendarSync.purgeAndroidCalendar();
				}					
			}
			catch (Exception e) { Log.e("PPPSync", "purgeHH()", e); }

			//Remove pictures that are no longer used
    		if ( iDB == 'A' )
    			App.DB.removeUnusedPictures();
    		
    		if ( iDB == 'D' )
    			App.DB.rebuildInternalEvents( getContext(), false );
    		
    		if ( iDB == 'T' )
    			App.AlarmDB.deleteAllAlarms();
    	}
    }

	private void clearCategoryConduits()
	{
		ContentValues cvFields = new ContentValues();
		if( App.DB != null )
		{
			cvFields.put( "isContact", 0 );
			cvFields.put( "isCalendar", 0 );
			cvFields.put( "isTask", 0 );
			cvFields.put( "isMemo", 0 );
			cvFields.put( "isExpense", 0 );
			// Only categories whose specialCode is 0 have their conduit flags cleared.
			String[] WHERE = { "0" };		
			App.DB.updateCategories( cvFields, "specialCode=?", WHERE );
		}
	}
    
    /** What the fields mean in the current header */
    private Hashtable<String, FieldInfo> m_cHeaderMapA = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapD = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapT = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapM = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapH = null;
    private Vector<FieldInfo> m_cHeaderFields = null;

    //Categories excluded when purging Android contacts
    private String            m_sExcludedCategoriesA = null;
    
	/** Parse the header packet and match each field with its field info */
	private void updateHeader( ClxPPPData packetData, int iDBID )
	{
		try
    	{
        	String sPacketHeader;
        	Hashtable<String, FieldInfo> cHash = null;
        	
        	// Data type 3 is decoded as UTF-8 and anything else with the default charset.
        	// Uppercasing makes the lookup match the map keys.
        	if ( packetData.m_iDataType == 3 )
        		sPacketHeader = new String( packetData.m_cbData, "UTF-8" ).toUpperCase();
        	else
        		sPacketHeader = new String( packetData.m_cbData ).toUpperCase();

        	// If no ACTION column is present, one is added at index 0, which shifts every other
        	// field right by one.
        	if ( sPacketHeader.indexOf( "ACTION" ) < 0 )
        		sPacketHeader = "ACTION\t" + sPacketHeader;  
        		
        	switch( iDBID )
        	{
        	case 'T':    	cHash = m_cHeaderMapT; break;
        	case 'M':  	 	cHash = m_cHeaderMapM; break;
        	case 'A':		cHash = m_cHeaderMapA; break;
        	case 'D':   	cHash = m_cHeaderMapD; break;
        	case 'H': 		cHash = m_cHeaderMapH; break;
        	default:
        		break;
        	}

        	// With no map for this database the header is skipped and the previous m_cHeaderFields
        	// stays in use.
        	if ( cHash != null )
        	{
            	// The position in this vector is the column number. Unknown field names leave null
            	// gaps.
            	m_cHeaderFields = new Vector<>();
            	
	        	sPacketHeader = sPacketHeader.trim();
	        	
				ClxStringToken t = new ClxStringToken( sPacketHeader, '\t' );
				int iIndex = 0;
				while( t.hasMoreTokens() )
				{
					FieldInfo cField = cHash.get( t.getNextToken() );
					if ( cField != null )
					{
						// Example: a known field at column 3 when the size is 1 grows it to 4,
						// with entries 1 and 2 null.
						if ( iIndex >= m_cHeaderFields.size() )
							m_cHeaderFields.setSize( iIndex + 1 ); //setSize() sets entries to "null"
							
						m_cHeaderFields.set( iIndex, cField );
					}
					
					// At most 151 columns (0 to 150) are read.
					iIndex++;
					
					//Guard against malformed headers with too many fields
					if ( iIndex > 150 )
					{
						Log.d("PPPSync", "updateHeader() - Ending early, too many fields");
						break;
					}
				}
        	}
        	else
        		Log.d("PPPSync", "WARNING!! cHash == null in updateHeader(), ignoring header packet");
    		
    	} catch( Exception e )
    	{
    		Log.e("PPPSync", "updateHeader()", e);
    	}		
	}	
}
