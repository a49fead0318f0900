package com.zaldanix.clusbsync;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.HashMap;

public class ClSqlDatabase
{
	/**
	 * Passed to Record.hasHistory when the hasHistory flag is refreshed.
	 */
	private Context 		mContext = null;

	/**
	 * One group of matching record ids. The merge methods keep the first entry of DuplicateIds and
	 * fold the rest into it.
	 */
	public static class DuplicateRecord {
		public int 					Type 				= 0;
		public ArrayList<Long>	DuplicateIds 	= null;
	};

	/*
	** findDuplicateTasks
	**
	**	Search for duplicate tasks.
	**	It'll return a list of Duplicate tasks to be processed by the user.
	**	
	**	callback will be used to update the progress
	**
	*/
	protected ArrayList<DuplicateRecord> findDuplicateTasks(DejaLink.GenericProgressCallback callback)
	{
		int ii = 0;
		ArrayList<DuplicateRecord> 	found = new ArrayList<DuplicateRecord>();

		String[] project = new String[] {
			"_id",
			"subject",
			"startDate2",
			"startTimestamp",
			"note"
		};
	
		ArrayList<Long> 				currentList 	= new ArrayList<Long>();
		HashMap<Long, DuplicateRecord>	allFound 		= new HashMap<Long, DuplicateRecord>();
		
		Cursor c = getTasks(project, (String) null, (String[]) null, (String) null, (String) null);
		if(c != null) {
			int count = c.getCount();
			long[] 	currentResults;
			long 		currentId;
		
			for(boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
				ii++;
				if(callback != null) {
					// ii is raised first, so the last report is 100. With 250 rows the first
					// report is 0 by integer division. count cannot be zero here, because the loop
					// body needs a row.
					if(callback.onProgress(null, ii * 100 / count, 0, 0) == false) {
						// Stop if the callback returns false
						break;
					}
				}
				
				currentId = c.getLong(0);
				// Rows already placed in a group are not searched again, so a group is not
				// reported once for each of its members.
				if(allFound.containsKey(currentId) == false) {
					// This item isn't already part of another DuplicateRecord
					
					currentList.clear();
					currentResults = findDuplicateTasks(c.getString(1), c.getLong(2), c.getLong(3), c.getString(4));
					// Fewer than two ids do not form a group.
					if (currentResults != null && currentResults.length >= 2 ) {
						for(long newItemId : currentResults) {
							currentList.add(newItemId);
						}
					}
					
					if (currentList.size() > 0) {
						DuplicateRecord foundRecords = new DuplicateRecord();
						
						// Each finder stamps its own constant into Type; none of the merge methods
						// here read it.
						foundRecords.Type = 3;
						foundRecords.DuplicateIds = currentList;
						// The record now owns the list, so a fresh one is made. The clear() above
						// must never run on a list already handed to a record.
						currentList = new ArrayList<Long>();
				
						found.add(foundRecords);
						
						for(long id : currentResults) {
							allFound.put(id, foundRecords);
						}
					}
				}
			}
		}
		
		// No groups gives null, not an empty list, so callers must check for null. After a cancel,
		// the groups found up to that point are returned.
		if(found.size() == 0)	{ found = null; }
		
		if(callback != null) {
			callback.onComplete();
		}
		return found;
	}
	
	
	/**
	 * Folds each group into its first id, then deletes the others, restarting the transaction
	 * every 100 items. With null items, only an empty transaction and onComplete happen.
	 */
	protected void mergeDuplicateTasks(ArrayList<DuplicateRecord> items, DejaLink.GenericProgressCallback callback)
	{
		long 							keepId;
		Cursor 						keep, delete;
		ArrayList<Long>			deleteList = new ArrayList<Long>();
		
		int ii					= 0;
		int itemsProcessed 	= 0;
		int totalItems			= 0;
		if(items != null && items.size() > 0) {
			totalItems = items.size();
		}
		beginTransaction();
		
		// Merge all of the items
		if(items != null) {
			for(DuplicateRecord item : items) {
				if(callback != null) {
					// ii counts the groups already done, so progress runs from 0 to (n-1)*100/n,
					// e.g. 0, 25, 50, 75 for four groups, and onComplete marks the end. totalItems
					// is zero only when items is empty, and then this loop never runs.
					if(callback.onProgress(null, ii * 100 / totalItems, 0, 0) == false) {
						// Stop if the callback returns false
						break;
					}
				}
				
				// The first id of the group survives; every other id is merged into it and later
				// deleted.
				keepId = item.DuplicateIds.get(0);
				keep = getTask(keepId);
				if(keep != null) {
					if(keep.moveToFirst() == true) { // MoveToFirst must return true in order to continue
						for(long deleteId : item.DuplicateIds) {
							if(deleteId == keepId) {
								// Don't process the item we're keeping
								continue;
							}
							
							delete = getTask(deleteId);
							if(delete != null) {
								if(delete.moveToFirst() == true) { // MoveToFirst must return true in order to continue
									// Append to the list of items to delete
									if(mergeTask(keepId, keep, delete) == true) {
										// Only ids whose merge updated the kept row are queued, so
										// a failed update leaves that duplicate in the table.
										deleteList.add(deleteId);
									}
									
									itemsProcessed++;
								}
								delete.close();
							}
						}
					}
					keep.close();
				}
				
				// Commit the changes every 100 items and reopen the transaction
				if(itemsProcessed >= 100) {
					// The check runs once per group, so a batch can pass 100. With 99 counted and
					// a group of six records, 104 merges share one transaction.
					endTransaction();
					beginTransaction();
					
					System.gc();
					itemsProcessed = 0;
				}
				ii++;
			}
		}
		
		// Deletions wait until every group is merged, so no merge in this call reads a row already
		// removed here. A cancel from the callback only stops the merging; ids queued before it
		// are still deleted.
		for(Long id : deleteList) {
			deleteTask(id);
			// itemsProcessed is not reset between the two phases, so the first delete batch can
			// close early. For example, with 70 merges left over, the transaction restarts after
			// 30 deletes.
			itemsProcessed++;
			
			// Commit the changes every 100 items and reopen the transaction
			if(itemsProcessed >= 100) {
				endTransaction();
				beginTransaction();		
				itemsProcessed = 0;
			}
		}
		
		endTransaction();
		
		if(callback != null) {
			callback.onComplete();
		}
	}
	
	
	
