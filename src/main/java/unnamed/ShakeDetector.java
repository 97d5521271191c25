/*
 * Detects shakes from accelerometer events and notifies listeners. register attaches the detector
 * to the default accelerometer. If there is no accelerometer or registration fails, the sensor
 * manager is dropped and isSupported stays false from then on. onSensorChanged takes a sample at
 * most every 100 ms, estimates how fast the acceleration vector changed, and calls onShake on
 * every listener when that speed passes a fixed threshold.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.FloatMath;

import java.util.ArrayList;

public class ShakeDetector implements SensorEventListener {
    public interface OnShakeListener {
        public void onShake();
    }

    private final int shakeThreshold = 1500;
    private boolean registered;
    private SensorManager sensorManager;
    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastTime;
    /**
     * Becomes null after clearListeners, and from then on addListener ignores new listeners.
     */
    private ArrayList<OnShakeListener> listeners;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        listeners = new ArrayList<OnShakeListener>();
    }

    private void notifyListeners() {
        if (listeners == null) {
            return;
        }
        for (OnShakeListener listener : listeners) {
            listener.onShake();
        }
    }

    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
    }

    public void addListener(OnShakeListener listener) {
        // Duplicates are skipped, so each listener is notified once per shake.
        if (listeners != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void register() {
        if (sensorManager != null) {
            Sensor sensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor == null) {
                sensorManager = null;
            } else {
                if (!sensorManager.registerListener(this, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL)) {
                    sensorManager = null;
                } else {
                    registered = true;
                }
            }
        }
    }

    public void removeListener(OnShakeListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public boolean isSupported() {
        return sensorManager != null;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void unregister() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        registered = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long elapsedTime;
        long now = System.currentTimeMillis();
        // On the first event lastTime is 0, so the elapsed time is the whole clock value. That
        // sample only seeds lastX, lastY and lastZ, with a negligible speed. A clock that moved
        // backwards is handled the same way.
        if ((elapsedTime = now - lastTime) < 0) {
            elapsedTime = now;
        }

        if (elapsedTime >= 100) {
            lastTime = now;
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            float deltaX = x - lastX;
            float deltaY = y - lastY;
            float deltaZ = z - lastZ;
            lastX = x;
            lastY = y;
            lastZ = z;
            // Speed is the size of the change divided by the elapsed milliseconds, times 10000.
            // For example, a change of 20 over 100 ms gives 20/100*10000 = 2000, which is above
            // 1500 and fires. A change of 10 over 100 ms gives 1000 and does not fire.
            float speed = FloatMath
                    .sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
                    / elapsedTime * 10000;
            if (speed > shakeThreshold) {
                notifyListeners();
            }
        }
    }
}
