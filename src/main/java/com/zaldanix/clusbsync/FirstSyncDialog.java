package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/** Dialog displayed after the phone connects and data is first synced to warn the user
 * if they have Google Contacts sync on their phone that it's going to cause a headache
 */
public class FirstSyncDialog extends Dialog
{
    /**
     * Kept so the link click can start the browser activity.
     */
    private Context 			m_cContext					= null;
    private TextView			m_cLink						= null;
    private Button				m_cButtonOK					= null;
	
	public FirstSyncDialog(Context context)
	{
		super(context);
		m_cContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Force the title off
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Set the content view to our layout
		setContentView(R.layout.first_sync_dialog);
		
		// Find our UI controls
		m_cLink						= (TextView)findViewById(R.id.TextViewURL);
		m_cButtonOK					= (Button)findViewById(R.id.ButtonOK);
		
		// Create the link
        Spannable span = new SpannableString(m_cLink.getText());  
        // Colored and underlined over the whole text so it looks like a link. Opening is done by
        // the click listener below, not by the spans.
        span.setSpan(new ForegroundColorSpan(Color.rgb(0, 162, 232)), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new UnderlineSpan(), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		m_cLink.setText(span);
	
    	// Add a click handler to open the correct URL
		m_cLink.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
        		try
        		{
            		// Any failure to open the page, such as no activity for the VIEW intent, is
            		// ignored and the dialog stays open.
            		Intent i = new Intent("android.intent.action.VIEW", Uri.parse("http://www.vendor.example/support/howto/disable-google-contacts-sync.html"));
            		m_cContext.startActivity(i);
        		} catch(Exception e) {}
            }
        });    	

    	m_cButtonOK.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				dismiss();
			}
    	});
	}	
}
