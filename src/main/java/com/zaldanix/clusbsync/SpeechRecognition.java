package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps one android.speech.SpeechRecognizer listening for voice commands while a screen is in
 * front. After each phrase (or a silence without one) it listens again, until it is paused or
 * closed. Results go to the SpeechRecognitionListener set by the screen, which hands the final
 * phrase to m_cVoiceHelper. All calls are made on the main thread, as SpeechRecognizer requires.
 */
public class SpeechRecognition implements RecognitionListener
{
	public static final String TAG = "SpeechRecognition";

	/**
	 * Carries out the recognised commands. Made by startSpeechRecognition, dropped by close.
	 */
	public static VoiceHelper m_cVoiceHelper = null;
	/**
	 * The running recognizer, null while speech recognition is not started.
	 */
	public static SpeechRecognition m_cSpeechRecognizer = null;
	protected static SpeechRecognitionListener m_cListener = null;
	protected static boolean m_bPaused = false;

	protected SpeechRecognizer m_cRecognizer = null;
	protected Context m_cContext = null;
	protected String m_sLanguage = null;
	/**
	 * Milliseconds of silence that end a phrase (voiceSilenceLength); 0 leaves the recognizer's own.
	 */
	protected long m_lSilenceTime = 0;

	/**
	 * Gets what the recognizer hears. The screens override it and call super.
	 */
	public static class SpeechRecognitionListener
	{
		protected Context m_cContext = null;

		public SpeechRecognitionListener(Context context)
		{
			m_cContext = context;
		}

		/**
		 * asPossibleWords holds the candidates, best first; bFinalResults is false for the partial
		 * text heard so far. sArguments is the language asked for and lSettings the silence
		 * length in use.
		 */
		public void onVoiceResults(ArrayList<String> asPossibleWords, float[] fConfidences, boolean bFinalResults, String sArguments, long lSettings)
		{
			Log.d(TAG, "onVoiceResults(" + asPossibleWords + ", " + bFinalResults + ")");
		}

		/**
		 * Shown while a phrase that has ended is being recognised.
		 */
		public void showProgress(boolean bVisible)
		{
		}

		/**
		 * The loudness of the speech heard, 0 (silence) to 5.
		 */
		public void updateSpeechPoints(int iPoints)
		{
		}
	}

	protected SpeechRecognition(Context context)
	{
		m_cContext = context;
		m_sLanguage = Locale.getDefault().toLanguageTag();
		m_cRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
		m_cRecognizer.setRecognitionListener(this);
	}

	/**
	 * Starts listening, with the given listener getting the results.
	 */
	public static void startSpeechRecognition(Context context, SpeechRecognitionListener cListener)
	{
		try
		{
			Log.d(TAG, "startSpeechRecognition()");
			m_cListener = cListener;
			m_bPaused = false;
			m_cVoiceHelper = new VoiceHelper(context);
			m_cSpeechRecognizer = new SpeechRecognition(context);
			m_cSpeechRecognizer.setLowAmplitudeSilenceTime(App.getPrefLong("voiceSilenceLength"));
			m_cSpeechRecognizer.startListening();
		}
		catch (Exception e)
		{
			Log.e(TAG, "startSpeechRecognition()", e);
		}
	}

	public static void setSpeechRecognitionListener(SpeechRecognitionListener cListener)
	{
		m_cListener = cListener;
	}

	public static boolean isSpeechRecognitionStarted()
	{
		return m_cSpeechRecognizer != null;
	}

	public static boolean isSpeechRecognitionPaused()
	{
		return m_bPaused;
	}

	/**
	 * Stops listening until resumeSpeechRecognition; the recognizer is kept.
	 */
	public static void pauseSpeechRecognition()
	{
		m_bPaused = true;
		if (m_cSpeechRecognizer != null)
			m_cSpeechRecognizer.m_cRecognizer.cancel();
	}

	public static void resumeSpeechRecognition()
	{
		m_bPaused = false;
		if (m_cSpeechRecognizer != null)
			m_cSpeechRecognizer.startListening();
	}

	/**
	 * Stops listening and frees the recognizer. Does nothing when it is not started.
	 */
	public static void closeSpeechRecognition()
	{
		if (m_cSpeechRecognizer != null)
		{
			Log.d(TAG, "closeSpeechRecognition()");
			m_cSpeechRecognizer.m_cRecognizer.destroy();
		}
		m_cSpeechRecognizer = null;
		m_cListener = null;
		m_cVoiceHelper = null;
		m_bPaused = false;
	}

	/**
	 * Takes effect from the next phrase.
	 */
	public void setLowAmplitudeSilenceTime(long lMilliseconds)
	{
		m_lSilenceTime = lMilliseconds;
	}

	protected void startListening()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, m_sLanguage);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, m_cContext.getPackageName());
		intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		if (m_lSilenceTime > 0)
		{
			intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, m_lSilenceTime);
			intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, m_lSilenceTime);
		}

		m_cRecognizer.startListening(intent);
	}

	/**
	 * Listens again for the next phrase, unless paused or closed meanwhile.
	 */
	protected void listenAgain()
	{
		if (m_cSpeechRecognizer == this && m_bPaused == false)
			startListening();
	}

	protected void onVoiceResults(Bundle results, boolean bFinalResults)
	{
		ArrayList<String> asPossibleWords = results != null ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
		float[] fConfidences = results != null ? results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES) : null;

		if (m_cListener != null)
			m_cListener.onVoiceResults(asPossibleWords, fConfidences, bFinalResults, m_sLanguage, m_lSilenceTime);
	}

	@Override
	public void onReadyForSpeech(Bundle params)
	{
		if (m_cListener != null)
			m_cListener.updateSpeechPoints(0);
	}

	@Override
	public void onBeginningOfSpeech()
	{
	}

	/**
	 * rmsdB runs from about -2 (silence) to 10; every 2 dB is a point.
	 */
	@Override
	public void onRmsChanged(float rmsdB)
	{
		if (m_cListener != null)
			m_cListener.updateSpeechPoints(Math.max(0, Math.min(5, (int)(rmsdB / 2))));
	}

	@Override
	public void onBufferReceived(byte[] buffer)
	{
	}

	@Override
	public void onEndOfSpeech()
	{
		if (m_cListener != null)
			m_cListener.showProgress(true);
	}

	/**
	 * No phrase or a silence only means listening again; other errors stop the listening until
	 * the screen starts it again.
	 */
	@Override
	public void onError(int iError)
	{
		Log.d(TAG, "onError(" + iError + ")");
		if (m_cListener != null)
		{
			m_cListener.showProgress(false);
			m_cListener.updateSpeechPoints(0);
		}

		if (iError == SpeechRecognizer.ERROR_NO_MATCH || iError == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
			listenAgain();
	}

	@Override
	public void onResults(Bundle results)
	{
		if (m_cListener != null)
		{
			m_cListener.showProgress(false);
			m_cListener.updateSpeechPoints(0);
		}
		onVoiceResults(results, true);
		listenAgain();
	}

	@Override
	public void onPartialResults(Bundle partialResults)
	{
		onVoiceResults(partialResults, false);
	}

	@Override
	public void onEvent(int eventType, Bundle params)
	{
	}
}
