/*
 * Copies the device manufacturer into a static field; call initialize before reading it.
 */
package com.zaldanix.clusbsync;

import android.os.Build;

public class ClxBuild 
{
    public static String MANUFACTURER;
	
	public static void initialize()
	{
	    MANUFACTURER = Build.MANUFACTURER;
	}//End initialize()
}//End ClxBuild
