/*
 * Shared static utilities: big-endian int packing, byte-array copying, hex dumps, conversion
 * between several fixed date/time text layouts and Date or Calendar values, prefixed settings
 * access and random id generation. The text-to-date parsers all funnel into the "yyyy-MM-dd
 * HH:mm:ss" parser, and the compact-format variants only insert separators first. When
 * bIncludesTimeZone is set, parsing adds the default zone's offset to the local wall-clock instant
 * and the Date formatter subtracts the offset at that time of day, so the two are meant to be used
 * as a pair. Settings calls go through App.DB; while it is null they return the default or do
 * nothing.
 */
package com.zaldanix.ppp;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class Helper
{
	public static final String TAG = "Helper";
	
	/**
	 * Format selectors for the ConvertDate overloads: CL is "yyyy-MM-dd HH:mm:ss", CPS is
	 * "yyyyMMdd HH:mm:ss", and the DATE and TIME variants keep only "yyyyMMdd" or "HH:mm:ss"; the
	 * string parsers accept only CL and CPS.
	 */
	public static final int FORMAT_CLFORMAT = 1;
	public static final int FORMAT_CPSFORMAT = 2;
	public static final int FORMAT_CPSFORMAT_DATE = 3;
	public static final int FORMAT_CPSFORMAT_TIME = 4;
	
	/**
	 * Single generator shared by every generatePPPID call.
	 */
	private static Random m_rand = new Random();
	
	/**
	 * Reads four bytes at offset as a big-endian int; the first byte is left unmasked because
	 * shifting it by 24 keeps only its own bits, so {0xFF,0x00,0x00,0x01} gives -16777215.
	 * offset+3 must lie inside b or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public final static int byteArrayToInt(byte [] b, int offset)
	{
		return (b[offset+0] << 24) + ((b[offset+1] & 0xFF) << 16) + ((b[offset+2] & 0xFF) << 8) + (b[offset+3] & 0xFF);
	}
	
	/**
	 * Writes n big-endian into b[offset..offset+3], the inverse of byteArrayToInt: 0x12345678
	 * becomes 12 34 56 78.
	 */
	public final static void intToByteArray(int n, byte [] b, int offset)
	{
		b[offset + 0] = (byte)((n >>> 24) & 0xFF);
		b[offset + 1] = (byte)((n >>> 16) & 0xFF);
		b[offset + 2] = (byte)((n >>>  8) & 0xFF);
		b[offset + 3] = (byte)((n >>>  0) & 0xFF);
	}
	
	public final static void CopyStringToBytes(String sValue, byte[] buff, int startIndex)
	{
		// Encodes with the platform default charset, so the byte count can exceed the character
		// count for non-ASCII text.
		byte[] btemp = sValue.getBytes();
		int nLength = btemp.length;
		int i;

		// Make sure we don't get a buffer overflow...
		if(buff.length - startIndex < nLength)
			nLength = buff.length - startIndex;

		// Copies at most the room left after startIndex and writes no terminator; e.g. a 10-byte
		// buffer, startIndex 8 and "abcd" store only "ab", and bytes beyond the copied ones keep
		// their old values.
		for(i=0;i<nLength;i++)
			buff[startIndex+i]=btemp[i];
	}
	
	// Parse the date from a string.  The bIncludesTimeZone will know how to interpret the date.
	public final static Date ConvertDate(String sValue, int nFormat, boolean bIncludesTimeZone)
	{
		// Stays null for null, empty, "-" or unparseable input and for any format other than CL or
		// CPS.
		Date tempDate = null;
		
		try
		{
			if(nFormat==FORMAT_CLFORMAT)
			{
				// Format: "1980-01-01 01:01:01"
				if(sValue != null && sValue.equals("") == false && sValue.equals("-") == false)
				{
					// Fields are taken in order, each ending at the delimiter passed; a
					// non-numeric field makes Integer.valueOf throw, which is caught below and
					// leaves the result null.
					ClxStringToken strToken = new ClxStringToken(sValue, "-");
					int sYear = Integer.valueOf(strToken.getNextToken("-"));
					int sMonth = Integer.valueOf(strToken.getNextToken("-"));
					int sDay = Integer.valueOf(strToken.getNextToken(" "));
					int sHour = Integer.valueOf(strToken.getNextToken(":"));
					int sMinute = Integer.valueOf(strToken.getNextToken(":"));
					int sSecond = Integer.valueOf(strToken.getNextToken());
				
					// The calendar uses the default time zone, so the fields are read as local
					// wall-clock time, and it is lenient, so "1980-13-01" rolls over to January
					// 1981.
					Calendar c = Calendar.getInstance();
					
					c.set(Calendar.YEAR, sYear);
					c.set(Calendar.MONTH, sMonth - 1); // Java months start at 0
					c.set(Calendar.DAY_OF_MONTH, sDay);
					c.set(Calendar.HOUR_OF_DAY, sHour);
					c.set(Calendar.MINUTE, sMinute);
					c.set(Calendar.SECOND, sSecond);
					c.set(Calendar.MILLISECOND, 0);
					
					int nOffset = 0;
					if(bIncludesTimeZone)
					{
						// Offset is the offset from GMT for the current time zone in milliseconds.
						int nDay = c.get(Calendar.DAY_OF_WEEK);
						// Era 1 is AD; the offset is taken at the start of the parsed day, so it
						// includes any daylight saving in force then.
						nOffset = TimeZone.getDefault().getOffset(1, sYear, sMonth - 1, sDay, nDay, 0);
					}
					
					tempDate = c.getTime();
					
					// Adding the offset makes the Date's GMT reading match the text: with a +02:00
					// zone, "1980-01-01 01:01:01" ends up at 01:01:01 GMT.
					tempDate.setTime(tempDate.getTime() + nOffset);
				}
			}
			else if(nFormat==FORMAT_CPSFORMAT)
			{
				// Only the first eight characters are used and the time is forced to midnight,
				// e.g. "19800305 12:00:00" parses as "1980-03-05 00:00:00"; shorter input leaves
				// the result null.
				if(sValue!=null && sValue.length()>=8)
					tempDate = ConvertDate(sValue.substring(0,4) + "-" + sValue.substring(4,6) + "-" + sValue.substring(6,8) + " 00:00:00", Helper.FORMAT_CLFORMAT, bIncludesTimeZone);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Helper.ConvertDate(" + sValue + ", " + nFormat + ", " + bIncludesTimeZone + ") (1)", e);
		}

		return(tempDate);
	}
	
	// Convert a calendar to a string format.
	public final static String ConvertDate(Calendar cal, int nFormat)
	{
		// Returns null for an unknown format or when formatting throws.
		String sRet = null;
		
		try
		{
			long nVal = cal.getTimeInMillis();
			
			if(nFormat==FORMAT_CLFORMAT)
			{
				ClxSimpleDateFormat m_DateFormat = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Formats in the calendar's own zone rather than the default one.
				m_DateFormat.setTimeZone(cal.getTimeZone());
				
				// Instants within 2 ms of the epoch count as unset and print a fixed 1900
				// placeholder instead of a 1970 date.
				if(nVal <= 2 && nVal >= -2)
				{
					// No value
					sRet = "1900-01-01 00:00:00";
				}
				else
					sRet = m_DateFormat.format(nVal);
			}
			else if(nFormat==FORMAT_CPSFORMAT)
			{
				ClxSimpleDateFormat m_DateFormat = new ClxSimpleDateFormat("yyyyMMdd HH:mm:ss");
				m_DateFormat.setTimeZone(cal.getTimeZone());
				
				if(nVal <= 2 && nVal >= -2)
					sRet = "19000101 00:00:00";
				else
					sRet = m_DateFormat.format(nVal);
			}
			else if(nFormat==FORMAT_CPSFORMAT_DATE)
			{
				ClxSimpleDateFormat m_DateFormat = new ClxSimpleDateFormat("yyyyMMdd");
				m_DateFormat.setTimeZone(cal.getTimeZone());
				
				if(nVal <= 2 && nVal >= -2)
					sRet = "19000101";
				else
					sRet = m_DateFormat.format(nVal);
			}
			else if(nFormat==FORMAT_CPSFORMAT_TIME)
			{
				ClxSimpleDateFormat m_DateFormat = new ClxSimpleDateFormat("HH:mm:ss");
				m_DateFormat.setTimeZone(cal.getTimeZone());

				if(nVal <= 2 && nVal >= -2)
					sRet = "00:00:00";
				else
					sRet = m_DateFormat.format(nVal);
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "ConvertDate(Calendar)", ex);
		}
		
		return(sRet);
	}
	
	// Convert a date to a string format.  The bIncludesTimeZone tells whether
	// or not we will add the timezone to the date value.
	public final static String ConvertDate(Date tempDate, int nFormat, boolean bIncludesTimeZone)
	{
		String sRet = null;
		
		try
		{
			// Without bIncludesTimeZone the date is formatted as given.
			Date dateToUse = tempDate;
			
			if(bIncludesTimeZone)
			{
				if(tempDate==null || (tempDate.getTime() <= 2 && tempDate.getTime() >= -2))
					dateToUse = null;
				else
				{
					// Get the offset from GMT at this date and time of day.
					Calendar cal = Calendar.getInstance();
					cal.setTime(tempDate);
					// Accumulates the milliseconds elapsed since local midnight, e.g. 14:30:00.000
					// gives 52,200,000, which getOffset below takes as its time of day.
					int nMinutes = cal.get(Calendar.HOUR_OF_DAY) * 3600000;
					nMinutes += cal.get(Calendar.MINUTE) * 60000;
					nMinutes += cal.get(Calendar.SECOND) * 1000;
					nMinutes += cal.get(Calendar.MILLISECOND);
					
					// Offset is the offset from GMT for the current time zone in milliseconds.
					int nDay = cal.get(Calendar.DAY_OF_WEEK);
					// Offset from GMT at that local date and time, daylight saving included, for
					// the calendar's zone.
					int nOffset = cal.getTimeZone().getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), nDay, nMinutes);

					// Subtracting it undoes the shift the string parser adds, so a date parsed
					// with bIncludesTimeZone formats back to its original text when both offsets
					// match.
					long utcTime = tempDate.getTime() - nOffset;
					// A result just below zero is clamped to 0 so it falls in the ±2 ms unset band
					// tested below.
					if(utcTime < 0 && utcTime >= -2)
						utcTime = 0;
					
					dateToUse = new Date(utcTime);
				}
			}
			
			if(nFormat==FORMAT_CLFORMAT)
			{
				ClxSimpleDateFormat m_DateFormat = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The CL branch tests the original date against the unset band while the other
				// branches test the shifted one; each prints a fixed placeholder for null or unset
				// values.
				if(tempDate==null || dateToUse==null || (tempDate.getTime() <= 2 && tempDate.getTime() >= -2))
				{
					// No value
					sRet = "1900-01-01 00:00:00";
				}
				else
					sRet = m_DateFormat.format(dateToUse);

			}
			else if(nFormat==FORMAT_CPSFORMAT)
			{
				ClxSimpleDateFormat m_DateFormat = new ClxSimpleDateFormat("yyyyMMdd HH:mm:ss");
				if(tempDate==null || dateToUse==null || (dateToUse.getTime() <= 2 && dateToUse.getTime() >= -2))
				{
					sRet = "19000101 00:00:00";
				}
				else
					sRet = m_DateFormat.format(dateToUse);
			}
			else if(nFormat==FORMAT_CPSFORMAT_DATE)
			{
				ClxSimpleDateFormat m_DateFormat = new ClxSimpleDateFormat("yyyyMMdd");
				if(tempDate==null || dateToUse==null || (dateToUse.getTime() <= 2 && dateToUse.getTime() >= -2))
				{
					sRet = "19000101";
				}
				else
					sRet = m_DateFormat.format(dateToUse);
			}
			else if(nFormat==FORMAT_CPSFORMAT_TIME)
			{
				ClxSimpleDateFormat m_DateFormat = new ClxSimpleDateFormat("HH:mm:ss");
				if(tempDate==null || dateToUse==null || (dateToUse.getTime() <= 2 && dateToUse.getTime() >= -2))
				{
					sRet = "00:00:00";
				}
				else
					sRet = m_DateFormat.format(dateToUse);
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "Helper.ConvertDate(" + tempDate.toString() + ", " + nFormat + ", " + bIncludesTimeZone + ") (2)", ex);
		}
		
		return(sRet);
	}

	public final static Date ConvertDate(String sDate, String sTime, int nFormat, boolean bIncludesTimeZone)
	{
		Date tempDate = null;
		
		try
		{
			// Joins the compact date and the time into CL text, e.g. "19800305" and "12:34:56"
			// become "1980-03-05 12:34:56", then reuses the CL parser; an sDate shorter than eight
			// characters throws here and is caught, giving null.
			if(nFormat==FORMAT_CPSFORMAT && sDate!=null && sDate.equals("")==false && sTime!=null && sTime.equals("")==false)
			{
				// Just add the -'s and let the standard convert handle it.
				tempDate = Helper.ConvertDate(sDate.substring(0,4) + "-" + sDate.substring(4,6) + "-" + sDate.substring(6,8) + " " + sTime, Helper.FORMAT_CLFORMAT, bIncludesTimeZone);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Helper.ConvertDate(" + sDate + ", " + sTime + ", " + nFormat + ", " + bIncludesTimeZone + ") (3)", e);
		}

		return(tempDate);
	}

	public final static Date ConvertDate(String sDate, String sTime, int nFormat, TimeZone timeZone)
	{
		// Returns null unless the format is CPS and both parts are non-empty.
		Date tempDate = null;
		ClxSimpleDateFormat m_DateFormat = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try
		{
			if(nFormat==FORMAT_CPSFORMAT && sDate!=null && sDate.equals("")==false && sTime!=null && sTime.equals("")==false)
			{
				// Just add the -'s and parse it in the given time zone.
				String sDateTime = sDate.substring(0,4) + "-" + sDate.substring(4,6) + "-" + sDate.substring(6,8) + " " + sTime;
				
				// Parsing in the given zone reads the text as that zone's wall-clock time, with no
				// offset added afterwards.
				m_DateFormat.setTimeZone(timeZone);
				tempDate = m_DateFormat.parse(sDateTime);
				
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Helper.ConvertDate(" + sDate + ", " + sTime + ", " + nFormat + ") (4)", e);
		}

		return(tempDate);
	}
	
	public static final void CopyArray(byte[] buff1, int nOffset1, int nSize, byte[] buff2, int nOffset2)
	{
		int i;
		int nMax1 = buff1.length;
		int nMax2 = buff2.length;
		
		// nSize is clamped first to what remains in the source after nOffset1, then to what
		// remains in the destination after nOffset2; e.g. a 10-byte source with nOffset1 8 and
		// nSize 5 copies 2 bytes.
		if(nOffset1 + nSize > nMax1)
			nSize = nMax1 - nOffset1;
		if(nOffset2 + nSize > nMax2)
			nSize = nMax2 - nOffset2;
			
		for(i=0;i<nSize;i++)
			buff2[i+nOffset2] = buff1[i+nOffset1];
	}
	
	// Hex dump of the bytes from offset up to (not including) length.
	public static String ByteArrayToString(byte[] ba, int offset, int length)
	{
		// length is an end index, not a count: offset 2 and length 4 dump ba[2] and ba[3]. Each
		// byte becomes two lowercase hex digits and a space, so {0x0A,0xFF} gives "0a ff " with a
		// trailing space.
		StringBuffer hex = new StringBuffer((length - offset) * 3);

		for (int lp = offset; lp < length; lp++)
		{
			String tempS = Integer.toHexString(((int) ba[lp]) & 0xFF);

			if (tempS.length() == 1)
				tempS = "0" + tempS;

			hex.append(tempS);
			hex.append(" ");
		}

		return hex.toString();		
	}

	public static long getSetting_Long(String sName, long nDefault)
	{
		// Keys are stored under SETTING_PREFIX, so "timeout" reads "wireless_timeout"; while
		// App.DB is null the default comes back unchanged.
		long nRet = nDefault;
		
		if(App.DB != null)
			nRet = App.DB.getPrefLong(Helper.SETTING_PREFIX + sName, nDefault);
		
		return nRet;
	}

	public static String getSetting_String(String sName, String sDefault)
	{
		String sRet = sDefault;
		
		if(App.DB != null)
			sRet = App.DB.getPrefStr(Helper.SETTING_PREFIX + sName, sDefault);
		
		return sRet;
	}
	
	public static void saveSetting(String sName, long nValue)
	{
		// Writes under the same prefixed key the getters read; the value is dropped while App.DB
		// is null.
		if(App.DB != null)
			App.DB.setPrefLong(Helper.SETTING_PREFIX + sName, nValue);
	}
	
	public static void saveSetting(String sName, String sValue)
	{
		if(App.DB != null)
			App.DB.setPrefStr(Helper.SETTING_PREFIX + sName, sValue);
	}
	
	public static String generatePPPID()
	{
		// Four random ints in hex joined by '-'; toHexString drops leading zeros, so each part has
		// 1 to 8 digits and the id length varies.
		String id = Integer.toHexString(m_rand.nextInt()) + "-" +
					Integer.toHexString(m_rand.nextInt()) + "-" +
					Integer.toHexString(m_rand.nextInt()) + "-" +
					Integer.toHexString(m_rand.nextInt());
		
		return id;
	}
	
	public static final String SETTING_PREFIX = "wireless_";
	
	public static String StringReplace(String source, String pattern, String repl)
	{
		// Replaces every literal occurrence; the pattern is not treated as a regex.
		return source.replace(pattern, repl);
	}

    /**
     * Reverses the byte order: 0x12345678 becomes 0x78563412, the outer bytes coming from the two
     * shifts by 24 and the inner ones from the masked shifts by 8.
     */
    public static final int swabInt(int v)
    {
        return (v >>> 24) | (v << 24) |
              ((v << 8) & 0x00FF0000) | ((v >> 8) & 0x0000FF00);
    }
}
