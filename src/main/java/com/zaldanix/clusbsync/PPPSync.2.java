package com.zaldanix.clusbsync;

import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxPPPHostService;
import com.zaldanix.ppp.ClxPPPPacketInfo;
import com.zaldanix.ppp.ClxPPPStatus;
import com.zaldanix.ppp.ClxStringToken;
import com.zaldanix.ppp.Helper;
import java.util.Date;

/// <summary>
/// Contains all necessary data for syncing a palm device through the web
/// </summary>
public class PPPSync 
{
    /// <summary>
    /// Our PPP Host communications object
    /// </summary>
	private ClxPPPHostService m_cHost = null;
	
    /// <summary>
    /// Our login username
    /// </summary>
	private String m_sUsername = null;
	
    /// <summary>
    /// Our login company code
    /// </summary>
	private String m_sCompanyCode = null;
	
    /// <summary>
    /// Last time we successfully opened and updated a file on the Web
    /// </summary>
	private long m_lLastSyncTimeWeb = 0;
	
    /// <summary>
    /// Last time we successfully opened and updated a file on the PC
    /// </summary>
	protected long m_lLastSyncTime = 0;

    /// <summary>
    /// Last packet we successfully processed, used when the current type isn't supported
    /// </summary>
	private long m_lLastPacketNumber = 0;
	
    /// <summary>
    /// Pending last packet for contacts, only written out to settings once the sync is successfull
    /// </summary>
	private long m_lLastPacketNumberA = 0;
	
    /// <summary>
    /// Pending last packet for events, only written out to settings once the sync is successfull
    /// </summary>
	private long m_lLastPacketNumberD = 0;
	
    /// <summary>
    /// Pending last packet for todos, only written out to settings once the sync is successfull
    /// </summary>
	private long m_lLastPacketNumberT = 0;
    
    /// <summary>
    /// Pending last packet for memos, only written out to settings once the sync is successfull
    /// </summary>
	private long m_lLastPacketNumberM = 0;
	
    /// <summary>
    /// What we had as a last packet before we restarted the last packet
    /// </summary>
	private long m_lRestartOldLowPacket = 0;
	
    /// <summary>
    /// Is the last restart on contacts, events, todos or memos
    /// </summary>
	private long m_lRestartOnType = 0;
	
    /// <summary>
    /// Should we reread all packets from PC to Palm
    /// </summary>
	private boolean m_bRereadPC = false;
	
    /// <summary>
    /// Should we reread all packets from Palm to PC
    /// </summary>
	private boolean m_bRereadHH = false;
	
    /// <summary>
    /// Should we purge our palm application then reread all PC packets
    /// </summary>
	private boolean m_bPurgeHH = false;
	
    /// <summary>
    /// Should we sync contacts
    /// </summary>
	private boolean m_bSyncA = true;
	
    /// <summary>
    /// Should we sync events
    /// </summary>
	private boolean m_bSyncD = true;
	
    /// <summary>
    /// Should we sync todos
    /// </summary>
	private boolean m_bSyncT = true;
	
    /// <summary>
    /// Should we sync memos
    /// </summary>
	private boolean m_bSyncM = true;

    /// <summary>
    /// Are we waiting for the PC (web) side of the sync
    /// </summary>
	private boolean m_bWaitForPC = false;
	
    /// <summary>
    /// Should we stop and cancel our sync
    /// </summary>
	private boolean m_bCancel = false;

    /// <summary>
    /// Did the last sync succeed
    /// </summary>
	private boolean m_bLastSyncSucceeded = false;
	
    /// <summary>
    /// Are we restarting our sync service
    /// </summary>
	private boolean m_bRestartingService = false;
	
    /// <summary>
    /// Did we purge our dejaoffice application, only used during PPP sync
    /// </summary>
	private boolean m_bPurged = false;

    /// <summary>
    /// Does the user want to sync contacts from ClxUSBSync to Android
    /// </summary>
	protected boolean m_bSyncToAndroidContact = false;

    /// <summary>
    /// Does the user want to sync calendar from ClxUSBSync to Android
    /// </summary>
	protected boolean m_bSyncToAndroidCalendar = false;

    /// <summary>
    /// Used for syncing to android
    /// </summary>
	private ContactsSyncInterface m_cContactsSync = null;
	
    /// <summary>
    /// Used for syncing to android
    /// </summary>
	private CalendarSync m_cCalendarSync = null;
	
