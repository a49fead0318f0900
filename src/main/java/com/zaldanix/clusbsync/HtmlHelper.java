package com.zaldanix.clusbsync;

import android.text.Html;
import android.text.Spanned;

public class HtmlHelper
{
	public static final String TAG = "HtmlHelper";
	
	/**
	 * Removes each start tag and everything through its matching end tag, end tag included.
	 * Matching is case-insensitive on a lowercased copy, but the cut is made in the original
	 * string. A start tag that no end tag follows stays, with the text after it.
	 */
	public static String stripTag(String sHtml, String sStartTag_)
	{
		int iStartIndex = 0;
		int iEndIndex = 0;
		String sEndTag_ = "";
		
		if((sHtml == null) || (sHtml.length() == 0) || (sStartTag_ == null) || (sStartTag_.length() == 0))
			return sHtml;
		
		// HTML seems all lowercase, so lets compare lowercase
		String sLowerHtml = sHtml.toLowerCase();
		
		// Form the start tag
		String sStartTag = sStartTag_;
		if(!sStartTag_.startsWith("<")) sStartTag = "<" + sStartTag; // Add the "<"
		// The ">" is dropped so that a start tag carrying attributes, like <script type="x">,
		// still matches "<script".
		if(sStartTag.endsWith(">")) sStartTag = sStartTag.substring(0, sStartTag.length()-1); // Remove the ">"
		sStartTag = sStartTag.toLowerCase();
		
		// Form the end tag
		if(!sStartTag_.startsWith("<")) sEndTag_ = "<" + sStartTag_; // Add the "<"
		else sEndTag_ = sStartTag_;
		if(sEndTag_.charAt(1) != '/') sEndTag_ = sEndTag_.substring(0,1) + "/" + sEndTag_.substring(1); // Add the "/" after <
		if(!sEndTag_.endsWith(">")) sEndTag_ = sEndTag_ + ">"; // Add the ">" at the end
		sEndTag_ = sEndTag_.toLowerCase();

		// First get the index of the start tag and then the index of the end tag
		iStartIndex = sLowerHtml.indexOf(sStartTag);
		if(iStartIndex >= 0)
		{
			// The search for the end tag starts at the start tag, so an end tag that appears
			// earlier is ignored.
			iEndIndex = sLowerHtml.indexOf(sEndTag_, iStartIndex);
			if(iEndIndex >= 0)
				sHtml = stripTag(sHtml.substring(0, iStartIndex) + sHtml.substring(iEndIndex + sEndTag_.length()), sStartTag_);
		}
		
		return sHtml;
	}

