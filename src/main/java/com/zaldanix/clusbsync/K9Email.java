/*
 * Reads one e-mail stored as a JSON file into public fields, and turns its address lists into
 * typed contact records. parse fills the fields from the keys present in the file, leaves absent
 * keys at their defaults, and derives BodySimple from Body. getAllContactInfo then walks From, To,
 * CC and BCC, and parseContactInfo splits each entry into an address and an optional name.
 */
package com.zaldanix.clusbsync;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class K9Email
{
    public String               Subject             = null;
    public long                 SentDate            = 0;
    public String []            From                = null;
    public String []            To                  = null;
    public String []            CC                  = null;
    public String []            BCC                 = null;
    public String               MimeType            = null;
    public String               Account             = null;
    public String               Body                = null;
    /**
     * Maps each header name to all of its values. A header whose JSON value array is empty is not
     * added.
     */
    public HashMap<String,ArrayList<String>> Headers             = new HashMap<String,ArrayList<String>>();

    //Body with the HTML stripped out and trimmed
    public String               BodySimple          = null;
    
    public static final String  TAG                 = "K9Email";
    
	public K9Email()
	{
	}
	
	/**
	 * Returns true only when every present key was read. A missing or empty file returns false
	 * without touching any field. Any exception, such as malformed JSON, a header that is not an
	 * array or an unparseable date, is logged and returns false, and fields assigned before the
	 * failure keep their new values.
	 */
	public boolean parse(File file)
	{
	    boolean bSuccess = false;
        // SentDate must look like yyyy-MM-dd HH:mm:ss. It is read in the device's default time
        // zone and stored as epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    
	    if(file != null && file.exists())
	    {
            Log.d(TAG, "parse(" + file.toString() + ")");
            
	        String sJSON = Utility.fileToString(file.toString());
	        if(sJSON != null && sJSON.length() > 0)
	        {
	            try
                {
	                JSONObject joEmail = new JSONObject(sJSON);
	                
	                if(joEmail.has("Headers"))
	                {
	                    JSONObject joHeaders = joEmail.getJSONObject("Headers");
	                    Iterator<String> iterator = joHeaders.keys();
	                    while(iterator.hasNext())
	                    {
	                        String sHeaderName = iterator.next();
	                        JSONArray jaValues = joHeaders.getJSONArray(sHeaderName);
	                        if(jaValues != null && jaValues.length() > 0)
	                        {
                                ArrayList<String> arrayValues = new ArrayList<String>();
                                int iCount = jaValues.length();
                                for(int i = 0; i < iCount; i++)
                                    arrayValues.add(jaValues.getString(i));
                                
                                Headers.put(sHeaderName, arrayValues);
	                        }
	                    }
	                }
	                if(joEmail.has("From"))
	                    From = jsonArrayToStringArray(joEmail.getJSONArray("From"));
	                if(joEmail.has("To"))
	                    To = jsonArrayToStringArray(joEmail.getJSONArray("To"));
                    if(joEmail.has("CC"))
                        CC = jsonArrayToStringArray(joEmail.getJSONArray("CC"));
                    if(joEmail.has("BCC"))
                        BCC = jsonArrayToStringArray(joEmail.getJSONArray("BCC"));
	                if(joEmail.has("Subject"))
	                    Subject = joEmail.getString("Subject");
	                if(joEmail.has("MimeType"))
	                    MimeType = joEmail.getString("MimeType");
	                if(joEmail.has("Account"))
	                    Account = joEmail.getString("Account");
	                if(joEmail.has("SentDate"))
	                {
	                    String sSentDate = joEmail.getString("SentDate");
	                    if(sSentDate != null)
	                    {
	                        Date date = sdf.parse(sSentDate);
	                        if(date != null)
	                            SentDate = date.getTime();
	                    }
	                }
	                if(joEmail.has("Body"))
	                    Body = joEmail.getString("Body");
	                
                    // HTML is stripped with "\r\n" passed as the line separator, and the result is
                    // then trimmed.
                    BodySimple = HtmlHelper.stripHtml(Body, "\r\n");
	                if(BodySimple != null)
	                    BodySimple = BodySimple.trim();
	                bSuccess = true;
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "parse()", ex);
                }
	        }
	    }
	    
	    return bSuccess;
	}
	
	/**
	 * An element that cannot be read as a string is left null, so the output length always equals
	 * the JSON array length. A null input gives null.
	 */
	private static String[] jsonArrayToStringArray(JSONArray ar)
	{
	    if(ar == null)
	        return null;
	    
	    int count = ar.length();
	    String [] output = new String[count];
	    for(int i = 0; i < count; i++)
	    {
	        try
            {
	            output[i] = ar.getString(i);
            }
            catch(JSONException e)
            {
            }
	    }
	    
	    return output;
	}
	
	/**
	 * Contacts come in the order From, To, CC, BCC, each tagged with its type. A null or empty
	 * address entry adds a null element to the list.
	 */
	public ArrayList<ContactInfo> getAllContactInfo()
	{
        ArrayList<ContactInfo> arrayContactInfo = new ArrayList<ContactInfo>();
        
        if(From != null)
        {
            for(String email:From)
                arrayContactInfo.add(parseContactInfo(email, ContactInfo.TYPE_FROM));
        }
        
        if(To != null)
        {
            for(String email:To)
                arrayContactInfo.add(parseContactInfo(email, ContactInfo.TYPE_TO));
        }
        
        if(CC != null)
        {
            for(String email:CC)
                arrayContactInfo.add(parseContactInfo(email, ContactInfo.TYPE_CC));
        }
        
        if(BCC != null)
        {
            for(String email:BCC)
                arrayContactInfo.add(parseContactInfo(email, ContactInfo.TYPE_BCC));
        }
        
        return arrayContactInfo;
	}
	
	private static ContactInfo parseContactInfo(String sInput, int iType)
	{
	    ContactInfo contactInfo = null;
	    
	    if(sInput != null && sInput.length() != 0)
	    {
	        contactInfo = new ContactInfo();
	        
	        int iAt = sInput.indexOf(" [");
	        if(iAt >= 0)
	        {
	            contactInfo.Email = sInput.substring(0, iAt).trim();
	            contactInfo.Name = sInput.substring(iAt).trim();
	            
	            if(contactInfo.Name.startsWith("["))
	                contactInfo.Name = contactInfo.Name.substring(1);
                if(contactInfo.Name.endsWith("]"))
                    contactInfo.Name = contactInfo.Name.substring(0, contactInfo.Name.length() - 1);
                contactInfo.Name = contactInfo.Name.trim();
	        }
	        else
                contactInfo.Email = sInput.trim();
	        
	        contactInfo.Type = iType;
	    }
	    
	    return contactInfo;
	}
	
	
	public static class ContactInfo
	{
	    public static final int TYPE_FROM  = 0;
	    public static final int TYPE_TO    = 1;
	    public static final int TYPE_CC    = 2;
	    public static final int TYPE_BCC   = 3;
	    
        public String Email = null;
        public String Name  = null;
        public int Type     = TYPE_FROM;
        
	}
}