	/**
	 * Copies data from delete into the keep row and stamps modifiedHH. Both cursors must already
	 * sit on their row. Returns true only when the update touched a row.
	 */
	protected boolean mergeTask(long keepId, Cursor keep, Cursor delete)
	{
		boolean changes = false;
		ContentValues cv = new ContentValues();
		
		int totalFields = CL_Tables.Tasks.TASKS_FIELDS_ALL.length;
		String keepField;
		String deleteField;
		
		// Cursor column ii is written back under TASKS_FIELDS_ALL[ii], so getTask must return its
		// columns in exactly the order of TASKS_FIELDS_ALL. The skipped and list indices below are
		// positions in that array, and moving a field there changes how it merges.
		for(int ii = 0; ii < totalFields; ii++) {
			// Ignore these fields
			if(	ii == 0 ||
					ii == 18 ||
					ii == 19) {
				continue;
			}
			
			// Merge list fields
			if(	ii == 9 ||
					ii == 15 ||
					ii == 16)
			{
				keepField 					= keep.getString(ii);
				deleteField 				= delete.getString(ii);
				// Both ";" separated lists are combined through mergeList, so the keep record's
				// list is not simply overwritten.
				String contactList	= CL_Tables.mergeList(keepField, deleteField, ";");
				cv.put(CL_Tables.Tasks.TASKS_FIELDS_ALL[ii], contactList);
			} else{
				// For all other field types, if the keep field is blank, we'll use the delete field
				keepField 	= keep.getString(ii);
				deleteField = delete.getString(ii);
				// A keep value that is null or only whitespace is replaced by the delete value,
				// even when that is null too. For example, keep "  " with delete "Call" gives
				// "Call", and keep "A" with delete "B" gives "A".
				if(keepField == null || keepField.trim().length() == 0) {
					cv.put(CL_Tables.Tasks.TASKS_FIELDS_ALL[ii], deleteField);
				} else{
					cv.put(CL_Tables.Tasks.TASKS_FIELDS_ALL[ii], keepField);
				}
			}
		
		}
		
		// Update the modified time
		cv.put("modifiedHH", System.currentTimeMillis());
		
		// modifiedHH is always set, so the update carries a value even when no field differed.
		// True means updateTask reported at least one row.
		int updated = updateTask(keepId, cv);
		if(updated > 0) {
			changes = true;
		}
		return changes;
	}
	
