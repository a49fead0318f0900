/*
 * Shows the app's release notes as HTML in a WebView inside a title-less dialog. onCreate reads
 * the releasenotes.txt asset and fills in the app name and version. It adds a placeholder entry
 * for the installed version if the notes lack one, and only then builds the view. Clicked links
 * are handed to another activity, and the OK button dismisses the dialog.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class ReleaseNotesDialog extends Dialog 
{
	private static final String TAG = "ReleaseNotesActivity";
	
	private WebView m_cWebViewReleaseNotes = null;
    private TextView m_cTextViewHeader = null;
    /**
     * Holds the finished HTML. onCreate must fill it before initializeView passes it to the
     * WebView.
     */
    private String m_sReleaseNotes = null;
    private Button m_cButtonOK = null;

	public ReleaseNotesDialog(Context context)
	{
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        PackageManager pm = getContext().getPackageManager();
        PackageInfo pi = null;

        try {
            pi = pm.getPackageInfo(getContext().getPackageName(), 0);
        } catch (Exception e) {}

		m_sReleaseNotes = Utility.getAssetAsString(getContext(), "releasenotes.txt");
		// Normalizes Windows line endings to plain newlines before the placeholder replacements
		// run.
		m_sReleaseNotes = m_sReleaseNotes.replace("\r\n", "\n");
		
		String sAppName = "<h2>" + getContext().getString(R.string.app_name) + " " + pi.versionName + "</h2>";
		// String.replace swaps every exact "<h2>AppName</h2>" for the name and version heading.
		// Any other spelling of the placeholder is left untouched.
		m_sReleaseNotes = m_sReleaseNotes.replace("<h2>AppName</h2>", sAppName);
		m_sReleaseNotes = addCurrentVersionToReleaseNotes(m_sReleaseNotes);

        initializeView();
	}
	
	/**
	 * Initialize the view
	 */
	protected void initializeView()
	{
		try
		{
			// Must run before setContentView, because Android rejects window feature requests once
			// content has been set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.releasenotes);
	        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        
	        m_cWebViewReleaseNotes = (WebView)findViewById(R.id.WebViewReleaseNotes);
	        m_cTextViewHeader = (TextView)findViewById(R.id.TextViewHeader);
	        m_cButtonOK = (Button)findViewById(R.id.ButtonOK);

	        // The header is hidden, although its colour and font are still set below.
	        findViewById(R.id.TextViewHeader).setVisibility(View.GONE);
	        
			// Initialize the HTML data
	        m_cWebViewReleaseNotes.loadData(m_sReleaseNotes, "text/html", "utf-8");
	        m_cTextViewHeader.setTextColor(Color.WHITE);
	        
			// Open clicked links outside of the dialog
			m_cWebViewReleaseNotes.setWebViewClient(new WebViewClient() {
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) 
			    {
			        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
			        browseIntent.setData(Uri.parse(url));
			        getContext().startActivity(browseIntent);
			        // Returning true stops the WebView from loading the URL itself, so the
			        // ACTION_VIEW intent handles it instead.
			        return true;
			    }
			});
			
			m_cButtonOK.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					dismiss();
				}
			});
						
	        // Update the header font
	        BaseActivity.updateFont(m_cTextViewHeader);
		}
		catch (Exception e)
		{
			// Any failure during setup is only logged, so the dialog may appear partly
			// initialized.
			Log.e(TAG, "initializeView()", e);
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	/**
	 * Inserts a placeholder heading and list for the installed version unless the notes already
	 * contain it. For example, with version "2.1" and code 45, it searches for "<h3>DejaOffice 2.1
	 * (45". That search is a prefix match, so a "(451)" heading also counts as present. Null or
	 * empty text is returned unchanged.
	 */
	private String addCurrentVersionToReleaseNotes(String sReleaseNotesText)
	{
		int iIndex = -1;
        String sAppVersion = null;
        String sVersionCode = null;
        String sReleaseNotesEntry = null;
        
        if (sReleaseNotesText == null || sReleaseNotesText.length() == 0)
        {
        	return sReleaseNotesText;
        }
        
        Context context = getContext();
        PackageManager manager = context.getPackageManager();
        String strPackageName = context.getPackageName();
        
        if (manager != null)  
        {
			try
			{
				PackageInfo info = manager.getPackageInfo(strPackageName, 0);
				sAppVersion = info.versionName;
				sVersionCode = Integer.toString(info.versionCode);
			} catch (PackageManager.NameNotFoundException e) {}
        }
        
        // Both values are set only when getPackageInfo succeeds. Otherwise the text is returned as
        // it came in.
        if (sAppVersion != null && sVersionCode != null)
        {
        	iIndex = sReleaseNotesText.indexOf("<h3>DejaOffice " + sAppVersion + " (" + sVersionCode);
        	if (iIndex < 0)
        	{
        		// Add this to our list of release notes
        		sReleaseNotesEntry = "\r\n<h3>DejaOffice " + sAppVersion + " (" + sVersionCode + ")</h3>";
        		sReleaseNotesEntry += "\r\n  <ul>";
        		sReleaseNotesEntry += "\r\n    <li>Release Notes Coming Soon</li>";
        		sReleaseNotesEntry += "\r\n  </ul>";
        		
        		// The new entry goes just ahead of the first existing version heading. If the text
        		// has no such heading, nothing is inserted.
        		iIndex = sReleaseNotesText.indexOf("<h3>DejaOffice");
        		
        		if (iIndex >= 0)
        		{
            		sReleaseNotesText = sReleaseNotesText.substring(0, iIndex) + 
            				sReleaseNotesEntry + 
            				sReleaseNotesText.substring(iIndex);        			
        		}
        	}
        }
        
        return sReleaseNotesText;
	}
}
