/*
 * Holds identifying and configuration values for a sync party, with defaults such as a maximum
 * packet size of 10000 and a record count of -1.
 */
package com.zaldanix.ppp;

import java.util.Date;

public class ClxPPPPacketInfo 
{
  public String    m_sApp              = "";
  public String    m_sID1              = "";
  public String    m_sID2              = "";
  public int       m_iMaxPacketSize    = 10000;
  public String    m_sConduits         = "ADTM";
  public Date      m_dtLastSyncDate    = null;
  public int       m_iRecordCount      = -1;
  public String    m_sDisplayName      = "";
  public boolean   m_bHH               = false;
  public String    m_sExcludedCategories  = "";
  public int       m_iSupportedVersion = 1;
  public int       m_iRequiredVersion  = 1;
  public String    m_sProductCode      = "";
  public boolean   m_bRegistered       = false;
  
  /**
   * This overloads rather than overrides Object.equals, so collections do not call it; only the
   * app and the two ID strings are compared.
   */
  public boolean equals(ClxPPPPacketInfo info)
  {
    boolean bRet = false;
    
    if (null != info &&
        m_sApp.equals(info.m_sApp) &&
        m_sID1.equals(info.m_sID1) &&
        m_sID2.equals(info.m_sID2))
      bRet = true;
    
    return bRet;
  }
}
