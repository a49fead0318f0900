/*
 * Reads a list of text entries aloud with Android's TextToSpeech, speaking one entry at a time and
 * chaining to the next one from the engine's utterance-completed callback after a configurable
 * delay posted on a Handler. m_arrayText and m_iIndex hold the entries and the next one to speak,
 * and m_sUtteranceBase tags the current run, so completions carrying any other id end the chain
 * instead of continuing it. Calling start before the asynchronous engine init has finished only
 * records the request, and onInit replays it. While a run is active the class holds a partial wake
 * lock, sets the music stream volume from a percent and may switch the engine language. Stop and
 * the end of a run restore the volume and language, while pause restores only the volume.
 * Registered listeners hear about progress, completion, text replacement and setting changes.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class TTSHelper
{
	public static final String TAG                      = "TTSHelper";
	/**
	 * Default delay in milliseconds between one entry finishing and the next being spoken; it is
	 * the initial value of m_lTTSDelayBetweenText.
	 */
	public static final int TTS_DELAY_BASE              = 1000; // base number of millseconds
    
	private Context m_cContext                              = null;
	/**
	 * Entries to speak; the list object also serves as the lock for replacing entries and for
	 * reading an entry to speak.
	 */
	private ArrayList<String> m_arrayText                   = new ArrayList<String>();
	/**
	 * Index of the next entry to speak. ttsContinue post-increments it when queueing, so while an
	 * entry plays it is one past that entry.
	 */
	private int m_iIndex                                    = 0;
	private TextToSpeech m_cTextToSpeech                    = null;
    /**
     * Set in onInit for any status, ERROR included.
     */
    private boolean m_bTextToSpeechInitialized              = false;
    /**
     * Engine language from before start switched it; restoreLanguage puts it back and clears it.
     */
    private Locale m_localeOldTTS                           = null;
    private Handler m_cHandler                              = null;
    /**
     * Utterance id of the current run. Null means no run; the next start creates a fresh one.
     */
    private String m_sUtteranceBase                         = null;
    private long m_lTTSDelayBetweenText                     = TTS_DELAY_BASE;
    /**
     * Set when start is called before onInit; onInit then replays start with
     * m_localeStartAfterInitialize.
     */
    private boolean m_bStartTTSAfterInitialize              = false;
    private Locale m_localeStartAfterInitialize             = null;
    private ArrayList<OnTTSProgressListener> m_arrayOnTTSProgressListener = new ArrayList<OnTTSProgressListener>();
    private OnTTSSettingChangedListener m_cOnTTSSettingChangedListener = null;
    private OnTTSTextChangedListener m_cOnTTSTextChangedListener    = null;
    private PowerManager.WakeLock m_cWakeLock               = null;
    /**
     * Target volume percent, 0-100, applied to the music stream while speaking.
     */
    private int m_iVolumePercent                            = 0;
    /**
     * Music stream volume saved before the first change; -1 means nothing is saved.
     */
    private int m_iOldVolume                                = -1;
    /**
     * Blocks the completion chain from speaking further entries until start clears it.
     */
    private boolean m_bPaused                               = false;
    /**
     * Keeps isSpeaking true during the delay between entries and during a deferred start, when the
     * engine itself is idle.
     */
    private boolean m_bSpeaking                             = false;
    private float m_fSpeechRate                             = 1.5f;
    
    
    /**
     * onTTSProgress receives the index of the next entry, which equals the number already spoken,
     * and the total count; onTTSComplete fires once a run ends.
     */
    public interface OnTTSProgressListener
    {
        public void onTTSProgress(int iCurrent, int iCount);
        public void onTTSComplete();
    }

    /**
     * Called from setText with a copy of the new entries.
     */
    public interface OnTTSTextChangedListener
    {
        public void onTTSTextChanged(ArrayList<String> array);
    }
    
    public interface OnTTSSettingChangedListener
    {
        public void onTTSSpeechRateChanged(float fSpeechRate);
        public void onTTSVolumeChanged(int iPercent);
    }

    
	/**
	 * Handler() binds to the calling thread's Looper, so construction must happen on a thread with
	 * one; every speak call and delayed continuation runs there.
	 */
	public TTSHelper(Context context)
	{
	    m_cContext = context;
	    m_cHandler = new Handler();
	    
	    initializeTTS();

	    // A partial wake lock keeps the CPU running with the screen off so the delayed posts keep
	    // firing; start acquires it, and stop, the end of a run and finalize release it.
	    m_cWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
	}
	   
    
    /**
     * Shuts the engine down and releases the wake lock when the object is collected.
     */
    @Override
    public void finalize()
    {
        Log.d(TAG, "finalize()");
        if (m_cTextToSpeech!=null)
        {
            m_cTextToSpeech.shutdown();
            m_cTextToSpeech = null;
        }

        synchronized(m_cWakeLock)
        {
            if (m_cWakeLock!=null && m_cWakeLock.isHeld())
                m_cWakeLock.release();
        }
    }
   
   
    /**
     * Resets the index to 0 but does not stop speech or clear the utterance id, so a run in
     * progress continues with the new list from its first entry at the next completion. The
     * listener is called while the list lock is held.
     */
    public void setText(ArrayList<String> array)
    {
        synchronized(m_arrayText)
        {
            m_iIndex = 0;
            m_arrayText.clear();
            m_arrayText.addAll(array);

            if (Log.isEnabled())
            {
                for (String s : array)
                    Log.d(TAG, "setText() " + s);
            }
            
            if (m_cOnTTSTextChangedListener!=null)
                m_cOnTTSTextChangedListener.onTTSTextChanged(getText());
        }
    }
   
    
    /**
     * With splitting, null or empty text becomes an empty list; without it the whole text is a
     * single entry.
     */
    public void setText(String sText, boolean bSplitSentences)
    {
        if (bSplitSentences)
        {
            ArrayList<String> array = splitTextIntoSentences(sText);
            setText(array != null ? array : new ArrayList<String>());
        }
        else
        {
            ArrayList<String> array = new ArrayList<String>();
            array.add(sText);
            setText(array);
        }
    }
   
   
    /**
     * Splits at each run of '.', '?' or '!' that is followed by whitespace or ends the text, and
     * keeps the marks with the sentence. Text after the last mark becomes the final entry. For
     * "Hi. Go!" the result is "Hi." and "Go!". Null or empty input gives null, not an empty list.
     */
    public static ArrayList<String> splitTextIntoSentences(String sParagraph)
    {
        if (sParagraph==null || sParagraph.length()==0)
            return null;
            
        ArrayList<String> array         = new ArrayList<String>();
        int iReturn                     = 0;
        int iIndex                      = 0;
        String sText                    = sParagraph;
        int iSearch                     = 0;
        // iIndex marks the start of the current sentence and iSearch where the next mark search
        // begins. Each pass either adds a sentence or moves iSearch past a mark that was not a
        // sentence end, and the loop stops after a pass that ends with iReturn at -1.
        while(iReturn >= 0)
        {
            // The three searches keep the earliest mark. For "Why? Ok." '.' is at 7 and '?' at 3,
            // so iReturn becomes 3.
            iReturn = sText.indexOf(".", iSearch);
            if (iReturn<0 || (sText.indexOf("?", iSearch)<iReturn && sText.indexOf("?", iSearch)>0))
                iReturn = sText.indexOf("?", iSearch);
            if (iReturn<0 || (sText.indexOf("!", iSearch)<iReturn && sText.indexOf("!", iSearch)>0))
                iReturn = sText.indexOf("!", iSearch);
            if (iReturn > 0)
            {
                // Skip past any run of sentence-ending punctuation
                while(sText.charAt(iReturn) == '.' || sText.charAt(iReturn) == '!' || sText.charAt(iReturn) == '?')
                {
                    ++iReturn;
                    if (iReturn>=sText.length())
                    {
                        iReturn = -1;
                        break;
                    }
                }
                // A mark followed by anything but whitespace, as in "3.5", does not end the
                // sentence; the search goes on from there.
                if (iReturn > 0 && !Character.isWhitespace(sText.charAt(iReturn)))
                {
                    // iIndex is left unchanged, so the sentence grows until a real end is found.
                    iSearch = iReturn;
                    continue;
                }
            }
            String sSentence = null;
            // iReturn now points at the whitespace after the marks, which the substring leaves
            // out; -1 means take the rest of the text.
            if (iReturn > 0)
                sSentence = sText.substring(iIndex, iReturn);
            else
                sSentence = sText.substring(iIndex);
            sSentence = sSentence.trim();

            array.add(sSentence);
            // Skips that whitespace character. Trace "Hi. Go!": '.' at 2 runs to 3, adding "Hi."
            // and setting iIndex to 4; then '!' at 6 runs past the end, so iReturn is -1 and "Go!"
            // is added. Trailing whitespace as in "Hi. " leaves an empty final entry.
            iIndex = iReturn + 1;
            iSearch = iIndex;
        }

        return array;
    }

    
	/**
	 * True while the engine speaks or a run is pending between entries, and false whenever paused.
	 */
	public boolean isSpeaking()
	{
        boolean bSpeaking = false;
        if (m_cTextToSpeech != null)
            bSpeaking = m_cTextToSpeech.isSpeaking();
        if (bSpeaking && m_bStartTTSAfterInitialize)
            bSpeaking = true;
        if (!bSpeaking && m_bSpeaking)
            bSpeaking = true;
        if (bSpeaking && m_bPaused)
            bSpeaking = false;
	    
        return bSpeaking;
	}
	
	
	public int getCount()
	{
	    synchronized(m_arrayText)
	    {
    	    if (m_arrayText != null)
    	        return m_arrayText.size();
    	    return 0;
	    }
	}
	
	
	/**
	 * Ends the run. Clearing the utterance id makes any pending completion or delayed continuation
	 * fail the id check. The list and index are cleared only when an engine exists, so a later
	 * start needs setText first. The deferred start, wake lock, volume and language are all reset.
	 */
	public void stop()
	{
	    Log.d(TAG, "stop() START");
	    
		if (m_cTextToSpeech!=null)
		{
		    m_sUtteranceBase  = null;
		    if (m_cTextToSpeech.isSpeaking())
		        m_cTextToSpeech.stop();
		    
		    synchronized(m_arrayText)
		    {
		        m_arrayText.clear();
	            m_iIndex = 0;
	        }
		}

		Log.d(TAG, "Releasing wake lock");
		
		synchronized(m_cWakeLock)
		{
    		if (m_cWakeLock!=null && m_cWakeLock.isHeld())
    		{
    		    Log.d(TAG, "stop() Releasing wake lock");
    	        m_cWakeLock.release();
    		}
		}
		
		m_bStartTTSAfterInitialize = false;
		m_bSpeaking = false;
		
		revertMediaVolume();
		restoreLanguage();
		
		Log.d(TAG, "stop() DONE");
	}
	

    /**
     * Keeps the list, index and utterance id, so a later start() resumes the same run; the saved
     * language is kept for that resume.
     */
    public void pause()
    {
        Log.d(TAG, "pause()");
        // Set before stopping the engine so any completion that follows sees the pause and does
        // not continue.
        m_bPaused = true;
        m_bSpeaking = false;
        
        // While speaking, the index already points past the sentence being cut off. Stepping back
        // makes a later start() repeat that sentence.
        if (m_iIndex>0 && m_cTextToSpeech!=null && m_cTextToSpeech.isSpeaking())
            --m_iIndex;

        if (m_cTextToSpeech!=null && m_cTextToSpeech.isSpeaking())
            m_cTextToSpeech.stop();

        revertMediaVolume();
    }
    
    
	/**
	 * Unknown keys fall back to the default locale through getLocale.
	 */
	public void setLanguage(String sLanguage)
	{
	    setLanguage(getLocale(sLanguage));
	}

	
    /**
     * Clearing the utterance id means the next completion does not match and takes the end-of-run
     * path, which fires onTTSComplete, releases the wake lock and restores volume and language.
     */
    public void setLanguage(Locale locale)
    {
        if (m_cTextToSpeech!=null)
        {
            m_sUtteranceBase = null;
            m_cTextToSpeech.setLanguage(locale);
        }
    }
    
    
	/**
	 * Accepts keys as built by buildLanguageToLocaleMap, such as "en" or "en-US"; the map is
	 * rebuilt on each call.
	 */
	private Locale getLocale(String sLanguage)
	{
	    HashMap<String, Locale> map = buildLanguageToLocaleMap();
	    Locale locale = map.get(sLanguage);
	    if (locale==null)
	        locale = Locale.getDefault();
	    return locale;
	}
	
	
	
	/**
	 * This will create a map more clearly connecting a 
	 * language to its corresponding Locale. 
	 * This is desired as there are possibly multiple 
	 * locales corresponding to one language.
	 * 
	 * @return Map from language key -> Locale
	 */
	public static HashMap<String, Locale> buildLanguageToLocaleMap()
	{ 
	    // The locale for English in the US gives the key "en-US"; a locale with no country gives
	    // "en-".
	    HashMap<String, Locale> map = new HashMap<String, Locale>(); 
	    for (Locale locale : Locale.getAvailableLocales()) 
	    { 
	        map.put(locale.getLanguage() + "-" + locale.getCountry(), locale); 
	        // The language-only key maps to the first locale found for that language
	        if (!map.containsKey(locale.getLanguage()))
	            map.put(locale.getLanguage(), locale);
	    } 
	    return map; 
	}

	
	
    /**
     * Engine construction is asynchronous and onInit arrives later. If construction throws, the
     * exception is logged and start only logs while no engine exists.
     */
    protected void initializeTTS()
    {
        try
        {
            Log.d(TAG, "initializeTTS()");
            m_cTextToSpeech = new TextToSpeech(getContext(), 
                    new TextToSpeech.OnInitListener() 
                    {
                        public void onInit(int status) 
                        {
                            if (status == TextToSpeech.SUCCESS)
                                Log.d(TAG, "initializeTTS() status: SUCCESS");
                            else if (status == TextToSpeech.ERROR)
                                Log.d(TAG, "initializeTTS() status: ERROR");
                            else
                                Log.d(TAG, "initializeTTS() status: " + status);
                            
                            // Also set on ERROR, so start goes ahead and failed speak calls then
                            // take the ERROR path in ttsContinue.
                            m_bTextToSpeechInitialized = true;

                            if (m_bStartTTSAfterInitialize)
                            {
                                Log.d(TAG, "initializeTTS() ttsText() called earlier when not initialized, re-calling now");
                                m_bStartTTSAfterInitialize = false;
                                m_bSpeaking = true;
                                // Posted rather than called directly, so start runs on the Handler
                                // thread.
                                m_cHandler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        start(m_localeStartAfterInitialize);
                                    }
                                });
                            }
                        }
                    });
            m_cTextToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() 
            {
                @Override
                public void onUtteranceCompleted(String utteranceId) 
                {
                    onTTSComplete(utteranceId);
                }
            });
            
            Log.d(TAG, "Using speech rate: " + m_fSpeechRate);
            m_cTextToSpeech.setSpeechRate(m_fSpeechRate);
        } catch(Exception e)
        {
            Log.e(TAG, "initializeTTS()", e);
        }
    }


    /**
     * Called for each finished entry. It continues while m_iIndex still names an entry and the id
     * is current. With 3 entries, after entry 0 the index is 1, so progress(1, 3) fires and entry
     * 1 follows after the delay; after entry 2 the index is 3, which takes the finish branch.
     */
    private void onTTSComplete(final String utteranceID)
    {
        // The delay is read now, so changing it later leaves an already scheduled step unaffected.
        final long lDelay = m_lTTSDelayBetweenText;
        if (m_iIndex >= 0 && m_iIndex < getCount() && isCurrentUtteranceID(utteranceID))
        {
            if (m_bPaused)
            {
                Log.d(TAG, "onTTSComplete(" + utteranceID + ") paused");
                return;
            }
            
            Log.d(TAG, "onTTSComplete(" + utteranceID + ") continuing with next speech");
            if (m_arrayText != null)
                onTTSProgress(m_iIndex, m_arrayText.size());
            
            m_cHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    // Rechecked because pause may be called during the delay.
                    if (!m_bPaused)
                        ttsContinue(utteranceID);
                }
            }, lDelay);
        } else
        {
            Log.d(TAG, "onTTSComplete(" + utteranceID + ") done with all speech");
            m_bSpeaking = false;
            onTTSComplete();
            
            synchronized(m_cWakeLock)
            {
                if (m_cWakeLock!=null && m_cWakeLock.isHeld())
                {
                    Log.d(TAG, "onTTSComplete() Releasing wake lock");
                    m_cWakeLock.release();
                }
            }
            
            revertMediaVolume();
            restoreLanguage();
        }
    }
    
    
    
    public void start()
    {
        start(null);
    }
    
    
    public void start(Locale localeCalled)
    {
        // With no engine, nothing happens and no deferred start is recorded.
        if (m_cTextToSpeech == null)
            Log.d(TAG, "ttsText() TextToSpeech not created yet");
        else if (!m_bTextToSpeechInitialized)
        {
            Log.d(TAG, "ttsText() TextToSpeech not initialized yet");
            m_bStartTTSAfterInitialize = true;
            m_localeStartAfterInitialize = localeCalled;
            m_bSpeaking = true;
        } else
        {
            // An unsupported language aborts before any wake lock, volume or flag changes.
            if (localeCalled != null)
            {
                int iResult = m_cTextToSpeech.isLanguageAvailable(localeCalled);
                if (iResult == TextToSpeech.LANG_NOT_SUPPORTED || iResult == TextToSpeech.LANG_MISSING_DATA)
                {
                    Log.d(TAG, "ttsText() WARNING!! Language not supported by TTS: " + localeCalled.getLanguage());
                    return;
                }
            }
            
            // Create a unique utterance id for this set of speech
            if (m_sUtteranceBase == null)
                m_sUtteranceBase = UUID.randomUUID().toString();

            Log.d(TAG, "start(" + m_sUtteranceBase + ")");
            
            if (localeCalled != null)
            {
                // Only the language from before this set is kept, so a resume does not overwrite it.
                if (m_localeOldTTS == null)
                    m_localeOldTTS = m_cTextToSpeech.getLanguage();
                m_cTextToSpeech.setLanguage(localeCalled);
            }
            
            // Acquired only when not held, since wake locks are reference counted by default and a
            // second acquire would need a second release.
            if (m_cWakeLock != null && !m_cWakeLock.isHeld())
            {
                m_cWakeLock.acquire();
                Log.d(TAG, "start() Acquiring wake lock");
            }
            
            Log.d(TAG, "Speech Rate: " + m_fSpeechRate);
            Log.d(TAG, "Volume Percent: " + m_iVolumePercent);
            m_cTextToSpeech.setSpeechRate(m_fSpeechRate);
            
            // Saves the current stream volume only if none is saved yet, then applies
            // m_iVolumePercent.
            updateMediaVolume();
            m_bPaused = false;
            m_bSpeaking = true;
            
            // Begins with the entry at m_iIndex, which after a pause is the interrupted one.
            ttsContinue(m_sUtteranceBase);
        }
    }


    /**
     * Compares case-insensitively against the current run's id.
     */
    private boolean isCurrentUtteranceID(String sUtteranceID)
    {
        if (m_sUtteranceBase == null)
            return false;
        
        // A null utterance id is treated as the current one
        if (sUtteranceID == null ||
            sUtteranceID.equalsIgnoreCase(m_sUtteranceBase))
            return true;
        return false;
    }
    
    
    /**
     * Queues one entry on the Handler thread, then relies on the completion callback to call
     * onTTSComplete again.
     */
    private void ttsContinue(final String utteranceID)
    {
        if (!isCurrentUtteranceID(utteranceID))
        {
            Log.d(TAG, "ttsContinue() Not continuing with next sentence, incorrect utterance id");
            return;
        }

        if (m_bPaused)
        {
            Log.d(TAG, "ttsContinue() Not continuing with next sentence, paused");
            return;
        }
        
        if (m_arrayText != null && m_iIndex < m_arrayText.size() && m_iIndex >= 0)
            Log.d(TAG, "ttsContinue(" + utteranceID + ") " + m_arrayText.get(m_iIndex));
        else
            Log.d(TAG, "ttsContinue(" + utteranceID + ")");
        
        m_cHandler.post(new Runnable()
        {
            public void run()
            {
                // The utterance id parameter makes the engine report this entry's completion with
                // the run's id.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, m_sUtteranceBase);
                
                // Stays ERROR when the index is out of range, so an empty list or an exhausted
                // index ends the run through onTTSComplete right away.
                int iResult = TextToSpeech.ERROR;
                synchronized(m_arrayText)
                {
                    if (m_arrayText != null && m_iIndex < m_arrayText.size() && m_iIndex >= 0)
                    {
                        // QUEUE_FLUSH drops anything still queued, so the engine holds one entry
                        // at a time.
                        iResult = m_cTextToSpeech.speak(m_arrayText.get(m_iIndex++), TextToSpeech.QUEUE_FLUSH, map);
                        if (iResult == TextToSpeech.ERROR)
                            Log.d(TAG, "TextToSpeech.speak() failed!");
                    }
                }
                // No completion callback comes for text that was not queued, so the chain is moved
                // on here.
                if (iResult == TextToSpeech.ERROR)
                    onTTSComplete(utteranceID);
            }
        });
    }
    
    
    /**
     * Rates of zero or less become 0.1. The listener hears only real changes, but the engine is
     * updated on every call.
     */
    public void setSpeechRate(float fSpeechRate)
    {
        Log.d(TAG, "setSpeechRate(" + fSpeechRate + ")");
        if (fSpeechRate <= 0.0f)
            fSpeechRate = .1f;

        if (m_fSpeechRate != fSpeechRate)
        {
            m_fSpeechRate = fSpeechRate;
            
            if (m_cOnTTSSettingChangedListener!=null)
                m_cOnTTSSettingChangedListener.onTTSSpeechRateChanged(fSpeechRate);
        }
        
        if (m_cTextToSpeech!=null)
            m_cTextToSpeech.setSpeechRate(m_fSpeechRate);
    }
    
    
    /**
     * A listener already present, compared with equals, is not added again.
     */
    public void addOnTTSProgressListener(OnTTSProgressListener onTTSProgressListener)
    {
        if (m_arrayOnTTSProgressListener.indexOf(onTTSProgressListener) < 0)
            m_arrayOnTTSProgressListener.add(onTTSProgressListener);
    }
    

    public void removeOnTTSProgressListener(OnTTSProgressListener onTTSProgressListener)
    {
        m_arrayOnTTSProgressListener.remove(onTTSProgressListener);
    }
    

    public void clearOnTTSProgressListener()
    {
        m_arrayOnTTSProgressListener.clear();
    }
    
    
    private void onTTSComplete()
    {
        for (OnTTSProgressListener onTTSProgressListener : m_arrayOnTTSProgressListener)
            onTTSProgressListener.onTTSComplete();
    }
    
    
    /**
     * iCurrent is the number of entries already spoken.
     */
    private void onTTSProgress(int iCurrent, int iCount)
    {
        for (OnTTSProgressListener onTTSProgressListener : m_arrayOnTTSProgressListener)
            onTTSProgressListener.onTTSProgress(iCurrent, iCount);
    }

    
    /**
     * Returns a copy, so callers cannot change the internal list through it.
     */
    public ArrayList<String> getText()
    {
        ArrayList<String> array = new ArrayList<String>();
        array.addAll(m_arrayText);
        return array;
    }
    
    
    /**
     * 
     * Set Android volume.
     * 
     * @param iPercent Volume 0-100.
     */
    public void setVolume(int iPercent)
    {
        // The listener hears only a real change, before the new value is stored.
        if (m_iVolumePercent != iPercent)
        {
            if (m_cOnTTSSettingChangedListener!=null)
                m_cOnTTSSettingChangedListener.onTTSVolumeChanged(iPercent);
        }
        m_iVolumePercent = iPercent;
        
        // Applied at once only while speaking; otherwise the next start applies it.
        if (isSpeaking())
            updateMediaVolume();
    }

    
    /**
     * 
     * Returns a value for Android volume 
     * 
     * @param context Context
     * @param iPercent Volume 0-100.
     * @return Music stream volume
     */
    public static int volumePercentToStreamVolume(Context context, int iPercent)
    {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        
        int iStreamType = AudioManager.STREAM_MUSIC;
        
        int iStreamVolume = 0;
        int iStreamLevel = audio.getStreamMaxVolume(iStreamType);        

        if (iPercent <= 0)
            iStreamVolume = 0;
        else
        {
            // Rounds to the nearest step: with a maximum of 15, 50% gives (750 + 50) / 100 = 8.
            // Results above the maximum are capped and percents of 0 or less give 0.
            iStreamVolume = (iStreamLevel * iPercent + 50) / 100;
        }
        
        if (iStreamVolume <= iStreamLevel)
            return iStreamVolume;
        else
            return iStreamLevel;
    }

        
    /**
     * 
     * Returns a volume percentage for an Android stream volume 
     * 
     * @param context Context
     * @param iStreamVolume Music stream volume.
     * @return Volume 0-100
     */
    public static int streamVolumeToVolumePercent(Context context, int iStreamVolume)
    {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        
        int iStreamType = AudioManager.STREAM_MUSIC;
        int iMax = audio.getStreamMaxVolume(iStreamType);
        // Integer division truncates: 8 of 15 gives 53, so 50% does not round-trip exactly.
        return (iStreamVolume*100)/iMax;
    }
    
    
    /**
     * Repeated calls during one run, as from setVolume, keep the first saved volume, so revert
     * returns to the volume from before the run.
     */
    private void updateMediaVolume()
    {
        AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        
        int iStreamType = AudioManager.STREAM_MUSIC;
        int iVolume = volumePercentToStreamVolume(getContext(), m_iVolumePercent);
        
        if (m_iOldVolume == -1)
            m_iOldVolume = audio.getStreamVolume(iStreamType);
        
        audio.setStreamVolume(iStreamType, iVolume, 0 /* no flags */);
        Log.d(TAG, "updateMediaVolume() Volume=" + iVolume);
    }
    
    
    /**
     * Resetting to -1 lets the next start save the then-current volume again.
     */
    private void revertMediaVolume()
    {
        AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        
        int iStreamType = AudioManager.STREAM_MUSIC;
        Log.d(TAG, "revertMediaVolume() Volume=" + m_iOldVolume);
        if (m_iOldVolume != -1)
            audio.setStreamVolume(iStreamType, m_iOldVolume, 0 /* no flags */);
        m_iOldVolume = -1;
    }
    
    
    /**
     * Clearing the saved locale lets the next start with a locale capture the language again.
     */
    private void restoreLanguage()
    {
        if (m_cTextToSpeech != null && m_localeOldTTS != null)
            m_cTextToSpeech.setLanguage(m_localeOldTTS);
        m_localeOldTTS = null;
    }
    
    
    //
    // Getters and Setters
    //
    public Context getContext()
    {
        return m_cContext;
    }
    
    public long getDelayBetweenText()
    {
        return m_lTTSDelayBetweenText;
    }
    
    /**
     * Index of the next entry to speak.
     */
    public int getIndex()
    {
        return m_iIndex;
    }
    
    public float getSpeechRate()
    {
        return m_fSpeechRate;
    }
    
    public int getVolume()
    {
        return m_iVolumePercent;
    }
    
    public void setDelayBetweenText(long lDelay)
    {
        m_lTTSDelayBetweenText = lDelay;
    }
    
    /**
     * The next start or continuation speaks from this index; a value outside the list makes the
     * next step end the run.
     */
    public void setIndex(int iIndex)
    {
        m_iIndex = iIndex;
    }
    

    public void setOnTTSTextChangedListener(OnTTSTextChangedListener onTTSTextChangedListener)
    {
        m_cOnTTSTextChangedListener = onTTSTextChangedListener;
    }
    
    
    /**
     * Receives both speech-rate and volume changes.
     */
    public void setOnTTSVolumeChangedListener(OnTTSSettingChangedListener onTTSSettingChangedListener)
    {
        m_cOnTTSSettingChangedListener = onTTSSettingChangedListener;
    }
    
    
}