	/*
	** findDuplicateMemos
	**
	**	Search for duplicate memos.
	**	It'll return a list of Duplicate memos to be processed by the user.
	**	
	**	callback will be used to update the progress
	**
	*/
	protected ArrayList<DuplicateRecord> findDuplicateMemos(DejaLink.GenericProgressCallback callback)
	{
		int ii = 0;
		ArrayList<DuplicateRecord> 	found = new ArrayList<DuplicateRecord>();

		String[] project = new String[] {
			"_id",
			"note",
			"subject",
			"newnote",
		};
	
		ArrayList<Long> 				currentList 	= new ArrayList<Long>();
		HashMap<Long, DuplicateRecord>	allFound 		= new HashMap<Long, DuplicateRecord>();
		
		Cursor c = getMemos(project, null, null, null, null);
		if(c != null) {
			int count = c.getCount();
			long[] 	currentResults;
			long 		currentId;
		
			for(boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
				ii++;
				if(callback != null) {
					if(callback.onProgress(null, ii * 100 / count, 0, 0) == false) {
						// Stop if the callback returns false
						break;
					}
				}
				currentId = c.getLong(0);
				if(allFound.containsKey(currentId) == false) {
					// This item isn't already part of another DuplicateRecord
					
					currentList.clear();
					// Same grouping as findDuplicateTasks, matched on note, subject and newnote.
					currentResults = findDuplicateMemos(c.getString(1), c.getString(2), c.getString(3));
					if (currentResults != null && currentResults.length >= 2 ) {
						for(long newItemId : currentResults) {
							currentList.add(newItemId);
						}
					}
					
					if (currentList.size() > 0) {
						DuplicateRecord foundRecords = new DuplicateRecord();
						
						foundRecords.Type = 4;
						foundRecords.DuplicateIds = currentList;
						currentList = new ArrayList<Long>();
				
						found.add(foundRecords);
						
						for(long id : currentResults) {
							allFound.put(id, foundRecords);
						}
					}
				}
			}
		}
		
		if(found.size() == 0)	{ found = null; }
		
		if(callback != null) {
			callback.onComplete();
		}
		return found;
	}
	
	
	protected void mergeDuplicateMemos(ArrayList<DuplicateRecord> items, DejaLink.GenericProgressCallback callback)
	{
		long 							keepId;
		Cursor 						keep, delete;
		ArrayList<Long>			deleteList = new ArrayList<Long>();
		
		int ii					= 0;
		int itemsProcessed 	= 0;
		int totalItems			= 0;
		if(items != null && items.size() > 0) {
			totalItems = items.size();
		}
		
		// Unlike the other merge methods, any exception here is logged and not rethrown, and
		// onComplete still runs.
		try {
			beginTransaction();
			
			// Merge all of the items
			if(items != null) {
				for(DuplicateRecord item : items) {
					if(callback != null) {
						if(callback.onProgress(null, ii * 100 / totalItems, 0, 0) == false) {
							// Stop if the callback returns false
							break;
						}
					}
					
					keepId = item.DuplicateIds.get(0);
					keep = getMemo(keepId);
					if(keep != null) {
						if(keep.moveToFirst() == true) { // MoveToFirst must return true in order to continue
							for(long deleteId : item.DuplicateIds) {
								if(deleteId == keepId) {
									// Don't process the item we're keeping
									continue;
								}
								
								delete = getMemo(deleteId);
								if(delete != null) {
									if(delete.moveToFirst() == true) { // MoveToFirst must return true in order to continue
										// Append to the list of items to delete
										if(mergeMemo(keepId, keep, delete) == true) {
											deleteList.add(deleteId);
										}
										
										itemsProcessed++;
									}
									delete.close();
								}
							}
						}
						keep.close();
					}
							
					// Commit the changes every 100 items and reopen the transaction
					if(itemsProcessed >= 100) {
						endTransaction();
						beginTransaction();
						
						System.gc();
						itemsProcessed = 0;
					}
					ii++;
				}
			}
			
			for(Long id : deleteList) {
				deleteMemo(id);
				itemsProcessed++;
					
				// Commit the changes every 100 items and reopen the transaction
				if(itemsProcessed >= 100) {
					endTransaction();
					beginTransaction();		
					itemsProcessed = 0;
				}
			}
			endTransaction();
		} catch (Exception e) {
			Log.e("ClSqlDatabase", "mergeDuplicateMemos()", e);
		}

		if(callback != null) {
			callback.onComplete();
		}
	}
	
	
	
