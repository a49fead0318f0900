package com.zaldanix.clusbsync;
import com.zaldanix.ppp.Helper;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PPPSync 
{
	public static class LinkInfo
	{
		long   lId = 0;
		String sNames = null;
		String sPhones = null;
		String sEmails = null;
	}
	
	/**
	 * Non-static inner class, so every instance needs an enclosing PPPSync object.
	 */
	public class FieldInfo
	{
		public long m_lFieldID = 0;
		public int m_iFieldType = FIELDTYPE_GENERIC;
		
		public int m_iFlag  = 0;
		public int m_iFlag2 = 0;
		public String m_sData = null;
		
		public FieldInfo(long lFieldID)
		{
			m_lFieldID = lFieldID;
		}
		
		public FieldInfo(long lFieldID, int iFieldType)
		{
			m_lFieldID = lFieldID;
			m_iFieldType = iFieldType;
		}
		
		public FieldInfo(long lFieldID, int iFieldType, int iFlag)
		{
			m_lFieldID = lFieldID;
			m_iFieldType = iFieldType;
			m_iFlag = iFlag;
		}

		public FieldInfo(long lFieldID, int iFieldType, int iFlag, int iFlag2)
		{
			m_lFieldID = lFieldID;
			m_iFieldType = iFieldType;
			m_iFlag = iFlag;
			m_iFlag2 = iFlag2;
		}

		/**
		 * Copies the field description only; m_sData stays null.
		 */
		public FieldInfo(FieldInfo fiSrc)
		{
			m_lFieldID = fiSrc.m_lFieldID;
			m_iFieldType = fiSrc.m_iFieldType;
			m_iFlag  = fiSrc.m_iFlag;
			m_iFlag2 = fiSrc.m_iFlag2;
		}

		public FieldInfo(FieldInfo fiSrc, String sData)
		{
			m_lFieldID = fiSrc.m_lFieldID;
			m_iFieldType = fiSrc.m_iFieldType;
			m_iFlag  = fiSrc.m_iFlag;
			m_iFlag2 = fiSrc.m_iFlag2;
			m_sData = sData;
		}
		
		public final static int FIELDTYPE_GENERIC  = 0;
		public final static int FIELDTYPE_PHONE    = 1;
		public final static int FIELDTYPE_ADDRESS  = 2;
		public final static int FIELDTYPE_DATE     = 3;
		public final static int FIELDTYPE_TIME     = 4;
		public final static int FIELDTYPE_REPEAT   = 5;
		public final static int FIELDTYPE_ID       = 6;
		public final static int FIELDTYPE_ACTION   = 7;
		public final static int FIELDTYPE_URL      = 8;
		public final static int FIELDTYPE_CLDATETIME      = 9;
		public final static int FIELDTYPE_BOOLEAN  = 10;
		public final static int FIELDTYPE_INTEGER  = 11;
		
		public final static int REPEATFLAG_REPEAT     =  1;
		public final static int REPEATFLAG_INTERVAL   =  2;
		public final static int REPEATFLAG_DAYMASK    =  3;
		public final static int REPEATFLAG_DAYOFMONTH =  4;
		public final static int REPEATFLAG_DAYOCCUR   =  5;
		public final static int REPEATFLAG_DAYTYPE    =  6;
		public final static int REPEATFLAG_MONTH      =  7;
		public final static int REPEATFLAG_REPTENDOPT =  8;
		public final static int REPEATFLAG_OCCURS     =  9;
		public final static int REPEATFLAG_REPEATEND  = 10;
		public final static int REPEATFLAG_REPEATEXCEPTIONS = 11;
		public final static int REPEATFLAG_ORIGDATE   = 12;
		public final static int REPEATFLAG_PARENTID   = 13;
		public final static int REPEATFLAG_REPTDAYOPT = 14;
		
		public final static int DATEFLAG_LOCAL = 0;
		public final static int DATEFLAG_GMT   = 1;

		public final static int IDFLAG_PPPID = 0;
		public final static int IDFLAG_CLID  = 1;
	}
	
	/**
	 * Non-static inner class, so every instance needs an enclosing PPPSync object.
	 */
	public class RepeatInfo
	{
		public final static int REPEATTYPE_NONE    = 0;
		public final static int REPEATTYPE_DAILY   = 1;
		public final static int REPEATTYPE_WEEKLY  = 2;
		public final static int REPEATTYPE_MONTHLY = 3;
		public final static int REPEATTYPE_YEARLY  = 4;
		public final static int REPEATTYPE_CUSTOM  = 5;
		
		public final static int DAYMASK_EVERYDAY = 0;
		public final static int DAYMASK_WEEKDAYS = 1;
		public final static int DAYMASK_WEEKEND = 2;
		public final static int DAYMASK_SUNDAY = 3;
		public final static int DAYMASK_MONDAY = 4;
		public final static int DAYMASK_TUESDAY = 5;
		public final static int DAYMASK_WEDNESDAY = 6;
		public final static int DAYMASK_THURSDAY = 7;
		public final static int DAYMASK_FRIDAY = 8;
		public final static int DAYMASK_SATURDAY = 9;

		public int m_iRepeat = REPEATTYPE_NONE; // Repeat Type - 0 = Non Repeating, 1 = Daily, 2 = Weekly, 3 = Monthly, 4 = Yearly, 5 = Custom
		public int m_iInterval = 0; // Day/Week/Month/Year Interval
		public int m_iDayMask = 0;
		public int m_iDayOfMonth = 0;
		public int m_iDayOccur = 0; // What occurrence to use (for example, 3rd Tuesday)
		public int m_iDayType = 0;
		public int m_iMonth = 0;    // Month of the year

		public int    m_iOccurs = 0;
		public int    m_iReptEndOpt = 2;
		public String m_sRepeatEnd = null;
		public String m_sRepeatExceptions = null;
		
		public long   m_lRepeatStart = 0;
		
		public String m_sOrigDate = null;
		public String m_sParentId = null;
		
		public int m_iReptDayOpt = 0;

		public String toRRule()
		{
			String sRRule = null;
			int iFrequency = 0;
			int iInterval = 0;
			int iDayMask = 0;
			int iDayOccur = 0;

			// Not repeating
			if (m_iRepeat == REPEATTYPE_NONE)
				return(null);

			// A repeat type outside these cases leaves the frequency at 0.
			switch(m_iRepeat)
			{
			case REPEATTYPE_DAILY:
				// Daily on weekdays only is written with the weekly frequency and mask 62 (Monday
				// through Friday).
				if (m_iReptDayOpt == 2)
				{
					iFrequency = 2;
					iDayMask = 62; // Only Weekdays
				}
				else
					iFrequency = 1;
				break;
			
			// Weekly copies m_iDayMask without conversion, so a weekly repeat keeps the bit mask
			// there, while monthly and yearly by-day repeats keep a DAYMASK constant.
			case REPEATTYPE_WEEKLY:
				iFrequency = 2;
				iDayMask = m_iDayMask;
				break;
				
			case REPEATTYPE_MONTHLY:
				if (m_iReptDayOpt == 1)
				{
					iFrequency = 3;
					iDayOccur = m_iDayOccur;
					iDayMask = convertDayMaskToAndroid(m_iDayMask);
				}
				else
					iFrequency = 4;
				break;
				
			case REPEATTYPE_YEARLY:
				if (m_iReptDayOpt == 1)
				{
					iFrequency = 5;
					iDayOccur = m_iDayOccur;
					iDayMask = convertDayMaskToAndroid(m_iDayMask);
				}
				else
					iFrequency = 6;
				break;

			case REPEATTYPE_CUSTOM:
				iFrequency = 7;
				break;
			}

			// An interval of 0 or below is sent as 1.
			iInterval = m_iInterval;
			if (iInterval < 1)
				iInterval = 1;
			long lStartDate = m_lRepeatStart;
			// -1 tells RecurringHelper the repeat has no end date.
			long lRepeatEnd = -1;
			if (m_sRepeatEnd != null && m_sRepeatEnd.length() > 0)
			{
				Date dRepeatEnd = Helper.ConvertDate(m_sRepeatEnd, 2, true);
				lRepeatEnd = dRepeatEnd.getTime();
			}
			
			RecurringHelper helper = new RecurringHelper(iFrequency, lStartDate, lRepeatEnd, iInterval, iDayMask, iDayOccur, null);
			sRRule = helper.toRRule();
			
			return(sRRule);
		}
		
		public void parseRRule(String sRRule, long lStartDate, String sEXDate, String sTZID, boolean bIsAllDay)
		{
			String sRepeatEnd = null;
			Calendar cStartDate = null;
			
			if (bIsAllDay)
			{
				// All-day starts are read in UTC so the month and day taken below match the stored
				// date instead of shifting with the default time zone.
				cStartDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			}
			else
			{
				cStartDate = Calendar.getInstance();
			}
			cStartDate.setTimeInMillis(lStartDate);
			
			RecurringHelper helper = new RecurringHelper(sRRule, lStartDate, sEXDate, sTZID);

			if (helper.m_iRecurrenceType == 0)
			{
				m_iRepeat = REPEATTYPE_NONE;
				return;
			}
			
			// Only the fields of the matched branch are set; all other fields keep whatever this
			// object held before.
			switch(helper.m_iRecurrenceType)
			{
			case 1:
				m_iRepeat = REPEATTYPE_DAILY;
				m_iReptDayOpt = 1;
				break;
				
			case 2:
				m_iRepeat = REPEATTYPE_WEEKLY;
				m_iReptDayOpt = 0;
				m_iDayMask = helper.m_iDayOfWeek;
				break;

			case 3:
				m_iRepeat = REPEATTYPE_MONTHLY;
				m_iReptDayOpt = 1;
				m_iDayMask = convertDayMaskToPC(helper.m_iDayOfWeek);
				m_iDayOccur = helper.m_iByDay;
				break;
				
			case 4:
				m_iRepeat = REPEATTYPE_MONTHLY;
				m_iReptDayOpt = 0;
				break;

			case 5:
				m_iRepeat = REPEATTYPE_YEARLY;
				m_iReptDayOpt = 1;
				m_iDayMask = convertDayMaskToPC(helper.m_iDayOfWeek);
				m_iDayOccur = helper.m_iByDay;
				// Calendar.MONTH is zero-based, so January is stored as 0.
				m_iMonth = cStartDate.get(Calendar.MONTH);
				break;
				
			case 6:
				m_iRepeat = REPEATTYPE_YEARLY;
				m_iReptDayOpt = 0;
				m_iDayOfMonth = cStartDate.get(Calendar.DAY_OF_MONTH);
				m_iMonth = cStartDate.get(Calendar.MONTH);
				break;

			default:
				break;
			}
			
			int iInterval = helper.m_iInterval;
			if (iInterval < 1)
				iInterval = 1;
			m_iInterval = iInterval;
				
			// -1 means the repeat never ends; the previous end value is kept then
			if (helper.m_lRecurrenceEndDate != -1)
			{
				Date dRepeatEnd = new Date(helper.m_lRecurrenceEndDate);
				sRepeatEnd = Helper.ConvertDate(dRepeatEnd, 3, true);
				m_sRepeatEnd = sRepeatEnd;
			}
			
			// Copy all Repeat Exceptions into a tab delimited string
			int iExceptionCount = helper.getExceptionCount();
			// With no exceptions the field is set to null, not to an empty string.
			if (iExceptionCount > 0)
			{
				m_sRepeatExceptions = "";
				for (int i=0; i<iExceptionCount; i++)
				{
					if (i > 0)
						m_sRepeatExceptions += "\t";
					
					long lException = helper.getException(i);
					Date dException = new Date(lException);
					String sException = Helper.ConvertDate(dException, 3, true);
					m_sRepeatExceptions += sException;
				}
			}
			else
				m_sRepeatExceptions = null;
		}
		
		// Converts the tab delimited repeat exceptions into the RecurringHelper exception list
		public String toExceptionDates()
		{
			// Stays null when there are no exceptions.
			String sDates = null;
			RecurringHelper helper = new RecurringHelper();
			
			if (m_sRepeatExceptions != null && m_sRepeatExceptions.length() > 0)
			{
				// Trimming removes a leading tab, which would otherwise give an empty first entry.
				// For example, two dates joined by one tab become two exceptions.
				String[] sValues = m_sRepeatExceptions.trim().split("\\t");
				int iCount = 0;
				if (sValues != null)
					iCount = sValues.length;
				for (int i=0; i<iCount; i++)
				{
					helper.addException(sValues[i]);
				}
				sDates = helper.getExceptions();
			}
			
			return(sDates);
		}
		
		/**
		 * Maps the PC day-mask values to a bit mask where Sunday is 1 and Saturday is 64.
		 * Combinations are sums of these bits: every day is 127 (all seven bits), weekdays are 62
		 * (2+4+8+16+32) and weekend is 65 (1+64). A value outside the DAYMASK constants is
		 * returned unchanged.
		 */
		private int convertDayMaskToAndroid(int iPCDayMask)
		{
			switch(iPCDayMask)
			{
			case DAYMASK_EVERYDAY: iPCDayMask = 127; break;
			case DAYMASK_WEEKDAYS: iPCDayMask = 62;  break;
			case DAYMASK_WEEKEND:  iPCDayMask = 65;  break;
			case DAYMASK_SUNDAY:   iPCDayMask = 1;   break;
			case DAYMASK_MONDAY:   iPCDayMask = 2;   break;
			case DAYMASK_TUESDAY:  iPCDayMask = 4;   break;
			case DAYMASK_WEDNESDAY:iPCDayMask = 8;   break;
			case DAYMASK_THURSDAY: iPCDayMask = 16;  break;
			case DAYMASK_FRIDAY:   iPCDayMask = 32;  break;
			case DAYMASK_SATURDAY: iPCDayMask = 64;  break;
			default: break;
			}
			
			return(iPCDayMask);
		}

		
		/**
		 * Inverse of convertDayMaskToAndroid, but only the three named combinations and the single
		 * days are matched. Any other combination, such as Monday plus Wednesday (2+8 = 10), comes
		 * back as the raw bit mask.
		 */
		private int convertDayMaskToPC(int iDayMask)
		{
			switch(iDayMask)
			{
			case 127: iDayMask = DAYMASK_EVERYDAY; break;
			case 62:  iDayMask = DAYMASK_WEEKDAYS; break; 
			case 65:  iDayMask = DAYMASK_WEEKEND;  break;
				
			case 1:  iDayMask = DAYMASK_SUNDAY;      break;
			case 2:  iDayMask = DAYMASK_MONDAY;      break;
			case 4:  iDayMask = DAYMASK_TUESDAY;     break;
			case 8:  iDayMask = DAYMASK_WEDNESDAY;   break;
			case 16: iDayMask = DAYMASK_THURSDAY;    break;
			case 32: iDayMask = DAYMASK_FRIDAY;      break;
			case 64: iDayMask = DAYMASK_SATURDAY;    break;
			default: break;
			}
			
			return(iDayMask);
		}
	}
}
