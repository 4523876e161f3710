/*
 * Replaces four callback methods of SpeechRecognitionPlugin under Robolectric so that each call
 * becomes a line of text instead of reaching the game. A test reads that log by passing the
 * plug-in to Shadow.extract.
 */
package com.norrino;

import com.norrino.speechrecognition.SpeechRecognitionPlugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the game's side of SpeechRecognitionPlugin's native callbacks under Robolectric:
 * records each call the plug-in hands to the game.
 */
@Implements(SpeechRecognitionPlugin.class)
public class ShadowSpeechRecognitionPlugin {
    /**
     * Holds one entry per call, in call order: the method name followed by its arguments. Arrays
     * are rendered with Arrays.toString, so a result comes out as "OnRecognitionResult [where is
     * Orion]".
     */
    public final List<String> calls = new ArrayList<>();

    @Implementation
    protected void OnRecognitionStarted(boolean status) {
        calls.add("OnRecognitionStarted " + status);
    }

    @Implementation
    protected void OnRecognitionError(int errorCode, String error) {
        calls.add("OnRecognitionError " + errorCode + " " + error);
    }

    @Implementation
    protected void OnRecognitionResult(String[] data) {
        calls.add("OnRecognitionResult " + Arrays.toString(data));
    }

    @Implementation
    protected void OnPartialRecognitionResult(String[] data) {
        calls.add("OnPartialRecognitionResult " + Arrays.toString(data));
    }
}
