/*
 * Exercises two sensor bridges the page uses. The proximity bridge registers a listener and
 * reports near or far. The hand-wave bridge opens the front camera, feeds its frames to a
 * SwipeDetector and posts each detected swipe to the page as a script call. Tests add sensors and
 * cameras through the system-service shadows, then either drive the detector directly with
 * synthetic frames and timestamps or go through the bridge and wait for the readiness and wave
 * calls. Timing rules run through it all: swipes have a cooldown, a covered lens must last before
 * it counts, and tilting or a brief pause pushes the earliest accepted frame time forward.
 */
package com.ixtator.ftms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import app.core.SwipeDetector;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

public class SensorsTest extends AppTestBase {
  SensorManager sensors;
  Sensor proximity;
  Sensor accelerometer;

  /**
   * Registers a proximity sensor with the given maximum range, since the near threshold depends on
   * it, and an accelerometer, which the hand-wave engine listens to.
   */
  void addSensors(float proximityRange) {
    sensors = activity.getSystemService(SensorManager.class);
    proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    shadowOf(proximity).setMaximumRange(proximityRange);
    accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(proximity);
    shadowOf(sensors).addSensor(accelerometer);
  }

  /**
   * Delivers one reading to every listener registered for this sensor.
   */
  void send(Sensor sensor, float... values) {
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
  }

  /**
   * The back camera gets orientation 90 and the front one 0, so a later sensorOrientation of 0
   * shows that the front camera was chosen.
   */
  void addCameras() {
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
    shadowOf(front).set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
    CameraManager cameras = activity.getSystemService(CameraManager.class);
    shadowOf(cameras).addCamera("0", back);
    shadowOf(cameras).addCamera("1", front);
  }

