package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

/**
 * Shown when the database is missing or corrupt. It offers to try again, restore the latest
 * backup, or create a new database. m_iType chooses the prompt text.
 */
public class InvalidDBDialog extends Dialog
{
	public final static String TAG = "InvalidDBDialog";

	public final static int TYPE_DB_MISSING = 0;
	public final static int TYPE_DB_CORRUPT = 1;
	
	protected int m_iType = TYPE_DB_MISSING;
	
	protected TextView m_textPrompt;
	protected Button m_buttonTryAgain;
	protected Button m_buttonRestoreDB;
	protected Button m_buttonCreateDB;
	
	public InvalidDBDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		
		m_textPrompt = null;
		m_buttonTryAgain = null;
		m_buttonRestoreDB = null;
		m_buttonCreateDB = null;
	}

	public InvalidDBDialog(Context context, int theme)
	{
		super(context, theme);

		m_textPrompt = null;
		m_buttonTryAgain = null;
		m_buttonRestoreDB = null;
		m_buttonCreateDB = null;
	}

	public InvalidDBDialog(Context context)
	{
		super(context);

		m_textPrompt = null;
		m_buttonTryAgain = null;
		m_buttonRestoreDB = null;
		m_buttonCreateDB = null;
	}

    /** Called when the dialog is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Hide the Title Bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.invalid_db_dialog);
        
        m_textPrompt = (TextView) findViewById(R.id.textViewPrompt);
        m_buttonTryAgain = (Button) findViewById(R.id.buttonTryAgain);
        m_buttonRestoreDB = (Button) findViewById(R.id.buttonRestoreBackup);
        m_buttonCreateDB = (Button) findViewById(R.id.buttonCreateDB);
        
        m_buttonTryAgain.setOnClickListener(new View.OnClickListener() 
        {		    	
			public void onClick(View v) 
			{
				onTryAgain();
			}
		});
        
        m_buttonRestoreDB.setOnClickListener(new View.OnClickListener() 
        {		    	
			public void onClick(View v) 
			{
				onRestoreDB();
			}
		});

        m_buttonCreateDB.setOnClickListener(new View.OnClickListener() 
        {		    	
			public void onClick(View v) 
			{
				onCreateDB();
			}
		});
    }

    @Override
    protected void onStart()
    {
    	super.onStart();
    	
    	// setType called before onCreate has no text view to update, so the type is applied again
    	// once the views exist.
    	setType(m_iType);
    }
	
    @Override
    protected void onStop()
    {
    	super.onStop();
    	
    }
    
    /**
     * Safe to call before or after the views exist; it always stores the type. An unknown type
     * leaves the prompt text as it is.
     */
    protected void setType(int iType)
    {
    	m_iType = iType;
    	
        if(m_textPrompt != null)
        {
        	switch(m_iType)
        	{
        	case TYPE_DB_CORRUPT:
            	m_textPrompt.setText(R.string.invalid_db_corrupt);
        		break;
        		
        	case TYPE_DB_MISSING:
            	m_textPrompt.setText(R.string.invalid_db_not_present);
        		break;
        	}
        }
    }
    
    /** Called when the try again button is clicked. */
    protected void onTryAgain() 
    {
    	Log.d(TAG, "onTryAgain()");
    	
    	// When the database was missing, the storage location is looked up again before the flags
    	// are checked.
    	if(ClSqlDatabase.wasDBMissing(getContext()))
    		App.getStorageLocation(getContext(), true);
    	
		if((ClSqlDatabase.wasDBInvalid(getContext()))||(ClSqlDatabase.wasDBMissing(getContext())))
		{	// We STILL have a problem finding the DB probably the SDCard isn't inserted?
			//  make sure we close the DB do this will remember we had an error
			if(App.DB != null)
				App.closeDatabase();
			
	    	// Remove the flag, so that the activity won't redirect to this activity
	    	ClSqlDatabase.removeDBMissingFlag(getContext());
	    	
	    	// The order is close, clear the missing flag, restore, then reopen. The flags are
	    	// checked again below to decide whether the problem is solved.
	    	ClSqlDatabase.restoreInvalidDB(getContext());
	    	App.openDatabase(getContext());
		}
		else
        {	// We no longer have a problem
			// Remove the flag, so that the activity won't redirect to this activity
	    	ClSqlDatabase.removeDBMissingFlag(getContext());
        }
	
		// We only want to close this dialog if we are actually able to open the db
		//  so check if wasDBInvalid() returns true and if it does display
		//  a message that they need to restore or try again
		if((ClSqlDatabase.wasDBInvalid(getContext()))||(ClSqlDatabase.wasDBMissing(getContext())))
		{	// If we didn't fix the database then display a message
			// The dialog stays open and repeats its prompt as a toast until both flags are clear.
			DejaLink.toastMessage(getContext(), m_textPrompt.getText().toString());
		}
		else
		{	// The DB is fine now, close the dialog
	    	dismiss();
		}
    }

    /** Called when the restore backup button is clicked. */
    protected void onRestoreDB() 
    {
    	Log.d(TAG, "onRestoreDB()");
    	
    	// The database is closed before a backup is copied over its file.
    	if(App.DB != null)
			App.closeDatabase();

    	// The location is looked up again first, so the backup is found and copied where the
    	// database is opened below.
    	App.getStorageLocation(getContext(), true);
    	
    	String sLatestBackup = App.findLatestBackup(getContext());
    	if((sLatestBackup != null)&&(sLatestBackup.length() > 0))
    	{	// We have a backup so copy it over the database
	    	// With no backup found, the flags are still cleared and the existing file is reopened.
	    	Utility.copyFile(sLatestBackup, App.getStorageFileDb(getContext()), true);
    	}
    	
    	// Remove the flag, so that the activity won't redirect to this activity
    	ClSqlDatabase.removeDBMissingFlag(getContext());
    	ClSqlDatabase.removeDBFailedDB(getContext());
    	
    	App.openDatabase(getContext());
    	
    	// Dismisses whatever the outcome, unlike onTryAgain.
    	dismiss();
    }

    /** Called when the create database button is clicked. */
    protected void onCreateDB() 
    {
    	Log.d(TAG, "onCreateDB()");

    	if(ClSqlDatabase.wasDBMissing(getContext()))
    		App.getStorageLocation(getContext(), true);
    	
		if((ClSqlDatabase.wasDBInvalid(getContext()))||(ClSqlDatabase.wasDBMissing(getContext())))
		{	// We still have a problem with the DB, so close it and delete the file
			//  so a new one gets created
			if(App.DB != null)
				App.closeDatabase();

			// Along with deleting the file, dbCreated is reset to 0 before reopening.
			File fileDB = new File(App.getStorageFileDb(getContext()));
			if(fileDB.exists() == true)
				fileDB.delete();
			
			// Reset our dbCreated flag
			App.setLocalSetting(getContext(), "dbCreated", 0L);
			
			// Remove the flag, so that the activity won't redirect to this activity
	    	ClSqlDatabase.removeDBMissingFlag(getContext());
	    	ClSqlDatabase.removeDBFailedDB(getContext());
	    	
	    	App.openDatabase(getContext());
		}
		
		// Dismisses even when neither flag was set; in that case nothing is deleted or reopened.
		dismiss();
    }
}
