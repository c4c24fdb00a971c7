package app.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.ixtator.ftms.MainActivity;

/**
 * Single listener shared by two owners, chosen by id: id 0 expects self to be MainActivity, any
 * other id expects a SwipeDetector. A mismatched self throws ClassCastException on the first
 * event.
 */
public final class SensorListener implements SensorEventListener {
    public final int id;
    public final Object self;

    public SensorListener(int id, Object self) {
        this.id = id;
        this.self = self;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {
        float typeCoerced;
        float coerceAtMost;
        boolean near = true;
        switch (this.id) {
            case 0:
                if (sensorEvent != null && sensorEvent.values.length != 0) {
                    float distance = sensorEvent.values[0];
                    MainActivity mainActivity = (MainActivity) this.self;
                    float maxRange = mainActivity.proximityMaxRange;
                    // The threshold is the sensor's max range only when it lies strictly between 0
                    // and 5, else 5. Max range 1.0 gives near for readings below 1.0; max range 0
                    // or 8 gives threshold 5.
                    if (maxRange > 0.0f && maxRange < 5.0f) {
                        coerceAtMost = maxRange;
                    } else {
                        coerceAtMost = 5.0f;
                    }
                    // A reading equal to the threshold counts as not near, and so does NaN, since
                    // the comparison is false.
                    if (!(distance < coerceAtMost)) {
                        near = false;
                    }
                    mainActivity.nearDetected = near;
                    return;
                }
                return;
            default:
                if (sensorEvent != null && sensorEvent.values.length != 0) {
                    // Type 8 is Sensor.TYPE_PROXIMITY. It uses the same threshold rule as id 0,
                    // but the result goes to covered.
                    if (sensorEvent.sensor.getType() == 8) {
                        SwipeDetector swipeDetector = (SwipeDetector) this.self;
                        float proximityMaxRange = swipeDetector.proximityMaxRange;
                        if (proximityMaxRange > 0.0f && proximityMaxRange < 5.0f) {
                            typeCoerced = proximityMaxRange;
                        } else {
                            typeCoerced = 5.0f;
                        }
                        SwipeDetector swipeDetector2 = (SwipeDetector) this.self;
                        if (!(sensorEvent.values[0] < typeCoerced)) {
                            near = false;
                        }
                        swipeDetector2.covered = near;
                        return;
                    }
                    // Type 1 is Sensor.TYPE_ACCELEROMETER. Samples with fewer than three values
                    // are dropped.
                    if (sensorEvent.sensor.getType() == 1) {
                        float[] values = sensorEvent.values;
                        if (values.length >= 3) {
                            float ax = values[0];
                            float ay = values[1];
                            float az = values[2];
                            SwipeDetector swipeDetector3 = (SwipeDetector) this.self;
                            // The first sample seeds both the filtered and the reference vector,
                            // so neither starts from zero and no tilt fires on startup.
                            if (!swipeDetector3.accelerometerSeeded) {
                                swipeDetector3.sensorX = ax;
                                swipeDetector3.sensorY = ay;
                                swipeDetector3.sensorZ = az;
                                swipeDetector3.sensorBaseX = ax;
                                swipeDetector3.sensorBaseY = ay;
                                swipeDetector3.sensorBaseZ = az;
                                swipeDetector3.accelerometerSeeded = true;
                                return;
                            }
                            // Low-pass filter the acceleration vector
                            swipeDetector3.sensorX = (ax * 0.12f) + (swipeDetector3.sensorX * 0.88f);
                            // Each axis keeps 88% of its old value: rawX 0 and ax 10 give 1.2.
                            swipeDetector3.sensorY = (ay * 0.12f) + (swipeDetector3.sensorY * 0.88f);
                            swipeDetector3.sensorZ = (az * 0.12f) + (swipeDetector3.sensorZ * 0.88f);
                            SwipeDetector swipeDetector4 = (SwipeDetector) this.self;
                            float magnitude = (float) Math.sqrt((swipeDetector4.sensorZ * swipeDetector4.sensorZ) + ((swipeDetector4.sensorY * swipeDetector4.sensorY) + (swipeDetector4.sensorX * swipeDetector4.sensorX)));
                            SwipeDetector swipeDetector5 = (SwipeDetector) this.self;
                            float referenceMagnitude = (float) Math.sqrt((swipeDetector5.sensorBaseZ * swipeDetector5.sensorBaseZ) + ((swipeDetector5.sensorBaseY * swipeDetector5.sensorBaseY) + (swipeDetector5.sensorBaseX * swipeDetector5.sensorBaseX)));
                            // Both vectors must exceed 4 in length. This keeps the cosine's
                            // divisor away from zero; otherwise the reference is left unchanged.
                            if (magnitude > 4.0f && referenceMagnitude > 4.0f) {
                                SwipeDetector swipeDetector6 = (SwipeDetector) this.self;
                                float dotZ = swipeDetector6.sensorZ * swipeDetector6.sensorBaseZ;
                                SwipeDetector swipeDetector7 = (SwipeDetector) this.self;
                                // Cosine of the angle between the filtered and the reference vector
                                if ((dotZ + ((swipeDetector7.sensorY * swipeDetector7.sensorBaseY) + (swipeDetector7.sensorX * swipeDetector7.sensorBaseX))) / (magnitude * referenceMagnitude) < 0.978f) {
                                    long currentTimeMillis = System.currentTimeMillis() + RuntimeSupport.coerceInInt(1400, 100, 4000);
                                    SwipeDetector swipeDetector8 = (SwipeDetector) this.self;
                                    // minFrameTime only moves forward; an earlier deadline never
                                    // replaces a later one.
                                    if (currentTimeMillis > swipeDetector8.minFrameTime) {
                                        swipeDetector8.minFrameTime = currentTimeMillis;
                                    }
                                    SwipeDetector swipeDetector9 = (SwipeDetector) this.self;
                                    // The reference snaps to the current orientation so the same
                                    // tilt does not fire again on the next sample.
                                    swipeDetector9.sensorBaseX = swipeDetector9.sensorX;
                                    swipeDetector9.sensorBaseY = swipeDetector9.sensorY;
                                    swipeDetector9.sensorBaseZ = swipeDetector9.sensorZ;
                                    return;
                                }
                                // Let the reference vector slowly follow the filtered one
                                SwipeDetector swipeDetector10 = (SwipeDetector) this.self;
                                // Moves 1.5% of the gap per sample; about 46 samples close half of
                                // it, so slow drift never crosses the threshold.
                                float keptA = swipeDetector10.sensorBaseX * 0.985f;
                                SwipeDetector swipeDetector11 = (SwipeDetector) this.self;
                                swipeDetector10.sensorBaseX = keptA + (swipeDetector11.sensorX * 0.015f);
                                SwipeDetector swipeDetector12 = (SwipeDetector) this.self;
                                float keptC = swipeDetector12.sensorBaseY * 0.985f;
                                SwipeDetector swipeDetector13 = (SwipeDetector) this.self;
                                swipeDetector12.sensorBaseY = keptC + (0.015f * swipeDetector13.sensorY);
                                SwipeDetector swipeDetector14 = (SwipeDetector) this.self;
                                float keptB = swipeDetector14.sensorBaseZ * 0.985f;
                                SwipeDetector swipeDetector15 = (SwipeDetector) this.self;
                                swipeDetector14.sensorBaseZ = keptB + (0.015f * swipeDetector15.sensorZ);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
