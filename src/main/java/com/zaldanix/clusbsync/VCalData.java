/*
 * Parses calendar text in the BEGIN/END line format into a tree of blocks and writes the tree back
 * out. parse splits the text into CRLF lines and hands each top-level BEGIN line to VEntry.parse,
 * which recursively builds child VEntry blocks and VLine properties. VLine.parseLine unfolds
 * continuation lines, splits name, parameters and value through parseNameParam, and decodes
 * escapes and quoted-printable through translateValue. A VERSION value found inside a block is
 * passed down, so later lines and nested blocks decode quoted-printable only for version 1.0.
 * toVCalString walks the same tree in stored order, escaping values and folding long lines.
 */
package com.zaldanix.clusbsync;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class VCalData 
{
	public static final String TAG = "VCalData";
	
	/**
	 * One name=value parameter of a property line; Value holds decoded text and is escaped again
	 * only when written.
	 */
	public static class VParam
	{
		public String Name;
		public String Value;
		
		public VParam()
		{
			Name = null;
			Value = null;
		}
		
		public VParam(String string_name, String string_value)
		{
			Name = string_name;
			Value = string_value;
		}

		/**
		 * Value must be non-null. A value containing a space, comma, colon or semicolon is wrapped in quotes.
		 */
		public String toVCalString()
		{
			boolean bQuotes = false;
			String string;

			bQuotes = Value.contains(" ") || Value.contains(",") || Value.contains(":") || Value.contains(";");
			string = VCalData.translateValueToVCal(Value.replace("\"", "\\\""));
			if(bQuotes)
			{
				string = "\""+string+"\"";
			}

			return Name+"="+string;
		}
	};

	/**
	 * One property line: Name, its parameters in file order, and the decoded Value.
	 */
	public static class VLine
	{
		public String 				Name				= null;
	    public ArrayList<VParam>    Params  			= new ArrayList<VParam>();
	    public String				Value				= null;
	    
	    public VLine()
	    {
	    	
	    }
	    
	    public VLine(String string_name, String string_value)
	    {
	    	Name = string_name;
	    	Value = string_value;
	    }
	    
	    public VLine(String string_name, String string_value, VParam param_param)
	    {
	    	Name = string_name;
	    	Value = string_value;
	    	Params.add(param_param);
	    }
	    
	    public VLine(String string_name, String string_value, VParam param_param, VParam param_param2)
	    {
	    	Name = string_name;
	    	Value = string_value;
	    	Params.add(param_param);
	    	Params.add(param_param2);
	    }
	    
	    /**
	     * Returns the first parameter whose name matches case-insensitively, or null when none
	     * does; parsed parameters always carry a non-null Name, which this comparison needs.
	     */
	    public VParam getParam(String string_name)
	    {
	    	int i = 0;
	    	int iSize = 0;
	    	boolean bFound = false;
	    	VParam vParamRet = null;
	    	VParam vParamCurrent = null;
	    	
	    	iSize = Params.size();
	    	for(i = 0; i < iSize; i++)
	    	{
	    		vParamCurrent = Params.get(i);
	    		if(vParamCurrent.Name.equalsIgnoreCase(string_name))
	    		{
	    			bFound = true;
	    			break;
	    		}
	    	}
	    	if(bFound)
	    	{
	    		vParamRet = vParamCurrent;
	    	}
	    	
	    	return vParamRet;
	    }
	    
	    /**
	     * Reads the line at iLine_start plus any lines folded onto it, fills Name, Params and
	     * Value, and returns the index of the last line consumed so the caller's loop steps past
	     * it. For SUMMARY:Hel followed by " lo" at index 0, the value is Hello and the return is
	     * 1.
	     */
	    public int parseLine(ArrayList<String> arrayLines_data, int iLine_start, String string_vcalVersion)
	    {
	    	int iLine_ret = iLine_start;
	    	int iColon_pos = 0;
	    	int i = 0;
	    	int iSize = 0;
	    	String string_nextLine = null;
	    	String string_line = null;
	    	// For other or unknown versions a trailing '=' stays part of the text and never joins
	    	// lines.
	    	boolean bSoftBreak = string_vcalVersion != null && string_vcalVersion.equalsIgnoreCase("1.0");
	    	
	    	iSize = arrayLines_data.size();
	    	string_line = arrayLines_data.get(iLine_ret);
	    	i = iLine_ret + 1;
	    	if(i < iSize)
	    	{
	    		string_nextLine = arrayLines_data.get(i);
	    	}
	    	else
	    	{
	    		string_nextLine = null;
	    	}
	    	// unfold continuation lines and soft line breaks
	    	while(string_nextLine != null && 
	    			(string_nextLine.startsWith(" ") || string_nextLine.startsWith("\t") || (bSoftBreak && string_line.endsWith("="))))
	    	{
	    		// A trailing '=' is a quoted-printable soft break, joined only for version 1.0 with the
	    		// '=' removed. Leading space or tab is a fold, joined with that one char removed.
	    		if(bSoftBreak && string_line.endsWith("="))
	    		{	
	    			string_line = string_line.substring(0, string_line.length()-1)+string_nextLine;
	    		}
	    		else
	    		{
	    			string_line = string_line+string_nextLine.substring(1);
	    		}

	    		// iLine_ret always points at the last joined line, so i stays one past it for the
	    		// next lookahead.
	    		iLine_ret++;
	    		i = iLine_ret+1;
	    		if(i < iSize)
	    		{
	    			string_nextLine = arrayLines_data.get(i);
	    		}
	    		else
	    		{
	    			string_nextLine = null;
	    			break;
	    		}
	    	}
	    	// A negative position means no value was found and leaves Value empty.
	    	iColon_pos = this.parseNameParam(string_line, string_vcalVersion);
	    	if(iColon_pos >= 0)
	    	{
				Value = string_line.substring(iColon_pos+1);
				// One pair of surrounding double quotes is stripped; a lone opening quote is
				// removed too.
				if(Value.startsWith("\""))
				{
					Value = Value.substring(1);
					if(Value.endsWith("\""))
					{
						Value = Value.substring(0, Value.length()-1);
					}
				}
				VParam vParam_encoding = getParam("ENCODING");
				VParam vParam_charset = getParam("CHARSET");
				// The version is passed only when ENCODING is QUOTED-PRINTABLE; otherwise a null
				// version keeps '=' literal while backslash escapes are still decoded. CHARSET
				// picks how decoded bytes become text.
				Value = translateValue(Value, (vParam_encoding != null && vParam_encoding.Value != null && vParam_encoding.Value.equalsIgnoreCase("QUOTED-PRINTABLE")) ? string_vcalVersion : null, (vParam_charset != null) ? vParam_charset.Value : null);
	    	}
	    	else
	    	{
	    		Value = "";
	    	}
	    	
	    	return iLine_ret;
	    }
	    
	    /**
	     * Sets Name, appends parameters, and returns the index of the ':' that starts the value.
	     * For ATTENDEE;ROLE=CHAIR;CN="A, B":x the name is ATTENDEE, ROLE gets CHAIR, CN gets A, B,
	     * and the index of the last ':' is returned.
	     */
	    public int parseNameParam(String string_line, String string_vcalVersion)
	    {
	    	int iName_pos = 0;
	    	int iParam_pos = -1;
	    	int iColon_pos = 0;
	    	int iQuote_pos = 0;
	    	int iComma_pos = 0;
	    	VParam vParam_new = null;
	    	String string_paramValue = null;

	    	iColon_pos = string_line.indexOf(":");
	    	iParam_pos = string_line.indexOf(";");
	    	// A ';' before any ':', or with no ':' at all, means parameters follow the name.
	    	if(iParam_pos >= 0 && (iParam_pos < iColon_pos || iColon_pos < 0))
	    	{
	    		Name = string_line.substring(0, iParam_pos);
	    		iParam_pos++;
	    		iName_pos = string_line.indexOf("=", iParam_pos);
	    		// stays 0 when no parameter is found
	    		iColon_pos = 0;
	    		while(iName_pos >= 0)
	    		{
	    			vParam_new = new VParam();
	    			vParam_new.Name = string_line.substring(iParam_pos, iName_pos);
	    			iName_pos++;
	    			// The first char after '=' chooses between a quoted value, read to the next
	    			// quote so ';' and ':' inside it are kept, and a plain one.
	    			string_paramValue = string_line.substring(iName_pos, iName_pos+1);
		    		if(string_paramValue.equalsIgnoreCase("\""))
	    			{
	    				iName_pos++;
	    				iQuote_pos = string_line.indexOf("\"", iName_pos);
	    				if(iQuote_pos >= 0)
	    				{
	    					vParam_new.Value = string_line.substring(iName_pos, iQuote_pos);
	    				}
	    				iQuote_pos++;
	    				iComma_pos = string_line.indexOf(";", iQuote_pos);
	    				iColon_pos = string_line.indexOf(":", iQuote_pos);
	    				// Parameters end when no ';' remains before the next ':'; otherwise
	    				// scanning resumes after that ';'.
	    				if(iComma_pos < 0 || iComma_pos >= iColon_pos)
	    				{
	    					iName_pos = -1;
	    				}
	    				else
	    				{
		    				iParam_pos = iComma_pos + 1;
	    					iName_pos = string_line.indexOf("=", iParam_pos);
	    				}
	    			}
	    			else
	    			{
	    				iComma_pos = string_line.indexOf(";", iName_pos);
	    				iColon_pos = string_line.indexOf(":", iName_pos);
	    				if(iComma_pos < 0 || iComma_pos >= iColon_pos)
	    				{
		    				vParam_new.Value = string_line.substring(iName_pos, iColon_pos);
		    				iName_pos = -1;
	    				}
	    				else
	    				{
	    					vParam_new.Value = string_line.substring(iName_pos, iComma_pos);
		    				iParam_pos = iComma_pos + 1;
		    				iName_pos = string_line.indexOf("=", iParam_pos);
	    				}
	    			}
	    			// Parameter values are unescaped with the line's version, so for 1.0 an '=' in
	    			// a parameter is decoded as quoted-printable even without an ENCODING
	    			// parameter.
	    			vParam_new.Value = VCalData.translateValue(vParam_new.Value, string_vcalVersion, null);
	    			Params.add(vParam_new);
	    		}
	    	}
	    	else if(iColon_pos < 0)
	    	{
	    		// A line with neither ';' nor ':' is taken as a bare name.
	    		Name = string_line;
	    		iColon_pos = 0;
	    	}
	    	else
	    	{
	    		Name = string_line.substring(0, iColon_pos);
	    	}
	    	// 0 marks that no value was found; moving it to the last index makes the caller's
	    	// substring after it empty.
	    	if(iColon_pos == 0)
	    	{
	    		iColon_pos = string_line.length() - 1;
	    	}

	    	return iColon_pos;
	    }
	    
	    /**
	     * Writes Name, ';'-separated parameters and the escaped value, folding the result when it
	     * exceeds 75 UTF-8 bytes. Unlike translateValueToVCal, this value escaping leaves ';' as
	     * it is.
	     */
	    public String toVCalString()
	    {
	    	int i = 0;
	    	int i_charLen = 0;
	    	int i_byteLen = 0;
	    	int iSize = 0;
	    	String string_ret = null;
	    	String string_beforeTrim = null;
	    	VParam vParam_param = null;

	    	string_ret = Name;
	    	iSize = Params.size();
	    	if(iSize > 0)
	    	{
	    		string_ret += ";";
		    	for(i = 0; i < iSize; i++)
		    	{
		    		if(i > 0)
		    		{
			    		string_ret += ";";
		    		}
		    		vParam_param = Params.get(i);
		    		string_ret += vParam_param.toVCalString();
		    	}
	    	}
	    	
	    	// Backslash is doubled first so the escapes added after it are not doubled again; each
	    	// CRLF, CR or LF ends up as a backslash followed by n.
	    	string_ret += ":"+Value.replace("\\", "\\\\").replace("\r\n", "\r").replace("\r", "\n").replace("\n", "\\n").replace(",", "\\,");
	    	
	    	// fold lines to a maximum UTF8 length of 75 octets (not chars), counting the folding tab.
    		try 
    		{
				int iLength = string_ret.getBytes("UTF8").length;
				if(iLength > 75)
				{
					i = 0;
					// The first chunk may use all 75 bytes; later ones get 74 because the tab
					// starting each continuation counts too.
					i_byteLen = 75;
					string_beforeTrim = string_ret;
					string_ret = "";					
				    iSize = string_beforeTrim.length();
				    while(i < iSize)
				    {
				    	// The char count starts at the byte budget, an upper bound since every
				    	// char takes at least one UTF-8 byte.
				    	if((i+i_byteLen) > iSize)
				    	{
				    		i_charLen = iSize - i;
				    	}
				    	else
				    	{
				    		i_charLen = i_byteLen;
				    	}
				    	String string_line = string_beforeTrim.substring(i, i+i_charLen);
				    	// Multi-byte chars can push a chunk over budget, so it shrinks by five
				    	// chars per step; a chunk ending in a backslash shrinks one char at a time
				    	// so an escape pair is not split. For 100 ASCII chars the output is 75
				    	// chars, CRLF and tab, then the other 25.
				    	while(string_line.getBytes("UTF8").length > i_byteLen || string_line.endsWith("\\"))
				    	{
				    		if(string_line.endsWith("\\"))
				    		{
					    		i_charLen--;
				    		}
				    		else
				    		{
					    		i_charLen -= 5;
				    		}
				    		string_line = string_beforeTrim.substring(i, i+i_charLen);
				    	}
				    	if(string_ret.length() > 0)
				    	{
				    		string_ret += "\r\n\t";
				    	}
				    	string_ret += string_line;
				    	i += i_charLen;
				    	i_byteLen = 74;
				    }
				}
			} 
    		catch(UnsupportedEncodingException e) 
			{
    			// nothing to do here, just don't adjust the line.
			}
	    	
	    	return string_ret;
	    }
	};
	
	/**
	 * One BEGIN/END block. Lines and Entries serve lookups, while OrderedData keeps properties and
	 * child blocks interleaved in the order read or added, and only OrderedData is walked when
	 * writing.
	 */
	public static class VEntry
	{
		public String 				Name				= null;	
	    public ArrayList<VLine>     Lines			 	= new ArrayList<VLine>();
	    public ArrayList<VEntry>    Entries			 	= new ArrayList<VEntry>();
	    public ArrayList<Object>    OrderedData			= new ArrayList<Object>();
	    
	    public VEntry()
	    {
	    	
	    }
	    
	    public VEntry(String string_name)
	    {
	    	Name = string_name;
	    }
	    
	    /**
	     * Parses the block whose BEGIN line is at iLine_start and returns the index of its
	     * matching END line, or the list size when none matches. The first BEGIN names this block;
	     * a later BEGIN starts a child, and only an END whose value equals this block's name
	     * closes it, so other END lines are kept as properties.
	     */
	    public int parse(ArrayList<String> arrayLines_data, int iLine_start, String string_vcalVersion)
	    {
	    	int i = iLine_start;
	    	int iSize = 0;
	    	VLine vLine_current = null;
	    	VEntry vEntry_new = null;
	    	String string_blockName = null;

	    	iSize = arrayLines_data.size();
	    	for(; i < iSize; i++)
	    	{
	    		vLine_current = new VLine();
	    		// parseLine returns the last line it folded in, so the loop's increment moves to
	    		// the next unread line.
	    		i = vLine_current.parseLine(arrayLines_data, i, string_vcalVersion);
	    	
	    		if(vLine_current.Name.equalsIgnoreCase("BEGIN") && string_blockName == null)
	    		{
	    			string_blockName = vLine_current.Value;
	    			Name = vLine_current.Value;
	    		}
	    		else if(vLine_current.Name.equalsIgnoreCase("END") && vLine_current.Value.equalsIgnoreCase(string_blockName))
	    		{
	    			break;
	    		}
	    		else
	    		{
	    			if(vLine_current.Name.equalsIgnoreCase("BEGIN") && string_blockName != null)
	    			{
	    				vEntry_new = new VEntry();
	    				
	    				// The child re-reads the BEGIN line at i to learn its own name and returns
	    				// its END index, which the loop then steps past.
	    				i = vEntry_new.parse(arrayLines_data, i, string_vcalVersion);
	    				Entries.add(vEntry_new);
	    				OrderedData.add(vEntry_new);
	    			}
	    			else
	    			{
	    				// The first VERSION seen sets the version for later lines and child blocks
	    				// of this block; earlier lines were parsed without one, and the value does
	    				// not reach the caller.
	    				if(string_vcalVersion == null && vLine_current.Name.equalsIgnoreCase("VERSION"))
	    				{
	    					string_vcalVersion = vLine_current.Value;
	    				}
	    				
	    				Lines.add(vLine_current);
	    				OrderedData.add(vLine_current);
	    			}
	    		}
	    	}

	    	return i;
	    }

	    /**
	     * First property whose name matches case-insensitively, or null.
	     */
	    public VLine getLine(String string_name)
	    {
	    	int i = 0;
	    	int iSize = 0;
	    	boolean bFound = false;
	    	VLine vLineRet = null;
	    	VLine vLineCurrent = null;
	    	
	    	iSize = Lines.size();
	    	for(i = 0; i < iSize; i++)
	    	{
	    		vLineCurrent = Lines.get(i);
	    		if(vLineCurrent.Name.equalsIgnoreCase(string_name))
	    		{
	    			bFound = true;
	    			break;
	    		}
	    	}
	    	if(bFound)
	    	{
	    		vLineRet = vLineCurrent;
	    	}
	    	
	    	return vLineRet;
	    }
	    
	    /**
	     * Same first-match rule as getLine, applied to child blocks.
	     */
	    public VEntry getEntry(String string_name)
	    {
	    	int i = 0;
	    	int iSize = 0;
	    	boolean bFound = false;
	    	VEntry vEntryRet = null;
	    	VEntry vEntryCurrent = null;
	    	
	    	iSize = Entries.size();
	    	for(i = 0; i < iSize; i++)
	    	{
	    		vEntryCurrent = Entries.get(i);
	    		if(vEntryCurrent.Name.equalsIgnoreCase(string_name))
	    		{
	    			bFound = true;
	    			break;
	    		}
	    	}
	    	if(bFound)
	    	{
	    		vEntryRet = vEntryCurrent;
	    	}
	    	
	    	return vEntryRet;
	    }

	    /**
	     * Adds to both the lookup list and OrderedData; adding straight to Entries or Lines would
	     * leave the item out of toVCalString.
	     */
	    public void add(VEntry vEntry_entry)
	    {
	    	Entries.add(vEntry_entry);
	    	OrderedData.add(vEntry_entry);
	    }
	    
	    public void add(VLine vLine_line)
	    {
	    	Lines.add(vLine_line);
	    	OrderedData.add(vLine_line);
	    }
	    
	    /**
	     * Writes BEGIN:Name, each item of OrderedData on its own CRLF-separated line with child
	     * blocks written recursively, then END:Name, with no trailing CRLF.
	     */
	    public String toVCalString()
	    {
	    	int i = 0;
	    	int iSize = 0;
	    	String string_ret = "BEGIN:"+Name;
	    	VEntry vEntry_entry = null;
	    	VLine vLine_line = null;
	    	Object object_data = null;
	    	
	    	iSize = OrderedData.size();
	    	for(i = 0; i < iSize; i++)
	    	{
	    		if(!string_ret.endsWith("\r\n"))
	    		{
	    			string_ret += "\r\n";
	    		}
	    		object_data = OrderedData.get(i);
	    		if(object_data instanceof VEntry)
	    		{
	    			vEntry_entry = (VEntry)object_data;
	    			string_ret += vEntry_entry.toVCalString();
	    		}
	    		else if(object_data instanceof VLine)
	    		{
	    			vLine_line = (VLine)object_data;
	    			string_ret += vLine_line.toVCalString();
	    		}
	    	}
	    	
	    	string_ret += "\r\nEND:"+Name;
	    	
	    	return string_ret;
	    }
	};
	
	/**
	 * Top-level blocks, in the order parsed or added.
	 */
	public ArrayList<VEntry>       	Entries				= new ArrayList<VEntry>();
	
	public VCalData()
	{
		
	}
	
	/**
	 * Appends every top-level block to Entries and returns true even when none is found; returns
	 * false for null or empty text or when parsing throws, and blocks parsed before the failure
	 * stay in Entries.
	 */
	public boolean parse(String string_data)
	{
		boolean bRet = false;
		int i = 0;
		int iSize = 0;
		VEntry vEntry_new = null;
		ArrayList<String>       arrayLines_data		= new ArrayList<String>();
		String array_lines[] = null;
		
		try
		{
			if(string_data != null && string_data.length() > 0)
			{
				// Line endings are rewritten only when the text holds no CRLF at all; then each
				// lone CR or LF becomes CRLF so the split below works.
				if(string_data.indexOf("\r\n") < 0)
				{
					string_data = string_data.replace("\r", "\n");
					string_data = string_data.replace("\n", "\r\n");
				}

				array_lines = string_data.split("\r\n");

				for(String arrayLine : array_lines)
				{
					if(arrayLine != null)
	    			{
						arrayLines_data.add(arrayLine);
	    			}
	    		}
				// Process each top level block
				iSize = arrayLines_data.size();
				for(i = 0; i < iSize; i++)
				{
					// Lines outside any block are skipped; BEGIN: matches in any case, and the
					// loop steps past the returned END index.
					if(arrayLines_data.get(i).toUpperCase().startsWith("BEGIN:"))
					{
						vEntry_new = new VEntry();
						// A null version means each block decodes no quoted-printable until it
						// meets its own VERSION line.
						i = vEntry_new.parse(arrayLines_data, i, null);
						Entries.add(vEntry_new);
					}
				}
				bRet = true;
			}
		}
		catch(Exception e)
		{
    		Log.e(TAG, "parse()", e);
		}
		
		return bRet;
	}
	
	/**
	 * The bytes as text in string_charset, or UTF-8 when that is null or unknown.
	 */
	static String bytesToString(ByteArrayOutputStream bytes, String string_charset)
	{
		try
		{
			return bytes.toString(string_charset != null ? string_charset : "UTF8");
		}
		catch(UnsupportedEncodingException e)
		{
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
	}
	
	/**
	 * Quoted-printable '=' is decoded only when the version is exactly "1.0", its bytes as text
	 * in string_charset, or UTF-8 when that is null or unknown. Backslash escapes are decoded for
	 * every version.
	 */
	protected static String translateValue(String value, String string_vcalVersion, String string_charset)
	{
		int iSize = 0;
		int i = 0;
		String string_char = null;
		char char_hold = 0;
		char char_hold2 = 0;
		char char_hex = 0;
		String string_ret = "";
		ByteArrayOutputStream bytes_qp = new ByteArrayOutputStream();
		
		iSize = value.length();
		for(i = 0; i < iSize; i++)
		{
			char_hold = value.charAt(i);
			if(string_vcalVersion != null && string_vcalVersion.equalsIgnoreCase("1.0") && char_hold == '=')
			{
				// QUOTED-PRINTABLE
				if(i+2 < iSize)
				{
					char_hold2 = value.charAt(i+1);
					i++;
					i++;
					char_hex = value.charAt(i);
					// '=' followed by a line break is a soft break and produces nothing. Otherwise
					// the two chars are read as hex, so "=41" gives the byte 0x41, and non-hex
					// chars throw NumberFormatException. A run of bytes is decoded as one text
					// where it ends, so "=C3=A9" in UTF-8 gives the one char U+00E9.
					if(char_hold2 != '\r' && char_hold2 != '\n')
					{
						string_char = ""+char_hold2;
						string_char += char_hex;
						bytes_qp.write(Integer.parseInt(string_char, 16));
					}
					if(i+3 >= iSize || value.charAt(i+1) != '=')
					{
						string_ret += bytesToString(bytes_qp, string_charset);
						bytes_qp.reset();
					}
				}
			}
			else if(char_hold == '\\')
			{
				// A backslash before any char other than r, n, backslash, comma or semicolon drops
				// both chars, and a trailing lone backslash is dropped.
				if(i+1 < iSize)
				{
					i++;
					char_hold2 = value.charAt(i);
					if(char_hold2 == 'r' || char_hold2 == 'R')
					{
						string_ret += "\r";
					}
					else if(char_hold2 == 'n' || char_hold2 == 'N')
					{
						string_ret += "\n";
					}
					else if(char_hold2 == '\\')
					{
						string_ret += "\\";
					}
					else if(char_hold2 == ',')
					{
						string_ret += ",";
					}
					else if(char_hold2 == ';')
					{
						string_ret += ";";
					}
				}
			}
			else
			{
				string_ret += char_hold;
			}
		}
		
		return string_ret;
	}

	/**
	 * Escapes text for writing: backslash is doubled first so later escapes are not doubled, each
	 * CRLF, CR or LF becomes a backslash and n, and commas and semicolons get a backslash. For a,b
	 * then CRLF then c the result is a\,b\nc.
	 */
	public static String translateValueToVCal(String value)
	{
		String string_ret = null;

		string_ret = value.replace("\\", "\\\\");
		string_ret = string_ret.replace("\r\n", "\r");
		string_ret = string_ret.replace("\r", "\n");
		string_ret = string_ret.replace("\n", "\\n");
		string_ret = string_ret.replace(",", "\\,");
		string_ret = string_ret.replace(";", "\\;");
		
		return string_ret;
	}

	/**
	 * Joins the top-level blocks with CRLF and no break after the last; an empty list gives an
	 * empty string.
	 */
	public String toVCalString()
	{
		int i = 0;
		int iSize = 0;
		String string_ret = "";
		VEntry vEntry_entry = null;
		
		iSize = Entries.size();
		for(i = 0; i < iSize; i++)
		{
			vEntry_entry = Entries.get(i);
			if(string_ret.length() > 0)
			{
				string_ret += "\r\n";
			}
			string_ret += vEntry_entry.toVCalString();
		}
		
		return string_ret;
	}

	public void add(VEntry vEntry_entry)
	{
		Entries.add(vEntry_entry);
	}
}