	/**
	 * Same rules as mergeTask, using the positions in MEMOS_FIELDS_ALL.
	 */
	protected boolean mergeMemo(long keepId, Cursor keep, Cursor delete)
	{
		boolean changes = false;
		ContentValues cv = new ContentValues();
		
		int totalFields = CL_Tables.Memos.MEMOS_FIELDS_ALL.length;
		String keepField;
		String deleteField;
		
		// getMemo must return its columns in MEMOS_FIELDS_ALL order, since column ii is stored
		// under MEMOS_FIELDS_ALL[ii].
		for(int ii = 0; ii < totalFields; ii++) {
			// Ignore these fields
			if(	ii == 0 ||
					ii == 7 ||
					ii == 8) {
				continue;
			}
			
			// Merge list fields
			if(	ii == 4 ||
					ii == 10 ||
					ii == 11)
			{
				keepField 					= keep.getString(ii);
				deleteField 				= delete.getString(ii);
				String contactList	= CL_Tables.mergeList(keepField, deleteField, ";");
				cv.put(CL_Tables.Memos.MEMOS_FIELDS_ALL[ii], contactList);
			} else{
				// For all other field types, if the keep field is blank, we'll use the delete field
				keepField 	= keep.getString(ii);
				deleteField = delete.getString(ii);
				if(keepField == null || keepField.trim().length() == 0) {
					cv.put(CL_Tables.Memos.MEMOS_FIELDS_ALL[ii], deleteField);
				} else{
					cv.put(CL_Tables.Memos.MEMOS_FIELDS_ALL[ii], keepField);
				}
			}
		
		}
		
		// Update the modified time
		cv.put("modifiedHH", System.currentTimeMillis());
		
		int updated = updateMemo(keepId, cv);
		if(updated > 0) {
			changes = true;
		}
		return changes;
	}
	

