/*
 * Serializes one typed data record to and from a byte buffer: a 20-byte type name, then three
 * 4-byte integers for data type, flag and payload length, each passed through Helper.swabInt, then
 * the payload. GetDataSize gives the full record length, which the packet code uses to step from
 * one record to the next.
 */
package com.zaldanix.ppp;

public class ClxPPPData 
{
    public static final int DATA_TYPE_NONE        = 0;
    public static final int DATA_TYPE_STRING      = 1;
    public static final int DATA_TYPE_BINARY      = 2;
    public static final int DATA_TYPE_UTF8				= 3;
    
    public static final int DATA_FLAG_NONE        = 0;
    public static final int DATA_FLAG_DEALLOCATE  = 1;
    public static final int DATA_FLAG_RESEND      = 2;
    public static final int DATA_FLAG_PURGE       = 4;
    
    public String m_sType = null;
    public int m_iDataSize = 0;
    public int m_iDataType = DATA_TYPE_NONE;
    public int m_iDataFlag = DATA_FLAG_NONE;
    public byte[] m_cbData = null;
    
    public int GetBaseDataSize()
    {
    	// A fixed 32-byte header: 20 bytes for the type name plus three 4-byte integers.
    	return 20 + 4 + 4 + 4;
    }
    
    public int GetDataSize()
    {
    	return GetBaseDataSize() + m_iDataSize;
    }
    
    /**
     * The buffer must hold GetDataSize bytes from iOffset, and m_cbData must hold at least
     * m_iDataSize bytes; a 10-byte payload takes 42 bytes.
     */
    public void ConvertToBytes(byte bytes[], int iOffset)
    {
        Helper.CopyStringToBytes(m_sType, bytes, iOffset );
        iOffset += 20;
        Helper.intToByteArray(Helper.swabInt(m_iDataType), bytes, iOffset );
        iOffset += 4;
        Helper.intToByteArray(Helper.swabInt(m_iDataFlag), bytes, iOffset );
        iOffset += 4;        
        Helper.intToByteArray(Helper.swabInt(m_iDataSize), bytes, iOffset );
        iOffset += 4;
        
        for (int i = 0; i < m_iDataSize; i++)
        	bytes[iOffset + i] = m_cbData[i];
    }
    
    public void ConvertFromBytes(byte bytes[], int iOffset)
    {
        // Trimmed so that padding around the 20-byte name is dropped; the payload is then copied
        // into a new array of the stored length.
        m_sType = new String(bytes, iOffset, 20).trim();
        iOffset += 20;
        m_iDataType = Helper.swabInt(Helper.byteArrayToInt(bytes, iOffset));
        iOffset += 4;
        m_iDataFlag = Helper.swabInt(Helper.byteArrayToInt(bytes, iOffset));
        iOffset += 4;        
        m_iDataSize = Helper.swabInt(Helper.byteArrayToInt(bytes, iOffset));
        iOffset += 4;
        
        m_cbData = new byte[m_iDataSize];
        for (int i = 0; i < m_iDataSize; i++)
        	m_cbData[i] = bytes[iOffset + i];
    }
}