  MainActivity.AndroidProximityBridge proximityBridge() {
    // Bridges are fetched from the WebView's shadow by the name the page uses for them.
    return (MainActivity.AndroidProximityBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidProximity");
  }

  MainActivity.AndroidHandWaveBridge hand() {
    return (MainActivity.AndroidHandWaveBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidHandWave");
  }

  /** A hand crossing the front camera's view, one frame every 33 ms from time t. */
  static long handCrossing(SwipeDetector engine, long t, int direction) {
    // Ten frames without a hand (a band of width 0 off to the left) let the detector settle on the
    // background first.
    for (int i = 0; i < 10; i++, t += 33) engine.processFrame(LumaImage.scene(-100, 0), t);
    int x = direction > 0 ? -40 : 200;
    // The 40-pixel hand then moves 10 pixels per frame for 30 frames: direction 1 runs from x =
    // -40 to 250, past the 160-pixel width, and direction -1 runs from 200 to -90; forty frames
    // advance t by 1320 ms, which the caller gets back.
    for (int i = 0; i < 30; i++, t += 33, x += direction * 10) engine.processFrame(LumaImage.scene(x, 40), t);
    return t;
  }

  @Test public void proximityTellsWhenSomethingIsNear() {
    addSensors(1f);
    MainActivity.AndroidProximityBridge bridge = proximityBridge();
    assertTrue(bridge.hasSensor());
    assertTrue(bridge.start());
    assertTrue(shadowOf(sensors).hasListener(activity.proximityListener, proximity));
    // With a range of 1 the range itself is the threshold: 0.5 is near, and a reading equal to the
    // range is not.
    send(proximity, 0.5f);
    assertTrue(bridge.isNear());
    send(proximity, 1f);  // at the range: not near
    assertFalse(bridge.isNear());
    // Stopping removes the listener and resets the state, so isNear is false again.
    bridge.stop();
    assertFalse(shadowOf(sensors).hasListener(activity.proximityListener));
    assertFalse(bridge.isNear());
  }

  @Test public void aWideProximityRangeUsesFiveAsTheThreshold() {
    addSensors(8f);
    MainActivity.AndroidProximityBridge bridge = proximityBridge();
    bridge.start();
    // With a range of 8 the threshold is 5, not the range: 4.9 is near and 5 is not.
    send(proximity, 4.9f);
    assertTrue(bridge.isNear());
    send(proximity, 5f);
    assertFalse(bridge.isNear());
  }

  @Test public void handWaveOpensTheFrontCameraAndSendsSwipesToThePage() throws Exception {
    addSensors(5f);
    addCameras();
    grant(Manifest.permission.CAMERA);
    // Quality "high", set before start, ends up on the engine, as checked below.
    hand().setConfig("high", true);
    hand().start();
    // The camera opens on another thread, so the test waits for the readiness call instead of
    // idling once.
    await(() -> lastCall("__onNativeHandReady") != null);
    assertEquals("__onNativeHandReady(true, '');", lastCall("__onNativeHandReady"));
    SwipeDetector engine = activity.handWaveEngine;
    assertEquals(0, engine.sensorOrientation);  // the front camera's
    assertEquals("high", engine.quality);
    assertNotNull(engine.captureSession);
    // While running, the engine also listens to the accelerometer.
    assertTrue(shadowOf(sensors).hasListener(engine.sensorListener, accelerometer));

    hand().start();  // already running: only readiness again
    idle(0);
    assertEquals(2, calls("__onNativeHandReady").size());

    // A crossing toward larger x in the front camera's frame is sent as 'left'.
    handCrossing(engine, System.currentTimeMillis(), 1);
    idle(0);
    assertEquals("__onNativeHandWave('left');", lastCall("__onNativeHandWave"));

    // Stopping clears active, drops the camera and its thread and removes the accelerometer
    // listener.
    hand().stop();
    idle(0);
    assertFalse(engine.active.get());
    assertNull(engine.cameraDevice);
    assertNull(engine.cameraThread);
    assertFalse(shadowOf(sensors).hasListener(engine.sensorListener));
  }

  @Test public void theCameraIsAskedForAndItsErrorsReported() throws Exception {
    answerPermissions(false);  // the launch dialog
    hand().start();
    idle(0);
    // Without CAMERA, start asks for it; refusing ends with a readiness call carrying
    // 'permission'.
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    answerPermissions(false);
    idle(0);
    assertEquals("__onNativeHandReady(false, 'permission');", lastCall("__onNativeHandReady"));

    hand().start();
    idle(0);
    // With the permission but no camera registered yet, the failure is 'no-camera' and the engine
    // stays inactive.
    answerPermissions(true);
    await(() -> calls("__onNativeHandReady").size() == 2);
    assertEquals("__onNativeHandReady(false, 'no-camera');", lastCall("__onNativeHandReady"));  // a device without one
    assertFalse(activity.handWaveEngine.active.get());

    addCameras();
    hand().start();
    await(() -> calls("__onNativeHandReady").size() == 3);
    // A camera that disconnects after opening makes a fourth readiness call, 'disconnected', and
    // stops the engine.
    shadowOf(activity.getSystemService(CameraManager.class)).triggerDisconnect();
    await(() -> calls("__onNativeHandReady").size() == 4);
    assertEquals("__onNativeHandReady(false, 'disconnected');", lastCall("__onNativeHandReady"));
    assertFalse(activity.handWaveEngine.active.get());
  }

  @Test public void swipeRules() {
    // The engine is driven directly, without the bridge or a camera, so the front camera's
    // orientation of 0 is set by hand.
    SwipeDetector engine = new SwipeDetector(activity);
    engine.sensorOrientation = 0;
    List<String> words = new ArrayList<>();
    // Each detected word goes to this listener; the page is not involved.
    engine.listener = word -> words.add((String) word);
    // A crossing toward smaller x gives 'right', the mirror of the bridge test's 'left'.
    long t = handCrossing(engine, 100000, -1);
    assertEquals(List.of("right"), words);
    // A second crossing within the cooldown gives no word.
    engine.reset();
    // The second crossing starts 800 ms before the first one ended, so its frames fall within the
    // cooldown and add no word.
    handCrossing(engine, t - 800, 1);
    assertEquals(List.of("right"), words);

    // A lens covered past 750 ms pauses, once.
    t += 2000;
    // Two seconds on, ten clear frames then 60 covered ones give about 1980 ms of dark, well past
    // 750 ms, and 'pause' is sent once, not once per frame.
    for (int i = 0; i < 10; i++, t += 33) engine.processFrame(LumaImage.scene(-100, 0), t);
    for (int i = 0; i < 60; i++, t += 33) engine.processFrame(LumaImage.covered(), t);
    assertEquals(List.of("right", "pause"), words);
  }

  @Test public void tiltAndPauseBrieflyHoldDetectionOff() throws Exception {
    addSensors(5f);
    addCameras();
    grant(Manifest.permission.CAMERA);
    hand().start();
    await(() -> lastCall("__onNativeHandReady") != null);
    SwipeDetector engine = activity.handWaveEngine;
    // One reading with gravity on y, then ten with it on x: the phone has been turned, which
    // pushes minFrameTime more than a second ahead.
    send(accelerometer, 0f, 9.8f, 0f);
    for (int i = 0; i < 10; i++) send(accelerometer, 9.8f, 0f, 0f);  // the phone is turned
    long now = System.currentTimeMillis();
    assertTrue(engine.minFrameTime > now + 1000);
    // Every frame of this crossing is older than minFrameTime, so nothing is sent.
    handCrossing(engine, now, 1);
    idle(0);
    assertTrue(calls("__onNativeHandWave").isEmpty());

    // Clearing minFrameTime keeps the tilt hold above from affecting the pause check.
    engine.minFrameTime = 0;
    hand().pauseBriefly(9000);  // held at most 4 s
    // 9000 ms is cut to 4000, so minFrameTime lands between now + 3500 and the current time +
    // 4000.
    assertTrue(engine.minFrameTime > now + 3500 && engine.minFrameTime <= System.currentTimeMillis() + 4000);
    // A crossing that starts 2000 ms before the hold ends lasts 1320 ms, so it finishes before
    // minFrameTime and gives nothing.
    handCrossing(engine, engine.minFrameTime - 2000, 1);
    idle(0);
    assertTrue(calls("__onNativeHandWave").isEmpty());
    // Starting 2000 ms after the hold, the same crossing is seen and sent as 'left'.
    handCrossing(engine, engine.minFrameTime + 2000, 1);
    idle(0);
    assertEquals("__onNativeHandWave('left');", lastCall("__onNativeHandWave"));
  }
}
