package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
*	This is a generic Utility class with static functions to perform common operations that are useful for all projects.
**/
public class Utility
 {	
	private static final String TAG = "Utility"; //string constant used to tag we print out in LogCat

	/**
	 * Density-independent; getSmallHeight multiplies it by the display density.
	 */
	public static final int SMALL_HEIGHT = 35; //default edit text height in pixels for smaller fields
	/**
	 * Multiplied by density in getSmallTextSize, which returns scaled pixels.
	 */
	public static final int SMALL_TEXTSIZE = 9; //default text size in points for smaller fields
	
	/**
	 * Create specialized Array Adaptor to make it easier to load items in a spinner
	 * @param oItems items to add to spinner
	 * @return nothing
	 * @see #fillSpinner(ButtonSpinner, Context, Object[], boolean)
	 * @see #fillSpinner(Spinner, Context, Object[], boolean, boolean)
	 */
	public static void fillSpinner(ButtonSpinner oSpinner, Context oContext, Object[] oItems )
	 {
		fillSpinner(oSpinner, oContext, oItems, false); 
	 }

	/**
	 * Create specialized Array Adaptor to make it easier to load items in a spinner
	 * @param oItems items to add to spinner
	 * @return nothing
	 * @see #fillSpinner(ButtonSpinner, Context, Object[], boolean, boolean)
	 */
	public static void fillSpinner(Spinner oSpinner, Context oContext, Object[] oItems )
	 {
		fillSpinner(oSpinner, oContext, oItems, false); 
	 }

	/**
	 * Create specialized Array Adaptor to make it easier to load items in a spinner
	 * @param oItems items to add to spinner
	 * @param bSort Should we sort the array
	 * @return nothing
	 * @see #fillSpinner(ButtonSpinner, Context, Object[])
	 * @see #fillSpinner(ButtonSpinner, Context, Object[], boolean, boolean)
	 */
	public static void fillSpinner(ButtonSpinner oSpinner, Context oContext, Object[] oItems, boolean bSort )
	 {
		fillSpinner(oSpinner, oContext, oItems, bSort, false); 
	 }

	/**
	 * Create specialized Array Adaptor to make it easier to load items in a spinner
	 * @param oItems items to add to spinner
	 * @param bSort Should we sort the array
	 * @return nothing
	 * @see #fillSpinner(Spinner, Context, Object[])
	 * @see #fillSpinner(Spinner, Context, Object[], boolean, boolean)
	 */
	@SuppressWarnings("unchecked")
	public static void fillSpinner(Spinner oSpinner, Context oContext, Object[] oItems, boolean bSort )
	 {
		fillSpinner(oSpinner, oContext, oItems, bSort, false); 
	 }

	/**
	 * Create specialized Array Adaptor to make it easier to load items in a spinner
	 * @param oItems items to add to spinner
	 * @param bSmall Should we use the smaller layout for spinner items 
	 * @param bSort Should we sort the array
	 * @return nothing
	 * @see #fillSpinner(ButtonSpinner, Context, Object[])
	 * @see #fillSpinner(ButtonSpinner, Context, Object[], boolean)
	 */
	public static void fillSpinner(ButtonSpinner oSpinner, Context oContext, Object[] oItems, boolean bSort, boolean bSmall)
	 {
		// bSmall only picks the closed spinner layout; the drop-down layout is always the platform
		// one.
		if(bSmall)
			fillSpinner(oSpinner, oContext, oItems, bSort, R.layout.simple_spinner_item_small);
		else
			fillSpinner(oSpinner, oContext, oItems, bSort, android.R.layout.simple_spinner_item); 
	 }
	
	/**
	 * Create specialized Array Adaptor to make it easier to load items in a spinner
	 * @param oItems items to add to spinner
	 * @param bSmall Should we use the smaller layout for spinner items 
	 * @param bSort Should we sort the array
	 * @return nothing
	 * @see #fillSpinner(Spinner, Context, Object[])
	 * @see #fillSpinner(Spinner, Context, Object[], boolean)
	 */
	@SuppressWarnings("unchecked")
	public static void fillSpinner(Spinner oSpinner, Context oContext, Object[] oItems, boolean bSort, boolean bSmall)
	 {
		if(bSmall)
			fillSpinner(oSpinner, oContext, oItems, bSort, R.layout.simple_spinner_item_small);
		else
			fillSpinner(oSpinner, oContext, oItems, bSort, android.R.layout.simple_spinner_item); 
	 }

	/**
	 * Create specialized Array Adaptor to make it easier to load items in a spinner
	 * items are optionally sorted
	 * @param oSpinner fill this spinner
	 * @param oContext the context to use
	 * @param oItems items to add to spinner
	 * @param bSort Should we sort the array
	 * @param iLayoutId resource id of the layout to use 
	 * @return nothing
	 * @see #fillSpinner(Spinner oSpinner, Context oContext, Object oItems[]) 
	 * @see #fillSpinner(Spinner oSpinner, Context oContext, ArrayList<SpinnerItem> oItems)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void fillSpinner(Spinner oSpinner, Context oContext, Object oItems[], boolean bSort, int iLayoutId)
	 {
		// Sorting is in place, so the caller's array is reordered. Elements must be mutually
		// Comparable; SpinnerItem compares by display name.
		if(bSort)
		Arrays.sort(oItems);
		
		ArrayAdapter<Object> oArrayAdapter = new UtilityArrayAdapter<Object>(oContext, iLayoutId);
		// Without bSort a null array leaves an empty list in the spinner.
		if(oItems != null)
			for(Object oItem: oItems)
				oArrayAdapter.add(oItem);

        // Specify the layout to use when the list of choices appears
        oArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        oSpinner.setAdapter(oArrayAdapter);
	 }

	/**
	 * Create specialized Array Adaptor to make it easier to load items in a spinner
	 * items are optionally sorted
	 * @param oSpinner fill this spinner
	 * @param oContext the context to use
	 * @param oItems items to add to spinner
	 * @param bSort Should we sort the array
	 * @param iLayoutId resource id of the layout to use 
	 * @return nothing
	 * @see #fillSpinner(ButtonSpinner oSpinner, Context oContext, Object oItems[]) 
	 */
	@SuppressWarnings({"unchecked", "rawtypes" })
	public static void fillSpinner(ButtonSpinner oSpinner, Context oContext, Object oItems[], boolean bSort, int iLayoutId)
	 {
		// Sorts the caller's array in place, as the Spinner version does.
		if(bSort)
		Arrays.sort(oItems);
		
		ArrayAdapter<Object> oArrayAdapter = new UtilityArrayAdapter<Object>(oContext, iLayoutId);
		if(oItems != null)
			for(Object oItem : oItems)
				oArrayAdapter.add(oItem);

        // Specify the layout to use when the list of choices appears
        oArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        oSpinner.setAdapter(oArrayAdapter);
	 }
	
	/**
	 * Create specialized Array Adaptor to make it easier to load items in a spinner
	 * items are not sorted
	 * @param oItems items to add to spinner, it is a java util ArrayList<SpinnerItem>
	 * @return nothing
	 * @see #fillSpinner(Spinner, Context, Object[]) 
	 */
	@SuppressWarnings("unchecked")
	public static void fillSpinner(Spinner oSpinner, Context oContext, ArrayList<SpinnerItem> oItems)
	 {
		// Copied into a SpinnerItem array in list order; no sort is done.
		Object oObjects[] = new SpinnerItem[oItems.size()];
		oObjects = oItems.toArray(oObjects);
		fillSpinner(oSpinner, oContext, oObjects);
	 }
	
	/**
	* Read an asset file in and get the entire contents as a string
	* @param oContext an Android Context that can be used to access the resources
	* @param sAssetName name of the asset
	* @return file contents, null if there is a problem
	 */
	public static String getAssetAsString(Context oContext, String sAssetName)
	 {
		String sReturn = null; 
		try 
		 {
		    Resources oResources = oContext.getResources();
		    AssetManager oAssetManager = oResources.getAssets();
		    // Open the text file as a raw input stream
		    InputStream oInputStream = oAssetManager.open(sAssetName);
		    
		    sReturn = getStringFromInputStream(oInputStream);
		    oInputStream.close();
		 }
		catch (Exception e) 
		 { Log.e(TAG, "getAssetAsString()", e); }
		
		return sReturn;
	 }
	
	/**
	* Read an input stream in and get the contents as a string
	* @param oStream an input stream to read
	* @return text in the stream, null on error, it will strip the BOM
	 */
	public static String getStringFromInputStream(InputStream oStream)
	 {
		return getStringFromInputStream(oStream, null);
	 }
	
	/**
	* Read an input stream in and get the contents as a string
	* @param oStream an input stream to read
	* @return text in the stream, null on error, it will strip the BOM
	 */
	public static String getStringFromInputStream(InputStream oStream, String sCharset)
	 {
		String sText = null;
		try 
		 {
		    byte[] bytes = getBytesFromInputStream(oStream);
		    
		    //check for BOM
		    int iOffset = 0;
		    // EF BB BF is the UTF-8 byte order mark. It is skipped, and it selects UTF-8 only when
		    // the caller gave no charset. Without a mark or a charset, the platform default
		    // charset decodes the bytes.
		    if(bytes.length >= 3 && bytes[0] == (byte)0xEF && bytes[1] == (byte)0xBB && bytes[2] == (byte)0xBF)
		     {
			    if(sCharset == null)
			    	sCharset = "UTF8"; //BOM typically used for UTF-8
			    //strip off the BOM
			    iOffset = 3;
		     }

		    if(sCharset == null)
		    	sText = new String(bytes, iOffset, bytes.length-iOffset);
		    else
		    	sText = new String(bytes, iOffset, bytes.length-iOffset, sCharset);
		 }
		catch (Exception e) 
		 {
			Log.e(TAG, "getStringFromInputStream()", e);
		 }
		
		return sText;
	 }

	/**
	 * Get the entire contents of an InputStream as raw binary data
	 * @param oStream input stream to get the data from
	 * @return all data from the input stream as read from the current offset
	 */
	public static byte[] getBytesFromInputStream(InputStream oStream)
	 {
		int iChunk = 1024;
	    byte[] buffer = new byte[iChunk];
	    int iBytesRead = 0;
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    try 
	     {
			iBytesRead = oStream.read(buffer, 0, iChunk);
		    // A read shorter than the 1024 byte chunk, with nothing reported available, ends the
		    // loop without another blocking read. The result then holds only what had arrived by
		    // that point. The stream is left open for the caller.
		    while (iBytesRead > 0)
		     {
		        baos.write(buffer, 0, iBytesRead);
		        
		        //this will avoid calling the read if we have a short read
		        if(iBytesRead == iChunk || oStream.available() > 0)
		        	iBytesRead = oStream.read(buffer, 0, iChunk);
		        else
		        	iBytesRead = 0;
		     }
		 }
	    catch (Exception e) 
	     { Log.e(TAG, "getBytesFromInputStream()", e); }

	    // Never null: after a read error the bytes gathered so far are returned.
	    return baos.toByteArray();
	 }
	
	/**
	* Gets the version code of this application
	* @return the build number of the application
	 */
	public static long getVersionCode(Context oContext)
	 {
		// -1 when there is no context, no package manager, or the lookup fails.
		long iVersionCode = -1; 

		try 
		 {	 
			if(oContext != null)
			 {
				PackageManager oPackageManager = oContext.getPackageManager();
				if(oPackageManager != null)
					iVersionCode = oPackageManager.getPackageInfo(oContext.getPackageName(), 0).versionCode;
			 }
		 }
		catch (Exception e) 
		 { Log.e(TAG, "getVersionCode()", e); }

		return iVersionCode;
	 }

	/**
	* Gets the version name of this application
	* @return the version name of the application
	 */
	public static String getVersionName(Context oContext)
	 {
		String sVersionName = null; 

		try 
		 {	
			if(oContext != null)
			 {
				PackageManager oPackageManager = oContext.getPackageManager();
				if(oPackageManager != null)
					sVersionName = oPackageManager.getPackageInfo(oContext.getPackageName(), 0).versionName;
			 }
		 }
		catch (Exception e) 
		 { Log.e(TAG, "getVersionName()", e); }
		
		return sVersionName;
	 }

	/**
	* iterate over a content values item and check them all
	* to see if they are a string and have a value.  If any
	* have a non-null value then return false, otherwise true
	* @return true if all text strings in ContentValue are blank or null
	 */
	public static boolean areAllValuesBlank(ContentValues oContentValues)
	 {
		return areAllValuesBlank(oContentValues, false, null);
	 }

	/**
	* iterate over a content values item and check them all
	* to see if they are a string and have a value.  If any
	* have a non-null value then return false, otherwise true
	* @return true if all text strings in ContentValue are blank or null
	 */
	public static boolean areAllValuesBlank(ContentValues oContentValues, boolean bIgnoreNonString)
	 {
		return areAllValuesBlank(oContentValues, bIgnoreNonString, null);
	 }

	/**
	* iterate over a content values item and check them all
	* to see if they are a string and have a value.  If any
	* have a non-null value then return false, otherwise true
	* we can also ignore certain fields
	* @param oContentValues the Content Values object to check
	* @return true if all text strings in ContentValue are blank or null
	 */
	public static boolean areAllValuesBlank(ContentValues oContentValues, boolean bIgnoreNonString, String[] sIgnore)
	 {
		HashMap<String, Boolean> oIgnoreHash = null;
		if(sIgnore != null && sIgnore.length > 0)
		 {
			oIgnoreHash = new HashMap<String, Boolean>();
			for(String sTemp:sIgnore)
				oIgnoreHash.put(sTemp, true);
		 }
		
		// Null or empty values count as all blank.
		if(oContentValues != null && oContentValues.size() != 0)
		 {
			Object oValue = null;
			Set<Map.Entry<String, Object>> oSet = oContentValues.valueSet();
			if(oSet != null)
			 {
				//iterate over all ContentValue entries
				Iterator<Map.Entry<String, Object>> oIterator = oSet.iterator();
				// The size check above guarantees next() has an entry here.
				Map.Entry<String, Object> oEntry = oIterator.next();
				while(oEntry != null)
				 {
					//get the result and examine it
					oValue = oEntry.getValue();
					// Only String values can count as blank, and null values never make the result
					// false. An ignored key is skipped only when its value is a String, so an
					// ignored non-String value still returns false unless bIgnoreNonString is set.
					// {name: null, age: 5} gives false by default and true with bIgnoreNonString.
					if(oValue != null && oValue.getClass().equals(String.class))
					 {
						//if non-null then had data and can return
						if(!((String)oValue).equals("") && (oIgnoreHash == null || oIgnoreHash.get(oEntry.getKey()) == null))
							return false;
					 }
					else if(oValue != null)
					 {
						if(!bIgnoreNonString)
							return false;
					 }
	
					//get the next entry
					if(oIterator.hasNext())
						oEntry = oIterator.next();
					else
						oEntry = null;
				 }
			 }
		 }
		
		//if we got here then no non-blank entries
		return true;
	 }
	
	/**
	* start at top level of the view group and recursively change the appearance.  Bold TextViews
	* get the bold appearance, all others the normal one.
	* @param oParent change the attributes of this control and any child controls
	* @param iTextAppearance the text appearance to use for normal text
	* @param iBoldTextAppearance the text appeaance to use for text specified as bold
	* @return nothing
	 */
	public static void changeAppearance(Context oContext, ViewGroup oParent, int iTextAppearance, int iBoldTextAppearance)
	 {
		changeAppearance(oContext, oParent, iTextAppearance, iBoldTextAppearance, null);
	 }

	/**
	* start at top level of the view group and recursively change the appearance.  Bold TextViews
	* get the bold appearance, all others the normal one.
	* @param oParent change the attributes of this control and any child controls
	* @param iTextAppearance the text appearance to use for normal text
	* @param iBoldTextAppearance the text appeaance to use for text specified as bold
	* @return nothing
	 */
	public static void changeAppearance(Context oContext, ViewGroup oParent, int iTextAppearance, int iBoldTextAppearance, int[] iIgnoreList)
	 {
		changeAppearance(oContext, oParent, iTextAppearance, iBoldTextAppearance, iIgnoreList, 
				iTextAppearance, iTextAppearance, iBoldTextAppearance, iBoldTextAppearance);
	 }

	/**
	* start at top level of the view group and recursively change the appearance.  Bold TextViews
	* get the bold appearance, all others the normal one.
	* @param oParent change the attributes of this control and any child controls
	* @param iTextAppearance the text appearance to use for normal text
	* @param iBoldTextAppearance the text appeaance to use for text specified as bold
	* @return nothing
	 */
	public static void changeAppearance(Context oContext, ViewGroup oParent, int iTextAppearance, int iBoldTextAppearance, int[] iIgnoreList,
			int iTextAppearanceMedium, int iTextAppearanceSmall, int iBoldTextAppearanceMedium, int iBoldTextAppearanceSmall)
	 {
		changeAppearance(oContext, oParent, iTextAppearance, iBoldTextAppearance, iIgnoreList, 
				iTextAppearanceMedium, iTextAppearanceSmall, iBoldTextAppearanceMedium, iBoldTextAppearanceSmall,
				iTextAppearanceSmall, iBoldTextAppearanceSmall);
	 }

	/**
	* start at top level of the view group and recursively change the appearance.  Bold TextViews
	* get the bold appearance, all others the normal one.
	* @param oParent change the attributes of this control and any child controls
	* @param iTextAppearance the text appearance to use for normal text
	* @param iBoldTextAppearance the text appeaance to use for text specified as bold
	* @return nothing
	 */
	public static void changeAppearance(Context oContext, ViewGroup oParent, int iTextAppearance, int iBoldTextAppearance, int[] iIgnoreList,
			int iTextAppearanceMedium, int iTextAppearanceSmall, int iBoldTextAppearanceMedium, int iBoldTextAppearanceSmall,
			int iTextAppearanceHuge, int iBoldTextAppearanceHuge)
	 {
		changeAppearance(oContext, oParent, iTextAppearance, iBoldTextAppearance, iIgnoreList, 
				iTextAppearanceMedium, iTextAppearanceSmall, iBoldTextAppearanceMedium, iBoldTextAppearanceSmall,
				iTextAppearanceHuge, iBoldTextAppearanceHuge, iTextAppearanceSmall, iBoldTextAppearanceSmall);
	 }

	/**
	* start at top level of the view group and recursively change the appearance.  Bold TextViews
	* get the bold appearance, all others the normal one.
	* @param oParent change the attributes of this control and any child controls
	* @param iTextAppearance the text appearance to use for normal text
	* @param iBoldTextAppearance the text appeaance to use for text specified as bold
	* @return nothing
	 */
	public static void changeAppearance(Context oContext, ViewGroup oParent, int iTextAppearance, int iBoldTextAppearance, int[] iIgnoreList,
			int iTextAppearanceMedium, int iTextAppearanceSmall, int iBoldTextAppearanceMedium, int iBoldTextAppearanceSmall,
			int iTextAppearanceHuge, int iBoldTextAppearanceHuge, int iButtonAppearance, int iBoldButtonAppearance)
	 {
		
		//put the ignore list in the hash for easy lookup later
		HashMap<Integer, Boolean> oIgnoreList = new HashMap<Integer, Boolean>(); 
		if(iIgnoreList != null)
			for(int iId:iIgnoreList)
				oIgnoreList.put(iId, true);

		//loop thru all the controls in the parent to do object specific updates
		View oView;
		int iCount = oParent.getChildCount();
		for(int i=0; i<iCount; i++)
		 {
			oView = oParent.getChildAt(i);
			// Children without an id have View.NO_ID and are skipped only if that value is in the
			// list. An ignored group is skipped together with all its children.
			if(!oIgnoreList.containsKey(oView.getId()))
				changeViewAppearance(oContext, oView, iTextAppearance, iBoldTextAppearance, iIgnoreList, iTextAppearanceMedium, 
						iTextAppearanceSmall, iBoldTextAppearanceMedium, iBoldTextAppearanceSmall, iTextAppearanceHuge,
						iBoldTextAppearanceHuge, iButtonAppearance, iBoldButtonAppearance);
		 }
	 }
	
	/**
	 * given a view we will change it's appearance 
	 * @param oView change the attributes of this control and any child controls
	 * @param iTextAppearance the text appearance to use for normal text
	 * @param iBoldTextAppearance the text appeaance to use for text specified as bold
	 * @param iIgnoreList list of control ids to ignore
	 */
	public static void changeViewAppearance(Context oContext, View oView, int iTextAppearance, int iBoldTextAppearance, int[] iIgnoreList,
			int iTextAppearanceMedium, int iTextAppearanceSmall, int iBoldTextAppearanceMedium, int iBoldTextAppearanceSmall,
			int iTextAppearanceHuge, int iBoldTextAppearanceHuge, int iButtonAppearance, int iBoldButtonAppearance)
	 {
		// Nested ViewGroups and AttachmentListControl go through the 11-argument overload, which
		// passes the small appearances as the button ones. So below the top level a size 3
		// CardTextView gets the small look. Card sizes outside 0 to 3 are left unchanged.
		Typeface oTypeface;

		//special dialog sized CardTextViews
		if(oView instanceof CardTextView)
		 {
			boolean bBold = false;
			CardTextView oTextView = (CardTextView) oView;
			// Bold is read from the current typeface before any appearance is applied, because
			// applying one can replace the typeface.
			oTypeface = oTextView.getTypeface();
			if(oTypeface != null && oTypeface.isBold()) 
				bBold = true;
			
			//card text sizes 0 to 3 each have their own appearance pair
			switch(oTextView.getCardTextSize())
			 {
				case CardTextView.LARGE:
					if(bBold)
						oTextView.setTextAppearance(oContext, iBoldTextAppearanceMedium);
					else
						oTextView.setTextAppearance(oContext, iTextAppearanceMedium);
					break;
				case CardTextView.SMALL:
					if(bBold)
						oTextView.setTextAppearance(oContext, iBoldTextAppearanceSmall);
					else
						oTextView.setTextAppearance(oContext, iTextAppearanceSmall);
					break;
				case CardTextView.VERYSMALL:
					if(bBold)
						oTextView.setTextAppearance(oContext, iBoldTextAppearanceHuge);
					else
						oTextView.setTextAppearance(oContext, iTextAppearanceHuge);
					break;
				case CardTextView.MEDIUM:
					if(bBold)
						oTextView.setTextAppearance(oContext, iBoldButtonAppearance);
					else
						oTextView.setTextAppearance(oContext, iButtonAppearance);
					break;
			 }
		 }
		else if(oView instanceof AttachmentListControl)
		 {
			// The attachment list's own layout is skipped, and this ignore list replaces the
			// caller's for everything inside.
			changeAppearance(oContext, (ViewGroup) oView, iTextAppearance, iBoldTextAppearance, new int[] {R.id.linearLayoutAttachmentList},
					iTextAppearanceMedium, iTextAppearanceSmall, iBoldTextAppearanceMedium, iBoldTextAppearanceSmall,
					iTextAppearanceHuge, iBoldTextAppearanceHuge);
		 }
		else if(oView instanceof TextView)
		 {
			TextView oTextView = (TextView) oView;
			oTypeface = oTextView.getTypeface();
			if(oTypeface != null && oTypeface.isBold()) 
				oTextView.setTextAppearance(oContext, iBoldTextAppearance);
			else
				oTextView.setTextAppearance(oContext, iTextAppearance);
		 }
		else if(oView instanceof ViewGroup)
			changeAppearance(oContext, (ViewGroup)oView, iTextAppearance, iBoldTextAppearance, iIgnoreList,
					iTextAppearanceMedium, iTextAppearanceSmall, iBoldTextAppearanceMedium, iBoldTextAppearanceSmall,
					iTextAppearanceHuge, iBoldTextAppearanceHuge);
	 }
	
	/**
	 * Read a file as an array of bytes
	 * @param sPath file to read
	 * @return byte array with file contents
	 */
	public static byte[] getFileAsBytes(String sPath)
	 {
		byte[] oFile = null;
		try 
		 {
			File oIn = new File(sPath);
			// A missing file gives null through the catch; an empty file gives an empty array.
			FileInputStream oInStream = new FileInputStream(oIn);
			oFile = getBytesFromInputStream(oInStream);
			oInStream.close();
	     }
		catch (Exception e) 
		 { Log.e(TAG, "getFileAsBytes()", e); }

		return oFile;
	 }

	/**
	 * Convert an array list into a hash table of the same items.
	 * 
	 * @param oList array to convert
	 * @return hash of the same items
	 */
	public static Hashtable<String, Boolean> ArrayListToHash(ArrayList<String> oList)
	 {
		Hashtable<String, Boolean> oResult = null;
		
		if(oList != null)
		 {
			// Duplicates collapse to one key, and Hashtable throws on a null element.
			oResult = new Hashtable<String, Boolean>();
			for(int i=0,iSize=oList.size(); i<iSize; i++)
				oResult.put(oList.get(i), true);
		 }
		
		return oResult;
	 }

	/**
	 * Convert a list into a separated string
	 * 
	 * @param oList array to convert
	 * @param sSeparator string to put between items in the list
	 * @return single string representing the list
	 */
	public static String ArrayListToString(ArrayList<String> oList, String sSeparator)
	 {
		String sReturn = null;
		
		if(oList != null && sSeparator != null)
		 {
			// An empty list gives null, not an empty string.
			for(int i=0,iSize=oList.size(); i<iSize; i++)
			 {
				if(sReturn == null)
					sReturn = oList.get(i);
				else
					sReturn = sReturn + sSeparator + oList.get(i);
			 }

		 }
		
		return sReturn;
	 }
	
	/**
	 * convert a calender object to GMT.  The object source is assumed to be local time
	 * 
	 * @param oCalendar source date
	 * @return time in milliseconds
	 */
	public static long DateToGMT(Calendar oCalendar)
	 {
		return DateToGMT(oCalendar, true);
	 }
	
	/**
	 * convert a calender object to GMT.  The object source is assumed to be local time
	 * 
	 * @param oCalendar source date
	 * @param bObserveDST automatically take into account DST
	 * @return time in milliseconds
	 */
	public static long DateToGMT(Calendar oCalendar, boolean bObserveDST)
	 {
		// Adds the zone offset so the result holds the calendar's wall-clock fields read as UTC.
		// With a +2 hour zone (7,200,000 ms), 10:00 local is 08:00 UTC in millis and becomes a
		// value that reads 10:00 UTC. The calendar's own zone is used, not the device zone.
		long lResult = oCalendar.getTimeInMillis();
		// Without DST only the raw offset is added, so summer times differ by the DST amount. With
		// DST the offset is the one in force at the original instant.
		if(!bObserveDST)
			lResult += oCalendar.getTimeZone().getRawOffset();
		else
			lResult += oCalendar.getTimeZone().getOffset(lResult);
		
		return lResult;
	 }
	
	/**
	 * convert a date to GMT.  The source is assumed to be local time
	 * 
	 * @param lDate source date
	 * @return time in milliseconds
	 */
	public static long DateToGMT(long lDate)
	 {
		return DateToGMT(lDate, true);
	 }
	
	/**
	 * convert a date to GMT.  The source is assumed to be local time
	 * 
	 * @param lDate source date
	 * @param bObserveDST automatically take into account DST
	 * @return time in milliseconds
	 */
	public static long DateToGMT(long lDate, boolean bObserveDST)
	 {
		// Default-zone calendar; with bObserveDST the offset is the one in force at lDate.
		Calendar oCalendar = Calendar.getInstance();
		oCalendar.setTimeInMillis(lDate);
		return DateToGMT(oCalendar, bObserveDST);
	 }
	
	/**
	 * convert a calender object to local time.  The object source is assumed to be GMT time
	 * 
	 * @param oCalendar source date
	 * @return time in milliseconds
	 */
	public static long DateToLocal(Calendar oCalendar)
	 {
		return DateToLocal(oCalendar, true);
	 }

	/**
	 * convert a calender object to local time.  The object source is assumed to be GMT time
	 * 
	 * @param oCalendar source date
	 * @return time in milliseconds
	 */
	public static long DateToLocal(Calendar oCalendar, boolean bObserveDST)
	 {
		long lResult = 0;
		// Subtracts the device default zone's offset whatever zone the passed calendar has; only
		// its instant is read. In a +2 hour zone, a value reading 10:00 UTC becomes 08:00 UTC,
		// which is 10:00 local.
		Calendar oLocalCalendar = Calendar.getInstance();
		lResult = oCalendar.getTimeInMillis();
		if(!bObserveDST)
			lResult -= oLocalCalendar.getTimeZone().getRawOffset();
		else
			lResult -= oLocalCalendar.getTimeZone().getOffset(lResult);
		
		return lResult;
	 }

	/**
	 * convert a date to local time.  The source is assumed to be GMT time
	 * 
	 * @param lDate source date
	 * @return time in milliseconds
	 */
	public static long DateToLocal(long lDate)
	 {
		return DateToLocal(lDate, true);
	 }

	/**
	 * convert a date to local time.  The source is assumed to be GMT time
	 * 
	 * @param lDate source date
	 * @return time in milliseconds
	 */
	public static long DateToLocal(long lDate, boolean bObserveDST)
	 {
		// The overload below reads only the instant of this calendar, so its GMT zone does not
		// change the result.
		Calendar oCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		oCalendar.setTimeInMillis(lDate);
		return DateToLocal(oCalendar, bObserveDST);
	 }
	
	/**
	 * Make a view of some text into a clickable link.  It will have an underline
	 * @param oTextView the text view to make clickable
	 * @param sLink the link to use
	 * @param oContext the context to use
	 * @param iThemeId this is used to get the correct color if they set a text view themed approach
	 * @return nothing
	 */
	public static void makeURLView(TextView oTextView, final String sLink, final Context oContext, int iThemeId)
	 {
		makeClickableView(oTextView, oContext, iThemeId, new View.OnClickListener()
		 {
			@Override
			public void onClick(View v)
			 {
				try
				 {
					Intent oIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(sLink));
					// Failures to start, such as no app able to open the link, are logged and
					// ignored.
					oContext.startActivity(oIntent);
				 }
				catch (Exception e)
				 { Log.e(TAG, "makeURLView()", e); }
			 }
		 });
	 }
	
	/**
	 * Make some text click-able.  It can also work with views
	 * @param oTextView the text view to make clickable
	 * @param oContext the context to use
	 * @param iThemeId this is used to get the correct color if they set a text view themed approach
	 * @param oOnClickListener listener to use when the view is clicked
	 * @return nothing
	 */
	public static void makeClickableView(TextView oTextView, Context oContext, int iThemeId, View.OnClickListener oOnClickListener)
	 {
		makeClickableView(oTextView, oTextView, oContext, iThemeId, oOnClickListener);
	 }
	
	/**
	 * Make some text click-able.  It can also work with views
	 * @param oTextView the text view to make clickable
	 * @param oView the view to also set the click listener on
	 * @param oContext the context to use
	 * @param iThemeId this is used to get the correct color if they set a text view themed approach
	 * @param oOnClickListener listener to use when the view is clicked
	 * @return nothing
	 */
	public static void makeClickableView(TextView oTextView, View oView, Context oContext, int iThemeId, View.OnClickListener oOnClickListener)
	 {
		int iLinkColor = Color.rgb(210, 250, 190);
		// Dark green only on the two white themes; all other themes get the light green.
		if(iThemeId == R.style.CLTheme_White || iThemeId == R.style.CLThemeCard_White)
			iLinkColor = Color.rgb(25, 125, 50); 
		makeClickableView(oTextView, oView, iLinkColor, false, oOnClickListener);
	 }
	
	/**
	 * Make some text click-able.  It can also work with views
	 * @param oTextView the text view to make clickable
	 * @param iLinkColor the color to use for the link
	 * @param bUnderline not used, the text is always underlined
	 * @param oOnClickListener listener to use when the view is clicked
	 * @return nothing
	 */
	public static void makeClickableView(TextView oTextView, int iLinkColor, boolean bUnderline, View.OnClickListener oOnClickListener)
	 {
		makeClickableView(oTextView, oTextView, iLinkColor, bUnderline, oOnClickListener);
	 }

	/**
	 * Make some text click-able.  It can also work with views
	 * @param oTextView the text view to make clickable
	 * @param oView the view to also set the click listener on
	 * @param iLinkColor the color to use for the link
	 * @param bUnderline not used, the text is always underlined
	 * @param oOnClickListener listener to use when the view is clicked
	 * @return nothing
	 */
	public static void makeClickableView(TextView oTextView, View oView, int iLinkColor, boolean bUnderline, View.OnClickListener oOnClickListener)
	 {
		// Color and underline span the whole text as it is now; text set later does not carry
		// them.
		Spannable oTextSpan = new SpannableString(oTextView.getText()); 
	    oTextSpan.setSpan(new ForegroundColorSpan(iLinkColor), 0, oTextSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    oTextSpan.setSpan(new UnderlineSpan(), 0, oTextSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    oTextView.setText(oTextSpan);
	    
	    if(oOnClickListener != null)
	    {
	    	// With the single-view overloads, oView is the text view itself.
	    	if(oView != null)
	    		oView.setOnClickListener(oOnClickListener);
	    	else
	    		oTextView.setOnClickListener(oOnClickListener);
	    }
	 }
	
	/**
	 * Where level of Red, Blue and Green in an RGB value and convert it to a Hue Saturation
	 * Luminance value.  H=0-360, S=0.0-1.0,L=0.0-1.0
	 * @param iColor color to convert to HSL, RGB values come from Color.red, etc. in range of 0-255
	 * @return HSL values are in range from 0 to 1.0, except for h which is 0 to 360
	 */
	public static ColorHSL convertColor(int iColor)
	 {
		// Alpha is ignored. Pure red gives h 0, s 1 and l 0.5.
		ColorHSL oHSL = new ColorHSL();
		
		double dRed = Color.red(iColor)/255.0;
		double dGreen = Color.green(iColor)/255.0;
		double dBlue = Color.blue(iColor)/255.0;
		double dMin = Math.min(Math.min(dRed, dGreen), dBlue);
		double dMax = Math.max(Math.max(dRed, dGreen), dBlue);

		//calculate luminance
		oHSL.l = (dMax+dMin)/2.0;
		
		//if max and min are the same then we have a shade of gray
		if(dMax == dMin)
		 {
			// Gray has no hue. Setting h and s here keeps the divisions below from ever seeing max
			// equal to min.
			oHSL.s = 0;
			oHSL.h = 0;
		 }
		else
		 {
			//calculate saturation
			if(oHSL.l < 0.5)
				oHSL.s = (dMax-dMin)/(dMax+dMin);
			else
				oHSL.s = (dMax-dMin)/(2.0-dMax-dMin);

			//calculate the hue
			if(dRed == dMax)
				oHSL.h = (dGreen-dBlue)/(dMax-dMin);
			else if(dGreen == dMax)
				oHSL.h = 2.0+(dBlue-dRed)/(dMax-dMin);
			else if(dBlue == dMax)
				oHSL.h = 4.0+(dRed-dGreen)/(dMax-dMin);
	
			//fix hue
			oHSL.h = oHSL.h*60;
			// Hues below zero wrap around. Red plus blue (255,0,255) gives a raw -1 sextant, which
			// is -60 degrees and becomes 300.
			if(oHSL.h < 0)
				oHSL.h += 360.0;
		 }
		
		return oHSL;
	 }
	
	/**
	 * Where level of Hue Saturation and Luminance.  H=0-360, S=0.0-1.0,L=0.0-1.0, convert it to RGB
	 * @param oHSL Converter to RGB using HSL, HSL values are in range from 0 to 1.0, except for h 0 to 360
	 * @return value to use with Color.rgb() type methods
	 */
	public static int convertColor(ColorHSL oHSL)
	 {
		int iRed = 0, iGreen = 0, iBlue = 0;
		
		if(oHSL.s == 0.0)
		 {
		    // Gray: every channel is the luminance, and 0.5 gives 127 because the cast truncates.
		    iRed = (int)(oHSL.l * 255);
			iGreen = (int)(oHSL.l * 255);
			iBlue = (int)(oHSL.l * 255);
		 }
		else 
		 {
		    double dTemp1 = 0.0, dTemp2 = 0;
		    double dTempRed = 0.0, dTempGreen = 0, dTempBlue = 0;
		    double dValue = 0.0;

		    if(oHSL.l < 0.5)
		    	dTemp2 = oHSL.l * (1+oHSL.s);
		    else
		    	dTemp2 = (oHSL.l+oHSL.s) - (oHSL.l*oHSL.s);
		    	
		    dTemp1 = 2*oHSL.l - dTemp2;
		    
		    // Each channel samples the hue circle a third apart: red 120 degrees ahead, blue 120
		    // behind.
		    dTempRed = oHSL.h/360.0 + 1.0/3.0;
		    dTempGreen = oHSL.h/360.0;
		    dTempBlue = oHSL.h/360.0 - 1.0/3.0;

		    //loop 3 times using RGB as out input value
		    for(int i=0; i<3; i++)
		     {
		    	switch(i)
		    	 {
			        case 0:
			          dValue = dTempRed;
			          break;
			        case 1:
			          dValue = dTempGreen;
			          break;
			        case 2:
			          dValue = dTempBlue;
			          break;
		    	 }

		    	// A single wrap brings the value back into 0 to 1, which holds while h stays
		    	// within 0 to 360.
		    	if(dValue < 0.0) 
		    		dValue += 1.0;
				else if(dValue > 1.0) 
					dValue -= 1.0;

		    	// Piecewise ramp: it rises over the first sixth, stays at dTemp2 up to one half,
		    	// falls until two thirds, then stays at dTemp1. For h 0, s 1 and l 0.5, dTemp2 is
		    	// 1 and dTemp1 is 0. Red samples 1/3 and gives 255; green at 0 and blue at 2/3
		    	// give 0.
		    	if(6*dValue < 1.0)
			        dValue = dTemp1 + (dTemp2-dTemp1)*6*dValue;
		        else if(2*dValue < 1.0)
		        	dValue = dTemp2;
		        else if(3*dValue < 2.0)
		        	dValue = dTemp1 + (dTemp2-dTemp1)*((2.0/3.0)-dValue)*6;
		        else
		        	dValue = dTemp1;
		        
		    	switch(i)
		    	 {
			        case 0:
			          // Truncated, not rounded, so a round trip through HSL can lower a channel by
			          // one.
			          iRed = (int)(dValue * 255);
			          break;
			        case 1:
			          iGreen = (int)(dValue * 255);
			          break;
			        case 2:
			          iBlue = (int)(dValue * 255);
			          break;
		    	 }
		     }
		 }
		
		return Color.rgb(iRed, iGreen, iBlue);
	 }
	
	/**
	 * Create the custom category box, it is at the top of the cards for categories
	 * @param oContainer the container to insert the box into
	 * @param iImageColor color of the ImageView
	 * @param iLayoutColor color of the LinearLayout around the ImageView
	 * @return nothing
	 */
	public static void createCategoryBox(Context oContext, LinearLayout oContainer, int iImageColor, int iLayoutColor)
	 {
		try
		 {
			//create custom view for box
			View oView;
			oContainer.removeAllViews();
			// Views are removed first so the container only ever holds one box. View.inflate with
			// a root attaches the layout and returns the root, so the lookups below search the
			// container.
			oView = View.inflate(oContext, R.layout.categorybox, oContainer);

	        //get the item layout
	        LinearLayout oLayout = (LinearLayout) oView.findViewById(R.id.LinearLayoutCategory);   

			//get item's image
			ImageView oImage = (ImageView) oView.findViewById(R.id.ImageViewCategory);
			
			//change color of the image
			oImage.setBackgroundColor(iImageColor);
			oLayout.setBackgroundColor(iLayoutColor);
		 }
		catch (Exception e)
		 { Log.e(TAG, "createCategoryBox()", e); }
	 }
	
	/**
	 * Create the custom category button, we use our own since we can change color
	 * @param oContext the context to use
	 * @param oLayout the container to insert the button into
	 * @param sCategory text to show on the button
	 * @param iColor color of the button
	 * @param oOnClickListener listener to use when button is clicked
	 * @return the parent view that was added
	 */
	public static View createCategoryButton(Context oContext, ViewGroup oLayout, String sCategory, int iColor, View.OnClickListener oOnClickListener)
	 {
		//create custom view for item
		View.inflate(oContext, R.layout.category_button, oLayout);

        //get the item layout
        LinearLayout oCategoryButton = (LinearLayout) oLayout.getChildAt(oLayout.getChildCount()-1);   

		//get item's text
		TextView oText = (TextView) oCategoryButton.findViewById(R.id.TextViewCategory);
		
		//change color of the image
		oCategoryButton.setBackgroundColor(iColor);
        oText.setText(sCategory);
        if(CL_Tables.Categories.isColorDark(iColor))
        	oText.setTextColor(Color.WHITE);  
        else
        	oText.setTextColor(Color.BLACK);

        BaseActivity.updateFont(oText);
		
        //set the event handler to use, if supplied
        if(oOnClickListener != null)
        	oCategoryButton.setOnClickListener(oOnClickListener);
        
        // The new button is taken as the last child of oLayout, since inflate attached it there.
        // The inflated layout's root must therefore be a LinearLayout.
        return oCategoryButton;
	 }

	/**
	 * Change the text of a category button we already made to something new
	 * @param oContext the context to use
	 * @param oLayout the container holding the button
	 * @param sCategory text to show on the button
	 * @param iColor color of the button
	 */
	public static void renameCategoryButton(Context oContext, ViewGroup oLayout, String sCategory, int iColor)
	 {
		//get the item layout
        LinearLayout oCategoryButton = (LinearLayout) oLayout.findViewById(R.id.LinearLayoutCategoryButton);

        //get item's text
		TextView oText = (TextView) oCategoryButton.findViewById(R.id.TextViewCategory);
		
		//change color of the image
		oCategoryButton.setBackgroundColor(iColor);
        // findViewById returns the first button with that id, so only the first of several buttons
        // in oLayout is changed.
        oText.setText(sCategory);
        if(CL_Tables.Categories.isColorDark(iColor))
        	oText.setTextColor(Color.WHITE);  
        else
        	oText.setTextColor(Color.BLACK);
	 }
	
	/**	
	 * Give a button a colored background with a border while it still looks like a button.
	 * @param oButton the button we need to convert to something we can better control
	 * @param iColor color to use as a background
	 * @return nothing
	 */
	public static void changeButtonColor(Button oButton, int iColor)
	 {
		CategoryDrawable oBackground = 
				new CategoryDrawable(iColor, CL_Tables.Categories.borderColor(iColor), 0, 0);

		int iMinHeight = 40;
		DisplayMetrics oMetrics = new DisplayMetrics();
        WindowManager oWindowManager = (WindowManager) oButton.getContext().getSystemService(Context.WINDOW_SERVICE);
        oWindowManager.getDefaultDisplay().getMetrics(oMetrics);
        // 40 dp in pixels, so at density 2.0 the button is at least 80 pixels tall. The padding
        // below is in raw pixels.
        iMinHeight = (int)(iMinHeight * oMetrics.density);
		
		oButton.setMinHeight(iMinHeight);
		oBackground.setPadding(15, 5, 15, 5);
		oButton.setBackgroundDrawable(oBackground);
		
        if(CL_Tables.Categories.isColorDark(iColor))
        	oButton.setTextColor(Color.WHITE);  
        else
        	oButton.setTextColor(Color.BLACK);
	 }
	
	/**
	 * Split a string based on a separator and return an arraylist. Empty items are skipped
	 * @param sInput text you want to split
	 * @param sDelim one or more delimiters that can be used to split the input string
	 * @return list of items
	 */
	public static ArrayList<String> splitStringArrayList(String sInput, String sDelim)
	 {
		ArrayList<String> oList = new ArrayList<String>();
		
		// StringTokenizer treats each character of sDelim as a delimiter and never returns empty
		// tokens, so "a,,b" with "," gives [a, b]. Null or empty input gives an empty list.
		if(sInput != null && sInput.length() > 0 && sDelim != null && sDelim.length() > 0)
		 {
			//get all the data as a List
			StringTokenizer oTokens = new StringTokenizer(sInput, sDelim);
			while(oTokens.hasMoreTokens())
			 {
				String sToken = oTokens.nextToken();
				if(sToken != null && sToken.length() > 0)
					oList.add(sToken);
			 }
		 }

		return oList;
	 }
	
	/**
	 * Split a string based on a separator and return an array. Empty items are skipped
	 * @param sInput text you want to split
	 * @param sDelim one or more delimiters that can be used to split the input string
	 * @return array of items
	 */
	public static String[] splitString(String sInput, String sDelim)
	 {
		String sData[] = null;
		ArrayList<String> oList = splitStringArrayList(sInput, sDelim);
		if(oList == null)
			return null;

		//allocate space
		sData = new String[oList.size()];
		for(int i=0; i<sData.length; i++)
			sData[i] = oList.get(i);
		
		return sData;
	 }
	
	/**
	 * Write an ASCII string to a file
	 * 
	 * @param sFilename the filename to write to
	 * @param sText the string to write
	 * @return true if the file is written correctly or false otherwise
	 */
	public static boolean stringToFile(String sFilename, String sText)
	 {
		return stringToFile(sFilename, sText, true);
	 }
	
	/**
	 * Write an ASCII string to a file
	 * 
	 * @param sFilename the filename to write to
	 * @param sText the string to write
	 * @param bWriteUTF8BOM add a BOM to the front of a file, this is used to tell it is utf8
	 * @return true if the file is written correctly or false otherwise
	 */
	public static boolean stringToFile(String sFilename, String sText, boolean bWriteUTF8BOM)
	 {
		boolean bAppend = false;
		boolean bReturn = false;
		
		try 
		 {
            File oFile = new File(sFilename);
            
			//add utf-8 bom to text files to tell them it is utf8
			if(bWriteUTF8BOM)
			 {
				// The mark is written first with truncation, and the text is then appended after
				// it. Without the mark the writer truncates the file instead. The two writes must
				// stay in this order.
				bAppend = true;
				byte []byUTF8BOM = {(byte)0xEF, (byte)0xBB, (byte)0xBF};
				binaryToFile(sFilename, byUTF8BOM);
			 }

            // FileWriter encodes with the platform default charset.
            BufferedWriter oWriter = new BufferedWriter(new FileWriter(oFile, bAppend));
            try
             { oWriter.write(sText); }
            finally
             { oWriter.close(); }
            bReturn = true;
         }
        catch (Exception e) 
         { Log.e(TAG, "stringToFile()", e); }
        
        return bReturn;
	 }

	/**
	 * Load a file and return it as an ASCII string
	 * @param sFilename the path to the file to load
	 * @return the file as a string, null on error
	 */
	public static String fileToString(String sFilename)
	 {
		String sText = null;
		byte []byFile = fileToBinary(sFilename);
		if(byFile != null)
		 {
			//skip the UTF-8 BOM if found
			int iOffset = 0;
			int iSize = byFile.length;
			if(iSize >= 3 && byFile[0] == (byte)0xEF && byFile[1] == (byte)0xBB && byFile[2] == (byte)0xBF)
			 {
				iOffset = 3;
				iSize = iSize - 3;
			 }
			
			// Decoded with the platform default charset after any leading UTF-8 mark is dropped.
			sText = new String(byFile, iOffset, iSize);
		 }
		
        return sText;
	 }

	/**
	 * Write a binary string to a file
	 * @param sFilename the filename to write to
	 * @param byBytes the array of bytes to write
	 */
	public static void binaryToFile(String sFilename, byte[] byBytes)
	 {
		binaryToFile(sFilename, byBytes, 0, byBytes.length);
	 }
	
	/**
	 * Write a binary string to a file
	 * 
	 * @param sFilename the filename to write to
	 * @param byBytes the array of bytes to write
	 * @param iOffset offset in the bytes to write out
	 * @param iLength length of the buffer to write out
	 */
	public static void binaryToFile(String sFilename, byte[] byBytes, int iOffset, int iLength)
	 {
		try 
		 {
            File oFile = new File(sFilename);
            // Opened without append, so an existing file is replaced.
            FileOutputStream oOut = new FileOutputStream(oFile, false); 
            try
             {
                oOut.write(byBytes, iOffset, iLength);
                oOut.flush();
             }
            finally
             { oOut.close(); }
         }
        catch (Exception e) 
         { Log.e(TAG, "binaryToFile()", e); }
	 }

	/**
	 * Read a whole file as an array of bytes
	 * 
	 * @param sFilename the filename to read from
	 * @return the file contents, null if the file does not exist or on error
	 */
	public static byte[] fileToBinary(String sFilename)
	 {
		byte[] bytes = null;
	    byte[] buffer = new byte[1024];
	    int iBytesRead = 0;
	    ByteArrayOutputStream oByteStream = new ByteArrayOutputStream();
	    try 
	     {
			File oFile = new File(sFilename);
			// A missing file gives null; an empty file gives an empty array.
			if(oFile.exists())
			 {
			    FileInputStream oInStream = new FileInputStream(oFile);
			    try
			     {
			    iBytesRead = oInStream.read(buffer);
			    while (iBytesRead > 0)
			     {
			        oByteStream.write(buffer, 0, iBytesRead);
			        iBytesRead = oInStream.read(buffer);
			     }
			     }
			    finally
			     { oInStream.close(); }
			    bytes = oByteStream.toByteArray();
			 }
		 }
	    catch (Exception e) 
	     { Log.e(TAG, "fileToBinary()", e); }

	    return bytes;
	 }
	
	/**
	 * Convert a time into only the date with the time set to 0.  It will be the time of the specified time zone rather than the local time zone. 
	 * 
	 * @param lDate the date, we will set the time values to 0
	 * @param sTimezoneId offset to base the new date on, null for local time
	 * @return new date
	 */
	public static long getDateOnly(long lDate, String sTimezoneId)
	 {
		Calendar oGMTTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar oLocalTime = null;
		
		// Null or empty uses the device default zone; an id TimeZone cannot parse gives GMT.
		if(sTimezoneId != null && sTimezoneId.length() != 0)
			oLocalTime = Calendar.getInstance(TimeZone.getTimeZone(sTimezoneId));
		else
			oLocalTime = Calendar.getInstance();
        
        //convert date fields from local to GMT
        oLocalTime.setTimeInMillis(lDate);
        // Year, month and day are read in the chosen zone and rebuilt as midnight UTC. A value of
        // 02:00 UTC in a UTC-5 zone falls on the previous local day, so the result is 00:00 UTC of
        // that previous day.
        oGMTTime.set(oLocalTime.get(Calendar.YEAR), oLocalTime.get(Calendar.MONTH), oLocalTime.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // Calendar.set with six fields keeps the milliseconds of the current time, so they are
        // cleared separately.
        oGMTTime.set(Calendar.MILLISECOND, 0);
        
        return oGMTTime.getTimeInMillis();
	 }
	
	/**
	 * get the device id as seen by other apps on this device.  In some cases this has been
	 * spoofed and won't return a 100% correct value
	 * @return device id as a string, the model if there is no id, null without a telephony service, "Unknown" on error
	 */
	public static String getDeviceID(Context oContext)
	 {
		String sDeviceId = null;
		try
		 {
			TelephonyManager telephonyManager = ((TelephonyManager)oContext.getSystemService(Context.TELEPHONY_SERVICE)); 
			if(telephonyManager != null)
			 {
				sDeviceId = telephonyManager.getDeviceId();
				//non-phones might not supply one
				if(sDeviceId == null)
					sDeviceId = Build.MODEL;
			 }
		 }
		catch (Exception e) 
		 { 
			// getDeviceId throws SecurityException without the phone-state permission, and that
			// case ends here.
			Log.e(TAG, "getDeviceID()", e);
			sDeviceId = "Unknown";
		 }
        
		return sDeviceId;
	 }
	
	/**
	 * Currently Android does not support just getting a resource string and putting %1, etc. values in
	 * the value.  They also do not support %s.  This method will take a string and allow you to specify
	 * %1 - %7 into the format string. Just pass the token %# and your text and it will work.  It is
	 * up to you to know your format charcters and get the numbers right on your substitutions.
	 * @param sFormat the format string to use
	 * @param sArgs array of arguments to use %1 wil be first
	 * @return the string with %[1-n] values replaced with the supplied value
	 */
	public static String getString(String sFormat, String[] sArgs)
	 {
		String sReturn = sFormat;
		// Replacement is plain text in argument order. "%1" also matches the start of "%10", and
		// an argument containing "%2" is itself replaced by the later pass.
		int length = sArgs.length;
		
		//handles checks for null and make copy of the string
		for(int i=0; i<length; i++)
			if(sArgs[i] != null)
				sReturn = sReturn.replace("%" + (i+1), sArgs[i]);
	
		return sReturn;
	 }

	/**
	 * Currently Android does not support just getting a resource string and putting %1, etc. values in
	 * the value.  They also do not support %s.  This method will take a string and allow you to specify
	 * %1 - %7 into the format string. Just pass the token %# and your text and it will work.  It is
	 * up to you to know your format charcters and get the numbers right on your substitutions.
	 * If there is no %1 but a %d then the %d is replaced by the first argument.
	 * @param sFormat the format string to use
	 * @param sArg1 format arg1 as a string
	 * @param sArg2 format arg2 as a string
	 * @param sArg3 format arg3 as a string
	 * @param sArg4 format arg4 as a string
	 * @param sArg5 format arg5 as a string
	 * @param sArg6 format arg6 as a string
	 * @param sArg7 format arg7 as a string
	 * @return the string with %[1-7] values replaced with the supplied value
	 */
	public static String getString(String sFormat, String sArg1, String sArg2, String sArg3, String sArg4, String sArg5, String sArg6, String sArg7)
	 {
		// %d stands in for the first argument only when the format has no %1 but does have %d.
		// Null arguments leave their placeholder in the text.
		String sReturn = sFormat;
		
		//handles checks for null and make copy of the string
		if(sArg1 != null)
			if(sFormat.indexOf("%1") >= 0 || sFormat.indexOf("%d") < 0)
				sReturn = sReturn.replace("%1", sArg1);
			else
				sReturn = sReturn.replace("%d", sArg1);
		
		if(sArg2 != null)
			sReturn = sReturn.replace("%2", sArg2);
		
		if(sArg3 != null)
			sReturn = sReturn.replace("%3", sArg3);
		
		if(sArg4 != null)
			sReturn = sReturn.replace("%4", sArg4);
		
		if(sArg5 != null)
			sReturn = sReturn.replace("%5", sArg5);
		
		if(sArg6 != null)
			sReturn = sReturn.replace("%6", sArg6);
		
		if(sArg7 != null)
			sReturn = sReturn.replace("%7", sArg7);

		return sReturn;
	 }

	/**
	 * Replace %1 - %6 in the format string with the supplied values
	 * @param sFormat the format string to use
	 * @param sArg1 format arg1 as a string
	 * @param sArg2 format arg2 as a string
	 * @param sArg3 format arg3 as a string
	 * @param sArg4 format arg4 as a string
	 * @param sArg5 format arg5 as a string
	 * @param sArg6 format arg6 as a string
	 * @return the string with %[1-6] values replaced with the supplied value
	 */
	public static String getString(String sFormat, String sArg1, String sArg2, String sArg3, String sArg4, String sArg5, String sArg6)
	 { return getString(sFormat, sArg1, sArg2, sArg3, sArg4, sArg5, sArg6, null); }

	/**
	 * Replace %1 - %5 in the format string with the supplied values
	 * @param sFormat the format string to use
	 * @param sArg1 format arg1 as a string
	 * @param sArg2 format arg2 as a string
	 * @param sArg3 format arg3 as a string
	 * @param sArg4 format arg4 as a string
	 * @param sArg5 format arg5 as a string
	 * @return the string with %[1-5] values replaced with the supplied value
	 */
	public static String getString(String sFormat, String sArg1, String sArg2, String sArg3, String sArg4, String sArg5)
	 { return getString(sFormat, sArg1, sArg2, sArg3, sArg4, sArg5, null, null); }

	/**
	 * Replace %1 - %4 in the format string with the supplied values
	 * @param sFormat the format string to use
	 * @param sArg1 format arg1 as a string
	 * @param sArg2 format arg2 as a string
	 * @param sArg3 format arg3 as a string
	 * @param sArg4 format arg4 as a string
	 * @return the string with %[1-4] values replaced with the supplied value
	 */
	public static String getString(String sFormat, String sArg1, String sArg2, String sArg3, String sArg4)
	 { return getString(sFormat, sArg1, sArg2, sArg3, sArg4, null, null, null); }

	/**
	 * Replace %1 - %3 in the format string with the supplied values
	 * @param sFormat the format string to use
	 * @param sArg1 format arg1 as a string
	 * @param sArg2 format arg2 as a string
	 * @param sArg3 format arg3 as a string
	 * @return the string with %[1-3] values replaced with the supplied value
	 */
	public static String getString(String sFormat, String sArg1, String sArg2, String sArg3)
	 { return getString(sFormat, sArg1, sArg2, sArg3, null, null, null, null); }

	/**
	 * Replace %1 - %2 in the format string with the supplied values
	 * @param sFormat the format string to use
	 * @param sArg1 format arg1 as a string
	 * @param sArg2 format arg2 as a string
	 * @return the string with %[1-2] values replaced with the supplied value
	 */
	public static String getString(String sFormat, String sArg1, String sArg2)
	 { return getString(sFormat, sArg1, sArg2, null, null, null, null, null); }

	/**
	 * Replace %1 in the format string with the supplied value
	 * @param sFormat the format string to use
	 * @param sArg1 format arg1 as a string
	 * @return the string with %1 replaced with the supplied value
	 */
	public static String getString(String sFormat, String sArg1)
	 { return getString(sFormat, sArg1, null, null, null, null, null, null); }

	protected static boolean copyFile(String sSourceFile, String sDestinationFile, boolean bForce)
	 {
		File oSource = new File(sSourceFile);
		File oDest = new File(sDestinationFile);
		boolean bResult = false;
		
		try
		 {
			if(oSource.exists())
			 {
				// An existing destination is overwritten only with bForce; otherwise the result is
				// false.
				if(!oDest.exists() || bForce)
				 {
					//delete the destination file if it exists
					if(oDest.exists())
						oDest.delete();
					
					//create the directory if it doesn't exist
					File oDir = oDest.getParentFile();
					// mkdir makes only the last folder, so the folder above it must already exist.
					// A destination with no folder part has no parent and ends in the catch,
					// returning false.
					if(!oDir.exists())
						oDir.mkdir();
	
					//Copy the bits from instream to outstream
					byte[] buffer = new byte[1024];
					int iBytesRead;
					FileInputStream oIn = new FileInputStream(oSource);
					try
					 {
					FileOutputStream oOut = new FileOutputStream(oDest);
					try
					 {
					
					iBytesRead = oIn.read(buffer);
					while(iBytesRead > 0)
					 {
						oOut.write(buffer, 0, iBytesRead);
						iBytesRead = oIn.read(buffer);
					 }
					
					 }
					finally
					 { oOut.close(); }
					 }
					finally
					 { oIn.close(); }
					bResult = true;
				 }
			 }
		 }
		catch (Exception e)
		 { Log.e(TAG, "copyFile()", e); }
		
		return bResult;
	 }
	
	public static void copyDirectory(String sSource, String sDestination, boolean bForceOverwrite)
	 {
		File oSource = new File(sSource);
		File oDest = new File(sDestination);
		
		//if the source does not exist or is not a folder we can leave
		if(!oSource.exists() || !oSource.isDirectory())
			return;
		
		//make the folder if it does not exist
		if(!oDest.exists())
			oDest.mkdir();
		
		// The trailing slash lets child names be appended directly.
		if(!sDestination.endsWith("/"))
			sDestination += "/";
		
		for (File oFile : oSource.listFiles())
		 {
			if(oFile.isDirectory())
				copyDirectory(oFile.getAbsolutePath(), sDestination + oFile.getName(), bForceOverwrite);
			else
				copyFile(oFile.getAbsolutePath(), sDestination + oFile.getName(), bForceOverwrite);
		 }
	 }

	public static void deleteDirectory(String sSource, boolean bForceOverwrite)
	 {
		File oSource = new File(sSource);
		
		//if the source does not exist or is not a folder we can leave
		if(!oSource.exists() || !oSource.isDirectory())
			return;
		
		for(File oFile:oSource.listFiles())
		 {
			if(oFile.isDirectory())
			 {
				// Without bForceOverwrite subfolders are left, and the folder itself is then kept
				// because it is not empty.
				if(bForceOverwrite)
					deleteDirectory(oFile.getAbsolutePath(), bForceOverwrite);
			 }
			else
				oFile.delete();
		 }
		
		// Listed again after deleting, so the folder is removed only when nothing is left in it.
		File[] oList = oSource.listFiles();
		if(oList == null || oList.length == 0)
			oSource.delete();
	 }
	
	public static void copyBytes(byte[] destination, byte[] source, int destinationOffset)
	 {
		copyBytes(destination, source, destinationOffset, 0, source.length);
	 }

	public static void copyBytes(byte[] destination, byte[] source, int destinationOffset, int srcOffset)
	 {
		copyBytes(destination, source, destinationOffset, srcOffset, source.length-srcOffset);
	 }

	public static void copyBytes(byte[] destination, byte[] source, int destinationOffset, int srcOffset, int iLength)
	 {
		// Null arrays, or an offset at or past the destination end, copy nothing and raise no
		// error.
		if(destination == null || source == null || destination.length <= destinationOffset)
			return;
		
		// Copies the smaller of the room left after destinationOffset and the bytes available from
		// srcOffset. A 10 byte destination at offset 8 with a 5 byte source gets 2 bytes; the rest
		// are dropped without error.
		int dstLength = destination.length-destinationOffset;
		if(srcOffset+iLength > source.length)
			iLength = source.length-srcOffset;
		if(iLength < dstLength)
			dstLength = iLength;

		for(int i=0; i<dstLength; i++, srcOffset++)
			destination[i+destinationOffset] = source[srcOffset];
	 }
	
	/**
	 * convert the integer in the first four bytes into a integer value.  This is a big-endian value.
	 * 
	 * @param src_bytes
	 * @param offset in the source bytes to start
	 * @return converted integer
	 */
	public final static int byteArrayToInt(byte[] src_bytes, int offset)
	 {
	    // No mask on the first byte: sign extension of a byte only fills bits that the 24 bit
	    // shift pushes out. Bytes 00 00 01 02 give 258 and FF FF FF FE give -2. offset+3 must lie
	    // inside the array.
	    return ((src_bytes[offset] << 24) 
	    		| ((src_bytes[offset+1] & 0xff) << 16) 
	    		| ((src_bytes[offset+2] & 0xff) << 8) 
	    		| (src_bytes[offset+3] & 0xff));
	 }
	
	/**
	 * Encode an integer into an array of bytes into its four-byte network byte order representation.
	 * The value set are written in a big-endian manner.
	 * 
	 * @param integer integer value to set in array
	 * @param dest_bytes
	 * @param offset in the destination bytes to start from
	 */
	public final static void intToByteArray(int integer, byte[] dest_bytes, int offset)
	 {
		// Unsigned shifts take each byte from the top down, so 258 is written as 00 00 01 02.
		dest_bytes[offset] =   (byte)((integer >>> 24) & 0xff);
	    dest_bytes[offset+1] = (byte)((integer >>> 16) & 0xff);
	    dest_bytes[offset+2] = (byte)((integer >>> 8) & 0xff);
	    dest_bytes[offset+3] = (byte)((integer) & 0xff);
	 }
	
	/**
	 * Encode an integer into an array of bytes into its four-byte network byte order representation.
	 * The value set are written in a big-endian manner.
	 * 
	 * @param integer integer value to set in array
	 * @return four bytes of values
	 */
	public static byte[] intToByteArray(int integer)
	 {
		byte ab[] = new byte[4];
		intToByteArray(integer, ab, 0);
		return ab;
	 }

	/**
	 * Resize our bitmap into a new bitmap of either the desired height or width the
	 * other will be adjusted to maintain proper scale
	 * @param oBitmap the source bitmap we are going to resize
	 * @param iNewWidth the desired new width in pixels
	 * @param iNewHeight the desired new height in pixels
	 * @return resized bitmap
	 */
	public static Bitmap resizeBitmap(Bitmap oBitmap, int iNewWidth, int iNewHeight)
	 {
		Bitmap oResizedBitmap = null;
		
		if(oBitmap == null || (iNewWidth <= 0 && iNewHeight <= 0))
			return null;

		//create resulting bitmap
		try
		 {
			//create new resized bitmap
			Matrix oMatrix = new Matrix();
			int iWidth = oBitmap.getWidth();
			int iHeight = oBitmap.getHeight();
			alterResizeMatrix(oMatrix, iWidth, iHeight, iNewWidth, iNewHeight);
			// Filtering smooths the scaled result; any failure is logged and gives null.
			oResizedBitmap = Bitmap.createBitmap(oBitmap, 0, 0, iWidth, iHeight, oMatrix, true);
		 }
		catch (Exception e)
		 { Log.e(TAG, "resizeBitmap()", e); }
		
		return oResizedBitmap;
	 }

	/**
	 * Create a matrix we can use to resize our bitmaps.  The proper sizes are translated
	 * to floating point values we can use to scale our bitmap
	 * @param oMatrix the matrix to apply the scale to
	 * @param iWidth the old width in pixels
	 * @param iHeight the old height in pixels
	 * @param iNewWidth the desired new width in pixels
	 * @param iNewHeight the desired new height in pixels
	 * @return nothing
	 */
	public static void alterResizeMatrix(Matrix oMatrix, int iWidth, int iHeight, int iNewWidth, int iNewHeight)
 	 {
		//optionally fixup incomplete newWidth/m_iNewHeight parameters
		if(iNewWidth == 0 || (iNewHeight != 0 && iWidth <= iHeight))
			iNewWidth = (int) (((float)iWidth/(float)iHeight) * iNewHeight);
		else
			iNewHeight = (int) (((float)iHeight/(float)iWidth) * iNewWidth); 

		// calculate the scale of where we are now - scale of where we want to go (scale = x, y- x, y)
		float fScaleWidth = ((float) iNewWidth) / iWidth;
		// One side is always recomputed from the other, so the aspect ratio is kept even when both
		// sizes are given. The width comes from the height when no width is given or the source is
		// portrait or square; otherwise the height comes from the width. A 200x100 source asked
		// for 50x0 gets height 25 and scales by 0.25 on both axes.
		float fScaleHeight = ((float) iNewHeight) / iHeight;

		// resize the Bitmap from the transform
		oMatrix.postScale(fScaleWidth, fScaleHeight);
 	 }
	
	/**
	 * Fancy HTML conversion code.  It will always hide the link under the sLinkText parameter
	 * 
	 * @param sText text to add URL link to
	 * @param sLinkText text that will be replaced by oUrl
	 * @param sUrl link address or email to send an email to
	 * @param sTitle title of the link, if null we use the url without the http:// or https:// prefix
	 * @return HTML text you can apply to a TextView
	 */
	public static Spanned useURL(String sText, String sLinkText, String sUrl, String sTitle)
	 {
		Spanned oResult = null;
		
		//fixup title if not provided
		if(sText != null && sLinkText != null && sLinkText.length() > 0 && sUrl != null)
		 {
			if(sTitle == null || sTitle.length() == 0)
			 {
				sTitle = sUrl;
				if(sTitle.toLowerCase().startsWith("http://"))
					sTitle = sTitle.substring(7);
				if(sTitle.toLowerCase().startsWith("https://"))
					sTitle = sTitle.substring(8);
			 }
				
			// The title, not the link text, is what shows, and every occurrence of sLinkText is
			// replaced. Bold tags in the anchor are escaped so fromHtml shows them as literal
			// text. The whole text then goes through fromHtml, so other markup in it is
			// interpreted too.
			String sNewURL = "<a href=\"" + sUrl + "\">" + sTitle + "</a>";
			sNewURL = sNewURL.replace("<b>", "&lt;b&gt;");
			sNewURL = sNewURL.replace("</b>", "&lt;/b&gt;");
			sText = sText.replace(sLinkText, sNewURL);
		 }
		
    	oResult = Html.fromHtml(sText);			
		
		return oResult;
	 }
	
	
	/**
	 * Fancy HTML conversion code.  It will always hide the link under the sLinkText parameter
	 * 
	 * @param oTextView text view to add the link to
	 * @param sLinkText text that will be replace with oUrl
	 * @param sUrl link address or email to send an email to
	 * @param sTitle Title to make the link
	 * @return nothing
	 */
	public static void useURL(TextView oTextView, String sLinkText, String sUrl, String sTitle)
	 { 
		String sText = oTextView.getText().toString();
		oTextView.setText(useURL(sText, sLinkText, sUrl, sTitle)); 
		oTextView.setMovementMethod(LinkMovementMethod.getInstance());
	 }
	
	
	/**
	 * Fancy HTML conversion code.  It will always hide the link under the sLinkText parameter
	 * 
	 * @param oTextView text view to add the link to
	 * @param sLinkText text that will be replace with oUrl
	 * @param sUrl link address or email to send an email to
	 * @return nothing
	 */
	public static void useURL(TextView oTextView, String sLinkText, String sUrl)
	 { 
		String sText = oTextView.getText().toString();
		oTextView.setText(useURL(sText, sLinkText, sUrl, null)); 
		oTextView.setMovementMethod(LinkMovementMethod.getInstance());
	 }
	
	
	/**
	 * Fancy HTML conversion code.  This is setup so that we turn the link text into a URL.  The URL is REMOVED from
	 * your displayed text and the URL is placed under the text you specify.
	 * 
	 * @param oTextView text view to add link to
	 * @param sUrl link to make in our text view
	 * @return nothing
	 */
	public static void useURL(TextView oTextView, String sUrl)
	 { 
		String sText = oTextView.getText().toString();
		// The text serves as both link text and title, so the whole text becomes one link to sUrl.
		oTextView.setText(useURL(sText, sText, sUrl, sText)); 
		oTextView.setMovementMethod(LinkMovementMethod.getInstance());
	 }
	
	/**
	 * Remove center gravity and center rules from the layout params of all child controls,
	 * recursively.
	 * 
	 * @param oContext the context we are working in
	 * @param oParent start at the top of this layout and fix everything
	 * @param iIgnoreList list of controls to ignore
	 * @return nothing
	 */
	public static void fixUI1_5(Context oContext, ViewGroup oParent, int[] iIgnoreList)
	 {
		//put the ignore list in the hash for easy lookup later
		HashMap<Integer, Boolean> oIgnoreList = new HashMap<Integer, Boolean>(); 
		if(iIgnoreList != null)
			for(int iId:iIgnoreList)
				oIgnoreList.put(iId, true);
		
		ViewGroup.LayoutParams oLayoutParam;
		View oView;
		int iCount = oParent.getChildCount();
		for(int i=0; i<iCount; i++)
		 {
			oView = oParent.getChildAt(i);
			// Ignored views keep their params, and their children are not visited.
			if(!oIgnoreList.containsKey(oView.getId()))
			 {
				oLayoutParam = oView.getLayoutParams();
				if(oLayoutParam instanceof LinearLayout.LayoutParams)
				 {
					// Gravity bits are cleared by mask; the other bits stay as set.
					LinearLayout.LayoutParams oLinearLayoutParam = (LinearLayout.LayoutParams) oLayoutParam;

					//remove any incorrect values
					if((oLinearLayoutParam.gravity & Gravity.CENTER_HORIZONTAL) != 0)
						oLinearLayoutParam.gravity &= ~Gravity.CENTER_HORIZONTAL;
					if((oLinearLayoutParam.gravity & Gravity.CENTER_VERTICAL) != 0)
						oLinearLayoutParam.gravity &= ~Gravity.CENTER_VERTICAL;
				 }
				else if(oLayoutParam instanceof RelativeLayout.LayoutParams)
				 {
					RelativeLayout.LayoutParams oRelativeLayoutParam = (RelativeLayout.LayoutParams) oLayoutParam;
					// A rule value of 0 removes the rule.
					oRelativeLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL, 0);
					oRelativeLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
				 }
				
				//if it is a container fix it as well, it could have been changed
				if(oView instanceof ViewGroup)
					fixUI1_5(oContext, (ViewGroup) oView, iIgnoreList);
			 }
		 }
	 }
	
	/**
	* When the text control is clicked, scroll it back to the cursor position
	* 
	* @param oEditText the text control we need to fix up
	* @return nothing
	 */
	public static void fixLargeEditText(EditText oEditText)
	 { fixLargeEditText(oEditText, null); }

	/**
	* When the text control is clicked, scroll it back to the cursor position
	* 
	* @param editText the text control we need to fix up
	* @param oScrollView not used
	* @return nothing
	 */
	public static void fixLargeEditText(final EditText editText, ScrollView oScrollView)
	 {
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Posted 100 ms later so the selection read is the one after the tap has been
				// handled. A range selection is left alone.
				editText.postDelayed(new Runnable() {
					@Override
					public void run() {
						Editable etext = editText.getEditableText();
						int position = Selection.getSelectionStart(etext);
						if(position != Selection.getSelectionEnd(etext))
							return;
						Selection.setSelection(etext, position);
						editText.bringPointIntoView(position);
					}
				}, 100);
			}
		});
	 }
	
	/**
	 * Set the current selection for a spinner based on the Id value.
	 *
	 * @param oSpinner spinner to change to the new item
	 * @param lSelectedIndex selected spinner item's Id value larger than the max value an int can hold
	 * @return nothing
	 */
	public static void SetSpinnerItemLong(Spinner oSpinner, long lSelectedIndex)
	{
		for(int i=0; i<oSpinner.getCount(); i++)
		{
			// Every adapter item must be a SpinnerItem or the cast throws. The first match wins,
			// and no match leaves the selection as it was.
			SpinnerItem oSpinnerItem = (SpinnerItem)oSpinner.getItemAtPosition(i);
			if(oSpinnerItem != null && oSpinnerItem.m_lId == lSelectedIndex)
			{
				oSpinner.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Set the current selection for a spinner based on the Id value.
	 *
	 * @param oSpinner spinner to change to the new item
	 * @param lSelectedIndex selected spinner item's Id value larger than the max value an int can hold
	 * @return nothing
	 */
	public static void SetSpinnerItemLong(ButtonSpinner oSpinner, long lSelectedIndex)
	{
		for(int i=0; i<oSpinner.getCount(); i++)
		{
			SpinnerItem oSpinnerItem = (SpinnerItem)oSpinner.getItemAtPosition(i);
			if(oSpinnerItem != null && oSpinnerItem.m_lId == lSelectedIndex)
			{
				oSpinner.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Set the current selection for a spinner based on the string Id value.
	 *
	 * @param oSpinner spinner to change to the new item
	 * @param sSelectedIndex selected spinner item's Id value as a string
	 * @return nothing
	 */
	public static void SetSpinnerItemString(Spinner oSpinner, String sSelectedIndex)
	{
		for(int i=0; i<oSpinner.getCount(); i++)
		{
			SpinnerItem oSpinnerItem = (SpinnerItem)oSpinner.getItemAtPosition(i);
			// A null sSelectedIndex matches an item whose string id is null.
			if(oSpinnerItem != null && (oSpinnerItem.m_sId == null ? sSelectedIndex == null : oSpinnerItem.m_sId.equals(sSelectedIndex)))
			{
				oSpinner.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Move an untimed date to 12:00pm on its day in UTC time.  A date already at
	 * 12:00am or 12:00pm UTC is kept on that day.
	 * 
	 * @param lUntimedDate begin date to check
	 * @return the fixed date at 12:00pm UTC for that day
	 */
	public static long verifyUntimedDateInUTC(long lUntimedDate)
	 {
		Calendar oDate = Calendar.getInstance();
		Calendar oGMT = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long lReturn = lUntimedDate;
		
		// Zero means no date and is returned as is.
		if(lUntimedDate != 0)
		 {
			oDate.setTimeInMillis(lUntimedDate);
			oGMT.setTimeInMillis(lUntimedDate);
			//if the start is not at 12:00am or 12:00pm on the day in GMT then
			//adjust the start date to correct 12:00pm time for the day in GMT
			if(oGMT.get(Calendar.HOUR_OF_DAY) != 0 && oGMT.get(Calendar.HOUR_OF_DAY) != 12)
			 {
				//local midnight, use the local day
				if(oDate.get(Calendar.HOUR_OF_DAY) == 0)
				 { 
					oGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
					// DateToGMT relabels the local wall time as UTC, so the UTC day becomes the
					// local day. In a UTC+2 zone, local midnight is 22:00 UTC on the previous day.
					// This moves it to 00:00 UTC on the local day, and the lines below make it
					// 12:00 UTC of that same day.
					oGMT.setTimeInMillis(DateToGMT(oDate));
					oGMT.set(Calendar.HOUR_OF_DAY, 12);
					oGMT.set(Calendar.MINUTE, 0);
					oGMT.set(Calendar.SECOND, 0);
					oGMT.set(Calendar.MILLISECOND, 0);
					lReturn = oGMT.getTimeInMillis();
				 }
				else
				 {
					// Not at local midnight, so the UTC day of the value is kept and only the time
					// becomes 12:00.
					oGMT.setTimeInMillis(lUntimedDate);
					oGMT.set(Calendar.HOUR_OF_DAY, 12);
					oGMT.set(Calendar.MINUTE, 0);
					oGMT.set(Calendar.SECOND, 0);
					oGMT.set(Calendar.MILLISECOND, 0);
					lReturn = oGMT.getTimeInMillis();
				 }
			 }
			else if(oGMT.get(Calendar.HOUR_OF_DAY) == 0)
			 {
				//12:00am hour then we move to GMT 12:00pm for the day
				oGMT.set(Calendar.HOUR_OF_DAY, 12);
				lReturn = oGMT.getTimeInMillis();
			 }
		 }
		
		return lReturn;
	 }

	/**
	 * Return the absolute midnight start time of the day they
	 * pass in in UTC.  We might have a time zone but we just
	 * convert into UTC and then get the midnight 12:00am 
	 * start for the day
	 * 
	 * @param lUntimedDate untimed date to get start of
	 * @return the fixed start date in UTC 12:00am for that day
	 */
	public static long getUntimedMidnight(long lUntimedDate)
	 {
		Calendar oDate = Calendar.getInstance();
		Calendar oGMT = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long lReturn = lUntimedDate;
		
		// Uses the UTC day of the value. The device zone plays no part in the result.
		if(lUntimedDate != 0)
		 {
			oDate.setTimeInMillis(lUntimedDate);
			oGMT.setTimeInMillis(lUntimedDate);
			oGMT.setTimeInMillis(lUntimedDate);
			oGMT.set(Calendar.HOUR_OF_DAY, 0);
			oGMT.set(Calendar.MINUTE, 0);
			oGMT.set(Calendar.SECOND, 0);
			oGMT.set(Calendar.MILLISECOND, 0);
			lReturn = oGMT.getTimeInMillis();
		 }
		 
		
		return lReturn;
	 }

	/**
	 * Calculate the small hight we want to use
	 * @param oContext the context to use
	 * @return height value in pixels
	 */
	public static int getSmallHeight(Context oContext)
	 {
		float fDensity = App.getDisplayMetrics(oContext).density;
		// SMALL_HEIGHT is in density-independent units; density 1.5 turns 35 into 52 after
		// truncation.
		int iHeight = (int) (SMALL_HEIGHT*fDensity);
		
		return iHeight;
	 }
	
	/**
	 * Calculate the small text size we want to use.  Density affects the setting
	 * and some devices use a smaller base size.
	 * @param oContext the context to use
	 * @return text size in scaled pixels
	 */
	public static int getSmallTextSize(Context oContext)
	 {
		int iTextSize = SMALL_TEXTSIZE;
		
		//these devices use a smaller base text size
		if(App.isHTCOneX() || App.isGalaxyS4() || App.isHTCOne())
			iTextSize = 7;
		
		//calculate scaled size
		float fDensity = App.getDisplayMetrics(oContext).density;
		// With density 2.0 the base 9 gives 18 and the smaller base 7 gives 14. Screens below
		// density 1 then get a fixed 12 on any device.
		int iHeight = (int) (iTextSize*fDensity);
		
		//low density screens use a fixed size
		if(App.getDisplayMetrics(oContext).density < 1)
			iHeight = 12;
		
		return iHeight;
	 }
	
	/**
	 * Update an EditText such that it has a smaller text size and height
	 * @param oView apply to this view and its children
	 */
	public static void changeEditText(View oView)
	 { changeEditText(oView, getSmallHeight(oView.getContext()), getSmallTextSize(oView.getContext())); }
	
	
	/**
	 * Loop thru items in a group and adjust the EditText controls such that it has a smaller text size and height
	 * @param oGroup loop thru all items in here
	 * @param iHeight new Edit text height in pixels
	 * @param iTextSize new text size in points of the text in the EditText
	 *
	 */
	public static void changeEditText(ViewGroup oGroup, int iHeight, int iTextSize)
	 {
		//loop thru all the controls in the parent to do object specific updates
		int iCount = oGroup.getChildCount();
		for(int i=0; i<iCount; i++)
			changeEditText(oGroup.getChildAt(i), iHeight, iTextSize);
	 }
	
	/**
	 * Update an EditText such that it has a smaller text size and height
	 * @param oView apply to this EditText if it can
	 * @param iHeight new Edit text height in pixels
	 * @param iTextSize new text size in points of the text in the EditText
	 */
	public static void changeEditText(View oView, int iHeight, int iTextSize)
	 {
		DisplayMetrics oMetrics = App.getDisplayMetrics(oView.getContext());
		if(oView instanceof EditText)
		 {
			//only needed before ice cream sandwich
			if(App.GetSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			 {
				EditText oEdit = (EditText) oView;
				// One-argument setTextSize takes scaled pixels.
				oEdit.setTextSize(iTextSize);
				//multi line edits keep their height
				if((oEdit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0)
					oEdit.getLayoutParams().height = iHeight;
				// 6 dp of padding on each side, converted to pixels.
				oEdit.setPadding((int)(oMetrics.density*6), (int)(oMetrics.density*6), (int)(oMetrics.density*6), (int)(oMetrics.density*6));
			 }
		 }
		else if(oView instanceof CheckBox || oView instanceof RadioButton)
		 {
			//check boxes and radio buttons are left alone
		 }
		else if(oView instanceof Spinner)
		 {
			if(App.GetSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			 {
				Spinner oSpinner = (Spinner) oView;
				// Spinners get 20% more than the edit height, so 52 pixels becomes 62.
				oSpinner.getLayoutParams().height = (int)(iHeight*1.2);	
			 }
		 }
		else if(oView instanceof ViewGroup)
			changeEditText((ViewGroup) oView, iHeight, iTextSize);
	 }
	
    /**
     * Test if all characters are part of a number
     * @param oValue the text to check
     * @return true if string is number components only
     */
    public static boolean isNumber(String oValue)
     {
    	// Only ASCII 0-9 count, so signs and decimal points fail and "-1" is false. A string with
    	// no characters is true because the loop never runs.
    	boolean bResult = true;
    	char[] aoLetters = oValue.toCharArray();
        for(char ch : aoLetters)
         {
        	if(isNumber(ch))
        		bResult = true;
        	else
        	 {
        		bResult = false;
        		break;
        	 }
         }
    	// return true if string is number components only
    	return bResult;
     }
    
    /**
     * Test if any characters are part of a number
     * @param oValue the text to check
     * @return true if string contains a number component
     */
    public static boolean hasNumber(String oValue)
     {
    	boolean bResult = false;
    	char[] aoLetters = oValue.toCharArray();
        for(char ch : aoLetters)
         {
        	if(isNumber(ch))
        	 {
        		bResult = true;
        		break;
        	 }
         }
    	// return true if string contains a number component
    	return bResult;
     }
	
	/**
	 * Return number of days between two dates.
	 * @param oStartCalendar date to get the difference from
	 * @param oEndCalendar date to get the date difference of
	 * @return number of days between these dates
	 */
	public static int calculateDayDifference(Calendar oStartCalendar, Calendar oEndCalendar)
	 {
		int iDifference = 0;
		
		if(oStartCalendar == null || oEndCalendar == null)
			return 0;
		
		//get a local versions we can manipulate
		Calendar oStartCalendarCopy = Calendar.getInstance(oStartCalendar.getTimeZone());
		oStartCalendarCopy.setTimeInMillis(oStartCalendar.getTimeInMillis());
		Calendar oEndCalendarCopy = Calendar.getInstance(oEndCalendar.getTimeZone());
		oEndCalendarCopy.setTimeInMillis(oEndCalendar.getTimeInMillis());
		
		//get the close type as +1 or -1
		int iDirection = 1;
		// iDirection matches the sign of the result, so both corrections step toward the start
		// day.
		if(oStartCalendar.getTimeInMillis() < oEndCalendar.getTimeInMillis())
			iDirection = -1;
		
		//get base difference in days in whole days
        iDifference = (int) ((oStartCalendarCopy.getTimeInMillis() - oEndCalendar.getTimeInMillis())/DateUtils.DAY_IN_MILLIS); 
        
        //if it went past the start then step back one day
        oEndCalendarCopy.add(Calendar.DAY_OF_MONTH, iDifference);
        // Adding calendar days keeps the wall-clock time, so across a daylight saving change the
        // copy can land just past the start. Stepping back one day here leaves the loop below
        // moving only toward the start day; without it the loop would walk away from the start.
        if(iDirection == -1 && oEndCalendarCopy.getTimeInMillis() < oStartCalendarCopy.getTimeInMillis() ||
        		iDirection == 1 && oEndCalendarCopy.getTimeInMillis() > oStartCalendarCopy.getTimeInMillis())
         {
        	iDifference -= iDirection;
        	oEndCalendarCopy.add(Calendar.DAY_OF_MONTH, iDirection * -1);
         }
        
        //add subtract a day until on the same day
        while(oStartCalendarCopy.get(Calendar.YEAR) != oEndCalendarCopy.get(Calendar.YEAR) ||
        		oStartCalendarCopy.get(Calendar.MONTH) != oEndCalendarCopy.get(Calendar.MONTH) ||
        		oStartCalendarCopy.get(Calendar.DAY_OF_MONTH) != oEndCalendarCopy.get(Calendar.DAY_OF_MONTH))
         {
        	iDifference = iDifference + iDirection;
        	oEndCalendarCopy.add(Calendar.DAY_OF_MONTH, iDirection);
         }
		
		return iDifference;
	 }
	
	/**
	 * Return a string for the time. We have values fixed for time values of
	 * 0, 5, 10, 15, 20, 30, 45, 60, 120, 180, 720, 1440, 2880 and 10080
	 * @param oContext the context of the app to pull strings from
	 * @param iMinutes there number of minutes
	 * @return a reported string, null for negative values
	 */
	public static String getDuration(Context oContext, int iMinutes)
	 {
		String oDurationString = null;
		switch(iMinutes)
		 {
			case 0:
		    	oDurationString = oContext.getString(R.string.time_minute_0);
				break;
			case 5:
		    	oDurationString = oContext.getString(R.string.time_minute_5);
				break;
			case 10:
		    	oDurationString = oContext.getString(R.string.time_minute_10);
				break;
			case 15:
		    	oDurationString = oContext.getString(R.string.time_minute_15);
				break;
			case 20:
		    	oDurationString = oContext.getString(R.string.time_minute_20);
				break;
			case 30:
		    	oDurationString = oContext.getString(R.string.time_minute_30);
				break;
			case 45:
		    	oDurationString = oContext.getString(R.string.time_minute_45);
				break;
			case 60:
		    	oDurationString = oContext.getString(R.string.time_hour_1);
				break;
			case 120:
		    	oDurationString = oContext.getString(R.string.time_hour_2);
				break;
			case 180:
		    	oDurationString = oContext.getString(R.string.time_hour_3);
				break;
			case 720:
		    	oDurationString = oContext.getString(R.string.time_hour_12);
				break;
			case 1440:
				oDurationString = oContext.getString(R.string.time_day_1);
				break;
			case 2880:
				oDurationString = oContext.getString(R.string.time_day_2);
				break;
			case 10080:
				oDurationString = oContext.getString(R.string.alarm_1week);
				break;
			// Other multiples use the generic strings: 20160 gives the week string with 2, 4320
			// the day string with 3, and 240 the hour string with 4. Negative multiples of 60 also
			// reach these; only other negative values give null.
			default:
				//we have some expected values
				if(iMinutes%10080 == 0)
					oDurationString = oContext.getString(R.string.time_week_x).replace("%d", Integer.toString(iMinutes/10080));
				else if(iMinutes%1440 == 0)
					oDurationString = oContext.getString(R.string.time_day_x).replace("%d", Integer.toString(iMinutes/1440));
				else if(iMinutes%60 == 0)
					oDurationString = oContext.getString(R.string.time_hour_x).replace("%d", Integer.toString(iMinutes/60));
				else if(iMinutes >= 0)
					oDurationString = oContext.getString(R.string.time_minute_x).replace("%d", Integer.toString(iMinutes));
				break;
	 }
		
		return oDurationString;
	 }

	/**
	 * @param oString text to get a md5 sig for
	 * @return md5 sig for the text as a lower case hex string, empty on error
	 */
	public final static String md5(final String oString)
	 {
		 try {
			 //Create MD5 Hash
			 MessageDigest md = MessageDigest.getInstance("MD5");
			 // getBytes uses the platform default charset, so non-ASCII text hashes by that
			 // encoding.
			 md.update(oString.getBytes());
			 byte messageDigest[] = md.digest();
			 StringBuffer hexString = new StringBuffer();
			 for (int i=0; i<messageDigest.length; i++)
			  {
				 // Masking with 0xFF keeps negative bytes positive, and padding gives two digits
				 // per byte. 0x0A becomes "0a", so the result is always 32 characters.
				 String h = Integer.toHexString(0xFF & messageDigest[i]);
				 while (h.length() < 2)
					 h = "0" + h;
				 hexString.append(h);
			  }
			 
			 return hexString.toString();
		 } catch(NoSuchAlgorithmException e) {
			 e.printStackTrace();
		 }
		 return "";
	 }
	
	    /**
	     * @param id the value to range check
	     * @param min minimum value allowed
	     * @param max maximum value allowed
	     * @return a good value between Min and Max, we try and be close to the original if possible
	     */
	    public final static int minmax(int id, int min, int max)
	     {
	    	// Clamps to min..max, so 15 with 0..10 gives 10. If min exceeds max, min wins.
	    	return Math.max(Math.min(id, max), min);
	     }
    
        /** check to see if file exists or is accessible
         * @param path a full file path on hard drive
         @return a boolean is file is found
         */
	    public static boolean fileExists(String path) {
	    	File file = new File(path);
	    	if (file.exists()) {
	    		return true;
	    	}
	    	return false;
	    }
	    
	    /**
	     * Useful for appending strings
	     * @param archive an array of strings represent a db archive list
	     * @return list of strings
	     */
	    public static String arrayToString(String[] archive){
	    	String sDstring = null;
	    	// Each element is bracketed, so {"a","b"} gives "[a], [b]". A null array gives null.
	    	if (archive != null) {
	    		sDstring = "";
	    		for(String sString : archive) {
	    			if (sDstring.length() > 0){
	    				sDstring += ", ";
	    			}
	    			sDstring += "[" + sString + "]";
	    		}
	    	}
	    	
	    	return sDstring;
	    }
	    
	    /**
	     * Useful for appending strings
	     * @param strary an array of strings you would like to return as a list that can be split into multiple lines
	     * @param append string you would like to append between
	     * @return list of strings combined as string
	     */
	    public static String arrayToString(String[] strary, String append){
	    	String sDstring = null;
	    	if (strary != null) {
	    		sDstring = "";
	    		for(String sString : strary) {
	    			// The separator is added only after output that is not empty, so leading empty
	    			// elements get no separator.
	    			if (sDstring.length() > 0){
	    				sDstring += append;
	    			}
	    			sDstring += sString;
	    		}
	    	}
	    	
	    	return sDstring;
	    }

	    /**
	     * Get a duration as a string of days, hours, and minutes.  It doesn't convert to
	     * multiple strings like an alarm. It will return 1 day, 30 min. We take the number of
	     * whole weeks, days, hours, and minutes and display those values only. 
	     * @param oContext the context of the app to pull strings from
	     * @param lDuration duration value
	     * @param bIncludeWeek include weeks if set
	     * @param bIncludeDay include days if set
	     * @param bIncludeHour include hours if set
	     * @param bIncludeMinute include minutes if set
	     * @return a reported string
	     */
		public static String getWeekDayHourMinuteDurationString(Context oContext, long lDuration, 
															    boolean bIncludeWeek, boolean bIncludeDay,
															    boolean bIncludeHour, boolean bIncludeMinute)
		 {
			// Seconds are dropped: 88,200,000 ms is 1470 minutes, which becomes 1 day and 30
			// minutes. Units switched off are dropped, not carried down, so 8 days without weeks
			// shows only 1 day.
			int iMinutes = (int) (lDuration/60000);
			int iHours = 0, iDays = 0, iWeeks = 0;
			String sWeek = null, sDay = null, sHour = null, sMinute = null, sDurationString = "";

			if(iMinutes >= 60)
			 {
				iHours = iMinutes/60;
				iMinutes = iMinutes%60;
			 }
			
			if(iHours >= 24)
			 {
				iDays = iHours/24;
				iHours = iHours%24;
			 }
			
			if(iDays >= 7)
			 {
				iWeeks = iDays/7;
				iDays = iDays%7;
			 }
			
			//figure out week value	
			if(bIncludeWeek && iWeeks > 0)
			 {
				switch(iWeeks)
				 {
					case 1:
				    	sWeek = oContext.getString(R.string.time_week_1);
						break;
					case 2:
				    	sWeek = oContext.getString(R.string.time_week_2);
						break;
					case 3:
				    	sWeek = oContext.getString(R.string.time_week_3);
						break;
					case 4:
				    	sWeek = oContext.getString(R.string.time_week_4);
						break;
					case 5:
				    	sWeek = oContext.getString(R.string.time_week_5);
						break;
					default:
						sWeek = oContext.getString(R.string.time_week_x).replace("%d", Integer.toString(iWeeks));
						break;
				}
			 }
			
			//figure out days value	
			if(bIncludeDay && iDays > 0)
			 {
				switch(iDays)
				 {
					case 1:
				    	sDay = oContext.getString(R.string.time_day_1);
						break;
					case 2:
						sDay = oContext.getString(R.string.time_day_2);
						break;
					case 3:
						sDay = oContext.getString(R.string.time_day_3);
						break;
					case 4:
						sDay = oContext.getString(R.string.time_day_4);
						break;
					case 5:
						sDay = oContext.getString(R.string.time_day_5);
						break;
					case 6:
						sDay = oContext.getString(R.string.time_day_6);
						break;
					case 7:
						sDay = oContext.getString(R.string.time_day_7);
						break;
					case 8:
						sDay = oContext.getString(R.string.time_day_8);
						break;
					case 9:
						sDay = oContext.getString(R.string.time_day_9);
						break;
					default:
						sDay = oContext.getString(R.string.time_day_x).replace("%d", Integer.toString(iDays));
						break;
				 }
			 }
	
			//figure out hour value	
			if(bIncludeHour && iHours > 0)
			 {
				switch(iHours)
				 {
					case 1:
				    	sHour = oContext.getString(R.string.time_hour_1);
						break;
					case 2:
					    sHour = oContext.getString(R.string.time_hour_2);
						break;
					case 3:
					    sHour = oContext.getString(R.string.time_hour_3);
						break;
					case 4:
					    sHour = oContext.getString(R.string.time_hour_4);
						break;
					case 5:
					    sHour = oContext.getString(R.string.time_hour_5);
						break;
					case 6:
					    sHour = oContext.getString(R.string.time_hour_6);
						break;
					case 7:
					    sHour = oContext.getString(R.string.time_hour_7);
						break;
					case 8:
					    sHour = oContext.getString(R.string.time_hour_8);
						break;
					case 9:
					    sHour = oContext.getString(R.string.time_hour_9);
						break;
					case 10:
					    sHour = oContext.getString(R.string.time_hour_10);
						break;
					case 11:
					    sHour = oContext.getString(R.string.time_hour_11);
						break;
					case 12:
					    sHour = oContext.getString(R.string.time_hour_12);
						break;
					default:
						sHour = oContext.getString(R.string.time_hour_x).replace("%d", Integer.toString(iHours));
						break;
				 }
			 }

			//figure out minute value	
			if(bIncludeMinute && iMinutes > 0)
			 {
				switch(iMinutes)
				 {
					case 1:
				    	sMinute = oContext.getString(R.string.time_minute_1);
						break;
					case 2:
				    	sMinute = oContext.getString(R.string.time_minute_2);
						break;
					case 3:
				    	sMinute = oContext.getString(R.string.time_minute_3);
						break;
					case 4:
				    	sMinute = oContext.getString(R.string.time_minute_4);
						break;
					case 5:
				    	sMinute = oContext.getString(R.string.time_minute_5);
						break;
					case 6:
				    	sMinute = oContext.getString(R.string.time_minute_6);
						break;
					case 7:
				    	sMinute = oContext.getString(R.string.time_minute_7);
						break;
					case 8:
				    	sMinute = oContext.getString(R.string.time_minute_8);
						break;
					case 9:
				    	sMinute = oContext.getString(R.string.time_minute_9);
						break;
					case 10:
				    	sMinute = oContext.getString(R.string.time_minute_10);
						break;
					case 15:
				    	sMinute = oContext.getString(R.string.time_minute_15);
						break;
					case 20:
				    	sMinute = oContext.getString(R.string.time_minute_20);
						break;
					case 30:
				    	sMinute = oContext.getString(R.string.time_minute_30);
						break;
					case 45:
				    	sMinute = oContext.getString(R.string.time_minute_45);
						break;
					default:
						sMinute = oContext.getString(R.string.time_minute_x).replace("%d", Integer.toString(iMinutes));
						break;
				 }
			 }

			//fill in our duration if we have any values we care about
			if(sWeek != null)
				sDurationString += sWeek;
			if(sDay != null)
			 {
				//only add the comma if we already have something
				if(sDurationString.length() > 0)
					sDurationString += ", ";
				sDurationString += sDay;
			 }
			if(sHour != null)
			 { 
				//only add the comma if we already have something
				if(sDurationString.length() > 0)
					sDurationString += ", ";
				sDurationString += sHour;
			 }
			if(sMinute != null)
			 {
				//only add the comma if we already have something
				if(sDurationString.length() > 0)
					sDurationString += ", ";
				sDurationString += sMinute;
			 }
			
			// Empty when every included unit is zero.
			return sDurationString;
		 }

		/**
		 * @return check two strings for equality and swallow nulls
		 */
		public static boolean isStringSame(String sOne, String sTwo, final boolean bCaseInsensitive,
										   final boolean bNullMeansEmpty) {
			final boolean bReturnValue;
			// With bNullMeansEmpty, null equals an empty string; without it, null only equals
			// null.
			if (bNullMeansEmpty) {
				if (sOne == null) {
					sOne = "";
				}
				
				if (sTwo == null) {
					sTwo = "";
				}
			}
			
			if(sOne != null || sTwo != null) {
				if(sOne != null && sTwo != null) {
					if(bCaseInsensitive) {
						bReturnValue = sOne.equalsIgnoreCase(sTwo);
					} else {
						bReturnValue = sOne.equals(sTwo);
					}
				} else {
					bReturnValue = false;			//one string is specified and the other is not, not equal
				}
			} else {
				bReturnValue = true;				//both strings are null, they are equal
			}
			
			return bReturnValue;
		}

	public static Bitmap drawableToBitmap (Drawable drawable) {
		Bitmap bitmap;

		// A BitmapDrawable's bitmap is returned as is, without drawing or scaling.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			return bitmapDrawable.getBitmap();
		}

		int intrinsicHeight = drawable.getIntrinsicHeight();
		int intrinsicWidth = drawable.getIntrinsicWidth();

		// Drawables without an intrinsic size, such as color drawables, report -1, so the current
		// bounds are used instead. A zero size then makes createBitmap throw.
		if(intrinsicHeight <= 0){
			intrinsicHeight = drawable.getBounds().height();
		}
		if(intrinsicWidth <= 0){
			intrinsicWidth = drawable.getBounds().width();
		}

		bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Resets the drawable's bounds to the bitmap size, and they stay that way after drawing.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	public static boolean isNullOrEmpty(String s) {
		boolean b = false;
		if (s == null || s.length() == 0) {
			b = true;
		}

		return b;
	}
	
	//Test if the file exists or not
	public static boolean isFile(String sFilename) {
		File oFile = new File(sFilename);
		return oFile.exists();
	}
	
	/**
	* Write the contents of an input stream to a file
	* 
	* @param sFilename the filename to write to
	* @param oStream the stream to read from
	* 
	* @return true if the file is written correctly or false otherwise
	*/
	public static boolean streamToFile(String sFilename, InputStream oStream)
	 {
		boolean bReturn = false;
		int iBytesRead = 0;
		byte byBuffer[] = new byte[4096];
		
		try 
		 {
            FileOutputStream oFileStream = new FileOutputStream(sFilename);
            // Reads until the stream reports its end or a zero-length read. The input stream stays
            // open for the caller.
            try
             {
            iBytesRead = oStream.read(byBuffer);
		    while(iBytesRead > 0)
		     {
		    	oFileStream.write(byBuffer, 0, iBytesRead);
		        iBytesRead = oStream.read(byBuffer);
		     }
             }
            finally
             { oFileStream.close(); }
            bReturn = true;
         }
        catch(Exception e) 
         { Log.e(TAG, "streamToFile()", e); }
        
        return bReturn;
	 }
	
	/**
	* Move the files of a folder into another folder and then remove the source folder
	* 
	* @param sSourceFolder the folder to move
	* @param sTargetFolder the folder to move to
	* @param bIncludeSourceInDest also move sub folders
	* 
	* @return true if the folder was processed, false if it is not a folder or on error
	*/
	public static boolean moveFolder(String sSourceFolder, String sTargetFolder, boolean bIncludeSourceInDest)
	 {
		boolean bReturn = false;
		File oSource = new File(sSourceFolder);

		try 
		 {
			File oDest = new File(sTargetFolder);
			
			Log.d(TAG, "moveFolder(" + sSourceFolder + ", " + sTargetFolder + ", " + bIncludeSourceInDest + ")");
			
            //if source does not exist or not directory then nothing can be done
            if (!oSource.exists() || !oSource.isDirectory()) 
             { return bReturn; }
            
	        // Create destination folder if target folder hasn't been created
	        if(!oDest.exists())
	         { oDest.mkdirs(); }
            
	        // Iterate thru all files at that level
	        for (File oChild : oSource.listFiles()) 
	         {
	        	// Skip the current and parent folder entries
	        	if(oChild.getName().equalsIgnoreCase(".") || oChild.getName().equalsIgnoreCase(".."))
	        	 { continue; }
	        	
	        	//if the current file is a folder and attempt to recursively copy down directory structure with files in them
	        	if(oChild.isDirectory())
	        	 {
	        		// Subfolders move only when bIncludeSourceInDest is set. Otherwise they stay,
	        		// and the source folder delete below leaves the folder in place since it is
	        		// not empty.
	        		if(bIncludeSourceInDest)
		            { moveFolder(oChild.getPath(), sTargetFolder + "/" + oChild.getName(), bIncludeSourceInDest); }
	        	 }
	        	else
	        	 {
	        		// A file is deleted only after copyFile reports success, so a failed copy
	        		// keeps the original.
	        		try
	        		 {
			        	// Actual move the file to the destination folder 
			            if (copyFile(oChild.getPath(), sTargetFolder + "/" + oChild.getName(), true)) 
			             {
			            	// remove the source file once it is copied
			            	oChild.delete(); 
			             }
	        		 }
	        		catch(Exception e)
	        		 { Log.e(TAG, "moveFolder() failed to move file: " + oChild.getPath(), e); }
	        	 }
	         }

	        // Cleanup folder that was moved
	        try {
	        	oSource.delete();
	        } catch(Exception e) {
		        Log.e(TAG, "moveFolder() failed to delete source: " + oSource.getPath(), e);
			 }

            // True once the folder was walked, even if some files failed to move.
            bReturn = true;
         }
        catch(Exception e) 
         { Log.e(TAG, "moveFolder()", e); }
        
        return bReturn;
	 }
	
	public static String[] addToArray(String[] strings, String sNew) {
		String new_array[];

		// Always a new array, and the input is not changed. Null or empty input gives a
		// one-element array.
		if (strings != null && strings.length != 0) {
			new_array = new String[strings.length + 1];

			int i = 0;
			for (; i < strings.length; i++) {
				new_array[i] = strings[i];
			}

			new_array[i] = sNew;
		} else {
			new_array = new String[1];
			new_array[0] = sNew;
		}

		return new_array;
	}
	
	/**
	 * @param filename containing file name OR absolute file path
	 * @return file extension (does not prepend .), null if there is none
	 */
	public static String getFileExtension(String filename) {
		String ext = null;
		
		if (filename != null && filename.length() != 0) {
			// The last dot anywhere in the string is used, including one in a folder name.
			// "a.tar.gz" gives "gz".
			int index = filename.lastIndexOf(".");		//find last .
			if (index >= 0) {
				ext = filename.substring(index + 1);
			}
		}
		
		return ext;
	}
	
	/**
	 * Replace file extension at end of file name
	 * @param original containing file name OR absolute file path
	 * @param newEnd new file extension (without the .)
	 * @return file name with the new extension
	 */
	public static String replaceFileExtension(String original, String newEnd) {
		String newLoc = null;
		
		if (original != null && original.length() != 0) {
			if (newEnd == null) {
				newEnd = "";
			}
			
			newLoc = original;
			// "a.txt" with "csv" gives "a.csv", and so does "a". A null newEnd leaves a trailing
			// dot.
			int index = newLoc.lastIndexOf(".");		//find last .
			if (index >= 0) {
				newLoc = original.substring(0, index + 1) + newEnd;
			} else {
				newLoc = original + "." + newEnd;
			}
		}
		
		return newLoc;
	}
	
	/**
	 * test if a value is a number or not
	 * @param oValue character to check
	 * @return bool value if is a number, true yes, false no
	 */
    public static boolean isNumber(char oValue)
     {
    	boolean bResult = false;
    	switch(oValue)
    	 {
    		case '1': case '2': case '3': case '4': case '5':
    		case '6': case '7': case '8': case '9': case '0':
    			bResult = true;
    			break;
    		default:
    			bResult = false;
    			break;
    	 }
    	// return whether character is number or not
    	return bResult;
     }
    


    /**
	 * Test if a value is a letter or not 
	 * @param oValue character to check
	 * @return bool value if is a letter or not, true yes, false no
	 */
    public static boolean isLetter(char oValue)
     {
    	boolean bResult = false;
		// ASCII letters only; accented letters return false.
		if(oValue >= 'a' && oValue <= 'z')
			bResult = true;
		else if(oValue >= 'A' && oValue <= 'Z')
			bResult = true;
    	// return whether character is letter or not
    	return bResult;
     }

    /**
     * Array adapter that applies the app fonts to its views
     */
    public static class UtilityArrayAdapter<T> extends ArrayAdapter<T>
     {
    	public UtilityArrayAdapter(Context oContext, int iResource)
    	 { super(oContext, iResource); }

    	public UtilityArrayAdapter(Context oContext, int iResource, int iTextViewResourceId, List<T> oObjects)
    	 { super(oContext, iResource, iTextViewResourceId, oObjects); }

    	public UtilityArrayAdapter(Context oContext, int iResource, List<T> oObjects)
    	 { super(oContext, iResource, oObjects); }

    	@Override
    	public View getDropDownView(int iPosition, View oConvertView, ViewGroup oParent)
    	 {
    		// Fonts are applied on every call because recycled views come back through
    		// oConvertView.
    		View oView = super.getDropDownView(iPosition, oConvertView, oParent);
    		if(oView instanceof ViewGroup)
    			BaseActivity.updateAllFonts((ViewGroup) oView);
    		else if(oView instanceof TextView)
    			BaseActivity.updateFont((TextView) oView);
    		else if(oView instanceof ViewGroup)
    			BaseActivity.updateAllFonts((ViewGroup) oView);
    		return oView;
    	 }

    	@Override
    	public View getView(int iPosition, View oConvertView, ViewGroup oParent)
    	 {
    		View oView = super.getView(iPosition, oConvertView, oParent);
    		if(oView instanceof ViewGroup)
    			BaseActivity.updateAllFonts((ViewGroup) oView);
    		else if(oView instanceof TextView)
    			BaseActivity.updateFont((TextView) oView);
    		else if(oView instanceof ViewGroup)
    			BaseActivity.updateAllFonts((ViewGroup) oView);
    		return oView;
    	 }
     }

    /**
     * Class we can use to hold things we want to place into a spinner
     */
    public static class SpinnerItem implements Comparable<SpinnerItem>
     {
	    public String m_sName = null;						//what the user sees in the spinner
	    public long m_lId = 0;								//ID value associated with item
	    public String m_sId = null;							//string ID associated with item
	    public Object m_oObject = null;						//full class associate with item so we can fill in other values if desired
	   
	    /**
	     * Most controls use int values, but in many cases we use long
	     * @param sName display name for the string value
	     * @param lId id associated with display item
	     */
	    public SpinnerItem (String sName, long lId)
		 {
	    	m_sName = sName;
	    	m_lId = lId;
		 }
	    
    	/**
	     * Some controls have string keys that the user doesn't need to know about
	     * @param sName display name for the string value
	     * @param sId id associated with display item
	     */
	    public SpinnerItem (String sName, String sId)
		 {
	    	m_sName = sName;
	    	m_sId = sId;
		 }
	    
	    /**
	     * Class we can use to hold things we want to place into a spinner
	     * @param sName what the user sees in the spinner
	     * @param lId ID value associated with item
	     * @param oObject full class associate with item so we can fill in other values if desired
	     */
	    public SpinnerItem (String sName, long lId, Object oObject)
		 {
	    	this(sName, lId);
	    	m_oObject = oObject;
		 }
	   
    	/**
	     * Class we can use to hold things we want to place into a spinner
	     * Some controls have string keys that the user doesn't need to know about
	     * @param oObject full class associate with item so we can fill in other values if desired
	     */
	    public SpinnerItem (String sName, String sId, Object oObject)
		 {
	    	this(sName, sId);
	    	m_oObject = oObject;
		 }
	    
	    @Override
	    public int compareTo(SpinnerItem oSpinnerItem) {
	        if (!(oSpinnerItem instanceof SpinnerItem))
	            throw new ClassCastException();
	        // Orders by display name, case-sensitive, so "Zed" sorts before "apple". A null name
	        // throws NullPointerException.
	        return this.toString().compareTo(((oSpinnerItem)).toString());
	    }
	    
	    /**
	     * Get their Id value as an int, this is used for backwards compatibility
	     * @return their id as an int
	     */
	    public int getInt()
	     { return (int)this.m_lId; }
	    
	    /**
	     * Return name of the item for display purposes
	     * @return name of the item
	     */
	    @Override
	    public String toString() { return m_sName; }
	    
	 }

    /**
     * Simple class to store colors in Hue, saturation, and luminance
     */
    public static class ColorHSL
     {
    	public double h = 0.0;
    	public double s = 0.0;
    	public double l = 0.0;
     }
    
    /**
	 * Special spinner that treats the input as either a long or integer
	 * Excpectation is you have added your combo box options using addOption(name, id).  You
	 * can then use setOption(id) to set selected id.
	 */
	public static class DjoSpinner extends Spinner
	 {
		 private ArrayAdapter<Option> m_adapter = null;
		 
		 /**
		  * Each option will be give a drop down name and long value
		  * @param sName name of option
		  * @param lId id of the value
		  */
		 public void addOption(String sName, long lId)
		  { m_adapter.add(new Option(sName, lId)); }
		 
		 /**
		  * When you pass in an Id we will set the current selection in the combo box
		  * The ID value can be negative too
		  * @param lId id of the value
		  */
		 public void setOption(long lId)
		  {
			Option oOption;
			int iCount=getCount();
			for(int i=0; i<iCount; i++)
			 {
				// No matching id leaves the current selection unchanged.
				oOption = (Option) getItemAtPosition(i);
				if(oOption.m_lId == lId)
				 { 
					setSelection(i);
					break;
				 }
			 }
		  }
		 
		 /**
		  * Get the ID value of the selected Item
		  * @return id of selected option
		  */
		 public long getSelectedItemLong()
		  {
			Option oOption = (Option) this.getSelectedItem();
			return oOption.m_lId;
		  }
		 
		 /**
		  * Get the ID value of the selected Item
		  * @return id of selected option
		  */
		 public int getSelectedItemInt()
		  {
			// Keeps only the low 32 bits, so 4294967297 becomes 1.
			return (int)getSelectedItemLong();
		  }
		 
		 /**
		  * Create a DJO spinner that can used used to hold named items with Id values
		  * @param oContext that can be used to get layout values
		  */
		public DjoSpinner(Context oContext)
		  {
			super(oContext);
	        // The adapter is created here, so addOption relies on construction through this
	        // constructor.
	        m_adapter = new ArrayAdapter<Option>(oContext, android.R.layout.simple_spinner_item);
	        m_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        setAdapter(m_adapter);
		  }
		 
	     /**
	       * Class we can use to hold things we want to place into a spinner
	       */
	      private class Option
	       {
	    	public String m_sName;		//what the user sees in the spinner
		    public long m_lId;			//ID value associated with item
		    
		    /**
		     * Most controls use int values, but in many cases we use long
		     * @param sName display name for the string value
		     * @param lId id associated with display item
		     */
		    public Option (String sName, long lId)
			 {
		    	m_sName = sName;
		    	m_lId = lId;
			 }
		    
		    /**
		     * Return name of the item for display purposes
		     * @return name of the item
		     */
		    @Override
		    public String toString() { return m_sName; }
	       }
	 }
}
