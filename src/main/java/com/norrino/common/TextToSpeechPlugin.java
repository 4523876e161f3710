/*
 * A lazily created singleton around Android's TextToSpeech engine. start begins asynchronous
 * engine creation. The OnInitListener later stores the engine in _tts only if initialization
 * succeeded, the default locale is usable and stop was not called in the meantime. Rate, pitch and
 * volume are cached in fields, so values set before the engine is ready are applied once it is.
 * speak flushes the queue and passes the cached volume in the parameter form that matches the API
 * level.
 */
package com.norrino.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class TextToSpeechPlugin {
  private TextToSpeech _tts;
  
  private boolean _isStarting = false;
  
  /**
   * -1 means no rate has been set. start applies the rate only when it is above zero, and
   * setSpeechRate clamps negative values to 0.
   */
  private float _speechRate = -1;
  
  private float _pitch = 1;
  
  private float _volume = 1;
  
  private String _preferredEnginePackageName = null;
  
  static TextToSpeechPlugin instance;
  
  private TextToSpeechPlugin (){}
  
  public static TextToSpeechPlugin getInstance(){
    if (instance == null)
      instance = new TextToSpeechPlugin();
    return instance;
  }
  
  @Override
  protected void finalize () throws Throwable
  {
    stop();
    super.finalize();
  }
  
  /**
   * Returns false and does nothing if an engine already exists or one is still initializing. A
   * true result only means initialization has begun, not that speak will work yet.
   */
  public boolean start(Context context)
  {
    if (_tts == null && !_isStarting)
    {
      _isStarting = true;
      // The one-element array lets the listener reach the engine object, which is assigned only
      // after the constructor returns.
      final TextToSpeech[] ttsArr = new TextToSpeech[1];
      TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
          Log.d("Vito", "TextToSpeechPlugin.TextToSpeech.OnInitListener.onInit: status: " + (status == TextToSpeech.SUCCESS));
          
          TextToSpeech tts = ttsArr[0];
          
          if (status == TextToSpeech.SUCCESS)
          {
          	// stop() clears _isStarting, so an initialization that finishes after stop shuts its
          	// engine down instead of storing it.
          	if (_isStarting)
            {
              try
              {
              	int languageStatus = tts.setLanguage(Locale.getDefault());
              	Log.d("Vito", "TextToSpeechPlugin.TextToSpeech.OnInitListener.onInit: setLanguage: " + languageStatus);
              	
              	// A missing or unsupported default language discards the engine, leaving _tts null
              	// so isStarted keeps returning false.
              	if (languageStatus == TextToSpeech.LANG_MISSING_DATA || languageStatus == TextToSpeech.LANG_NOT_SUPPORTED)
              	{
              	  tts.stop();
              	  tts.shutdown();
                }
                else
                {
              	  _tts = tts;
              	  
              	  if (_speechRate > 0)
                    _tts.setSpeechRate(_speechRate);
                  
                  _tts.setPitch(_pitch);
                }
              }
              catch (Exception e)
              {
            	  Log.e("Vito", e.getStackTrace()+" "+e.getMessage());
              }
            }
            else
            {
              tts.stop();
              tts.shutdown();
            }
          }
          else if (tts != null)
          {
            tts.shutdown();
          }
          
          // Cleared on every outcome so a later start call can try again.
          _isStarting = false;
        }
      };
      
      if (_preferredEnginePackageName != null) {
    	  ttsArr[0] = new TextToSpeech(context, listener, _preferredEnginePackageName);
      }
      else {
    	  ttsArr[0] = new TextToSpeech(context, listener);
      }

      return true;
    }
    else
    {
      return false;
    }
  }
  
  public void stop()
  {
    _isStarting = false;
    if (_tts != null)
    {
      _tts.stop();
      _tts.shutdown();
      _tts = null;
    }
  }
  
  public boolean isStarted()
  {
    return _tts != null;
  }
  
  public float getSpeechRate()
  {
    return _speechRate;
  }
  
  public void setSpeechRate(float value)
  {
    _speechRate = Math.max(0, value);
    if (_tts != null)
      _tts.setSpeechRate(_speechRate);
  }
  
  public float getPitch()
  {
    return _pitch;
  }
  
  public void setPitch(float value)
  {
    _pitch = value;
    if (_tts != null)
      _tts.setPitch(_pitch);
  }
  
  public float getVolume()
  {
    return _volume;
  }
  
  public void setVolume(float value)
  {
    // Clamped to the range 0 to 1: 1.5 becomes 1 and -0.2 becomes 0. Unlike rate and pitch, volume
    // is not pushed to the engine here but sent with each speak call.
    _volume = Math.max(0, Math.min(1, value));
  }
  
  public boolean speak(String text)
  {
    if (_tts == null)
      return false;
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      speakGE21(text);
    }
    else
    {
      speakLT21(text);
    }
    
    return true;
  }
  
  @SuppressWarnings("deprecation")
private void speakLT21(String text)
  {
    HashMap<String, String> params = new HashMap<String, String>();    
    params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Float.toString(_volume));
    
    _tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
  }
  
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void speakGE21(String text)
  {
    Bundle params = new Bundle();
    params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, _volume);
    
    _tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, null);
  }
  
  public void setPreferredEnginePackageName(String value){
    _preferredEnginePackageName = value;
  }
}
