/*
 * Runs as a started Android service that watches the accelerometer and treats a burst of motion as
 * a shake. On a shake it raises the screen to full brightness under a bright wake lock, then puts
 * back the saved brightness and mode once a timeout taken from preferences runs out. Brightness is
 * written by a short-lived activity, because the service itself has no window. While the screen is
 * off the sensor listener is removed, and it is added again when the screen turns on. A shake
 * while already bright pushes the timeout back and sends the custom shake broadcast.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ShakeSensor extends Service implements SensorEventListener
{
    public static final String  TAG = "ShakeSensor";

	public static final String CUSTOM_INTENT_SHAKE = "com.zaldanix.clusbsync.ShakeIntent";
	
    /**
     * Bound clients get this service instance back through the binder, so they can call it
     * directly.
     */
    protected final IBinder 	    m_cBinder     = new ShakeSensorBinder();

    protected boolean               m_bIsStarted       = false;
    protected Sensor                m_cSensor          = null;
    protected PowerManager.WakeLock m_cWakeLock        = null;
    protected boolean               m_bIsBright        = false;
    /**
     * -1 means no brightness has been saved yet; restoreBrightness does nothing until a value of 0
     * or more is stored here.
     */
    protected int                   m_iOriginalBrightness = -1;
    protected int                   m_iOriginalBrightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
    protected Handler               m_cHandler         = null;
    protected BroadcastReceiver     m_cScreenReceiver  = null;

    // These values control the accelerometer sensitivity
    protected static final int      SHAKE_COUNT_MAX       = 3;
	protected long			        m_lLastShakeTime      = 0;
	protected int     		        m_iShakeCounter       = 0;
    protected static final double   SHAKE_FORCE_THRESHOLD = 8.0d;
    protected static final int      SHAKE_RESET_TIME      = 1000;
    /**
     * Static and shared by every instance. setSensitivity overwrites it with 100 minus the
     * sensitivity, so the default of 50 matches a sensitivity of 50.
     */
    protected static double         SHAKE_FORCE_TOTALTHRESHOLD = 50;
    protected double                m_fLastX              = 0.0d;
    protected double                m_fLastY              = 0.0d;
    protected double                m_fLastZ              = 0.0d;
    /**
     * Time of the last handled shake, used to ignore triggers that come within 200 ms of it.
     */
    protected long                  m_lLastShakeHandled   = 0L;
    
    /**
     * Force samples from roughly the last second. doShakeDetection prunes and sums them on each
     * reading.
     */
    protected ArrayList<ShakeEvent> m_arrayShakeEvents    = new ArrayList<ShakeEvent>();
    
    
    public class ShakeSensorBinder extends Binder 
    {
        public ShakeSensor getService() 
        {
            return ShakeSensor.this;
        }
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        // Created on the main thread, so the delayed restore runnables also run on the main
        // thread.
        m_cHandler = new Handler();
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        
        // Restores the saved brightness and releases the wake lock before the listeners are
        // removed, so the screen is not left at full brightness.
        restoreBrightness();
        
        SensorManager cSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        cSensorManager.unregisterListener(this);
        
        if(m_cScreenReceiver != null)
        {
            unregisterReceiver(m_cScreenReceiver);
            m_cScreenReceiver = null;
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onStart(Intent intent, int startid) 
    {
        super.onStart(intent, startid);
        
        // The older start callback and onStartCommand both route here, and the started flag stops
        // a second call from registering anything twice.
        handleStart(intent, startid);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        return handleStart(intent, startId);
    }
    
    protected int handleStart(Intent intent, int startId) 
    {
        if(!m_bIsStarted)
        {
	        m_bIsStarted = true;
	        
	        // The receiver must exist before initializeScreenWatcher registers it, so this order
	        // is required.
	        initializeScreenReceiver();
	        
	        initializeScreenWatcher();
	        
	        initializeSensor();
	        
	        if(App.DB != null)
	        	setSensitivity(App.DB.getPrefLong("shakeBrightSensitivity", 50));
        }
        
        // START_STICKY asks the system to recreate the service after it is killed. The flag is
        // false in a new instance, so setup runs again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
        return m_cBinder;
    }

    @Override
    public void onSensorChanged(SensorEvent event) 
    {
        doShakeDetection(event.values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) 
    {
    }
    
    protected boolean initializeSensor()
    {
        boolean         bReturn        = false;
        
        SensorManager cSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        
        List<Sensor> arraySensors;
        arraySensors = cSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // Only the first accelerometer is used. It returns false if there is none or if
        // registration fails.
        if(arraySensors != null && arraySensors.size() > 0)
        {
            m_cSensor = arraySensors.get(0);
            if(cSensorManager.registerListener(this, m_cSensor, SensorManager.SENSOR_DELAY_NORMAL))
                bReturn = true;
            else
                Log.d(TAG, "initializeSensor() - Failed to register listener");
        }
        else
            Log.d(TAG, "initializeSensor() - No ACCELEROMETER sensor available");
        
        if(bReturn)
            Log.d(TAG, "initializeSensor() succeeded");
        
        return bReturn;
    }
    
    protected boolean initializeScreenWatcher()
    {
        IntentFilter     cFilter;

        // register receiver that handles screen on and screen off logic
        cFilter = new IntentFilter();
        cFilter.addAction(Intent.ACTION_SCREEN_OFF);
        cFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on/off broadcasts come from the system, so the receiver does not need to be
        // exported.
        registerReceiverX(m_cScreenReceiver, cFilter, RECEIVER_NOT_EXPORTED);
        
        return true;
    }

    /**
     * These hold the same values as the platform's receiver export flags and are only passed on
     * from API 26.
     */
    public static final int RECEIVER_EXPORTED = 0x2;
    public static final int RECEIVER_NOT_EXPORTED = 0x4;

    private Intent registerReceiverX(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // The overload that takes flags exists only from API 26. Older devices register without
        // flags.
        if (Build.VERSION.SDK_INT >= 26) {
            return registerReceiver26(receiver, filter, flags);
        } else {
            return registerReceiver(receiver, filter);
        }
    }

    private Intent registerReceiver26(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return registerReceiver(receiver, filter, flags);
    }


    
    protected void setFullBrightness()
    {
        // Reads the current system brightness before any change, so it can be saved as the value
        // to restore.
        int         iBrightness = getBrightness();
        boolean     bWasBright  = m_bIsBright;
        
        PowerManager cPowerMgr = (PowerManager)getSystemService(POWER_SERVICE);
        
        // Raises brightness only when it is not already marked bright and is below maximum. A call
        // while bright changes nothing here, because handleShake has already moved the expiry
        // time.
        if(m_bIsBright == false && iBrightness < 255)
        {
            Log.d(TAG, "setFullBrightness()");

            if(App.DB != null)
                m_iBrightnessDuration = (int)App.DB.getPrefLong("shakeBrightTimeout", 0);

            m_bIsBright = true;
            
            m_iOriginalBrightness     = iBrightness;
            m_iOriginalBrightnessMode = getBrightnessMode();
            
            Log.d(TAG, "setFullBrightness() - Setting brightness to max");
            if(App.GetSdkVersion() >= 8) 
                setBrightness(255, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            
            // ACQUIRE_CAUSES_WAKEUP turns the screen on if it is off. The lock keeps the screen
            // bright until restoreBrightness releases it.
            m_cWakeLock = cPowerMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CL Tag " + TAG);
            m_cWakeLock.acquire();
            
            m_lShakeExpireTime = System.currentTimeMillis() + m_iBrightnessDuration;
            // Schedules the restore for the expiry time set just above.
            delayRestoreBrightness();
        }
        else if(m_bIsBright == false && iBrightness == 255)
        {
            // Brightness is already at full, only mark it as bright
            m_iOriginalBrightness     = iBrightness;
            // At full brightness nothing is changed. No wake lock or restore timer is set, and
            // only the bright flag and the saved values are recorded.
            m_iOriginalBrightnessMode = getBrightnessMode();
            m_bIsBright = true;
            Log.d(TAG, "setFullBrightness() - Brightness already at max");
        }
        
        if(!bWasBright)
			Toast.makeText(this, getString(R.string.shake_bright_on), Toast.LENGTH_LONG).show();
    }
    
    protected void delayRestoreBrightness()
    {
        // Reschedules itself until the expiry time passes. For example, with a 5000 ms timeout, a
        // shake at t=0 and another at t=3000 move the expiry to 8000. The first run at 5000 sees
        // 3000 ms left and posts again, and brightness is restored at 8000.
        if(m_lShakeExpireTime > System.currentTimeMillis())
        {
            m_cHandler.postDelayed(new Runnable() 
            {
                @Override
                public void run() 
                {
                    if(System.currentTimeMillis() < m_lShakeExpireTime)
                    {
                        Log.d(TAG, "delayRestoreBrightness() - Not done waiting, waiting for " + (m_lShakeExpireTime - System.currentTimeMillis()) + " milliseconds");
                        delayRestoreBrightness();
                    }
                    else
                        restoreBrightness();
                }
            }, m_lShakeExpireTime - System.currentTimeMillis());
            Log.d(TAG, "delayRestoreBrightness() - Restoring in " + (m_lShakeExpireTime - System.currentTimeMillis()) + " milliseconds");
        }
    }
    
    protected int getBrightness()
    {
        int  iReturn;
        
        // Falls back to 40 when the brightness setting cannot be read.
        iReturn = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 40); 
        
        return iReturn;
    }
    
    protected int getBrightnessMode()
    {
        int  iReturn;
        
        iReturn = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL); 
        
        return iReturn;
    }

    protected void restoreBrightness()
    {
        // Needs both the bright flag and a saved value. The flag is cleared here, so a second
        // call, such as from onDestroy after the timer has already fired, does nothing.
        if(m_bIsBright && m_iOriginalBrightness >= 0) 
        {
            Log.d(TAG, "restoreBrightness()");
            setBrightness(m_iOriginalBrightness, m_iOriginalBrightnessMode);
            m_bIsBright = false;
            if(m_cWakeLock != null)
            {
                m_cWakeLock.release();
                m_cWakeLock = null;
            }
            Toast.makeText(this, getString(R.string.shake_bright_off), Toast.LENGTH_LONG).show();
        }
    }
    
    protected void setBrightness(int iBrightness, int iBrightnessMode)
    {
        // The brightness is applied from a short-lived activity
        Intent cActivityIntent = new Intent(this, ShakeSensorActivity.class);
        // The activity is started from a service context, not from an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        cActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cActivityIntent.putExtra(ShakeSensorActivity.EXTRA_BRIGHTNESS, iBrightness);
        cActivityIntent.putExtra(ShakeSensorActivity.EXTRA_BRIGHTNESS_MODE, iBrightnessMode);
        startActivity(cActivityIntent);
    }
    
    /**
     * Absolute wall-clock time in ms when full brightness should end. handleShake and
     * setFullBrightness set it.
     */
    protected long   m_lShakeExpireTime    = 0;
    /**
     * Length of the bright period in ms, loaded from the shakeBrightTimeout preference each time
     * brightness is raised.
     */
    protected int    m_iBrightnessDuration = 0;
    
    /**
     * Shows an empty layout, applies the brightness passed in the extras, and finishes itself 300
     * ms later.
     */
    public static class ShakeSensorActivity extends Activity
    {
        public static final String  EXTRA_BRIGHTNESS        = "extraBrightness";
        public static final String  EXTRA_BRIGHTNESS_MODE   = "extraBrightnessMode";
        
        protected int               m_iBrightness     = 0;
        protected int               m_iBrightnessMode = 0;
        protected Handler           m_cHandler      = null;
        
        @Override
        protected void onCreate(Bundle savedInstanceState) 
        {
            super.onCreate(savedInstanceState);
            // Defaults are 50 and manual mode if the extras are missing.
            m_iBrightness     = getIntent().getIntExtra(EXTRA_BRIGHTNESS, 50);
            m_iBrightnessMode = getIntent().getIntExtra(EXTRA_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            setContentView(R.layout.empty);
        }
        
        @Override
        protected void onStart() 
        {
            super.onStart();
            // Applied in onStart, when the activity has a window whose attributes can be changed.
            setBrightness(m_iBrightness, m_iBrightnessMode);
            m_cHandler = new Handler();
            m_cHandler.postDelayed(new Runnable() 
            {
                @Override
                public void run() 
                {
                    // The short delay lets the new window brightness take effect before the
                    // activity goes away.
                    finish();
                }
            }, 300);
        }
        
        protected void setBrightness(int iBrightness, int iBrightnessMode)
        {
            // Writes the system-wide settings, so the level remains after this activity closes.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, iBrightness);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, iBrightnessMode);
            
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // The window wants a fraction from 0 to 1. For example, 128 becomes 128/255 ≈ 0.502,
            // and 255 is set to exactly 1.0.
            if(iBrightness == 255)
                lp.screenBrightness = 1.0f;
            else
                lp.screenBrightness = (float)(iBrightness * (1.0 / 255.0));
            getWindow().setAttributes(lp);
        }
    }
    
    protected void initializeScreenReceiver()
    {
        // Removing the listener while the screen is off stops readings, and so stops shakes, until
        // a screen-on broadcast registers it again.
        m_cScreenReceiver = new BroadcastReceiver() 
        {
            @Override
            public void onReceive(Context context, Intent intent)  
            {
                SensorManager cSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
                if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) 
                    cSensorManager.unregisterListener(ShakeSensor.this, m_cSensor);
                else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
                    cSensorManager.registerListener(ShakeSensor.this, m_cSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        };
    }
    
    protected class ShakeEvent
    {
        public long    m_lTime  = 0L;
        public double  m_fForce = 0.0d;
        
        public ShakeEvent()
        {
            
        }
    }
    
    // Detect a shake from the accelerometer values
    protected void doShakeDetection(float fValues[])
    {
        long   lTimeDiff = 0;
        
        double fX = fValues[0];
        double fY = fValues[1];
        double fZ = fValues[2];
        
        // A reading of all zeros means there is no previous sample. The values are stored as the
        // baseline, and no force is calculated on this first call.
        if(m_fLastX == 0.0d && m_fLastY == 0.0d && m_fLastZ == 0.0d)
        {
            m_fLastX = fX;
            m_fLastY = fY;
            m_fLastZ = fZ;
        }
        else
        {
            // Calculate the magnitude of force using the change in values
            double fForce = Math.sqrt(Math.pow(m_fLastX - fX, 2) + Math.pow(m_fLastY - fY, 2) + Math.pow(m_fLastZ - fZ, 2));
            
            m_fLastX = fX;
            m_fLastY = fY;
            m_fLastZ = fZ;
            
            if(System.currentTimeMillis() - m_lLastShakeTime > SHAKE_RESET_TIME)
                m_iShakeCounter = 0;
            
            long lTimeNow  = System.currentTimeMillis();
            // Samples older than SHAKE_RESET_TIME (1000 ms) drop out of the window.
            long lTimeOld = lTimeNow - SHAKE_RESET_TIME;
            
            ShakeEvent cShakeEvent = new ShakeEvent();
            cShakeEvent.m_lTime = lTimeNow;
            cShakeEvent.m_fForce = fForce;
            m_arrayShakeEvents.add(cShakeEvent);

            double fTotalForce = 0.0d;
            // Walks backwards, so removing an entry by index does not shift the entries still to
            // be checked.
            for(int iIndex = m_arrayShakeEvents.size() - 1; iIndex >= 0; iIndex--)
            {
                ShakeEvent cTestShake = m_arrayShakeEvents.get(iIndex);
                if(cTestShake.m_lTime < lTimeOld)
                    m_arrayShakeEvents.remove(iIndex);
                else
                    fTotalForce += cTestShake.m_fForce;
            }
            
            // For example, with the default threshold of 50, forces of 12, 15 and 25 within one
            // second sum to 52 and trigger a shake.
            if(fTotalForce > SHAKE_FORCE_TOTALTHRESHOLD)
            {
                lTimeDiff = System.currentTimeMillis() - m_lLastShakeHandled;
                // Sums over the threshold within 200 ms of the last handled shake are ignored, but
                // the samples are still cleared below.
                if(lTimeDiff >= 200)
                    handleShake();
                
                // Clearing the window means the next shake has to build up its own total from
                // scratch.
                m_arrayShakeEvents.clear();
            }
        }
    }
    
    public static boolean startService(Context cContext) 
    {
        // Returns true when the platform returns the started service's component name, and false
        // when it returns null.
        return (cContext.startService(new Intent(cContext, ShakeSensor.class)) == null) ? false : true;
    }

    public static boolean stopService(Context cContext) 
    {
       // Returns whether a running instance of the service was asked to stop.
       return cContext.stopService(new Intent(cContext, ShakeSensor.class));
    }
    
    // If the device was shaken
    protected void handleShake()
    {
        boolean  bWasBright = m_bIsBright;
        
        Log.d(TAG, "handleShake()");
        
        m_lLastShakeHandled = System.currentTimeMillis();
        // Setting the expiry before setFullBrightness lets a repeated shake extend the pending
        // timer. A first shake reloads the duration and sets the expiry again inside
        // setFullBrightness.
        m_lShakeExpireTime = System.currentTimeMillis() + m_iBrightnessDuration;
        
        setFullBrightness();
        // The shake broadcast goes out only for a shake while the screen is already bright. A
        // first shake only raises brightness.
        if(bWasBright)
        {
            Intent cIntent = new Intent(CUSTOM_INTENT_SHAKE);
            sendBroadcast(cIntent);
        }
    }
    
    /**
     * Set the sensitivity of the shake brightness sensor
     * 
     * @param   dSensitivity  the sensitivity in positive numbers up to 100
     */
    public static void setSensitivity(double dSensitivity)
    {
	   // A higher sensitivity gives a lower total-force threshold. For example, a sensitivity of
	   // 80 sets the threshold to 20, and 100 sets it to 0, so any movement triggers a shake.
	   SHAKE_FORCE_TOTALTHRESHOLD = 100.0d - dSensitivity;
    }
}
