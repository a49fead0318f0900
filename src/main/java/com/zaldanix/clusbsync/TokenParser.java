package com.zaldanix.clusbsync;

import java.util.ArrayList;

/**
 * Splits text into words at the delimiters in isEndOfTokenMarker and keeps a cursor for walking
 * them in order. Matching against the tokens ignores case.
 */
public class TokenParser {
	public static final String TAG = "TokenParser";
	private String Text = null;
	private ArrayList<TokenInfo> Tokens = new ArrayList<TokenInfo>();
	private int TokenIndex = 0;
	
	public static final EndOfTokenChecker DefaultEndOfTokenChecker = new EndOfTokenChecker() {
		@Override
		public boolean isEndOfToken(char ch) {
			return isEndOfTokenMarker(ch); 
		}
	};
	
	public interface EndOfTokenChecker {
		/**
		 * This method will look at the char and figure out if the current char is an end of token
		 * or not.
		 * 
		 * @param ch
		 * @return True if we are at the end of a token, False otherwise
		 */
		public boolean isEndOfToken(char ch);
	}
	
	static public class TokenInfo {
		public String Value = null;
		public int StartIndex = -1;
		public int EndIndex = -1;
	}
	
	/**
	 * This will parse the string and convert to a list
	 * 
	 * @param string
	 * @param checker
	 * @return the list of tokens, or null if the string is null or empty
	 */
	private static ArrayList<TokenInfo> parseTokens(String string, EndOfTokenChecker checker) {
		// Null or empty input yields no list. parse() then leaves Tokens null, so callers must
		// check its result before calling size(), hasMoreTokens() or getToken().
		if (string==null) return null;
		if (string.length()==0) return null;
		
		ArrayList<TokenInfo> tokens = new ArrayList<TokenInfo>();
		TokenInfo token = parseNextToken(string, 0, checker);
		while (token!=null) {
			tokens.add(token);
			
			// EndIndex already points past the delimiter run, so each scan starts on a word
			// character or at the end of the string.
			token = parseNextToken(string, token.EndIndex, checker);
		}
		
		return tokens;
	}
	
	/**
	 * Parse the next token from the string starting at the specified start index
	 * 
	 * @param string
	 * @param startIndex
	 * @param checker
	 * @return the token, or null if there is nothing left to parse
	 */
	private static TokenInfo parseNextToken(String string, int startIndex, EndOfTokenChecker checker) {
		if (string == null) return null;
		
		if (startIndex>=string.length()) return null;
		
		// Get the length
		int nStringLength = string.length();
		
		// Allocate a new token info object
		TokenInfo token = new TokenInfo();
		
		String szToken = "";
		char ch = 0;
		
		// Scan forward until we reach the end of the current token
		int i = startIndex;
		for (i = startIndex; i < string.length(); i++) {
			ch = string.charAt(i);
			
			// Check to see if we are at the end of the current token
			if (checker.isEndOfToken(ch))
				break;
			
			// Add the character to the current token
			szToken += ch;
		}
		
		// Now look ahead and see if we have any more delimiters
		while (checker.isEndOfToken(ch) && ++i<nStringLength)
			ch = string.charAt(i);

		// Text that starts with delimiters, such as ", a", gives a first token whose Value is
		// null. A string made only of delimiters still parses to one such token.
		if (szToken!=null && szToken.length() == 0) 
			szToken = null;
		
		token.Value = szToken;
		token.StartIndex = startIndex;
		// EndIndex is where the next token begins, or the string length, not the last character of
		// this token.
		token.EndIndex = i;
		
		return token;
	}
	
	/**
	 * Return TRUE if we have another token available or FALSE otherwise
	 */
	public boolean hasMoreTokens() {
		return (TokenIndex < Tokens.size());
	}
	
	/**
	 * Go to the next token and return the token string. 
	 * If you want the next token not to be ignorned then you need to call previousToken()
	 */
	public String nextToken() {
		// Null comes back both at the end and for a null-valued token. Use hasMoreTokens() to tell
		// the two apart.
		if (TokenIndex < Tokens.size()) {
			TokenInfo tokenInfo = Tokens.get(TokenIndex++);
			
			return tokenInfo.Value;
		}
		
		return null;
	}
	
	/**
	 * Go to the previous token and return the token string.
	 * If you want the next token not to be ignorned then you need to call 
	 * nextToken()
	 */
	public String previousToken() {
		String szToken;
		// At index 0 the cursor stays put and null is returned.
		if (TokenIndex > 0) {
			TokenIndex--;
			TokenInfo tokenInfo = Tokens.get(TokenIndex);
			szToken = tokenInfo.Value;
		}
		else {
			szToken = null;
		}
		
		return szToken;
	}
	
	/**
	 * Return the token at the index 
	 * 
	 * @param index
	 */
	public String getToken(int index) {
		// The index must be non-negative, since ArrayList.get throws on negative values.
		if (index < Tokens.size()) {
			TokenInfo tokenInfo = Tokens.get(index);
			
			return tokenInfo.Value;
		}
		
		return null;
	}
	
	public boolean parse(String string) {
		return parse(string, DefaultEndOfTokenChecker);
	}
	
	public boolean parse(String string, EndOfTokenChecker checker) {
		Text = string;
		Tokens = parseTokens(string, checker);
		TokenIndex = 0;
		
		return (Tokens != null);
	}
	