	/**
	 * Removes every <img ...> tag, and any "</img>" directly after one, while keeping the text
	 * between tags. A '>' inside double quotes does not end a tag, and a quote preceded by a
	 * backslash does not toggle the quoted state.
	 */
	public static String stripAllImgTags(String sHtml)
	{
		int iStartIndex = 0;
		int iEndIndex = 0;
		String sNewHtml = "";
		boolean bInQuotation = false;
		int iNextStart = 0;
		
		if((sHtml == null) || (sHtml.length() == 0))
			return sHtml;
		
		int iLen = sHtml.length();
		
		// HTML seems all lowercase, so lets compare lowercase
		String sLowerHtml = sHtml.toLowerCase();
		
		// First get the index of the start tag
		iStartIndex = sLowerHtml.indexOf("<img");
		
		// When there are no tags to remove, just return original html
		if(iStartIndex < 0)
			sNewHtml = sHtml;
		
		// Remove all <IMG> tags, keep trying until we find no more <img> tags
		while(iStartIndex >= 0)
		{
			// hold onto the string before the start tag
			sNewHtml = sNewHtml + sHtml.substring(iEndIndex, iStartIndex);
			
			// We need to find the end of the html tag, but there could be a tag inside of
			//  a tag, in quotation marks. Start at the beginning of the html tag then step
			//  through each character for quotation marks and find the next html tag end marker
			bInQuotation = false;
			iEndIndex = iStartIndex;
			while(iEndIndex < iLen)
			{
				iNextStart = iEndIndex + 1;
				if(iNextStart >= iLen)
				{	// No end marker, drop the rest of the unterminated tag
					iEndIndex = iLen;
					break;
				}
				
				// Don't worry about html end markers in quotation marks
				if((!bInQuotation) && (sLowerHtml.charAt(iNextStart) == '>'))
				{	// Found the end marker
					// iEndIndex sits on the character before '>', so adding 2 moves past the '>'.
					// Example: for "<img>" the '>' is at index 4, and iEndIndex ends at 5.
					iEndIndex = iEndIndex + 2;
					break;
				}

				// Check for a quotation mark
				if((sLowerHtml.charAt(iNextStart) == '"')&&(sLowerHtml.charAt(iEndIndex) != '\\'))
					bInQuotation = !bInQuotation;
				
				// Get the next bit of html
				iEndIndex = iNextStart;
			}		
	
			// Check to see if we up to last 6 characters for </img> end tag
			iNextStart = iEndIndex + 6;
			if(iNextStart <= iLen)
			{
				if(sLowerHtml.substring(iEndIndex, iNextStart).equalsIgnoreCase("</img>"))
					iEndIndex = iNextStart;
			}
			
			// Get the next index, so we know to continue or break
			iStartIndex = sLowerHtml.indexOf("<img", iEndIndex);
			
			// When there are no more tags to remove, add the rest of the html
			if(iStartIndex < 0)
				sNewHtml = sNewHtml + sHtml.substring(iEndIndex);
		}
		
		// We have removed all img tags so return it
		return sNewHtml;
	}
		
	public static String stripHtml(String sHtml)
	{
		return stripHtml(sHtml, "\n");
	}
	
	/**
	 * Returns null for null or empty input, unlike the other helpers, which return the input. A
	 * null or empty sNewline means "\n".
	 */
	public static String stripHtml(String sHtml, String sNewline)
	{
		if((sHtml == null) || (sHtml.length() == 0))
			return null;
		
		if((sNewline == null) || (sNewline.length() == 0))
			sNewline = "\n";

		String sFormattedHtml = sHtml;

		// Remove any <script> and <style> sections
		sFormattedHtml = stripTag(sFormattedHtml, "<script>");
		sFormattedHtml = stripTag(sFormattedHtml, "<style>");
		
		// Remove all images
		sFormattedHtml = stripAllImgTags(sFormattedHtml);

		// Now try to convert any special HTML characters
		if(sFormattedHtml.indexOf("&#") >= 0)
		{
			try
			{
				// When numeric character references are present, the stripped input is first
				// converted with Html.fromHtml. If that fails, the stripped string is kept and
				// processing continues.
				Spanned spanned = Html.fromHtml(sFormattedHtml);
				sFormattedHtml = spanned.toString();
			}
			catch(Exception e)
			{
				Log.e(TAG, "stripHtml() failed", e);
			}
		}
	
		// Convert the HTML to a text string without any HTML formatting
		try
		{
			// A failure here makes the whole method return null.
			Spanned spanned = Html.fromHtml(sFormattedHtml);
			sHtml = spanned.toString();
		}
		catch(Exception e)
		{
			Log.e(TAG, "stripHtml() failed", e);
			sHtml = null;
		}
		
		// Fix up the string a little more, \n\n turns into just one \n
		if(sHtml != null)
		{
			// "\r\n" must be replaced before "\r", or each CRLF would become two "\n". The "\n\n"
			// replace is a single non-overlapping pass, so "\n\n\n" becomes "\n\n", not "\n".
			sHtml = sHtml.replace("\u00A0", " ").replace("\ufffd", "").replace("\r\n", "\n").replace("\r", "\n").replace("\n\n","\n");
			
			// Example: with sNewline "\r\n", every "\n" becomes "\r\n".
			if(!sNewline.equalsIgnoreCase("\n"))
				sHtml = sHtml.replace("\n", sNewline);
		}
		
		return sHtml;
	}
}
