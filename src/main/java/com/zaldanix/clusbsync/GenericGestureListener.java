/*
 * Turns horizontal fling gestures into next and previous callbacks on the listener given at
 * construction. The constructor sizes the swipe thresholds from the screen's display metrics.
 * onFling then checks each fling's horizontal distance, horizontal speed and vertical drift
 * against those thresholds. The thresholds are set only in the constructor and keep their values
 * afterwards.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GenericGestureListener extends GestureDetector.SimpleOnGestureListener
{
    public static final String TAG = "GenericGestureListener";
    
    // What is the smallest X distance we should check for?  
    private int MIN_DISTANCE_X = 100;
    /**
     * These defaults stay in effect when no display metrics are available. The velocity default is
     * also kept when it is already at most half the distance threshold.
     */
    private int MIN_VELOCITY_X = 200;
    private int MAX_DISTANCE_Y = 100;
    
    private Context context;

    public interface GestureListener {
        public void onNext();
        public void onPrevious();
    }
    /**
     * May be null, in which case flings are still measured but nobody is notified.
     */
    private GestureListener listener = null;
    
    public GenericGestureListener(Context contextIn, GestureListener listenerIn)
    {        
        this.context = contextIn;
        this.listener = listenerIn;
        
        DisplayMetrics dm = App.getDisplayMetrics(this.context);
        if (dm != null)
        {
            // Example: a width of 1080 and a height of 1920 on a screen that is not extra large
            // give MIN_DISTANCE_X 360, MIN_VELOCITY_X min(200, 180) = 180, and MAX_DISTANCE_Y 192.
            MIN_DISTANCE_X = dm.widthPixels / 3;
            
            if (DejaLink.isXLargeScreen(this.context))
                MIN_DISTANCE_X = MIN_DISTANCE_X / 2;
            
            if (MIN_VELOCITY_X > MIN_DISTANCE_X / 2)
                MIN_VELOCITY_X = MIN_DISTANCE_X / 2;
            
            MAX_DISTANCE_Y = dm.heightPixels / 10;
            
            if (DejaLink.isXLargeScreen(this.context))
                MAX_DISTANCE_Y = MAX_DISTANCE_Y * 2;
        }
        
        Log.d(TAG, "MIN_DISTANCE_X = " + MIN_DISTANCE_X + ", MIN_VELOCITY_X = " + MIN_VELOCITY_X + ", MAX_DISTANCE_Y = " + MAX_DISTANCE_Y);
    }

    @Override 
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // Without both endpoints no distance can be measured, so the fling is ignored.
        if (e1 == null || e2 == null) 
            return false;
        
        try
        {
            float distanceX = 0;
            float distanceY = 0;
            
            distanceX = e2.getX() - e1.getX();
            distanceY = e2.getY() - e1.getY();

            Log.d(TAG, "Y Distance: " + distanceY);
            
            Log.d(TAG, "onFling(" + distanceX + ", " + velocityX + ")");
            // Only mostly horizontal flings that are long and fast enough count
            if (Math.abs(distanceX) >= MIN_DISTANCE_X && 
                Math.abs(velocityX) >= MIN_VELOCITY_X &&
                Math.abs(distanceY) < MAX_DISTANCE_Y)
            {
                // Right to left
                if (distanceX < 0)
                    onNext();
                else
                    onPrevious();
            }
        }
        catch (Exception e)
        {
            // Exceptions, including any thrown by the listener callbacks, are logged and
            // swallowed.
            Log.e(TAG, "onFling()", e);
        }

        // Always false, even after a callback fires, so the fling is never reported as consumed.
        return false;
    }
    
    private void onNext()
    {
        if (listener != null)
            listener.onNext();
    }
    
    private void onPrevious()
    {
        if (listener != null)
            listener.onPrevious();
    }
}