	/*
	** findDuplicateExpenses
	**
	**	Search for duplicate expenses.
	**	It'll return a list of Duplicate expenses to be processed by the user.
	**	
	**	callback will be used to update the progress
	**
	*/
	protected ArrayList<DuplicateRecord> findDuplicateExpenses(DejaLink.GenericProgressCallback callback)
	{
		int ii = 0;
		ArrayList<DuplicateRecord> 	found = new ArrayList<DuplicateRecord>();

		String[] project = new String[] {
			"_id",
			"vendor",
			"amount",
			"note"
		};
	
		ArrayList<Long> 				currentList 	= new ArrayList<Long>();
		HashMap<Long, DuplicateRecord>	allFound 		= new HashMap<Long, DuplicateRecord>();
		
		Cursor c = getExpenses(project, null, null, null);
		if(c != null) {
			int count = c.getCount();
			long[] 	currentResults;
			long 		currentId;
		
			for(boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
				ii++;
				if(callback != null) {
					if(callback.onProgress(null, ii * 100 / count, 0, 0) == false) {
						// Stop if the callback returns false
						break;
					}
				}
				
				currentId = c.getLong(0);
				if(allFound.containsKey(currentId) == false) {
					// This item isn't already part of another DuplicateRecord
					
					currentList.clear();
					// Same grouping as findDuplicateTasks, matched on vendor, amount and note.
					currentResults = findDuplicateExpenses(c.getString(1), c.getLong(2), c.getString(3));
					if (currentResults != null && currentResults.length >= 2 ) {
						for(long newItemId : currentResults) {
							currentList.add(newItemId);
						}
					}
					
					if (currentList.size() > 0) {
						DuplicateRecord foundRecords = new DuplicateRecord();
						
						foundRecords.Type = 6;
						foundRecords.DuplicateIds = currentList;
						currentList = new ArrayList<Long>();
				
						found.add(foundRecords);
						
						for(long id : currentResults) {
							allFound.put(id, foundRecords);
						}
					}
				}
			}
		}
		
		if(found.size() == 0)	{ found = null; }
		
		if(callback != null) {
			callback.onComplete();
		}
		return found;
	}
	
	
	protected void mergeDuplicateExpenses(ArrayList<DuplicateRecord> items, DejaLink.GenericProgressCallback callback)
	{
		long 							keepId;
		Cursor 						keep, delete;
		ArrayList<Long>			deleteList = new ArrayList<Long>();
		
		int ii					= 0;
		int itemsProcessed 	= 0;
		int totalItems			= 0;
		if(items != null && items.size() > 0) {
			totalItems = items.size();
		}
		beginTransaction();
		
		// Merge all of the items
		if(items != null) {
			for(DuplicateRecord item : items) {
				if(callback != null) {
					if(callback.onProgress(null, ii * 100 / totalItems, 0, 0) == false) {
						// Stop if the callback returns false
						break;
					}
				}
				
				keepId = item.DuplicateIds.get(0);
				keep = getExpense(keepId);
				if(keep != null) {
					if(keep.moveToFirst() == true) { // MoveToFirst must return true in order to continue
						for(long deleteId : item.DuplicateIds) {
							if(deleteId == keepId) {
								// Don't process the item we're keeping
								continue;
							}
							
							delete = getExpense(deleteId);
							if(delete != null) {
								if(delete.moveToFirst() == true) { // MoveToFirst must return true in order to continue
									// Append to the list of items to delete
									if(mergeExpense(keepId, keep, delete) == true) {
										deleteList.add(deleteId);
									}
									
									itemsProcessed++;
								}
								delete.close();
							}
						}
					}
					keep.close();
				}
				
				// Commit the changes every 100 items and reopen the transaction
				if(itemsProcessed >= 100) {
					endTransaction();
					beginTransaction();
					
					System.gc();
					itemsProcessed = 0;
				}
				ii++;
			}
		}
		
		for(Long id : deleteList) {
			deleteExpense(id);
			itemsProcessed++;
			
			// Commit the changes every 100 items and reopen the transaction
			if(itemsProcessed >= 100) {
				endTransaction();
				beginTransaction();		
				itemsProcessed = 0;
			}
		}
		
		endTransaction();
		
		if(callback != null) {
			callback.onComplete();
		}
	}
	
	
	
	/**
	 * Same rules as mergeTask, using the positions in EXPENSE_FIELDS_ALL.
	 */
	protected boolean mergeExpense(long keepId, Cursor keep, Cursor delete)
	{
		boolean changes = false;
		ContentValues cv = new ContentValues();
		
		int totalFields = Expenses.EXPENSE_FIELDS_ALL.length;
		String keepField;
		String deleteField;
		
		// getExpense must return its columns in EXPENSE_FIELDS_ALL order, since column ii is
		// stored under EXPENSE_FIELDS_ALL[ii].
		for(int ii = 0; ii < totalFields; ii++) {
			// Ignore these fields
			if(	ii == 0 ||
				ii == 4 ||
				ii == 3) {
				continue;
			}

			// Merge list fields
			if(	ii == 2 ||
				ii == 14 ||
				ii == 15)
			{
				keepField 					= keep.getString(ii);
				deleteField 				= delete.getString(ii);
				String contactList	= CL_Tables.mergeList(keepField, deleteField, ";");
				cv.put(Expenses.EXPENSE_FIELDS_ALL[ii], contactList);
			} else{
				// For all other field types, if the keep field is blank, we'll use the delete field
				keepField 	= keep.getString(ii);
				deleteField = delete.getString(ii);
				if(keepField == null || keepField.trim().length() == 0) {
					cv.put(Expenses.EXPENSE_FIELDS_ALL[ii], deleteField);
				} else{
					cv.put(Expenses.EXPENSE_FIELDS_ALL[ii], keepField);
				}
			}
		
		}
		
		// Update the modified time
		cv.put("modifiedHH", System.currentTimeMillis());
		
		int updated = updateExpense(keepId, cv);
		if(updated > 0) {
			changes = true;
		}
		return changes;
	}
	
