package com.zaldanix.clusbsync;

import android.content.Context;

import com.zaldanix.ppp.ClxStringToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds one recurrence rule and converts it to and from RRULE and RDATE text. It also expands the
 * rule into instances. getInstances() writes m_iInterval, m_lLastInstanceDate and
 * m_lLastInstanceGeneratedDate, and getOriginalInstanceDate() swaps out the exception list for a
 * while, so two threads must not use one object at once.
 */
public class RecurringHelper {
    public static final String TAG = "RecurringHelper";
    
    /**
     * -1 is also a valid millisecond time, one millisecond before the epoch. Test for ENDDATE_NONE
     * before using the end date as a time.
     */
    public static final long ENDDATE_NONE                           = -1;           // No end date
    
    /**
     * This is a fixed 86,400,000 ms and ignores days of 23 or 25 hours at daylight saving changes.
     * It is only used to size search windows.
     */
    public static final long MILLISECONDS_PER_DAY                   = 24*60*60*1000;        // The number of milliseconds in 1 day
    /**
     * The product is worked out in int and then widened: 604,800,000 fits below the int limit, but
     * a larger factor would overflow before widening.
     */
    public static final long MILLISECONDS_PER_WEEK                  = 24*60*60*7*1000;      // The number of milliseconds in 1 week

    /**
     * Each day doubles the previous bit, with Sunday lowest and Saturday highest. The weekly
     * search in getInstances() relies on this: shifting left by one moves to the next day, and a
     * value above DAYOFWEEK_SATURDAY means the week has ended.
     */
    public static final int DAYOFWEEK_SUNDAY                        = 0x0001;       // Sunday, up to and including Saturday, can be combined to form several days
    public static final int DAYOFWEEK_MONDAY                        = 0x0002;                 
    public static final int DAYOFWEEK_TUESDAY                       = 0x0004;                 
    public static final int DAYOFWEEK_WEDNESDAY                     = 0x0008;                 
    public static final int DAYOFWEEK_THURSDAY                      = 0x0010;                 
    public static final int DAYOFWEEK_FRIDAY                        = 0x0020;                 
    public static final int DAYOFWEEK_SATURDAY                      = 0x0040;                 
    /**
     * All seven day bits, 0x01 through 0x40.
     */
    public static final int DAYOFWEEK_ALL                           = 0x007F;       // All days
    /**
     * 0x41 is the Sunday bit plus the Saturday bit.
     */
    public static final int DAYOFWEEK_WEEKENDS                      = 0x0041;       // Saturday and Sunday - no middle week days
    /**
     * 0x3E is the five bits from Monday (0x02) through Friday (0x20).
     */
    public static final int DAYOFWEEK_WEEKDAYS                      = 0x003E;       // Monday through Friday - no end of weekend days
    
    /**
     * A week-in-month of 5 from Calendar.DAY_OF_WEEK_IN_MONTH is turned into this value by
     * parseRRule() and changeStartDate(long, String). toRRule() writes both 5 and this value as
     * BYDAY=-1.
     */
    public static final int BYDAY_LAST                              = -1;           // Recurrence on the last week of a month

    // Recurrence Types:
    public static final int RECURRENCETYPE_NEVER                    = 0;            // Does not recur
    public static final int RECURRENCETYPE_DAILY                    = 1;            // Repeats daily
    public static final int RECURRENCETYPE_WEEKLY                   = 2;            // Repeats weekly
    public static final int RECURRENCETYPE_MONTHLY_BYDAY            = 3;            // Repeats monthly by day: Ex.: 3rd Thursday
    public static final int RECURRENCETYPE_MONTHLY_BYDATE           = 4;            // Repeats monthly by date: Ex.: 5th of every month
    public static final int RECURRENCETYPE_YEARLY_BYDAY             = 5;            // Repeats yearly by day: Ex.: 2nd Tuesday of February
    public static final int RECURRENCETYPE_YEARLY_BYDATE            = 6;            // Repeats yearly by date: Ex.: January 3rd
    public static final int RECURRENCETYPE_CUSTOM                   = 7;            // Custom recurrence: one or more instances that don't follow a pattern.
    
    public int m_iRecurrenceType                                    = RECURRENCETYPE_NEVER;
                                                                    // One of the RECURRENCETYPE_* values, indicates the type of recurrence required
    
    public long m_lRecurrenceStartDate                              = 0;          
                                                                    // The date in which the event should first occur.
    public long m_lRecurrenceEndDate                                = 0;            
                                                                    // The date in which the event will no longer occur. The event
                                                                    // will occur on this date or prior but never after. Using
                                                                    // ENDDATE_NONE indicates no end date and the event will
                                                                    // occur for this recurrence type until forever.

    public int m_iInterval                                          = 0;
                                                                    // The interval between recurrences. For example, if it's weekly and
                                                                    // the interval is 3, it will happen every 3rd week.
    public int m_iDayOfWeek                                         = 0; 
                                                                    // A combination of DAYOFWEEK_* values that determine which days of
                                                                    // the week are allowed for the WEEKLY and BYDAY recurrence types.
    
    public int m_iByDay                                             = 0; 
                                                                    // If the type is MONTHLY_BYDAY or YEARLY_BYDAY this is the week of the month
                                                                    // in which the day recurs. Use BYDAY_LAST to indicate the last one.
    
    public ArrayList<Long> m_arrayExceptions                        = new ArrayList<Long>();
                                                                    // An array of unique times in UTC that are exceptions to the recurring
                                                                    // event's date. To generate a valid exception, set the date, then set
                                                                    // the hour, minutes, seconds and milliseconds to 0
    public ArrayList<RecurringInstance> m_arrayCustomDates          = new ArrayList<RecurringInstance>();
                                                                    // If the RecurrenceType is CUSTOM then this is where the instances
                                                                    // that are part of the custom recurrence are stored.
   
    public long m_lLastInstanceDate                                 = 0;
                                                                    // Set by getInstances() to the start date of an instance that is on or after
                                                                    // the recurring event's end date. Otherwise it is left at 0.
    public long m_lLastInstanceGeneratedDate                        = 0;
                                                                    // Set by getInstances() to represent actual last instance generated.
    
    public boolean m_bAllday                                        = false;
                                                                    // Set to true if this is for an all day event.

    public boolean m_bRegenerative                                  = false;
                                                                    // Set to true recurrence should regenerate when event is completed.
    
    public int m_iOccurrences                                       = -1;         
                                                                    // (-1 means not defined) When regenerative is true, this indicates how many occurrences
                                                                    // should exist in total for this regenerative event. 

    public int[] m_iByMonthDay                                      = null; 
                                                                    // Array of days of the month in which the event repeats. For example the 
                                                                    // repeat rule BYMONTHDAY=1,15 would have 2 entries.
    
    public class RecurringInstance {
        /**
         * Times in milliseconds. Period RDATEs fill the end from the text, date-list RDATEs set it
         * equal to the start, and getInstances() sets it to start plus the duration.
         */
        public long m_lStartDate                                    = 0;
        public long m_lEndDate                                      = 0;
    }
    
    /**
     * Every field keeps its default: type NEVER, interval 0, and end date 0. getInstances() treats
     * an end date of 0 as a real date, so open-ended rules must set m_lRecurrenceEndDate to
     * ENDDATE_NONE.
     */
    public RecurringHelper() {
    }
    
    /**
     * The exceptions are added to the list, which starts empty.
     */
    public RecurringHelper(int iRecurrenceType, long lRecurrenceStartDate, long lRecurrenceEndDate, int iInterval, int iDayOfWeek, int iByDay, String szExceptions) {
        m_iRecurrenceType = iRecurrenceType;
        m_lRecurrenceStartDate = lRecurrenceStartDate;
        m_lRecurrenceEndDate = lRecurrenceEndDate;
        m_iInterval = iInterval;
        m_iDayOfWeek = iDayOfWeek;
        m_iByDay = iByDay;

        parseExceptions(szExceptions);
    }

    /**
     * For the BYDAY types, m_iByDay is taken from the UTC start date: day 15 gives 3, day 29 gives
     * 5. A 5 is kept as 5 here and is not mapped to BYDAY_LAST.
     */
    public RecurringHelper(int iRecurrenceType, long lRecurrenceStartDate, long lRecurrenceEndDate, int iInterval, int iDayOfWeek, String szExceptions) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        
        m_iRecurrenceType = iRecurrenceType;
        m_lRecurrenceStartDate = lRecurrenceStartDate;
        m_lRecurrenceEndDate = lRecurrenceEndDate;
        m_iInterval = iInterval;
        m_iDayOfWeek = iDayOfWeek;
        
        parseExceptions(szExceptions);
        
