/*
 * Reads and writes the 34-byte packet header at the start of a buffer: a 4-byte iteration number
 * passed through Helper.swabInt, a 20-byte sync time string at offset 4, and a 10-byte version
 * string at offset 24.
 */
package com.zaldanix.ppp;

import java.util.Date;

public class ClxPPPPacketHeader 
{
  public int       m_iSyncIterationNumber = 1;
  public Date      m_dSyncTime            = null; // Use Helper.ConvertDate() to convert from char[] to Date to char[]
  /**
   * 1.0 marks raw records; ClxPPPPacket sets 2.0 when it compresses.
   */
  public String    m_sVersion             = VERSION_PPP;
  
	public static final String VERSION_PPP = "1.0";
	public static final String VERSION_PPP_2 = "2.0";
  
  // Builds and initializes a new ClxPPPPacketHeader.
  public ClxPPPPacketHeader()
  {

  }
  
  void ConvertFromBytes(byte bytes[])
  {
    int iOffset = 0;
    
    m_iSyncIterationNumber = Helper.byteArrayToInt(bytes, iOffset);
    m_iSyncIterationNumber = Helper.swabInt(m_iSyncIterationNumber);
    iOffset += 4;
    
    m_dSyncTime = Helper.ConvertDate(new String(bytes, iOffset, 20).trim(), 1, false);
    iOffset += 20;
    
    m_sVersion = (new String(bytes, iOffset, 10).trim());
  }
  
  void ConvertToBytes(byte bytes[])
  {
    int iOffset = 0;
    
    Helper.intToByteArray(Helper.swabInt(m_iSyncIterationNumber), bytes, iOffset);
    iOffset += 4;
    
    Helper.CopyStringToBytes(Helper.ConvertDate(m_dSyncTime, 1, false), bytes, iOffset);
    // An absolute offset, so the version lands at 24 whatever the length of the date text.
    iOffset = 24; 
    
    Helper.CopyStringToBytes(m_sVersion, bytes, iOffset);
  }
  
  int GetDataSize()
  {
    return 34;
  }
}
