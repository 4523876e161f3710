/*
 * Tests SensorPlugin by sending sensor events straight to its listeners and reading the values the
 * game would poll. startGame adds five sensor types to Robolectric's sensor manager, gets the
 * plug-in and resumes it. send builds an event of one type with a timestamp in whole seconds. The
 * cases cover the rotation vector and heading, acceleration smoothing, the other readings and
 * ResetFilter, axis remapping on a device that is landscape by nature, and declination from a
 * location.
 */
package com.norrino.plugin;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.Surface;

import com.norrino.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorPluginTest {
    /**
     * sin(45°) ≈ 0.7071, used as the z and w of the quaternion for a 90° turn about the vertical
     * axis.
     */
    private static final float HALF_TURN = (float) Math.sin(Math.PI / 4);
    private Activity activity;
    private SensorManager sensorManager;
    private SensorPlugin plugin;

    @Before
    public void startGame() throws Exception {
        activity = UnityHost.start();
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GRAVITY})
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        plugin = SensorPlugin.getInstance();
        plugin.Resume();
    }

    @Test
    public void aRotationVectorGivesTheQuaternionAndHeading() {
        // a quarter turn anticlockwise about the vertical: the device's top points west
        send(Sensor.TYPE_ROTATION_VECTOR, 1, 0, 0, HALF_TURN);
        // Only x, y and z are sent. The expected w is sqrt(1 − 0² − 0² − 0.7071²) = 0.7071, the
        // value that gives the quaternion unit length.
        assertArrayEquals(new double[]{0, 0, HALF_TURN, HALF_TURN}, plugin.GyroRotation(), 1e-6);
        // With the device's top pointing west, the compass heading is 270°.
        assertEquals(270f, plugin.Heading(), 1e-3f);
    }

    @Test
    public void accelerationIsTakenWholeFirstThenSmoothed() {
        send(Sensor.TYPE_ACCELEROMETER, 1, 0, 0, 10);
        // The first sample is taken as it is.
        assertArrayEquals(new float[]{0, 0, 10}, plugin.Acceleration(), 1e-6f);
        send(Sensor.TYPE_ACCELEROMETER, 2, 10, 0, 0);
        // Later samples are blended with a weight of 0.1: x = 0.1·10 + 0.9·0 = 1 and z = 0.1·0 +
        // 0.9·10 = 9.
        assertArrayEquals(new float[]{1, 0, 9}, plugin.Acceleration(), 1e-5f);
    }

    @Test
    public void rotationRateGravityAndMagneticAccuracyArriveAndResetFilterRestoresRest() {
        send(Sensor.TYPE_GYROSCOPE, 1, 0.1f, 0.2f, 0.3f);
        send(Sensor.TYPE_GRAVITY, 1, 0, 0, 9.8f);
        send(Sensor.TYPE_ROTATION_VECTOR, 1, 0, 0, HALF_TURN);
        send(Sensor.TYPE_ACCELEROMETER, 1, 0, 0, 10);
        // Accuracy reaches the plug-in through its listener method, which is called directly here.
        plugin.onAccuracyChanged(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f}, plugin.RotationRate(), 0f);
        assertArrayEquals(new float[]{0, 0, 9.8f}, plugin.Gravity(), 0f);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, plugin.MagnetAccuracy());

        plugin.ResetFilter();
        // After ResetFilter the plug-in holds the identity quaternion, zero acceleration, magnetic
        // and gravity readings of (0, 0, −1), and an accuracy of −1.
        assertArrayEquals(new double[]{0, 0, 0, 1}, plugin.GyroRotation(), 0);
        assertArrayEquals(new float[]{0, 0, 0}, plugin.Acceleration(), 0f);
        assertArrayEquals(new float[]{0, 0, -1}, plugin.Magnetic(), 0f);
        assertArrayEquals(new float[]{0, 0, -1}, plugin.Gravity(), 0f);
        assertEquals(-1, plugin.MagnetAccuracy());
        send(Sensor.TYPE_ACCELEROMETER, 2, 10, 0, 0);
        // The first sample after a reset is again taken whole, not blended with the earlier (0, 0,
        // 10).
        assertArrayEquals(new float[]{10, 0, 0}, plugin.Acceleration(), 0f);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void aDeviceThatIsLandscapeByNatureHasItsAxesRemapped() throws Exception {
        // A 640×360 dp screen at rotation 0 makes landscape the natural orientation. startGame
        // runs again so the plug-in is set up against this display.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        startGame();
        send(Sensor.TYPE_ACCELEROMETER, 1, 1, 2, 3);
        // Axes are remapped as (x, y, z) → (y, −x, z), so (1, 2, 3) becomes (2, −1, 3); as the
        // first sample, it is not smoothed.
        assertArrayEquals(new float[]{2, -1, 3}, plugin.Acceleration(), 0f);
    }

    @Test
    public void aLocationFixAddsTheDeclinationToTheHeadingUntilStopped() {
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        plugin.StartLocationManager();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setAltitude(150);
        fix.setTime(1767225600000L);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        // Location updates arrive on the plug-in's own handler thread, so that looper is idled
        // rather than the main one.
        shadowOf(plugin.handlerThread.getLooper()).idle();

        float declination = plugin.MagneticDeclination(55.75f, 37.62f, 150, fix.getTime());
        // The declination must differ from 0 by more than 1°, so a result of zero fails.
        assertNotEquals(0f, declination, 1f);
        assertEquals(declination, plugin.MagneticDeclination(), 0f);
        // headingTime is the location's time in seconds, 1767225600000 ms divided by 1000.
        assertEquals(1767225600.0, plugin.SensorState().headingTime, 1e-3);
        send(Sensor.TYPE_ROTATION_VECTOR, 1, 0, 0, HALF_TURN);
        // Once a location has arrived, the heading is the magnetic 270° plus the declination.
        assertEquals(270f + declination, plugin.Heading(), 1e-3f);

        plugin.StopLocationManager();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        send(Sensor.TYPE_ROTATION_VECTOR, 2, 0, 0, HALF_TURN);
        // After location updates stop, the declination is no longer added and the heading falls
        // back to 270.
        assertEquals(270f, plugin.Heading(), 1e-3f);
    }

    private void send(int type, long seconds, float... values) {
        // seconds × 1_000_000_000 gives the event's timestamp in nanoseconds, and the event goes
        // to the default sensor of the given type.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(type)).setValues(values)
                .setTimestamp(seconds * 1_000_000_000L).build());
    }
}
