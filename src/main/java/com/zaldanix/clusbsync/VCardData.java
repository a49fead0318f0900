/*
 * Parses vCard text into a flat list of property lines with their parameters. parseVCard
 * normalises line breaks, joins lines ending in a quoted-printable '=', and gathers each
 * BEGIN:VCARD to END:VCARD run, which parseVCardEntry checks for a 2.1, 3.0 or 4.0 VERSION before
 * turning each inner line into a VCardLine. Each VCardLine keeps its parameters and decoded value
 * in a map keyed by upper-case names, with VALUE and TYPE as fixed keys. The getters find the n-th
 * line of a given name and read one key from its map, and lines of every card parsed by one object
 * accumulate in a single list.
 */
package com.zaldanix.clusbsync;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class VCardData 
{
	public static final String TAG = "VCardData";
	
	/**
	 * One property: Name plus a map from upper-case parameter names, VALUE for the decoded value
	 * and TYPE for bare parameters, to their text; repeated parameters are joined with commas.
	 */
	public static class VCardLine
	{
		String  Name;
	    HashMap<String, String>  Values;
	    
	    public VCardLine()
	    {
	        Name = null;
	    	Values = new HashMap<String, String>();
	    }

	    /**
	     * The parse result is not kept, so a failed line may leave Name null.
	     */
	    public VCardLine(String string_line, String string_vcardVersion)
	    {
	        Name = null;
	    	Values = new HashMap<String, String>();

	    	parseVCardLine(string_line, string_vcardVersion);
	    }
	    
	    /**
	     * Returns false for null or empty text or when parsing throws. For
	     * TEL;TYPE=HOME;TYPE=WORK:123 it sets TYPE to HOME,WORK and VALUE to 123; for
	     * TEL;HOME;VOICE:123 it sets TYPE to HOME,VOICE and VALUE to 123.
	     */
	    protected boolean parseVCardLine(String string_line, String string_vcardVersion)
	    {
	    	boolean bRet = true; 
	        String string_data = null; 
	        String string_part1 = null; 
	        String string_paramValue;
	        String string_paramName;
	        int iSemi_pos = 0; 
	        int iColon_pos = 0; 
	        int iCombine_pos = -1; 
	        int iEquals_pos = 0; 

	        string_data = string_line;
	        if(string_data != null && string_data.length() > 0)
	        {
				try
				{

	        	iSemi_pos = string_data.indexOf(";");
	        	iColon_pos = string_data.indexOf(":");

	        	// Name ends at whichever of ';' or ':' comes first; a line with neither fails
	        	// through the catch below because of the -1 index.
	        	if(iSemi_pos >= 0 && iColon_pos >= 0 && iSemi_pos < iColon_pos)
	        	{
	        		Name = string_data.substring(0, iSemi_pos);
	        		string_data = string_data.substring(iSemi_pos+1);
	        	}
	        	else if(iSemi_pos < 0 || (iColon_pos >= 0 && iColon_pos < iSemi_pos))
	        	{
	        		Name = string_data.substring(0, iColon_pos);
	        		string_data = string_data.substring(iColon_pos+1);
	        	}
	        	
	        	iEquals_pos = string_data.indexOf("=");
	        	// An '=' after the name means named parameters; otherwise the rest is split at ':'
	        	// into bare types and value.
	        	if(iEquals_pos >= 0)
	        	{
	        		string_part1 = null;
	        		// Starting at 0 lets the first pass take the whole rest as the value when it
	        		// holds no ':', as for a NOTE whose value contains '='.
	        		iColon_pos = 0;

	        		while(string_data.length() > 0)
	        		{
	        			// without a further colon the rest is the value
	        			if(iColon_pos >= 0 && string_data.indexOf(":") < 0)
	        			{
	        				Values.put("VALUE", translateValue(string_data));
	        				break;
	        			}
	        			iEquals_pos = string_data.indexOf("=");
	        			iSemi_pos = string_data.indexOf(";");
	        			iColon_pos = string_data.indexOf(":");
	        			// An '=' before the next ';', or no ';' left, means a name=value parameter
	        			// or, with no '=', the value; a ';' first means a bare parameter such as
	        			// HOME.
	        			if(iSemi_pos < 0 || (iSemi_pos > iEquals_pos && iEquals_pos >= 0))
	        			{
	        				if(iEquals_pos < 0)
	        				{
	        		            Values.put("VALUE", translateValue(string_data));
	        					string_data = "";
	        				}
	        				else
	        				{
		        				// name=value parameter
		        				string_paramName = string_data.substring(0, iEquals_pos);
		        				string_data = string_data.substring(iEquals_pos + 1);
	
		        				// The result is the closing quote's index for a quoted value,
		        				// otherwise the first unescaped ':' or ';', or the length when
		        				// none is found.
		        				iCombine_pos = parseVCardString(string_data);
		        				if(iCombine_pos >= 0)
		        				{
			        				string_paramValue = string_data.substring(0, iCombine_pos-0);
				        			if(string_paramValue.startsWith("\""))
				        			{
				        				string_paramValue = string_paramValue.substring(1);
				        			}
				        			if(string_paramValue.endsWith("\""))
				        			{
				        				string_paramValue = string_paramValue.substring(0, string_paramValue.length()-1);
				        			}
			        				// A repeated parameter name appends its value after a comma
			        				// instead of replacing it.
			        				if(Values.containsKey(string_paramName.toUpperCase()))
			        				{
				        				Values.put(string_paramName.toUpperCase(), Values.get(string_paramName.toUpperCase())+","+string_paramValue);
			        				}
			        				else
			        				{
				        				Values.put(string_paramName.toUpperCase(), string_paramValue);
			        				}
			        				// Steps past the terminator; for a quoted value that is the
			        				// closing quote, so one more step skips the delimiter after
			        				// it. For "a;b":x the value is a;b and x remains.
			        				iCombine_pos++;
			        				if(string_data.startsWith("\"") && iCombine_pos < string_data.length())
			        				{
			        					iCombine_pos++;
			        				}
			        				string_data = string_data.substring(iCombine_pos);
		        				}	
		        			}
		        		}
	        			else
	        			{
	        				// plain type parameter
	        				if(string_part1 == null)
	        				{
	        					string_part1 = string_data.substring(0, iSemi_pos);
	        				}
	        				else
	        				{
	        					string_part1 = string_part1+","+string_data.substring(0, iSemi_pos);
	        				}
		        			iSemi_pos++;
		        			string_data = string_data.substring(iSemi_pos);
	        			}
					}
	        		// TYPE built from bare parameters replaces any TYPE= values gathered in the
	        		// loop.
	        		if(string_part1 != null)
	        		{
	        			Values.put("TYPE", string_part1);
	        		}
	        	}
	        	else
	        	{
	        		// : case
	        		iColon_pos = string_data.indexOf(":");
	        		if(iColon_pos >= 0)
	        		{
	        			string_part1 = string_data.substring(0, iColon_pos);
	        			// Bare types before the ':' are joined with commas.
	        			Values.put("TYPE", string_part1.replace(";", ","));
	        			string_data = string_data.substring(iColon_pos+1);
	    	            Values.put("VALUE", translateValue(string_data));
	        		}
	        		else
	        		{
	        			Values.put("VALUE", translateValue(string_data));
	        			// With no ':' the whole rest is the value and TYPE is stored as null.
	        			Values.put("TYPE", null);
	        		}
	        	}
				}

				catch(Exception e)
				{
					bRet = false;
		    		Log.e(TAG, "parseVCardLine()", e);
		    		Log.d(TAG, "parseVCardLine() error on line: "+string_line);
				}
	        }
	        else
	        {
	        	bRet = false;
	        }
	        
	        return bRet;
	    }

	    /**
	     * A backslash skips the char after it, so an escaped ';' does not end the value; null or
	     * empty input gives 0.
	     */
	    protected static int parseVCardString(String string_parse)
	    {
	        int iPos = 0; 
	        boolean bQuotes = false; 
	        char char_data = 0;

	        if(string_parse != null && string_parse.length() > 0)
	        {
	        	if(string_parse.startsWith("\""))
	        	{
	        		bQuotes = true;
	        		iPos = 1;
	        	}
	        	else
	        	{
	        		bQuotes = false;
	        	}
	            for(; iPos < string_parse.length(); iPos++)
	            {
	                char_data = string_parse.charAt(iPos);
	                if(char_data == '\\')
	                {
	                    iPos++;
	                    // skip the next character.
	                }
	                else if(bQuotes && char_data == '"')
	                {
	                    break;
	                }
	                else if(!bQuotes && (char_data == ':' || char_data == ';'))
	                {
	                    break;
	                }
	            }
	        }

	        return iPos;
	    }
	    
	    /**
	     * Unlike VCalData.translateValue, '=' is always decoded as quoted-printable regardless of
	     * version, a run of its bytes as text in the line's CHARSET, or UTF-8 when that is missing
	     * or unknown. A literal '=' followed by non-hex chars throws, and parseVCardLine then reports
	     * the line as failed.
	     */
	    protected String translateValue(String value)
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
	    		if(char_hold == '=')
	    		{
	    			// QUOTED-PRINTABLE
	    			if(i+2 < iSize)
	    			{
		    			char_hold2 = value.charAt(i+1);
		    			i++;
		    			i++;
		    			char_hex = value.charAt(i);
		    			if(char_hold2 != '\r' && char_hold2 != '\n')
		    			{
			    			string_char = ""+char_hold2;
			    			string_char += char_hex;
			    			bytes_qp.write(Integer.parseInt(string_char, 16));
		    			}
		    			if(i+3 >= iSize || value.charAt(i+1) != '=')
		    			{
		    				// CHARSET comes from this line's own parameters, which parseVCardLine
		    				// reads before it decodes the value.
		    				string_ret += VCalData.bytesToString(bytes_qp, Values.get("CHARSET"));
		    				bytes_qp.reset();
		    			}
	    			}
	    		}
	    		else if(char_hold == '\\')
	    		{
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
	}

	/**
	 * VERSION of the most recently parsed card; it is not reset between cards, so a card without
	 * VERSION is checked against the previous one's.
	 */
	public String Version = null;
	public long RevisionDate = 0;
	/**
	 * Lines from every card parsed by this object, in file order.
	 */
	protected ArrayList<VCardLine> m_arrayLines = new ArrayList<VCardLine>();
	
	public String getValue(String string_type)
	{
		return this.getValue(string_type, 0);
	}
	
	public String getValue(String string_type, int iItem)
	{
		return this.getNamedValue(string_type, "VALUE", iItem);
	}
	
	public String getType(String string_type)
	{
		return this.getType(string_type, 0);
	}
	
	public String getType(String string_type, int iItem)
	{
		return this.getNamedValue(string_type, "TYPE", iItem);
	}
	
	/**
	 * Reads one upper-cased key from the iItem-th line named string_type; null when that line or
	 * key is missing.
	 */
	public String getNamedValue(String string_type, String string_valueName, int iItem)
	{
		String string_ret = null;
		VCardLine vcardline = this.getVCardLine(string_type, iItem);
		
		if(vcardline != null)
		{
			string_ret = vcardline.Values.get(string_valueName.toUpperCase());
		}
		
		return string_ret;
	}
	
	/**
	 * iItem is zero-based: with two TEL lines, 0 returns the first, 1 the second and 2 returns
	 * null.
	 */
	public VCardLine getVCardLine(String string_type, int iItem)
	{
		int i = 0;
		int iSize = 0;
		int iNumFound = 0;
		boolean bFound = false;
		VCardLine vcardline_ret = null;
		VCardLine vcardline_current = null;
		
		iSize = m_arrayLines.size();
		for(i = 0; i < iSize; i++)
		{
			vcardline_current = m_arrayLines.get(i);
			if(vcardline_current.Name.equalsIgnoreCase(string_type))
			{
				iNumFound++;
				if(iNumFound > iItem)
				{
					bFound = true;
					break;
				}
			}
		}
		if(bFound)
		{
			vcardline_ret = vcardline_current;
		}
		
		return vcardline_ret;
	}
	
	/**
	 * Direct index into all lines; the ArrayList throws for an index outside 0 to
	 * getVCardLineSize()-1.
	 */
	public VCardLine getVCardLine(int iItem)
	{
		return m_arrayLines.get(iItem);
	}
	
	public int getVCardLineSize()
	{
		return m_arrayLines.size();
	}
	
	/**
	 * Parses every card in the text, adding their lines to m_arrayLines; the result is that of the
	 * last card closed, and false when none is closed or the input is null or empty.
	 */
	public boolean parseVCard(String string_data)
	{
		String string_line;
		int i = 0;
		int iSize = 0;
		int iColonPos = 0;
		String string_name = null;
		String string_value = null;
		boolean bRet = false;
		ArrayList<String> arrayString_data = new ArrayList<String>();
		String array_lines[] = null;

		try
		{
			Log.d(TAG, "VCard Data: "+string_data);
			if(string_data != null && string_data.length() > 0)
			{
				// Line breaks are normalised only when a CRLF-terminated BEGIN:VCARD line is
				// absent; CRLF, CR and LF then all become CRLF.
				if(string_data.indexOf("BEGIN:VCARD\r\n") < 0)
				{
					string_data = string_data.replace("\r\n", "\r");
					string_data = string_data.replace("\r", "\n");
					string_data = string_data.replace("\n", "\r\n");
				}

				array_lines = string_data.split("\r\n");

				iSize = array_lines.length;
				for(i = 0; i < iSize; i++)
				{
					string_line = array_lines[i];
					// join soft line breaks (trailing '=') with the following line
					while(string_line.endsWith("=") && i+1 < iSize && !array_lines[i+1].equalsIgnoreCase("END:VCARD"))
					{
						// The join applies whatever the encoding, but never swallows an END:VCARD
						// line.
						i++;
						string_line = string_line.substring(0, string_line.length()-1) + array_lines[i];
					}
					if(string_line != null && string_line.length() > 0)
					{
						iColonPos = string_line.indexOf(':');
						// Lines with no ':' after their first char are dropped.
						if(iColonPos > 0)
						{
							string_name = string_line.substring(0, iColonPos);
							string_value = string_line.substring(iColonPos+1);
							if(string_name.equalsIgnoreCase("BEGIN") && string_value.equalsIgnoreCase("VCARD"))
							{
								// A new BEGIN:VCARD discards lines gathered since the previous
								// card ended.
								arrayString_data.clear();
								arrayString_data.add(string_line);
							}
							else if(string_name.equalsIgnoreCase("END") && string_value.equalsIgnoreCase("VCARD"))
							{
								arrayString_data.add(string_line);
								bRet = parseVCardEntry(arrayString_data);
								arrayString_data.clear();
							}
							else
							{
								arrayString_data.add(string_line);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "parseVCard()", e);
		}

		return bRet;
	}

	/**
	 * Needs at least BEGIN, one property and END. VERSION is read only when the first and last
	 * lines are exactly BEGIN:VCARD and END:VCARD; lines are then parsed only for versions 2.1,
	 * 3.0 and 4.0, the VERSION line included, and a line that fails to parse is skipped.
	 */
	protected boolean parseVCardEntry(ArrayList<String> arrayLines_data)
	{
		boolean bRet = false;
		int i = 0;
		int iSize = 0;
		int iColonPos = 0;
		String string_line = null;
		String string_name = null;
		String string_value = null;
		VCardLine vcardline = null;

		if(arrayLines_data != null)
		{
			try
			{
				if(arrayLines_data.size() > 2)
				{
					iSize = arrayLines_data.size();
					if(arrayLines_data.get(0).equalsIgnoreCase("BEGIN:VCARD"))
					{
						if(arrayLines_data.get(iSize-1).equalsIgnoreCase("END:VCARD"))
						{
							for(i = 1; i < iSize - 1; i++)
							{
								string_line = arrayLines_data.get(i);
								iColonPos = string_line.indexOf(':');
								if(iColonPos >= 0)
								{
									string_name = string_line.substring(0, iColonPos);
									string_value = string_line.substring(iColonPos+1);
									if(string_name.equalsIgnoreCase("VERSION"))
									{
										Version = string_value;
									}
								}
							}
						}
					}

					if(Version != null && 
							Version.length() > 0 &&
							(Version.equalsIgnoreCase("2.1") || Version.equalsIgnoreCase("3.0" ) || Version.equalsIgnoreCase("4.0")))
					{
						for(i = 1; i < iSize - 1; i++)
						{
							string_line = arrayLines_data.get(i);

							vcardline = new VCardLine();
							if(vcardline.parseVCardLine(string_line, Version))
							{
								m_arrayLines.add(vcardline);
							}
						}
						bRet = true;
					}
				}
			}		
			catch(Exception e)
			{
				// Lines added before the exception stay in m_arrayLines and the result is false.
				Log.d(TAG, "parseVCardEntry() error line "+i+":"+string_line);
			}
		}

		return bRet;
	}
}
