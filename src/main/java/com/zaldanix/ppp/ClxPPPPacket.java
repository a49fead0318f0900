/*
 * Holds one sync packet's raw bytes and builds or reads the records inside it. To send, callers
 * set m_cPacketHeader and queue records with AddPPPData, then GetPendingBuffer writes the header
 * followed by either the raw records or one deflated block. To receive, m_cbData is set,
 * Decompress expands a compressed data packet in place, and GetFirstPPPData and then
 * GetNextPPPData walk the records through m_iReadPos.
 */
package com.zaldanix.ppp;

import com.zaldanix.clusbsync.Log;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ClxPPPPacket 
{
  public static final String TAG = "ClxPPPPacket";
  
  public static final int PACKETTYPE_UNKNOWN = 0;
  public static final int PACKETTYPE_ID      = 1;
  public static final int PACKETTYPE_DATA    = 2;
  public static final int PACKETTYPE_OTHER   = 3;
  
	/**
	 * A marker written right after the header in compressed buffers; Decompress compares these
	 * four bytes to decide whether to inflate.
	 */
	protected static final byte	COMPRESSED_FLAG[]={(byte)0x0f,(byte)0x1e,(byte)0x2d,(byte)0x3d};
  
  public String m_sPacketName = "";
  
  public Date   m_dLastUpdated  = null;
  public byte[] m_cbData        = null;
  
  public boolean m_bListPacket  = false;
  public ClxPPPPacketHeader m_cPacketHeader = null;
  
  public int    m_iReadPos      = 0;
  /**
   * Sum of GetDataSize over the queued records, that is, the uncompressed record bytes without the
   * header.
   */
  protected int    m_iPendingSize      = 0;
  public Vector<ClxPPPData> m_cPendingData   = null;
  
  public int m_iPacketType = PACKETTYPE_UNKNOWN;

  /**
   * With bPending the size is the queued record bytes plus the header size; otherwise it is the
   * received buffer length minus four, or 0 when there is no buffer.
   */
  public int GetPacketSize(boolean bPending)
  {
    int             iSize = 0; 
    
    if (!bPending)
    { 
      if (null != this.m_cbData)
        iSize = this.m_cbData.length-4;
    }
    else
    {
      iSize = this.m_iPendingSize; 
      
      if (null != m_cPacketHeader)
      {
        iSize += m_cPacketHeader.GetDataSize();
      }
    }
    
    
    return iSize;
  }

  public ClxPPPData GetFirstPPPData()
  {
    // Resets m_iReadPos to just past the header, so records are read from the start each time.
    ReadPacketHeader();
    return GetNextPPPData();
  }
  
  public ClxPPPData GetNextPPPData()
  {
    ClxPPPData      pData = null;
    
    // Stops once 12 or fewer bytes remain after the read position and returns null, which callers
    // use to end the walk.
    if (m_iReadPos + 12 < m_cbData.length)
    {
      pData = new ClxPPPData();
    
      pData.ConvertFromBytes(m_cbData, m_iReadPos);
      m_iReadPos += pData.GetDataSize();
    }

    return pData;
  }
  
  public void ReadPacketHeader()
  {
    if (null == m_cPacketHeader)
    {
      m_cPacketHeader = new ClxPPPPacketHeader();
    }    
     
    // m_cbData must hold at least the 34 header bytes.
    m_cPacketHeader.ConvertFromBytes(m_cbData);
    m_iReadPos = m_cPacketHeader.GetDataSize();
  }
  
  public void AddPPPData(ClxPPPData cData)
  {
    if (null == m_cPendingData)
    {
      m_cPendingData = new Vector<ClxPPPData>();    
      m_iPendingSize = 0;
    }
    
    m_cPendingData.addElement(cData);
    // Kept in step with the vector, so GetPacketSize(true) can size the uncompressed buffer
    // without another pass.
    m_iPendingSize += cData.GetDataSize();
  }
  
  /**
   * m_cPacketHeader must be set and AddPPPData must have been called first, since both are
   * dereferenced; iExtraBytes adds spare room at the end.
   */
  public byte[] GetPendingBuffer(int iExtraBytes, boolean bCompressData)
  {
  	byte 				cbData[]			= null;
  	byte				cbEntry[]			= null;
  	byte				cbCompressed[]		= null;
  	ClxPPPData  				cData           = null;
  	int             iCnt            = m_cPendingData.size();
  	int             iHeaderSize     = 0;

  	iHeaderSize = m_cPacketHeader.GetDataSize();

  	// Write the header
  	int iDataEnd = 0;
  	if (bCompressData)
  	{
  		// Size the work buffer for the largest data record
  		for (int i = 0; i < iCnt; i++)
  		{
  			cData = m_cPendingData.elementAt(i);

  			if (cData.GetDataSize() > iDataEnd)
  				iDataEnd = cData.GetDataSize();
  		}
  		
  		// The work buffer holds one serialized record at a time at offset 0, and is then reused as
  		// the output chunk for deflate.
  		cbEntry = new byte[iDataEnd];
  		iDataEnd = 0;
  		
  		try
      {
        ByteArrayOutputStream 	outputStream 			= new ByteArrayOutputStream();
        Deflater 				compressor 				= new Deflater();
        ByteArrayOutputStream 	StreamToCompress 		= new ByteArrayOutputStream();

        for (int i = 0; i < iCnt; i++)
	    	{
	    		cData = m_cPendingData.elementAt(i);
	    		cData.ConvertToBytes(cbEntry, iDataEnd);
	    		// Records are joined in queue order, so the inflated bytes match the uncompressed
	    		// layout.
	    		StreamToCompress.write(cbEntry, iDataEnd, cData.GetDataSize());
	    	}

        byte[] bytes 					= StreamToCompress.toByteArray();
        
        compressor.setInput(bytes);
        compressor.finish();
        
        int iBytesCompressed = compressor.deflate(cbEntry, iDataEnd, cbEntry.length);
        // Deflate is called again until it produces nothing, and each chunk is appended, because
        // one call fills at most the work buffer.
        while (iBytesCompressed > 0)
        {
        	outputStream.write(cbEntry, iDataEnd, iBytesCompressed);
        	iBytesCompressed = compressor.deflate(cbEntry, iDataEnd, cbEntry.length);
        }

        cbCompressed = outputStream.toByteArray();
      }
      catch (Exception e)
      {
      	Log.e(TAG, "ClxPPPPacket.GetPendingBuffer() failed to compress data", e);
      }  		
  		
  		// The total is the header, 4 flag bytes, 4 length bytes, the compressed data and the extra
  		// bytes, then rounded up to 16.
  		iDataEnd = iExtraBytes + cbCompressed.length + iHeaderSize + 8;

  		// Data is aligned on 16 byte boundary
  		int iTemp = (iDataEnd % 16);
  		// For example, a 34-byte header plus 8 plus 100 compressed bytes gives 142; 142 % 16 is
  		// 14, so 2 bytes pad it to 144. A size already at 144 still grows by 16, to 160.
  		iDataEnd = (iDataEnd + (16 - iTemp));

  		cbData = new byte [iDataEnd];
  		// The version must be set before ConvertToBytes below, so the written header tells the
  		// reader which layout follows.
  		m_cPacketHeader.m_sVersion = ClxPPPPacketHeader.VERSION_PPP_2;
  	}
  	else
  	{
  		cbData = new byte[GetPacketSize(true) + iExtraBytes];
  		m_cPacketHeader.m_sVersion = ClxPPPPacketHeader.VERSION_PPP;
  	}
  	
  	m_cPacketHeader.ConvertToBytes(cbData);

  	// Write the data records out
  	if (bCompressData)
  	{
  		// Write the compression flag
  		for (int j = 0; j < 4; j++)
  			cbData[iHeaderSize + j] = COMPRESSED_FLAG[j];
  		
  		// The flag and the uncompressed length follow the header, and the compressed bytes start
  		// at the header size plus 8.
  		iHeaderSize += 4;
  		
  		// Uncompressed length of the pending data
  		Helper.intToByteArray(Helper.swabInt(m_iPendingSize), cbData, iHeaderSize); 
  		iHeaderSize += 4;
  		
  		Helper.CopyArray(cbCompressed, 0, cbCompressed.length, cbData, iHeaderSize); 
  	}
  	else
  	{
	  	// Write the data records out
	  	for (int i = 0; i < iCnt; i++)
	  	{
	  		cData = m_cPendingData.elementAt(i);
	
	  		// Records are written back to back, each one moving the offset on by its own size.
	  		cData.ConvertToBytes(cbData, iHeaderSize);
	  		iHeaderSize += cData.GetDataSize();
	  	}
  	}

  	return (cbData);
  }
  
  /**
   * Only data packets are examined; the return value reports that the compressed flag was found,
   * not that inflation succeeded.
   */
  public boolean Decompress()
  {
  	int            	iPos            = 0;
  	int             iUncompressSize = 0;
  	boolean         bResult         = false;
  	
  	if (m_iPacketType == PACKETTYPE_DATA)
  	{
	  	ReadPacketHeader();
	  	
	  	// Version text such as 2.0 is parsed and cut to 2; packets of version 1 are never treated
	  	// as compressed.
	  	int iVersion = (int)Double.parseDouble(m_cPacketHeader.m_sVersion); // Strip out any decimal places
	  	if (iVersion >= 2)
	  	{
	  		iPos = m_cPacketHeader.GetDataSize();
	
	  		boolean bDataCompressed = true;
	  		for (int i = 0; i < 4; i++)
	  		{
	  			if (m_cbData[i + iPos] != COMPRESSED_FLAG[i])
	  			{
	  				bDataCompressed = false;
	  				break;
	  			}
	  		}
	  		
	  		bResult = bDataCompressed;
	
	  		if (bDataCompressed)
	  		{
	  			// ReadPacketHeader set m_iReadPos to the header size, so this skips the flag to
	  			// reach the stored length.
	  			m_iReadPos += 4;
	  			
	  			iUncompressSize = Helper.swabInt(Helper.byteArrayToInt(m_cbData, m_iReadPos));
	  			
	  			m_iReadPos += 4; // Point to the start of the compressed data
	
	        Inflater decompressor = new Inflater();
          decompressor.setInput(m_cbData, m_iReadPos, m_cbData.length - m_iReadPos);

          int iUncompressedStart = m_cPacketHeader.GetDataSize();
          // The new buffer keeps room for the header in front, so the inflated records sit where
          // an uncompressed packet would place them and GetFirstPPPData works unchanged.
          byte[] tempBytes = new byte[iUncompressedStart + iUncompressSize];

          try
          {
            int resultLength = decompressor.inflate(tempBytes, iUncompressedStart, iUncompressSize);
            decompressor.end();
            
            if (resultLength > 0)
            {
            	// Copy the header bytes
            	for (int i = 0; i < iUncompressedStart; i++)
            		tempBytes[i] = m_cbData[i];
            	
            	// Replaced only when some output was produced; otherwise m_cbData keeps the
            	// compressed bytes.
            	m_cbData = tempBytes;
            }
            else
              Log.d(TAG, "WARNING!! Failed to decompress packet data!"); 
          }
          catch (Exception e) 
          {
            Log.d(TAG, "WARNING!! Failed to decompress packet data!"); 
          }
	  		}
	  	}
  	}
  	
  	return bResult;
  }
}
