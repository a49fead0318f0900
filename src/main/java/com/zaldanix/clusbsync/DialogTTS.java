/*
 * Shows a text-to-speech control dialog: a list of the lines a TTSHelper speaks, a play/pause
 * toggle, volume and speed sliders, and an OK button that stops speech. onCreate builds the views
 * and, only if a helper is already set, the callback objects. onStart copies the helper's text,
 * index, volume and rate into the views and registers those callbacks, and onStop unregisters
 * them. Callbacks from the helper are re-posted through a Handler made in onCreate before they
 * touch views. The inner adapter greys spoken rows and highlights the next one, driven by a
 * last-spoken index the dialog keeps in step with the helper.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogTTS extends Dialog
{
	public static final String TAG = "DialogTTS";
	
	private TTSHelper m_cTTSHelper = null;
	/**
	 * Theme resource used here only to choose text colors and the play/pause images.
	 */
	private int m_iThemeID = R.style.CLTheme_White;
	/**
	 * Set once onCreate has run, so setTTSHelper knows the buttons exist and can be refreshed.
	 */
	private boolean m_bCreated = false;
	/**
	 * Lines currently listed; replaced from the helper on start and on text-change events, and
	 * handed back to the helper to restart after completion.
	 */
	private ArrayList<String> m_arrayText = null;
	private Handler m_cHandler = null;
	/**
	 * Set when the helper reports completion; the next play press then reloads the text so speech
	 * restarts from the first line.
	 */
	private boolean m_bCompletedTTS = false;
	/**
	 * Stays false until onStart has placed both sliders, so the programmatic setProgress calls
	 * there are not written back to the helper as user changes.
	 */
	private boolean m_bInitialized = false;
	private TTSListAdapter m_cListAdapter = null;
	private TTSHelper.OnTTSProgressListener m_cOnTTSProgressListener = null;
	private TTSHelper.OnTTSTextChangedListener m_cOnTTSTextChangedListener = null;
	
	public DialogTTS(Context context, boolean cancelable, OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	public DialogTTS(Context context, int themeResId)
	{
		super(context);
		m_iThemeID = themeResId;
	}

	public DialogTTS(Context context)
	{
		super(context);
	}

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tts);
        setTitle(R.string.app_name);

        m_cHandler = new Handler();
        m_bCreated = true;
        
        m_cListAdapter = new TTSListAdapter(getContext(), m_iThemeID);
        
        ((Button) findViewById(R.id.buttonOK)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onOK();
			}
		});
		
		((SeekBar) findViewById(R.id.seekBarVolume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{					
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				int iNewVolume;
				
				// Don't do anything if this was an auto change
				if(m_bInitialized)
				{
					// Slider positions are music-stream volume steps, so they are converted by
					// TTSHelper before being applied.
					iNewVolume = TTSHelper.streamVolumeToVolumePercent(getContext(), progress);
					onVolumeChanged(iNewVolume);
				}
			}
		});
		
		((SeekBar) findViewById(R.id.seekBarSpeed)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{					
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{				
				// Progress is hundredths of the speech rate, e.g. 150 sets a rate of 1.5.
				if(m_bInitialized) onSpeechRateChanged(progress);
			}
		});
		
		// Limit the list view height to the screen height less 310dp
		android.util.DisplayMetrics cDisplayMetrics = App.getDisplayMetrics(getContext());
		ClxListView cListView = ((ClxListView) findViewById(R.id.listViewText));
		// E.g. a 1920 px tall screen at density 3 gives 1920 - 930 = 990 px.
		cListView.setMaxHeight((int)(cDisplayMetrics.heightPixels - cDisplayMetrics.density * 310.0F));
		
		((ListView) findViewById(R.id.listViewText)).setAdapter(m_cListAdapter);
		((ListView) findViewById(R.id.listViewText)).setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				onTTSTextClicked(position);
			}
		});
		
		// The volume slider covers the range of the music stream volume
		AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
		int iSliderMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		((SeekBar) findViewById(R.id.seekBarVolume)).setMax(iSliderMax);
		
		// Slider max is 300 giving us a values from 0.00 to 3.00 in 1/100 increments
		((SeekBar) findViewById(R.id.seekBarSpeed)).setMax(300);
		
		// May run before any helper is set; with none the toggle shows the paused image and the
		// play label.
		updatePlayingButton();
		View.OnClickListener cPlayingClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onPlayingButtonClicked();
			}			
		};
		// The image and the button share one listener, so both toggle play and pause.
		findViewById(R.id.imageViewVolumeButton).setOnClickListener(cPlayingClick);
		findViewById(R.id.buttonPause).setOnClickListener(cPlayingClick);
		
		BaseActivity.updateFont((TextView) findViewById(R.id.textViewVolume));
		BaseActivity.updateFont((TextView) findViewById(R.id.textViewSpeed));
		BaseActivity.updateFont((Button) findViewById(R.id.buttonOK));
		BaseActivity.updateFont((Button) findViewById(R.id.buttonPause));

		// Set the text color based on the users theme settings
		if(BaseActivity.isThemeBlack(m_iThemeID))
		{
			((TextView) findViewById(R.id.textViewVolume)).setTextColor(getContext().getResources().getColor(R.color.white));
			((TextView) findViewById(R.id.textViewSpeed)).setTextColor(getContext().getResources().getColor(R.color.white));
		}
		
		// The callbacks exist only when setTTSHelper was called before the dialog was created;
		// onStart registers whatever was built here.
		if(m_cTTSHelper != null)
		{
	        m_cOnTTSProgressListener = new TTSHelper.OnTTSProgressListener()
	        {
				public void onTTSComplete()
				{
					DialogTTS.this.onTTSComplete();
				}
				
				public void onTTSProgress(final int iIndex, final int iMax)
				{
					// Progress is applied 200 ms later on the handler's thread rather than on the
					// caller's thread.
					m_cHandler.postDelayed(new Runnable()
					{
						public void run()
						{
							DialogTTS.this.onTTSProgress(iIndex, iMax);
						}
						
					}, 200);
				}
			};
			
			m_cOnTTSTextChangedListener = new TTSHelper.OnTTSTextChangedListener()
			{				
				@Override
				public void onTTSTextChanged(final ArrayList<String> arrayData)
				{
					// Posted so the list swap and adapter refresh run on the handler's thread.
					m_cHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Log.d(TAG, "OnTTSTextChanged() " + arrayData.size());
							m_arrayText = arrayData;
							m_cListAdapter.setText(m_arrayText);
						}
					});
				}
			};
		}
    }
    
	/**
	 * Stops speech before closing, so nothing keeps talking after OK.
	 */
	private void onOK()
	{
    	if(m_cTTSHelper != null)
    	{
    		m_cTTSHelper.stop();
    	}
		dismiss();
	}
	
	/**
	 * The cancel path, such as the back key, also stops speech, after the base class has cancelled
	 * the dialog.
	 */
	public void cancel()
	{	
		super.cancel();
		
		if(m_cTTSHelper != null)
    	{
    		m_cTTSHelper.stop();
    	}
	}
	
	public void setTTSHelper(TTSHelper cTTSHelper)
	{
		m_cTTSHelper = cTTSHelper;
		// Before onCreate the views are not there; onCreate calls updatePlayingButton itself.
		if(m_bCreated) updatePlayingButton();
	}

	protected void onStart()
	{
		super.onStart();
		
		if(m_cTTSHelper != null)
		{
			m_arrayText = m_cTTSHelper.getText();
			m_cListAdapter.setText(m_arrayText);
			// The helper index is the line to speak next, so the last spoken is one less: index 3
			// greys rows 0 to 2 and highlights row 3.
			m_cListAdapter.setLastTTSIndex(m_cTTSHelper.getIndex() - 1);
			((SeekBar) findViewById(R.id.seekBarVolume)).setProgress(TTSHelper.volumePercentToStreamVolume(getContext(), m_cTTSHelper.getVolume()));
			((SeekBar) findViewById(R.id.seekBarSpeed)).setProgress((int) (m_cTTSHelper.getSpeechRate() * 100.0F));
			// Set only after both setProgress calls above, so their change events are ignored.
			m_bInitialized = true;
			updatePlayingButton();
			
			m_cTTSHelper.addOnTTSProgressListener(m_cOnTTSProgressListener);
			m_cTTSHelper.setOnTTSTextChangedListener(m_cOnTTSTextChangedListener);
		}
	}
	
	protected void onStop()
	{
		super.onStop();

		// Remove our event listener
		if(m_cTTSHelper != null)
		{
			// Stops helper callbacks from reaching a stopped dialog; passing null clears the
			// single text-change listener.
			m_cTTSHelper.removeOnTTSProgressListener(m_cOnTTSProgressListener);
			m_cTTSHelper.setOnTTSTextChangedListener(null);
		}
	}
	
	private void onVolumeChanged(int iNewVolume)
	{
		if(m_cTTSHelper != null)
		{
			m_cTTSHelper.setVolume(iNewVolume);
		}
	}
	
	private void updatePlayingButton()
	{
		ImageView volumeButton = (ImageView) findViewById(R.id.imageViewVolumeButton);
		Button pauseButton = (Button) findViewById(R.id.buttonPause);
		boolean bIsPlaying = false;
		
		// Set the button image and text from the playing state
		if(m_cTTSHelper != null) bIsPlaying = m_cTTSHelper.isSpeaking();
		Log.d(TAG, "updatePlayingButton() IsPlaying=" + bIsPlaying);
		// White themes get the dark images; every other theme gets the light ones.
		if(BaseActivity.isThemeWhite(m_iThemeID))
		{
			if(bIsPlaying)
			{
				volumeButton.setImageResource(R.drawable.tts_playing_dark);
			}
			else
			{
				volumeButton.setImageResource(R.drawable.tts_paused_dark);
			}
		}
		else
		{
			if(bIsPlaying)
			{
				volumeButton.setImageResource(R.drawable.tts_playing_light);
			}
			else
			{
				volumeButton.setImageResource(R.drawable.tts_paused_light);
			}
		}
		
		// The label names the action a press will take, not the current state.
		if(bIsPlaying)
		{
			pauseButton.setText(getContext().getString(R.string.pause));
		}
		else
		{
			pauseButton.setText(getContext().getString(R.string.play));
		}
	}
	
	private void onPlayingButtonClicked()
	{
		if(m_cTTSHelper != null)
		{
			if(m_cTTSHelper.isSpeaking())
			{
				m_cTTSHelper.pause();
				updatePlayingButton();
			}
			else
			{
				// If we have completed the TTS, reset the text/index to start again with the current list in order
				if(m_bCompletedTTS)
				{
					// Reloads the kept list into the helper, and -1 unmarks every row so row 0 is
					// highlighted again.
					m_cTTSHelper.setText(m_arrayText);
					m_cListAdapter.setLastTTSIndex(-1);
				}
				m_cTTSHelper.start();
				updatePlayingButton();
				// Cleared only after start so the reload happens once per completion.
				m_bCompletedTTS = false;
			}
		}
	}
	
	private void onTTSComplete()
	{		
		Log.d(TAG, "onTTSComplete()");
		m_bCompletedTTS = true;
		// The button refresh waits 200 ms while the row update is posted at once; size - 1 marks
		// every row spoken, e.g. 5 lines give index 4.
		m_cHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				updatePlayingButton();
			}
		}, 200);
		
		m_cHandler.post(new Runnable()
		{
			public void run()
			{
				m_cListAdapter.setLastTTSIndex(m_arrayText.size() - 1);
			}
		});
	}
	
	private void onSpeechRateChanged(int progress)
	{
		if(m_cTTSHelper != null)
		{
			m_cTTSHelper.setSpeechRate((float)progress / 100.0f);
			// The pause between lines is the inverse of the rate: a rate of 2.0 gives 500 ms, 0.5
			// gives 2000 ms.
			m_cTTSHelper.setDelayBetweenText((int)(1000.0f / m_cTTSHelper.getSpeechRate()));
		}
	}
	
	private void onTTSProgress(int iIndex, int iMax)
	{
		Log.d(TAG, "onTTSProgress(" + iIndex + ")");
		// Progress arriving when not speaking, such as a delayed post landing after a pause,
		// leaves the list as it is.
		if(m_cTTSHelper != null && m_cTTSHelper.isSpeaking())
		{
			m_cListAdapter.setLastTTSIndex(iIndex - 1);
			// smoothScrollToPosition exists from API level 8; older versions jump to the row with
			// setSelection.
			if(App.GetSdkVersion() >= 8)
			{
				scrollToPosition8(iIndex);
			}
			else
			{
				scrollToPosition(iIndex);
			}
		}
	}
	
	private void scrollToPosition(int iPosition)
	{
		if(App.GetSdkVersion() >= 8)
		{
			scrollToPosition8(iPosition);
		}
		else
		{
			((ListView) findViewById(R.id.listViewText)).setSelection(iPosition);
		}
	}
	
	private void scrollToPosition8(int iPosition)
	{
		((ListView) findViewById(R.id.listViewText)).smoothScrollToPosition(iPosition);
	}
	
	/***
	 * When the user clicks on a TTS row, restart the TTS as well as set the index to the just clicked row
	 */
	private void onTTSTextClicked(int iPosition)
	{
		String sText = m_arrayText.get(iPosition); 
		Log.d(TAG, "onTTSTextClicked(" + iPosition + ") " + sText);
		// Marking the row before the clicked one as last spoken highlights the clicked row itself.
		m_cListAdapter.setLastTTSIndex(iPosition - 1);

		if(m_cTTSHelper != null)
		{
			// Set the index before calling start
			m_bCompletedTTS = false;
			// Pausing first halts the line in progress before the index moves.
			m_cTTSHelper.pause();
			m_cTTSHelper.setIndex(iPosition);
			m_cTTSHelper.start();
			updatePlayingButton();
		}
	}
	
	/***
	 * This Adapter lists the TTS text lines
	 */
	private static class TTSListAdapter extends BaseAdapter
	{
		private Context m_cContext = null;
		/**
		 * The adapter keeps its own list; setText clears it and copies the given elements, so
		 * later changes to the caller's list show only after another setText.
		 */
		private ArrayList<String> m_arrayText = new ArrayList<String>();
		/**
		 * -1 means nothing spoken yet, which highlights row 0.
		 */
		private int m_iLastTTSIndex = -1;
		private int m_iThemeID = 0;
		
		public TTSListAdapter(Context context, int iThemeID)
		{
			m_cContext = context;
			m_iThemeID = iThemeID;
		}
		
		public void setText(ArrayList<String> arrayText)
		{
			m_arrayText.clear();
			m_arrayText.addAll(arrayText);
			notifyDataSetChanged();
		}
		
		public void setLastTTSIndex(int iIndex)
		{
			Log.d(TAG, "setLastTTSIndex(" + iIndex + ")");
			m_iLastTTSIndex = iIndex;
			notifyDataSetChanged();
		}
		
		public int getCount()
		{
			return m_arrayText.size();
		}
		
		public Object getItem(int iPosition)
		{
			Object cReturn = null;
			
			// Out-of-range positions return null, and getView then shows that as the row text.
			if(iPosition >= 0 && iPosition < m_arrayText.size())
			{
				cReturn = m_arrayText.get(iPosition);
			}
			
			return cReturn;
		}
		
		public long getItemId(int iPosition)
		{
			return iPosition;
		}
		
		public View getView(int iPosition, View cExistingView, ViewGroup cParent)
		{
	    	TextView cView;
			
			String sText = (String)getItem(iPosition);
	    	// A new row view is built only when there is no recycled one; padding is 5 dp, e.g. 10
	    	// px at density 2.
	    	if(cExistingView == null)
	    	{
				android.util.DisplayMetrics cDisplayMetrics = App.getDisplayMetrics(getContext());
				int iPadding = (int) (5 * cDisplayMetrics.density);
	    		cView = new TextView(getContext());
	    		cView.setPadding(iPadding, iPadding, iPadding, iPadding);
	    		cView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	    		BaseActivity.updateFont(cView);

	    		// Set the text color based on the users theme settings
				if(BaseActivity.isThemeBlack(m_iThemeID))
				{
					cView.setTextColor(getContext().getResources().getColor(R.color.white));
				}
	    	}
	    	else
	    	{
	    		cView = (TextView)cExistingView;
	    	}	    	

	    	cView.setText(sText);
			// Colors are set on every call because recycled views keep the color of the row they
			// last showed.
			if(iPosition <= m_iLastTTSIndex)
			{
				cView.setTextColor(getContext().getResources().getColor(R.color.ltgray));
			}
			else if(iPosition == m_iLastTTSIndex + 1)
			{
				cView.setTextColor(App.Colors.ColorDejaBlue);
			}
			else
			{
	    		// Set the text color based on the users theme settings
				if(BaseActivity.isThemeBlack(m_iThemeID))
				{
					cView.setTextColor(getContext().getResources().getColor(R.color.white));
				}
				else
				{
					cView.setTextColor(getContext().getResources().getColor(R.color.black));
				}
			}

			return cView;
		}
		
		private Context getContext()
		{
			return m_cContext;
		}
	}
}
