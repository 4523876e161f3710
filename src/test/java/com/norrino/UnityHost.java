/*
 * Clears the plug-ins' static shared objects and builds a new ZirconiaActivity for each test, then
 * carries permission answers back to that activity. Tests call start first, and call
 * answerPermissionRequest only after the activity has started a permission request.
 */
package com.norrino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.norrino.common.FilePlugin;
import com.norrino.common.TextToSpeechPlugin;
import com.norrino.common.obbaccesspermissionplugin.ObbPermissionFragment;
import com.norrino.plugin.SensorPlugin;
import com.norrino.speechrecognition.SpeechRecognitionPlugin;
import com.norrino.textrendering.FontRenderer;
import com.samsung.srpol.zirconiaunity.ZirconiaActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/** Starts the game for a test as Unity does in a new process: no plug-in made yet, a built ZirconiaActivity current. */
public final class UnityHost {
    /**
     * Each entry pairs a class with the name of the static field that holds its shared object.
     * Static fields can survive from one test to the next inside a Robolectric sandbox, so start
     * clears every one of them.
     */
    private static final Object[][] SINGLETONS = {
            {FilePlugin.class, "instance"}, {TextToSpeechPlugin.class, "instance"},
            {ObbPermissionFragment.class, "instance"}, {SensorPlugin.class, "instance"},
            {SpeechRecognitionPlugin.class, "mInstance"}, {FontRenderer.class, "instance"},
            {ZirconiaActivity.class, "_zirconia"}};

    public static Activity start() throws ReflectiveOperationException {
        for (Object[] singleton : SINGLETONS) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            // The target object is null because the field is static. Clearing happens before the
            // build below, so anything the new activity's setup stores in these fields is kept.
            field.set(null, null);
        }
        Activity activity = Robolectric.buildActivity(ZirconiaActivity.class).setup().get();
        // Set by hand because no UnityPlayer runs here; any plug-in that looks up the current
        // activity through this field finds the activity just built.
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /** The user's answer to a permission request that the activity started. */
    public static void answerPermissionRequest(Activity activity, Intent request, String permission, int grant) {
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant});
        // receiveResult matches the intent to the request that started it and delivers the arrays
        // of names and results. Idling the main looper then runs whatever the answer posted.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
