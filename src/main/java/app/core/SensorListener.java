/*
 * One SensorEventListener class serves two owners chosen by id. Id 0 casts self to MainActivity
 * and sets nearDetected from proximity readings, while any other id casts self to SwipeDetector.
 * For that detector, proximity readings set covered, and accelerometer readings drive a tilt
 * gesture. Samples are low-pass filtered and compared with a slowly drifting reference vector; a
 * turn past the cosine threshold pushes minFrameTime into the future and resets the reference. All
 * state lives in the owner's fields, so the owner's type must match the id.
 */
package app.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.ixtator.ftms.MainActivity;

public final class SensorListener implements SensorEventListener {
    public final int id;
    public final Object self;

    public SensorListener(int id, Object self) {
        this.id = id;
        this.self = self;
    }

    /**
     * Accuracy changes carry nothing this listener uses.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {
        float typeCoerced;
        float coerceAtMost;
        // near starts true and is cleared only when the reading is not below the threshold.
        boolean near = true;
        switch (this.id) {
            case 0:
                if (sensorEvent != null && sensorEvent.values.length != 0) {
                    float distance = sensorEvent.values[0];
                    MainActivity mainActivity = (MainActivity) this.self;
                    float maxRange = mainActivity.proximityMaxRange;
                    // The threshold is proximityMaxRange when that lies strictly between 0 and 5,
                    // and 5 otherwise, so 8 gives 5 and 1 gives 1.
                    if (maxRange > 0.0f && maxRange < 5.0f) {
                        coerceAtMost = maxRange;
                    } else {
                        coerceAtMost = 5.0f;
                    }
                    // Written as a negated less-than so a NaN reading counts as far; a reading
                    // equal to the threshold is also far.
                    if (!(distance < coerceAtMost)) {
                        near = false;
                    }
                    mainActivity.nearDetected = near;
                    return;
                }
                return;
            default:
                if (sensorEvent != null && sensorEvent.values.length != 0) {
                    // The proximity sensor uses the same threshold rule as id 0, but the result
                    // goes to covered.
                    if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        SwipeDetector swipeDetector = (SwipeDetector) this.self;
                        float proximityMaxRange = swipeDetector.proximityMaxRange;
                        if (proximityMaxRange > 0.0f && proximityMaxRange < 5.0f) {
                            typeCoerced = proximityMaxRange;
                        } else {
                            typeCoerced = 5.0f;
                        }
                        if (!(sensorEvent.values[0] < typeCoerced)) {
                            near = false;
                        }
                        swipeDetector.covered = near;
                        return;
                    }
                    // Accelerometer samples with fewer than three values are dropped.
                    if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        float[] values = sensorEvent.values;
                        if (values.length >= 3) {
                            float ax = values[0];
                            float ay = values[1];
                            float az = values[2];
                            SwipeDetector swipeDetector = (SwipeDetector) this.self;
                            // The first full sample seeds both the filtered and the reference
                            // vector, so no gesture can fire on it.
                            if (!swipeDetector.accelerometerSeeded) {
                                swipeDetector.sensorX = ax;
                                swipeDetector.sensorY = ay;
                                swipeDetector.sensorZ = az;
                                swipeDetector.sensorBaseX = ax;
                                swipeDetector.sensorBaseY = ay;
                                swipeDetector.sensorBaseZ = az;
                                swipeDetector.accelerometerSeeded = true;
                                return;
                            }
                            // Low-pass filter the acceleration vector
                            swipeDetector.sensorX = (ax * 0.12f) + (swipeDetector.sensorX * 0.88f);
                            // Each axis keeps 88% of its old value and takes 12% of the new one:
                            // old 0 and new 10 give 1.2.
                            swipeDetector.sensorY = (ay * 0.12f) + (swipeDetector.sensorY * 0.88f);
                            swipeDetector.sensorZ = (az * 0.12f) + (swipeDetector.sensorZ * 0.88f);
                            float magnitude = (float) Math.sqrt((swipeDetector.sensorZ * swipeDetector.sensorZ) + ((swipeDetector.sensorY * swipeDetector.sensorY) + (swipeDetector.sensorX * swipeDetector.sensorX)));
                            float referenceMagnitude = (float) Math.sqrt((swipeDetector.sensorBaseZ * swipeDetector.sensorBaseZ) + ((swipeDetector.sensorBaseY * swipeDetector.sensorBaseY) + (swipeDetector.sensorBaseX * swipeDetector.sensorBaseX)));
                            // Both vectors must be longer than 4, well below gravity's roughly 9.8
                            // m/s², which keeps the cosine's divisor away from zero.
                            if (magnitude > 4.0f && referenceMagnitude > 4.0f) {
                                float dotZ = swipeDetector.sensorZ * swipeDetector.sensorBaseZ;
                                // Cosine of the angle between the filtered and the reference vector
                                if ((dotZ + ((swipeDetector.sensorY * swipeDetector.sensorBaseY) + (swipeDetector.sensorX * swipeDetector.sensorBaseX))) / (magnitude * referenceMagnitude) < 0.978f) {
                                    // A cosine under 0.978 means a turn of about 12 degrees. The
                                    // deadline is now plus RuntimeSupport.coerceInInt(1400, 100,
                                    // 4000) milliseconds, and it only moves later, never earlier.
                                    long currentTimeMillis = System.currentTimeMillis() + RuntimeSupport.coerceInInt(1400, 100, 4000);
                                    if (currentTimeMillis > swipeDetector.minFrameTime) {
                                        swipeDetector.minFrameTime = currentTimeMillis;
                                    }
                                    // Snapping the reference to the current pose means the next
                                    // trigger needs another full turn from here.
                                    swipeDetector.sensorBaseX = swipeDetector.sensorX;
                                    swipeDetector.sensorBaseY = swipeDetector.sensorY;
                                    swipeDetector.sensorBaseZ = swipeDetector.sensorZ;
                                    return;
                                }
                                // Let the reference vector slowly follow the filtered one
                                // Moves 1.5% of the gap per sample; about 46 samples close half of
                                // it, so slow drift never crosses the threshold.
                                float keptA = swipeDetector.sensorBaseX * 0.985f;
                                swipeDetector.sensorBaseX = keptA + (swipeDetector.sensorX * 0.015f);
                                float keptC = swipeDetector.sensorBaseY * 0.985f;
                                swipeDetector.sensorBaseY = keptC + (0.015f * swipeDetector.sensorY);
                                float keptB = swipeDetector.sensorBaseZ * 0.985f;
                                swipeDetector.sensorBaseZ = keptB + (0.015f * swipeDetector.sensorZ);
                                return;
                            }
                            // When either vector is too weak, neither the reference nor
                            // minFrameTime changes.
                            return;
                        }
                        return;
                    }
                    // Sensor types other than proximity and accelerometer are ignored.
                    return;
                }
                return;
        }
    }
}
