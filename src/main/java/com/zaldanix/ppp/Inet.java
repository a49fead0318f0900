/*
 * Retrieves a URL's body over HttpURLConnection, with a blocking retry wrapper and a
 * background-thread variant that hands the result to a callback. Both end in the two-argument
 * getPage, which sends a POST when a body is given and a GET otherwise, and returns the response
 * bytes only for HTTP 200, null otherwise.
 */
package com.zaldanix.ppp;

import com.zaldanix.clusbsync.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Inet
{
	public final static String TAG = "Inet";
	
	/**
	 * Receives the page body, or null on failure, on the worker thread started by getPage.
	 */
	public interface InetCallback
	{
	    public void onComplete(final byte[] buff);
	}
	
	public byte[] fetchPage(String url, final byte[] inBuff, String sAlertBox)
	{
		int nRetry = 0;
		byte[] retBuff = null;
		
		try
		{
			// Up to three attempts, pausing one second after each null result, the last included;
			// an interrupted sleep is caught below and null is returned.
			while(nRetry < 3 && retBuff == null)
			{
				if(nRetry > 0)
					Log.d(TAG, "getPage() failed, making another attempt");
				
				retBuff = getPage(url, inBuff);
		        if(retBuff == null)
		        	Thread.sleep(1000);
			    
				nRetry++;
			}
			
			if(nRetry > 1)
				Log.d(TAG, "fetchPage() completed");
		}
		catch(Exception ex)
		{
			Log.e(TAG, "fetchPage()", ex);
		}
		
		return retBuff;
	}
	
	public void getPage(final String url, final byte[] inBuff, final InetCallback callback)
	{
		// A null or empty url returns without starting a thread, so the callback is never called.
		if(url == null || url.length() == 0)
			return;
		
	    new Thread()
	    {
	        @Override
	        public void run()
	        {
				byte[] retBuff = getPage(url, inBuff);
		        callback.onComplete(retBuff);
	        }
	    }.start();
	}

	public byte[] getPage(final String sUrl, final byte[] outBuff)
	{
		String sMethod = "GET";
		byte[] buff = new byte[8192];
		HttpURLConnection conn = null;
		byte[] retBuff = null;
		
		try
		{
			// A non-empty body switches to POST and sets its length and a text/plain type before
			// connecting.
			if(outBuff != null && outBuff.length != 0)
				sMethod = "POST";
			
		    URL url = new URL(sUrl);
		    conn = (HttpURLConnection) url.openConnection();

	        conn.setRequestMethod(sMethod);
	        conn.setDoInput(true);
	        if(outBuff != null && outBuff.length > 0)
	        {
		        conn.setDoOutput(true);
		        conn.setRequestProperty("Content-length", Long.toString(outBuff.length));
		        conn.setRequestProperty("Content-type", "text/plain");
		        conn.setUseCaches(false);
		        conn.setDefaultUseCaches(false);
	        }
	        // Reads time out after 10 s; no connect timeout is set here.
	        conn.setReadTimeout(10000);
	        conn.connect();
	        // The body is written only after connect().
	        if(outBuff != null && outBuff.length > 0)
	        {
				OutputStream outputStream = conn.getOutputStream();
				try
				{
					outputStream.write(outBuff);
					outputStream.flush();
				}
				finally
				{
					outputStream.close();
				}
	        }
	
	        int nResponseCode = conn.getResponseCode();
	        // Only 200 yields data; other codes are logged and leave the result null.
	        if(nResponseCode == HttpURLConnection.HTTP_OK)
	        {
	    		DataInputStream input = new DataInputStream(conn.getInputStream());
	
	    		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
	    		try
	    		{
	    			// Reads 8 KB chunks until read returns -1.
	    			int nSize = input.read(buff);
	    			while(nSize >= 0)
	    			{
	    				baos.write(buff, 0, nSize);
	    				nSize = input.read(buff);
	    			}
	    		}
	    		finally
	    		{
	    			input.close();
	    		}
	    	
	    		retBuff = baos.toByteArray();
	        }
	        else
	        {
	        	Log.d(TAG, "fetchPage(" + sUrl + ") invalid responseCode " + nResponseCode + ", " + conn.getResponseMessage());
	        }
		}
		catch(Exception ex)
		{
			Log.e(TAG, "fetchPatch()", ex);
		}
		finally
		{
			// Disconnect runs on every path, including after an exception.
			if(conn != null)
				conn.disconnect();
		}
		
		return retBuff;
	}
}
