/*
 * Runs the game's plug-ins end to end in one test, in eleven numbered steps that share one
 * activity and print one line per answer. Each step feeds the device's side through a Robolectric
 * shadow, such as files, grants, a speech engine, sensor events, a simulated location or
 * recognizer results. It then calls the plug-in the way the game would and reads the result back.
 * Reflection covers calls made by name: a Proxy implements the permission callback, and invoke
 * reaches Start and Stop on the recognizer. The order of steps matters, because step 6 reuses step
 * 5's sensor plug-in and several steps rely on idling the main looper.
 */
package com.norrino;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import androidx.core.content.FileProvider;

import com.norrino.common.FilePlugin;
import com.norrino.common.PermissionPlugin;
import com.norrino.common.TextToSpeechPlugin;
import com.norrino.common.obbaccesspermissionplugin.ObbPermissionFragment;
import com.norrino.plugin.IntentPlugin;
import com.norrino.plugin.SensorPlugin;
import com.norrino.speechrecognition.SpeechRecognitionPlugin;
import com.norrino.textrendering.FontRenderer;
import com.samsung.srpol.zirconiaunity.ZirconiaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Does Unity's part, which is not rebuilt here: sets UnityPlayer.currentActivity to a built
 * ZirconiaActivity and calls each job once the way the game's scripts do (by name, as Unity's
 * AndroidJavaObject and AndroidJavaProxy do), feeds the device's side through Robolectric's
 * shadows, and prints what each job answers. Started by: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norrino.speechrecognition", shadows = ShadowSpeechRecognitionPlugin.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample {

    /**
     * The class-level config instruments com.norrino.speechrecognition so that the recording
     * shadow can replace the plug-in's callbacks. Native graphics mode makes step 9 draw real
     * glyph pixels.
     */
    @Test
    public void run() throws Exception {
        Activity activity = UnityHost.start();

        // 1. a file behind a URL
        File obb = new File(activity.getCacheDir(), "main.obb");
        // Exists takes a URL string, so the file is passed as a file: URI. Three bytes are enough
        // because only existence is asked.
        Files.write(obb.toPath(), new byte[]{1, 2, 3});
        print("1 FilePlugin.Exists " + obb.toURI(), FilePlugin.getInstance().Exists(obb.toURI().toString()));

        // 2. runtime permissions: the game hands in its callback; the user allows
        PermissionPlugin permissions = new PermissionPlugin();
        // Asked before any grant is made, so this prints false.
        print("2 PermissionPlugin.hasPermissions RECORD_AUDIO", permissions.hasPermissions(new String[]{RECORD_AUDIO}));
        // Loads the callback interface by its binary name and finds requestPermissions by
        // reflection, reaching both by name as Unity's AndroidJavaProxy does.
        Class<?> callbackType = Class.forName("com.norrino.common.PermissionPlugin$IPermissionsRequestResult");
        // The handler prints the arguments as [request code, result]. It returns print's null,
        // which is all a void callback method gives back.
        Object callback = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType},
                (proxy, method, args) -> print("2 OnPermissionsResult", Arrays.toString(args)));
        PermissionPlugin.class.getMethod("requestPermissions", String[].class, int.class, callbackType)
                .invoke(permissions, new String[]{RECORD_AUDIO}, 7, callback);
        // Runs the request posted to the main looper so the permission activity has been started
        // before the answer below looks for it.
        idle();
        // Granting before answering keeps the app's permission state in line with the GRANTED
        // result that is sent next.
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        UnityHost.answerPermissionRequest(activity, shadowOf(activity).getNextStartedActivityForResult().intent,
                RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);

        // 3. storage access for the expansion files
        ObbPermissionFragment obbPermission = ObbPermissionFragment.getInstance();
        // Runs anything getInstance posted to the main looper before the fragment is used.
        idle();
        // Storage is not granted here, so this answers false and queues the explanatory alert. The
        // idle after it lets the alert show, so alertIsShowing and the latest dialog's message can
        // be printed.
        boolean obbAccess = obbPermission.checkPermissionsAndShowAlert();
        idle();
        print("3 ObbPermissionFragment.checkPermissionsAndShowAlert", obbAccess + ", alertIsShowing "
                + obbPermission.alertIsShowing() + ": " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // 4. text to speech; the engine starts
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // The default locale is made available above. Without it the engine is shut down and speak
        // returns false, as TextToSpeechPluginTest shows.
        TextToSpeechPlugin speech = TextToSpeechPlugin.getInstance();
        // Set before start; the value 0.8 comes back as KEY_PARAM_VOLUME in the parameters of the
        // spoken utterance.
        speech.setVolume(0.8f);
        speech.start(activity);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Fires the engine's init callback by hand with SUCCESS. The plug-in counts as started
        // only after this callback.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speech.speak("Sirius is the brightest star");
        print("4 TextToSpeechPlugin.speak", "\"" + shadowOf(engine).getLastSpokenText() + "\" at volume "
                + ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME));
        speech.stop();

        // 5. orientation: the phone lies flat, turned 90 degrees about the vertical
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager has no default sensors until they are added. Each type is
        // therefore added before Resume, which must register the listeners that the events below
        // are sent to.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GRAVITY})
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        SensorPlugin sensors = SensorPlugin.getInstance();
        sensors.Resume();
        // sin(45°) ≈ 0.7071. The rotation vector (0, 0, 0.7071, 0.7071) is the unit quaternion for
        // a 90° turn about the vertical axis, with sin(45°) along z and cos(45°) as w.
        float half = (float) Math.sin(Math.PI / 4);
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // The timestamp is in nanoseconds, so 1_000_000_000 is one second.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationVector)
                .setValues(new float[]{0, 0, half, half}).setTimestamp(1_000_000_000L).build());
        // SensorPluginTest shows that this event gives the same quaternion back and a Heading of
        // 270.
        print("5 SensorPlugin.GyroRotation", Arrays.toString(sensors.GyroRotation()) + ", Heading " + sensors.Heading());

        // 6. magnetic declination from a location fix
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Location permission is granted first so that StartLocationManager can register for
        // updates.
        sensors.StartLocationManager();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setAltitude(150);
        fix.setTime(1767225600000L); // 2026-01-01
        // Simulates a location at latitude 55.75, longitude 37.62 and 150 m altitude; its time in
        // milliseconds feeds the declination computation.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idles every looper, not only the main one, so the location also reaches the plug-in's
        // own handler thread, which SensorPluginTest idles directly.
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
        // A second event, one second after the first, lets the new declination show in Heading.
        // SensorPluginTest expects that heading to be 270 plus the declination.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationVector)
                .setValues(new float[]{0, 0, half, half}).setTimestamp(2_000_000_000L).build());
        // The second call computes the declination for another place at altitude 0 and the same
        // time, without going through a location update.
        print("6 SensorPlugin.MagneticDeclination", sensors.MagneticDeclination() + ", Heading " + sensors.Heading()
                + ", at 40.7N 74.0W: " + sensors.MagneticDeclination(40.7f, -74.0f, 0, fix.getTime()));
        // Stops location updates and then the sensors, so no listener is left for the later steps.
        sensors.StopLocationManager();
        sensors.Stop();

        // 7. a maps app
        new IntentPlugin().LaunchMaps();
        // Prints the intent that LaunchMaps started, or null if it started none. Unlike
        // IntentPluginTest, this test registers no maps activity.
        print("7 IntentPlugin.LaunchMaps", shadowOf(activity).getNextStartedActivity());

        // 8. speech recognition; the recognizer hears a phrase
        ComponentName recognitionService = new ComponentName("com.example.recognition", "RecognitionService");
        // Registering a service with the RecognitionService interface filter is what lets the
        // platform's availability check find a recognizer.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(recognitionService);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(recognitionService,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        print("8 SpeechRecognitionPlugin.Available", SpeechRecognitionPlugin.Available(activity));
        SpeechRecognitionPlugin recognition = SpeechRecognitionPlugin.getInstance(activity);
        // Start and Stop are reached through invoke, which looks them up by name with all-String
        // parameters, as the game calls them.
        invoke(recognition, "Start", "en-US");
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("where is Orion")));
        // Delivers a final result as a recognizer would, with the heard phrase under
        // RESULTS_RECOGNITION; the shadow logs it as an OnRecognitionResult call.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        invoke(recognition, "Stop");
        // Captured before dispose so that it can still be checked for destruction afterwards.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        recognition.dispose();
        // Runs anything dispose posted before the recorded calls are printed.
        idle();
        print("8 game callbacks", ((ShadowSpeechRecognitionPlugin) Shadow.extract(recognition)).calls);
        // After dispose, getInstance is expected to build a new plug-in rather than hand back the
        // disposed one.
        print("8 after dispose: recognizer destroyed", shadowOf(recognizer).isDestroyed()
                + ", getInstance gives a new plug-in " + (SpeechRecognitionPlugin.getInstance(activity) != recognition));

        // 9. a font's glyphs to an alpha texture atlas
        FontRenderer fonts = FontRenderer.getInstance(activity);
        // The caller chooses texture id 5. The same id then reads back the atlas size and the
        // glyph definitions, and loads the texture.
        fonts.getTexture(5, "Star", "sans-serif", 24);
        print("9 FontRenderer.textureWidth x textureHeight", fonts.textureWidth(5) + " x " + fonts.textureHeight(5)
                + ", textureDefinition:\n" + fonts.textureDefinition(5));
        fonts.loadTexture(5);

        // 10. a file shared by content URI, read back as a mail app would
        File attachment = new File(activity.getCacheDir(), "observation.txt");
        Files.write(attachment.toPath(), "Orion at 22:00".getBytes(StandardCharsets.UTF_8));
        // The authority must match the provider's declared one. EmailSharingFileProviderTest shows
        // that only cache files get a URI.
        Uri uri = FileProvider.getUriForFile(activity, "com.norrino.StarWalk.fileprovider", attachment);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            print("10 EmailSharingFileProvider " + uri, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // 11. the licence check the game asks for
        ZirconiaActivity.getInstance().checkLicense();
        // checkLicense writes its outcome to the log under the tag Unity, and the first entry with
        // that tag is printed.
        print("11 licence", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    /**
     * Runs every task queued on the main looper. Steps call it wherever posted work must finish
     * before the next read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one String parameter type per argument, so only methods whose parameters are all
     * Strings are found. With no arguments it finds the no-argument method, as for Stop.
     */
    private static void invoke(Object target, String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = target.getClass().getDeclaredMethod(method, types);
        // Lets the call go through even when the method is not public.
        m.setAccessible(true);
        m.invoke(target, args);
    }

    /**
     * Returns null so it can also serve as the body of the permission callback's
     * InvocationHandler, where a void method ignores the result.
     */
    private static Object print(String job, Object answer) {
        System.out.println(job + ": " + answer);
        return null;
    }
}
