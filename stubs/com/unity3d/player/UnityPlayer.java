// Stand-in for the Unity engine's UnityPlayer, which the game provides at run time and which is
// not rebuilt here: only the members the plug-ins use. UnitySendMessage logs what it is sent.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}
