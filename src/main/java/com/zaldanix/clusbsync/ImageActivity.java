/*
 * Shows an image passed as a byte array in the launching intent, with an optional button that
 * opens a labels dialog. onCreate reads the extras before initializeView builds the layout, so the
 * button's visibility is already known when the views are set up. onResume decodes the bytes into
 * the image view each time the activity comes to the front. Labels travel as a JSON array string
 * whose objects use the keys createLabel writes and getDialogLabels reads.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageActivity extends BaseActivity
{
	public static final String TAG = "ImageActivity";
	
	public static final String EXTRA_IMAGEDATA = "extraImageData";
	public static final String EXTRA_IMAGEBUTTON_ENABLED = "extraImageButtonEnabled";
	public static final String EXTRA_IMAGEBUTTON_LABELS = "extraImageButtonLabels";
	
	protected ImageView m_cImageView = null;
	protected byte[] m_cbImage = null;
	protected boolean m_bShowLabelsButton = false;
	protected String m_sButtonLabels = null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		Intent cIntent = getIntent();
		
		if(cIntent != null)
		{
			m_cbImage = cIntent.getByteArrayExtra(EXTRA_IMAGEDATA);
			m_bShowLabelsButton = cIntent.getBooleanExtra(EXTRA_IMAGEBUTTON_ENABLED, false);
			
			// The labels string is read only when the button is enabled, so m_sButtonLabels stays
			// null otherwise.
			if(m_bShowLabelsButton)
				m_sButtonLabels = cIntent.getStringExtra(EXTRA_IMAGEBUTTON_LABELS);
		}
		
		// Runs after the extras are read, because the labels button's visibility depends on
		// m_bShowLabelsButton.
		initializeView();
	}

    @Override
    protected void initializeView()
    {
    	super.initializeView();
    	
		setContentView(R.layout.image_activity);
		
		m_cImageView = (ImageView) findViewById(R.id.imageView1);
		
		// Show or hide the labels button
		findViewById(R.id.buttonLabels).setVisibility(m_bShowLabelsButton ? View.VISIBLE : View.GONE);
		findViewById(R.id.buttonLabels).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
            {			
				onClickLabels();
            }
		});
		
		// Update the view with the correct fonts
		updateAllFonts((ViewGroup) findViewById(R.id.relativeLayoutMain));
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();
		
		ByteArrayInputStream cInput = new ByteArrayInputStream(m_cbImage);
		BitmapDrawable pBitmap = null;
		
		// On SDK level 5 and later the decoding goes through ClxBitmapDrawable with the activity's
		// resources; earlier levels use the BitmapDrawable constructor without resources.
		if(App.GetSdkVersion() >= 5)
			pBitmap = ClxBitmapDrawable.getBitmapDrawable(getResources(), cInput);
		else
			pBitmap = new BitmapDrawable(cInput);
		
		m_cImageView.setImageDrawable(pBitmap);
	}

	/**
	 * Builds one label object with the Label, Description and Color keys that getDialogLabels
	 * reads back; a JSONArray of these, as a string, is the expected EXTRA_IMAGEBUTTON_LABELS
	 * value. A put failure is logged and the object is returned with the keys added so far.
	 */
	public static JSONObject createLabel(String sLabel, String sDescription, int iColor)
	{
		JSONObject jsonValue = new JSONObject();
		
		try
		{
			jsonValue.put("Label", sLabel);
			jsonValue.put("Description", sDescription);
			jsonValue.put("Color", iColor);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "createImageButtonValue()", e);
		}
		
		return jsonValue;
	}
	
	protected void onClickLabels()
	{
		DialogLabels cDialog = new DialogLabels(getContext());
		
		cDialog.setLabels(getDialogLabels(m_sButtonLabels));
		cDialog.show();
	}
	
	/**
	 * Parses the JSON array string into dialog labels, mapping Description to Name. An element
	 * that lacks a key or has a wrong type throws, which ends the loop, and the labels built
	 * before it are returned; for example, a bad third element of five yields two labels.
	 */
	protected ArrayList<DialogLabels.Label> getDialogLabels(String sValue)
	{
		ArrayList<DialogLabels.Label> list = new ArrayList<DialogLabels.Label>();
		
		try
		{
			JSONArray jsonValues = new JSONArray(sValue);
			int iNumLabels = jsonValues.length();
			
			for(int i=0; i < iNumLabels; i++)
			{
				DialogLabels.Label cLabel = new DialogLabels.Label();
				JSONObject jsonValue = jsonValues.getJSONObject(i);
				
				cLabel.Label = jsonValue.getString("Label");
				cLabel.Name = jsonValue.getString("Description");
				cLabel.Color = jsonValue.getInt("Color");
				
				list.add(cLabel);
			}			
		}
		catch (JSONException e)
		{
			Log.e(TAG, "getDialogLabels()", e);
		}
		
		return list;
	}
}
