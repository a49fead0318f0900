/*
 * Display size codes and their user-facing names, with getDisplaySizeName choosing between two
 * label sets depending on App.useNewInterface.
 */
package com.zaldanix.clusbsync;

import android.content.Context;

public class DisplaySize
{
	public static final int DISPLAYSIZE_NONE = 0;
	public static final int DISPLAYSIZE_BUSINESS = 1;
	public static final int DISPLAYSIZE_DELIGHTFUL = 2;
	/**
	 * Shares the value 2 with DISPLAYSIZE_DELIGHTFUL, so it gets the same name.
	 */
	public static final int DISPLAYSIZE_DEFAULT = 2;
	public static final int DISPLAYSIZE_TYPEA = 3;

	public static String getDisplaySizeName(Context cContext, int iDisplaySize)
	{
		String sDisplayName = null;
		if(App.useNewInterface(cContext))
		{
			// Under the new interface BUSINESS reads as medium, DELIGHTFUL as large and TYPEA as
			// small; NONE or any unlisted value returns null.
			switch(iDisplaySize)
			{
				case DISPLAYSIZE_BUSINESS:
					sDisplayName = cContext.getString(R.string.option_showmedium);
					break;
					
				case DISPLAYSIZE_DELIGHTFUL:
					sDisplayName = cContext.getString(R.string.option_showlarge);
					break;

				case DISPLAYSIZE_TYPEA:
					sDisplayName = cContext.getString(R.string.option_showsmall);
					break;
			}
		}
		else
		{
			switch(iDisplaySize)
			{
				case DISPLAYSIZE_BUSINESS:
					sDisplayName = cContext.getString(R.string.option_showbusiness);
					break;
					
				case DISPLAYSIZE_DELIGHTFUL:
					sDisplayName = cContext.getString(R.string.option_showdelightful);
					break;

				case DISPLAYSIZE_TYPEA:
					sDisplayName = cContext.getString(R.string.option_showtypea);
					break;
			}
		}
		return sDisplayName;
	}
}