	/**
	 * Advance the token if it matches the parameter string or return FALSE if
	 * we were not able to.  The set TokenIndex will only be updated if we 
	 * match the string completely.
	 * 
	 * @param string
	 */
	public boolean advanceToken(String string) {
		return advanceToken(new String[] { string });
	}
	
	/**
	 * Advance the token if any of the parameter strings match or return FALSE if
	 * we were not able to.  The set TokenIndex will only be updated if we 
	 * match a string completely; it advances past the longest match.
	 * 
	 * @param strings
	 */
	public boolean advanceToken(String[] strings) {
		if (strings == null || strings.length == 0)
			return false;
		
		boolean advanced = false;
		int maxMatchCount = 0;
		for (String string : strings) {
		
			if (string == null || string.length() <= 0)
				continue;
			
			// Parse the string we are looking for
			ArrayList<TokenInfo> tokens = parseTokens(string, DefaultEndOfTokenChecker);
			
			// Now look at each token and see if we match the current parser's 
			// tokens.  If all match then advance the parser.
			boolean allMatch = true;
			// The length check above guarantees a non-empty string, so parseTokens does not return
			// null here.
			int matchCount = tokens.size();
			if (matchCount <= 0)
				continue;
				
			// See if the string we parsed matches what is ahead of us in the 
			// token list.
			for (int i = 0; i < tokens.size(); i++) {
				
				// Get the token we parsed from the passed in string
				TokenInfo otherToken = tokens.get(i);
				
				// Get the current token from our token list
				String localToken = getToken(TokenIndex + i);
				// A phrase token with a null Value never matches, because equalsIgnoreCase(null)
				// is false.
				if (localToken == null || !localToken.equalsIgnoreCase(otherToken.Value)) {
					allMatch = false;
					break;
				}
			}
			
			// If all the tokens matched what is ahead in the stream then advance
			// ahead so those tokens do not get returned when we walk the stream.
			if (allMatch) {
				advanced = true;
				// The longest matching phrase wins. With {"new", "new york"} on "new york city"
				// the cursor moves by 2.
				if (matchCount > maxMatchCount)
					maxMatchCount = matchCount;
			}
		}
		
		// Advance the parser past all the tokens we matched
		if (advanced)
			TokenIndex += maxMatchCount;
		
		return advanced;
	}
	
	/**
	 * Skip over all following tokens that match any of the parameter tokens.
	 * The parser stops on the first token that does not match or at the end
	 * of the token stream.
	 * 
	 * @param tokens The list of tokens to skip
	 */
	public void skipToken(String[] tokens) {
		if (tokens == null || tokens.length == 0)
			return;
		
		if (!hasMoreTokens())
			return;
		
		// Loop while tokens match and the stream is not exhausted
		boolean match;
		// Each pass consumes a token. On a mismatch previousToken undoes that, leaving the cursor
		// on the first non-matching token. For {"the", "a"} on "the a cat" it stops on "cat".
		do {

			// Get the next token and then advance the index.
			String token = nextToken();

			// See if the token matches one of the parameter tokens
			match = false;
			if (token != null) {
				for (String compareToken : tokens) {
					if (compareToken != null && compareToken.equalsIgnoreCase(token)) {
						match = true;
						break;
					}
				}
			}
			
			// If we did not match the parameter token then step back so the
			// token is returned again by the parser
			if (!match)
				previousToken();
		} while (match && hasMoreTokens());
	}
	
	public void skipToken(String[] startTokens, String[] endTokens) {
		skipToken(startTokens, endTokens, null);
	}
	
	public void skipToken(String[] startTokens, String[] endTokens, String[] idealTokens) {
		if (startTokens==null && endTokens==null && idealTokens==null) return;
		
		int nCount = 0;
		if (startTokens!=null)
			nCount += startTokens.length;
		
		if (endTokens!=null)
			nCount += endTokens.length;
		
		if (idealTokens!=null)
			nCount += idealTokens.length;
		
		String[] allTokens = new String[nCount];
		int i = 0;
		if (startTokens!=null) {
			for(String s : startTokens)
				allTokens[i++] = s;
		}
		
		if (endTokens!=null) {
			for(String s : endTokens)
				allTokens[i++] = s;
		}
		
		if (idealTokens!=null) {
			for(String s : idealTokens)
				allTokens[i++] = s;
		}
		
	}
	
	public int size() {
		return (Tokens.size());
	}
	
	/**
	 * This identifies if the char is an end of token delimiter
	 * @param ch
	 */
	private static boolean isEndOfTokenMarker(char ch) {
		// Only these characters split words. Tabs, ';', ':' and quotes stay inside tokens.
		return (ch == '.' || ch == ' ' || ch == '\r' || ch == '\n' || ch == '!' || ch == '?' || ch == ',');
	}

	/**
	 * @return the current token index
	 */
	public int getIndex() {
		return TokenIndex;
	}
	
	/**
	 * @return the text we are tokenizing
	 */
	public String getText() {
		return Text;
	}

	/**
	 * Set the index of the TokenParser
	 * @param index
	 */
	public void setIndex(int index) {
		// No range check. A value at or above size() reads as exhausted, while a negative value
		// makes nextToken throw.
		TokenIndex = index;
	}	
}
