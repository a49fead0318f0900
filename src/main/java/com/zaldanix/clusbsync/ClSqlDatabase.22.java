package com.zaldanix.clusbsync;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ClSqlDatabase {
    public SQLiteDatabaseHelper mySqlDatabaseHelper = null;

    /**
     * Returns the _id of every undeleted memo that matches, or null when none match or the query
     * throws. sContact is compared with the note column, sName with subject and sNote with
     * newnote.
     */
    public long[] findDuplicateMemos(String sContact, String sName, String sNote) 
    {
        long[]             lKeys = null;
        long               lID = 0;
        ArrayList<Long>    listDuplicates = new ArrayList<Long>();
        ArrayList<String>  listParams = new ArrayList<String>();
        ArrayList<String>  listSelection = new ArrayList<String>();
        String             sSelection = "";
        String[]           sProjection = { "_id", "id" };

        try
        {
            // A given value must equal note, or else subject and newnote must both match (LIKE)
            // the given values. With sContact "x", sName "y" and sNote empty the clause becomes
            // "(note=? OR (subject LIKE ?)) AND clxdeleted=?" with parameters x, y, "0".
            if (sContact != null && sContact.length() > 0) // Require same note
            {
                sSelection = "(note=?";
                listParams.add(sContact);
                
                // Otherwise also accept a record whose subject and new note match
                if ( (sName != null && sName.length() > 0) || (sNote != null && sNote.length() > 0) )
                {
                    sSelection = "(note=? OR (";
                    if (sName != null && sName.length() > 0)
                    {
                        sSelection += "subject LIKE ?";
                        listParams.add(sName);
                    }
                    if (sNote != null && sNote.length() > 0)
                    {
                        // Adds AND only when a subject clause is already there, so "( )" never
                        // holds a dangling operator.
                        if (sName != null && sName.length() > 0)
                            sSelection += " AND ";    
                        sSelection += "newnote LIKE ?";
                        listParams.add(sNote);
                    }
                    sSelection += ")";
                }
                sSelection += ")";
                listSelection.add(sSelection);
            }
            else // If the note is blank then match records without a note
            {
                // This branch takes no parameter, so the clxdeleted "0" is the only bound value.
                listSelection.add("(length(note)<=0 OR note ISNULL)");
            }
        
            // The deleted filter is always added, so the size check below always passes and the
            // query always runs.
            listSelection.add("clxdeleted=?");
            listParams.add("0");
            
            // Create a where clause using the members of the listSelection vector
            sSelection = "";
            for (int i=0; i<listSelection.size(); i++)
            {
                if (i > 0)
                    sSelection += " AND ";
            
                sSelection += listSelection.get(i);
            }

            // execute the query
            if (listSelection.size() > 0)
            {
                Cursor cursor = getMemos(sProjection, sSelection, listParams.toArray(new String[listParams.size()]), null);
                if (cursor != null)
                {
                    for (boolean bMoreRecords = cursor.moveToFirst(); bMoreRecords; bMoreRecords = cursor.moveToNext())
                    {
                        lID = cursor.getLong(0);
                        listDuplicates.add(lID);
                    }
                    cursor.close();
                }
            
                // Copy the matching ids into the returned array
                if (listDuplicates.size() > 0)
                {
                    lKeys = new long[listDuplicates.size()];
                
                    for (int i=0; i<listDuplicates.size(); i++)
                    {
                        lKeys[i] = listDuplicates.get(i);
                    }
                }
            }

            // The "ignored" count in this message is always 0.
            Log.d("ClSqlDatabase", "findDuplicateMemos(" + sName + ", " + (sContact != null ? sContact.length() : 0) + ") found " + listDuplicates.size() + " matches (" + (0) + " ignored since already in sync)");
        }
        catch (Exception e)
        {
            Log.e("ClSqlDatabase","findDuplicateMemos()",e);
        }
        
        return lKeys;
    }
    
    public long[] findDuplicateExpenses(ContentValues cvalues)
    {
        String sVendor = null;
        long lAmount = 0;
        String sNote = null;
        
        if (cvalues.containsKey("vendor"))
            sVendor = cvalues.getAsString("vendor");

        // getAsLong returns a boxed Long, so the key must hold a value that converts to a number;
        // a null there fails on unboxing and is not caught.
        if (cvalues.containsKey("amount"))
            lAmount = cvalues.getAsLong("amount");

        if (cvalues.containsKey("note"))
            sNote = cvalues.getAsString("note");
        
        // Fields missing from cvalues are passed as null or 0, and the overload treats those as
        // "don't filter on this field".
        return findDuplicateExpenses(sVendor, lAmount, sNote);
    }
    
    /**
     * Returns the _id of every expense whose given fields all match, or null when nothing matches
     * or the lookup throws. An amount of 0 counts as absent, so an expense of zero cannot be
     * matched on amount.
     */
    public long[] findDuplicateExpenses(String sVendor, long lAmount, String sNote) 
    {
        long[]             lKeys = null;
        long               lID = 0;
        ArrayList<Long>    listDuplicates = new ArrayList<Long>();
        ArrayList<String>  listParams = new ArrayList<String>();
        ArrayList<String>  listSelection = new ArrayList<String>();
        String             sSelection = "";
        String[]           sProjection = { "_id", "id" };

        try
        {
            // The extra "0" is added before any other parameter but no clause is added for it, so
            // it takes the first placeholder, whichever clause comes first.
            if ( (sVendor == null || sVendor.length() == 0) && lAmount == 0)
            {
                listParams.add("0");
            }
            
            if (sVendor != null && sVendor.length() > 0) 
            {
                // LIKE with no wildcards works as an equality test that ignores ASCII case in
                // SQLite, but any % or _ inside the vendor text acts as a wildcard.
                listSelection.add("vendor LIKE ?");
                listParams.add(sVendor);
            }
            
            if (lAmount != 0) 
            {
                listSelection.add("amount=?");
                listParams.add(Long.toString(lAmount));
            }
        
            if (sNote != null && sNote.length() > 0)
            {
                listSelection.add("note LIKE ?");
                listParams.add(sNote);
            }
        
            // Create a where clause using the members of the listSelection vector
            sSelection = "";
            for (int i=0; i<listSelection.size(); i++)
            {
                if (i > 0)
                    sSelection += " AND ";
            
                sSelection += listSelection.get(i);
            }
            
            // execute the query
            if (listSelection.size() > 0)
            {
                Cursor cursor = getExpenses(sProjection, sSelection, listParams.toArray(new String[listParams.size()]), null);
                if (cursor != null)
                {
                    for (boolean bMoreRecords = cursor.moveToFirst(); bMoreRecords; bMoreRecords = cursor.moveToNext())
                    {
                        lID = cursor.getLong(0);
                        listDuplicates.add(lID);
                    }
                    cursor.close();
                }
            
                // Copy the matching ids into the returned array
                if (listDuplicates.size() > 0)
                {
                    lKeys = new long[listDuplicates.size()];
                
                    for (int i=0; i<listDuplicates.size(); i++)
                    {
                        lKeys[i] = listDuplicates.get(i);
                    }
                }
            }

            Log.d("ClSqlDatabase", "findDuplicateExpenses(" + sVendor + ", " + lAmount + ") found " + listDuplicates.size() + " matches (" + (0) + " ignored since already in sync)");
        }
        catch (Exception e)
        {
            Log.e("ClSqlDatabase","findDuplicateExpenses()",e);
        }
        
        return lKeys;
    }

    /**
     * Fields missing from cvalues are passed as null or 0 and are then left out of the query.
     */
    public long[] findDuplicateHistories(ContentValues cvalues)
    {
        String sSubject = null;
        long lTimeStamp = 0;
        String sNote = null;
        
        if (cvalues.containsKey("subject"))
            sSubject = cvalues.getAsString("subject");

        // A timeStamp key holding null or a non-numeric value fails on unboxing here and is not
        // caught.
        if (cvalues.containsKey("timeStamp"))
            lTimeStamp = cvalues.getAsLong("timeStamp");

        if (cvalues.containsKey("note"))
            sNote = cvalues.getAsString("note");
        
        return findDuplicateHistories(sSubject, lTimeStamp, sNote);
    }
    
    /**
     * Returns matching history _ids, or null. A timeStamp of 0 counts as "not given", so only
     * non-zero timestamps are compared exactly.
     */
    public long[] findDuplicateHistories(String sSubject, long lTimeStamp, String sNote) 
    {
        long[]             lKeys = null;
        long               lID = 0;
        ArrayList<Long>    listDuplicates = new ArrayList<Long>();
        ArrayList<String>  listParams = new ArrayList<String>();
        ArrayList<String>  listSelection = new ArrayList<String>();
        String             sSelection = "";
        String[]           sProjection = { "_id" };

        try
        {
            // As with expenses, this "0" has no clause of its own and binds to the first
            // placeholder that follows.
            if ( (sSubject == null || sSubject.length() == 0) && lTimeStamp == 0)
            {
                listParams.add("0");
            }

            if (sSubject != null && sSubject.length() > 0)
            {
                listSelection.add("subject LIKE ?");
                listParams.add(sSubject);
            }
            
            if (lTimeStamp != 0) 
            {
                listSelection.add("timeStamp=?");
                listParams.add(Long.toString(lTimeStamp));
            }

            if (sNote != null && sNote.length() > 0)
            {
                listSelection.add("note LIKE ?");
                listParams.add(sNote);
            }
        
            // Create a where clause using the members of the listSelection vector
            sSelection = "";
            for (int i=0; i<listSelection.size(); i++)
            {
                if (i > 0)
                    sSelection += " AND ";
            
                sSelection += listSelection.get(i);
            }
            
            // execute the query
            if (listSelection.size() > 0)
            {
                Cursor cursor = History.getHistory(sProjection, sSelection, listParams.toArray(new String[listParams.size()]), null);
                if (cursor != null)
                {
                    for (boolean bMoreRecords = cursor.moveToFirst(); bMoreRecords; bMoreRecords = cursor.moveToNext())
                    {
                        lID = cursor.getLong(0);
                        listDuplicates.add(lID);
                    }
                    cursor.close();
                }
            
                // Copy the matching ids into the returned array
                if (listDuplicates.size() > 0)
                {
                    lKeys = new long[listDuplicates.size()];
                
                    for (int i=0; i<listDuplicates.size(); i++)
                    {
                        lKeys[i] = listDuplicates.get(i);
                    }
                }
            }

            Log.d("ClSqlDatabase", "findDuplicateHistories(" + sSubject + ", " + lTimeStamp + ") found " + listDuplicates.size() + " matches (" + (0) + " ignored since already in sync)");
        }
        catch (Exception e)
        {
            Log.e("ClSqlDatabase","findDuplicateHistories()",e);
        }
        
        return lKeys;
    }

    public long[] findDuplicateCategories(ContentValues cvalues)
    {
        String sCategory = null;
        
        if (cvalues.containsKey("clxcategory"))
            sCategory = cvalues.getAsString("clxcategory");
        
        return findDuplicateCategories(sCategory);
    }
    
    /**
     * Unlike the other duplicate finders this has no try/catch, so a database exception reaches
     * the caller. A null or empty category matches every undeleted category.
     */
    public long[] findDuplicateCategories(String sCategory) 
    {
        long[]             lKeys = null;
        long               lID = 0;
        ArrayList<Long>    listDuplicates = new ArrayList<Long>();
        ArrayList<String>  listParams = new ArrayList<String>();
        ArrayList<String>  listSelection = new ArrayList<String>();
        String             sSelection = "";
        String[]           sProjection = { "_id" };

        if (sCategory != null && sCategory.length() > 0)
        {
            listSelection.add("clxcategory LIKE ?");
            listParams.add(sCategory);
        }
    
        listSelection.add("clxdeleted=?");
        listParams.add("0");
        
        // Create a where clause using the members of the listSelection vector
        sSelection = "";
        for (int i=0; i<listSelection.size(); i++)
        {
            if (i > 0)
                sSelection += " AND ";
        
            sSelection += listSelection.get(i);
        }

        // execute the query
        if (listSelection.size() > 0)
        {
            // The leading 0 and the two false flags are passed through to getCategoryCursor
            // unchanged.
            Cursor cursor = getCategoryCursor(0, sProjection, sSelection, listParams.toArray(new String[listParams.size()]), null, false, false);
            if (cursor != null)
            {
                for (boolean bMoreRecords = cursor.moveToFirst(); bMoreRecords; bMoreRecords = cursor.moveToNext())
                {
                    lID = cursor.getLong(0);
                    listDuplicates.add(lID);
                }
                cursor.close();
            }
        
            // Copy the matching ids into the returned array
            if (listDuplicates.size() > 0)
            {
                lKeys = new long[listDuplicates.size()];
            
                for (int i=0; i<listDuplicates.size(); i++)
                {
                    lKeys[i] = listDuplicates.get(i);
                }
            }
        }

        Log.d("ClSqlDatabase", "findDuplicateCategories(" + sCategory + ") found " + listDuplicates.size() + " matches (" + (0) + " ignored since already in sync)");
        
        return lKeys;
    }

    /**
     * Each input is a list joined by sSeperator, and position n in every list describes the same
     * contact. A "-" entry means "no value here". Returns null when all three are empty or no
     * entry could be added.
     */
    public LinkingInfo findLinkingInfo(String sContact, String sName, String sNote, String sSeperator) 
    {
        LinkingInfo linkInfo = null;
        Cursor      c = null;
        
        if ( (sContact == null || sContact.length() == 0) && 
             (sName == null || sName.length() == 0) && 
             (sNote == null || sNote.length() == 0) )
        {
            return null;
        }
        
        try
        {
            Log.d("ClSqlDatabase", "findLinkingInfo(" + sContact + ", " + sName + ", " + sNote + ")");

            if (sContact != null && sContact.length() == 0)
                sContact = null;
            
            if (sName != null && sName.length() == 0)
                sName = null;

            if (sNote != null && sNote.length() == 0)
                sNote = null;
            
            if (sContact != null || sName != null || sNote != null)
            {
                String[] contactNames = null;
                String[] contactIds = null;
                String[] contactEmails = null;
                
                int nContactsCount = 0;

                // split treats sSeperator as a regular expression, so characters such as "|" or
                // "." need escaping. Trailing empty entries are dropped, so ";" alone yields an
                // empty array.
                if (sContact != null)
                    contactNames = sContact.split(sSeperator);
                
                if (sName != null)
                    contactIds = sName.split(sSeperator);
                
                if (sNote != null)
                    contactEmails = sNote.split(sSeperator);
                                
                // The number of entries to process is the longest of the three lists
                if (contactNames != null)
                    nContactsCount = contactNames.length;
                
                if (contactIds != null)
                {
                    if (nContactsCount <= 0)
                        nContactsCount = contactIds.length;
                    else if (contactIds.length > nContactsCount)
                        nContactsCount = contactIds.length;
                }

                if (contactEmails != null)
                {
                    if (nContactsCount <= 0)
                    {
                        nContactsCount = contactEmails.length;
                    }
                    else if (contactEmails.length > nContactsCount)
                    {
                        nContactsCount = contactEmails.length;
                    }
                }
                
                // If there is data to process then create a new linkInfo object
                if (nContactsCount > 0)
                    linkInfo = new LinkingInfo();
    
                // This keeps the last matched ID only so it can be logged. It is not reset when a
                // later entry fails to match.
                long lInternalContactID=0; // ID of the last matched contact
                String sContactWords = null;
                String sNameWords = null;
                String sNoteWords = null;
    
                for (int nContact=0; nContact<nContactsCount; nContact++)
                {
                    sContactWords = null;
                    sNameWords = null;
                    sNoteWords = null;

                    // Shorter lists give null for the missing positions. With sContact "Ann;Bob",
                    // sName "-;5" and ";" as separator, entry 0 is (Ann, null) and entry 1 is
                    // (Bob, "5").
                    if (contactNames != null && nContact < contactNames.length)
                        sContactWords = contactNames[nContact];
                    
                    if (contactIds != null && nContact < contactIds.length)
                        sNameWords = contactIds[nContact];

                    if (contactEmails != null && nContact < contactEmails.length)
                        sNoteWords = contactEmails[nContact];

                    if (sContactWords != null && sContactWords.equals("-"))
                        sContactWords = null;
                    if (sNameWords != null && sNameWords.equals("-"))
                        sNameWords = null;
                    if (sNoteWords != null && sNoteWords.equals("-"))
                        sNoteWords = null;
                    
                    // Strip out leading and trailing spaces                    
                    if (sContactWords != null)
                        sContactWords = sContactWords.trim();
                    if (sNameWords != null)
                        sNameWords = sNameWords.trim();
                    if (sNoteWords != null)
                        sNoteWords = sNoteWords.trim();

                    long[] matchingContacts = findContact(sContactWords, sNameWords, sNoteWords);
                    if (matchingContacts != null && matchingContacts.length > 0)
                    {
                        // Use the first matching contact
                        long lNewInternalID = matchingContacts[0]; 
                        
                        lInternalContactID = lNewInternalID;
                        c = getContact(lInternalContactID);
                        if (c != null)
                        {
                            // Both strings start as ";" and every entry appends exactly one
                            // ";"-terminated item to each, which keeps names and ids in step:
                            // ";Ann;Bob;" goes with ";12;;" when Bob has no id.
                            if (linkInfo.m_sMultipleContactIds == null)
                            {
                                linkInfo.m_sMultipleContactIds = ";";
                                linkInfo.m_sMultipleContactNames = ";";
                            }
                            
                            if (c.moveToFirst())
                            {
                                // The indexes are fixed positions in the cursor returned by
                                // getContact. Changing that projection shifts them. When the first
                                // is empty the second is used, and then "".
                                String sContactName = c.getString(102);
                                String sCategory = c.getString(77);
                                
                                if (sContactName == null || sContactName.length() == 0)
                                    sContactName = sCategory;
                                
                                if (sContactName == null)
                                    sContactName = "";
                                
                                linkInfo.m_sMultipleContactNames += sContactName + ";";
                                linkInfo.m_sMultipleContactIds += Long.toString(lInternalContactID) + ";";

                                Log.d("ClSqlDatabase", "findLinkingInfo() matching [" + sContactWords + "], [" + sNameWords + "], [" + sNoteWords + "] to " + lInternalContactID + " [" + sContactName + "] [Matches " + matchingContacts.length + "]");
                            }
                            else
                            {
                                // The contact row could not be read, so the typed name is kept
                                // with a blank id. This can append "null" when no name was given.
                                linkInfo.m_sMultipleContactNames += sContactWords + ";";
                                linkInfo.m_sMultipleContactIds += ";"; // Add a blank for this one
                                
                                Log.d("ClSqlDatabase", "findLinkingInfo() failed to match [" + sContactWords + "], [" + sNameWords + "], [" + sNoteWords + "], adding without id");
                            }
                            
                            c.close();
                        }
                        else
                        {
                            // If we failed to identify this contact then just use the name
                            if (sContactWords != null && sContactWords.length() > 0)
                            {
                                if (linkInfo.m_sMultipleContactIds == null)
                                {
                                    linkInfo.m_sMultipleContactIds = ";";
                                    linkInfo.m_sMultipleContactNames = ";";
                                }

                                linkInfo.m_sMultipleContactNames += sContactWords + ";";
                                linkInfo.m_sMultipleContactIds += ";"; // Add a blank for this one
                                
                                Log.d("ClSqlDatabase", "findLinkingInfo() failed to lookup match [" + sContactWords + "], [" + sNameWords + "], [" + sNoteWords + "], ID=" + lInternalContactID + ", adding without id");
                            }
                            else
                            {
                                Log.d("ClSqlDatabase", "findLinkingInfo() failed to lookup match [" + sContactWords + "], [" + sNameWords + "], [" + sNoteWords + "], ID=" + lInternalContactID + ", cannot add since no name and no id");
                            }
                        }
                    }
                    else
                    {
                        // If no match but we do have a name then just write the name
                        if (sContactWords != null && sContactWords.length() > 0)
                        {
                            if (linkInfo.m_sMultipleContactIds == null)
                            {
                                linkInfo.m_sMultipleContactIds = ";";
                                linkInfo.m_sMultipleContactNames = ";";
                            }

                            linkInfo.m_sMultipleContactNames += sContactWords + ";";
                            linkInfo.m_sMultipleContactIds += ";"; // Add a blank for this one
                            
                            Log.d("ClSqlDatabase", "findLinkingInfo() no match, using name only [" + sContactWords + "], [" + sNameWords + "], [" + sNoteWords + "]");
                        }
                        else
                        {
                            Log.d("ClSqlDatabase", "findLinkingInfo() no match [" + sContactWords + "], [" + sNameWords + "], [" + sNoteWords + "], ID=" + lInternalContactID + ", cannot add since no name and no id");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("ClSqlDatabase","findLinkingInfo()",e);
        }
        
        // If we did not add any names then there is not a result
        if (linkInfo != null && linkInfo.m_sMultipleContactNames == null && linkInfo.m_sMultipleContactIds == null)
            linkInfo = null;
        
        return linkInfo;
    }

    /**
     * Deletes files in the pictures folder whose names start with "picture_" and are not
     * referenced by any contact. Other files and subfolders are left alone.
     */
    public void removeUnusedPictures()
    {
        int nDeleted=0;
        HashMap<String,Boolean> mapPictures = new HashMap<String,Boolean>();
        
        try 
        {
            // First loop through and see which pictures are in use
            String[]  projection={"pictureFile", "pictureFileSquare"};
            Cursor cursor=mySqlDatabaseHelper.query("contacts", 
                projection, "length(pictureFile)>0 OR length(pictureFileSquare)>0", null, null, null, null);
            String s1,s2;
            
            // If the query returns null the map stays empty, and every "picture_" file is then
            // treated as unused.
            if (cursor != null)
            {
                for (boolean bMoreRecords = cursor.moveToFirst();bMoreRecords;bMoreRecords = cursor.moveToNext())
                {
                    s1 = cursor.getString(0);
                    s2 = cursor.getString(1);
                    
                    // Stored paths are lowercased so that the check below ignores case.
                    if (s1 != null)
                        s1 = s1.toLowerCase();
                    
                    if (s2 != null)
                        s2 = s2.toLowerCase();
                    
                    if (s1 != null && s1.length() > 0)
                        mapPictures.put(s1, true);
    
                    if (s2 != null && s2.length() > 0)
                        mapPictures.put(s2, true);
                }
                cursor.close();
            }
            
            // Now find all files in the ContactPictures folder and if they are not found delete them
            String sPictureFolder = App.getStorageLocationPictures();
            File fileFolder = new File(sPictureFolder);
            if (fileFolder.exists() && fileFolder.isDirectory())
            {
                File[] listOfFiles = fileFolder.listFiles();
                
                if (listOfFiles != null)
                {
                    for (File file : listOfFiles)
                    {
                        if (file.isFile())
                        {
                            if (mapPictures.containsKey(("ContactPictures/" + file.getName()).toLowerCase()) == false)
                            {
                                if (file.getName().toLowerCase().startsWith("picture_"))
                                {
                                    // The result of delete is not checked, so nDeleted counts
                                    // files for which deletion was tried.
                                    file.delete();
                                    nDeleted++;
                                }
                            }
                        }
                    }
                }
            }

            Log.d("ClSqlDatabase", "removeUnusedPictures() deleted " + nDeleted + " pictures");
        }
        catch (Exception e)
        {
            Log.e("ClSqlDatabase", "removeUnusedPictures()", e);
        }
    }
    
    /**
     * Parameters are bound in order: recordType, then modifiedHH only when lStartTime > 0. A start
     * time of 0 or less returns every deleted record of that type. The wirelessID filter binds
     * nothing.
     */
    public Cursor getDeleted(int lType, long lStartTime, boolean bOnlyWithWirelessID)
    {
        String sWhereClause;
        ArrayList<String> listParams = new ArrayList<String>();
        
        listParams.add(Integer.toString(lType));

        if (lStartTime > 0)
        {
            listParams.add(Long.toString(lStartTime));
            sWhereClause = "recordType=? AND modifiedHH>=?";
        }
        else
        {
            sWhereClause = "recordType=?";
        }

        if (bOnlyWithWirelessID)
            sWhereClause += " AND length(wirelessID)>0";

        String[] whereArgs = listParams.toArray(new String[listParams.size()]);

        return mySqlDatabaseHelper.query("deleted", CL_Tables.Deleted.DELETED_FIELDS_ALL, sWhereClause, whereArgs, null, null, null);
    }

    /**
     * Uses the same filter as getDeleted. The count is narrowed to int, and 0 is returned when the
     * cursor is null or empty.
     */
    public int getDeletedCount(int lType, long lStartTime, boolean bOnlyWithWirelessID)
    {
        int nReturn=0;
        String sWhereClause;
        ArrayList<String> listParams = new ArrayList<String>();

        listParams.add(Integer.toString(lType));

        if (lStartTime > 0)
        {
            listParams.add(Long.toString(lStartTime));
            sWhereClause = "recordType=? AND modifiedHH>=?";
        }
        else
        {
            sWhereClause = "recordType=?";
        }

        if (bOnlyWithWirelessID)
            sWhereClause += " AND length(wirelessID)>0";

        String[] whereArgs = listParams.toArray(new String[listParams.size()]);

        Cursor cursor=mySqlDatabaseHelper.query("deleted", new String[] {"COUNT(autoid)"}, sWhereClause, whereArgs, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
                nReturn=(int) cursor.getLong(0);
            cursor.close();
        }
        return nReturn;
    }
    
    /**
     * There is no time filter here, so every deleted entry of this type (optionally only those
     * with a wirelessID) is removed, including entries newer than the last getDeleted call.
     */
    public void clearDeleted(int lType, boolean bOnlyWithWirelessID)
    {
        ArrayList<String> listParams = new ArrayList<String>();
        listParams.add(Integer.toString(lType));

        String sWhereClause = bOnlyWithWirelessID ? "recordType=? AND length(wirelessID)>0" : "recordType=?";
        String[] whereArgs = listParams.toArray(new String[listParams.size()]);

        mySqlDatabaseHelper.delete("deleted", sWhereClause, whereArgs);
    }

    /**
     * Returns 0 for no filtering, 1 to hide and 2 to mask private records. Each preference counts
     * only when it is exactly 1, and hiding takes priority over masking.
     */
    protected int getSearchSelection()
    {
        int nSelection=0;
        
        boolean bMaskPrivate = (App.getPrefLong("maskPrivate", 0L) == 1);
        boolean bHidePrivate = (App.getPrefLong("hidePrivate", 0L) == 1);
    
        // 1 = hide private records, 2 = mask private records
        if (bHidePrivate == true)
            nSelection = 1;
        else if (bMaskPrivate == true)
            nSelection = 2;
        
        // No filtering once the privacy password has been entered
        if (DejaLink.isPrivacyPasswordValid(false))
            nSelection = 0;
        
        return nSelection;
    }

    /**
     * Passes null as the third argument of the five-argument overload.
     */
    public Cursor searchDatabase(String sSearch, Context context, String sAdditionalWhere, String[] sSelectionArgs)
    {
        return searchDatabase(sSearch, context, null, sAdditionalWhere, sSelectionArgs);
    }
}
