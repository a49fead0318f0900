/*
 * Accepts broadcasts and takes no action on any intent it receives.
 */
package com.zaldanix.clusbsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UMSEventReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Do nothing ...
    }
}
