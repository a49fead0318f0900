/*
 * Android screen that edits or creates one row of the Values table on top of BaseEditActivity.
 * onCreate uses the intent action to choose an existing record (ID taken from the URI) or a new
 * one (-1), then initializeView binds the name, note, sort-order and private widgets. onResume
 * calls loadRecord, which fills the widgets through cursorToUI, either from the stored row or, for
 * a new record, from intent extras and a default sort order. onSave checks the sort order and
 * requires a name or note before handing off to the base class. saveRecord converts the widgets
 * with recordToContentValues and updates or inserts through Values.Instance.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ValuesEditActivityPlanPlus extends BaseEditActivity
{
   private AutoCompleteTextView m_editSubject = null;
   private EditText   m_editNote     = null;
   private EditText   m_editSortOrder = null;
   private CheckBox   m_checkPrivate = null;

   private static final String TAG = "ValuesEditActivityPlanPlus";

   @Override
   protected void onCreate(Bundle bundle)
   {
      super.onCreate(bundle);
      m_bUseSideMenu = false;
        
      // A saved bundle means the activity is being recreated. RESULT_SAVED_INSTANCE makes the next onResume skip
      // loadRecord, so restored field contents are not overwritten.
      if(bundle != null)
      {
         m_iResultCode = RESULT_SAVED_INSTANCE;
      }

      // Locate the record to edit
      Intent intent = getIntent();
      // A null intent or action falls through to the unknown branch and closes the screen.
      final String action = (intent != null ? intent.getAction() : null);

      if ((action != null && Intent.ACTION_EDIT.equals(action)) ||
          (action != null && Intent.ACTION_VIEW.equals(action)))
      {
         // Requested to edit: set that state, and the data being edited.
         Uri uri = (intent != null ? intent.getData() : null);
         if(uri != null)
            m_lRecordID = Long.parseLong(uri.getLastPathSegment());
      }
      else if (action != null && Intent.ACTION_INSERT.equals(action))
      {
         // Requested to insert: set that state, and create a new record.
         m_lRecordID = -1;
      }
      else
      {
         // Whoops, unknown action!
         m_lRecordID = -2;
         // Returning here skips initializeView, so no widgets are bound before the activity
         // closes.
         Log.e(TAG, "Unknown action, exiting");
         finish();
         return;
      }

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      initializeView();
   }

   @Override
   protected void initializeView()
   {
      super.initializeView();

      // A tablet sub-screen sets neither its own layout nor a title bar, but still looks up the
      // same widget IDs.
      if(isTabletSubScreen() == false)
         setContentView(R.layout.value_edit);
      m_iViewParentID = R.id.LinearLayout01;
      
      if(isTabletSubScreen() == false)
      {   
         final LinearLayout layoutTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
         TitleBarHelper.addTitleBar(this, layoutTitle, this, TitleBarHelper.APPLICATION_PLANPLUS_VALUES_EDIT);
      }
      
      if(isSmallEditScreen())
      {
          ViewGroup vg = (ViewGroup)findViewById(R.id.LinearLayout01);
          Utility.changeEditText(vg);
      }
      
      m_editNote     = (EditText)findViewById(R.id.editTextNote);
      m_editSubject   = (AutoCompleteTextView)findViewById(R.id.editTextSubject);
      m_checkPrivate       = (CheckBox)findViewById(R.id.CheckBoxPrivate);
      m_editSortOrder      = (EditText)findViewById(R.id.editTextOrderToDisplay);
      
      Utility.fixLargeEditText(m_editNote);

      LinearLayout view = (LinearLayout)findViewById(R.id.LinearLayout01);
      updateAllFonts(view);

      registerForContextMenu(findViewById(m_iContextViewID));
      initContextMenu();

      // Put the cursor at the end of the note when the note is to get focus
      if(m_focusField == FOCUS_NOTE)
      {
         // Posted to the handler so it runs after the current setup finishes; a selection at the
         // text length puts the caret after the last character.
         m_handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               int iEnd = m_editNote.getText().toString().length();

               m_editNote.requestFocus();
               m_editNote.setSelection(iEnd);
            }
         });
      }
      
      // Autocomplete on the name field is on unless the autoComplete preference holds something
      // other than 1; editName is the same view as m_editSubject.
      if(App.getPrefLong("autoComplete", 1) == 1)
      {
          AutoCompleteTextView editName       = (AutoCompleteTextView)findViewById(R.id.editTextSubject);
          setupAutocomplete(editName, AUTOCOMPLETE_FIELDID_SUBJECT_PLANPLUS_VALUE);
      }
      
      updateNoteFontSize(m_editNote);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      try
      {
         // Only the first resume after a recreate is skipped; after that the code is reset to RESULT_OK,
         // so later resumes reload from the database.
         if(m_iResultCode != RESULT_SAVED_INSTANCE)
            loadRecord();
         m_iResultCode = RESULT_OK;
      }
      catch (Exception e)
      {
         Log.e(TAG, "onResume()", e);
      }
   }

   @Override
   protected void cursorToUI(Cursor cursor)
   {
      String        sNote, sName;
      Intent intent = getIntent();
      if (cursor != null)
      {
         // Columns are read by COL_ positions, so the cursor must hold them in FIELDS_ALL order.
         sNote = cursor.getString(Values.COL_NOTE);
         sName = cursor.getString(Values.COL_NAME);
         
         if(sNote == null)
            sNote = "";
         if(sName == null)
            sName = "";

         if(m_editNote != null)
         {
            removeLengthFilter(m_editNote);
            m_editNote.setText(sNote, TextView.BufferType.EDITABLE);
         }
         if(m_editSubject != null)
            m_editSubject.setText(sName, TextView.BufferType.EDITABLE);

         // Any private value above 0 checks the box.
         m_checkPrivate.setChecked(cursor.getLong(Values.COL_PRIVATE) > 0 ? true : false);
         m_editSortOrder.setText(Long.toString(cursor.getLong(Values.COL_SORTORDER)));
      }
      else
      {
         // No cursor means a new record. Optional extras prefill it: the private box from
         // extraPrivate, the note from extraNote and the name from EXTRA_TEXT.
         if(intent != null)
         {
              if(intent.getBooleanExtra("extraPrivate", false) == true)
                  m_checkPrivate.setChecked(true);
            
              if(intent.hasExtra("extraNote") == true)
                  m_editNote.setText(intent.getStringExtra("extraNote"));
            
              if(intent.hasExtra(Intent.EXTRA_TEXT) == true)
                  m_editSubject.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
         }
         
         // The default sort order places the new value after the existing ones, e.g. 5 rows give
         // 6.
         m_editSortOrder.setText(Integer.toString(Values.Instance.getRecordCount(null, null) + 1));
      }
   }

   @Override
   protected void loadRecord()
   {
      super.loadRecord();
      Cursor cursor;
      try
      {
         // Only a positive ID with an open database reads a row; anything else, including an ID
         // with no database, prefills as a new record. An ID with no stored row leaves the widgets
         // as they are.
         if(m_lRecordID > 0 && App.DB != null)
         {
            ///////////////////////////////////
            // Read record from the database
            ///////////////////////////////////
            cursor = Values.Instance.getRecord(m_lRecordID);
            if (cursor != null)
            {
               if (cursor.moveToFirst())
                  cursorToUI(cursor);
               cursor.close();
            }
         }
         else
            cursorToUI(null);
      }
      catch(Exception e)
      {
         Log.e(TAG, "loadRecord()", e);
      }
      
      if(m_lRecordID > 0)
         Log.d(TAG, "loadRecord() " + m_editSubject.getText());
      else
         Log.d(TAG, "loadRecord() [new record]");
   }

   @Override
   protected ContentValues recordToContentValues()
   {
      ContentValues  cv;
      String      sNote, sName;
      sNote       = "";

      cv = new ContentValues();
      try
      {
         // Get strings from UI
         sName = m_editSubject.getText().toString();
         sNote = m_editNote.getText().toString();
         long lPrivate = (m_checkPrivate.isChecked() == true ? 1 : 0 );
         String sSortOrder = m_editSortOrder.getText().toString();
         // A blank sort order is stored as 0. A non-numeric one makes parseInt throw; that is
         // logged, and the values already put are returned without sortOrder.
         if(sSortOrder== null || sSortOrder.length() == 0)
            sSortOrder = "0";
         
         // Place data in the Content Values
         cv.put(Values.NOTE,          sNote);
         cv.put(Values.NAME,              sName);
         // modifiedHH is set to now on every conversion; Values lists this column among those set
         // aside when checking for changes.
         cv.put(Values.MODIFIED_HH,    System.currentTimeMillis());
         cv.put(Values.PRIVATE,           lPrivate);
         cv.put(Values.SORTORDER,         Integer.parseInt(sSortOrder));
      }
      catch(Exception e)
      {
         Log.e(TAG, "recordToContentValues()", e);
      }

      return(cv);
   }

   @Override
   public boolean saveRecord()
   {
      super.saveRecord();

      // Returns false only when no database is open; past this point it returns true even if
      // nothing was written or an exception was logged.
      if(App.DB == null)
         return(false);

      try
      {
         ContentValues cv = recordToContentValues();
         if (m_lRecordID > 0)
         {
            // An existing record is written only when its values differ from the stored row, so an
            // unchanged edit shows no toast and sends no notification.
            if(Values.Instance.isRecordChanged(cv, m_lRecordID))
            {
                Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
                Values.Instance.updateRecord(m_lRecordID, cv);
                onUserChangedRecord(getRecordType(), m_lRecordID);
            }
         }
         else if(verifyDataIsValid())
         {
            // only create a record when there is enough information
            Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
            long lNewRecordID = Values.Instance.addRecord(cv);
            // Adopting the new ID makes later saves from this screen update that row instead of
            // inserting another.
            if(lNewRecordID >= 0)
               m_lRecordID = lNewRecordID;
            onUserAddedRecord(getRecordType(), m_lRecordID);
         }
      }
      catch(Exception e)
      {
         Log.e(TAG, "saveRecord() failed", e);
      }
      return(true);
   }

   @Override
   public void onCancel()
   {
      try
      {
         m_iResultCode = RESULT_CANCELED;
         finish();
      }
      catch(Exception e)
      {
         Log.e(TAG, "onCancel failed", e);
      }
   }
   

   @Override
   protected void onDelete()
   {
      super.onDelete();
      try
      {
         // A new record (-1) has nothing stored, so only the result code is set before the screen
         // closes.
         if(m_lRecordID >= 0 && App.DB != null)
         {  // We have a record ID, and it's not a new record
            Values.Instance.deleteRecord(m_lRecordID);
            onUserDeletedRecord(getRecordType(), m_lRecordID);
         }
         m_iResultCode = RESULT_DELETED;
         finish();
      }
      catch(Exception e)
      {
         Log.e(TAG, "onDelete failed", e);
      }
   }
   
   /**
    * Valid when the name or the note is non-empty; the sort order is checked separately in onSave.
    */
   private boolean verifyDataIsValid()
   {
       String sNote = m_editNote.getText().toString();
       String sName= m_editSubject.getText().toString();
       
       if((sNote == null || sNote.length() == 0) &&
          (sName== null || sName.length()== 0))
          return(false);
       return(true);
   }
   
   @Override
   public void onSave()
   {
       // An invalid sort order stops the save here, with no message from this method.
       if(isSortOrderValid(m_editSortOrder) == false)
           return;
       if(verifyDataIsValid() == false)
       {
           Toast.makeText(getContext(), R.string.missing_fields_values, Toast.LENGTH_SHORT).show();     
       }
       else
           super.onSave();  // this makes sure everything is ready to save
   }

   @Override
   public long getAddDate()
   {
      return(0);
   }

   @Override
   protected int getRecordType()
   {
      // Equals Values.getRecordType, 1011, and is the type passed to the add, change and delete
      // notifications.
      return(1011);
   }
}