    /// <summary>
    /// Should we always read all packets from the start instead of from the last packet number
    /// </summary>
    private boolean DEBUG_READ_ALL_PACKETS = false;

    /// <summary>
    /// Number of records synced to the HH in this sync
    /// </summary>
    private int m_iSyncedRecordsToHH = 0;

    /// <summary>
    /// List of categories that should be excluded by contact
    /// </summary>
    private String m_sExcludedCategoriesA = null;
    
    /// <summary>
    /// List of categories that should be excluded by event
    /// </summary>
    private String m_sExcludedCategoriesD = null;

    /// <summary>
    /// List of categories that should be excluded by todo
    /// </summary>
    private String m_sExcludedCategoriesT = null;

    /// <summary>
    /// List of categories that should be excluded by memo
    /// </summary>
    private String m_sExcludedCategoriesM = null;
    
    /// <summary>
    /// Used to update the web page display
    /// </summary>
    public interface PPPSyncCallback
    {
	    /**
	     * iStage is a stage index from 0 to 13, and iPercent is the overall percent from the stage
	     * table.
	     */
	    public void onStage(int iStage, int iPercent);
	    public void onComplete();
    };

    /// <summary>
    /// Used to update the web page display
    /// </summary>
    public PPPSyncCallback m_cSyncCallback = null;

    /// <summary>
    /// Indicates what stage mode is being used, 0 = Default mode, 1 = No Android stages, 2 = Wifi to Android
    /// </summary>
    protected int m_iStageMode = 0;
    
    /// <summary>
    /// Progress percent at the start of each stage, indexed by stage
    /// </summary>
    private final int[] m_Stages = {0, 10, 20, 25, 30, 35, 45, 55, 64, 72, 80, 88, 94, 100};
      
    /**
     * This must stay the same length as m_Stages, because calculatePercent bounds the next-stage
     * lookup with m_Stages.length.
     */
    private final int[] m_StagesNoAndroid = {0, 10, 20, 30, 40, 50, 55, 55, 66, 76, 86, 94, 100, 100}; //mStagesNoAndroid, same size as mStages
    
