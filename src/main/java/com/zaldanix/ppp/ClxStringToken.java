package com.zaldanix.ppp;

public class ClxStringToken
{
  private String   m_sString;
  private int 	   m_iLastPos;
  private String   m_sToken;
  private char     m_cToken;
  private int      iStrLen;

  public ClxStringToken(String sString, char cTokens)
  {
    m_sToken = null;
    m_sString = sString;
    m_iLastPos = 0;
    m_cToken = cTokens;

    iStrLen = sString.length();
  }
    
  public ClxStringToken(String sString, String sTokens)
  {
    m_cToken = 0;
    m_sString = sString;
    m_iLastPos = 0;
    m_sToken = sTokens;

    iStrLen = sString.length();
  }
    
  public void setString(String sString)
  {
    m_sString = sString;
    m_iLastPos = 0;

    iStrLen = sString.length();
  }
    
  public String getNextToken(String sTokens)
  {
    m_sToken = sTokens;
    m_cToken = 0;
    
    return getNextToken();
  }
    
  public String getNextToken(char cTokens)
  {
    m_sToken = null;
    m_cToken = cTokens;
    
    return getNextToken();
  }

  public String getNextToken()
  {
    String 				sTokenStr;
    int 						iPos;
    int 						iNumToRemove;

    // If there are no more tokens, then return an empty string.
    if (hasMoreTokens() == false)
      return "";

    // Find starting position of token
    if (m_sToken == null)
      iPos = m_sString.indexOf(m_cToken, m_iLastPos);
    else
      iPos = m_sString.indexOf(m_sToken, m_iLastPos);

    // Without a further separator the rest of the string is the token
    if (iPos < 0)
      sTokenStr = m_sString.substring(m_iLastPos);
    else
      sTokenStr = m_sString.substring(m_iLastPos, iPos);
        
    // Set next search position and return token.
    m_iLastPos = iPos;
        
    // Move the position to the next character after the separator. If that
    // is past the end of the string, then set iLastPos to -1.
    if (iPos >= 0)
    {
      if (m_sToken == null)
        iNumToRemove = 1;
      else
        iNumToRemove = m_sToken.length();
        
      m_iLastPos = iPos + iNumToRemove;
        
      // Set the position to a flag value of -1 so that any time hasMoreTokens()
      // is called after the end of the string, it can immediately return a value.
      if (m_iLastPos >= iStrLen)
        m_iLastPos = -1;
    }

    return sTokenStr;
  }

  public boolean hasMoreTokens()
  {
    return (m_iLastPos != -1)?true:false;
  }
}