	/*
	** findDuplicateHistories
	**
	**	Search for duplicate histories.
	**	It'll return a list of Duplicate histories to be processed by the user.
	**	
	**	callback will be used to update the progress
	**
	*/
	protected ArrayList<DuplicateRecord> findDuplicateHistories(DejaLink.GenericProgressCallback callback)
	{
		int ii = 0;
		ArrayList<DuplicateRecord> 	found = new ArrayList<DuplicateRecord>();

		String[] project = new String[] {
			"_id",
			"subject",
			"timeStamp",
			"note"
		};
	
		ArrayList<Long> 				currentList 	= new ArrayList<Long>();
		HashMap<Long, DuplicateRecord>	allFound 		= new HashMap<Long, DuplicateRecord>();
		
		Cursor c = History.getHistory(project, null, null, null);
		if(c != null) {
			int count = c.getCount();
			long[] 	currentResults;
			long 		currentId;
		
			for(boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
				ii++;
				if(callback != null) {
					if(callback.onProgress(null, ii * 100 / count, 0, 0) == false) {
						// Stop if the callback returns false
						break;
					}
				}
				currentId = c.getLong(0);
				if(allFound.containsKey(currentId) == false) {
					// This item isn't already part of another DuplicateRecord
					
					currentList.clear();
					// Same grouping as findDuplicateTasks, matched on subject, timeStamp and note.
					currentResults = findDuplicateHistories(c.getString(1), c.getLong(2), c.getString(3));
					if (currentResults != null && currentResults.length >= 2 ) {
						for(long newItemId : currentResults) {
							currentList.add(newItemId);
						}
					}
					
					if (currentList.size() > 0) {
						DuplicateRecord foundRecords = new DuplicateRecord();
						
						foundRecords.Type = 7;
						foundRecords.DuplicateIds = currentList;
						currentList = new ArrayList<Long>();
				
						found.add(foundRecords);
						
						for(long id : currentResults) {
							allFound.put(id, foundRecords);
						}
					}
				}
			}
		}
		
		if(found.size() == 0)	{ found = null; }
		
		if(callback != null) {
			callback.onComplete();
		}
		return found;
	}
	
	
	/**
	 * Same flow as mergeDuplicateTasks, but rows are read, updated and deleted through History.
	 */
	protected void mergeDuplicateHistories(ArrayList<DuplicateRecord> items, DejaLink.GenericProgressCallback callback)
	{
		long 							keepId;
		Cursor 						keep, delete;
		ArrayList<Long>			deleteList = new ArrayList<Long>();
		
		int ii					= 0;
		int itemsProcessed 	= 0;
		int totalItems			= 0;
		if(items != null && items.size() > 0) {
			totalItems = items.size();
		}
		beginTransaction();
		
		// Merge all of the items
		if(items != null) {
			for(DuplicateRecord item : items) {
				if(callback != null) {
					if(callback.onProgress(null, ii * 100 / totalItems, 0, 0) == false) {
						// Stop if the callback returns false
						break;
					}
				}
				
				keepId = item.DuplicateIds.get(0);
				keep = History.getRecord(keepId);
				if(keep != null) {
					if(keep.moveToFirst() == true) { // MoveToFirst must return true in order to continue
						for(long deleteId : item.DuplicateIds) {
							if(deleteId == keepId) {
								// Don't process the item we're keeping
								continue;
							}
							
							delete = History.getRecord(deleteId);
							if(delete != null) {
								if(delete.moveToFirst() == true) { // MoveToFirst must return true in order to continue
									// Append to the list of items to delete
									if(mergeHistory(keepId, keep, delete) == true) {
										deleteList.add(deleteId);
									}
									
									itemsProcessed++;
								}
								delete.close();
							}
						}
					}
					keep.close();
				}
				
				// Commit the changes every 100 items and reopen the transaction
				if(itemsProcessed >= 100) {
					endTransaction();
					beginTransaction();
					
					System.gc();
					itemsProcessed = 0;
				}
				ii++;
			}
		}
		
		for(Long id : deleteList) {
			History.delete(id);
			itemsProcessed++;
			
			// Commit the changes every 100 items and reopen the transaction
			if(itemsProcessed >= 100) {
				endTransaction();
				beginTransaction();		
				itemsProcessed = 0;
			}
		}
		
		endTransaction();
		
		if(callback != null) {
			callback.onComplete();
		}
	}
	
	
	
