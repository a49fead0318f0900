package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Hashtable;

/****************************************************************************
 * UserFieldsActivity
 *
 * Customize names for user fields
 *
 */
public class UserFieldsActivity extends BaseActivity implements TitleBarHelper.TitleBar
{
   private static final String TAG = "UserFieldsActivity";
   
   /**
    * Maps the user field index (1 to 9) to its row autoid. saveUserfields uses it to choose
    * between update and insert.
    */
   private Hashtable<Integer, Long> m_cIndexToAutoid = new Hashtable<Integer, Long>();
   
   /****************************************************************************
    * onCreate
    *
    * Called when our activity is first started.
    *
    * Args:       savedInstanceState - If the activity is being re-initialized after
    *               previously being shut down then this Bundle contains the data it
    *               most recently supplied. Otherwise it is null.
    *
    * Returns:    nothing
    */
   @Override protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      // The layout must be in place before fillUserfields looks up the edit controls.
      initializeView();
      fillUserfields();
   }
   
   /****************************************************************************
    * initializeView
    * 
    * This method uses the resource layout and does some work to init the view.
    * 
    * Args:       nothing
    * 
    * Returns:    nothing
   */
   protected void initializeView()
   {
      super.initializeView();
      m_iContextMenuID = R.menu.options;
      // Has to come before setContentView, which follows on the next line.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide default title bar, since we use our own
      this.setContentView(R.layout.userfields_edit);
      TitleBarHelper.addTitleBar(UserFieldsActivity.this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), UserFieldsActivity.this, 43);
      
      // Prepare the user fields
      ((TextView)findViewById(R.id.TextViewUser1)).setText(this.getString(R.string.user_field).replace("%1", "1"));
      ((TextView)findViewById(R.id.TextViewUser2)).setText(this.getString(R.string.user_field).replace("%1", "2"));
      ((TextView)findViewById(R.id.TextViewUser3)).setText(this.getString(R.string.user_field).replace("%1", "3"));
      ((TextView)findViewById(R.id.TextViewUser4)).setText(this.getString(R.string.user_field).replace("%1", "4"));
      ((TextView)findViewById(R.id.TextViewUser5)).setText(this.getString(R.string.user_field).replace("%1", "5"));
      ((TextView)findViewById(R.id.TextViewUser6)).setText(this.getString(R.string.user_field).replace("%1", "6"));
      ((TextView)findViewById(R.id.TextViewUser7)).setText(this.getString(R.string.user_field).replace("%1", "7"));
      ((TextView)findViewById(R.id.TextViewUser8)).setText(this.getString(R.string.user_field).replace("%1", "8"));
      ((TextView)findViewById(R.id.TextViewUser9)).setText(this.getString(R.string.user_field).replace("%1", "9"));
      
      // Register the root view for the options context menu
      View viewRoot = findViewById(R.id.LinearLayoutRoot);
      if(viewRoot != null)
         registerForContextMenu(viewRoot);
   }
   
   /***************************************************************************
    * fillUserfields
    * This method look up each of our user fields that have been set up and set the UI.
    * 
    * Args: nothing
    * 
    * Returns: nothing
    */
   protected void fillUserfields()
   {
      // Without a database the edit fields keep their layout defaults and the map stays empty.
      if(App.DB == null)
      {
         Log.d(TAG, "fillUserfields() Warning!! DB is not available");
         return;
      }
      try
      {
         // Cleared first so ids from an earlier fill are not reused on save.
         m_cIndexToAutoid.clear();
         Cursor cursor = App.DB.getUserfields();
         if(cursor != null)
         {
            for(boolean bResult = cursor.moveToFirst(); bResult == true; bResult = cursor.moveToNext())
            {
               // Columns are read by position: autoid, name, user index.
               long lAutoid = cursor.getLong(0);
               String sName = cursor.getString(1);
               int    iUserid = cursor.getInt(2);
               
               // Store autoid
               m_cIndexToAutoid.put(iUserid, lAutoid);
               
               // Get the control id
               int iControlID = -1;
               // Indexes outside 1 to 9 are still stored in the map but have no control, so they
               // are not shown.
               switch(iUserid)
               {
                  case 1:
                     iControlID = R.id.EditTextUser1;
                     break;
                  case 2:
                     iControlID = R.id.EditTextUser2;
                     break;
                  case 3:
                     iControlID = R.id.EditTextUser3;
                     break;
                  case 4:
                     iControlID = R.id.EditTextUser4;
                     break;
                  case 5:
                     iControlID = R.id.EditTextUser5;
                     break;
                  case 6:
                     iControlID = R.id.EditTextUser6;
                     break;
                  case 7:
                     iControlID = R.id.EditTextUser7;
                     break;
                  case 8:
                     iControlID = R.id.EditTextUser8;
                     break;
                  case 9:
                     iControlID = R.id.EditTextUser9;
                     break;
               }
               
               // Put the name in the control if valid
               if(iControlID != -1)
               {
                  EditText editText = (EditText)findViewById(iControlID);
                  editText.setText(sName);
               }
            }
            cursor.close();
         }
      }
      catch(Exception ex)
      {
         Log.e(TAG, "fillUserFields()", ex);
      }
   }
   
   /***************************************************************************
    * saveUserfields
    * This method saves each of the user field names
    * 
    * Args: nothing
    * 
    * Returns: nothing
    */
   private void saveUserfields()
   {
      if(App.DB == null)
         return;

      // Go through our controls from 1 to 9 and save each one
      int iControlID = -1;
      for(int i=1; i<=9; i++)
      {
         switch(i)
         {
            case 1:
               iControlID = R.id.EditTextUser1;
               break;
            case 2:
               iControlID = R.id.EditTextUser2;
               break;
            case 3:
               iControlID = R.id.EditTextUser3;
               break;
            case 4:
               iControlID = R.id.EditTextUser4;
               break;
            case 5:
               iControlID = R.id.EditTextUser5;
               break;
            case 6:
               iControlID = R.id.EditTextUser6;
               break;
            case 7:
               iControlID = R.id.EditTextUser7;
               break;
            case 8:
               iControlID = R.id.EditTextUser8;
               break;
            case 9:
               iControlID = R.id.EditTextUser9;
               break;
         }
         
         // Read the name from the control
         EditText editText = (EditText)findViewById(iControlID);
         String sName = editText.getText().toString();
         
         // See if there is an autoid
         Long lAutoid = m_cIndexToAutoid.get(i);
         
         // Get the data ready to update
         ContentValues values = new ContentValues();
         values.put("userindex", i);
         values.put("name", sName);
         
         // Either update or insert
         if(lAutoid == null)
         {
            // Insert
            App.DB.insert(CL_Tables.Userfields.CONTENT_URI, values);
         }
         else
         {
            // Update
            App.DB.update(Uri.withAppendedPath(CL_Tables.Userfields.CONTENT_URI, Long.toString(lAutoid.longValue())), values, null, null);
         }
      }
      
      // Reload so the map holds the autoids of any rows inserted above
      fillUserfields();
   }
   
   /***************************************************************************
    * onPause
    * This method is called when the activity is paused, so we can save the info.
    * 
    * Args:       nothing
    * 
    * Returns:    nothing
   */
   @Override protected void onPause()
   {
      // Saving here means edits are written whenever the activity leaves the foreground. There is
      // no separate save action.
      super.onPause();
      saveUserfields();
   }
   @Override protected void onResume()
   {
      super.onResume();
   }

   /***************************************************************************
    * onOptions
    * This method simply shows the context menu.
    * 
    * Args: nothing
    * 
    * Returns: nothing
    */
   @Override protected void onOptions()
   {
      View viewRoot = findViewById(R.id.LinearLayoutRoot);
      if(viewRoot != null)
         viewRoot.showContextMenu();
   }
   
   @Override
   public long getAddDate()
   {
      return 0;
   }
         
   @Override
   public boolean onTitleBar(int iID)
   {
      // Title bar events are not handled here.
      return false;
   }

}
