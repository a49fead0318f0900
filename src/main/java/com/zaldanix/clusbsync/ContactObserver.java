/*
 * Content observer that only logs each reported change; it neither reads the changed data nor acts
 * on it.
 */
package com.zaldanix.clusbsync;

import android.database.ContentObserver;
import android.os.Handler;

public class ContactObserver extends ContentObserver
{
	private static final String TAG = "ContactObserver";

	public ContactObserver(Handler handler)
	{
		super(handler);
	}
	
	@Override
	public void onChange(boolean selfChange)
	{	
		Log.d(TAG, "ContactObserver.onChange");
	}

}
