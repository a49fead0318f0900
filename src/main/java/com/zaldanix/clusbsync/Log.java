/*
 * Static, app-wide file logger. The level-gated entry points e, d and w feed log(sMsg,
 * bIncludeTimestamp, sTag). That method resolves file paths through init and writes to the main
 * file, or to an alternate file when App reports no storage. It holds lines in memory while the
 * file cannot be written and appends numbered, timestamped, CRLF-terminated lines; a newly created
 * file first gets a header with device, storage, time-zone and app details. The helpers dump
 * directories, intents, content values, processes, services and preferences through d, while
 * copyAltLog, deleteOldAltLogs, logToFile, getLogFile and trimLog manage the alternate and
 * separately named files beside the main log.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class Log {
	private static final String     TAG = "Log";
	/**
	 * Levels are ordered thresholds: e writes at any level above kNoLogLevel, d needs at least
	 * kBasicLogLevel, and w needs kVerboseLogLevel.
	 */
	public    static final long     kNoLogLevel      = 0;
	public    static final long     kErrorLogLevel   = 10;
	public    static final long     kBasicLogLevel   = 50;
	public    static final long     kVerboseLogLevel = 100;
	/**
	 * Starts at verbose, so all three channels write until setLogLevel lowers it.
	 */
	private   static long           sLogLevel = kVerboseLogLevel;
	/**
	 * When true, setLogLevel replaces any requested level with basic, getLogLevel raises lower
	 * levels to basic, and isEnabled, e and d treat logging as on.
	 */
	private   static boolean        ALWAYS_ON;       // When set, logging is always on at the basic level.

	/**
	 * Values for m_iLastLogFile; starting UNSPECIFIED makes the first write with storage available
	 * run copyAltLog.
	 */
	public static final int LASTLOG_UNSPECIFIED = 0;
	public static final int LASTLOG_NORMAL      = 1;
	public static final int LASTLOG_ALT         = 2;
		
	/**
	 * Path of the main log file, filled lazily by init from App.getStorageFileLog and cleared by a
	 * forced refresh.
	 */
	private static String           m_sFileName;
	/**
	 * Only set when init receives a non-null Context; while it is null, writes during missing
	 * storage are queued instead.
	 */
	private static String           m_sFileNameAlt;  // Used when storage is not accessable
	/**
	 * Holds only the message text, without tag or timestamp; replayed lines get the timestamp and
	 * number of the moment they are finally written.
	 */
	private static ArrayList<String> m_cStoredLogLines = new ArrayList<String>();  // Used to store log lines when storage is not available.	
	/**
	 * True while stored lines are being replayed; it stops nested replays and keeps failures
	 * during replay from being queued again.
	 */
	private static boolean          m_bLoggingStoredLines = false;	
	/**
	 * Number printed before each timestamped line; only timestamped writes advance it, and clear
	 * resets it to 1.
	 */
	private static long             m_lLogLine = 1;
	/**
	 * Added once to the next exception message by log(String, Exception), which then resets it to
	 * 0.
	 */
	private static int              m_iStage = 0;
	/**
	 * Stack of start times: startTimer pushes and endTimer pops the latest, so nested timers pair
	 * last-in, first-out.
	 */
	private static ArrayList<Long>  m_arrayTimers  = new ArrayList<Long>();
	/**
	 * When false, lines that cannot be written are dropped and queued lines are not replayed.
	 */
	private static boolean          m_bLogFailures = true;	          // Default is TRUE
	/**
	 * When true, e, d, w and setLogLevel also write to logcat; init turns it on under
	 * App.isChrome() and nothing here turns it off.
	 */
	private static boolean          sMirrorLogToConsole = false;
	private static int              m_iLastLogFile = LASTLOG_UNSPECIFIED;
	
	/**
	 * Per-line timestamp format, month and day without year, for example 03-14 09:05:07.
	 */
	@SuppressLint("SimpleDateFormat")
	private static ClxSimpleDateFormat DtFmt = new ClxSimpleDateFormat("MM-dd HH:mm:ss");
	
	/*************************************************************************
	' Method:      Log.setLogLevel
	' Description: Sets the log level for writing to the log file
	'
	' Parameters:  lLevel - new log level
	'
	' Returns:     nothing
	'************************************************************************/		
	public static void setLogLevel(long lLevel)
	{
		// Any requested level, including the kNoLogLevel set by copyAltLog, becomes basic while
		// ALWAYS_ON is set.
		if (ALWAYS_ON)
			lLevel = kBasicLogLevel;

		sLogLevel = lLevel;
		if (sMirrorLogToConsole)
			android.util.Log.d(TAG, "set Log level: " + Long.toString(lLevel));
	}
	
	/*************************************************************************
	' Method:      Log.Clear
	' Description: Clear the Log
	'
	' Parameters:  none
	'
	' Returns:     nothing
	'************************************************************************/
	public static void clear()
	{
		clear(false);
	}
	/**
	 * bForce deletes the main file even when the "nologclear" preference is non-zero; the
	 * alternate file is never touched here.
	 */
	public static void clear(boolean bForce)
	{
		try
		{
			boolean doLog = true;
			
			// Only clear the log if the user hasn't turned off log clearing.
			if (App.DB != null && App.DB.getPrefLong("nologclear", 0L) != 0L)
				doLog = false;
			
			if (doLog == true || bForce == true)
			{
				// Resolves m_sFileName first; if it stays null, constructing the File throws and
				// the catch skips the delete.
				init();
				
				File fileCheck = new File(m_sFileName);
				
				if (fileCheck.exists() == true)
					fileCheck.delete();
			}
		}
		catch(Exception e){}
		
		// Reset even when nothing was deleted, so the next timestamped line is numbered 1 and
		// preceded again by the start marker.
		m_lLogLine = 1;
	}
	
	/**
	 * e is dereferenced and must not be null. With stage 3 the written text is "msg, (LogStage =
	 * 3) " followed by the exception text, after which the stage goes back to 0.
	 */
	public static void log(String sMsg, Exception e)
	{
		if (m_iStage != 0)
		{
			log(sMsg + ", (LogStage = " + m_iStage + ") " + e.toString(), true);
			m_iStage = 0;
		}
		else
			log(sMsg + ", " + e.toString(), true);
	}
	
	public static void log(String sMsg)
	{
		log(sMsg, true);
	}
	
	public static void log(String sMsg, boolean bIncludeTimestamp)
	{
		log(sMsg, bIncludeTimestamp, null);	
	}
		
	@SuppressLint("NewApi") 
	public static void log(String sMsg, boolean bIncludeTimestamp, String sTag)
	{
		// Only the zero-level check applies here; the per-level thresholds live in e, d and w, so
		// direct calls write at any non-zero level.
		if (isEnabled() == false)
			return;
		
		try
		{				
			BufferedWriter out;

			// Called without a Context, so this never fills in the alternate path; that has to
			// come from an earlier init(Context).
			init();

			if (m_sFileName == null || m_sFileName.length() == 0)
				return;
			
			// Use the alternate log file if we do not have storage
			String saveFile = m_sFileName;
			// Without storage the alternate file is used; if its path was never set, fileCheck
			// stays null below and the message is queued.
			if (App.isStorageAvailable() == false)
			{
				// storage isn't available
				saveFile = m_sFileNameAlt;
				m_iLastLogFile = LASTLOG_ALT;
			}
			else
			{
				// If the last log file was the alt, copy the alt into the real storage file.
				if (m_iLastLogFile != LASTLOG_NORMAL)
					Log.copyAltLog();
				m_iLastLogFile = LASTLOG_NORMAL;
			}
				
			File fileCheck = null;
			if (saveFile != null && saveFile.length() > 0)
				fileCheck = new File(saveFile);

			// If for any reason the file exitst but is not writable
			// and we are in a state where we want to extract logs,
			// hold the logs till we have a writable log.
			if (fileCheck == null || (fileCheck.exists() == true && fileCheck.canWrite() == false))
			{
				if (m_bLogFailures == true && m_bLoggingStoredLines == false)
					m_cStoredLogLines.add(sMsg);
				return;	
			}

			// If there are stored lines, log them now.
			if (m_cStoredLogLines.size() > 0)
			{
				// The list is swapped for a new one before replaying, so the recursive log calls
				// see it empty and cannot replay it again. Replayed lines go through log(String),
				// get timestamps and numbers, and are written before the current message.
				if (m_bLogFailures == true && m_bLoggingStoredLines == false)
				{
					m_bLoggingStoredLines = true;
					
					ArrayList<String> tempStored = m_cStoredLogLines;
					m_cStoredLogLines = new ArrayList<String>();
					int iCount = tempStored.size();
					
					log("-- Logging " + iCount + " stored log statements --");
					for (int i = 0; i < iCount; i++)
						log(tempStored.get(i));
					log("-- Done logging stored log statements --");
					
					// Lines that fail during replay are lost, because the queueing checks skip
					// them while this flag is set.
					m_bLoggingStoredLines = false;
				}
			}
			
			Calendar c = Calendar.getInstance();   
			Date dNow = c.getTime();
			String sDate = "";
			boolean bNewFile = false;
			
			if (bIncludeTimestamp == true)
				sDate = DtFmt.format(dNow);
			
			// A file created here triggers the header below, so deleting the log through clear
			// makes the next line start a fresh header.
			if (fileCheck.exists() == false) 
			{
				bNewFile = true;
				fileCheck.createNewFile();
			}

			// Opened in append mode with a 256-character buffer and closed again at the end of
			// every call.
			out = new BufferedWriter(new FileWriter(fileCheck, true), 256);
			
			if (bNewFile == true) // File was just created
			{
				// Write a header to the log file
			    ClxSimpleDateFormat LogHeadingDtFmt = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");		    
			    // The header timestamp includes the year, unlike the per-line format.
			    out.append("----- LOG START " + LogHeadingDtFmt.format(dNow) + " -----" + "\r\n");
			    
						
				// Add the debug information to the log
				StringBuilder sbBuffer = new StringBuilder();
				Runtime runtime = Runtime.getRuntime();
				
				TimeZone tz = TimeZone.getDefault();				

				String sDst = null;
				// Finds the zone's transitions by stepping from noon on January 1 of the current
				// year one day at a time, 365 times, and recording each day whose DST state
				// differs from the day before. The loop counter counts days, not months.
				if (tz.useDaylightTime() == true)
				{
					Calendar cal = Calendar.getInstance(); 

					ClxSimpleDateFormat df = new ClxSimpleDateFormat("yyyy-MM-dd");
					cal.set(Calendar.MONTH, 0);
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.HOUR_OF_DAY, 12); // Set the hour to 12pm

					boolean isInDaylightSavingTime = tz.inDaylightTime(cal.getTime());
					for (int monthOfTheYear = 0; monthOfTheYear < (365); monthOfTheYear++)
					{
						cal.add(Calendar.DAY_OF_MONTH, 1);

						if (tz.inDaylightTime(cal.getTime()) != isInDaylightSavingTime)
						{
							isInDaylightSavingTime = !isInDaylightSavingTime;
							if (sDst == null)
								sDst = "";
							else
								sDst += ", ";
							// The recorded date is the first noon after the switch, so a
							// transition overnight shows the following day.
							if (isInDaylightSavingTime == true)
								sDst += "DST Starts: " + df.format(cal.getTimeInMillis());
							else
								sDst += "DST Ends: " + df.format(cal.getTimeInMillis());
						}
					}
					// Offsets are milliseconds divided by 60000 to give minutes; for example a raw
					// offset of -18000000 is written as -300.
					sDst += ", UTC Offset: " + tz.getRawOffset()/60000;
					sDst += ", DST Shift: " + tz.getDSTSavings()/60000;
				}
				else
					sDst = "DST unused, UTC Offset: " + tz.getRawOffset()/60000;
				
				long lFreeMB = 0;
				long lTotalMB = 0;
				int iPercent = 0;
				String sLocation = App.getStorageLocationDb();
				if (sLocation != null && sLocation.length() > 0)
				{
					File dirStorage = new File(sLocation);
					if (dirStorage != null && dirStorage.isDirectory() == true)
					{
						try
						{					
								StatFs fs = new StatFs(sLocation);
								// Blocks times block size divided by 1048576 gives MB; 2000000
								// available blocks of 4096 bytes give 7812 MB, and 7812 of 15625
								// MB gives 49 percent. A zero total throws inside the try and
								// leaves the percent at 0.
								double mbAvail = (double)fs.getAvailableBlocks() * (double)fs.getBlockSize() / 1048576.0;
								double mbTotal = (double)fs.getBlockCount() * (double)fs.getBlockSize() / 1048576.0;
								lFreeMB = (long)mbAvail;
								lTotalMB = (long)mbTotal;
								iPercent = (int)(100L * lFreeMB / lTotalMB);
						}
						catch(Exception e){}
					}
				}
				
				try
				{
					sbBuffer.append("OS v:           " + android.os.Build.VERSION.RELEASE + "\r\n");
					sbBuffer.append("sdk v:          " + App.GetSdkVersion() + "\r\n");
					sbBuffer.append("Brand:          " + android.os.Build.BRAND + "\r\n");
					sbBuffer.append("Device:         " + android.os.Build.DEVICE + "\r\n");
					sbBuffer.append("Model:          " + android.os.Build.MODEL + "\r\n");
					// Manufacturer is read through ClxBuild only on SDK 4 or later and is reported
					// as Unknown otherwise.
					if (App.GetSdkVersion() >= 4)
						sbBuffer.append("Manufacturer:   " + ClxBuild.MANUFACTURER + "\r\n");
					else
						sbBuffer.append("Manufacturer:   Unknown" + "\r\n");
					sbBuffer.append("Ext path:       " + Environment.getExternalStorageDirectory().toString() + "\r\n");
					sbBuffer.append("Ext state:      " + Environment.getExternalStorageState() + "\r\n");
					sbBuffer.append("Db Path:        " + App.getStorageLocationDb() + "\r\n");
					sbBuffer.append("Free Space:     " + lFreeMB + " MB of " + lTotalMB + " MB (" + iPercent + "% free)" + "\r\n");				
					sbBuffer.append("SQLite Version: " + ClSqlDatabase.getSQLVersion() + "\r\n");
					sbBuffer.append("Max Memory:     " + runtime.maxMemory() + " bytes" + "\r\n");
					sbBuffer.append("Free Memory:    " + runtime.freeMemory() + " bytes" + "\r\n");
					sbBuffer.append("Total Memory:   " + runtime.totalMemory() + " bytes" + "\r\n");
					sbBuffer.append("Processors:     " + runtime.availableProcessors() + "\r\n");
					sbBuffer.append("Time Zone:      " + tz.getID() + " (" + sDst + ") (" + tz.getDisplayName() + ")" + "\r\n");
					sbBuffer.append("Market:         ");
					// Maps the numeric install-market code to a label; codes other than 1 to 7
					// print Unknown.
					switch(App.getInstallMarket())
					{
						case 1:     sbBuffer.append("MARKET_GOOGLE");
						            break;
						case 2:     sbBuffer.append("MARKET_AMAZON");
						            break;
						case 3:     sbBuffer.append("MARKET_NOOK");
						            break;
						case 4:     sbBuffer.append("MARKET_SAMSUNG");
						            break; 
						case 5:     sbBuffer.append("MARKET_CLEAN_APP_NETWORK");
						            break;
						case 6:     sbBuffer.append("MARKET_SAMSUNG_KNOX");
						            break;
						case 7:     sbBuffer.append("MARKET_PLANPLUS");
						            break;
						default:    sbBuffer.append("Unknown");
						            break;
					}
				}
				catch(Exception ep)
				{
					// The exception text takes the place of the rest of this block; the header is
					// still written.
					sbBuffer.append(ep.toString());
				}
				
				try
				{
					// App and display details are only added when App.sDejaLink is set; otherwise
					// the header ends after the market line.
					if (App.sDejaLink != null)
					{
												
						Context mContext = App.sDejaLink.getApplicationContext();
						PackageManager pm = App.sDejaLink.getPackageManager();
						String sPackageName = mContext.getPackageName();
						WindowManager wm = App.sDejaLink.getWindowManager();
				        DisplayMetrics metrics = new DisplayMetrics();
						
						sbBuffer.append("\r\n" + "Package:        " + sPackageName);
						
						if (pm != null)
						{
							PackageInfo packageInfo = pm.getPackageInfo(sPackageName, 0);
							if (packageInfo != null)
							{
								// Pads with 13 minus the name length spaces, so name, " v:" and
								// padding together span 16 characters like the other labels; a
								// 9-character name gets 4 spaces, and names of 13 or more get
								// none.
								int iPad = App.sDejaLink.getString(R.string.app_name).length();
								String sPad = "";
								while(iPad++ < 13)
									sPad += " ";
									
								sbBuffer.append("\r\n" + App.sDejaLink.getString(R.string.app_name) + " v:" + sPad + packageInfo.versionName);
								sbBuffer.append("\r\n" + "Version code:   " + Integer.toString(packageInfo.versionCode));
							}
							
						    // Calculate the inches of the screen
						    int width = wm.getDefaultDisplay().getWidth();  
						    int height = wm.getDefaultDisplay().getHeight();  
						    wm.getDefaultDisplay().getMetrics(metrics);  
						    double x = (width / metrics.xdpi);  
						    double y = (height / metrics.ydpi);         
						    double screenInches = Math.sqrt( (Math.pow(x, 2) + Math.pow(y, 2)) ); 
						    
						    sbBuffer.append("\r\n" + "Resolution:     " + width + " x " + height);
						    sbBuffer.append(" [" + String.format("%.3f", x) + "\" x " + String.format("%.3f", y) + "\"]");
						    sbBuffer.append(" [" + String.format("%.3f", screenInches) + "\" diagonal]");
							sbBuffer.append("\r\n" + "Density:        " + metrics.density);
							
							sbBuffer.append("\r\n" + "Screen Size:    ");
							
							if(DejaLink.isXLargeScreen(App.sDejaLink))
								sbBuffer.append("XLarge");
							else if(DejaLink.isLargeScreen(App.sDejaLink))
								sbBuffer.append("Large");
							else if(DejaLink.isNormalScreen(App.sDejaLink))
								sbBuffer.append("Normal");
							else if(DejaLink.isSmallScreen(App.sDejaLink))  
							    sbBuffer.append("Small");  
							else
								sbBuffer.append("Unknown");
						}
						
						sbBuffer.append("\r\n" + "PC Build #:     " + Long.toString(App.sDejaLink.mPref_PcBuildNum));						
						sbBuffer.append("\r\n" + "Sync:           " + Long.toString(App.sDejaLink.mPref_Sync));
						sbBuffer.append("\r\n" + "Sync direction: " + Long.toString(App.sDejaLink.mPref_SyncDirection));
						sbBuffer.append("\r\n" + "Debug level:    " + Long.toString(App.sDejaLink.mDubugLevel));
						// Boot time is the current wall-clock time minus the milliseconds since
						// boot.
						long lTime = (java.lang.System.currentTimeMillis() - SystemClock.elapsedRealtime());
						c.setTimeInMillis(lTime);
						sbBuffer.append("\r\n" + "Device Bootup:  " + LogHeadingDtFmt.format(new Date(lTime)));
						
						// Each of the four system formats is shown as its SimpleDateFormat
						// pattern, or its class name when it is another type, followed by today's
						// date formatted with it.
						String sPattern = "";
						Object dtFormatter = null;
							
						dtFormatter = android.text.format.DateFormat.getDateFormat(App.sDejaLink);
	
						if (dtFormatter instanceof SimpleDateFormat)
						{
							SimpleDateFormat formatter = (SimpleDateFormat)dtFormatter;
							sPattern = formatter.toPattern();
						}
						else
						{
							sPattern = dtFormatter.getClass().getName();
						}
						lTime = java.lang.System.currentTimeMillis();
						String sDateFormat = sPattern + " [" + ((DateFormat)dtFormatter).format(new Date(lTime)) + "]";
						
							
						dtFormatter = android.text.format.DateFormat.getMediumDateFormat(App.sDejaLink);
	
						if (dtFormatter instanceof SimpleDateFormat)
						{
							SimpleDateFormat formatter = (SimpleDateFormat)dtFormatter;
							sPattern = formatter.toPattern();
						}
						else
						{
							sPattern = dtFormatter.getClass().getName();
						}
						lTime = java.lang.System.currentTimeMillis();
						String sMediumDateFormat = sPattern + " [" + ((DateFormat)dtFormatter).format(new Date(lTime)) + "]";
						
							
						dtFormatter = android.text.format.DateFormat.getLongDateFormat(App.sDejaLink);
	
						if (dtFormatter instanceof SimpleDateFormat)
						{
							SimpleDateFormat formatter = (SimpleDateFormat)dtFormatter;
							sPattern = formatter.toPattern();
						}
						else
						{
							sPattern = dtFormatter.getClass().getName();
						}
						lTime = java.lang.System.currentTimeMillis();
						String sLongDateFormat = sPattern + " [" + ((DateFormat)dtFormatter).format(new Date(lTime)) + "]";
						
						
						dtFormatter = android.text.format.DateFormat.getTimeFormat(App.sDejaLink);
	
						if (dtFormatter instanceof SimpleDateFormat)
						{
							SimpleDateFormat formatter = (SimpleDateFormat)dtFormatter;
							sPattern = formatter.toPattern();
						}
						else
						{
							sPattern = dtFormatter.getClass().getName();
						}
						lTime = java.lang.System.currentTimeMillis();
						// sPattern is reused for the time format, which also gets a 12 or 24 hour
						// marker before being written.
						sPattern += " [" + ((DateFormat)dtFormatter).format(new Date(lTime)) + "]";
						
						sPattern += " [" + (android.text.format.DateFormat.is24HourFormat(App.sDejaLink) ? "24 Hour" : "12 Hour") + "]";
						
						
						sbBuffer.append("\r\n" + "Date Format:    " + sDateFormat);
						sbBuffer.append("\r\n" + "M Date Format:  " + sMediumDateFormat);
						sbBuffer.append("\r\n" + "L Date Format:  " + sLongDateFormat);						
						sbBuffer.append("\r\n" + "Time Format:    " + sPattern);
							
						sbBuffer.append("\r\n" + "Locale:         " + Locale.getDefault().toString());
						sbBuffer.append("\r\n" + "Debugging:      " + App.isDebuggingEnabled(App.sDejaLink));
						sbBuffer.append("\r\n" + "App Location:   " + (App.isInstalledToSdcard(App.sDejaLink) ? "SDCard" : "Local"));
						sbBuffer.append("\r\n" + "Chrome App:     " + App.isChrome());
					}
					
					// The separator closes the header whether or not the app details were added.
					sbBuffer.append("\r\n" + "-------------------------------------" + "\r\n");						
				}
				catch(Exception ep)
				{
					sbBuffer.append(ep.toString());
				}
				
				out.append(sbBuffer.toString());
			}  
			
			// Only timestamped lines are numbered, in the form "1) 03-14 09:05:07 "; untimestamped
			// lines are written bare.
			if (bIncludeTimestamp == true)
			{
				// Mark the first numbered line
				if (m_lLogLine == 1)
					out.append("---- Start Log ----" + "\r\n");
				
				// Display the number and date of the debug event
				out.append(Long.toString(m_lLogLine++) + ") ");
				out.append(sDate + " ");
			}
			
			// A tag gets ": " unless it already ends with it, so d("Sync", "done") writes "Sync:
			// done".
			if (sTag != null && sTag.length() > 0)
			{
				if (sTag.endsWith(": ") == false)
					sTag += ": ";

				out.append(sTag);
			}
			out.append(sMsg);
			out.append("\r\n");
			
			out.flush();
			out.close();
		}
		catch (IOException e){
			// Log was not accessable for write, hold the log lines.
			
			String sError = e.toString().toUpperCase();
			// Don't hold the lines if the file system is read only or busy.
			if (sError.indexOf("EROFS") < 0 &&
				sError.indexOf("EBUSY") < 0 )
			{
				if (m_bLogFailures == true && m_bLoggingStoredLines == false)
					m_cStoredLogLines.add(sMsg);
			}
		}				
	}
		
	public static void e(String sMethod, String sMsg)
	{
		e(sMethod, sMsg, null);
	}
	
	/**
	 * Writes at any non-zero level. With an exception the text goes through log(String,
	 * Exception), which adds the log stage and the exception text.
	 */
	public static void e(String sMethod, String sMsg, Exception e)
	{
		if (sLogLevel > kNoLogLevel || ALWAYS_ON)
		{
			String sTmp = "";
			
			// Builds "method: message", leaving out either part when it is null.
			if (sMethod != null)
				sTmp = sMethod + ": ";
			if (sMsg != null)
				sTmp += sMsg;
			if (e != null)
			{
				Log.log(sTmp, e);
				if (sMirrorLogToConsole)
					android.util.Log.e(sMethod, sMsg);					
			}
			else
			{
				Log.log(sTmp);
				if (sMirrorLogToConsole)
					android.util.Log.e(sMethod, sMsg, e);					
			}
		}
	}
	
	/**
	 * The method name goes to log as a tag, so it gets the ": " suffix there rather than being
	 * concatenated here.
	 */
	public static void d(String sMethod, String sMsg)
	{
		if (sLogLevel >=  kBasicLogLevel || ALWAYS_ON)
		{
			Log.log(sMsg, true, sMethod);
			if (sMirrorLogToConsole)
				android.util.Log.d(sMethod, sMsg);										
		}
	}
	
	public static void w(String sMethod, String sMsg)
	{
		// Unlike e and d, ALWAYS_ON does not enable this channel; it needs the verbose level.
		if (sLogLevel >=  kVerboseLogLevel)
		{
			String sTmp = "";
			
			if (sMethod != null)
				sTmp = sMethod + ": ";
			if (sMsg != null)
				sTmp += sMsg;
			Log.log(sTmp);
			if (sMirrorLogToConsole)
				android.util.Log.w(sMethod, sMsg);					
		}
	}
	
	/**
	 * Appends the raw bytes to the named file, creating it if needed; every failure is swallowed.
	 */
	public static void binaryToFile(String fileName, byte[] b) 
	{
		try
		{
		    File file = new File(fileName);
		    if (!file.exists())
		        file.createNewFile();
	
			FileOutputStream fos = new FileOutputStream(file, true);
			
		    fos.write(b);
		    
		    fos.close();	    
		}
		catch (Exception e){}
	}	
		
	public static void init()
	{
		init(null);
	}
	 
	public static void init(Context c)
	{	
		init(c, false);
	}
	
	/**
	 * A forced refresh clears both paths so the next lookups pick up changed storage locations.
	 * The main path is resolved whenever it is null, the alternate path only when a Context is
	 * given, and any exception leaves them as they were.
	 */
	public static void init(Context c, boolean bForceRefresh)
	{
		try
		{
			if (bForceRefresh == true)
			{
				// The storage locations may have changed
				// reset them so we get the new values.
				m_sFileName    = null;
				m_sFileNameAlt = null;
			}
			
			if (m_sFileName == null)
				m_sFileName = App.getStorageFileLog();		
			if (c != null)
			{
				if (m_sFileNameAlt == null)
					m_sFileNameAlt = App.getStorageFileLogAlt(c);
			}
			if (App.isChrome() == true)
			{
				// If we are running in Chrome, mirror the log output to the 
				// Java console or we will never get log output
				sMirrorLogToConsole = true;
			}
			
		}
		catch(Exception e){}
	}
	
	/**
	 * Reads the whole main log in 8 KB chunks and decodes it as UTF-8; on any failure the returned
	 * string is an error message instead of log text.
	 */
	public static String logToString()
	{
		String sRet = "";
		byte[] buffer = new byte[8192];
		int iRead;
		
		try 
		{
			init();
			
			//Open the file
			File file = new File(m_sFileName);
			
			ByteArrayOutputStream baosContent = new ByteArrayOutputStream();
			
			//Open the file for reading
			FileInputStream clsFile = new FileInputStream(file);
			
			//Try to read the file
			
			iRead = clsFile.read(buffer);
					
			while(iRead >= 0)
			{
				baosContent.write(buffer, 0, iRead);
				
				iRead = clsFile.read(buffer);
			}
			
			sRet = new String(baosContent.toByteArray(), "UTF8");
									
			//Close the file 
			clsFile.close();
		}
		catch(Exception e)
		{
			sRet = "Failed to load log file: " + e.toString();	
		}
		
		return sRet;
	}
	
	public static void logDirectory(String sDirectory)
	{
		if (isEnabled() == false)
			return;

		logDirectory(sDirectory, false);
	}
	/**
	 * Logs the request through d before listing, and passes bLogFileLength as false.
	 */
	public static void logDirectory(String sDirectory, boolean bRecurse)
	{		
		if (isEnabled() == false)
			return;

		Log.d(TAG, "logDirectory(" + sDirectory + ")");
		logDirectory(sDirectory, bRecurse, false);	
	}
	/**
	 * A null directory lists the file system roots instead. Non-recursive listings prefix each
	 * entry with a zero-based "(i of n)" index, and recursion descends depth-first into each
	 * subdirectory right after logging it.
	 */
	public static void logDirectory(String sDirectory, boolean bRecurse, boolean bLogFileLength)
	{
		try
		{
			File fileCheck = null;
			
			if (sDirectory != null)
				fileCheck = new File(sDirectory);
			
			if (fileCheck != null && (fileCheck.isDirectory() == false || fileCheck.exists() == false))
			{
				// not a directory
				Log.d(TAG, "logDirectory() - Not a directory or does not exist");
				return;
			}
			
			File[] arrayFiles = null;
			
			if (fileCheck == null)
				arrayFiles = File.listRoots();
			else
				arrayFiles = fileCheck.listFiles();
	
			// A null listing from listFiles throws here and is reported through e by the catch
			// below.
			int iCount = arrayFiles.length;
			for (int i = 0; i < iCount; i++)
			{
				String sFile = "";
				
				if (bRecurse == false)
					sFile = "(" + i + " of " + iCount + ") " + arrayFiles[i].getAbsolutePath();
				else
					sFile = arrayFiles[i].getAbsolutePath();
					
				if (arrayFiles[i].isDirectory() == true)
					sFile += " (Directory)";
				else
					sFile += " (File)";
				
				if (bLogFileLength == true && arrayFiles[i].isDirectory() == false)
					sFile += " (Size=" + arrayFiles[i].length() + ")";
					
				Log.d(TAG, sFile);
				
				if (bRecurse == true  && arrayFiles[i].isDirectory() == true)
					logDirectory(arrayFiles[i].getAbsolutePath(), bRecurse, bLogFileLength);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "logDirectory(" + sDirectory + ")", e);
		}		
	}		
	
	public static void logIntent(Intent intent, String sCaller)
	{		
		if (isEnabled() == false)
			return;

		Log.d(TAG, sCaller + " " + Log.intentToString(intent));
	}
	
	/**
	 * Builds one line with component, uri, action, type, categories and extras, using placeholders
	 * for absent parts. Categories are concatenated with no separator, and each extra is written
	 * as (key=value). On an exception the partial string is logged and returned.
	 */
	public static String intentToString(Intent i)
	{
		String sReturn = "";
		
		if (i == null)
			return sReturn;
		
		if (i != null)
		{
			try
			{
				Uri uri = i.getData();
				String s1 = i.getType();
				String s2 = i.getAction();
				Set<String> categories = i.getCategories();
				ComponentName name = i.getComponent();
				Bundle bundle = i.getExtras();
				
				if (name != null)
					sReturn += "component: " + name.toString();
				else
					sReturn += "component: <no component>";
					
				if (uri != null)
					sReturn += ", uri: " + uri.toString();
				else
					sReturn += ", uri: <no url>";
				
				if (s2 != null)
					sReturn += ", action: " + s2;
				else
					sReturn += ", action: <no action>";
				
				if (s1 != null && s1.length() > 0)
					sReturn += ", type: " + s1;
				else
					sReturn += ", type: <no type>";

				int iCount = 0;
				sReturn += ", categories: ";
				if (categories != null)
				{
					String[] array = categories.toArray(new String[0]);
					iCount = array.length;
					
					for (int x = 0; x < iCount; x++)
						sReturn += array[x].toString();
				}
				if (iCount <= 0)
					sReturn += "<no categories>";
				
				iCount = 0;
				sReturn += ", extras: ";
				if (bundle != null)
				{				
					Set<String> keys = bundle.keySet();
					
					if (keys != null)
					{
						String[] array = keys.toArray(new String[0]);
						iCount = array.length;
						for (int x = 0; x < iCount; x++)
						{
							if (x > 0)
								sReturn += " ";
								
							Object value = bundle.get(array[x].toString());
							if (value != null)
								sReturn += "(" + array[x].toString() + "=" + value.toString() + ")";
							else
								sReturn += "(" + array[x].toString() + "=(null))";
						}
					}
				}
				if (iCount <= 0)
					sReturn += "<no extras>";
			}
			catch(Exception e)
			{
				Log.e(TAG, "intentToString()", e);
				Log.d(TAG, sReturn);
			}
		}		
		
		return sReturn;
	}
	
	/*************************************************************************
	' Method:      Log.copyAltLog
	' Description: Copy the Alternate log file into the actual log file
	'
	'
	' Parameters:  nothing
	'
	' Returns:     nothing
	*************************************************************************/
	public static void copyAltLog()
	{
		
		// Temporarily disable logging, we dont want to record these logs.
		long lOldLevel = getLogLevel();
		// Drops the level to none so logging stays off during the copy; otherwise the d call below
		// would reach log, which calls copyAltLog again.
		setLogLevel(kNoLogLevel);
		
		try
		{
			// Check if the Alt log is set
			if (m_sFileNameAlt != null && m_sFileNameAlt.length() > 0)
			{
				File fileAltLog = new File(m_sFileNameAlt);
				
				// Check if we have failed to log to the alt location
				if (fileAltLog != null && fileAltLog.exists() == true && App.isStorageAvailable() == true)
				{
					long lSize = fileAltLog.length();
					
					if (lSize > 0)
					{
						// Build the Log Alt file name
						String sDate = "";
						ClxSimpleDateFormat dtFormat = new ClxSimpleDateFormat("MM-dd HH-mm-ss");
						sDate = dtFormat.format(java.lang.System.currentTimeMillis());
						// The name comes from replacing ".txt" in the main path; a main file named
						// log.txt copied at 03-14 09:05:07 becomes log-alt-03-14 09-05-07.txt.
						String sFileLogAlt = m_sFileName.replace(".txt", "-alt-" + sDate + ".txt");
					    
						// Copy the log
					    if (Utility.copyFile(m_sFileNameAlt, sFileLogAlt, true) == true)
					    {
					    	// Delete the old file
							fileAltLog.delete();
							d(TAG, "copyAltLog() copied file: " + sFileLogAlt + " (" + (lSize) + " bytes)");
					    }
					}
					else
						fileAltLog.delete(); // File is 0 bytes, but it exists, delete it
				}
			}
		}
		catch(Exception e){}
		
		// Restores the caller's level even when the copy threw, because the catch above swallows
		// all exceptions.
		setLogLevel(lOldLevel);	
	}
	
	/*************************************************************************
	 * Method:      Log.deleteOldAltLogs
	 * Description: This is used to delete old log files in
	 *              the log directory.
	 *
	 * Parameters:  nothing
	 *
	 * Returns:     nothing
	 *************************************************************************/	
	public static void deleteOldAltLogs()
	{
		// Deletes files in the log directory whose lowercased names start with "log-" and end with
		// ".txt" when they were last modified more than three days ago. Names starting "log-alt-"
		// are also deleted when the month and day in the name fall outside the range from three
		// days ago to tomorrow at noon.
		Calendar calStartTime = Calendar.getInstance();
		Calendar calCheckTime = Calendar.getInstance();
		try
		{			
			int iDeleted = 0;
			
			File dir = new File(App.getStorageLocationLog());
			
			//Get a directory listing
			File[] list = dir.listFiles();
			
	        // Delete the alt log and other temp files from the log directory
	        // that haven't been modified in the last 3 days
	        // Alt logs in the log folder have filenames like:
	        // <filename>-alt-MM-dd HH-mm-ss.txt
			final long millisecondsInDay = 86400000;
			// 3 times 86400000 is 259200000 ms, measured back from now.
			long days3Ago = System.currentTimeMillis() - (3*millisecondsInDay);
			
			// Alt log dates after tomorrow at noon are treated as old
			calStartTime.set(Calendar.HOUR_OF_DAY, 12);
			calStartTime.set(Calendar.MINUTE, 0);
			calStartTime.set(Calendar.SECOND, 0);
			calStartTime.set(Calendar.MILLISECOND, 0);
			calCheckTime.set(Calendar.HOUR_OF_DAY, 12);
			calCheckTime.set(Calendar.MINUTE, 0);
			calCheckTime.set(Calendar.SECOND, 0);
			calCheckTime.set(Calendar.MILLISECOND, 0);						
			// calStartTime becomes noon tomorrow; calCheckTime keeps the current year and takes
			// its month and day from each file name.
			calStartTime.add(Calendar.DAY_OF_MONTH, 1);
			
			if (list != null)
			{
				int iLength =  list.length;
				
				if (iLength > 0)
					d(TAG, "deleteOldAltLogs() found " + iLength + " files");
				
				for (int i = 0; i < iLength; i++)
				{
					String sFileName = list[i].getName().toLowerCase();
					
			        if (sFileName.startsWith("log-") &&
			        		sFileName.endsWith(".txt"))
			        {
						boolean bAltLog = false;
						
						try
						{
			    			if (sFileName.startsWith("log-alt-") &&
			    					sFileName.length() > 13)
			    			{
			    				// For "log-alt-03-14 09-05-07.txt" the characters 8 to 13 are
			    				// "03-14", giving month index 2 and day 14 at noon this year;
			    				// checked on March 20 that is more than three days ago, so the
			    				// file is deleted. A date that does not parse leaves only the
			    				// modification-time test.
			    				String sDate = sFileName.substring(8, 13);
			    				
			    				// Get month and day from the name and treat the log as old
			    				// if that date is not between 3 days ago and tomorrow
			    				int iMonth = Integer.parseInt(sDate.substring(0, 2));
			    				int iDay = Integer.parseInt(sDate.substring(3, 5));
			    				calCheckTime.set(Calendar.MONTH, iMonth - 1);
			    				calCheckTime.set(Calendar.DATE, iDay);
			    				if (calCheckTime.getTimeInMillis() < days3Ago ||
			    						calCheckTime.getTimeInMillis() > calStartTime.getTimeInMillis())
			    					bAltLog = true;
			    			}
						}
						catch(NumberFormatException ep){}
						
						// See if the log is more than 3 days old
						if (list[i].lastModified() < days3Ago || bAltLog == true)
						{
							// Delete
							list[i].delete();
							iDeleted++;
						}
			        }
				}				
			}
	        
	        d(TAG, "deleteOldAltLogs() deleted " + iDeleted + " files");
		}
		catch(Exception e)
		{
			Log.e(TAG, "deleteOldAltLogs()", e);
		}		
	}
	
	public static void logContentValues(ContentValues values, String sCaller)
	{		
		if (isEnabled() == false)
			return;

		String sValues = null;
		
		// When values is null or empty, sValues stays null and the logged line ends in "null".
		if (values != null)
		{
			Set<Map.Entry<String, Object>> listValues = values.valueSet();
			for (Map.Entry<String, Object> entry: listValues)
			{
				Object value = entry.getValue();	
				
				if (sValues == null)
					sValues = "(" + entry.getKey() + "=" + (value != null ? value.toString() : "(null)") + ")";
				else
					sValues += " (" + entry.getKey() + "=" + (value != null ? value.toString() : "(null)") + ")";
			}							
		}
		
		Log.d(TAG, sCaller + " " + sValues);
	}	
	
	public static void startTimer()
	{
		m_arrayTimers.add(Long.valueOf(System.currentTimeMillis()));
	}
	/**
	 * Returns the milliseconds since the latest startTimer and pops it; a timer started at 1000
	 * and ended at 1250 returns 250. Calling it with an empty stack throws.
	 */
	public static long endTimer()
	{
		long lTime = System.currentTimeMillis();
			
		lTime -= m_arrayTimers.get(m_arrayTimers.size() - 1);
		
		m_arrayTimers.remove(m_arrayTimers.size() - 1);
		
		return lTime;
	}
	public static void clearTimer()
	{
		m_arrayTimers.clear();
	}
		
	/*************************************************************************
	' Method:      Log.logToFile
	' Description: Write a string to the specified log file
	'
	'
	' Parameters:  String sLogName - filename to use as the log
	'			   String sMessage - log message
	'
	' Returns:     nothing
	*************************************************************************/			
	@SuppressLint("SimpleDateFormat")
	public static void logToFile(String sLogName, String sMessage)
	{
		BufferedWriter out;

		try
		{
			File fileCheck = getLogFile(sLogName, true);
			if (fileCheck != null)
			{
				out = new BufferedWriter(new FileWriter(fileCheck, true), 256);

				ClxSimpleDateFormat DtFmt = new ClxSimpleDateFormat("MM-dd HH:mm:ss");
				String sDate = DtFmt.format(java.lang.System.currentTimeMillis());
				
				out.append(sDate + " ");				
				out.append(sMessage);
				out.append("\r\n");			

				out.flush();
				out.close();
			}
		}
		catch(Exception e){e.toString();}
	}
	
	/*************************************************************************
	' Method:      Log.getLogFile
	' Description: return the file for the specified log
	'
	'
	' Parameters:  String sLogName          - Name of the log
	'              boolean bCreateIfMissing - Creates the file if it dose not exist
	'
	' Returns:     File - the log file, or null if it does not exist
	*************************************************************************/	
	public static File getLogFile(String sLogName, boolean bCreateIfMissing)
	{
		File fileReturn = null;
		File fileCheck = null;
		
		try
		{
			if (m_sFileName == null || m_sFileName.length() == 0)
				return fileReturn;

			fileCheck = new File(m_sFileName);
			
			String sPath = fileCheck.getParent();
			
			if (sPath == null || sPath.length() == 0)
				return fileReturn;
				
			// Make sure the path ends with a separator
			if (sPath.endsWith("/") == false)
				sPath += "/";
		
			sPath += sLogName;

			boolean bFileExists = false;
			
			fileCheck = new File(sPath);

			if (fileCheck.exists() == false && bCreateIfMissing == true)
				fileCheck.createNewFile();
			
			if (fileCheck.exists() == true)
				bFileExists = true;
			
            if (bFileExists == true)
            	fileReturn = fileCheck;    		            
		}
		catch(Exception e){e.toString();}
		
		return fileReturn;
	}
		
	/*************************************************************************
	' Method:      Log.trimLog
	' Description: trim the specified log to the specified size
	'
	'        
	' Parameters:  String sLogName - filename of the log
	'              int    iSize    - size (in bytes) to reduce the log to
	'
	' Returns:     nothing
	*************************************************************************/	
	public static void trimLog(String sLogName, int iSize)
	{
		try
		{
			File fileCheck = getLogFile(sLogName, false);
			if (fileCheck != null)
			{
				// Check the file size, if we are over 100K, delete it
				long lSize = fileCheck.length();
				if (lSize > 100000 &&
					lSize > iSize)
				{
					fileCheck.delete();
				}
				else if (lSize > iSize)
				{
					String sLog = "";
					sLog = Utility.fileToString(fileCheck.getPath());
					
					// Keep only the last portion of the log
					lSize -= iSize;
										
					// Find the first carriage return
					// this will prevent us from starting in the middle of a log line
					while(true)
					{
						// If no '\r' follows the start point, charAt throws and the catch leaves
						// the file unchanged.
						if (sLog.charAt((int)lSize) == '\r')
							break;
						lSize++;
					}
					
					// skip any \r or \n
					while(true)
					{
						if (sLog.charAt((int)lSize) == '\r' ||
							sLog.charAt((int)lSize) == '\n')
						{
							lSize++;
						}
						else
							break;
					}
					
					sLog = "-- trimmed --\r\n" + sLog.substring((int)lSize);
					
					Utility.stringToFile(fileCheck.getPath(), sLog);
				}			
			}
		}
		catch(Exception e){e.toString();}
		
		return;
	}
	
	public static void logInternalData(Context action)
	{		
		if (isEnabled() == false)
			return;

		// Recursively lists the fixed app data directory with file sizes through logDirectory.
		String sPath = "/data/data/com.zaldanix.clusbsync";

		Log.logDirectory(sPath, true, true);				
	}
	
	public static void logProcessesAndServices(Context action)
	{
		if (isEnabled() == false)
			return;

		logRunningProcesses(action);
		logRunningServices(action);
	}

	/**
	 * Each process is classed as system or user by the FLAG_SYSTEM flag of its first package.
	 * Processes without application info are named Unknown, and each list is sorted and sent,
	 * system lines first, as a single d message.
	 */
	public static void logRunningProcesses(Context action)
	{
		if (isEnabled() == false)
			return;

		ActivityManager am = (ActivityManager)action.getSystemService(Context.ACTIVITY_SERVICE);
		
		ArrayList<String> listUserProcesses = new ArrayList<String>();
		ArrayList<String> listSystemProcesses = new ArrayList<String>();
		StringBuilder sbLog = new StringBuilder();
		
		PackageManager pm = action.getPackageManager();

		List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
		if (procList != null)
		{
			int iCount = procList.size();
										
			for (int i = 0; i < iCount; i++)
			{
				ActivityManager.RunningAppProcessInfo proc = procList.get(i);
				String sName = "";
				String sPackageName = "";
				boolean bSystemApp = false;
				ApplicationInfo ai;
				
				try
				{
					ai = pm.getApplicationInfo(proc.pkgList[0], 0);
					if (ai != null)
					{
						// If the App is the keyguard, leave the app name blank
						if (ai.packageName != null &&
							ai.packageName.equalsIgnoreCase("com.android.keyguard") == false)
						{
							sName = ai.loadLabel(pm).toString();
						}
						if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
							bSystemApp = true;
						
						// Apps installed on external storage get an [EXTERNAL] marker after the
						// name.
						if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
							sPackageName += "EXTERNAL ";
					}
				}
				catch(PackageManager.NameNotFoundException e)
				{
					// Process is not an application
				}
				
				if (sName == null || sName.length() == 0)
					sName = "Unknown";
				
				if (proc.pkgList != null && proc.pkgList.length > 1)
				{
					sName += " (" + proc.pkgList.length + " packages)";
				}
				
				sPackageName = sPackageName.trim();
				if (sPackageName.length() > 0)
					sPackageName = " [" + sPackageName +  "]";
					
				String sLog = proc.processName + " [" + sName + "]" + sPackageName;
				if (bSystemApp == true)
					listSystemProcesses.add("System Process: " + sLog);
				else
					listUserProcesses.add("User Process: " + sLog);
			}
		
			int iPCount = 0;
		
			// Sort the System Processes
			Collections.sort(listSystemProcesses);
			iPCount = listSystemProcesses.size();
			for (int x = 0; x < iPCount; x++)
			{
				sbLog.append("\r\n");
				sbLog.append(listSystemProcesses.get(x));
			}
			
			// Sort the User Processes
			Collections.sort(listUserProcesses);
			iPCount = listUserProcesses.size();
			for (int x = 0; x < iPCount; x++)
			{
				sbLog.append("\r\n");
				sbLog.append(listUserProcesses.get(x));
			}

			Log.d(TAG, "logRunningProcesses()" + sbLog.toString());
		}
	}
	
	public static void logRunningServices(Context action)
	{		
		if (isEnabled() == false)
			return;

		ActivityManager am = (ActivityManager)action.getSystemService(Context.ACTIVITY_SERVICE);
		
		ArrayList<String> listUserServices = new ArrayList<String>();
		ArrayList<String> listSystemServices = new ArrayList<String>();
		StringBuilder sbLog = new StringBuilder();
		
		PackageManager pm = action.getPackageManager();

        // Asks for at most 100 running services. A service whose application info cannot be found
        // counts as a user service, and one without a label is named by its package.
        List<ActivityManager.RunningServiceInfo> procList = am.getRunningServices(100);
        if (procList != null)
        {
	        int iCount = procList.size();
			String sPackageName = null;
	        
	        for (int i = 0; i < iCount; i++)
	        {
	        	ActivityManager.RunningServiceInfo service = procList.get(i);
	        	String sName = null;
	        	ApplicationInfo ai;
	        	
	        	try 
	        	{
	        	    ServiceInfo info = pm.getServiceInfo(service.service, 0);
	        	    sPackageName = service.service.getPackageName();
	        	    
	        	    if (sPackageName != null &&
	        	    	sPackageName.equalsIgnoreCase("com.android.keyguard") == false)
						sName = info.loadLabel(pm).toString();
	        	    
	        	    ai = pm.getApplicationInfo(info.packageName, 0);
	        	} 
	        	catch (final PackageManager.NameNotFoundException e) 
	        	{
	        	    ai = null;
	        	}    

	        	// See if this belongs to a system ap
	        	// NOTE: Assuming it to be a user process if we don't know the application
	        	boolean bSystemApp = false;
	        	if (ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
	        		bSystemApp = true;
	        	
	        	if (sName == null || sName.length() == 0)
	        		sName = sPackageName;
	        		
				String sLog = service.service.getClassName() + " [" + sName + "]";
				if (bSystemApp == true)
					listSystemServices.add("System Service: " + sLog);
				else
					listUserServices.add("User Service: " + sLog);
	        }
	        
	        int iPCount = 0;
	        
			// Sort the System Services
			Collections.sort(listSystemServices);
			iPCount = listSystemServices.size();
			for (int x = 0; x < iPCount; x++)
			{
				sbLog.append("\r\n");
				sbLog.append(listSystemServices.get(x));
			}
				
			// Sort the User Services
			Collections.sort(listUserServices);
			iPCount = listUserServices.size();
			for (int x = 0; x < iPCount; x++)
			{
				sbLog.append("\r\n");
				sbLog.append(listUserServices.get(x));
			}
				
			Log.d(TAG, "logRunningServices()" + sbLog.toString());
        }        		
	}
	
	/*************************************************************************
	' Method:      logLocalSettings
	' Description: Log the local settings stored by the application.
	'
	' Parameters:  context - application context
	'
	' Returns:     nothing
	*************************************************************************/	
	public static void logLocalSettings(Context context)
	{
		if (context == null)
			return;
		
		Log.d(TAG, "logLocalSettings() START");
		try
		{
			// Reads the named private preferences file and logs each entry as key and value
			// through d; entries with null values are skipped.
			SharedPreferences pref = context.getSharedPreferences("DejaOffice", Context.MODE_PRIVATE);

			if (pref != null)
			{												
				Map<String, ?> mapPrefs = pref.getAll();
				
				if (mapPrefs != null)
				{
					Set<?> set = mapPrefs.entrySet();				
					
					for (Iterator<?> it = set.iterator(); it.hasNext();)
					{
					    @SuppressWarnings("unchecked")
						Map.Entry<String, ?> mapEntry = (Map.Entry<String, ?>)it.next();
					    
					    if (mapEntry != null && mapEntry.getValue() != null)
					    	Log.d(TAG, "Key: " + mapEntry.getKey() + ", Value: " + mapEntry.getValue().toString());
					} 
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "logLocalSettings()", e);
		}		
		Log.d(TAG, "logLocalSettings() END");
	}
	
	/*************************************************************************
	' Method:      Log.getLogLevel
	' Description: Gets the log level for writing to the log file
	'
	' Parameters:  none
	'
	' Returns:     the current log level
	'************************************************************************/		
	public static long getLogLevel()
	{
		// Has a side effect: with ALWAYS_ON it raises the stored level to basic before returning
		// it.
		if (ALWAYS_ON && sLogLevel < kBasicLogLevel)
			sLogLevel = kBasicLogLevel;
		
		return sLogLevel;
	}
	
	public static boolean isEnabled()
	{
		// Only a zero level, with ALWAYS_ON off, disables logging; all the level thresholds are
		// left to e, d and w.
		boolean bEnabled = false;
		
		// See if levels have been set to 0
		if (sLogLevel > kNoLogLevel || ALWAYS_ON == true)
			bEnabled = true;
		
		return bEnabled;		
	}
	
	// Set true (by DEFAULT) to log failures to the log file
	// Set false to disable the storing of log lines in an array while
	// waiting to get the log path.
	public static void setLogFailures(boolean bEnable)
	{
		// Turning this off while lines are queued leaves them in the list without being replayed
		// until it is turned on again.
		m_bLogFailures = bEnable;
	}
	
	/*************************************************************************
	' Method:      setLogStage
	' Description: Sets the stage of syncing for use with logging.
	'
	' Parameters:  iStage - log stage
	'
	' Returns:     nothing
	'************************************************************************/			
	public static void setLogStage(int iStage)
	{
		// The value is only used once, in the next log(String, Exception) call, which then clears
		// it.
		m_iStage = iStage;
		return;
	}	
}
