/*
 * Appends one line per received broadcast to the "ReceivedEvents" string in the private "intents"
 * preferences. Each line holds the local time and the intent action, and the context is kept so
 * toastMessage can show a long toast.
 */
package com.zaldanix.clusbsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SDCardReceiver extends BroadcastReceiver 
{
	/**
	 * Set only by onReceive, so toastMessage needs an earlier onReceive call on this same
	 * instance.
	 */
	private Context m_cContext = null;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		m_cContext = context;
		
		final SimpleDateFormat mySimpleDateFormatTime = new SimpleDateFormat("HH:mm:ss");

		SharedPreferences myIntentPrefs = context.getSharedPreferences("intents", Context.MODE_PRIVATE);
		String sReceivedString = myIntentPrefs.getString("ReceivedEvents", "");
		SharedPreferences.Editor editor = myIntentPrefs.edit();

		if(sReceivedString == null)
			sReceivedString = "";
		
		if(sReceivedString != "")
			sReceivedString = sReceivedString + "\r\n";
		// Example: an event at 14:05:09 on an existing log adds a line break, then "14:05:09 ",
		// then the action string.
		sReceivedString = sReceivedString + mySimpleDateFormatTime.format(new Date(System.currentTimeMillis())) + " ";
		
		sReceivedString = sReceivedString + intent.getAction();
		editor.putString("ReceivedEvents", sReceivedString);
		// commit writes synchronously, so the new line is stored before onReceive returns.
		editor.commit();
	}

	public void toastMessage(String sMessage)
	{
		Toast myToast = Toast.makeText(m_cContext, sMessage, Toast.LENGTH_LONG);
		myToast.show();
	}
}