    /**
     * Every stage but the last maps to 0, so in this mode the bar shows nothing until the final
     * stage.
     */
    private final int[] m_StagesWifiToAndroid = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100}; //mStagesWifiToAndroid, same size as mStages

    /// <summary>
    /// We increment this each time we successfully send a package to be synced to the PC
    /// </summary>
    private int m_iPacketsSyncedToPC = 0;
    
    /// <summary>
    /// Cancel the sync, including any Android sync in progress
    /// </summary>
	public void cancel()
	{
		try
		{
			Log.d("PPPSync", "cancel()");
			
			// The flag is only checked between packets, conduits and records. Work already under
			// way finishes its current record first.
			m_bCancel = true;
			
            // The Android sync objects may still be null if that sync has not been set up.
            if (m_cContactsSync != null)
            {
                m_cContactsSync.cancel();
            }
            if (m_cCalendarSync != null)
            {
                m_cCalendarSync.cancel();
            }
		}
		catch(Exception ex)
		{
			Log.e("PPPSync", "cancel()", ex);
		}
	}

    /// <summary>
    /// Check what conduits we want to sync with this user
    /// </summary>
    private void checkConduitsForSync()
    {
        try
        {
            String sConduits;
            String sExcludedAll = "";
            String sExcludedA = "";
            String sExcludedD = "";
            String sExcludedT = "";
            String sExcludedM = "";
            String sCategory;
            char cType;
            String sName;
            String sProductCode;
            ClxPPPPacketInfo cInfo = null;
            
            cInfo = m_cHost.GetIDPacketInfo(true);
            if (cInfo != null)
            {
                sConduits = cInfo.m_sConduits;
                // This can only turn conduits off, never back on. If no ID packet comes back,
                // every conduit stays enabled.
                if (sConduits.indexOf('A') < 0) 
                {
                    m_bSyncA = false;
                    Log.d("PPPSync", "CheckConduitsForSync() - Not syncing contacts");
                }
                if (sConduits.indexOf('D') < 0) 
                {
                    m_bSyncD = false;
                    Log.d("PPPSync", "CheckConduitsForSync() - Not syncing events");
                }
                if (sConduits.indexOf('T') < 0) 
                {
                    m_bSyncT = false;
                    Log.d("PPPSync", "CheckConduitsForSync() - Not syncing todos");
                }
                if (sConduits.indexOf('M') < 0) 
                {
                    m_bSyncM = false;
                    Log.d("PPPSync", "CheckConduitsForSync() - Not syncing memos");
                }
                
                sExcludedAll = cInfo.m_sExcludedCategories;
                // An empty or missing list leaves all the excluded-category fields untouched.
                if (sExcludedAll != null && !sExcludedAll.equals(""))
                {
                    // Entries look like "<type char>?<category name>", separated by commas
                    ClxStringToken sParse = new ClxStringToken(sExcludedAll, ',');
                    while (sParse.hasMoreTokens()) 
                    {
                        sCategory = sParse.getNextToken();
                        // Each token must be at least two characters long. A shorter token throws,
                        // and the catch below then ends the whole method, so the excluded lists
                        // and the product code are not saved. Type letters other than A, D, T and
                        // M are ignored.
                        cType = sCategory.charAt(0);
                        sName = sCategory.substring(2);
                        switch (cType)
                        {
                            case 'A':
                                // Names are joined with ';', e.g. tokens "A?Home" and "A?Work"
                                // give "Home;Work" once the trailing separator is stripped.
                                sExcludedA += sName + ";";
                                break;
                            case 'D':
                                sExcludedD += sName + ";";
                                break;
                            case 'T':
                                sExcludedT += sName + ";";
                                break;
                            case 'M':
                                sExcludedM += sName + ";";
                                break;
                        }
                    }

                    // Strip the trailing separator
                    if (sExcludedA.length() > 0)
                        sExcludedA = sExcludedA.substring(0, sExcludedA.length() - 1);
                    if (sExcludedD.length() > 0)
                        sExcludedD = sExcludedD.substring(0, sExcludedD.length() - 1);
                    if (sExcludedT.length() > 0)
                        sExcludedT = sExcludedT.substring(0, sExcludedT.length() - 1);
                    if (sExcludedM.length() > 0)
                        sExcludedM = sExcludedM.substring(0, sExcludedM.length() - 1);

                    // The fields are only assigned when the web sent a non-empty list. Otherwise
                    // they keep their earlier values, which start as null.
                    m_sExcludedCategoriesA = sExcludedA;
                    m_sExcludedCategoriesD = sExcludedD;
                    m_sExcludedCategoriesT = sExcludedT;
                    m_sExcludedCategoriesM = sExcludedM;
                }

                if (App.DB != null)
                {
                    // Save off the sync engine prod code
                    sProductCode = cInfo.m_sProductCode;
					if (sProductCode != null && sProductCode.length() > 0)
					{
                        App.DB.setPrefStr("clProductCode", sProductCode);
                        // The registered flag is stored only together with a non-empty product
                        // code.
                        App.DB.setPrefLong("clRegistered", cInfo.m_bRegistered?1L:0L);
					}
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("PPPSync", "checkConduitsForSync()", ex);
        }
    }
    
    /// <summary>
    /// Check if the values on the web have changed
    /// </summary>
    private boolean isWebChanged()
    {
    	boolean bRet = false;

    	try
    	{
            // Turn sending off while retrieving the status packet, and back on at the end of the function
            m_cHost.EnableSending(false);
            
            ClxPPPStatus cStatus = m_cHost.GetStatusPacket();
            if(cStatus != null)
            {
	            // Any difference counts as changed, including a web time older than the one
	            // stored.
	            if (cStatus.m_dtLastFileUpdatedTime.getTime() != m_lLastSyncTimeWeb)
	                bRet = true;
            }
            else
            {
            	Log.d("PPPSync", "isWebChanged() - failed to retrieve status packet");
            }
            
            m_cHost.EnableSending(true);
            
            Log.d("PPPSync", "isWebChanged() returning " + String.valueOf(bRet));
    	}
    	catch(Exception ex)
    	{
            Log.e("PPPSync", "isWebChanged()", ex);
    	}
        
        // When no status packet arrives or a call throws, this returns false, so the web is
        // treated as unchanged.
        return bRet;
    }

    /// <summary>
    /// Log the programs settings
    /// </summary>
    private void logSettings()
    {
        if (m_lLastSyncTime != 0)
            Log.d("PPPSync", "[Settings] Last Sync Time: " + Helper.ConvertDate(new Date(m_lLastSyncTime), 1, false));
        else
            Log.d("PPPSync", "[Settings] Last Sync Time: Never");

        Log.d("PPPSync", "[Settings] Reread HH: " + String.valueOf(m_bRereadHH));
        Log.d("PPPSync", "[Settings] Reread PC: " + String.valueOf(m_bRereadPC));
        Log.d("PPPSync", "[Settings] Purge and Reload: " + String.valueOf(m_bPurgeHH));
        Log.d("PPPSync", "[Settings] Login Name: " + m_sUsername);
        Log.d("PPPSync", "[Settings] Company Code: " + m_sCompanyCode);
        Log.d("PPPSync", "[Settings] Sync Android Contacts: " + m_bSyncToAndroidContact);
        Log.d("PPPSync", "[Settings] Sync Android Calendar: " + m_bSyncToAndroidCalendar);
    }

    /// <summary>
    /// Update the sync display
    /// </summary>
    /// <param name="iStage">Where we are in our process</param>
    /// <param name="iPercent">What percent of done we are</param>
    private void updateDisplay(int iStage, int iPercent)
    {
    	// Without a callback, progress updates are dropped.
    	if(m_cSyncCallback != null)
    		m_cSyncCallback.onStage(iStage, iPercent);
    }
    
    /// <summary>
    /// Update the sync display
    /// </summary>
    private void updateDisplay(int iStage, int iNumber, int iNumTotal)
    {
    	// The percent is taken from the table for the current stage mode, scaled by how far
    	// through the stage we are.
    	updateDisplay(iStage, calculatePercent(iStage, iNumber, iNumTotal));
    }
    
    /// <summary>
    /// Calculate the percentage of our progressbar to represent the requested stage
    /// </summary>
    /// <param name="iStage">Where we are in our process</param>
    /// <param name="iNumber">The number of records processed</param>
    /// <param name="iNumTotal">The total number of records to be processed</param>
    private int calculatePercent(int iStage, int iNumber, int iNumTotal)
    {
    	int iRet = 0;
    	int iNextStagePercent;
    	int iCurrentStagePercent;
        int iStageProgress = 0;
    	
        try
        {
            // With a total of 0, the result is the start of the stage. Integer division truncates,
            // e.g. 2 of 3 is 66.
            if(iNumTotal > 0)
                iStageProgress = iNumber * 100 / iNumTotal;

            // iStage must be 0 to 13, the length of the stage tables. Any other value throws, and
            // the catch returns 0.
            iCurrentStagePercent = m_Stages[iStage];
            
            if(m_iStageMode == 1)
            	iCurrentStagePercent = m_StagesNoAndroid[iStage];
            else
            if(m_iStageMode == 2)
            	iCurrentStagePercent = m_StagesWifiToAndroid[iStage];
            
            // The last stage has no next entry, so it runs up to 100.
            if(iStage + 1 < m_Stages.length)
            {
            	iNextStagePercent = m_Stages[iStage + 1];
            	
            	if(m_iStageMode == 1)
            		iNextStagePercent = m_StagesNoAndroid[iStage + 1];
                else
                if(m_iStageMode == 2)
                	iNextStagePercent = m_StagesWifiToAndroid[iStage + 1];
            }
            else
            	iNextStagePercent = 100;
            
            iRet = iCurrentStagePercent;
            // For example, stage 1 in mode 0 with 3 of 6 done gives 50% of the 10 to 20 span, so
            // the result is 15.
            if(iStageProgress > 0)
            	iRet += ((iStageProgress * (iNextStagePercent - iCurrentStagePercent) / 100));
        }
    	catch(Exception ex)
    	{
            Log.e("PPPSync", "calculatePercent()", ex);
    	}
        
        return iRet;
    }
    
    /// <summary>
    /// Process the packets from the web for each conduit
    /// </summary>
    private void processChangesFromWeb()
    {
        int[] iConduits = { 'A', 'D', 'T', 'M' };
        long lPacketNumber = 0;
        int iOnPacket = 0;
        int iPacketCount = 0;
        int iConduitsLoop = 4;
        int iSyncedRecords = 0;
        long lHighestPacketProcessed = 0;
        long lCurrentProcessing;
        long lLowestPacketNumber;
        long lHighestPacketNumber;
        int iStage = 0;
        
        try
        {
        	long currentTimeMS = System.currentTimeMillis();
        	// The PC sync time is stored before any packet is processed, so it is set even if the
        	// run is cancelled or fails.
        	App.DB.setPrefLong("lastSync_PcTime", currentTimeMS);
        	Log.d("PPPSync", "Setting Last PC Sync time: " + currentTimeMS);
            // When the host has no per-type support, only the first slot ('A') is run, once. It
            // reads and writes the shared m_lLastPacketNumber instead of the per-conduit values.
            if (!m_cHost.IsCurrentTypeSupported())
            	iConduitsLoop = 1;
            
            for(int one = 0; one < iConduitsLoop; one++)
            {
            	// Stop syncing and restart the service
            	if(m_bRestartingService)
            		break;
            	
            	switch(iConduits[one])
                {
                    case 'A':
                    	iStage = 1;
                        break;
                    case 'D':
                    	iStage = 2;
                        break;
                    case 'T':
                    	iStage = 3;
                        break;
                    case 'M':
                    	iStage = 4;
                        break;
                }
            	
            	updateDisplay(iStage, 0, 0);
            	
                if (m_bCancel)
                {
                    Log.d("PPPSync", "ProcessChangesFromWeb() returning early - m_bCancel = true");
                    // An early return here also skips updateUserLabels below.
                    return;
                }
                Log.d("PPPSync", "Processing type " + (char)iConduits[one]);
                m_cHost.SetCurrentType(iConduits[one]);

                lPacketNumber = 0;
                if (m_cHost.IsCurrentTypeSupported())
                {
                	switch(iConduits[one])
                	{
                		case 'A':
                			lPacketNumber = m_lLastPacketNumberA;
                			break;
                		case 'D':
                			lPacketNumber = m_lLastPacketNumberD;
                			break;
                		case 'T':
                			lPacketNumber = m_lLastPacketNumberT;
                			break;
                		case 'M':
                			lPacketNumber = m_lLastPacketNumberM;
                			break;
                		default:
                			lPacketNumber = 0;
                			break;
                	}
                }
                else
                	lPacketNumber = m_lLastPacketNumber;

                // Update Lowest and Highest packet numbers
                lHighestPacketNumber = m_cHost.GetHighestPacketNumber();
                lLowestPacketNumber = m_cHost.GetLowestPacketNumber();
                Log.d("PPPSync", "------------- Processing packets " + String.valueOf(lLowestPacketNumber) + " to " + String.valueOf(lHighestPacketNumber) + " -------------");

                // Use if testing to read all packets each sync
                if (DEBUG_READ_ALL_PACKETS)
                	lPacketNumber = 1;

                Log.d("PPPSync", "lPacketNumber = " + lPacketNumber);
                // Our packet number is past the lowest one, so lets use the lowest packet
                if (lLowestPacketNumber < lPacketNumber && m_bLastSyncSucceeded && lLowestPacketNumber > 0)
                {
                    Log.d("PPPSync", "WARNING!! Packet numbering is off, using lowest packet number instead");
                    lPacketNumber = lLowestPacketNumber - 1;
                    Log.d("PPPSync", "lPacketNumber = " + lPacketNumber);
                }

                // If we have restarted, set the Lowest Packet on the web to what it was when we restarted
                // This makes it so our progress reporting is still correct
                if (m_lRestartOldLowPacket > 0 && m_lRestartOnType == iConduits[one])
                {
                    Log.d("PPPSync", "Restoring old lowest packet number from restart: " + String.valueOf(m_lRestartOldLowPacket));
                    // After a restart, the web's lowest packet has moved up by the packets already
                    // removed, and that gap becomes the starting position. For example, an old low
                    // of 100 and a current low of 110 start iOnPacket at 10 and keep the bar from
                    // jumping back.
                    iOnPacket = (int)(lLowestPacketNumber - m_lRestartOldLowPacket);
                    lLowestPacketNumber = m_lRestartOldLowPacket;
                }
                else
                    iOnPacket = 0;

                lCurrentProcessing = m_cHost.ParsePacket(lPacketNumber + 1);

                // Get the number of changes to be processed
                if (lCurrentProcessing > 0)
                    iPacketCount = (int)(lHighestPacketNumber - lCurrentProcessing) + 1;
                else
                    iPacketCount = 0;
                
                // This holds whenever any restart is pending, whichever conduit is current. The
                // total then spans from the restored lowest packet, e.g. low 100 and high 149 give
                // 50.
                if (m_lRestartOldLowPacket > 0)
                    iPacketCount = (int)(lHighestPacketNumber - lLowestPacketNumber) + 1;
                Log.d("PPPSync", "iOnPacket = " + iOnPacket + ", iPacketCount = " + iPacketCount);

                lHighestPacketProcessed = 0;
                iSyncedRecords = 0;
                while (lCurrentProcessing > 0)
                {
                	if(m_bCancel)
                	{
                		Log.d("PPPSync", "ProcessChangesFromWeb() returning early - m_bCancel = true");
                		break;
                	}
                	
	                // Restart the service once 10 packets have been processed
	                if (iSyncedRecords >= 10)
	                {
	                    m_bRestartingService = true;
	                    m_lRestartOldLowPacket = lLowestPacketNumber;
	                    m_lRestartOnType = iConduits[one];
	                }

	                // Do the actual work
	                if (!m_bRestartingService)
	                {
	                	processUpdatePacket(iOnPacket, iPacketCount);
                        // This counts packets sent for processing, including ones whose processing
                        // then reported an error.
                        m_iPacketsSyncedToPC++;
	                    int error = m_cHost.GetLastError();
                        // A non-zero error ends only this conduit's packets. The outer loop still
                        // moves on to the next conduit.
                        if(error == 0)
	                    {
	                        m_bWaitForPC = false;
	
	                        // Determine what the highest packet we processed in all of our sessions
	                        if (lCurrentProcessing > lHighestPacketProcessed)
	                            lHighestPacketProcessed = lCurrentProcessing;
	
	                        lCurrentProcessing = m_cHost.ParsePacket(lCurrentProcessing + 1);
	                        iSyncedRecords++;
	                        iOnPacket++;
	                        
	                        updateDisplay(iStage, iOnPacket, iPacketCount);

	                        // Write the packet as we go
	                        if (m_cHost.IsCurrentTypeSupported())
	                        {
	                        	switch(iConduits[one])
	                        	{
	                        		case 'A':
	                                    m_lLastPacketNumberA = lHighestPacketProcessed;
	                        			break;
	                        		case 'D':
	                                    m_lLastPacketNumberD = lHighestPacketProcessed;
	                        			break;
	                        		case 'T':
	                                    m_lLastPacketNumberT = lHighestPacketProcessed;
	                        			break;
	                        		case 'M':
	                                    m_lLastPacketNumberM = lHighestPacketProcessed;
	                        			break;
	                        	}
	                        	
                        		// The position is saved after every packet, not only at the end. A
                        		// cancel, error or restart then resumes after the last packet that
                        		// completed.
                        		saveSettingLastPacketNumber(iConduits[one]);
	                        }
	                        else
	                        {
	                            m_lLastPacketNumber = lHighestPacketProcessed;
	                            saveSettingLastPacketNumber(0);
	                        }
	                    }
	                    else
	                        break; // Some kind of problem processing the packet, so get out
	                }
	                else
	                    break; // Get out of loop because we are restarting service
                }
                
                // If we are done restarting, then clear our restarting variable
                if (!m_bRestartingService)
                {
                    // The restart state is cleared only once the conduit that triggered it
                    // finishes without starting a new restart. Other conduits leave it in place.
                    if(iConduits[one] == m_lRestartOnType)
                    {
                        m_lRestartOnType = 0;
                        m_lRestartOldLowPacket = 0;
                    }
                }
                
                if (lHighestPacketProcessed > 0)
                {
                    // If cancelled, go back to the packet before
                    if (m_bCancel)
                        lHighestPacketProcessed--;

                    // Remove old packets
                    if (!DEBUG_READ_ALL_PACKETS)
                        m_cHost.RemoveOldPackets(lHighestPacketProcessed, 2);

                    // Write the final values, but only if something happened
                    if (m_cHost.IsCurrentTypeSupported())
                    {
                    	switch(iConduits[one])
                    	{
                    		case 'A':
                    			m_lLastPacketNumberA = lHighestPacketProcessed;
                    			break;
                    		case 'D':
                    			m_lLastPacketNumberD = lHighestPacketProcessed;
                    			break;
                    		case 'T':
                    			m_lLastPacketNumberT = lHighestPacketProcessed;
                    			break;
                    		case 'M':
                    			m_lLastPacketNumberM = lHighestPacketProcessed;
                    			break;
                    	}
                    	
                		saveSettingLastPacketNumber(iConduits[one]);
                    }
                    else
                    {
                        m_lLastPacketNumber = lHighestPacketProcessed;
                        saveSettingLastPacketNumber(0);
                    }
                }
            }
            
            updateUserLabels();

            Log.d("PPPSync", "processChangesFromWeb() END");
        }
        catch(Exception ex)
        {
            Log.e("PPPSync", "processChangesFromWeb", ex);
        }
    }
    
    /// <summary>
    /// Process all changes to the palm to be sent to the PC side
    /// </summary>
    private void processChangesFromHH()
    {
        int[] iConduits = { 'A', 'D', 'T', 'M' };
        int iStage;
        
        try
        {
        	Log.d("PPPSync", "processChangesFromHH()");
        	
            if (m_bCancel)
            {
                Log.d("PPPSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
                return;
            }

            // Sync the Android database
            if(!m_bPurged)
                syncFromAndroidDb();

            // All four conduits are always visited here, whether or not the host supports per-type
            // packets. Each one is skipped only if it was turned off in checkConduitsForSync.
            for(int one = 0; one < 4; one++)
            {
            	// Check if we wish to sync this conduit
            	if((iConduits[one] == 'A' && !m_bSyncA) ||
            			(iConduits[one] == 'D' && !m_bSyncD) ||
            			(iConduits[one] == 'T' && !m_bSyncT) ||
            			(iConduits[one] == 'M' && !m_bSyncM))
            	{
                    Log.d("PPPSync", "Skipping conduit " + String.valueOf((char)iConduits[one]) + ", not enabled for sync");
            		continue;
            	}
            	
            	switch(iConduits[one])
            	{
                    case 'A':
                    	Log.d("PPPSync", "----------------- Sending Contact Changes -----------------");
                        // Handheld-to-web stages are 7 to 10, in the same conduit order as the web
                        // side.
                        iStage = 7;
                    	break;
                    case 'D':
                    	Log.d("PPPSync", "----------------- Sending Event Changes -----------------");
                        iStage = 8;
                    	break;
                    case 'T':
                    	Log.d("PPPSync", "----------------- Sending ToDo Changes -----------------");
                        iStage = 9;
                    	break;
                    case 'M':
                    	Log.d("PPPSync", "----------------- Sending Memo Changes -----------------");
                        iStage = 10;
                    	break;
                    default:
                    	continue;
            	}
            	
            	updateDisplay(iStage, 0, 0);

                m_cHost.SetCurrentType(iConduits[one]);
                // The first call is passed true, and each later call false, until it reports there
                // are no more records.
                boolean bContinue = getNextRecord(iConduits[one], true);
                int iCount = 0;

                // Walk through the changed records
                while (bContinue)
                {
                    iCount++;
                    
                    if (m_bCancel)
                    {
                        Log.d("PPPSync", "ProcessChangesFromBB() returning early - m_bCancel = true");
                        break;
                    }
                    bContinue = getNextRecord(iConduits[one], false);
                }
                Log.d("PPPSync", "Finished processing " + iCount + " records");
            }
        }
        catch (Exception ex)
        {
            Log.e("PPPSync", "processChangesFromHH()", ex);
        }
    }
    
    /// <summary>
    /// Create a new record or update and existing record
    /// based on what is returned by the ParseRecord function
    /// </summary>
    private void processUpdatePacket(int iOnPacket, int iPacketCount)
    {
        ClxPPPData data = null;
        ClxPPPData dataHeader = null;
        String sType = "";
        String sCommand = "";
        int iConduit;
        String sString;
        int iLength;
        int iPacketSize = 0;
        // Stage 2 is only a default for progress when the type is not recognised.
        int iStage = 2;

        try
        {
            Log.setLogStage(0);
            // A packet holds a command record, then a header record, then the data records.
            data = m_cHost.ParseRecord(); // Command Record
            
            if(data != null)
            	dataHeader = m_cHost.ParseRecord(); // Header record

            iPacketSize = m_cHost.GetPacketSize();

            if(data == null || dataHeader == null)
            {
                // Check for resync request
                if(data != null && (data.m_iDataFlag & 2) != 0)
                {
                    Log.d("PPPSync", "PC side requested resend of data, enabling reread flag");
                    m_bRereadHH = true;
                }
                else
                    Log.d("PPPSync", "Failed to retrieve command/header records from packet");
            }
            else
            {
                Log.setLogStage(1);

                // Data type 3 is UTF-8
               if(data.m_iDataType == 3)
                   sString = new String(data.m_cbData, "UTF-8").trim();
               else
                   sString = new String(data.m_cbData).trim();

                // The command record is tab separated, with the command first and the application
                // type second.
                ClxStringToken sParse = new ClxStringToken(sString, (char) 9);

                sCommand = sParse.getNextToken().toLowerCase();
                sType = sParse.getNextToken().toLowerCase();
                
               
                Log.d("PPPSync", "Packet type: " + sType + ", Command: " + sCommand);
                Log.setLogStage(2);

                // Determine the type and process the packet
                iConduit = 0;
                // An unknown type leaves iConduit at 0, so the packet is logged as unsupported and
                // its records are not read.
                if(sType.equals("addr"))
                {
                	iStage = 1;
                    iConduit = 'A';
                }
                else if(sType.equals("cal"))
                {
                	iStage = 2;
                    iConduit = 'D';
                }
                else if(sType.equals("todo"))
                {
                	iStage = 3;
                    iConduit = 'T';
                }
                else if(sType.equals("memo"))
                {
                	iStage = 4;
                    iConduit = 'M';
                }

                Log.setLogStage(3);

                if(iConduit != 0)
                {
                    Log.setLogStage(30001);

                    // A purge clears every enabled conduit, not just the one named in the packet.
                    // m_bPurged then makes processChangesFromHH skip the Android database sync.
                    if (sCommand.equals("clxppp-purge"))
                    {
                        Log.setLogStage(30002);
                        // Check if we wish to sync this conduit
                    	if(m_bSyncA)
                            purgeHH('A');

                        Log.setLogStage(30003);
                    	if(m_bSyncD)
                            purgeHH('D');

                        Log.setLogStage(30004);
                    	if(m_bSyncT)
                            purgeHH('T');

                        Log.setLogStage(30005);
                    	if(m_bSyncM)
                            purgeHH('M');

                        Log.setLogStage(30006);
                    	
                        m_bPurged = true;
                    }
	                Log.setLogStage(4);

                    // Process the header record
                    updateHeader(dataHeader, iConduit);
	                Log.setLogStage(5);
                    data = m_cHost.ParseRecord();
	                Log.setLogStage(6);

                    // Parse the data records
                    iLength = 0;
                    String log = "";
                    while (data != null && m_bCancel == false)
                    {
                        // This is the position within the packet. It is combined with the packet
                        // index so one stage moves smoothly across all packets, e.g. packet 2 of 5
                        // at 40% gives 240 of 500, or 48% of the stage. A packet size of 0 throws
                        // and ends the packet through the catch.
                        int percentDone = m_cHost.GetPacketPosition() * 100 / iPacketSize;
                        // Progress is logged every fifth record, skipping the first.
                        if (iLength % 5 == 0 && iLength > 0) 
                        {
                            log = "Processing record #" + iLength + " in packet";
                            log += " (Total synced: " + m_iSyncedRecordsToHH;
                            log += ")";
                            log += " (" + percentDone + "%)";
                            Log.d("PPPSync", log);
                        }
                        
                        // Update display
                        updateDisplay(iStage, calculatePercent(iStage, (iOnPacket * 100) + percentDone, iPacketCount * 100));

                        // A record that fails to update stops the rest of this packet without
                        // marking any error here.
                        if (updateRecord(data, iConduit))
                        {
                            m_iSyncedRecordsToHH++;
	                        iLength++;
                            data = m_cHost.ParseRecord();
	                        // At most 20000 records are taken from one packet. Anything after that
	                        // is not read.
	                        if (iLength > 20000)
	                        {
	                            Log.d("PPPSync", "DejaLinkSync.ProcessUpdatePacket() - Ending early, too many records in packet");
	                            break;
	                       }
                        }
                        else
                            break;
                    }
                    Log.setLogStage(7);
                }
                else
                    Log.d("PPPSync", "Unsupported application type: " + sType);
            }
        }
        catch (Exception ex)
        {
    		Log.e("PPPSync", "DejaLinkSync.ProcessUpdatePacket()", ex);
        }
        // The log stage is reset even when the packet threw.
        Log.setLogStage(0);
    }

    /// <summary>
    /// Purges the handheld data of the requested type, passing along its excluded categories
    /// </summary>
    /// <param name="iConduit">Which conduit we want to purge</param>
    private void purgeHH(int iConduit)
    {
        String[] aExcluded = null;
        
        // A conduit letter other than A, D, T or M passes a null exclusion list.
        switch(iConduit)
        {
        	case 'A':
                if (m_sExcludedCategoriesA != null)
                    aExcluded = m_sExcludedCategoriesA.split(";");
        		break;
        	case 'D':
                if (m_sExcludedCategoriesD != null)
                    aExcluded = m_sExcludedCategoriesD.split(";");
        		break;
        	case 'T':
                if (m_sExcludedCategoriesT != null)
                    aExcluded = m_sExcludedCategoriesT.split(";");
        		break;
        	case 'M':
                if (m_sExcludedCategoriesM != null)
                    aExcluded = m_sExcludedCategoriesM.split(";");
        		break;
        }

        purgeHH(iConduit, aExcluded);
    }        
}
