/*
 * Drives the speech-recognition plug-in under Robolectric against a started host activity, with
 * the plug-in shadowed so that each callback it sends the game is added to a list of strings. Each
 * test gets the singleton in startGame and then acts on it: it starts a listen and replays
 * recognizer events, or makes the recognizer proxy refuse, or disposes the plug-in. The assertions
 * check that list in order, or the state of the recognizer's own shadow.
 */
package com.norrino.speechrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.norrino.ShadowSpeechRecognitionPlugin;
import com.norrino.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norrino.speechrecognition", shadows = ShadowSpeechRecognitionPlugin.class)
public class SpeechRecognitionPluginTest {
    private Activity activity;
    private SpeechRecognitionPlugin plugin;
    private List<String> calls;

    @Before
    public void startGame() throws Exception {
        activity = UnityHost.start();
        plugin = SpeechRecognitionPlugin.getInstance(activity);
        // This keeps a reference to the shadow's list, so entries added by later plug-in calls
        // appear in it without reading it again.
        calls = ((ShadowSpeechRecognitionPlugin) Shadow.extract(plugin)).calls;
    }

    @Test
    public void startListensInTheLanguageAndHandsWhatIsHeardToTheGame() {
        plugin.Start("de-DE");
        // The plug-in's recognizer is reached as the most recently created one; the dispose test
        // shows that one already exists after getInstance.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent intent = recognizer.getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals("de-DE", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        recognizer.triggerOnPartialResults(heard("wo ist"));
        // An empty bundle carries no results list, and the expected output shows it is still
        // reported, as an empty partial result rather than skipped.
        recognizer.triggerOnPartialResults(new Bundle());
        recognizer.triggerOnResults(heard("wo ist Orion", "wo ist Orient"));
        // ERROR_NO_MATCH is code 7, which is the number in the expected error message.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // The started report comes first, before every recognizer callback, and the callbacks keep
        // the order in which they were triggered.
        assertEquals(Arrays.asList("OnRecognitionStarted true",
                "OnPartialRecognitionResult [wo ist]",
                "OnPartialRecognitionResult []",
                "OnRecognitionResult [wo ist Orion, wo ist Orient]",
                "OnRecognitionError 7 some error"), calls);
    }

    @Test
    @Config(shadows = {ShadowSpeechRecognitionPlugin.class, SpeechRecognitionPluginTest.RefusingRecognizer.class})
    public void aRecognizerThatCannotListenReportsNotStarted() {
        plugin.Start("en-US");
        assertEquals(Arrays.asList("OnRecognitionStarted false"), calls);
    }

    @Test
    public void disposeDestroysTheRecognizerAndFreesTheSingleton() {
        // This is captured before dispose so that its shadow can be checked for destruction
        // afterwards.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        plugin.dispose();
        assertTrue(shadowOf(recognizer).isDestroyed());
        // Getting a new object from getInstance shows that dispose cleared the cached singleton.
        assertNotSame(plugin, SpeechRecognitionPlugin.getInstance(activity));
    }

    /**
     * Builds the results bundle a recognizer delivers, with the phrases stored under
     * RESULTS_RECOGNITION as the ArrayList that putStringArrayList requires.
     */
    private static Bundle heard(String... phrases) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
        return bundle;
    }

    /** A recognizer whose service refuses to listen. */
    @Implements(className = "android.speech.SpeechRecognizerProxy", isInAndroidSdk = false)
    public static class RefusingRecognizer extends ShadowSpeechRecognizerProxy {
        @Implementation
        @Override
        protected void startListening(Intent intent) {
            throw new SecurityException("not allowed to bind to the recognition service");
        }
    }
}
