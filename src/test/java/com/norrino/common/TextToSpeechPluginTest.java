/*
 * Tests the life cycle of TextToSpeechPlugin. speak is refused before the engine is ready, speaks
 * after start and init with the volume clamped, and stop shuts the engine down. A default language
 * the engine lacks leaves the plug-in unstarted.
 */
package com.norrino.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import com.norrino.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechPluginTest {
    private Activity activity;
    private TextToSpeechPlugin plugin;

    @Before
    public void startGame() throws Exception {
        activity = UnityHost.start();
        plugin = TextToSpeechPlugin.getInstance();
    }

    @Test
    public void speaksOnlyOnceTheEngineHasStarted() {
        assertFalse(plugin.speak("too early"));
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // A volume above 1 is expected to come back as 1 in the utterance's parameters.
        plugin.setVolume(3f);
        TextToSpeech engine = startEngine();
        assertTrue(plugin.isStarted());

        assertTrue(plugin.speak("Vega"));
        assertEquals("Vega", shadowOf(engine).getLastSpokenText());
        assertEquals(1f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);

        plugin.stop();
        assertFalse(plugin.isStarted());
        assertTrue(shadowOf(engine).isShutdown());
    }

    @Test
    public void aLanguageTheEngineLacksLeavesItNotStarted() {
        // No language availability is added here, so the default locale is missing and the plug-in
        // shuts the engine down.
        TextToSpeech engine = startEngine();
        assertFalse(plugin.isStarted());
        assertTrue(shadowOf(engine).isShutdown());
    }

    private TextToSpeech startEngine() {
        // start returns true once the engine is created. Readiness comes only from the init
        // callback, which is fired by hand below.
        assertTrue(plugin.start(activity));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }
}
