package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import java.util.TimeZone;

public class ClSqlDatabase
{	
       /**
        * Record counts from one build, where non-recurring always equals total minus recurring.
        */
       public static class BuildInternalTableResult
        {
                public int m_iTotalRecords = 0;
                public int m_iRecurringRecords = 0;
                public int m_iNonRecurringRecords = 0;
        }

	/**
	 * A null cursor returns all counts as zero and never begins a transaction.
	 */
	public BuildInternalTableResult buildInternalTableFromCursorTasks(Cursor nCursorTasks, long lMinDate, long lMaxDate,	boolean bShowDialogs)
	{
		int iUpdateCount = 0;
		int iRecurringCount = 0;
		BuildInternalTableResult buildInternalTableResult = new BuildInternalTableResult();
		boolean bSetTransaction = false;
		
		if(nCursorTasks != null)
		{
			try
			{
				Log.d("ClSqlDatabase", "buildInternalTableTasks() found " + nCursorTasks.getCount() + " records");
				beginTransaction();
				bSetTransaction = true;
				
				Log.setLogStage(3);

		        int iCount = 0;
		        int iLastSaveRecords = 0;
		        
				boolean bOkToMove = nCursorTasks.moveToFirst();
				Log.setLogStage(4);
				while(bOkToMove)
				{
					iCount++;

					Log.setLogStage(5);
					long lTaskID = nCursorTasks.getLong(0);	
					String sRRule = nCursorTasks.getString(21);
					sRRule = trimString(sRRule);
					long lTimestamp = nCursorTasks.getLong(13);
					long lTimestampSave = nCursorTasks.getLong(4);
					String sCategory = nCursorTasks.getString(2);
					sCategory = trimString(sCategory);
					long lFirstInstanceDate = nCursorTasks.getLong(26);
					long lLastInstanceDate = nCursorTasks.getLong(27);
					
					String sName = nCursorTasks.getString(1);
					
					TimeZone.getDefault().getID();

					// Record logging
					if(iCount < 10)
						Log.d("ClSqlDatabase","Record: " + sName + " (id = " + lTaskID + ") RRule: " + sRRule);
					else if(iCount == 10)
						Log.d("ClSqlDatabase","Record: <...more...>");
					if(iCount % 20 == 0)
						Log.d("ClSqlDatabase","On record #" + iCount);
					
			        // Generate the records and add them to the database
					Log.setLogStage(5002);
			        ContentValues values = new ContentValues();
			        values.put("id", lTaskID);
		        	values.put("startDate2", lTimestamp);
		        	values.put("startTimestamp", lTimestampSave);
		        	values.put("clxcategory", sCategory);
		        	values.put("recordType",  3L);
			        values.put("firstInstanceDate",  lFirstInstanceDate);
			        values.put("lastInstanceDate",  lLastInstanceDate);
			        
			        int iRecords = AddInternalTask(values, lMinDate, lMaxDate);
			        
		        	iUpdateCount += iRecords;
		        	
		        	// Every record added for a task with a non-blank rule counts as recurring, not
		        	// just one per task.
		        	if(sRRule != null && sRRule.trim().length() > 0)
		        		iRecurringCount += iRecords;
		        	
		    		// Commit periodically so the transaction does not grow too large
		    		if(iUpdateCount - iLastSaveRecords >= 400)
					{
		    			Log.d("ClSqlDatabase", "Saving transaction of " + iLastSaveRecords + " to " + iUpdateCount);
		    	    	Log.setLogStage(5003);
		    	    	endTransaction();
		    			beginTransaction();
		    			// Batches are measured in records added, not cursor rows, so a batch can
		    			// pass 400: 395 plus a task adding 10 saves at 405.
		    			iLastSaveRecords = iUpdateCount;
					}

		    		Log.setLogStage(5004);
					bOkToMove = nCursorTasks.moveToNext();
					Log.setLogStage(5005);
				}
				Log.setLogStage(6);
				nCursorTasks.close();
				Log.setLogStage(7);
				endTransaction();
				bSetTransaction = false;
				Log.setLogStage(8);
			}
			catch (Exception e)
			{
		    	Log.e("ClSqlDatabase", "buildInternalTableFromCursorTasks()", e);
			}
		}

		if(bSetTransaction)
		{
			Log.d("ClSqlDatabase", "Ending transaction");
			endTransaction();
		}

		buildInternalTableResult.m_iTotalRecords = iUpdateCount;
		buildInternalTableResult.m_iRecurringRecords = iRecurringCount;
		// Non-recurring is derived from the other two counts, e.g. 500 total minus 320 recurring
		// gives 180.
		buildInternalTableResult.m_iNonRecurringRecords = iUpdateCount - iRecurringCount;

		return buildInternalTableResult;
	}

}
