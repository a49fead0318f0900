/*
 * Shows a privacy notice, read from the privacy.txt asset, as HTML in a web view inside a dialog
 * with a title bar and an OK button. onCreate reads the asset before initializeView, because the
 * view loads that string right away. Links tapped in the page open in an external viewer instead
 * of inside the dialog.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

public class PrivacyDialog extends Dialog
{
    private static final String TAG = "PrivacyDialog";
    
    public PrivacyDialog(Context context) 
    {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Must run before initializeView, which passes this string to the web view.
        m_sPrivacyHtml = Utility.getAssetAsString(getContext(), "privacy.txt");

        initializeView();
    }
    
    protected void initializeView()
    {
        try
        {
            // The no-title feature is requested before setContentView, the order Android requires.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            setContentView(R.layout.privacy);
            
            // The dialog window spans the full width, and its height fits the content.
            getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.TextViewTitle)).setText(getContext().getString(R.string.app_name_privacy));
            
            // The layout's Next and Skip buttons and its header are hidden, leaving OK as the only
            // button shown.
            findViewById(R.id.ButtonNext).setVisibility(View.GONE);
            findViewById(R.id.ButtonSkip).setVisibility(View.GONE);
            
            m_cWebViewPrivacy = (WebView)findViewById(R.id.WebViewPrivacy);
            m_cTextViewHeader = (TextView)findViewById(R.id.TextViewHeader);
            m_cButtonOK       = (Button)findViewById(R.id.ButtonOK);
            
            findViewById(R.id.TextViewHeader).setVisibility(View.GONE);
            
            m_cWebViewPrivacy.loadData(m_sPrivacyHtml, "text/html", "utf-8");
            m_cTextViewHeader.setTextColor(Color.WHITE);
            m_cWebViewPrivacy.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Each link is handed to the system as a view intent, and returning true stops
                    // the web view from navigating itself.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    getContext().startActivity(i);
                    return true;
                }
            });
            
            m_cButtonOK.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    PrivacyDialog.this.dismiss();
                }
            });
            
            BaseActivity.updateFont(m_cTextViewHeader);
        }
        catch(Exception ex)
        {
            // Any failure while building the view is logged, and the dialog stays as far as it
            // got.
            Log.e(TAG, "initializeView()", ex);
        }
    }
    
    private WebView m_cWebViewPrivacy    = null;
    private TextView m_cTextViewHeader   = null;
    private String   m_sPrivacyHtml      = null;
    private Button   m_cButtonOK         = null;
}