        if(iRecurrenceType == RECURRENCETYPE_MONTHLY_BYDAY || iRecurrenceType == RECURRENCETYPE_YEARLY_BYDAY) {
	        cal.setTimeInMillis(m_lRecurrenceStartDate);
            m_iByDay = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
        }
    }

    /**
     * Day of week and week-in-month stay 0, so getInstances() finds no masked day for WEEKLY or
     * BYDAY rules.
     */
    public RecurringHelper(int iRecurrenceType, long lRecurrenceStartDate, long lRecurrenceEndDate, int iInterval, String szExceptions) {
        m_iRecurrenceType = iRecurrenceType;
        m_lRecurrenceStartDate = lRecurrenceStartDate;
        m_lRecurrenceEndDate = lRecurrenceEndDate;
        m_iInterval = iInterval;
        
        parseExceptions(szExceptions);
    }
    
    /**
     * The start date must be set before parsing, because parseRRule() reads it to fill a missing
     * BYDAY week and to turn COUNT into an end date.
     */
    public RecurringHelper(String szRRule, long lRecurrenceStartDate) {
        m_lRecurrenceStartDate = lRecurrenceStartDate;
        parseRRule(szRRule);
    }

    /**
     * Order matters. parseRRule() needs the start date, and parseRDate() switches the type to
     * CUSTOM only while it is still NEVER, so a parsed RRULE keeps its type and the RDATEs are
     * only stored.
     */
    public RecurringHelper(String szRRule, long lRecurrenceStartDate, String szExceptions, String szRDate) {
        m_lRecurrenceStartDate = lRecurrenceStartDate;
        parseRRule(szRRule);
        parseExceptions(szExceptions);
        parseRDate(szRDate);
    }
    
    // Convert a frequency word from an RRule into a type
    protected static int frequencyToType(String szFrequency) {
    	// An unknown word gives 0 (NEVER). MONTHLY and YEARLY map to the BYDATE types, and
    	// parseRRule() changes them to BYDAY when a BYDAY part is present. CUSTOM must match case
    	// exactly; the other words ignore case.
    	int iType = 0;
    	
    	if(szFrequency.equalsIgnoreCase("DAILY") == true) {
    		iType = RECURRENCETYPE_DAILY;
    	}
    	else if(szFrequency.equalsIgnoreCase("WEEKLY") == true) {
    		iType = RECURRENCETYPE_WEEKLY;
    	}
    	else if(szFrequency.equalsIgnoreCase("MONTHLY") == true) {
    		iType = RECURRENCETYPE_MONTHLY_BYDATE;
    	}
    	else if(szFrequency.equalsIgnoreCase("YEARLY") == true) {
    		iType = RECURRENCETYPE_YEARLY_BYDATE;
    	}
        else if(szFrequency.equals("CUSTOM") == true) {
            iType = RECURRENCETYPE_CUSTOM;
        }

    	return(iType);
    }
    
	/**
	 * Builds a comma list in Sunday-first order: 0x0A gives "MO,WE", and 0 gives "".
	 */
	protected static String getDayOfWeek(int iDayOfWeek) {
	    ArrayList<String> arrayDays = new ArrayList<String>();
        String           szDays = "";
        int              iDay = 0;
		
        if((iDayOfWeek & DAYOFWEEK_SUNDAY)    != 0) arrayDays.add("SU");
        if((iDayOfWeek & DAYOFWEEK_MONDAY)    != 0) arrayDays.add("MO");
        if((iDayOfWeek & DAYOFWEEK_TUESDAY)   != 0) arrayDays.add("TU");
        if((iDayOfWeek & DAYOFWEEK_WEDNESDAY) != 0) arrayDays.add("WE");
        if((iDayOfWeek & DAYOFWEEK_THURSDAY)  != 0) arrayDays.add("TH");
        if((iDayOfWeek & DAYOFWEEK_FRIDAY)    != 0) arrayDays.add("FR");
        if((iDayOfWeek & DAYOFWEEK_SATURDAY)  != 0) arrayDays.add("SA");
        
        for(iDay = 0; iDay < arrayDays.size(); iDay++) {
        	if(szDays.length() > 0) {
        		szDays += ",";
            }
        	szDays += arrayDays.get(iDay);
        }
        
        return(szDays);
    }
	
	protected static int getDayOfWeek(String szDayOfWeek) {
        int      iDayOfWeek = 0; 

        // Wrapping the list in commas makes each search match a whole token: "MO,WE" becomes
        // ",MO,WE,", which gives 0x0A. Matching is case-sensitive, and tokens with a number in
        // front, such as "3WE", match nothing.
        szDayOfWeek = "," + szDayOfWeek + ",";
        iDayOfWeek |= ((szDayOfWeek.indexOf(",SU,") >= 0)? DAYOFWEEK_SUNDAY   : 0);
        iDayOfWeek |= ((szDayOfWeek.indexOf(",MO,") >= 0)? DAYOFWEEK_MONDAY   : 0);
        iDayOfWeek |= ((szDayOfWeek.indexOf(",TU,") >= 0)? DAYOFWEEK_TUESDAY  : 0);
        iDayOfWeek |= ((szDayOfWeek.indexOf(",WE,") >= 0)? DAYOFWEEK_WEDNESDAY: 0);
        iDayOfWeek |= ((szDayOfWeek.indexOf(",TH,") >= 0)? DAYOFWEEK_THURSDAY : 0);
        iDayOfWeek |= ((szDayOfWeek.indexOf(",FR,") >= 0)? DAYOFWEEK_FRIDAY   : 0);
        iDayOfWeek |= ((szDayOfWeek.indexOf(",SA,") >= 0)? DAYOFWEEK_SATURDAY : 0);
                        
        return(iDayOfWeek);
	}
	
	public String toRRule() {
		// Both the BYDAY fallback and BYMONTHDAY below come from the start date read in UTC.
		Calendar         cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    	
		cal.setTimeInMillis(m_lRecurrenceStartDate);
        
        boolean       bByDay = false;
        String        szRRule = "RRULE:";

        switch(m_iRecurrenceType) {
        case RECURRENCETYPE_DAILY:
        	szRRule += "FREQ=DAILY";
        	break;
        case RECURRENCETYPE_WEEKLY:
        	szRRule += "FREQ=WEEKLY";
        	bByDay = true;
        	break;
        case RECURRENCETYPE_MONTHLY_BYDAY:
        	szRRule += "FREQ=MONTHLY";
        	bByDay = true;
        	break;
        case RECURRENCETYPE_YEARLY_BYDAY:
        	szRRule += "FREQ=YEARLY";
        	bByDay = true;
        	break;
        case RECURRENCETYPE_MONTHLY_BYDATE:
        	szRRule += "FREQ=MONTHLY";
        	break;
        case RECURRENCETYPE_YEARLY_BYDATE:
        	szRRule += "FREQ=YEARLY";
        	break;
        case RECURRENCETYPE_CUSTOM:
            szRRule += "FREQ=CUSTOM";
            break;
        default:
            szRRule += "FREQ=";
            break;
        }
        
    	// INTERVAL is always written, even when it is 0. parseRRule() raises values below 1 to 1.
    	szRRule += ";INTERVAL=" + m_iInterval;

        if(bByDay == true) {
            // This writes to the object: an empty day mask is replaced by the start date's UTC
            // weekday, and it stays set after the call.
            if(m_iDayOfWeek == 0) {
	            m_iDayOfWeek = convertCalendarDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
            }
        	if(m_iRecurrenceType == RECURRENCETYPE_WEEKLY) {
    			szRRule += ";BYDAY=" + getDayOfWeek(m_iDayOfWeek);
        	}
        	else {
            	// The week number goes in front of the whole day list: week 2 with Tuesday gives
            	// "BYDAY=2TU". BYDAY_LAST falls to the else branch and also prints as -1.
            	if(m_iByDay == 5) { 
            		szRRule += ";BYDAY=-1";
            	}
            	else {
            		szRRule += ";BYDAY=" + m_iByDay;
            	}
            	szRRule += getDayOfWeek(m_iDayOfWeek);
        	}
        }
        
    	if(m_iRecurrenceType == RECURRENCETYPE_MONTHLY_BYDATE) {
    		// The day comes from the start date, not from m_iByMonthDay.
    		szRRule +=";BYMONTHDAY=" + cal.get(Calendar.DAY_OF_MONTH);
    	}

    	// UNTIL and COUNT are not used together, COUNT is only written for regenerative rules
        if(m_bRegenerative == true && m_iOccurrences >= 0) {
    		szRRule +=";COUNT=" + m_iOccurrences;
        }
        else {
            if(m_lRecurrenceEndDate != ENDDATE_NONE) {
        		// UNTIL is written in UTC with no trailing Z. parseRRule() reads it back with the
        		// same pattern and zone.
        		szRRule +=";UNTIL=" + sdf.format(m_lRecurrenceEndDate);
            }
        }
        
        if(m_bRegenerative == true) {
            // parseRRule() turns regeneration on when a REGEN part is present, whatever its value.
            szRRule += ";REGEN=1";
    	}
        
        return(szRRule);
	}
	
    public String toRDate() {
        return(toRDate(false));
    }
	
    /**
     * Returns null for any type other than CUSTOM. Both formats use the default time zone. The
     * date-only form has no prefix and contains '-', which is how parseRDate() recognises a date
     * list.
     */
    public String toRDate(boolean bDateOnly) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        SimpleDateFormat sdfDateOnly = new SimpleDateFormat("yyyy-MM-dd");
        String           szRDate = null;
        int              iInstance = 0;
        int              iInstances = 0;
        RecurringInstance rdInstance = null;

        if(m_iRecurrenceType == RECURRENCETYPE_CUSTOM) { 
            if(bDateOnly == true) {
                szRDate = "";
            }
            else {
                szRDate = "RDATE;VALUE=PERIOD:";
            }
            iInstances = m_arrayCustomDates.size();
            for(iInstance = 0; iInstance < iInstances; iInstance++) {
                rdInstance = m_arrayCustomDates.get(iInstance);
                if(iInstance > 0) {
                    szRDate += ",";
                }
                if(bDateOnly == true) {
                    szRDate += sdfDateOnly.format(new Date(rdInstance.m_lStartDate));
                }
                else {
                    szRDate += sdf.format(new Date(rdInstance.m_lStartDate)) + "/" + sdf.format(new Date(rdInstance.m_lEndDate));
                }
            }
        }

        return(szRDate);
    }
	
    // Parse an rrule
	public boolean parseRRule(String szRRule) {
        // Returns true only for text starting with "RRULE:" that parses without an exception. On
        // failure the fields set before the error keep their new values. m_iDayOfWeek and
        // m_iByMonthDay are not reset, so earlier values remain unless the rule overrides them.
        boolean        bResult = false;
        String[]       szParts = null;
        String[]       szNameValue = null;
        int            iParts = 0;
        int            iPart = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        // Unlike the constructor that takes a day-of-week value, this calendar uses the default
        // time zone to work out a missing week-in-month.
        Calendar        cal = java.util.Calendar.getInstance();
        boolean         bBySetPos = false;
        Date            dt = null;
        ArrayList<RecurringInstance> m_ci = null;
        
        try {
        	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        	
	        // The following only handles basic recurrence styles
	        if(szRRule != null && szRRule.startsWith("RRULE:"))  {
	        	// Get rid of RRULE:
	        	szRRule = szRRule.substring(6);
	        	
	        	// Set some defaults
	        	m_iRecurrenceType = RECURRENCETYPE_DAILY;
	        	// The defaults are reset on every successful prefix match, so values from an
	        	// earlier parse do not carry over into these fields.
	        	m_iInterval = 1;
	        	m_lRecurrenceEndDate = ENDDATE_NONE;
	        	m_iByDay = 0;
                m_iOccurrences = -1;
                m_bRegenerative = false;
                
	        	// Get all the name/pairs
	        	szParts = szRRule.split(";");
	        	if(szParts != null) {
	        		iParts = szParts.length;
	        		for(iPart = 0; iPart < iParts; iPart++) {
	        			// A part must split into exactly a name and a value. Empty parts from
	        			// ";;", bare names, and values that contain '=' are skipped without
	        			// notice.
	        			szNameValue = szParts[iPart].split("=");
	        			if(szNameValue != null && szNameValue.length == 2) {
	        				if(szNameValue[0].equalsIgnoreCase("FREQ") == true) {
	        					m_iRecurrenceType = frequencyToType(szNameValue[1]);
	        				}
	        				else if(szNameValue[0].equalsIgnoreCase("INTERVAL") == true) {
	        					// A number that is not valid throws. The outer catch then returns
	        					// false and ignores the parts after it.
	        					m_iInterval = Integer.parseInt(szNameValue[1]);
	        					if(m_iInterval < 1) {
	        						m_iInterval = 1;
	        					}
	        				}
	        				else if(szNameValue[0].equalsIgnoreCase("BYDAY") == true) {
	        					String szDays = szNameValue[1];
	        					int iDigit = 0;
	        					int iDigits = szDays.length(); 
	        					char c;
	        					
                                // Set for any BYDAY, even without a number in front, so MONTHLY or
                                // YEARLY with BYDAY always becomes a BYDAY type.
                                bBySetPos = true;

	        					// Reads the sign and digits in front of the first letter: "-1SU"
	        					// gives -1 and "SU", and "2TU,TH" gives 2 and "TU,TH". Without a
	        					// number in front, m_iByDay stays at the 0 set above.
	        					for(iDigit = 0; iDigit < iDigits; iDigit++) {
	        						c = szDays.charAt(iDigit);
	        						if(c != '-' && c != '0' && c != '1' && c != '2' && c != '3' && c != '4' && 
	        						   c != '5' && c != '6' && c != '7' && c != '8' && c != '9') {
	        							// We are at the day portion of the string
	    								if(iDigit > 0) {
	    									m_iByDay = Integer.parseInt(szDays.substring(0, iDigit));
	    									szDays = szDays.substring(iDigit);
	    								}
	    								break;
	        						}
	        					}

	        					m_iDayOfWeek = getDayOfWeek(szDays);
	        					
	        					// Any negative value, not just -1, and any value of 5 or more
	        					// become BYDAY_LAST. For example, -2 and 5 both mean the last
	        					// week.
	        					if(m_iByDay < 0 || m_iByDay >= 5) {
	        						m_iByDay = BYDAY_LAST;
	        					}
	        				}
	                        else if(szNameValue[0].equalsIgnoreCase("BYMONTHDAY") == true) {
                                String[] szDays = null;
                                int iDay = 0;
	                            ArrayList<Integer> al = new ArrayList<Integer>();
                                
                                // Entries that are not numbers are dropped. If none is valid,
                                // m_iByMonthDay keeps the value it had before.
                                szDays = Utility.splitString(szNameValue[1], ",");
                                for(String szDay : szDays) {
                                    try {
                                        iDay = Integer.parseInt(szDay);
                                        al.add(iDay);
                                    }
                                    catch(NumberFormatException nfe) {
                                        // This is OK
                                    }
                                }
                                if(al.size() > 0) {
                                    m_iByMonthDay = new int[al.size()];
                                    for(int iCount = 0; iCount < al.size(); iCount++) {
                                        m_iByMonthDay[iCount] = al.get(iCount);
                                    }
                                }
                                
	                        }
	        				else if(szNameValue[0].equalsIgnoreCase("UNTIL") == true) {
	        					// Parsed as UTC. Text after the seconds, such as a trailing Z, is
	        					// ignored, but a date-only value throws ParseException, and the
	        					// method then returns false.
	        					dt = sdf.parse(szNameValue[1]);
	        					m_lRecurrenceEndDate = dt.getTime();
	        				}
	        				else if(szNameValue[0].equalsIgnoreCase("WKST") == true) {
                                // Ignored
                            }
                            else if(szNameValue[0].equalsIgnoreCase("COUNT") == true) {
                                m_iOccurrences = Integer.parseInt(szNameValue[1]);
                            }
                            else if(szNameValue[0].equalsIgnoreCase("REGEN") == true) {
                                m_bRegenerative = true;
                            }
	        				else {
	        					Log.d(TAG, "parseRRule() - Unknown parameter: '" + szNameValue[0] + "' in " + szRRule);
	        				}
	        			}
	        		}
	        		
	        		if(bBySetPos == true) {
	        			// If we have a BYDAY parameter, the monthly and yearly types
	        			// are by day instead of by date
	        			if(m_iRecurrenceType == RECURRENCETYPE_MONTHLY_BYDATE) {
	        				m_iRecurrenceType = RECURRENCETYPE_MONTHLY_BYDAY;
	        			}
	        			else if(m_iRecurrenceType == RECURRENCETYPE_YEARLY_BYDATE) {
	        				m_iRecurrenceType = RECURRENCETYPE_YEARLY_BYDAY; 
	        			}
	        			
	        			// We never use zero for ByDay inside this object - we use BYDAY_LAST instead, so if
	        			// it's zero, assume it corresponds to the same day as the event
	        			if(m_iByDay == 0) {
		        			cal.setTimeInMillis(m_lRecurrenceStartDate);
		                    m_iByDay = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
		                    if(m_iByDay == 5) {
		                    	m_iByDay = BYDAY_LAST;
		                    }
	        			}
	        		}
	        	}

        		// COUNT is turned into a fixed end date only for rules that do not regenerate.
        		// Regenerating rules keep m_iOccurrences, and getInstances() uses it as a cap.
        		if(m_lRecurrenceStartDate != 0) {
                    if(m_iOccurrences > 0 && m_bRegenerative == false) {
                        // Use the last of the first m_iOccurrences instances as the end date; the
                        // count alone bounds the look-ahead. An UNTIL parsed earlier also limits it.
                        // An empty result list makes the get() below throw
                        // IndexOutOfBoundsException, and the catch then turns that into a false
                        // return.
                        m_ci = getInstances(m_lRecurrenceStartDate, Long.MAX_VALUE, m_iOccurrences, 0, null);
                        if(m_ci != null) {
                            // Get the last instance's date, that's our end date
                            m_lRecurrenceEndDate = m_ci.get(m_ci.size() - 1).m_lStartDate;
                        }
                    }
        		}
	        	
	        	bResult = true;
	        }
		}
        catch(Exception e) {
        	Log.e(TAG, "parseRRule() " + szRRule, e);
        }
		
		return(bResult);
	}
	
	// Parse an exception string, split by comma, each value starts with a yyyyMMdd date
	public void parseExceptions(String szExceptions) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String[]         szDates = null;
        int              iDate = 0;
        int              iDates = 0;
        Date             dt = null;
        final Comparator<Long> comparator = new Comparator<Long>() {
            public int compare(Long left, Long right) {
                return left.compareTo(right);
            }
        };
        
        try { 
        	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	        if(szExceptions != null) {
	        	szExceptions = szExceptions.trim();
	        }
	        if(szExceptions != null && szExceptions.length() > 0) {
	        	szDates = szExceptions.split(",");
	            iDates = szDates.length;
	            for(iDate = 0; iDate < iDates; iDate++) {
	            	try {
	            		dt = sdf.parse(szDates[iDate]);
	            	}
	            	catch(ParseException pe) {
	            		Log.e(TAG, "parseExceptions()", pe);
	            		continue;
	            	}
	            	if(dt != null) {
	            		m_arrayExceptions.add(dt.getTime());
	            	}
	            }
	            
	            // The list must be sorted ascending, because isException() and addException() use
	            // binary search.
	            Collections.sort(m_arrayExceptions, comparator);
	        }
        }
        catch(Exception e) {
        	Log.e(TAG, "parseExceptions()", e);
        }
	}
	
    /**
     * Writes only the UTC date of each exception, so any time of day on a stored value is lost
     * when the text is parsed again.
     */
    public String getExceptions() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String           szExceptions = "";
        int              iException = 0;
        int              iExceptions = 0;
        
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        iExceptions = m_arrayExceptions.size();
        for(iException = 0; iException < iExceptions; iException++) {
            if(iException > 0) {
                szExceptions += ",";
            }
            szExceptions += sdf.format(new Date(m_arrayExceptions.get(iException)));
        }
        
        return(szExceptions);
    }
    
    /**
     * An index at or past the end returns 0.
     */
    public long getException(int iIndex) {
        long lDate = 0; 

        if(m_arrayExceptions.size() > iIndex) {
            lDate = m_arrayExceptions.get(iIndex);
        }
        
        return(lDate);
    }

    public int getExceptionCount() {
        return(m_arrayExceptions.size());
    }

    /**
     * Needs the list sorted ascending, and the times must match to the millisecond. Stored values
     * and lookup keys must both be midnight UTC, as the addException* methods and getInstances()
     * produce.
     */
    public boolean isException(long lDate) {
        boolean         bResult = false;
        
        if(m_arrayExceptions != null) {
            // Perform a binary search for the date. If it's not found, then
            // a negative insertion point will be returned. If it's found then
            // its index will be returned, which is between 0 and X, where X is the
            // size of the array list.
            final Comparator<Long> comparator = new Comparator<Long>() {
                public int compare(Long left, Long right) {
                    return left.compareTo(right);
                }
            };
             
            int iSearch = Collections.binarySearch(m_arrayExceptions, lDate, comparator);
            if(iSearch >= 0) {
                bResult = true;
            }
        }
        
        return(bResult);
    }
    
    // Add the specified date as an exception date. It will only be added if it is not all ready in the 
    // list of exceptions.
    public void addException(long lDate) {
        // Perform a binary search for the date. If it's not found, then
        // a negative insertion point will be returned. If it's found then
        // its index will be returned, which is between 0 and X, where X is the
        // size of the array list.
        final Comparator<Long> comparator = new Comparator<Long>() {
            public int compare(Long left, Long right) {
                return left.compareTo(right);
            }
        };
         
        int iSearch = Collections.binarySearch(m_arrayExceptions, lDate, comparator);
        if(iSearch < 0) {
            // A missing value gives -(insertionPoint) - 1: for example, -3 means insert at index
            // 2. Inserting there keeps the list sorted and without duplicates.
            m_arrayExceptions.add((-iSearch) - 1, lDate);
        }
    }
    
    // Add the specified date as an exception date. It will only be added if it is not all ready in the 
    // list of exceptions. After parsing out the date, the time will be set to 00:00:00:000 UTC time.
    public void addExceptionUTCDate(long lDate) {
        // Cuts the time back to midnight in UTC, so the UTC date is kept whatever the local date
        // is.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        
        cal.setTimeInMillis(lDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        addException(cal.getTimeInMillis());
    }
    
    // Add the specified date as an exception date. It will only be added if it is not all ready in the 
    // list of exceptions. After parsing out the date, the time will be set to 00:00:00:000 UTC time.
    // Note: This is a local date, not UTC
    public void addExceptionLocalDate(long lDate) {
        // Keeps the date as seen in the default zone. In a zone 5 hours behind UTC, 23:30 local is
        // 04:30 UTC on the next day. addExceptionUTCDate() would store that next day, but this
        // stores the local day.
        Calendar calLocal = Calendar.getInstance();
        Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        
        calLocal.setTimeInMillis(lDate);
        calUTC.set(Calendar.YEAR, calLocal.get(Calendar.YEAR));
        calUTC.set(Calendar.MONTH, calLocal.get(Calendar.MONTH));
        calUTC.set(Calendar.DAY_OF_MONTH, calLocal.get(Calendar.DAY_OF_MONTH));
        calUTC.set(Calendar.HOUR_OF_DAY, 0);
        calUTC.set(Calendar.MINUTE, 0);
        calUTC.set(Calendar.SECOND, 0);
        calUTC.set(Calendar.MILLISECOND, 0);
        
        addException(calUTC.getTimeInMillis());
    }
    
    // szDate is formatted as an ISO date (yyyy-MM-dd or yyyyMMdd)
    public void addException(String szDate) {
        ClxStringToken tok = null;
        Calendar cal = null;
        int iYear = 0;
        int iMonth = 0;
        int iDay = 0;
        
        // Puts dashes after the fourth and sixth characters, so eight digits yyyyMMdd become
        // yyyy-MM-dd. Anything after the eighth character is dropped. Shorter text, and text that
        // already has dashes, is left as it is.
        if(szDate != null && szDate.length() >= 8 && szDate.indexOf('-') < 0) {
            szDate = szDate.substring(0, 4) + "-" + szDate.substring(4, 6) + "-" + szDate.substring(6, 8);
        }
        
        try {
            if(szDate != null && szDate.equals("") == false && szDate.equals("-") == false) {
                tok = new ClxStringToken(szDate, "-");
                iYear = Integer.valueOf(tok.getNextToken("-"));
                iMonth = Integer.valueOf(tok.getNextToken("-"));
                iDay = Integer.valueOf(tok.getNextToken(" "));
                
                cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.set(Calendar.YEAR, iYear);
                // The month in the text counts from 1, but Calendar counts months from 0. The
                // calendar is lenient, so a day past the end of the month rolls into the next
                // month.
                cal.set(Calendar.MONTH, iMonth - 1);
                cal.set(Calendar.DAY_OF_MONTH, iDay);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                addException(cal.getTimeInMillis());
            }
        }
        catch(Exception e) {
            // A value that cannot be parsed is logged and nothing is added.
            Log.e(TAG, "RecurringHelper.addException(" + szDate + ")", e);
        }
        
    }
    
    /**
     * Indexes out of range are ignored. Removing an entry keeps the list sorted.
     */
    public void removeException(int iIndex) {
        if(iIndex >= 0 && iIndex < m_arrayExceptions.size()) {
            m_arrayExceptions.remove(iIndex);
        }
    }
    
    public void clearExceptions() {
        m_arrayExceptions.clear();
    }
    
    /**
     * Accepts "RDATE;VALUE=PERIOD:start/end,..." or a comma list of yyyy-MM-dd dates, which is
     * recognised by a '-' and no "RDATE;" prefix. Parsing uses the default zone. Dates are added
     * to m_arrayCustomDates, which is not cleared first.
     */
    public void parseRDate(String szRDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        SimpleDateFormat sdfDateOnly = new SimpleDateFormat("yyyy-MM-dd");
        String           szPeriods[] = null;
        int              iPeriod = 0;
        int              iPeriods = 0;
        String           szTimeFrames[] = null;
        String           szDates[] = null;
        int              iDate = 0;
        int              iDates = 0;
        boolean          bDateList = false;
        
        try {
            // Non-blank RDATE text makes a rule with no recurrence CUSTOM. Any other type is kept.
            if(m_iRecurrenceType == RECURRENCETYPE_NEVER && szRDate != null && szRDate.trim().length() > 0) {
                m_iRecurrenceType = RECURRENCETYPE_CUSTOM;
            }
            
            if(szRDate != null && szRDate.length() > 0) {
                if(szRDate.startsWith("RDATE;") == true) {
                    // Once the prefix is removed, the text is never treated as a date list, even
                    // if it contains '-'.
                    szRDate = szRDate.substring(6);
                }
                else if(szRDate.indexOf("-") >= 0) {
                    bDateList = true;
                }

                if(bDateList == true) {
                    szTimeFrames = szRDate.split(",");
                }
                else {
                    szTimeFrames = szRDate.split(";");
                }
                if(szTimeFrames != null) {
                    iPeriods = szTimeFrames.length;
                }

                for(iPeriod = 0; iPeriod < iPeriods; iPeriod++) {
                    if(szTimeFrames[iPeriod].startsWith("VALUE") == true) {
                        szPeriods = szTimeFrames[iPeriod].split("=");
                        // The parts are split on '=', so a VALUE part with a second '=' is
                        // skipped.
                        if(szPeriods != null && szPeriods.length == 2 && szPeriods[1].startsWith("PERIOD:") == true) {
                            szPeriods = szPeriods[1].substring(7).split(",");
                            if(szPeriods != null) {
                                iDates = szPeriods.length;
                            }

                            for(iDate = 0; iDate < iDates; iDate++) {
                                szDates = szPeriods[iDate].split("/");
                                if(szDates != null && szDates.length == 2) {
                                    try {
                                        RecurringInstance ci = new RecurringInstance();
                                        ci.m_lStartDate = sdf.parse(szDates[0]).getTime();
                                        ci.m_lEndDate = sdf.parse(szDates[1]).getTime();
                                        m_arrayCustomDates.add(ci);
                                    }
                                    catch(ParseException pe) {
                                        // A bad period is logged and skipped alone, and parsing
                                        // goes on with the next one.
                                        Log.e(TAG, "parseRDate() (Period)", pe);
                                    }
                                }
                            }
                        }
                    }
                    else if(bDateList == true) {
                        // Only items exactly as long as "yyyy-MM-dd" are used; others are skipped.
                        // A parse failure here goes to the outer catch, which ends the loop and
                        // skips the sort.
                        if(szTimeFrames[iPeriod] != null && szTimeFrames[iPeriod].length() == sdfDateOnly.toPattern().length()) {
                            RecurringInstance ci = new RecurringInstance();
                            ci.m_lStartDate = sdfDateOnly.parse(szTimeFrames[iPeriod]).getTime();
                            ci.m_lEndDate = ci.m_lStartDate;
                            m_arrayCustomDates.add(ci);
                        }
                    }
                }
            }
            
            final Comparator<RecurringInstance> comparator = new Comparator<RecurringInstance>() {
                public int compare(RecurringInstance left, RecurringInstance right) {
                    return Long.valueOf(left.m_lStartDate).compareTo(right.m_lStartDate);
                }
            };
            // Sorted by start so that toRDate() and getInstances() give the dates in order.
            Collections.sort(m_arrayCustomDates, comparator);
        }
        catch(Exception e) {
            Log.e(TAG, "parseRDate()", e);
        }
    }

	
    /**
     * Return an array of instances objects (start and end date) that represent all events 
     * within the specified range based on the parameters in this object.
     * 
     * Once an instance is found that is out of range, one more instance is generated and
     * then the loop ends.
     * 
     * @param lRangeStart Date in which to start getting the returned events. Does not have to
     * match the start date that affects the first occurrence.
     * @param lRangeEnd Date in which to stop getting the returned events.
     * @param iMaxInstances The maximum number of instances to generate, set to 0 to ignore.
     * @param lDuration The duration of the event (end date = start date + duration).
     * @param szTimeZone If null, utilizes the local timezone, otherwise must be in the following 
     * format: PST8PDT, Iceland. This determines the timezone by which these instances will be 
     * determined on and returned.
     * @return Array of instances. null is returned if the range start is after the range end or
     * the event does not recur.
     */
    public ArrayList<RecurringInstance> getInstances(long lRangeStart, long lRangeEnd, int iMaxInstances, long lDuration, String szTimeZone) {
        // Writes to m_lLastInstanceDate, m_lLastInstanceGeneratedDate, and to m_iInterval when it
        // is below 1. For the types with a pattern, iMaxInstances counts generated candidates,
        // including ones then dropped by an exception, the end date or the BYMONTHDAY skip. The
        // list is not cut to the range: the instance that crosses lRangeEnd and the one after it
        // are both added if they pass the end-date and exception checks.
        ArrayList<RecurringInstance> arrayInstances = null;
        int              iInstances = 0;
        Calendar         calDefaultTimeZone = null;
        Calendar         calBase = null;
        Calendar         calAdd = null;
        Calendar         calCurrent = null;
        RecurringInstance  ci = null;
        long             lDate = 0;
        TimeZone         tzDefault = TimeZone.getDefault();
        int              iAddDays = 0;
        long             lRecurrenceEndDate = m_lRecurrenceEndDate;
        int              iDaysInWeeks = 0;
        long             lCurrentTime = 0;
        int              iCalendarDayOfWeek = 0;
        int              iDayOfMonth = 0;
        int              iDaysInMonth = 0;
        int              iByDay = 0;
        boolean          bSkipAddingListItem = false;
        
        // An empty range where start equals end is allowed.
        if(lRangeStart > lRangeEnd) {
            // If the range start is > the range end, nothing to return
            return(null);            
        }
        
        // Despite its name this calendar is in UTC. It is used to move the end date to the end of
        // its day and to build all-day exception keys. calAdd holds the current time in the
        // default zone and is read only by regenerating weekly rules.
        calDefaultTimeZone = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calAdd = Calendar.getInstance();
        
        // Reset after the early return, so a call with a reversed range leaves the old values in
        // place.
        m_lLastInstanceDate = 0;
        m_lLastInstanceGeneratedDate = 0;
        
        if(m_lRecurrenceEndDate != ENDDATE_NONE) {
            // Move the end date to the end of its (UTC) day, in the requested time zone
            // for timed events
            if(m_bAllday == false && szTimeZone != null && szTimeZone.length() != 0) {
                // Takes the UTC date of the end date and uses the end of that same date in the
                // requested zone. With the end at midnight UTC and a zone 5 hours behind UTC, the
                // limit becomes 04:59:59.999 UTC on the next day.
                calDefaultTimeZone.setTimeInMillis(m_lRecurrenceEndDate);
                calBase = Calendar.getInstance(TimeZone.getTimeZone(szTimeZone));
                calBase.set(Calendar.YEAR, calDefaultTimeZone.get(Calendar.YEAR));
                calBase.set(Calendar.MONTH, calDefaultTimeZone.get(Calendar.MONTH));
                calBase.set(Calendar.DAY_OF_MONTH, calDefaultTimeZone.get(Calendar.DAY_OF_MONTH));
                calBase.set(Calendar.HOUR_OF_DAY, 23);
                calBase.set(Calendar.MINUTE, 59);
                calBase.set(Calendar.SECOND, 59);
                calBase.set(Calendar.MILLISECOND, 999);
                lRecurrenceEndDate = calBase.getTimeInMillis();
            }
            else {
                // All-day rules, or calls with no zone, keep the end of the UTC day. In both cases
                // an instance at any time on the end date is still included.
                calDefaultTimeZone.setTimeInMillis(m_lRecurrenceEndDate);
	            calDefaultTimeZone.set(Calendar.HOUR_OF_DAY, 23);
	            calDefaultTimeZone.set(Calendar.MINUTE, 59);
	            calDefaultTimeZone.set(Calendar.SECOND, 59);
	            calDefaultTimeZone.set(Calendar.MILLISECOND, 999);
	            lRecurrenceEndDate = calDefaultTimeZone.getTimeInMillis();
            }
        }
        
        switch(m_iRecurrenceType) {
        case RECURRENCETYPE_NEVER:
            break;
        case RECURRENCETYPE_CUSTOM:
            // Custom dates keep their own date in the chosen zone but take the time of day from
            // the recurrence start. An instance counts when its start or its end falls in the
            // range. This path ignores exceptions, the end date and iMaxInstances, and does not
            // set the last-instance fields.
            if(szTimeZone == null || szTimeZone.length() == 0) {
                calBase = Calendar.getInstance();
            }
            else {
                calBase = Calendar.getInstance(TimeZone.getTimeZone(szTimeZone));
            }
            calCurrent = Calendar.getInstance(calBase.getTimeZone());
            arrayInstances = new ArrayList<RecurringInstance>();
            iInstances = m_arrayCustomDates.size();
            for(int iCount = 0; iCount < iInstances; iCount++) {
                RecurringInstance rd = m_arrayCustomDates.get(iCount);
                ci = new RecurringInstance();
                calBase.setTimeInMillis(rd.m_lStartDate);
                calCurrent.setTimeInMillis(m_lRecurrenceStartDate);
                // Retain the recurrence start date's time
                calBase.set(Calendar.HOUR_OF_DAY, calCurrent.get(Calendar.HOUR_OF_DAY));
                calBase.set(Calendar.MINUTE, calCurrent.get(Calendar.MINUTE));
                calBase.set(Calendar.SECOND, calCurrent.get(Calendar.SECOND));
                calBase.set(Calendar.MILLISECOND, 0);
                ci.m_lStartDate = calBase.getTimeInMillis();
                ci.m_lEndDate = ci.m_lStartDate + lDuration;
                
                // Does it fit in the date range? If so, add it
                if((ci.m_lStartDate >= lRangeStart && ci.m_lStartDate <= lRangeEnd) || 
                   (ci.m_lEndDate >= lRangeStart && ci.m_lEndDate <= lRangeEnd)) {
                    arrayInstances.add(ci);
                }
            }
            break;
        default:
            if(szTimeZone == null || szTimeZone.length() == 0) {
                calCurrent = Calendar.getInstance();
            }
            else {
                calCurrent = Calendar.getInstance(TimeZone.getTimeZone(szTimeZone));
            }
            
            arrayInstances = new ArrayList<RecurringInstance>();
            lCurrentTime = m_lRecurrenceStartDate;
            // Generation starts at the later of the two times, and the first instance is that time
            // itself.
            if(lRangeStart > m_lRecurrenceStartDate && lRangeStart != 0) {
                lCurrentTime = lRangeStart;
            }
            
            // Get the day values of the recurrence start date
            calCurrent.setTimeInMillis(m_lRecurrenceStartDate);
            // The lowest masked day as a Calendar value from 1 to 7: 0x0A gives Monday, 2. An
            // empty mask gives 0. Only the single-day BYDAY branches use this value.
            iCalendarDayOfWeek = convertToCalendarDayOfWeek(m_iDayOfWeek);
            // Taken once from the start date in the target zone. BYDATE instances always go back
            // to this day, limited to the month length, so a short month does not move later
            // instances.
            iDayOfMonth = calCurrent.get(Calendar.DAY_OF_MONTH);
            // The single-day BYDAY branches use the start date's week-in-month, from 1 to 5,
            // rather than m_iByDay unless that is BYDAY_LAST.
            iByDay = calCurrent.get(Calendar.DAY_OF_WEEK_IN_MONTH);
            
            // DST state of the default time zone is queried but not used
            tzDefault.inDaylightTime(new Date(lCurrentTime));
            tzDefault.getDSTSavings();

            iDaysInWeeks = getNumberOfDaysSet(m_iDayOfWeek);
            
            // Writes the clamp back to the field, so the object changes after this call.
            if(m_iInterval < 1) {
                m_iInterval = 1;
            }
            
            boolean bCount = true;          // Set until the first instance has been generated
            boolean bPastRange = false;     // Set once an instance is outside the range or end date
            boolean bKeepGoing = true;
            int iCount = 0;
            while(bKeepGoing == true) {
                iCount++;
                // Counts loop passes, not items added to the list.
                if(iMaxInstances > 0 && iCount > iMaxInstances) {    // Did we hit the max number?
                    break;
                }
                
                ci = new RecurringInstance();
                bSkipAddingListItem = false;
                if(iCount == 1) {
                    // We've already calculated the first time
                    ci.m_lStartDate = lCurrentTime;
                    bCount = false;
                }
                else {
                    switch(m_iRecurrenceType) {
                    case RECURRENCETYPE_DAILY:
                    	calCurrent.setTimeInMillis(lCurrentTime);
                        // Adding calendar days in the zone keeps the wall-clock time across
                        // daylight saving changes, so one step can be 23 or 25 hours.
                        calCurrent.add(Calendar.DATE, m_iInterval);
                        ci.m_lStartDate = calCurrent.getTimeInMillis();
                        break;
                    case RECURRENCETYPE_WEEKLY:
                        if(m_bRegenerative == true) {
                            // If the current time has passed, move it to today (keeping its time of
                            // day) when that is earlier than now, then add whole weeks
                            calCurrent.setTimeInMillis(lCurrentTime);
                            calCurrent.set(Calendar.YEAR, calAdd.get(Calendar.YEAR));
                            calCurrent.set(Calendar.MONTH, calAdd.get(Calendar.MONTH));
                            calCurrent.set(Calendar.DAY_OF_MONTH, calAdd.get(Calendar.DAY_OF_MONTH));
                            if(lCurrentTime < calAdd.getTimeInMillis() && calCurrent.getTimeInMillis() < calAdd.getTimeInMillis()) { 
                                lCurrentTime = calCurrent.getTimeInMillis();
                            }
                            
                            // Regenerating weekly rules move by whole weeks and ignore the day
                            // mask.
                            if(m_iInterval > 1) {
                                iAddDays = 7 * m_iInterval;
                            }
                            else {
                                iAddDays = 7;
                            }
                        }
                        else {
	                        // Searches the rest of the week from the next day for a masked day,
	                        // then moves on to the next used week. With MO|TH (0x12), interval 2,
	                        // starting on a Thursday: Friday and Saturday give 3 days, Sunday
	                        // makes 4 and Monday matches, and 7 more days for the interval give
	                        // 11, which is the Monday of the week after next.
	                        calCurrent.setTimeInMillis(lCurrentTime);
	                        iCalendarDayOfWeek = convertCalendarDayOfWeek(calCurrent.get(Calendar.DAY_OF_WEEK));
	                        iAddDays = 0;
	                        
	                        if(bCount == false) {
	                            // Don't include the date we are working with, so start with the next day
	                            iCalendarDayOfWeek <<= 1;
	                            iAddDays = 1;
	                        }
	                        
	                        // Look through the rest of this week for a day that is set in the
	                        // m_iDayOfWeek bit flag
	                        while(iCalendarDayOfWeek <= DAYOFWEEK_SATURDAY) {
	                            if((m_iDayOfWeek & iCalendarDayOfWeek) != 0) {
	                                // Found one, exit the loop
	                                break;
	                            }
	                            iCalendarDayOfWeek <<= 1;
	                            iAddDays++;
	                        }
                        
	                        // If we've gone beyond the week, continue from sunday of the next week
	                        if(iCalendarDayOfWeek > DAYOFWEEK_SATURDAY) {
		                        iCalendarDayOfWeek = DAYOFWEEK_SUNDAY;
		                        while(iCalendarDayOfWeek <= DAYOFWEEK_SATURDAY) {
		                            if((m_iDayOfWeek & iCalendarDayOfWeek) != 0) {
		                                // Found one, exit the loop
		                                break;
		                            }
		                            iCalendarDayOfWeek <<= 1;
		                            iAddDays++;
		                        }
		                        
		                        if(m_iInterval > 1) {
		                            // Skip the weeks in between
		                            iAddDays += (m_iInterval - 1) * 7;
		                        }
	                        }
	                        bCount = false;
                        }
	                        
                        calCurrent.setTimeInMillis(lCurrentTime);
                        calCurrent.add(Calendar.DATE, iAddDays);
                        ci.m_lStartDate = calCurrent.getTimeInMillis();
                        break;
                    case RECURRENCETYPE_MONTHLY_BYDATE:
                        // The day is set to the 1st before adding months, and the start day is
                        // then put back and limited to the month length. For day 31, January 31
                        // goes to February 28 and then March 31, because the day always comes from
                        // the start date.
                        calCurrent.setTimeInMillis(lCurrentTime);
                        
                        // Set to beginning of month so if the day is 31, then when we move the months
                        // forward we don't accidentally skip a month, for example: Moving from 
                        // August 31st to October 31st - we would not hit September
                        calCurrent.set(Calendar.DAY_OF_MONTH, 1);
                        
                        calCurrent.add(Calendar.MONTH, m_iInterval);

                        iDaysInMonth = calCurrent.getActualMaximum(Calendar.DAY_OF_MONTH);

                        if(iDayOfMonth > iDaysInMonth) {
                            // the day in the month is greater than the current month, then set it to the current month's max
                            calCurrent.set(Calendar.DAY_OF_MONTH, iDaysInMonth);
                        }
                        else {
                            calCurrent.set(Calendar.DAY_OF_MONTH, iDayOfMonth);
                        }
                        
                        ci.m_lStartDate = calCurrent.getTimeInMillis();
                        break;
                    case RECURRENCETYPE_MONTHLY_BYDAY:
                    	// Counts masked days forward from the 1st up to the m_iByDay-th match, or
                    	// for BYDAY_LAST walks back from the last day to the first match. With
                    	// MO|WE|FR, week 2, and a month whose 1st is a Tuesday, the matches are
                    	// the 2nd and 4th, so the result is the 4th.
                    	if(iDaysInWeeks > 1) {
                            // Several days of the week are set, count the matching days within the month
                            calCurrent.setTimeInMillis(lCurrentTime);

	                        // Set to beginning of month so if the day is 31, then when we move the months
	                        // forward we don't accidentally skip a month, for example: Moving from 
	                        // August 31st to October 31st - we would not hit september
	                        calCurrent.set(Calendar.DAY_OF_MONTH, 1);
	                        
 	                    	calCurrent.add(Calendar.MONTH, m_iInterval);

                            // Move to the last day of the month if the byday is last
                            if(m_iByDay == BYDAY_LAST) {
                                calCurrent.set(Calendar.DAY_OF_MONTH, calCurrent.getActualMaximum(Calendar.DAY_OF_MONTH));
                            }

                            // Now loop through the month to find the next occurrence
                            int iCount2 = 0; 
                            while((m_iByDay != BYDAY_LAST && iCount2 < m_iByDay) || (m_iByDay == BYDAY_LAST && iCount2 == 0)) {
                                if((convertCalendarDayOfWeek(calCurrent.get(Calendar.DAY_OF_WEEK)) & m_iDayOfWeek) != 0) {
                                    iCount2++;
                                }
                                
                                if((m_iByDay != BYDAY_LAST && iCount2 >= m_iByDay) || (m_iByDay == BYDAY_LAST && iCount2 != 0)) {
                                    // We've hit our quota, exit
                                    break;
                                }
                                else {
                                    // Based on the BYDAY, we are moving either forward,
                                    // or in BYDAY_LAST's case we are moving backwards.
                                    if(m_iByDay == BYDAY_LAST) {
                                        calCurrent.add(Calendar.DAY_OF_MONTH, -1);
                                    }
                                    else {
                                        calCurrent.add(Calendar.DAY_OF_MONTH, 1);
                                    }
                                }
                            }
                            ci.m_lStartDate = calCurrent.getTimeInMillis();
                    	}
                    	else {
                            calCurrent.setTimeInMillis(lCurrentTime);

	                        // Set to beginning of month so if the day is 31, then when we move the months
	                        // forward we don't accidentally skip a month, for example: Moving from 
	                        // August 31st to October 31st - we would not hit September
	                        calCurrent.set(Calendar.DAY_OF_MONTH, 1);

	                        calCurrent.add(Calendar.MONTH, m_iInterval);
	                        
	                        // Move forward to the first occurrence of the requested day of the week
	                        int iFirstDayOfWeek = calCurrent.get(Calendar.DAY_OF_WEEK);
	                        // Moves forward to the first wanted weekday of the month. If the month
	                        // starts on Thursday (5) and Tuesday (3) is wanted, it adds 7 - (5 -
	                        // 3) = 5 days, giving the 6th.
	                        if(iCalendarDayOfWeek < iFirstDayOfWeek) {
		                        calCurrent.add(Calendar.DATE, (7 - (iFirstDayOfWeek - iCalendarDayOfWeek)));
	                        }
	                        else {
		                        calCurrent.add(Calendar.DATE, iCalendarDayOfWeek - iFirstDayOfWeek);
	                        }
	                        
	                        // If the byday = BYDAY_LAST, then we change it to the last instance of that day 
	                        // of the week in the month, otherwise to the original date's week in month
	                        if(m_iByDay == BYDAY_LAST) {
		                        calCurrent.set(Calendar.DAY_OF_WEEK_IN_MONTH, calCurrent.getActualMaximum(Calendar.DAY_OF_WEEK_IN_MONTH));
	                        }
	                        else {
		                        // Uses the start date's week-in-month, not m_iByDay.
		                        calCurrent.set(Calendar.DAY_OF_WEEK_IN_MONTH, iByDay);
	                        }
	                        ci.m_lStartDate = calCurrent.getTimeInMillis();
                    	}
                        break;
                    case RECURRENCETYPE_YEARLY_BYDATE:
                        // Adding years keeps the month of the start. The limit handles day 29 of
                        // February in a year that is not a leap year, which gives the 28th.
                        calCurrent.setTimeInMillis(lCurrentTime);
                        
                        // Set to beginning of month so if the day is 31, then when we move
                        // forward we don't accidentally skip a month
                        calCurrent.set(Calendar.DAY_OF_MONTH, 1);
                        
                        calCurrent.add(Calendar.YEAR, m_iInterval);

                        iDaysInMonth = calCurrent.getActualMaximum(Calendar.DAY_OF_MONTH);
                        
                        if(iDayOfMonth > iDaysInMonth) {
                            // the day in the month is greater than the current month, then set it to the current month's max
                            calCurrent.set(Calendar.DAY_OF_MONTH, iDaysInMonth);
                        }
                        else {
                            calCurrent.set(Calendar.DAY_OF_MONTH, iDayOfMonth);
                        }

                        ci.m_lStartDate = calCurrent.getTimeInMillis();
                        break;
                    case RECURRENCETYPE_YEARLY_BYDAY:
                        if(iDaysInWeeks > 1) {
                            // Several days of the week are set, find a matching day within the month
                            calCurrent.setTimeInMillis(lCurrentTime);

	                        // Set to beginning of month so if the day is 31, then when we move
	                        // forward we don't accidentally skip a month
	                        calCurrent.set(Calendar.DAY_OF_MONTH, 1);
 	                        
 	                    	calCurrent.add(Calendar.YEAR, m_iInterval);

                            // Move to the last day of the month if the byday is last
                            if(m_iByDay == BYDAY_LAST) {
                                calCurrent.set(Calendar.DAY_OF_MONTH, calCurrent.getActualMaximum(Calendar.DAY_OF_MONTH));
                            }

                            // Takes the first BYMONTHDAY entry that falls on a masked weekday. If
                            // none does, the flag stays set and the instance is skipped below.
                            if(m_iByMonthDay != null && m_iByMonthDay.length > 0) {
                                // Use the first day of the BYMONTHDAY list that falls on a chosen
                                // day of the week, skip the instance if none does
                                bSkipAddingListItem = true;
                                for(int iDay : m_iByMonthDay) {
                                    calCurrent.set(Calendar.DAY_OF_MONTH, iDay);
                                    if((convertCalendarDayOfWeek(calCurrent.get(Calendar.DAY_OF_WEEK)) & m_iDayOfWeek) != 0) {
                                        bSkipAddingListItem = false;
                                        break;
                                    }
                                }
                            }
                            else {
	                            // Now loop through the month to find the next occurrence
	                            int iCount2 = 0; 
	                            while((m_iByDay != BYDAY_LAST && iCount2 < m_iByDay) || (m_iByDay == BYDAY_LAST && iCount2 == 0)) {
	                                if((convertCalendarDayOfWeek(calCurrent.get(Calendar.DAY_OF_WEEK)) & m_iDayOfWeek) != 0) {
	                                    iCount2++;
	                                }
	                                
	                                if((m_iByDay != BYDAY_LAST && iCount2 >= m_iByDay) || (m_iByDay == BYDAY_LAST && iCount2 != 0)) {
	                                    // We've hit our quota, exit
	                                    break;
	                                }
	                                else {
	                                    if(m_iByDay == BYDAY_LAST) {
	                                        calCurrent.add(Calendar.DAY_OF_MONTH, -1);
	                                    }
	                                    else {
	                                        calCurrent.add(Calendar.DAY_OF_MONTH, 1);
	                                    }
	                                }
	                            }
                            }

                            ci.m_lStartDate = calCurrent.getTimeInMillis();
                        }
                        else {
                            calCurrent.setTimeInMillis(lCurrentTime);

                            // Set to beginning of month so if the day is 31, then when we move
                            // forward we don't accidentally skip a month
                            calCurrent.set(Calendar.DAY_OF_MONTH, 1);

	                        calCurrent.add(Calendar.YEAR, m_iInterval);
                            
                            // If we have BYMONTHDAY, start from its first day
                            if(m_iByMonthDay != null && m_iByMonthDay.length > 0) {
                                // With BYMONTHDAY the search starts from the first listed day and
                                // moves forward to the weekday, and the week-in-month below is not
                                // used.
                                calCurrent.set(Calendar.DAY_OF_MONTH, m_iByMonthDay[0]);
                            }
                                                        
	                        // Move forward to the next occurrence of the requested day of the week
	                        int iFirstDayOfWeek = calCurrent.get(Calendar.DAY_OF_WEEK);
	                        if(iCalendarDayOfWeek < iFirstDayOfWeek) {
		                        calCurrent.add(Calendar.DATE, (7 - (iFirstDayOfWeek - iCalendarDayOfWeek)));
	                        }
	                        else {
		                        calCurrent.add(Calendar.DATE, iCalendarDayOfWeek - iFirstDayOfWeek);
	                        }
	                        
                            // If we're using BYMONTHDAY, then we don't need to worry about BYDAY
                            if(m_iByMonthDay == null || m_iByMonthDay.length == 0) {
		                        if(m_iByDay == BYDAY_LAST) {
			                        calCurrent.set(Calendar.DAY_OF_WEEK_IN_MONTH, calCurrent.getActualMaximum(Calendar.DAY_OF_WEEK_IN_MONTH));
		                        }
		                        else {
		                        	// The original date's week in month
			                        calCurrent.set(Calendar.DAY_OF_WEEK_IN_MONTH, iByDay);
		                        }
                            }
	                        
	                        ci.m_lStartDate = calCurrent.getTimeInMillis();
                        }
                        
                        if(m_iByMonthDay != null && m_iByMonthDay.length > 0) {
                            // A skipped candidate still moves lCurrentTime and the last-generated
                            // date to the first listed day of the next interval year, and it still
                            // counts toward iMaxInstances.
                            if(isDay(calCurrent.get(Calendar.DAY_OF_MONTH), m_iByMonthDay) == false) {
                                bSkipAddingListItem = true;
                            }
                            if(bSkipAddingListItem == true) { 
                                // It does not match; reset to the next year and the first day found in
                                // the BYMONTHDAY list.
                                calCurrent.setTimeInMillis(lCurrentTime);
                                calCurrent.set(Calendar.DAY_OF_MONTH, 1);
                                calCurrent.add(Calendar.YEAR, m_iInterval);
                                calCurrent.set(Calendar.DAY_OF_MONTH, m_iByMonthDay[0]);
                                
                                ci.m_lStartDate = calCurrent.getTimeInMillis();
                            }
                        }
                        break;
                    }
                }
                
                // Calculate end date
                ci.m_lEndDate = ci.m_lStartDate + lDuration;
                
                // Get the date to look up in the exceptions
                if(m_bAllday == true)
                {
                    // Midnight UTC of the instance's date
                    calCurrent.setTimeInMillis(ci.m_lStartDate);
                    // The key is the instance's date in the instance zone, stored as midnight UTC,
                    // which is the form the exception methods store.
                    calDefaultTimeZone.set(calCurrent.get(Calendar.YEAR), calCurrent.get(Calendar.MONTH), calCurrent.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    // The six-argument set() leaves the milliseconds from earlier use of this
                    // calendar, so they must be cleared for an exact binary-search match.
                    calDefaultTimeZone.set(Calendar.MILLISECOND, 0);
                    lDate = calDefaultTimeZone.getTimeInMillis();
                }
                else
                {
                    // Only apply the timezone offset if the object isn't for an all day event
                    calCurrent.setTimeInMillis(ci.m_lStartDate);
                    calCurrent.set(Calendar.HOUR_OF_DAY, 0);
                    calCurrent.set(Calendar.MINUTE, 0);
                    calCurrent.set(Calendar.SECOND, 0);
                    calCurrent.set(Calendar.MILLISECOND, 0);
                    lDate = calCurrent.getTimeInMillis();
                    // Local midnight plus the zone offset gives midnight UTC of the same date. In
                    // a zone 5 hours behind UTC, local midnight is 05:00 UTC, and adding the -5 h
                    // offset gives 00:00 UTC.
                    lDate += calCurrent.getTimeZone().getOffset(lDate);
                }
                
                // Include this in the list if the current date
                // has not gone past the maximum allowed date
                if((m_lRecurrenceEndDate == ENDDATE_NONE || ci.m_lStartDate <= lRecurrenceEndDate) && 
                   (isException(lDate) == false)) { 
                    // Once the list holds m_iOccurrences items, further instances are dropped, but
                    // the loop still runs until the range or end-date stop. A COUNT of 0 returns
                    // nothing.
                    if(m_bRegenerative == true && 
                       arrayInstances.size() >= m_iOccurrences &&       // Did we generate enough occurrences to fill it up?
                       m_iOccurrences >= 0) {                           // A negative number means we don't care how many 
                        // Don't include this item
                    }
                    else {
                        // Set only by the yearly BYMONTHDAY checks.
                        if(bSkipAddingListItem == false) {
                            arrayInstances.add(ci);
                        }
                    }
                }
                
                // Keep track of this last instance date
                lCurrentTime = ci.m_lStartDate;
                
                // Stop one instance after going past the range or the end date
                if(bPastRange == true) {
                    // Stops on the pass after bPastRange was set, so one more instance is
                    // generated after the first one that is out of range or past the end.
                    bKeepGoing = false;
                }
                if((ci.m_lStartDate < lRangeStart || ci.m_lStartDate > lRangeEnd) &&
                   (ci.m_lEndDate < lRangeStart || ci.m_lEndDate > lRangeEnd)) {
                    bPastRange = true;
                }
                // Compares against the end date moved to the end of its day, but tests the raw
                // field for ENDDATE_NONE.
                if(lCurrentTime >= lRangeEnd || (m_lRecurrenceEndDate != ENDDATE_NONE && lCurrentTime >= lRecurrenceEndDate)) {
                    bPastRange = true;
                }
                
                // This is overwritten on every later pass, so it ends as the last generated
                // instance at or after the end.
                if(m_lRecurrenceEndDate != ENDDATE_NONE && lCurrentTime >= lRecurrenceEndDate) {
                    // Remember the last instance date
                    m_lLastInstanceDate = ci.m_lStartDate;
                }
                
                // Set the last generated instance
                m_lLastInstanceGeneratedDate = ci.m_lStartDate;
            }
            
            break;
        } // end switch(iRecurrenceType)
        
        return(arrayInstances);
    }
    
    /**
     * Gets a readable string of the recurrence.
     * 
     * @return String describing the recurrence.
     */
    public String getDisplayText(Context context) {
        return(getDisplayText(context, "\n"));
    }

    /**
     * Gets a readable string of the recurrence.
     * 
     * @return String describing the recurrence.
     */
    public String getDisplayText(Context context, String szSeperator) {
    	// Format the end date in UTC
        ClxSimpleDateFormat dfEndDate = ClxSimpleDateFormat.getLongDateFormat(context);
        // UNTIL is parsed as UTC, so formatting it in UTC shows the same date that was stored.
        dfEndDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        return(getDisplayText(context, szSeperator, dfEndDate));
    }
    
    /**
     * Gets a readable string of the recurrence.
     * 
     * @return String describing the recurrence.
     */
    public String getDisplayText(Context context, String szSeperator, ClxSimpleDateFormat dfEndDate) {
        ClxSimpleDateFormat df = new ClxSimpleDateFormat("MMMM d");
        ClxSimpleDateFormat dfM = new ClxSimpleDateFormat("MMMM");
        String           szRecur = "";
        String           szTemp = "";
        int              iInterval = 0;
        ArrayList<String>  sbWeekDays = new ArrayList<String>();
        int              iDaySet = 0;
        Calendar         calStartDate = Calendar.getInstance();
        TimeZone         tz = TimeZone.getDefault();
        
        // NEVER and CUSTOM match no case: the type text is empty and no interval line is added.
        switch(m_iRecurrenceType) {
        case RECURRENCETYPE_YEARLY_BYDATE:
            szTemp = context.getString(R.string.Recur_YearByDate);
            iInterval = R.string.every_x_years;
            break;
        case RECURRENCETYPE_YEARLY_BYDAY:
            szTemp = context.getString(R.string.Recur_YearByDay);
            iInterval = R.string.every_x_years;
            break;
        case RECURRENCETYPE_DAILY:
        	szTemp = context.getString(R.string.Recur_Day);
        	iInterval = R.string.every_x_days;
        	break;
        case RECURRENCETYPE_WEEKLY:
        	szTemp = context.getString(R.string.Recur_Week);
        	iInterval = R.string.every_x_weeks;
        	break;
        case RECURRENCETYPE_MONTHLY_BYDAY:
        	szTemp = context.getString(R.string.Recur_MonthByDay);
        	iInterval = R.string.every_x_months;
        	break;
        case RECURRENCETYPE_MONTHLY_BYDATE:
        	szTemp = context.getString(R.string.Recur_MonthByDate);
        	iInterval = R.string.every_x_months;
        	break;
        }
        
        szRecur += szTemp;
        szRecur += szSeperator;
        
        if((m_iDayOfWeek & DAYOFWEEK_SUNDAY) == DAYOFWEEK_SUNDAY) {
            sbWeekDays.add(getString_DayOfWeek(DAYOFWEEK_SUNDAY));
            iDaySet++;
        }
        if((m_iDayOfWeek & DAYOFWEEK_MONDAY) == DAYOFWEEK_MONDAY) {
            sbWeekDays.add(getString_DayOfWeek(DAYOFWEEK_MONDAY));
            iDaySet++;
        }
        if((m_iDayOfWeek & DAYOFWEEK_TUESDAY) == DAYOFWEEK_TUESDAY) {
            sbWeekDays.add(getString_DayOfWeek(DAYOFWEEK_TUESDAY));
            iDaySet++;
        }
        if((m_iDayOfWeek & DAYOFWEEK_WEDNESDAY) == DAYOFWEEK_WEDNESDAY) {
            sbWeekDays.add(getString_DayOfWeek(DAYOFWEEK_WEDNESDAY));
            iDaySet++;
        }
        if((m_iDayOfWeek & DAYOFWEEK_THURSDAY) == DAYOFWEEK_THURSDAY) {
            sbWeekDays.add(getString_DayOfWeek(DAYOFWEEK_THURSDAY));
            iDaySet++;
        }
        if((m_iDayOfWeek & DAYOFWEEK_FRIDAY) == DAYOFWEEK_FRIDAY) {
            sbWeekDays.add(getString_DayOfWeek(DAYOFWEEK_FRIDAY));
            iDaySet++;
        }
        if((m_iDayOfWeek & DAYOFWEEK_SATURDAY) == DAYOFWEEK_SATURDAY) {
            sbWeekDays.add(getString_DayOfWeek(DAYOFWEEK_SATURDAY));
            iDaySet++;
        }
        
        // With no days set, the text is null and the day list is left out. A single day uses the
        // first placeholder alone.
        switch(iDaySet) {
        case 1:
        	szTemp = "%1";
        	break;
        case 2:
        	szTemp = context.getString(R.string.list2);
        	break;
        case 3:
        	szTemp = context.getString(R.string.list3);
        	break;
        case 4:
        	szTemp = context.getString(R.string.list4);
        	break;
        case 5:
        	szTemp = context.getString(R.string.list5);
        	break;
        case 6:
        	szTemp = context.getString(R.string.list6);
        	break;
        case 7:
        	szTemp = context.getString(R.string.list7);
        	break;
        default:
        	szTemp = null;
        }
        
        if(szTemp != null) {
        	szTemp = Utility.getString(szTemp, sbWeekDays.toArray(new String[sbWeekDays.size()]));
        }
        
        // Regenerating weekly rules show no day list.
        if(m_iRecurrenceType == RECURRENCETYPE_WEEKLY && m_bRegenerative == false) {
            szRecur += szTemp;
            szRecur += szSeperator;
        }
        else if(m_iRecurrenceType == RECURRENCETYPE_MONTHLY_BYDAY ||
                m_iRecurrenceType == RECURRENCETYPE_YEARLY_BYDAY) {
            String szWeekInMonth = null; 
            
        	if(m_bAllday == true) {
        		tz = TimeZone.getTimeZone("UTC");
        	}

            df.setTimeZone(tz);
            dfM.setTimeZone(tz);
            switch(m_iByDay) {
            case 1:
                szWeekInMonth = context.getString(R.string.first); 
                break;
            case 2:
                szWeekInMonth = context.getString(R.string.second); 
                break;
            case 3:
                szWeekInMonth = context.getString(R.string.third);
                break;
            case 4:
                szWeekInMonth = context.getString(R.string.fourth);
                break;
            case 5:
                szWeekInMonth = context.getString(R.string.fifth);
                break;
            case BYDAY_LAST:
                szWeekInMonth = context.getString(R.string.last);
                break;
            }
            if(m_iRecurrenceType == RECURRENCETYPE_YEARLY_BYDAY) {
                String szTempEveryX = context.getString(R.string.byday_year);
                ClxSimpleDateFormat dfY = new ClxSimpleDateFormat("MMMM");
                String szMonth = "";
                
                calStartDate.setTimeInMillis(m_lRecurrenceStartDate);
                szMonth = dfM.format(calStartDate.getTime());
                szTemp = Utility.getString(szTempEveryX, szWeekInMonth, szTemp, szMonth);
            }
            else {
                String szTempEveryX = context.getString(R.string.byday_month);
                szTemp = Utility.getString(szTempEveryX, szWeekInMonth, szTemp);
            }
            
            // Capitalize the first character
            szTemp = szTemp.substring(0, 1).toUpperCase() + szTemp.substring(1);
            
            szRecur += szTemp;
            szRecur += szSeperator;
        }
        
        // The interval line appears only for intervals above 1, with "%1" replaced by the number.
        if(iInterval > 0 && m_iInterval > 1) {
        	String szTempEveryX = context.getString(iInterval);
	        szTempEveryX = szTempEveryX.replace("%1", Integer.toString(m_iInterval));
	        szRecur += szTempEveryX;
	        szRecur += szSeperator;
        }
        
        if(m_bRegenerative == true) {
            szRecur += context.getString(R.string.regenerates);
            szRecur += szSeperator;
            if(m_iOccurrences >= 0) {
                szRecur += Utility.getString(context.getString(R.string.x_occurences), Integer.toString(m_iOccurrences));
                szRecur += szSeperator;
            }
        }
        else {
            if(m_lRecurrenceEndDate != ENDDATE_NONE) {
	        	String szEnds = context.getString(R.string.ends);
	        	Date   dt = new Date(m_lRecurrenceEndDate);
	        	
	        	szEnds = Utility.getString(szEnds, dfEndDate.format(dt));
		        szRecur += szEnds;
		        szRecur += szSeperator;
	        }
        }

        // Removes one trailing separator. trim() then also strips whitespace, which includes a
        // "\n" separator.
        if(szRecur.endsWith(szSeperator) == true) {
            szRecur = szRecur.substring(0, szRecur.length() - szSeperator.length());
        }
        
        return(szRecur.trim());
    }
    
    // Get a weekdays string
    protected static String getString_DayOfWeek(int iDayOfWeek) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat SDF_DAY = new SimpleDateFormat("EEEE");

        // Sets the weekday within the current week and formats its name in the default locale. A
        // mask with several days uses the lowest one, Sunday first.
        cal.set(Calendar.DAY_OF_WEEK, convertToCalendarDayOfWeek(iDayOfWeek));
        return(SDF_DAY.format(cal.getTime()));
    }
    
    // Find the recurring instance in which the instance of an event occurred, ignoring
    // exceptions, and return the start date of the instance closest to the specified date.
    protected long getOriginalInstanceDate(long lInstanceDate) {
        long   lDate = 0;
        
        // The exceptions are set aside so that excluded instances still count as matches. They are
        // put back below whether or not an exception is thrown.
        ArrayList<Long> al = m_arrayExceptions;

        try {
            m_arrayExceptions = new ArrayList<Long>();
            long lEndRange = 0; 

            // To make sure we get the instance of the recurring event, we
            // determine the end range based off the recurring type's time
            // period. This time period will cover any interval.
            switch(m_iRecurrenceType) {
            default:
            case RECURRENCETYPE_NEVER:
            case RECURRENCETYPE_CUSTOM:
                break;
            case RECURRENCETYPE_DAILY:
                // The window is (interval + 1) periods after the instance date: weekly with
                // interval 2 searches 3 weeks. Months count as 31 days and years as 366, so every
                // interval is covered.
                lEndRange = lInstanceDate + ((m_iInterval + 1) * MILLISECONDS_PER_DAY);
                break;
            case RECURRENCETYPE_WEEKLY:
                lEndRange = lInstanceDate + ((m_iInterval + 1) * MILLISECONDS_PER_WEEK);
                break;
            case RECURRENCETYPE_MONTHLY_BYDATE:
            case RECURRENCETYPE_MONTHLY_BYDAY:
                lEndRange = lInstanceDate + ((m_iInterval + 1) * MILLISECONDS_PER_DAY * 31);
                break;
            case RECURRENCETYPE_YEARLY_BYDATE:
            case RECURRENCETYPE_YEARLY_BYDAY:
                lEndRange = lInstanceDate + ((m_iInterval + 1) * MILLISECONDS_PER_DAY * 366);
                break;
            }
            
            if(lEndRange > lInstanceDate) {
	            // Get the instances for our current recurring event starting with it's start date
	            ArrayList<RecurringInstance> arrayRI = getInstances(m_lRecurrenceStartDate, lEndRange, 0, 0, null);
	            int iInstances = 0;
	
	            if(arrayRI != null) {
                    iInstances = arrayRI.size();
	            }
	            if(iInstances > 0) {
	                // Find the instance with the closest start date, before or after
	                long lHighestProximity = 0;
	                long lProximity = 0;
	                
	                for(RecurringInstance ri : arrayRI) {
	                    lProximity = Math.abs(lInstanceDate - ri.m_lStartDate);
	                    // The strict < keeps the earlier of two instances that are equally close.
	                    // 0 means "none yet", so the method returns 0 for NEVER and CUSTOM, and
	                    // when nothing is found.
	                    if(lDate == 0 || lProximity < lHighestProximity) {
	                        lDate = ri.m_lStartDate;
	                        lHighestProximity = lProximity; 
	                    }
	                }
	            }
	
	            if(lDate == 0) {
	                // We didn't find a date, print some debugging information
	                Log.d(TAG, "getOriginalInstanceDate(" + lInstanceDate + ") failed: " + toRRule() + ", EndRange: " + lEndRange + ", Count: " + iInstances);
	            }
            }
        }
        catch(Exception e) {
            lDate = 0;
            Log.e(TAG, "getOriginalInstanceDate()", e);
        }
        
        m_arrayExceptions = al;
        
        return(lDate);
    }

    // Get the day of the month based off a specified week of the month. iMonth
    // is 0 based (0 = january), iDayOfWeek is a Calendar day of week (1 = sunday),
    // iWeekInMonth=1 means the first week, iWeekInMonth=-1 means the last week
    // of that month. An error is indicated by -1.
    static public int getDayOfMonthForNthDayOfWeek(int iYear, int iMonth, int iDayOfWeek, int iWeekInMonth) {
        // Returns -1 for a week outside 1 to 5, a month outside 0 to 11, or an unknown weekday.
        // Week 5 and BYDAY_LAST both mean the last occurrence in the month, not a fifth one.
        Calendar cal = Calendar.getInstance();
        int      iNewDay = -1;
        
        if(iWeekInMonth == BYDAY_LAST) {
            iWeekInMonth = 5;
        }
        if(iWeekInMonth < 1 || iWeekInMonth > 5) {
            return(-1);
        }

        if(iMonth < 0 || iMonth > 11) {
            return(-1);
        }

        if((iDayOfWeek != Calendar.SUNDAY) &&         
           (iDayOfWeek != Calendar.MONDAY) &&        
           (iDayOfWeek != Calendar.TUESDAY) &&       
           (iDayOfWeek != Calendar.WEDNESDAY) &&     
           (iDayOfWeek != Calendar.THURSDAY) &&      
           (iDayOfWeek != Calendar.FRIDAY) &&        
           (iDayOfWeek != Calendar.SATURDAY))        
        {
            return(-1);
        }
        
        // Noon is used so that a daylight saving change at midnight cannot move the date while
        // stepping day by day.
        cal.set(iYear, iMonth, 1, 12, 0, 0);    // 1st day of the specified month
        cal.set(Calendar.MILLISECOND, 0);

        if(iWeekInMonth <= 4) {
            // Move to the first requested day of the week in the month, then
            // add iWeekInMonth-1 weeks.
            while(cal.get(Calendar.DAY_OF_WEEK) != iDayOfWeek) {
                // If the 1st is a Wednesday and Monday week 2 is wanted, this steps to the 6th and
                // then adds 7, giving the 13th.
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            
            // Now that we're at the correct day of the week, add
            // the number of weeks
            cal.add(Calendar.DAY_OF_MONTH, ((iWeekInMonth - 1) * 7));
        }
        else {
            // We are looking for the last week of the month. To do this 
            // we set the first day of the following month, then rewind 
            // each day until we hit our first specified day of the week.
            cal.set(iYear, iMonth, 1, 12, 0, 0);    // 1st day of the specified month
            cal.add(Calendar.MONTH, 1);
            // Adding -1 to DAY_OF_WEEK steps back one day here, to the last day of the month.
            cal.add(Calendar.DAY_OF_WEEK, -1);    // Go back 1 day to set it to the last day of the specified month
            while(cal.get(Calendar.DAY_OF_WEEK) != iDayOfWeek) {
                // Move the day of the month back every day until we hit
                // the requested day of the week - happens within 7 days.
                cal.add(Calendar.DAY_OF_WEEK, -1);
            }
        }
        
        iNewDay = cal.get(Calendar.DAY_OF_MONTH);
        
        return(iNewDay);
    }

    // Return the week of the month based on the day of the month
    // 1 for days 1-7, 2 for days 8-14, 3 for days 15-21, 4 for days 22-28, 5 for days 29-31
    static public int getWeekInstanceInMonth(int iDay) {
        // Day 15 gives (14 / 7) + 1 = 3, and day 29 gives 5.
        return(((iDay-1) / 7) + 1);
    }
    
    // Returns the week in which the last instance occurs, 1=1st week of a month, 5=5th week of the month
    static public int getWeekInstanceMaxInMonth(int iYear, int iMonth, int iDayOfWeek) {
        // Returns 4 or 5, or -1 for bad input. In a 30-day month whose last Monday is the 29th,
        // Monday gives 5.
        Calendar cal = Calendar.getInstance();
        
        if(iMonth < 0 || iMonth > 11) {
            return(-1);
        }
        if((iDayOfWeek != Calendar.SUNDAY) &&         
           (iDayOfWeek != Calendar.MONDAY) &&        
           (iDayOfWeek != Calendar.TUESDAY) &&       
           (iDayOfWeek != Calendar.WEDNESDAY) &&     
           (iDayOfWeek != Calendar.THURSDAY) &&      
           (iDayOfWeek != Calendar.FRIDAY) &&        
           (iDayOfWeek != Calendar.SATURDAY))        
        {
            return(-1);
        }

        cal.set(iYear, iMonth, 1, 12, 0, 0);    // 1st day of the specified month
        cal.set(Calendar.MILLISECOND, 0);
        
        cal.add(Calendar.MONTH, 1);             // Move forward 1 month
        cal.add(Calendar.DAY_OF_MONTH, -1);       // Minus 1 day
        while(cal.get(Calendar.DAY_OF_WEEK) != iDayOfWeek) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        
        return(getWeekInstanceInMonth(cal.get(Calendar.DAY_OF_MONTH)));
    }
    
    // Get the number of days set
    public static int getNumberOfDaysSet(int iValue) {
        // Only the seven day bits are counted; higher bits are ignored.
        int            iCount = 0;
        
        for(int iBitValue = DAYOFWEEK_SUNDAY; iBitValue <= DAYOFWEEK_SATURDAY; iBitValue <<= 1) {
            if((iValue & iBitValue) != 0) {
                iCount++;
            }
        }
        
        return(iCount);
    }


    // Change the start date, taking the day of week and week in month from it in the specified time zone
    public void changeStartDate(long lRecurrenceStartDate, String szTimeZone) {
        // Weekly rules get a single-day mask from the new start, so any other days are lost. The
        // rule that 0 becomes 1 and 5 or more becomes BYDAY_LAST applies to every type.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(szTimeZone));
        
        cal.setTimeInMillis(lRecurrenceStartDate);
        
        if(m_iRecurrenceType == RECURRENCETYPE_WEEKLY) {
            m_iDayOfWeek = convertCalendarDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
        }
        else if(m_iRecurrenceType == RECURRENCETYPE_MONTHLY_BYDAY || m_iRecurrenceType == RECURRENCETYPE_YEARLY_BYDAY) {
            m_iByDay = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
            m_iDayOfWeek = convertCalendarDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
        }
        m_lRecurrenceStartDate = lRecurrenceStartDate;
        if(m_iByDay == 0) {
        	m_iByDay = 1;
        }
        if(m_iByDay >= 5) {
        	m_iByDay = BYDAY_LAST;
        }
    }
    
    private boolean isDay(int iDay, int[] iDays) {
        boolean bResult = false;

        for(int iDayTemp : iDays) {
            if(iDayTemp == iDay) {
                bResult = true;
                break;
            }
        }
        
        return(bResult);
    }
    
    // Calculates the recurring end date by looking ahead at the number of 
    // reminders specified. The last instance's start date is returned. This
    // only pays attention to the Start date and the Recurring information.
    // Returns 0 if no date could be determined.
    public long calculateRecurringEndDate(int iReminders) {
        ArrayList<RecurringInstance> ial = null;
        long lEnd = 0;
        
        if(m_lRecurrenceStartDate != 0 && iReminders > 0) {
            // The rule's own end date still limits the result as well as iReminders. Exceptions
            // are left out, so the end date is the last instance that is not an exception.
            ial = getInstances(m_lRecurrenceStartDate, Long.MAX_VALUE, iReminders, 0, null);
            if(ial != null && ial.size() > 0) {
                lEnd = ial.get(ial.size() - 1).m_lStartDate;
            }
        }
        
        return(lEnd);
    }
    
    // Calculates the number of occurrences for this reminder date. 
    // A -1 means unknown
    public int calculateOccurrences() {
        ArrayList<RecurringInstance> ial = null;
        int iOccurrences = -1;

        // If Recurrence type is none or there is no ending date, then occurrences is (-1) unknown.
        if(m_iRecurrenceType == RECURRENCETYPE_NEVER) {
            iOccurrences = -1;
        }
        else if(m_lRecurrenceEndDate == ENDDATE_NONE) {
            iOccurrences = -1;
        }
        // If Recurring start date is 0, we don't have enough information to get the date range
        else if(m_lRecurrenceStartDate == 0) {
        	iOccurrences = -1;
        }
        else {
	        // Exceptions are not counted, and the end date counts through 23:59:59.999 UTC of its
	        // day. The extra instance generated after the end is not added because it falls past
	        // the end date.
	        ial = getInstances(m_lRecurrenceStartDate, Long.MAX_VALUE, 0, 0, null);
	        if(ial != null) {
	            iOccurrences = ial.size();
	        }
	        else {
	            iOccurrences = 0;
	        }
        }
        
        return(iOccurrences);
    }
    
    // Change the start date, updating the day of week, month days and week in month from it
    public void changeStartDate(long lRecurrenceStartDate) {
        // Uses the default zone. A mask with several days is kept, the start day is added to an
        // existing BYMONTHDAY list if it is missing, and a week-in-month of 5 is stored as 5, not
        // BYDAY_LAST.
        Calendar calNew = Calendar.getInstance();
        int i = 0; 
        int iLength = 0;
        int iTemp = 0;
        
        calNew.setTimeInMillis(lRecurrenceStartDate);
        
        m_lRecurrenceStartDate = lRecurrenceStartDate;
        
        // Update the recurrence day of week
        int iDaysCount = getNumberOfDaysSet(m_iDayOfWeek);
        if(iDaysCount <= 1) {
            m_iDayOfWeek = convertCalendarDayOfWeek(calNew.get(Calendar.DAY_OF_WEEK));
        }
        else {
            iTemp = convertCalendarDayOfWeek(calNew.get(Calendar.DAY_OF_WEEK));
            if((m_iDayOfWeek & iTemp) == 0) {
                m_iDayOfWeek |= iTemp;
            }
        }
        
        // Update the recurrence month's day only if preexisting
        if(m_iByMonthDay != null && m_iByMonthDay.length > 0) {
            iLength = m_iByMonthDay.length;
            for(i = 0; i < iLength; i++) {
                if(m_iByMonthDay[i] == calNew.get(Calendar.DAY_OF_MONTH)) {
                    break;
                }
            }
            
            if(i == iLength) {
                // We fell through the loop, which means we didn't find the day in the list,
                // so add it
                int[] iDays = new int[m_iByMonthDay.length + 1];  // Make our new array 1 size larger
                for(i = 0; i < iLength; i++) {
                    iDays[i] = m_iByMonthDay[i];                  // copy over the existing entries.
                }

                iDays[iLength] = calNew.get(Calendar.DAY_OF_MONTH);    // Set the last entry, which we just added
                m_iByMonthDay = iDays;
            }
        }
        
        if(m_iRecurrenceType == RECURRENCETYPE_MONTHLY_BYDAY || m_iRecurrenceType == RECURRENCETYPE_YEARLY_BYDAY) {
            m_iByDay = calNew.get(Calendar.DAY_OF_WEEK_IN_MONTH);
        }
    }
    
    public static int convertCalendarDayOfWeek(int iDayOfWeekFromCalendar) {
        int iDayOfWeek = 0;
        
        // Calendar values 1 (Sunday) to 7 map to the matching bit. Any other value gives 0.
        switch(iDayOfWeekFromCalendar) {
        case 1:    iDayOfWeek = DAYOFWEEK_SUNDAY; break;
        case 2:    iDayOfWeek = DAYOFWEEK_MONDAY; break;
        case 3:    iDayOfWeek = DAYOFWEEK_TUESDAY; break;
        case 4:    iDayOfWeek = DAYOFWEEK_WEDNESDAY; break;
        case 5:    iDayOfWeek = DAYOFWEEK_THURSDAY; break;
        case 6:    iDayOfWeek = DAYOFWEEK_FRIDAY; break;
        case 7:    iDayOfWeek = DAYOFWEEK_SATURDAY; break;
        }
        
        return(iDayOfWeek);
    }
    
    public static int convertToCalendarDayOfWeek(int iDayOfWeek) {
        int iDayOfWeekFromCalendar = 0;
        
        switch(iDayOfWeek) {
        case DAYOFWEEK_SUNDAY:    
            iDayOfWeekFromCalendar = 1; 
            break;
        case DAYOFWEEK_MONDAY:    
            iDayOfWeekFromCalendar = 2; 
            break;
        case DAYOFWEEK_TUESDAY:    
            iDayOfWeekFromCalendar = 3; 
            break;
        case DAYOFWEEK_WEDNESDAY:    
            iDayOfWeekFromCalendar = 4; 
            break;
        case DAYOFWEEK_THURSDAY:    
            iDayOfWeekFromCalendar = 5; 
            break;
        case DAYOFWEEK_FRIDAY:    
            iDayOfWeekFromCalendar = 6; 
            break;
        case DAYOFWEEK_SATURDAY:    
            iDayOfWeekFromCalendar = 7; 
            break;
        default:
            // A mask with several days gives its lowest day, Sunday first: 0x3E gives Monday, 2.
            // An empty mask gives 0.
            if((iDayOfWeek & DAYOFWEEK_SUNDAY) == DAYOFWEEK_SUNDAY) {
            	iDayOfWeekFromCalendar = 1;
            }
            else if((iDayOfWeek & DAYOFWEEK_MONDAY) == DAYOFWEEK_MONDAY) {
            	iDayOfWeekFromCalendar = 2;
            }
            else if((iDayOfWeek & DAYOFWEEK_TUESDAY) == DAYOFWEEK_TUESDAY) {
            	iDayOfWeekFromCalendar = 3;
            }
            else if((iDayOfWeek & DAYOFWEEK_WEDNESDAY) == DAYOFWEEK_WEDNESDAY) {
            	iDayOfWeekFromCalendar = 4;
            }
            else if((iDayOfWeek & DAYOFWEEK_THURSDAY) == DAYOFWEEK_THURSDAY) {
            	iDayOfWeekFromCalendar = 5;
            }
            else if((iDayOfWeek & DAYOFWEEK_FRIDAY) == DAYOFWEEK_FRIDAY) {
            	iDayOfWeekFromCalendar = 6;
            }
            else if((iDayOfWeek & DAYOFWEEK_SATURDAY) == DAYOFWEEK_SATURDAY) {
            	iDayOfWeekFromCalendar = 7;
            }
            break;
        }
        
        return(iDayOfWeekFromCalendar);
    }
}
