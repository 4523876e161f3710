/*
 * Wraps Android's SpeechRecognizer for native code. getInstance keeps one shared instance, whose
 * constructor builds the recognizer and its listener on the activity's UI thread. Start and Stop
 * also run their work there. The inner listener turns recognizer callbacks into calls to the
 * native methods, passing result lists as string arrays. The constructor, Start, Stop and dispose
 * each cast the context to Activity. dispose destroys the recognizer and clears the shared
 * instance, so the next getInstance builds a new one.
 */
package com.norrino.speechrecognition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public class SpeechRecognitionPlugin {
	protected static final String LogTag = "SpeechRecognition_Plugin";
	
	private Context mContext;
	private SpeechRecognizer recognizer;
	private PluginRecognitionListener listener;
	
	private static SpeechRecognitionPlugin mInstance = null;
	
	
	/**
	 * Creates the shared instance on first use. Later calls return it and ignore their context
	 * argument until dispose clears it.
	 */
	public static SpeechRecognitionPlugin getInstance(Context context)	{
	   if(mInstance == null)	{
	      mInstance = new SpeechRecognitionPlugin(context);
	   }
	   
	   return mInstance;
	}

	
	
	public static boolean Available(Context context)
	{
		return SpeechRecognizer.isRecognitionAvailable(context);
	}
	
	public SpeechRecognitionPlugin(Context context) {
		mContext = context;
		((Activity)mContext).runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				// The recognizer and listener fields stay null until this runnable runs on the UI
				// thread.
				recognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
				listener = new PluginRecognitionListener();
				recognizer.setRecognitionListener(listener);
			}
		});
	}

    public void dispose() {
		((Activity)mContext).runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				recognizer.destroy();
			}
		});
		// The instance is cleared at once, while recognizer.destroy may still be waiting to run on
		// the UI thread.
		mInstance = null;
    }

	void Start(String localeId) {
		((Activity)mContext).runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				// Asks for free-form recognition in the caller's locale. OnRecognitionStarted
				// reports false only when startListening throws.
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
		                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
		        		localeId);
				
				try
				{
					recognizer.startListening(intent);
					OnRecognitionStarted(true);
				} catch (Exception e)
				{
					e.printStackTrace();
					OnRecognitionStarted(false);
				}
			}
		});
	}
	
	void Stop() {
		((Activity)mContext).runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				try
				{
					recognizer.stopListening();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	

	public class PluginRecognitionListener implements RecognitionListener
	{

		@Override
		public void onBeginningOfSpeech() {

		}

		@Override
		public void onBufferReceived(byte[] buffer) {

		}

		@Override
		public void onEndOfSpeech() {

		}

		@Override
		public void onError(int errorCode) {

			// Only the error code carries information; the message text is always the same.
			OnRecognitionError(errorCode, "some error");
		}

		@Override
		public void onEvent(int eventType, Bundle params) {

		}

		@Override
		public void onPartialResults(Bundle partialResults) {
	        // A missing result list is passed on as an empty array, so the native side never
	        // receives null.
	        ArrayList<String> data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
	        if(data == null)
			{
				OnPartialRecognitionResult(new String[0]);
			}
	        else
			{
				OnPartialRecognitionResult(data.toArray(new String[0]));
			}
		}

		@Override
		public void onReadyForSpeech(Bundle params) {
			
		}

		@Override
		public void onResults(Bundle results) {
			ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if(data == null)
			{
				OnRecognitionResult(new String[0]);
			}
			else
			{
				OnRecognitionResult(data.toArray(new String[0]));
			}
		}

		@Override
		public void onRmsChanged(float rmsdB) {
			
		}
		
	}
	
	/**
	 * These are implemented in native code and are this class's only way to report back.
	 */
	native void OnRecognitionStarted(final boolean status);
	native void OnRecognitionError(final int errorCode, final String error);
	native void OnRecognitionResult(final String[] data);
	native void OnPartialRecognitionResult(final String[] data);
}
