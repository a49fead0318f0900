/*
 * Rows are collected through add and addButton and turned into views only in onCreate, so rows
 * added after the dialog is first created do not appear. Rows go, in the order added, into a
 * padded vertical list inside a scroll view. Buttons are the exception: they go into a bar beneath
 * the list and share its width equally. Any type other than TYPE_URL or TYPE_BUTTON is shown as
 * plain text.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Message dialog made of the rows its caller adds before showing it: text (type 2), a link
 * (type 3: a title that opens its URL) and buttons (type 4), which sit side by side at the bottom.
 * A button runs its listener, if any, and closes the dialog.
 */
public class GenericUrlDialog extends Dialog
{
	public static final String TAG = "GenericUrlDialog";

	public static final int TYPE_URL = 3;
	public static final int TYPE_BUTTON = 4;

	/**
	 * One row; m_sUrl is read only for TYPE_URL rows and m_cListener only for TYPE_BUTTON rows.
	 */
	protected static class Item
	{
		int m_iType;
		String m_sText;
		String m_sUrl;
		View.OnClickListener m_cListener;
	}

	protected ArrayList<Item> m_listItems = new ArrayList<Item>();

	public GenericUrlDialog(Context context)
	{
		super(context);
	}

	public void add(int iType, String sText)
	{
		add(iType, sText, null);
	}

	public void add(int iType, String sText, String sUrl)
	{
		Item item = new Item();
		item.m_iType = iType;
		item.m_sText = sText;
		item.m_sUrl = sUrl;
		m_listItems.add(item);
	}

	/**
	 * Sets the listener on the item add has just appended, so it relies on add putting new items
	 * at the end; the listener is used only when iType is TYPE_BUTTON.
	 */
	public void addButton(int iType, String sText, View.OnClickListener cListener)
	{
		add(iType, sText);
		m_listItems.get(m_listItems.size() - 1).m_cListener = cListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_name);

		// 10 dp in pixels, truncated by the cast: density 1.5 gives 15, density 2.0 gives 20.
		int iPadding = (int)(10 * getContext().getResources().getDisplayMetrics().density);
		LinearLayout layoutMain = new LinearLayout(getContext());
		LinearLayout layoutRows = new LinearLayout(getContext());
		LinearLayout layoutButtons = new LinearLayout(getContext());
		ScrollView scrollRows = new ScrollView(getContext());

		layoutMain.setOrientation(LinearLayout.VERTICAL);
		layoutRows.setOrientation(LinearLayout.VERTICAL);
		layoutRows.setPadding(iPadding, iPadding, iPadding, iPadding);
		scrollRows.addView(layoutRows);
		// Height 0 with weight 1 lets the scroll view take only the space left over by the button
		// bar, so long text scrolls while the buttons stay visible.
		layoutMain.addView(scrollRows, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		layoutMain.addView(layoutButtons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Final so the click listeners below can capture the item.
		for (final Item item : m_listItems)
		{
			if (item.m_iType == TYPE_BUTTON)
			{
				Button button = new Button(getContext());
				button.setText(item.m_sText);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (item.m_cListener != null)
							item.m_cListener.onClick(v);
						// Runs after the caller's listener, so that listener still sees the dialog
						// open; a button without a listener just closes it.
						dismiss();
					}
				});
				// Width 0 with weight 1 splits the bar evenly: two buttons get half each.
				layoutButtons.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			else if (item.m_iType == TYPE_URL)
			{
				// An empty title shows the URL itself; a row with neither shows nothing.
				String sText = (item.m_sText != null && item.m_sText.length() > 0) ? item.m_sText : item.m_sUrl;
				if (sText == null || sText.length() == 0)
					continue;

				TextView textView = addText(layoutRows, sText, iPadding);
				// A row with a title but no URL stays plain, unclickable text.
				if (item.m_sUrl != null && item.m_sUrl.length() > 0)
				{
					Utility.makeClickableView(textView, getContext().getResources().getColor(R.color.hyperlink), true, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							try
							{
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.m_sUrl));
								// The context may not be an Activity, and starting an activity
								// from a non-Activity context needs this flag.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								getContext().startActivity(intent);
							}
							catch (Exception e)
							{
								// A URL that no app can open is only logged; the dialog stays
								// open.
								Log.e(TAG, "onClick(" + item.m_sUrl + ")", e);
							}
						}
					});
				}
			}
			else
				addText(layoutRows, item.m_sText, iPadding);
		}

		setContentView(layoutMain);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The bottom padding spaces the rows apart; the view is returned so the link branch can make
	 * it clickable.
	 */
	protected TextView addText(LinearLayout layout, String sText, int iPadding)
	{
		TextView textView = new TextView(getContext());
		textView.setText(sText);
		textView.setPadding(0, 0, 0, iPadding);
		BaseActivity.updateFont(textView);
		layout.addView(textView);
		return textView;
	}
}
