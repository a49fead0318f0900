/*
 * Wraps an image from a file path, stream or bitmap in a BitmapDrawable for the given resources.
 * Only the file-path variant checks the file size, and it decodes files larger than 10,000,000
 * bytes at reduced resolution.
 */
package com.zaldanix.clusbsync;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.InputStream;

public class ClxBitmapDrawable 
{
	public static BitmapDrawable getBitmapDrawable(Resources res, String imageFilePath)
	{
		File imageFile = new File(imageFilePath);
		BitmapDrawable cbdReturn = null;
		long lMaxSize=10000000; 

		if ( imageFile.length() > lMaxSize )
		{
            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            // The long division runs first and the square root is truncated before the multiply. A
            // 40,000,000-byte file gives sqrt(4) = 2 and a sample size of 8, while any file above
            // 10,000,000 and below 40,000,000 bytes gives 4.
            bfOptions.inSampleSize = (int) Math.sqrt(imageFile.length()/lMaxSize)*4;
		    Bitmap bmThumbnail = BitmapFactory.decodeFile(imageFilePath, bfOptions);
		    cbdReturn = new BitmapDrawable(res, bmThumbnail);
		    cbdReturn.setTargetDensity(res.getDisplayMetrics());
		}
		else
		{
		    cbdReturn = new BitmapDrawable(res, imageFilePath);
		    cbdReturn.setTargetDensity(res.getDisplayMetrics());
		}//End if image is too big or not
		
        return cbdReturn;
	}//End getBitmapDrawable(String)
	
	public static BitmapDrawable getBitmapDrawable(Resources res, InputStream imageIS)
	{
		BitmapDrawable cbdReturn = new BitmapDrawable(res, imageIS);
		
        return cbdReturn;
	}//End getBitmapDrawable(InputStream)

	public static BitmapDrawable getBitmapDrawable(Resources res, Bitmap bitmap)
	{
		BitmapDrawable cbdReturn = new BitmapDrawable(res, bitmap);
		
        return cbdReturn;
	}//End getBitmapDrawable(Bitmap)
}//End ClxBitmapDrawable