	/**
	 * Same rules as mergeTask, using the positions in History.FIELDS_ALL.
	 */
	protected boolean mergeHistory(long keepId, Cursor keep, Cursor delete)
	{
		boolean changes = false;
		ContentValues cv = new ContentValues();
		
		int totalFields = History.FIELDS_ALL.length;
		String keepField;
		String deleteField;
		
		// History.getRecord must return its columns in History.FIELDS_ALL order, since column ii
		// is stored under FIELDS_ALL[ii].
		for(int ii = 0; ii < totalFields; ii++) {
			// Ignore these fields
			if(	ii == 0 ||
					ii == 5 ||
					ii == 4) {
				continue;
			}
			
			// Merge list fields
			if(	ii == 3 ||
					ii == 12 ||
					ii == 13)
			{
				keepField 					= keep.getString(ii);
				deleteField 				= delete.getString(ii);
				String contactList	= CL_Tables.mergeList(keepField, deleteField, ";");
				cv.put(History.FIELDS_ALL[ii], contactList);
			} else{
				// For all other field types, if the keep field is blank, we'll use the delete field
				keepField 	= keep.getString(ii);
				deleteField = delete.getString(ii);
				if(keepField == null || keepField.trim().length() == 0) {
					cv.put(History.FIELDS_ALL[ii], deleteField);
				} else{
					cv.put(History.FIELDS_ALL[ii], keepField);
				}
			}
		
		}
		
		// Update the modified time
		cv.put("modifiedHH", System.currentTimeMillis());
		
		int updated = History.update(keepId, cv);
		if(updated > 0) {
			changes = true;
		}
		return changes;
	}
	
	/*
	** findDuplicateCategories
	**
	**	Search for duplicate categories.
	**	It'll return a list of Duplicate categories to be processed by the user.
	**	
	**	callback will be used to update the progress
	**
	*/
	protected ArrayList<DuplicateRecord> findDuplicateCategories(DejaLink.GenericProgressCallback callback)
	{
		int ii = 0;
		ArrayList<DuplicateRecord> 	found = new ArrayList<DuplicateRecord>();

		String[] project = new String[] {
			"_id",
			"clxcategory",
		};
	
		ArrayList<Long> 				currentList 	= new ArrayList<Long>();
		HashMap<Long, DuplicateRecord>	allFound 		= new HashMap<Long, DuplicateRecord>();
		
		Cursor c = getCategoryCursor(0, project, null, null, null, false, false);
		if(c != null) {
			int count = c.getCount();
			long[] 	currentResults;
			long 		currentId;
		
			for(boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
				ii++;
				if(callback != null) {
					if(callback.onProgress(null, ii * 100 / count, 0, 0) == false) {
						// Stop if the callback returns false
						break;
					}
				}
				currentId = c.getLong(0);
				if(allFound.containsKey(currentId) == false) {
					// This item isn't already part of another DuplicateRecord
					
					currentList.clear();
					// Categories are grouped on the clxcategory value alone.
					currentResults = findDuplicateCategories(c.getString(1));
					if (currentResults != null && currentResults.length >= 2 ) {
						for(long newItemId : currentResults) {
							currentList.add(newItemId);
						}
					}
					
					if (currentList.size() > 0) {
						DuplicateRecord foundRecords = new DuplicateRecord();
						
						foundRecords.Type = 8;
						foundRecords.DuplicateIds = currentList;
						currentList = new ArrayList<Long>();
				
						found.add(foundRecords);
						
						for(long id : currentResults) {
							allFound.put(id, foundRecords);
						}
					}
				}
			}
		}
		
		if(found.size() == 0)	{ found = null; }
		
		if(callback != null) {
			callback.onComplete();
		}
		return found;
	}
	
	
	protected void mergeDuplicateCategories(ArrayList<DuplicateRecord> items, DejaLink.GenericProgressCallback callback)
	{
		long 							keepId;
		Cursor 						keep, delete;
		ArrayList<Long>			deleteList = new ArrayList<Long>();
		
		int ii					= 0;
		int itemsProcessed 	= 0;
		int totalItems			= 0;
		if(items != null && items.size() > 0) {
			totalItems = items.size();
		}
		beginTransaction();
		
		// Merge all of the items
		if(items != null) {
			for(DuplicateRecord item : items) {
				if(callback != null) {
					if(callback.onProgress(null, ii * 100 / totalItems, 0, 0) == false) {
						// Stop if the callback returns false
						break;
					}
				}
				
				keepId = item.DuplicateIds.get(0);
				keep = getCategory(keepId);
				if(keep != null) {
					if(keep.moveToFirst() == true) { // MoveToFirst must return true in order to continue
						for(long deleteId : item.DuplicateIds) {
							if(deleteId == keepId) {
								// Don't process the item we're keeping
								continue;
							}
							
							delete = getCategory(deleteId);
							if(delete != null) {
								if(delete.moveToFirst() == true) { // MoveToFirst must return true in order to continue
									// Append to the list of items to delete
									if(mergeCategory(keepId, keep, delete) == true) {
										deleteList.add(deleteId);
									}
									
									itemsProcessed++;
								}
								delete.close();
							}
						}
					}
					keep.close();
				}
				
				// Commit the changes every 100 items and reopen the transaction
				if(itemsProcessed >= 100) {
					endTransaction();
					beginTransaction();
					
					System.gc();
					itemsProcessed = 0;
				}
				ii++;
			}
		}
		
		for(Long id : deleteList) {
			deleteCategory(id);
			itemsProcessed++;
			
			// Commit the changes every 100 items and reopen the transaction
			if(itemsProcessed >= 100) {
				endTransaction();
				beginTransaction();		
				itemsProcessed = 0;
			}
		}
		
		endTransaction();
		
		if(callback != null) {
			callback.onComplete();
		}
	}
	
	
	
