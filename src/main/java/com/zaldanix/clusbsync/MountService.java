/*
 * Runs a one-shot USB mass-storage toggle as a started service. Each start reads an optional delay
 * from the intent and waits that long on the main thread's queue. It then closes the app database,
 * mounts or unmounts through MountUsbManager and stops itself. The static Instance points at the
 * running service and is cleared when it stops.
 */
package com.zaldanix.clusbsync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

public class MountService extends Service
{
    @SuppressWarnings("unused")
    public final static String TAG = "MountService";
    
    /**
     * Set in onCreate and on each start, and cleared in stopService and onDestroy, so it is
     * non-null only while the service exists.
     */
    public static MountService Instance = null;
    
    /** Intent extra key for specifying the mount delay */
    public static final String EXTRA_MOUNT_DELAY = "extraMountDelay";

    /**
     * Value returned from onStartCommand().
     */
    protected static final int START_STICKY = 1;

    
    /**
     * Mount or Unmount the USB storage.
     */
    public static void mount_Unmount_USB(Context context)
    {
        try
        {
            Log.d(TAG, "mount_Unmount_USB()");
            // are we connected?
            if (MountUsbManager.isAvailable())
            {
                // The database is closed and App.DB set to null before the storage switch, so the
                // app holds no open database while mounting or unmounting.
                if(App.DB != null)
                {
                    Log.d(TAG, "Closing database");
                    
                    //close down the database
                    App.DB.close();
                    App.DB = null;
                }
                
                // are we connected to mount or unmount?
                if (App.isStorageAvailable())
                {
                    // mounting
                    Log.d(TAG, "Mounting");
                    // The direction of the toggle depends only on App.isStorageAvailable: true
                    // mounts and false unmounts.
                    MountUsbManager.mount();
                    
                    // The mount toast is skipped when DejaLink.isWPDSupported returns true, while
                    // unmounting always shows its toast.
                    if(!DejaLink.isWPDSupported())
                        Toast.makeText(context, R.string.mounted, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Log.d(TAG, "Unmounting");
                    // unmounting
                    MountUsbManager.unMount();
                    // display a message
                    Toast.makeText(context, R.string.unmounted, Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "Unmount done");
                }
            }
            else
            {
                Log.d(TAG, "USB not plugged in");
                // display a message
                Toast.makeText(context, R.string.usb_not_plugged_in, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {
            // Any failure in the sequence, including the database close, is logged and reported
            // with a long error toast instead of propagating.
            Log.e(TAG, "mount_Unmount_USB()", ex);
            // display error message
            Toast.makeText(context, R.string.mount_error, Toast.LENGTH_LONG).show();
        }
    }

    protected void stopService()
    {
        stopSelf();
        
        //for reinitializing the static variables.
        Instance = null; 
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        Instance = this;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // stopService calls stopSelf and clears Instance, so a destroy that handleCommand did not
        // trigger still resets the static reference.
        stopService();
        
        //for reinitializing the static variables.
        Instance = null; 
        
        Log.d(TAG,"onDestroy() completed");
    }
    
    @Override
    public void onStart(final Intent intent, int startId)
    {
        Log.d(TAG,"onStart()");
        
        super.onStart(intent, startId);

        Instance = this;

        handleCommand(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        Log.d(TAG,"onStartCommand()");

        Instance = this;
        
        handleCommand(intent);

        // Returns the class's own constant 1, the same value as the platform START_STICKY, so the
        // system may restart the service after killing it. Such a restart delivers a null intent,
        // which handleCommand runs with zero delay.
        return START_STICKY;
     }

    protected void handleCommand(final Intent intent)
    {
        // A missing intent or extra gives 0, so the toggle runs on the next pass of the queue.
        int iDelay = 0;
        
        if(intent != null)
        {
            iDelay = intent.getIntExtra(EXTRA_MOUNT_DELAY, 0);
        }
        
        // The start is delivered on the main thread, so the delay waits on its queue instead of
        // sleeping it.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mount_Unmount_USB(MountService.this);
                
                // The service stops itself after the toggle, and nothing keeps it running between
                // starts.
                stopService();
            }
        }, iDelay);
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Only starting is supported; binding returns no interface.
        return null;
    }
}
