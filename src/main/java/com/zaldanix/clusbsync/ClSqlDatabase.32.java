package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.HashMap;

public class ClSqlDatabase
{
   private Context mContext = null;

   /** Merge duplicates. Used to pass around a group of duplicate record ids */
   public static class DuplicateRecord
   {
      /**
       * The shown code sets 2 for event groups.
       */
      public int               Type             = 0;
      /**
       * The first id is the record the rest are merged into.
       */
      public ArrayList<Long>   DuplicateIds     = null;
   }


   /* ================== MERGE TABLES ====================== */
   
   protected void mergeDuplicateContacts(ArrayList<DuplicateRecord> allPossibleDuplicateRecords, DejaLink.GenericProgressCallback genericProgressCallback)
   {
      int i=0;
      int nSize = 0;
      int nChanges = 0;
      ArrayList<Long> allDuplicatesToDelete = new ArrayList<Long>();
      ArrayList<Long> allAndroidRecordsToDelete = new ArrayList<Long>();
      Cursor recordDuplicateCursor = null;
      Cursor recordOriginalCursor = null;
      long lOldContactId = 0;
      ContactsSyncInterface contactsSync = null;

      // Android contact sync is on unless the preference is set to something other than 1.
      if (App.getPrefLong("syncAndroidContactsToPC", 1) == 1L)
         contactsSync = ContactsSync.newInstance(mContext, null);

      beginTransaction();

      if (allPossibleDuplicateRecords != null)
         nSize = allPossibleDuplicateRecords.size();
      for (i=0;i<nSize;i++)
      {
         // The callback returning false stops further groups. Merges already done are still
         // deleted and committed. Inside the loop nSize is at least 1, so with i=5 and nSize=20
         // the progress is 25.
         if (genericProgressCallback == null || genericProgressCallback.onProgress(null, (i*100)/nSize, 0, 0) == true)
         {
            DuplicateRecord currentDuplicates = allPossibleDuplicateRecords.get(i);
            // Load the first ID in the list and make this the one we will merge into
            lOldContactId = currentDuplicates.DuplicateIds.get(0);
            recordOriginalCursor = getContact(lOldContactId);
             if (recordOriginalCursor != null)
             {
                if (recordOriginalCursor.moveToFirst() == true)
                {
                   for (Long id : currentDuplicates.DuplicateIds)
                   {
                      // The Long is unboxed here, so this compares values. Every occurrence of the
                      // surviving id in the list is skipped.
                      if (id != lOldContactId)
                      {
                         recordDuplicateCursor = getContact(id);
                         if (recordDuplicateCursor != null)
                         {
                            if (recordDuplicateCursor.moveToFirst() == true)
                            {
                               if (mergeContact(lOldContactId, recordOriginalCursor, recordDuplicateCursor) > 0)
                               {
                                  allDuplicatesToDelete.add(id);

                                  // If both records are linked to android records of the same account (or of our own or google accounts)
                                  // we sync the merged record to android now and delete the duplicate android record at the end
                                  if (contactsSync != null)
                                  {
                                     String sSourceId = recordOriginalCursor.getString(14);
                                     String sDuplicateSourceId = recordDuplicateCursor.getString(14);
                                     if (sSourceId != null && sSourceId.length() > 0 && sDuplicateSourceId != null && sDuplicateSourceId.length() > 0)
                                     {
                                        String sSourceAccountName = null;
                                        String sSourceAccountType = null;
                                        String sDestinationAccountName = null;
                                        String sDesintationAccountType = null;
                                        
                                        sSourceAccountName = recordOriginalCursor.getString(132);
                                        sDestinationAccountName = recordDuplicateCursor.getString(132);
                                        sSourceAccountType = recordOriginalCursor.getString(133);
                                        sDesintationAccountType = recordDuplicateCursor.getString(133);
                                        
                                        // Operator precedence groups this as (same account type
                                        // and same account name) or (both types are this app's
                                        // account type or "com.google"). The second case needs no
                                        // name match, so two records in different accounts of
                                        // those types still qualify.
                                        if (sSourceAccountName != null && sSourceAccountType != null && sDestinationAccountName != null && sDesintationAccountType != null && 
                                           ((sSourceAccountType.equals(sDesintationAccountType) && sSourceAccountName.equals(sDestinationAccountName)) || 
                                             (sSourceAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) || sSourceAccountType.equalsIgnoreCase("com.google") ) && 
                                             (sDesintationAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) || sDesintationAccountType.equalsIgnoreCase("com.google") ) ))
                                        {
                                           // Column 14 holds the Android record id and must parse
                                           // as a long. Otherwise parseLong throws
                                           // NumberFormatException.
                                           contactsSync.syncRecordToAndroidDB(lOldContactId, Long.parseLong(sSourceId));
                                           allAndroidRecordsToDelete.add(Long.parseLong(sDuplicateSourceId));
                                        }
                                     }
                                  }
                                  
                               }
                               
                               // This counts every duplicate that could be read, whether or not
                               // mergeContact reported a change.
                               nChanges++;
                            }
                            recordDuplicateCursor.close();
                            recordDuplicateCursor = null;
                         }
                      }
                   } // foreach loop of all the records except one we replace/merge into
                } // we could get the source record
               
                recordOriginalCursor.close();
                recordOriginalCursor = null;
             }
             
            // The transaction is committed and reopened every 100 counted changes. The check runs
            // only after a whole group, so one group can push the count past 100.
            if (nChanges >= 100)
            {
               nChanges = 0;
               endTransaction();
               beginTransaction();
               System.gc();
            }
         }
         else
         {
            break;
         }
      } // foreach duplicate record list
      
      // Deletes run only after every group is merged, so each getContact above still finds its
      // row.
      for (Long id : allDuplicatesToDelete)
      {
         deleteContact(id);
         nChanges++;
         if (nChanges >= 100)
         {
            endTransaction();
            beginTransaction();
            nChanges = 0;
         }
      }
      
      // The list is only filled when contactsSync is non-null, so this loop only runs then.
      for (Long id : allAndroidRecordsToDelete)
         contactsSync.deleteRecord(id);
      
      // Android deletions are queued first and then committed in one call.
      if (contactsSync != null)
         contactsSync.commitAndroidChanges();
      
      endTransaction();

      if (genericProgressCallback != null)
         genericProgressCallback.onComplete();
   } // mergeDuplicateContacts()
  
   /**
    * The cursor named recordSourceCursor holds lDesitationContactId's record, and
    * recordDestinationCursor holds lSourceContactId's. The Android record linked to
    * lDesitationContactId is synced from that contact. The Android record linked to
    * lSourceContactId is deleted at once rather than queued. The local contacts themselves are not
    * merged here, and the preference checked by mergeDuplicateContacts is not consulted.
    */
   protected void mergeNativeContacts(long lDesitationContactId, long lSourceContactId)
   {
      Cursor recordSourceCursor = null;
      Cursor recordDestinationCursor = null;
      ContactsSyncInterface contactsSync = null;

      recordSourceCursor = getContact(lDesitationContactId);
      recordDestinationCursor = getContact(lSourceContactId);
      
      contactsSync = ContactsSync.newInstance(mContext, null);
      
      // The cursors are closed only when both were returned.
      if (recordSourceCursor != null && recordDestinationCursor != null)
      {
         if (recordSourceCursor.moveToFirst() == true && recordDestinationCursor.moveToFirst() == true)
         {
            String sSourceId = recordSourceCursor.getString(14);
            String sDuplicateSourceId = recordDestinationCursor.getString(14);
            if (sSourceId != null && sSourceId.length() > 0 && sDuplicateSourceId != null && sDuplicateSourceId.length() > 0)
            {
               String sSourceAccountName = null;
               String sSourceAccountType = null;
               String sDestinationAccountName = null;
               String sDesintationAccountType = null;
               
               sSourceAccountName = recordSourceCursor.getString(132);
               sDestinationAccountName = recordDestinationCursor.getString(132);
               sSourceAccountType = recordSourceCursor.getString(133);
               sDesintationAccountType = recordDestinationCursor.getString(133);
               
               if (sSourceAccountName != null && sSourceAccountType != null && sDestinationAccountName != null && sDesintationAccountType != null && 
                  ((sSourceAccountType.equals(sDesintationAccountType) && sSourceAccountName.equals(sDestinationAccountName)) || 
                    (sSourceAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) || sSourceAccountType.equalsIgnoreCase("com.google") ) && 
                    (sDesintationAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) || sDesintationAccountType.equalsIgnoreCase("com.google") ) ))
               {
                  // This deletes the Android record immediately, with no separate commit call.
                  contactsSync.syncRecordToAndroidDB(lDesitationContactId, Long.parseLong(sSourceId));
                  contactsSync.deleteRecord(Long.parseLong(sDuplicateSourceId));
               }
            } // We have two ids we can compare
            
         }
         recordSourceCursor.close();
         recordDestinationCursor.close();
      }
   }

   /**
    * Builds merged values from both cursors and writes them to lSurvivingContactId. Both cursors
    * must already be positioned on a row. Phones, emails, IMs, URLs and addresses merge by their
    * own rules, and other columns fill blanks from the duplicate.
    */
   protected long mergeContact(long lSurvivingContactId, Cursor recordOriginalCursor, Cursor recordDuplicateCursor)
   {
      ContentValues fieldValues = new ContentValues();
      PhoneNumbers originalPhoneNumbrs = new PhoneNumbers();
      PhoneNumbers duplicatePhoneNumbers = new PhoneNumbers();
      
      // Fields that need special handling in the replace merge. They are like
      // the phone fields that let some or all of the fields be replaced while others
      // just get tossed out
      HashMap<Integer, Boolean> phoneFields = new HashMap<Integer, Boolean>(); // A list of all fields that need special handling for duplicate merges, other wise we use default handling this table
      HashMap<Integer, Boolean> emailFields = new HashMap<Integer, Boolean>(); // A list of all fields that need special handling for duplicate merges, other wise we use default handling this table
      HashMap<Integer, Boolean> addressFields = new HashMap<Integer, Boolean>(); // A list of all fields that need special handling for duplicate merges, other wise we use default handling this table
      HashMap<Integer, Boolean> imFields = new HashMap<Integer, Boolean>(); // A list of all fields that need special handling for duplicate merges, other wise we use default handling this table
      HashMap<Integer, Boolean> urlFields = new HashMap<Integer, Boolean>(); // A list of all fields that need special handling for duplicate merges, other wise we use default handling this table
      HashMap<Integer, Boolean> emailValueFields = new HashMap<Integer, Boolean>(); // A list of all fields that need special handling for duplicate merges, other wise we use default handling this table
      HashMap<Integer, Boolean> imValueFields = new HashMap<Integer, Boolean>(); // A list of all fields that need special handling for duplicate merges, other wise we use default handling this table
      HashMap<Integer, Boolean> urlValueFields = new HashMap<Integer, Boolean>(); // A list of all fields that need special handling for duplicate merges, other wise we use default handling this table

      ArrayList<String> originalEmails = new ArrayList<String>();
      ArrayList<String> duplicateEmails = new ArrayList<String>();
      ArrayList<String> originalIms = new ArrayList<String>();
      ArrayList<String> duplicateIms = new ArrayList<String>();
      ArrayList<String> originalUrls = new ArrayList<String>();
      ArrayList<String> duplicateUrls = new ArrayList<String>();

      int i;
      int nSize;
      int nTemp;

      // There are ten phone slots, each with value, label and custom label columns.
      for (i=1;i<=10;i++)
      {
         phoneFields.put(CL_Tables.ClxContacts.getPhoneValueCol(i), true);
         phoneFields.put(CL_Tables.ClxContacts.getPhoneLabelCol(i), true);
         phoneFields.put(CL_Tables.ClxContacts.getPhoneCustomLabelCol(i), true);
      } // foreach phone number
      for (i=1;i<=3;i++)
      {
         emailFields.put(CL_Tables.ClxContacts.getEmailCustomLabelCol(i), true);
         emailFields.put(CL_Tables.ClxContacts.getEmailLabelCol(i), true);
         emailFields.put(CL_Tables.ClxContacts.getEmailValueCol(i), true);
         emailValueFields.put(CL_Tables.ClxContacts.getEmailValueCol(i), true);
      } // foreach email
      for (i=1;i<=3;i++)
      {
         addressFields.put(CL_Tables.ClxContacts.getAddressCityCol(i), true);
         addressFields.put(CL_Tables.ClxContacts.getAddressCountryCol(i), true);
         addressFields.put(CL_Tables.ClxContacts.getAddressCustomLabelCol(i), true);
         
         addressFields.put(CL_Tables.ClxContacts.getAddressFreeformAddressCol(i), true);
         addressFields.put(CL_Tables.ClxContacts.getAddressLabelCol(i), true);
         addressFields.put(CL_Tables.ClxContacts.getAddressStateCol(i), true);
         addressFields.put(CL_Tables.ClxContacts.getAddressStreetAddressCol(i), true);
         addressFields.put(CL_Tables.ClxContacts.getAddressZipCodeCol(i), true);
      } // foreach address
      for (i=1;i<=3;i++)
      {
         imFields.put(CL_Tables.ClxContacts.getIMCustomLabelCol(i), true);
         imFields.put(CL_Tables.ClxContacts.getIMLabelCol(i), true);
         imFields.put(CL_Tables.ClxContacts.getIMServiceProtocolCol(i), true);
         imFields.put(CL_Tables.ClxContacts.getIMValueCol(i), true);
         imValueFields.put(CL_Tables.ClxContacts.getIMValueCol(i), true);
      } // foreach IM
      for (i=1;i<=3;i++)
      {
         urlFields.put(CL_Tables.ClxContacts.getURLLabelCol(i), true);
         urlFields.put(CL_Tables.ClxContacts.getURLLabelValueCol(i), true);
         urlFields.put(CL_Tables.ClxContacts.getURLURLCol(i), true);
         urlValueFields.put(CL_Tables.ClxContacts.getURLURLCol(i), true);
      } // foreach URL

      nSize = CL_Tables.ClxContacts.CONTACT_FIELDS_ALL.length;
      for (i = 0; i < nSize; i++)
      {
         // Some columns are never copied; phone fields are handled below with the phone number merge
         if (i != 0 && i != 51 && i != 131 && i != 17 && i != 18)
         {
            // Phone value, label and custom label columns are skipped here. They are written
            // together by saveToCursor after the phone merge.
            if (phoneFields.containsKey(i) == false)
            {
               if (emailFields.containsKey(i) == true)
               {
                  if (emailValueFields.containsKey(i) == true)
                  {
                     String sOriginal = recordOriginalCursor.getString(i);
                     String sDuplicate = recordDuplicateCursor.getString(i);
                     if (sOriginal != null && sOriginal.trim().length() > 0)
                        originalEmails.add(sOriginal);
                     if (sDuplicate != null && sDuplicate.trim().length() > 0)
                        duplicateEmails.add(sDuplicate);
                  } // fill the email list
               }
               else
               if (addressFields.containsKey(i) == true)
               {
                  // Special handling is needed here because we have three addresses and we can't really take home from one address
                  // while work from another. Here we only keep what the original has; the duplicate's addresses are
                  // added below into the free address slots.
                  String s = recordOriginalCursor.getString(i);
                  // Address columns take only the original's non-blank values here. The
                  // duplicate's addresses are placed later into free slots, as whole addresses.
                  if (s != null && s.trim().length() > 0)
                     fieldValues.put(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL[i], s);
               }
               else
               if (imFields.containsKey(i) == true)
               {
                  if (imValueFields.containsKey(i) == true)
                  {
                     String sOriginal = recordOriginalCursor.getString(i);
                     String sDuplicate = recordDuplicateCursor.getString(i);
                     if (sOriginal != null && sOriginal.trim().length() > 0)
                        originalIms.add(sOriginal);
                     if (sDuplicate != null && sDuplicate.trim().length() > 0)
                        duplicateIms.add(sDuplicate);
                  } // get the list of values
               }
               else
               if (urlFields.containsKey(i) == true)
               {
                  if (urlValueFields.containsKey(i) == true)
                  {
                     String sOriginal = recordOriginalCursor.getString(i);
                     String sDuplicate = recordDuplicateCursor.getString(i);
                     if (sOriginal != null && sOriginal.trim().length() > 0)
                        originalUrls.add(sOriginal);
                     if (sDuplicate != null && sDuplicate.trim().length() > 0)
                        duplicateUrls.add(sDuplicate);
                  } // get the list of values
               }
               else
               {
                  if (i == 127 || i == 134 || i == 135)
                  {
                     // these are ';' separated lists, we keep the entries of both records
                     String sFinal = CL_Tables.mergeList(recordOriginalCursor.getString(i), recordDuplicateCursor.getString(i), ";");
                     fieldValues.put(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL[i], sFinal);
                  }
                  else
                  {
                     // Default handling is if isn't already filled with something in the base record then we grab from the
                     // duplicate.
                     String s = recordOriginalCursor.getString(i);
                     // A whitespace-only value counts as empty. The duplicate's value is then
                     // taken even if it is also blank or null, so the column may be written as
                     // null.
                     if (s == null || s.trim().length() == 0)
                        s = recordDuplicateCursor.getString(i);
                     fieldValues.put(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL[i], s);
                  }
               }
            }
         }
      } // foreach contact field

      originalPhoneNumbrs.loadFromCursor(recordOriginalCursor);
      duplicatePhoneNumbers.loadFromCursor(recordDuplicateCursor);
      // We always just add to the original phone number list and trust it is in the correct order.
      // A duplicate phone number is dropped if an original one has the same label or the same value,
      // otherwise it is appended.
      int nOriginalSize = originalPhoneNumbrs.m_listPhoneNumbers.size();
      int nDuplicateSize = duplicatePhoneNumbers.m_listPhoneNumbers.size();
      // A duplicate number is dropped when any original entry has the same label, even if the
      // numbers differ. It is also dropped when the value matches an original case-insensitively.
      // Only the original entries are compared, because nOriginalSize is fixed before appending.
      // Two equal numbers that both come from the duplicate are therefore both appended.
      for (i=0;i<nDuplicateSize;i++)
      {
         int j;
         boolean bAbsorbed = false;
         int nLabel = duplicatePhoneNumbers.m_listPhoneNumbers.get(i).m_iLabel;
         String sPhoneNumber = duplicatePhoneNumbers.m_listPhoneNumbers.get(i).m_sValue;
         for (j=0;j<nOriginalSize;j++)
         {
            if (nLabel == originalPhoneNumbrs.m_listPhoneNumbers.get(j).m_iLabel)
            {
               bAbsorbed = true;
               break;
            }
            else
            {
               if (sPhoneNumber != null && sPhoneNumber.length() > 0 && sPhoneNumber.equalsIgnoreCase(originalPhoneNumbrs.m_listPhoneNumbers.get(j).m_sValue) == true)
               {
                  bAbsorbed = true;
                  break;
               }
            }
         }
         
         if (bAbsorbed == false)
            originalPhoneNumbrs.m_listPhoneNumbers.add(duplicatePhoneNumbers.m_listPhoneNumbers.get(i));
      } // foreach duplicate phone number

      // Now that we have merged the phone numbers back into the contact list
      originalPhoneNumbrs.saveToCursor(fieldValues, false);
       
      // Here we only copy unique emails into the remaeing available fields (there may be more than 3 but
      // we will be practical and only allow 3)
      nOriginalSize = originalEmails.size();
      nDuplicateSize = duplicateEmails.size();
      // Comparison is case-insensitive and only against the original's own emails. Equal entries
      // within the duplicate are not checked against each other.
      for (i=0;i<nDuplicateSize;i++)
      {
         int j;
         String sDuplicateEmail = duplicateEmails.get(i);
         boolean bFound = false;
         for (j=0;j<nOriginalSize;j++)
         {
            String sOriginalEmail = originalEmails.get(j);
            if (sDuplicateEmail.equalsIgnoreCase(sOriginalEmail) == true)
            {
               bFound = true;
               break;
            }
         } // foreach original email
         
         if (bFound == false)
            originalEmails.add(sDuplicateEmail);
      } // foreach duplicate email

      // Now that we have merged the email fields we assign them to the actual main contact.
      nSize = originalEmails.size();
      // Only the first three merged values are written, originals first. With 2 original and 3 new
      // emails, the list holds 5, and slots 1 to 3 get both originals and the first new one.
      if (nSize > 3)
         nSize = 3;
      for (i=0;i<nSize;i++)
      {
         nTemp = i+1;
         fieldValues.put(CL_Tables.ClxContacts.getEmailValue(nTemp), originalEmails.get(i));
      }
      // Email label columns are never copied from either record. The three slots always get these
      // fixed label values, whichever record each address came from.
      fieldValues.put("emailLabel1", 2);
      fieldValues.put("emailLabel2", 1);
      fieldValues.put("emailLabel3", 3);

      // Find the first address slot that the original did not fill, then copy the duplicate's addresses into the free slots.
      int nFreeAddressIndex;
      // A slot counts as taken if the original put any of city, country, state, street or zip, and
      // only non-blank values were put. Freeform and label keys are not checked. If all three
      // slots are taken, the index ends at 4.
      for (nFreeAddressIndex=1;nFreeAddressIndex<=3;nFreeAddressIndex++)
      {
         if (fieldValues.containsKey(CL_Tables.ClxContacts.getAddressCity(nFreeAddressIndex)) == false &&
             fieldValues.containsKey(CL_Tables.ClxContacts.getAddressCountry(nFreeAddressIndex)) == false &&
             fieldValues.containsKey(CL_Tables.ClxContacts.getAddressState(nFreeAddressIndex)) == false &&
             fieldValues.containsKey(CL_Tables.ClxContacts.getAddressStreetAddress(nFreeAddressIndex)) == false &&
             fieldValues.containsKey(CL_Tables.ClxContacts.getAddressZipCode(nFreeAddressIndex)) == false)
            break;
      }
      
      // Only the duplicate's addresses 1 and 2 are read, and they only go into slots 1 or 2. For
      // example, if the original fills slot 1, the free index is 2, so the duplicate's first
      // non-blank address goes to slot 2. The index then becomes 3 and the loop stops. If the
      // original fills slots 1 and 2, nothing from the duplicate is copied.
      for (i=1;i<3;i++)
      {
         if (nFreeAddressIndex < 3)
         {
            String sAddr3City = recordDuplicateCursor.getString(CL_Tables.ClxContacts.getAddressCityCol(i));
            String sAddr3State = recordDuplicateCursor.getString(CL_Tables.ClxContacts.getAddressStateCol(i));
            String sAddr3ZipCode = recordDuplicateCursor.getString(CL_Tables.ClxContacts.getAddressZipCodeCol(i));
            String sAddr3Country = recordDuplicateCursor.getString(CL_Tables.ClxContacts.getAddressCountryCol(i));
            String sAddr3Street = recordDuplicateCursor.getString(CL_Tables.ClxContacts.getAddressStreetAddressCol(i));
            if (sAddr3City != null)
               sAddr3City = sAddr3City.trim();
            if (sAddr3State != null)
               sAddr3State = sAddr3State.trim();
            if (sAddr3ZipCode != null)
               sAddr3ZipCode = sAddr3ZipCode.trim();
            if (sAddr3Country != null)
               sAddr3Country = sAddr3Country.trim();
            if (sAddr3Street != null)
               sAddr3Street = sAddr3Street.trim();
            // A duplicate address is copied only if at least one of its five trimmed parts is
            // non-empty. The trimmed parts are written, while freeform and labels are copied as
            // read.
            if ((sAddr3City != null && sAddr3City.length() > 0) ||
                (sAddr3State != null && sAddr3State.length() > 0) ||
                (sAddr3ZipCode != null && sAddr3ZipCode.length() > 0) ||
                (sAddr3Country != null && sAddr3Country.length() > 0) ||
                (sAddr3Street != null && sAddr3Street.length() > 0))
            {
               fieldValues.put(CL_Tables.ClxContacts.getAddressCity(nFreeAddressIndex), sAddr3City);
               fieldValues.put(CL_Tables.ClxContacts.getAddressState(nFreeAddressIndex), sAddr3State);
               fieldValues.put(CL_Tables.ClxContacts.getAddressZipCode(nFreeAddressIndex), sAddr3ZipCode);
               fieldValues.put(CL_Tables.ClxContacts.getAddressCountry(nFreeAddressIndex), sAddr3Country);
               fieldValues.put(CL_Tables.ClxContacts.getAddressStreetAddress(nFreeAddressIndex), sAddr3Street);
               fieldValues.put(CL_Tables.ClxContacts.getAddressFreeFormAddress(nFreeAddressIndex), recordDuplicateCursor.getString(CL_Tables.ClxContacts.getAddressFreeformAddressCol(i)));
               
               fieldValues.put(CL_Tables.ClxContacts.getAddressLabel(nFreeAddressIndex), recordDuplicateCursor.getString(CL_Tables.ClxContacts.getAddressLabelCol(i)));
               fieldValues.put(CL_Tables.ClxContacts.getAddressCustomLabel(nFreeAddressIndex), recordDuplicateCursor.getString(CL_Tables.ClxContacts.getAddressCustomLabelCol(i)));
               nFreeAddressIndex++;
            }
         }
         else
            break;
      } // foreach address column in the duplicate.
      
      // We do the same handling for instant messages: keep the unique values, up to 3.
      nOriginalSize = originalIms.size();
      nDuplicateSize = duplicateIms.size();
      for (i=0;i<nDuplicateSize;i++)
      {
         int j;
         boolean bFound = false;
         String sDuplicateIm = duplicateIms.get(i);
         for (j=0;j<nOriginalSize;j++)
         {
            String sOriginalIm = originalIms.get(j);
            if (sDuplicateIm.equalsIgnoreCase(sOriginalIm) == true)
            {
               bFound = true;
               break;
            }
         } // foreach original IM
         
         if (bFound == false)
            originalIms.add(sDuplicateIm);
      } // foreach duplicate IM

      // Now that we have merged the IM fields we assign them to the actual main contact.
      nSize = originalIms.size();
      if (nSize > 3)
         nSize = 3;
      for (i=0;i<nSize;i++)
      {
         nTemp = i+1;
         fieldValues.put(CL_Tables.ClxContacts.getIMValue(nTemp), originalIms.get(i));
      }
      fieldValues.put("imLabel1", 1);
      fieldValues.put("imLabel2", 0);
      fieldValues.put("imLabel3", 2);

      // We do the same handling for URL's: keep the unique values, up to 3.
      nOriginalSize = originalUrls.size();
      nDuplicateSize = duplicateUrls.size();
      for (i=0;i<nDuplicateSize;i++)
      {
         int j;
         boolean bFound = false;
         String sDuplicateUrl= duplicateUrls.get(i);
         for (j=0;j<nOriginalSize;j++)
         {
            String sOriginalUrl= originalUrls.get(j);
            if (sDuplicateUrl.equalsIgnoreCase(sOriginalUrl) == true)
            {
               bFound = true;
               break;
            }
         } // foreach original URL
         
         if (bFound == false)
            originalUrls.add(sDuplicateUrl);
      } // foreach duplicate URL

      // Now that we have merged the URL fields we assign them to the actual main contact.
      nSize = originalUrls.size();
      if (nSize > 3)
         nSize = 3;
      for (i=0;i<nSize;i++)
      {
         nTemp = i+1;
         fieldValues.put(CL_Tables.ClxContacts.getURLURL(nTemp), originalUrls.get(i));
      }
      fieldValues.put("urlLabel1", 5);
      fieldValues.put("urlLabel2", 4);
      fieldValues.put("urlLabel3", 7);

      // These are two separate clock reads, so the two stamps can differ by a few milliseconds.
      fieldValues.put("modifiedHH", System.currentTimeMillis());
      fieldValues.put("modifiedForAndroid", System.currentTimeMillis());
      
      long lReturn = 0;
      
      // Do the replacement of the original record
      if (lSurvivingContactId == 0)
      {
         lReturn = insertContact(fieldValues);
      }
      else
      {
         if (updateContact(lSurvivingContactId, fieldValues) > 0)
            lReturn = lSurvivingContactId;
      }

      return lReturn;
   } // mergeContact()
   
   /**
    * Groups the events that have duplicates.
    * @return the groups of duplicate event ids, or null if there are none
    */
   protected ArrayList<DuplicateRecord> findDuplicateEvents(DejaLink.GenericProgressCallback currentProgressCallback)
   {
      ArrayList<DuplicateRecord> listPossibleDuplicates = new ArrayList<DuplicateRecord>();

      String[] asColumns = {"_id", "subject", "startTimestampUTC", "endTimestampUTC", "allDay", "rrule", "note"};
      ArrayList<Long> listDuplicateRecords = new ArrayList<Long>();
      HashMap<Long, DuplicateRecord> allUniqueDuplicateRecords = new HashMap<Long, DuplicateRecord>(); // Maps each record id already placed in a duplicate group to that group
      Cursor recordCursor = getEvents(asColumns, null, null, null, null);
      if (recordCursor != null)
      {
         boolean bMore;
         int nSize = recordCursor.getCount();
         int i = 0;
         bMore = recordCursor.moveToFirst();
         while(bMore == true)
         {
            i++;
            // i is incremented first, so progress runs from 100/nSize up to 100. A cursor that
            // moved to its first row has nSize of at least 1.
            if (currentProgressCallback == null || currentProgressCallback.onProgress(null, (i*100)/nSize, 0, 0) == true)
            {
               long lOuid = recordCursor.getLong(0);
               // Records already placed in a group are skipped, so each group is built once.
               if (allUniqueDuplicateRecords.containsKey(lOuid) == false)
               {
                  listDuplicateRecords.clear();
                  long []alREcordIds = findDuplicateEvents(recordCursor.getString(1), recordCursor.getLong(2), recordCursor.getLong(3), recordCursor.getInt(4)==1, recordCursor.getString(5), recordCursor.getString(6), false);
                  // A group needs at least two ids. A single match is not treated as a duplicate.
                  if (alREcordIds != null && alREcordIds.length >= 2)
                  {
                     for (long lThisRecordId : alREcordIds)
                        listDuplicateRecords.add(lThisRecordId);
                  }
                  
                  if (listDuplicateRecords.size() > 0)
                  {
                     DuplicateRecord newDuplicateRecord = new DuplicateRecord();
                     newDuplicateRecord.Type = 2; // events
                     newDuplicateRecord.DuplicateIds = listDuplicateRecords;
                     // The stored group keeps this list, so a new one is needed. Otherwise the
                     // clear() at the top of the next pass would empty a group already added.
                     listDuplicateRecords = new ArrayList<Long>();
                     
                     listPossibleDuplicates.add(newDuplicateRecord);
                     
                     for (long lThisRecordId : alREcordIds)
                        allUniqueDuplicateRecords.put(lThisRecordId, newDuplicateRecord);
                  }
               }
               bMore = recordCursor.moveToNext();
            }
            else
               break;
         }
         
         recordCursor.close();
      }
      
      // Callers get null rather than an empty list when no group was found, including when
      // cancelled before any group.
      if (listPossibleDuplicates.size() == 0)
         listPossibleDuplicates = null;
      
      if (currentProgressCallback != null)
         currentProgressCallback.onComplete();
      
      return listPossibleDuplicates;
   }

   
   /**
    * Same flow as mergeDuplicateContacts, for events. Android events are handled only when
    * calendar sync is enabled.
    */
   protected void mergeDuplicateEvents(ArrayList<DuplicateRecord> allPossibleDuplicateRecords, DejaLink.GenericProgressCallback genericProgressCallback)
   {
      int i=0;
      int nSize = 0;
      int nChanges = 0;
      ArrayList<Long> allDuplicatesToDelete = new ArrayList<Long>();
      ArrayList<Long> allAndroidEventsToDelete = new ArrayList<Long>();
      Cursor recordDuplicateCursor = null;
      Cursor recordOriginalCursor = null;
      long lOldEventId = 0;
      CalendarSync calendarSync = null;
      
      // Calendar sync defaults to off. It runs only when the preference is explicitly 1.
      if (App.getPrefLong("syncAndroidCalendarToPC",  0) == 1L)
         calendarSync = new CalendarSync(mContext, null);

      
      beginTransaction();

      if (allPossibleDuplicateRecords != null)
         nSize = allPossibleDuplicateRecords.size();
      for (i=0;i<nSize;i++)
      {
         if (genericProgressCallback == null || genericProgressCallback.onProgress(null, (i*100)/nSize, 0, 0) == true)
         {
            DuplicateRecord currentDuplicates = allPossibleDuplicateRecords.get(i);
            // Load the first ID in the list and make this the one we will merge into
            lOldEventId = currentDuplicates.DuplicateIds.get(0);
            recordOriginalCursor = getEvent(lOldEventId);
             if (recordOriginalCursor != null)
             {
                if (recordOriginalCursor.moveToFirst() == true)
                {
                   for (Long id : currentDuplicates.DuplicateIds)
                   {
                      if (id != lOldEventId)
                      {
                         recordDuplicateCursor = getEvent(id);
                         if (recordDuplicateCursor != null)
                         {
                            if (recordDuplicateCursor.moveToFirst() == true)
                            {
                               boolean bMerged = mergeEvent(lOldEventId, recordOriginalCursor, recordDuplicateCursor);
                               if (bMerged == true)
                               {
                                  allDuplicatesToDelete.add(id);
                                  if (calendarSync != null)
                                  {
                                     String sSourceId = recordOriginalCursor.getString(15);
                                     String sDuplicateSourceId = recordDuplicateCursor.getString(15);
                                     if (sSourceId != null && sSourceId.length() > 0 && sDuplicateSourceId != null && sDuplicateSourceId.length() > 0)
                                     {
                                        // Events need only both Android ids to be non-empty. There
                                        // is no account match as there is for contacts.
                                        calendarSync.syncRecordToAndroidDB(lOldEventId, Long.parseLong(sSourceId));
                                        allAndroidEventsToDelete.add(Long.parseLong(sDuplicateSourceId));
                                     }
                                  }
                                  
                                  // Unlike contacts, only merges that updated a row are counted.
                                  nChanges++;
                               }
                            }
                            recordDuplicateCursor.close();
                            recordDuplicateCursor = null;
                         }
                      }
                   } // foreach loop of all the records except one we replace/merge into
                } // we could get the source record
               
                recordOriginalCursor.close();
                recordOriginalCursor = null;
             }
             
            if (nChanges >= 100)
            {
               nChanges = 0;
               endTransaction();
               beginTransaction();
               System.gc();
            }
         }
         else
         {
            break;
         }
      } // foreach duplicate record list
      
      for (Long id : allDuplicatesToDelete)
      {
         deleteEvent(id.longValue());
         nChanges++;
         if (nChanges >= 100)
         {
            endTransaction();
            beginTransaction();
            nChanges = 0;
         }
      }
      
      // The list is only filled when calendarSync is non-null. No commit call follows the deletes
      // here.
      for (Long id : allAndroidEventsToDelete)
         calendarSync.deleteRecord(id);
         
      endTransaction();
      
      if (genericProgressCallback != null)
         genericProgressCallback.onComplete();
   }


   /**
    * Each column takes the original's value unless it is blank, in which case the duplicate's
    * value is used. Excluded columns keep the surviving record's value, and the list columns
    * combine both records.
    */
   protected boolean mergeEvent(long lSurvivingEventID, Cursor recordOriginalCursor, Cursor recordDuplicateCursor)
   {
      ContentValues fieldValues = new ContentValues();

      int nSize = 0;
      int i = 0;
      
      // Some columns are never copied from the duplicate, they survive from the base record.
      nSize = CL_Tables.Events.EVENTS_FIELDS_ALL.length;
      for (i = 0; i < nSize; i++)
      {
         // These column indexes are never copied and keep the surviving event's values.
         if (i != 0 && i != 10 && i != 33 && i != 8 && i != 7)
         {
            if (i == 21 || i == 22 || i == 23)
            {
               // these are ';' separated lists, we keep the entries of both records
               String sFinal = CL_Tables.mergeList(recordOriginalCursor.getString(i), recordDuplicateCursor.getString(i), ";");
               fieldValues.put(CL_Tables.Events.EVENTS_FIELDS_ALL[i], sFinal);
            }
            else
            {
               // Default handling is if isn't already filled with something in the base record then we grab from the
               // duplicate.
               String s = recordOriginalCursor.getString(i);
               if (s == null || s.trim().length() == 0)
                  s = recordDuplicateCursor.getString(i);
               fieldValues.put(CL_Tables.Events.EVENTS_FIELDS_ALL[i], s);
            }
         }
      } // foreach event field

      fieldValues.put("modifiedHH", System.currentTimeMillis());
      fieldValues.put("modifiedForAndroid", System.currentTimeMillis());

      boolean bReturn = false;
      
      // The event is always updated in place. The result is true only when the update changed at
      // least one row.
      if (updateEvent(lSurvivingEventID, fieldValues) > 0)
         bReturn = true;
      
      return bReturn;
   } // mergeEvent()
   

}