	protected boolean mergeCategory(long keepId, Cursor keep, Cursor delete)
	{
		boolean changes = false;
		ContentValues cv = new ContentValues();
		
		int totalFields = CL_Tables.Categories.CATEGORIES_FIELDS_ALL.length;
		String keepField;
		String deleteField;
		
		// Categories have no list fields, so every copied field follows the blank-value rule.
		for(int ii = 0; ii < totalFields; ii++) {
			// Ignore these fields
			if(	ii == 0 ||
					ii == 8 ||
					ii == 7) {
				continue;
			}
			
			// For all other field types, if the keep field is blank, we'll use the delete field
			keepField 	= keep.getString(ii);
			deleteField = delete.getString(ii);
			if(keepField == null || keepField.trim().length() == 0) {
				cv.put(CL_Tables.Categories.CATEGORIES_FIELDS_ALL[ii], deleteField);
			} else{
				cv.put(CL_Tables.Categories.CATEGORIES_FIELDS_ALL[ii], keepField);
			}		
		}
		
		// Update the modified time
		cv.put("modifiedHH", System.currentTimeMillis());
		
		// updateCategory returns a long here; any positive count counts as a change.
		long updated = updateCategory(keepId, cv);
		if(updated > 0) {
			changes = true;
		}
		return changes;
	}
	

	/*
	** updateContactHasHistory()
	**
	**	Update the hasHistory flag for a list of contacts
	*/
	public void updateContactHasHistory(
			String idList)
	{
		// idList holds ";" separated contact ids. A null array leaves every contact untouched.
		String[] ids = CL_Tables.listToArray(idList, ";");
		
		// One ContentValues is reused; it only ever holds hasHistory, which is overwritten for
		// each id.
		ContentValues cv = new ContentValues();
		if(ids != null) {
			for(String strId : ids) {
				// A non-numeric entry throws NumberFormatException and stops the remaining ids.
				long id = Long.parseLong(strId);
				
				// hasHistory becomes 1 when the contact has history and 2 when it has none.
				if(Record.hasHistory(mContext, id)) {
					cv.put("hasHistory", 1);
				}
				else{
					cv.put("hasHistory", 2);
				}
				
				updateContact(id, cv);
			}
		}
	}
	
	/*
	** updateAllContactsHasHistory()
	**
	**	Update the hasHistory flag for all contacts
	*/
	public int updateAllContactsHasHistory(boolean on)
	{
		// Same as the two-argument form with 0 as its second argument.
		return updateAllContactsHasHistory(on, 0);
	}
}
