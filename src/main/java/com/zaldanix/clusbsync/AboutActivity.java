package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The about screen: the app's name and version, the copyright, the privacy policy and a way to
 * rate the app in the app store.
 */
public class AboutActivity extends BaseActivity implements TitleBarHelper.TitleBar
{
	public static final String TAG = "AboutActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		m_iContextMenuID = R.menu.options;
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before any content view is set, which initializeView
		// does next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initializeView();
	}
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		setContentView(R.layout.about);
		// This activity is the title bar's callback, so taps come back to onTitleBar.
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_ABOUT);
		
		((TextView)findViewById(R.id.TextViewVersion)).setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
		((TextView)findViewById(R.id.TextViewCopyright)).setText(R.string.copyright_android);
		
		findViewById(R.id.ButtonPrivacyPolicy).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new PrivacyDialog(getContext()).show();
			}
		});
		
		findViewById(R.id.ButtonRateApp).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onLeaveReview();
			}
		});
		
		updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutRoot));
		// Registering the root is what lets onOptions open the context menu from it.
		registerForContextMenu(findViewById(R.id.LinearLayoutRoot));
		initContextMenu();
	}
	
	@Override
	protected void onOptions()
	{
		findViewById(R.id.LinearLayoutRoot).showContextMenu();
	}
	
	/**
	 * Opens this app's page in the app store.
	 */
	public static Intent getAppStoreIntent(Context context)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
	}
	
	@Override
	public boolean onTitleBar(int iItemID)
	{
		// False tells the title bar that no item was handled here.
		return false;
	}
}
