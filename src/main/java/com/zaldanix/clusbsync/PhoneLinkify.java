/*
 * Turns runs of phone-number-like text in a TextView or Spannable into "tel:" links. PATTERN finds
 * 8 to 25 characters made of digits, 'x', hyphens, spaces, parentheses, plus signs and dots.
 * PhoneLinkifyMatchFilter then rejects any run without a digit, and the platform's phone transform
 * filter builds the link.
 */
package com.zaldanix.clusbsync;

import android.text.Spannable;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneLinkify {
	public static final String TAG = "PhoneLinkifyMatchFilter";
	public static final String SCHEME = "tel:";
	/**
	 * For example, a run of eight hyphens or spaces matches this pattern, but the match filter
	 * drops it because it has no digit.
	 */
	public static final Pattern PATTERN = Pattern.compile(
	        "[0-9x\\- \\(\\)\\+.]{8,25}");

	public static void addLinkify(TextView cTextView) {
		Linkify.addLinks(cTextView, PATTERN, SCHEME,
				new PhoneLinkifyMatchFilter(),
				Linkify.sPhoneNumberTransformFilter);
	}
	
	public static void addLinkify(Spannable cText) {
		Linkify.addLinks(cText, PATTERN, SCHEME,
				new PhoneLinkifyMatchFilter(),
				Linkify.sPhoneNumberTransformFilter);
	}

	public static class PhoneLinkifyMatchFilter implements Linkify.MatchFilter {

		@Override
		public boolean acceptMatch(CharSequence sCs, int iStart, int iEnd) {
			// A run is accepted as soon as one digit is found in it.
			boolean bHasDigit = false;
			for (int i = iStart; i < iEnd; i++) {
				if (Character.isDigit(sCs.charAt(i))) {
					bHasDigit = true;
					break;
				}
			}
			Log.d(TAG, "acceptMatch() "
					+ "\"" + sCs.subSequence(iStart, iEnd).toString()	// Which string is matching?
					+ "\" ( " + iStart + ", " + iEnd	// what range in the string.	
					+ ") returning " + bHasDigit);
			return bHasDigit;
		}

	}

	public static class PhoneLinkifyTransformFilter implements Linkify.TransformFilter {

		@Override
		public String transformUrl(Matcher cMatcher, String sUrl) {
			if (sUrl != null) {
				// Removes parentheses, spaces and hyphens and adds the scheme, so "(555) 123-4567"
				// becomes "tel:5551234567"; dots, 'x' and '+' are kept.
				sUrl = SCHEME + sUrl.replace("(", "").replace(")", "").replace(" ", "").replace("-","");
				Log.d(TAG, "transformUrl(" + cMatcher + ", " + sUrl + ")");
			}

			return sUrl;
		}

	}
}
