/*
 * A RelativeLayout whose constructors and touch dispatch all defer to the superclass, so it lays
 * out and delivers touches exactly like a plain RelativeLayout.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ClxRelativeLayout extends RelativeLayout
{
	public static final String TAG = "ClxRelativeLayout";

	public ClxRelativeLayout(Context context) 
	{
		super(context);
	}

	public ClxRelativeLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public ClxRelativeLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent cEvent) 
	{
		return super.dispatchTouchEvent(cEvent);
	}
}
