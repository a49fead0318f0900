/*
 * A plain holder of two timestamps, a polling increment that starts at 0, and a login result that
 * starts at -1.
 */
package com.zaldanix.ppp;

import java.util.Date;

public class ClxPPPStatus 
{
  public Date      m_dtLastFileUpdatedTime   = null;
  public Date      m_dtServerTimeUTC         = null;
  public int     	 m_iPollingIncrement       = 0;
  public int       m_iLoginResult            = -1 ;
}
