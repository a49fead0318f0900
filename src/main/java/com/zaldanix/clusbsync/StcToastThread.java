/*
 * Shows one short toast about record processing. Until setCurRec gives a record number it reports
 * only the total count, and afterwards "current / total". run reads the number once, so only a
 * setCurRec before that read changes the text. Any exception while showing the toast is caught and
 * ignored.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.widget.Toast;

public class StcToastThread extends Thread {
	private Context mContext  = null;
	private long    mCnt      = 0; // Record count
	/**
	 * Any negative value, including the starting -1, selects the message that shows only the
	 * count.
	 */
	private long    mCurRecord = -1; // Current record number
	public StcToastThread(Context context, long cnt) {
		mContext = context;
		mCnt    = cnt;
	}
	@Override
	public void run() {
    	try {
			String mNotificationText = null;
			if (mCurRecord < 0) {
				mNotificationText = "Update " + Long.toString(mCnt) + " event records";
			} else {
				mNotificationText = "Processing record " + Long.toString(mCurRecord) + " / " + Long.toString(mCnt);
			}
			Toast toast = Toast.makeText(mContext, mNotificationText, Toast.LENGTH_SHORT);
			toast.show();
    	} catch (Exception ex) {
    		
    	}
	}
	public void setCurRec(long curRec) {
		mCurRecord = curRec;
	}
}
