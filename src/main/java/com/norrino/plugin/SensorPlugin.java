/*
 * Turns Android accelerometer, gyroscope, magnetometer, gravity and rotation-vector events into
 * smoothed values that Unity reads through getters on a single lazily created instance. The
 * constructor registers all listeners on the current UnityPlayer activity and decides once whether
 * X and Y must be swapped. onSensorChanged writes the shared arrays and heading, and the getters
 * hand out those same array objects. Optional location updates arrive on a background
 * HandlerThread and supply the magnetic declination added to heading. Stop unregisters everything,
 * Resume resets the filters and re-registers, and ResetFilter resets the filters only.
 */
package com.norrino.plugin;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class SensorPlugin implements SensorEventListener {

    protected static final String LogTag = "SensorPlugin";
    /**
     * Holds accuracy and timestamp values for callers; Reset marks both accuracies as -1 and both
     * times as 0 until new events arrive.
     */
    public class State {

        public int magneticAccuracy;
        public double headingTime;
        public double motionTime;
        public float headingAccuracy;

        public void Reset()
        {
            magneticAccuracy = -1;
            headingAccuracy = -1;
            motionTime = 0;
            headingTime = 0;
        }
    }

    /**
     * Smoothed orientation quaternion in x, y, z, w order, matching the layout
     * QuaternionFromMatrix writes. It is all zeros at construction and becomes the identity
     * (0,0,0,1) only after Resume or ResetFilter.
     */
    double[] gyro = new double[4];
    float[] acceleration = new float[3];
    float[] magnetic = new float[3];
    float[] gravity = new float[3];
    float[] rotationRate = new float[3];
    boolean gyroAvailable = false;
    State state = new State();
    float heading;
    float magneticDeclination;
    /**
     * Set only in the constructor, so a later display rotation does not change the axis swap.
     */
    boolean needToRemapOrientation = false;

    private static SensorPlugin instance;
    private SensorManager mSensorManager = null;

    /**
     * Times in seconds of the previous accelerometer and rotation-vector events; 0 means there is
     * no previous sample, so the next event takes full weight.
     */
    double lastAccelUpdateTime = 0;
    double lastGyroUpdateTime = 0;

    LocationManager  locationManager = null;
    Criteria criteria;
    HandlerThread handlerThread;
    private Looper looper;

    /**
     * The first call builds the instance, which registers sensor listeners and needs
     * UnityPlayer.currentActivity to be set.
     */
    public static SensorPlugin getInstance() {
        if (instance == null) {
            instance = new SensorPlugin();
        }
        return instance;
    }

    private SensorPlugin() {
        mSensorManager = ((SensorManager)UnityPlayer.currentActivity.getSystemService(Context.SENSOR_SERVICE));
        registerListeners();
        needToRemapOrientation = NeedToRemapOrientation();
    }

    /**
     * Each sensor is requested at SENSOR_DELAY_GAME and a failure is only logged. gyroAvailable
     * reflects the gyroscope registration alone.
     */
    private void registerListeners() {
        if (!mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME))
            Log.i(LogTag, "fail register TYPE_ACCELEROMETER");
        if (!mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME)) {
            gyroAvailable = false;
            Log.i(LogTag, "fail register TYPE_GYROSCOPE");
        } else {
            gyroAvailable = true;
        }
        if (!mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME))
            Log.i(LogTag, "fail register TYPE_MAGNETIC_FIELD");
        if (!mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME))
            Log.i(LogTag, "fail register TYPE_ROTATION_VECTOR");
        if (!mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME))
            Log.i(LogTag, "fail register TYPE_GRAVITY");
    }

    /**
     * Magnetic accuracy changes are logged before being stored. Rotation-vector accuracy goes into
     * headingAccuracy, which location fixes also overwrite.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        switch(sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD: {
                if (state.magneticAccuracy != accuracy) {
                    Log.i(LogTag, String.format("onAccuracyChanged old: %d new :%d", state.magneticAccuracy, accuracy));
                }
                state.magneticAccuracy = accuracy;
                break;
            }
            case Sensor.TYPE_ROTATION_VECTOR:
                state.headingAccuracy = accuracy;
                break;
        }
    }

    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                // Low-pass filter: each new reading contributes 10% and the old value keeps 90%.
                // With a field starting at 0 and a steady sample of 40, the value goes to 4, then
                // 7.6, then 10.84.
                float sensorsContributionFactor = 0.1f;
                float prevSensorsContributionFactor = 1.f - sensorsContributionFactor;

                float[] tempMag = new float[3];
                if (state.magneticAccuracy != event.accuracy) {
                    Log.i(LogTag, String.format("onSensorChanged old: %d new :%d", state.magneticAccuracy, event.accuracy));
                }
                    // Swaps axes so that (x, y, z) becomes (y, -x, z). For example, (1, 2, 3)
                    // becomes (2, -1, 3). The same mapping is used for the gyroscope,
                    // accelerometer and gravity.
                    if (needToRemapOrientation) {
                        tempMag[0] = event.values[1];
                        tempMag[1] = -event.values[0];
                        tempMag[2] = event.values[2];
                    } else {
                        System.arraycopy(event.values, 0, tempMag, 0, 3);
                    }
                    for (int i = 0; i < 3; ++i) {
                        magnetic[i] = magnetic[i] * prevSensorsContributionFactor + tempMag[i] * sensorsContributionFactor;
                    }
                    state.magneticAccuracy = event.accuracy;

                    // Converts the event timestamp from nanoseconds to seconds; for example,
                    // 2500000000 becomes 2.5.
                    state.motionTime = event.timestamp/1000000000.0;
                break;

            case Sensor.TYPE_GYROSCOPE:
                if (needToRemapOrientation) {
                    rotationRate[0] = event.values[1];
                    rotationRate[1] = -event.values[0];
                    rotationRate[2] = event.values[2];
                } else {
                    System.arraycopy(event.values, 0, rotationRate, 0, 3);
                }
                state.motionTime = event.timestamp/1000000000.0;
                break;

            case Sensor.TYPE_ACCELEROMETER: {
                final float weight= 1.f;
                float temp[] = new float[3];
                if (needToRemapOrientation) {
                    temp[0] = event.values[1];
                    temp[1] = -event.values[0];
                    temp[2] = event.values[2];
                } else {
                    System.arraycopy(event.values, 0, temp, 0, 3);
                }
                // The blend weight is four times the gap since the previous sample, capped at 0.1.
                // A 0.02 s gap gives 0.08 and a 0.05 s gap is capped at 0.1. The first sample
                // after a reset uses 1.0, so acceleration jumps straight to that reading.
                final float ageEstimate = (lastAccelUpdateTime != 0) ? Math.min(0.1f, (float)(event.timestamp / 1000000000.0 - lastAccelUpdateTime) * 4.0f) : 1.0f;
                lastAccelUpdateTime = event.timestamp / 1000000000.0;
                final float currentWeight = weight * ageEstimate;
                for(int i=0; i < 3; ++i) {
                    // Exponential blend of the previous acceleration with the new sample using the
                    // weight derived above.
                    acceleration[i] = (acceleration[i] * (1.0f - currentWeight)) + (temp[i] * currentWeight);
                }
                state.motionTime = event.timestamp/1000000000.0;
                break;
            }

            // Gravity is copied without smoothing and does not update motionTime.
            case Sensor.TYPE_GRAVITY: {
                if (needToRemapOrientation) {
                    gravity[0] = event.values[1];
                    gravity[1] = -event.values[0];
                    gravity[2] = event.values[2];
                } else {
                    System.arraycopy(event.values, 0, gravity, 0, 3);
                }
                break;
            }

            case Sensor.TYPE_ROTATION_VECTOR: {
                float slerpFactor = 1.0f;
                float[] tempGyro = new float[3];
                // Only the three vector components are passed; getRotationMatrixFromVector derives
                // the scalar part itself.
                System.arraycopy(event.values, 0, tempGyro, 0, 3);

                float[] orientation = new float[3];
                float[] matrix = new float[9];
                // The 9-element array receives a row-major 3x3 rotation matrix, which both
                // getOrientation and QuaternionFromMatrix index as such.
                SensorManager.getRotationMatrixFromVector(matrix, tempGyro);

                if (needToRemapOrientation) {
                    float[] remappedMatrix = new float[9];
                    // Remaps the matrix so that the new X axis is device -Y and the new Y axis is
                    // device X. On failure it only logs.
                    if (!SensorManager.remapCoordinateSystem(matrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix)) {
                        Log.i(LogTag, "remap fail " + matrix.length + " " + remappedMatrix.length);
                    }
                    System.arraycopy(remappedMatrix, 0, matrix, 0, 9);
                }

                // orientation[0] is the azimuth in radians, in the range -pi to pi.
                SensorManager.getOrientation(matrix, orientation);
                double[] tempParam = new double[4];
                QuaternionFromMatrix(tempParam, matrix);

                // Uses the same age-based weight as the accelerometer, so the first rotation
                // sample after a reset replaces gyro entirely.
                final float ageEstimate = (lastGyroUpdateTime != 0) ? Math.min(0.1f, (float)(event.timestamp / 1000000000.0 - lastGyroUpdateTime) * 4.0f) : 1.0f;
                lastGyroUpdateTime = event.timestamp / 1000000000.0;
                final float currentWeight = slerpFactor * ageEstimate;
                // gyro is both the input and the output. This works because each output component
                // reads only the same index of quaternion1 after the interpolation factors are
                // computed.
                QuaternionSlerp(gyro, tempParam, currentWeight, gyro);
                // Converts the azimuth to degrees. For example, -pi/2 gives -90. Declination is
                // added only while location updates are running, and the modulo then maps -90 to
                // 270.
                heading = (float)((orientation[0] / Math.PI) * 180.0);
                if (locationManager != null) {
                    heading += magneticDeclination;
                }
                heading = (heading + 360) % 360.0f;

                state.motionTime = event.timestamp / 1000000000.0;
                break;
            }
        }
    }

    /**
     * Unregisters every sensor. Location updates and their thread are torn down only if they were
     * started. locationManager stays non-null here, so Resume restarts location updates.
     */
    public void Stop()
    {
        mSensorManager.unregisterListener(this);
        if (locationManager != null) {
            gyroAvailable = false;
            locationManager.removeUpdates(locationListener);
            looper.quit();
            handlerThread.quit();
        }
    }

    /**
     * Resets the filters to the same defaults as ResetFilter, with magnetic and gravity set to (0,
     * 0, -1). It then re-registers the sensors and restarts location updates if they were active
     * before Stop.
     */
    public void Resume() {
        gyro[0] = 0;
        gyro[1] = 0;
        gyro[2] = 0;
        gyro[3] = 1.f;
        lastGyroUpdateTime = 0;
        acceleration[0] = 0;
        acceleration[1] = 0;
        acceleration[2] = 0;
        lastAccelUpdateTime = 0;
        magnetic[0] = 0;
        magnetic[1] = 0;
        magnetic[2] = -1;
        gravity[0] = 0;
        gravity[1] = 0;
        gravity[2] = -1;
        registerListeners();
        if (locationManager != null) {
            StartLocationManager();
        }
        state.Reset();
    }

    /**
     * Requests fine-accuracy fixes at least 1000 ms and 100 m apart. The callbacks run on a new
     * HandlerThread, so locationListener writes magneticDeclination from a thread other than the
     * sensor callbacks. Exceptions such as a missing location permission are logged and swallowed.
     */
    public void StartLocationManager(){
        locationManager = (LocationManager)UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(false);

        try {
            handlerThread = new HandlerThread("SensorLocation");
            handlerThread.start();
            // getLooper blocks until the started thread has prepared its looper, so the looper
            // passed to requestLocationUpdates is never null.
            looper = handlerThread.getLooper();
            //noinspection ResourceType
            locationManager.requestLocationUpdates(1000L, 100.0f, criteria, locationListener, looper);
        } catch (Exception ex) {
            Log.e(LogTag, ex.getLocalizedMessage());
        }
    }

    /**
     * Requires a prior StartLocationManager. Clearing locationManager stops declination from being
     * added to heading and keeps Resume from restarting location updates.
     */
    public void StopLocationManager() {
        locationManager.removeUpdates(locationListener);
        looper.quit();
        handlerThread.quit();
        locationManager = null;
    }

    /**
     * Resets the filter state without touching sensor or location registration.
     */
    public void ResetFilter() {
        state.Reset();
        gyro[0] = 0;
        gyro[1] = 0;
        gyro[2] = 0;
        gyro[3] = 1.f;
        lastGyroUpdateTime = 0;
        acceleration[0] = 0;
        acceleration[1] = 0;
        acceleration[2] = 0;
        lastAccelUpdateTime = 0;
        magnetic[0] = 0;
        magnetic[1] = 0;
        magnetic[2] = -1;
        gravity[0] = 0;
        gravity[1] = 0;
        gravity[2] = -1;
    }

    /**
     * These getters return the live arrays rather than copies, so callers see later updates, and
     * any writes they make change the filter state.
     */
    public double[] GyroRotation(){ return gyro; }
    public boolean GyroAvailable() { return gyroAvailable; }
    public float[] Acceleration(){ return acceleration; }
    public float[] Magnetic(){ return magnetic; }
    public float[] Gravity(){ return gravity; }
    public float Heading() { return heading; }
    public float MagneticDeclination(){ return magneticDeclination; }
    public float[] RotationRate(){
        return rotationRate;
    }

    public State SensorState(){ return state; }
    public int MagnetAccuracy(){ return state.magneticAccuracy; }

    /**
     * Computes the declination in degrees for any position without starting location updates.
     * timeMillis is milliseconds since the epoch.
     */
    public float MagneticDeclination(float latitude, float longitude, float altitude, long timeMillis) {
        GeomagneticField field = new GeomagneticField(latitude, longitude, altitude, timeMillis);
        return field.getDeclination();
    }

    /**
     * Infers the natural orientation from the current size and rotation and returns true when the
     * natural orientation is landscape. For example, a 1920x1080 display at ROTATION_0, or a
     * 1080x1920 display at ROTATION_90, both return true.
     */
    public boolean NeedToRemapOrientation() {
        Display display = ((WindowManager) UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        int naturalOrientation = displaySize.x > displaySize.y ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        int rotation = display.getRotation();
        Log.i(LogTag, "NeedToRemapOrientation " +naturalOrientation + " " + rotation);
        return (naturalOrientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
               (naturalOrientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270));
    }

    // Converts from rotation matrix to quaternion (RHS)
    void QuaternionFromMatrix(double[] params, float[] mat) {
        double x = 0, y = 0, z = 0, w = 0;
        // Sums the diagonal of the row-major matrix, so mat[0], mat[4] and mat[8] are the elements
        // m00, m11 and m22.
        double trace = mat[0] + mat[4] + mat[8];
        // Each branch divides by the largest of 4w, 4x, 4y or 4z to avoid dividing by a value near
        // zero. For the identity matrix the trace is 3, so the divisor is 4, w is 1, and x, y and
        // z are 0.
        if (trace > 0.0) {
            trace = Math.sqrt(trace + 1.0) * 2.0; // 4w
            w = 0.25 * trace;
            x = (mat[7] - mat[5]) / trace;
            y = (mat[2] - mat[6]) / trace;
            z = (mat[3] - mat[1]) / trace;
        } else if ((mat[0] > mat[4]) & (mat[0] > mat[8])) {
            trace = Math.sqrt(1.0 + mat[0] - mat[4] - mat[8]) * 2.0; // 4x
            w = (mat[7] - mat[5]) / trace;
            x = 0.25 * trace;
            y = (mat[1] + mat[3]) / trace;
            z = (mat[2] + mat[6]) / trace;
        } else if (mat[4] > mat[8]) {
            trace = Math.sqrt(1.0 + mat[4] - mat[0] - mat[8]) * 2.0; // 4y
            w = (mat[2] - mat[6]) / trace;
            x = (mat[1] + mat[3]) / trace;
            y = 0.25 * trace;
            z = (mat[5] + mat[7]) / trace;
        } else {
            trace = Math.sqrt(1.0 + mat[8] - mat[0] - mat[4]) * 2.0; // 4z
            w = (mat[3] - mat[1]) / trace;
            x = (mat[2] + mat[6]) / trace;
            y = (mat[5] + mat[7]) / trace;
            z = 0.25 * trace;
        }
        // Recompute w from x, y, z so the quaternion is normalized, keeping its sign
        w = Math.signum(w) * Math.sqrt(Math.max(0.0, 1 - x * x - y * y - z * z));
        params[0] = x;
        params[1] = y;
        params[2] = z;
        params[3] = w;
    }

    // Returns spherical linear interpolation between two quaternions.
    void QuaternionSlerp(double[] quaternion1, double[] quaternion2, double amount, double[] output) {
        double inverse;
        double t2;
        double[] quaternion3 = new double[4];
        // A negative dot product means the two quaternions are over 90 degrees apart in 4D.
        // Negating quaternion2 gives the same rotation along the shorter arc.
        double dot = (quaternion1[0] * quaternion2[0]) + (quaternion1[1] * quaternion2[1]) + (quaternion1[2] * quaternion2[2]) + (quaternion1[3] * quaternion2[3]);
        if (dot < 0.0) {
            dot = -dot;
            quaternion3[0] = -quaternion2[0];
            quaternion3[1] = -quaternion2[1];
            quaternion3[2] = -quaternion2[2];
            quaternion3[3] = -quaternion2[3];
        } else {
            quaternion3[0] = quaternion2[0];
            quaternion3[1] = quaternion2[1];
            quaternion3[2] = quaternion2[2];
            quaternion3[3] = quaternion2[3];
        }
        // Uses the sine-weighted formula unless the quaternions are nearly parallel. When 1 - dot
        // is at most 0.01, sin(a) is near zero, so plain linear weights are used instead and the
        // result is not renormalized.
        if ((1.0 - dot) > 0.01f) {
            double a = Math.acos(dot);
            double b = Math.sin(a);
            double c = Math.sin(a * (1.0 - amount));
            double d = Math.sin(a * amount);
            inverse = c / b;
            t2 = d / b;
        } else {
            inverse = 1.0 - amount;
            t2 = amount;
        }
        output[0] = (quaternion1[0] * inverse) + (quaternion3[0] * t2);
        output[1] = (quaternion1[1] * inverse) + (quaternion3[1] * t2);
        output[2] = (quaternion1[2] * inverse) + (quaternion3[2] * t2);
        output[3] = (quaternion1[3] * inverse) + (quaternion3[3] * t2);
    }

    /**
     * Runs on the location HandlerThread. Each fix updates the declination, stores the fix time in
     * seconds, and replaces headingAccuracy with the fix accuracy in metres.
     */
    LocationListener locationListener = new LocationListener() {
        // Called back when location changes
        @Override
        public void onLocationChanged(Location location) {
            float latitude = (float) location.getLatitude();
            float longitude = (float) location.getLongitude();
            GeomagneticField field = new GeomagneticField(latitude, longitude, (float) location.getAltitude(), location.getTime());
            magneticDeclination = field.getDeclination();
            // Location time is in milliseconds, so dividing by 1000 gives seconds, the same unit
            // as motionTime.
            state.headingTime = location.getTime()/1000.0;
            state.headingAccuracy = location.getAccuracy();
            Log.i(LogTag, "magneticDeclination " + magneticDeclination);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(LogTag, provider + " enabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(LogTag, provider + " disabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle statusBundle) {
            Log.i(LogTag, provider + " " + status);
        }
    };

}
