/*
 * Hosts a full-screen WebView that loads the bundled web app from the asset loader's virtual https
 * origin, and registers JavaScript bridges through which the page drives treadmill and heart-rate
 * Bluetooth links, offline Vosk speech recognition, text-to-speech, the proximity sensor, camera
 * hand-wave detection and license and trial state. Bridge methods are called on a WebView
 * background thread, so most of them post their work to mainHandler, and results go back to the
 * page through evaluateJs, which also posts to the main thread. Control-point writes are queued in
 * pendingWrites and gated by gattBusy, with each flush posted as a main-thread task. Permissions
 * are asked for in onCreate and again on demand for the microphone and camera, and
 * onRequestPermissionsResult resumes a deferred camera start and a WebView permission request.
 */
package com.ixtator.ftms;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.core.AppWebChromeClient;
import app.core.AppWebView;
import app.core.AssetWebViewClient;
import app.core.BleGattCallback;
import app.core.BooleanHolder;
import app.core.ActivityActionTask;
import app.core.BridgeTask;
import app.core.FileSaveBridge;
import app.core.JsEventCallback;
import app.core.JsStringCallback;
import app.core.MainThreadTask;
import app.core.PermissionGrantTask;
import app.core.RecognizerTask;
import app.core.SensorListener;
import app.core.SpeechStartCallback;
import app.core.SwipeDetector;
import app.core.TtsInitListener;
import app.core.VoskModelManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;

/**
 * MainActivity: hosts the app's WebView and exposes the native bridges AndroidBle, AndroidFileExport,
 * AndroidSpeech, AndroidTts, AndroidVoiceprint, AndroidProximity, AndroidVosk and AndroidHandWave.
 */
public final class MainActivity extends Activity {

  /**
   * Standard Fitness Machine Service UUIDs, each a 16-bit id placed in the Bluetooth base UUID;
   * the page's control-point payloads are written to CONTROL_POINT_UUID.
   */
  public static final UUID FTMS_SERVICE_UUID = UUID.fromString("00001826-0000-1000-8000-00805f9b34fb");
  public static final UUID TREADMILL_DATA_UUID = UUID.fromString("00002acd-0000-1000-8000-00805f9b34fb");
  public static final UUID CONTROL_POINT_UUID = UUID.fromString("00002ad9-0000-1000-8000-00805f9b34fb");
  public static final UUID FTMS_DATA_UUID_D = UUID.fromString("00002ad4-0000-1000-8000-00805f9b34fb");
  public static final UUID FTMS_DATA_UUID_E = UUID.fromString("00002ad5-0000-1000-8000-00805f9b34fb");

  /**
   * Standard Heart Rate service and measurement UUIDs; the 0x2902 descriptor below is the client
   * characteristic configuration descriptor, through which a peer's notifications are switched on.
   */
  public static final UUID HEART_RATE_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
  public static final UUID HEART_RATE_MEASUREMENT_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
  public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /**
   * Request codes; only REQ_FILE_PICKER is checked on return, because onRequestPermissionsResult
   * treats every permission result the same way.
   */
  private static final int REQ_PERMISSIONS = 101;
  public static final int REQ_FILE_PICKER = 2027;
  private static final int REQ_RECORD_AUDIO = 102;
  private static final int REQ_CAMERA = 104;

  /**
   * Bound to the main looper so that work posted from bridge threads and sensor callbacks runs on
   * the UI thread, where WebView and GATT calls are made.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  public AppWebView webView;
  /**
   * Consumed once in onActivityResult and cleared before the result is delivered.
   */
  public ValueCallback<Uri[]> filePathCallback;
  /**
   * Held until the next permission result, then granted through PermissionGrantTask and cleared.
   */
  public PermissionRequest pendingPermissionRequest;

  public BluetoothGatt bluetoothGatt;
  public BluetoothGattCharacteristic controlCharacteristic;
  public boolean scanning = false;
  /**
   * True while a GATT operation is in flight; enqueueGattOperation flushes at once only when this
   * is false and the queue is empty, and connectGatt resets it.
   */
  public boolean gattBusy = false;
  public AlertDialog bleDialog;

  public BluetoothGatt heartRateGatt;
  public boolean heartRateScanning = false;
  public AlertDialog heartRateDialog;

  public VoskModelManager voskVoiceEngine;  // الذاكرة والمحرك الرسمي الأساسي لصوت الأوامر
  public TextToSpeech tts;
  public boolean speechListening = false;

  public SensorManager sensorManager;
  public Sensor proximitySensor;
  /**
   * Volatile because the sensor listener writes these flags while bridge threads read them in
   * isNear.
   */
  public volatile boolean nearDetected = false;
  public volatile boolean proximityListening = false;
  /**
   * Falls back to 5 when the sensor reports a range of zero or less.
   */
  public float proximityMaxRange = 5f;

  public final SensorListener proximityListener = new SensorListener(0, this);

  /**
   * FIFO of pending GATT operations; connectGatt clears it so operations queued for an old link
   * never run on a new one.
   */
  public final LinkedList<Runnable> pendingWrites = new LinkedList<Runnable>();
  public SwipeDetector handWaveEngine;
  /**
   * Set when startHandWave has to ask for CAMERA, so the permission result can restart it;
   * AndroidHandWaveBridge.stop clears it so a late grant does not start the camera.
   */
  public boolean cameraPermissionPending = false;
  public String heartRateDeviceName = "";

  /**
   * Engines are created before the WebView and its bridges, so bridge calls made by the page never
   * see a null voskVoiceEngine or handWaveEngine; tts may stay null if construction throws, which
   * speakText absorbs.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    voskVoiceEngine = new VoskModelManager(getApplicationContext());
    handWaveEngine = new SwipeDetector(getApplicationContext());

    try {
      tts = new TextToSpeech(this, new TtsInitListener(this));
    } catch (Exception ignored) {}

    webView = new AppWebView(this);
    setContentView(webView);

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setTextZoom(100);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    final String ua0 = settings.getUserAgentString();
    // Strips the "; wv" WebView marker from the user agent, so pages see the same string as the
    // system browser.
    settings.setUserAgentString(ua0.replaceAll("; wv", ""));

    try {
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptCookie(true);
      cookieManager.setAcceptThirdPartyCookies(webView, true);
    } catch (Exception ignored) {}

    // WebViewAssetLoader serves the APK assets folder under /assets/ on
    // appassets.androidplatform.net, the domain loaded below, so the page runs from an https
    // origin instead of a file URL.
    final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
      .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
      .build();

    // Bridges are added before loadUrl so their objects exist when the first page scripts run.
    webView.addJavascriptInterface(new AndroidBleBridge(), "AndroidBle");
    webView.addJavascriptInterface(new FileSaveBridge(this), "AndroidFileExport");
    webView.addJavascriptInterface(new AndroidSpeechBridge(), "AndroidSpeech");
    webView.addJavascriptInterface(new AndroidTtsBridge(), "AndroidTts");
    webView.addJavascriptInterface(new AndroidVoiceprintBridge(), "AndroidVoiceprint");
    webView.addJavascriptInterface(new AndroidProximityBridge(), "AndroidProximity");
    webView.addJavascriptInterface(new AndroidVoskBridge(), "AndroidVosk");
    webView.addJavascriptInterface(new AndroidHandWaveBridge(), "AndroidHandWave");

    webView.setWebViewClient(new AssetWebViewClient(this, assetLoader));
    webView.setWebChromeClient(new AppWebChromeClient(this));

    // The permission dialog is asynchronous, so on API 34+ the keep-alive start that follows may
    // return early; onRequestPermissionsResult calls it again once a result arrives.
    requestAppPermissions();
    startKeepAliveService();
    webView.loadUrl("https://appassets.androidplatform.net/assets/index.html");
  }

  /**
   * Requests every runtime permission the app needs that is not granted yet, in one call.
   * Bluetooth permissions depend on the SDK level (BLUETOOTH_SCAN/CONNECT from API 31,
   * location before), and POST_NOTIFICATIONS is only asked for from API 33.
   */
  public void requestAppPermissions() {
    java.util.List<String> needed = new java.util.ArrayList<String>(java.util.Arrays.asList(
      Manifest.permission.RECORD_AUDIO,
      Manifest.permission.CAMERA
    ));
    if (Build.VERSION.SDK_INT >= 31) {
      needed.add(Manifest.permission.BLUETOOTH_SCAN);
      needed.add(Manifest.permission.BLUETOOTH_CONNECT);
    } else {
      needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    if (Build.VERSION.SDK_INT >= 33) needed.add(Manifest.permission.POST_NOTIFICATIONS);

    // Only permissions not yet granted are requested; when none are missing no dialog appears and
    // no permission result arrives.
    java.util.List<String> missing = new java.util.ArrayList<String>();
    for (String p : needed) {
      if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
    }
    if (!missing.isEmpty()) {
      requestPermissions(missing.toArray(new String[0]), REQ_PERMISSIONS);
    }
  }

  /**
   * On API 34+ the foreground service is started only if at least one of BLUETOOTH_CONNECT,
   * RECORD_AUDIO or CAMERA is granted; failures from startForegroundService are swallowed.
   */
  public void startKeepAliveService() {
    try {
      if (Build.VERSION.SDK_INT >= 34 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
      Intent intent = new Intent(this, IxtaTorKeepAliveService.class);
      startForegroundService(intent);
    } catch (Exception ignored) {}
  }

  /**
   * The request code is not checked: every result retries the keep-alive service, resolves a
   * pending hand-wave start by checking the camera grant directly, and then grants any held
   * WebView permission request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    startKeepAliveService();
    if (cameraPermissionPending) {
      cameraPermissionPending = false;
      if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        mainHandler.post(this::startHandWave);
      } else {
        // Tells the page that hand tracking is not ready, with reason 'permission', when the
        // camera is still denied.
        evaluateJs("window.__onNativeHandReady && window.__onNativeHandReady(false, 'permission');");
      }
    }
    if (pendingPermissionRequest != null) {
      // The field is cleared before posting, so a second permission result cannot grant the same
      // request twice.
      final PermissionRequest req = pendingPermissionRequest;
      pendingPermissionRequest = null;
      runOnUiThread(new PermissionGrantTask(this, req));
    }
  }

  /**
   * Matches what requestAppPermissions asks for: both BLUETOOTH_SCAN and BLUETOOTH_CONNECT on API
   * 31+, fine location before.
   */
  public boolean hasScanPermission() {
    if (Build.VERSION.SDK_INT >= 31) {
      return checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
          && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  public static void postToMain(MainActivity activity, Runnable runnable) { activity.mainHandler.post(new BridgeTask(activity, runnable, 0)); }
  /**
   * Only posts the script, so it can be called from any thread; MainThreadTask mode 0 runs it on
   * the main thread.
   */
  public void evaluateJs(final String js) { mainHandler.post(new MainThreadTask(this, js, 0)); }

  /**
   * Disconnects and closes the strap's link, then clears the field and name even if either call
   * throws, and reports a disconnected status with an empty name to the page.
   */
  public static void disconnectHeartRate(MainActivity activity) {
    try {
      if (activity.heartRateGatt != null) activity.heartRateGatt.disconnect();
      if (activity.heartRateGatt != null) activity.heartRateGatt.close();
    } catch (Exception ignored) {}
    activity.heartRateGatt = null;
    activity.heartRateDeviceName = "";
    activity.evaluateJs("window.onAndroidHrStatus && window.onAndroidHrStatus(false, '');");
  }

  // Starts offline recognition while speech is on, asking for the microphone first when needed.
  public static void startSpeechIfListening(MainActivity activity) {
    if (!activity.speechListening) return;
    // Without the microphone grant it asks for it and reports 'not-allowed' to the page right
    // away; the grant itself does not start recognition here.
    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
      activity.evaluateJs("window.__onNativeSpeechError && window.__onNativeSpeechError('not-allowed');");
    } else {
      activity.startVosk();
    }
  }

  /**
   * Delivers one picked URI, or null when the picker is cancelled or returns no data; the chooser
   * callback must receive a value, even null, before WebView opens another file chooser.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != REQ_FILE_PICKER) return;
    ValueCallback<Uri[]> callback = filePathCallback;
    filePathCallback = null;
    if (callback == null) return;
    Uri[] result = null;
    if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) result = new Uri[]{data.getData()};
    callback.onReceiveValue(result);
  }

  @Override public void onBackPressed() {
    if (webView.canGoBack()) webView.goBack();
    else super.onBackPressed();
  }

  /**
   * Asks the page to pause YouTube playback; resumeTimers keeps WebView's JavaScript timers
   * running while the activity is in the background.
   */
  @Override public void onPause() {
    super.onPause();
    try { webView.evaluateJavascript("if(window.srPauseYouTubeForBackground) window.srPauseYouTubeForBackground();", null); } catch (Exception ignored) {}
    webView.resumeTimers();
  }

  @Override public void onStop() {
    super.onStop();
    try { webView.evaluateJavascript("if(window.srPauseYouTubeForBackground) window.srPauseYouTubeForBackground();", null); } catch (Exception ignored) {}
  }

  @Override public void onResume() {
    super.onResume();
    // Lets the page silently refresh its trial state each time the activity returns to the
    // foreground.
    try { if (webView != null) webView.evaluateJavascript("window.srRefreshTrialSilent && window.srRefreshTrialSilent()", null); } catch (Exception ignored) {}
    webView.onResume();
    webView.resumeTimers();
  }

  /**
   * Teardown order: recognition is stopped first, then the Vosk model, hand-wave engine, proximity
   * listener, treadmill link, strap link, TTS and keep-alive service are released, each failure
   * swallowed so later steps still run.
   */
  @Override public void onDestroy() {
    stopVosk();
    try {
      // Release the voice engine, the hand-wave engine, the proximity listener and the treadmill's
      // GATT connection; the strap's link and the speech engine follow, each in its own try.
      try {
        voskVoiceEngine.stopRecording();
        // The model is closed and cleared under the engine's monitor, so code that synchronizes on
        // the same engine sees either the old model or null.
        synchronized (voskVoiceEngine) {
          try {
            Model model = voskVoiceEngine.model;
            if (model != null) model.close();
          } catch (Throwable ignored) {}
          voskVoiceEngine.model = null;
          voskVoiceEngine.modelLanguage = null;
        }
      } catch (Exception ignored) {}
      try { handWaveEngine.release(); } catch (Exception ignored) {}
      try {
        if (proximityListening) { if (sensorManager != null) sensorManager.unregisterListener(proximityListener); proximityListening = false; }
      } catch (Exception ignored) {}
      if (bluetoothGatt != null) bluetoothGatt.disconnect();
      if (bluetoothGatt != null) bluetoothGatt.close();
    } catch (Exception ignored) {}
    // Cleared outside the try so the field is reset even when disconnect or close throws.
    bluetoothGatt = null;
    try {
      if (heartRateGatt != null) heartRateGatt.disconnect();
      if (heartRateGatt != null) heartRateGatt.close();
    } catch (Exception ignored) {}
    heartRateGatt = null;
    try { if (tts != null) tts.shutdown(); } catch (Exception ignored) {}
    try { stopService(new Intent(this, IxtaTorKeepAliveService.class)); } catch (Exception ignored) {}
    super.onDestroy();
  }

  /**
   * JavaScript interface exposed as AndroidBle: Bluetooth actions are posted to the main thread as
   * ActivityActionTask codes, and the same object also answers version, device-id, license and
   * trial queries.
   */
  public final class AndroidBleBridge {
    @JavascriptInterface public void startScanAndConnect() { mainHandler.post(new ActivityActionTask(MainActivity.this, 3)); }
    @JavascriptInterface public void startHrScanAndConnect() { mainHandler.post(new ActivityActionTask(MainActivity.this, 4)); }
    @JavascriptInterface public void disconnectHr() { mainHandler.post(() -> disconnectHeartRate(MainActivity.this)); }
    @JavascriptInterface public void disconnect() { mainHandler.post(new ActivityActionTask(MainActivity.this, 6)); }

    /**
     * Parses a JSON array of integers into bytes, keeping the low 8 bits of each, e.g. [263, -1]
     * gives 0x07 0xFF; an empty array gives opcode 0 and malformed JSON drops the call silently.
     */
    @JavascriptInterface public void writeControlPoint(String payloadJson) {
      try {
        JSONArray arr = new JSONArray(payloadJson);
        byte[] bytes = new byte[arr.length()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (arr.getInt(i) & 0xff);
        int opCode = bytes.length > 0 ? (bytes[0] & 0xff) : 0;
        // Extends the voice engine's suppression window: 6200 ms when the first byte is 0x07, 1800
        // ms for any other opcode.
        try { voskVoiceEngine.extendSuppression(opCode == 0x07 ? 6200 : 1800); } catch (Exception ignored) {}
        postToMain(MainActivity.this, new BridgeTask(MainActivity.this, bytes, 2));
      } catch (Exception ignored) {}
    }

    /**
     * Returns "11.2.31" when the package has no version name or the lookup fails.
     */
    @JavascriptInterface public String getAppVersionName() {
      try {
        PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        return pi.versionName == null ? "11.2.31" : pi.versionName;
      } catch (Exception ignored) {
        return "11.2.31";
      }
    }

    /**
     * Uses getLongVersionCode on API 28+, truncated to int, and falls back to 158 if the lookup
     * fails.
     */
    @JavascriptInterface public int getAppVersionCode() {
      try {
        PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) pi.getLongVersionCode();
        return pi.versionCode;
      } catch (Exception ignored) {
        return 158;
      }
    }

    // --- License / trial state -----------------------------------------------

    @JavascriptInterface public String getDeviceId() {
      // Hashes "DEV::" + ANDROID_ID + a fixed suffix with SHA-256 and keeps the first 8 hex
      // digits, e.g. a hash starting 3A 7F 01 C2 gives "SR-3A7F-01C2"; an unreadable or null
      // ANDROID_ID becomes "UNKNOWN_DEV".
      try {
        String androidId = "UNKNOWN_DEV";
        try { androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); if (androidId == null) androidId = "UNKNOWN_DEV"; } catch (Exception ignored) {}
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] hash = sha.digest(("DEV::" + androidId + "::LICENSE_SECRET_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
        String hex = bytesToHexUpper(hash);
        return "SR-" + hex.substring(0, 4) + "-" + hex.substring(4, 8);
      } catch (Throwable error) {
        throw rethrow(error);
      }
    }

    /**
     * True only when a non-blank saved key matches, ignoring case, the key derived from the
     * current device id, so a key saved under another device id fails.
     */
    @JavascriptInterface public boolean isLicensed() throws IOException, NoSuchAlgorithmException {
      SharedPreferences prefs = getSharedPreferences("sr_license_v1", MODE_PRIVATE);
      String saved = prefs.getString("key", "");
      return saved != null && !saved.trim().isEmpty() && saved.equalsIgnoreCase(computeLicenseKey(getDeviceId()));
    }

    /**
     * The input is trimmed and uppercased before the exact comparison, and the computed key rather
     * than the raw input is stored; a null key throws back to the page.
     */
    @JavascriptInterface public boolean activateLicense(String key) throws IOException, NoSuchAlgorithmException {
      String clean = key.trim().toUpperCase(Locale.ROOT);
      String expected = computeLicenseKey(getDeviceId());
      if (clean.equals(expected)) {
        getSharedPreferences("sr_license_v1", MODE_PRIVATE).edit().putString("key", expected).apply();
        return true;
      }
      return false;
    }

    /**
     * A licensed device gets its status built and posted at once; otherwise the work is handed to
     * a new thread running BridgeTask, so the bridge call returns without waiting.
     */
    @JavascriptInterface public void refreshTrialStatus() throws IOException, NoSuchAlgorithmException {
      if (isLicensed()) {
        JSONObject st = buildTrialStatus("", false);
        final String js = st.toString();
        mainHandler.post(new MainThreadTask(MainActivity.this, js, 1));
        return;
      }
      new Thread(new BridgeTask(this, MainActivity.this)).start();
    }

    /**
     * Any failure, including exceptions rethrown by buildTrialStatus, yields a fixed need_internet
     * status with 72 trial hours.
     */
    @JavascriptInterface public String getTrialStatusJson() {
      try { return buildTrialStatus("", false).toString(); }
      catch (Exception ignored) { return "{\"activated\":false,\"state\":\"need_internet\",\"remainingMs\":0,\"trialHours\":72}"; }
    }

    @JavascriptInterface public void openExternalUrl(String url) {
      runOnUiThread(new MainThreadTask(MainActivity.this, url));
    }

    /**
     * Builds the status JSON: licensed devices are "activated"; otherwise the stored trial must
     * belong to this device id, carry start and expiry times and a signature matching its fields,
     * and pass a clock check, giving "need_internet", "clock_tamper", "active" or "expired".
     */
    public JSONObject buildTrialStatus(String err, boolean offline) {
      try {
        JSONObject out = new JSONObject();
        final String deviceId = getDeviceId();
        out.put("deviceId", deviceId);
        out.put("offlineError", offline);
        // The error text is added as serverError only when it is not blank, while the offline flag
        // is always copied.
        if (!err.trim().isEmpty()) out.put("serverError", err);
        if (isLicensed()) {
          out.put("activated", true);
          out.put("state", "activated");
          out.put("remainingMs", 0L);
          out.put("trialHours", 72);
          return out;
        }
        out.put("activated", false);
        SharedPreferences prefs = getSharedPreferences("sr_trial_v1", MODE_PRIVATE);
        String saved = prefs.getString("dev_id", "");
        long startedAt = prefs.getLong("started_at", 0L);
        long expiresAt = prefs.getLong("expires_at", 0L);
        long serverNow = prefs.getLong("server_now", 0L);
        long elapsedAt = prefs.getLong("elapsed_rt", 0L);
        long maxWall = prefs.getLong("max_wall", 0L);
        int trialHours = prefs.getInt("trial_hours", 72);
        String sig = prefs.getString("local_sig", "");
        if (saved == null || !saved.equals(deviceId) || startedAt <= 0L || expiresAt <= 0L || sig == null || sig.trim().isEmpty()) {
          out.put("state", "need_internet");
          out.put("remainingMs", 0L);
          out.put("trialHours", 72);
          return out;
        }
        // The HMAC covers the device id, start, expiry, server time, elapsed-realtime mark and
        // trial hours in this fixed order, so any edited field makes the signature mismatch.
        String expected = computeTrialSignature("LOC|" + deviceId + "|" + startedAt + "|" + expiresAt + "|" + serverNow + "|" + elapsedAt + "|" + trialHours);
        if (!sig.equalsIgnoreCase(expected)) {
          out.put("state", "need_internet");
          out.put("remainingMs", 0L);
          out.put("trialHours", trialHours);
          return out;
        }
        long nowWall = System.currentTimeMillis();
        long nowElapsed = SystemClock.elapsedRealtime();
        // Reports clock_tamper when the wall clock is more than 2 minutes behind the highest wall
        // time seen, e.g. max_wall 1,000,000 and now 870,000 fails, while now 890,000 passes.
        if (maxWall > 0L && nowWall < (maxWall - 120000L)) {
          out.put("state", "clock_tamper");
          out.put("remainingMs", 0L);
          out.put("trialHours", trialHours);
          return out;
        }
        // max_wall only moves forward, so later calls compare against the highest wall time ever
        // seen.
        if (nowWall > maxWall) prefs.edit().putLong("max_wall", nowWall).apply();
        // The effective time is the later of the wall clock and server time plus elapsed realtime
        // since it was stored; elapsed time counts only when elapsed_rt is set and has not gone
        // backwards, as it does after a reboot, e.g. serverNow 1,000,000, elapsedAt 50,000 and
        // nowElapsed 80,000 give 1,030,000.
        long eff = Math.max(nowWall, serverNow + (elapsedAt > 0L && nowElapsed >= elapsedAt ? nowElapsed - elapsedAt : 0L));
        // Clamped at zero, e.g. expiry 1,100,000 with effective time 1,030,000 leaves 70,000 ms
        // and state active.
        long remaining = Math.max(0L, expiresAt - eff);
        out.put("startedAt", startedAt);
        out.put("expiresAt", expiresAt);
        out.put("remainingMs", remaining);
        out.put("trialHours", trialHours);
        out.put("state", remaining > 0L ? "active" : "expired");
        return out;
      } catch (Throwable error) {
        throw rethrow(error);
      }
    }

    /**
     * The device id is trimmed and uppercased first, so "sr-3a7f-01c2" and "SR-3A7F-01C2" give the
     * same "PRO-XXXX-XXXX" key, built from the first 8 uppercase hex digits.
     */
    public static String computeLicenseKey(String deviceId) throws IOException, NoSuchAlgorithmException {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      byte[] input = (deviceId.trim().toUpperCase(Locale.ROOT) + "::LICENSE_SECRET_PLACEHOLDER").getBytes(StandardCharsets.UTF_8);
      byte[] hash = sha.digest(input);
      String hex = bytesToHexUpper(hash);
      return "PRO-" + hex.substring(0, 4) + "-" + hex.substring(4, 8);
    }

    /**
     * HMAC-SHA256 with a fixed key, returned as 64 lowercase hex digits; callers compare it
     * ignoring case.
     */
    public static String computeTrialSignature(String message) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec("TRIAL_SECRET_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return bytesToHexLower(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    private static String bytesToHexUpper(byte[] bytes) {
      StringBuilder sb = new StringBuilder(bytes.length * 2);
      // Each byte is masked with 0xff before formatting so negative bytes print as two digits,
      // e.g. -1 gives "FF" instead of a sign-extended value.
      for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02X", b & 0xff));
      return sb.toString();
    }

    private static String bytesToHexLower(byte[] bytes) {
      StringBuilder sb = new StringBuilder(bytes.length * 2);
      for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
      return sb.toString();
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast to T lets the compiler infer RuntimeException at the call site, so
      // callers can write throw rethrow(e); the throw here always exits first, with the original
      // exception.
      throw (T) thrown;
    }
  }

  public final class AndroidProximityBridge {
    /**
     * Looks up the sensor manager and proximity sensor lazily and caches both, so later calls
     * reuse them; a range of zero or less is replaced by 5.
     */
    @JavascriptInterface public boolean hasSensor() {
      try {
        if (sensorManager == null) {
          Object raw = getSystemService(Context.SENSOR_SERVICE);
          if (raw instanceof SensorManager) sensorManager = (SensorManager) raw;
        }
        if (proximitySensor == null && sensorManager != null) {
          proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
          if (proximitySensor != null) {
            float max = proximitySensor.getMaximumRange();
            proximityMaxRange = max > 0f ? max : 5f;
          }
        }
        return proximitySensor != null;
      } catch (Exception ignored) {
        return false;
      }
    }

    /**
     * Registers the listener only once; repeated calls return true without registering again.
     */
    @JavascriptInterface public boolean start() {
      try {
        if (!hasSensor()) return false;
        if (!proximityListening) {
          if (sensorManager != null) sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
          proximityListening = true;
        }
        return true;
      } catch (Exception ignored) {
        return false;
      }
    }

    @JavascriptInterface public void stop() {
      try {
        if (proximityListening) {
          if (sensorManager != null) sensorManager.unregisterListener(proximityListener);
          proximityListening = false;
        }
        // Cleared on every stop so that a stale near reading is not reported after listening
        // resumes.
        nearDetected = false;
      } catch (Exception ignored) {}
    }

    @JavascriptInterface public boolean isNear() {
      return proximityListening && nearDetected;
    }
  }

  /**
   * JavaScript interface AndroidSpeech: the lang argument of start is not read, since startVosk
   * takes its language from the engine's saved setting.
   */
  public final class AndroidSpeechBridge {
    @JavascriptInterface public boolean isAvailable() { return true; }

    @JavascriptInterface public void start(String lang) {
      // The flag is set before posting because startSpeechIfListening returns at once when it is
      // false.
      speechListening = true;
      mainHandler.post(() -> startSpeechIfListening(MainActivity.this));
    }

    @JavascriptInterface public void stop() {
      speechListening = false;
      mainHandler.post(MainActivity.this::stopVosk);
    }
  }

  public final class AndroidTtsBridge {
    @JavascriptInterface public boolean isAvailable() { return true; }
    @JavascriptInterface public void speak(String text, String lang) {
      // Blank text is ignored; the engine's command window is opened before the speech is posted.
      if (text.trim().isEmpty()) return;
      try { voskVoiceEngine.setCommandWindow(true); } catch (Exception ignored) {}
      mainHandler.post(() -> speakText(text, lang));
    }
    @JavascriptInterface public void stop() { mainHandler.post(new ActivityActionTask(MainActivity.this, 11)); }
    @JavascriptInterface public void vibrate(String pattern) {
      // The vibration pattern string is handed unchanged to MainThreadTask mode 4 on the main
      // thread.
      mainHandler.post(new MainThreadTask(MainActivity.this, pattern, 4));
    }
  }

  /**
   * Returns fixed answers, except muteBriefly, which forwards its duration to the voice engine's
   * suppression window.
   */
  public final class AndroidVoiceprintBridge {
    @JavascriptInterface public boolean isEnabled() { return true; }
    @JavascriptInterface public boolean hasAnyTemplates() { return true; }
    @JavascriptInterface public String getCountsJson() { return "{}"; }
    @JavascriptInterface public void muteBriefly(int ms) { try { voskVoiceEngine.extendSuppression(ms); } catch (Exception ignored) {} }
  }

  public final class AndroidVoskBridge {
    /**
     * Reports the saved engine mode, the saved language, whether a download is running, and
     * readiness of the fr, en and ar models as a JSON object.
     */
    @JavascriptInterface public String getStatusJson() {
      try {
        VoskModelManager engine = voskVoiceEngine;
        org.json.JSONObject obj = new org.json.JSONObject();
        String mode = engine.prefs.getString("voice_engine_mode", "vosk");
        obj.put("mode", mode != null ? mode : "vosk");
        obj.put("lang", engine.getSavedLanguage());
        obj.put("downloading", engine.downloading.get());
        for (String lang : java.util.Arrays.asList("fr", "en", "ar")) {
          obj.put(lang, engine.isModelReady(lang));
        }
        return obj.toString();
      } catch (Throwable error) {
        throw rethrow(error);
      }
    }

    @JavascriptInterface public void setMode(String mode) {
      // Any value other than "voiceprint" is stored as "vosk"; while speech is on, action 12 is
      // posted to apply the change.
      String saved = "voiceprint".equals(mode) ? "voiceprint" : "vosk";
      voskVoiceEngine.prefs.edit().putString("voice_engine_mode", saved).apply();
      if (speechListening) mainHandler.post(new ActivityActionTask(MainActivity.this, 12));
    }

    @JavascriptInterface public void setLang(String lang) {
      // An unknown language is stored as "fr"; the restart action is posted only while listening
      // in vosk mode.
      String saved = VoskModelManager.LANGUAGE_MODELS.containsKey(lang) ? lang : "fr";
      voskVoiceEngine.prefs.edit().putString("vosk_lang", saved).apply();
      if (speechListening) {
        String mode = voskVoiceEngine.prefs.getString("voice_engine_mode", "vosk");
        if ("vosk".equals(mode == null ? "vosk" : mode)) mainHandler.post(new ActivityActionTask(MainActivity.this, 13));
      }
    }

    @JavascriptInterface public void downloadModel(String lang) {
      voskVoiceEngine.loadModel(lang, new VoskProgressCallback(MainActivity.this), new VoskDownloadCallback(MainActivity.this));
    }

    @JavascriptInterface public void deleteModel(String lang) {
      VoskModelManager engine = voskVoiceEngine;
      // When the language being deleted is the loaded model, recording stops and the model is
      // closed and cleared before its files go.
      if (Objects.equals(engine.modelLanguage, lang)) {
        engine.stopRecording();
        try {
          Model model = engine.model;
          if (model != null) model.close();
        } catch (Throwable ignored) {}
        engine.model = null;
        engine.modelLanguage = null;
      }
      try {
        File modelsDir = new File(engine.context.getFilesDir(), "vosk_models").getCanonicalFile();
        File modelDir = new File(modelsDir, lang).getCanonicalFile();
        // Both paths are canonicalized and the model directory must lie strictly inside
        // vosk_models, so a name such as "../x" cannot delete anything outside it; the page is
        // then sent 'deleted' whatever the outcome.
        if (modelDir.getPath().startsWith(modelsDir.getPath() + File.separator)) deleteRecursively(modelDir);
      } catch (Exception ignored) {}
      evaluateJs("window.__onVoskDownloadDone && window.__onVoskDownloadDone(" + JSONObject.quote(lang) + ", true, 'deleted');");
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  // Hand-wave gesture detection backed by the camera and the motion sensors.
  public final class AndroidHandWaveBridge {
    @JavascriptInterface public boolean isAvailable() { return true; }

    @JavascriptInterface public void setConfig(String sens, boolean swipeEnabled) {
      try {
        handWaveEngine.quality = ("low".equals(sens) || "high".equals(sens)) ? sens : "med";
        handWaveEngine.swipeEnabled = swipeEnabled;
      } catch (Exception ignored) {}
    }

    @JavascriptInterface public void start() {
      mainHandler.post(MainActivity.this::startHandWave);
    }

    @JavascriptInterface public void stop() {
      // Clearing the pending flag first keeps a camera grant that arrives later from restarting
      // detection.
      cameraPermissionPending = false;
      mainHandler.post(new ActivityActionTask(MainActivity.this, 8));
    }

    @JavascriptInterface public void pauseBriefly(int ms) {
      try {
        // The pause is clamped to 100–4000 ms, e.g. 10000 becomes 4000 and 20 becomes 100, and
        // minFrameTime only moves later, never earlier.
        long until = System.currentTimeMillis() + Math.max(100, Math.min(ms, 4000));
        if (until > handWaveEngine.minFrameTime) handWaveEngine.minFrameTime = until;
      } catch (Exception ignored) {}
    }
  }

  /**
   * Without the camera grant it records a pending start and returns; the permission result calls
   * it again.
   */
  public void startHandWave() {
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      cameraPermissionPending = true;
      requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_CAMERA);
      return;
    }
    SwipeDetector engine = handWaveEngine;
    SensorManager manager = null;
    JsEventCallback readyCallback = new JsEventCallback(this, 0);
    JsStringCallback waveCallback = new JsStringCallback(0, this);
    // Callbacks are replaced on every call, so a repeated start sends events to the latest ones
    // even when the engine is already active.
    engine.statusCallback = readyCallback;
    engine.listener = waveCallback;
    // getAndSet makes the check and the claim one atomic step, so two starts cannot both run the
    // setup below.
    if (engine.active.getAndSet(true)) {
      // Already running: only report readiness again.
      readyCallback.call(Boolean.TRUE, "");
      return;
    }
    engine.reset();
    engine.stopRequested = false;
    try {
      Object systemService = engine.context.getSystemService(Context.SENSOR_SERVICE);
      if (systemService instanceof SensorManager) manager = (SensorManager) systemService;
      engine.sensorManager = manager;
      // One sensor listener receives both proximity and accelerometer events; either sensor may be
      // missing, and setup failures are swallowed so the camera still starts.
      SensorListener listener = engine.sensorListener;
      if (manager != null) {
        Sensor proximity = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity != null) {
          engine.proximityMaxRange = proximity.getMaximumRange() > 0f ? proximity.getMaximumRange() : 5f;
          manager.registerListener(listener, proximity, SensorManager.SENSOR_DELAY_UI);
        }
      }
      if (manager != null) {
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
          manager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
      }
    } catch (Exception ignored) {}
    // Camera work runs on its own HandlerThread, stored in the engine so it can be stopped later;
    // BridgeTask mode 5 is the first task posted to it.
    HandlerThread thread = new HandlerThread("IxtaTor-Camera2");
    thread.start();
    engine.cameraThread = thread;
    Handler handler = new Handler(thread.getLooper());
    handler.post(new BridgeTask(engine, handler, 5));
  }

  // Starts offline recognition, downloading the language model first when it is missing.
  public void startVosk() {
    String lang = voskVoiceEngine.getSavedLanguage();
    if (!voskVoiceEngine.isModelReady(lang)) {
      voskVoiceEngine.loadModel(lang, new JsEventCallback(this, 1), new VoskDownloadCallback(this));
      return;
    }
    VoskModelManager engine = voskVoiceEngine;
    SpeechStartCallback onStarted = new SpeechStartCallback(this);
    JsEventCallback onResult = new JsEventCallback(this, 2);
    JsStringCallback onError = new JsStringCallback(1, this);
    // An unsupported language falls back to "fr", whose model readiness is then checked again
    // before recording.
    String modelLang = !VoskModelManager.LANGUAGE_MODELS.containsKey(lang) ? "fr" : lang;
    if (!engine.isModelReady(modelLang)) {
      onError.transform("model-missing:".concat(modelLang));
      return;
    }
    AtomicBoolean recording = engine.listening;
    // If recording already uses this model it only reports started; with another language the old
    // recording is stopped first.
    if (recording.get()) {
      if (modelLang.equals(engine.modelLanguage)) {
        onStarted.stop();
        return;
      }
      engine.stopRecording();
    }
    // The listening flag is set before the thread starts, so a concurrent startVosk sees recording
    // in progress; priority 6 is one above the normal 5.
    recording.set(true);
    Thread thread = new Thread(new RecognizerTask(engine, modelLang, onError, onStarted, onResult));
    thread.setName("IxtaTor-Vosk");
    thread.setPriority(6);
    thread.start();
    engine.recordThread = thread;
  }

  // Restarts listening after a download or a language change, when speech is on.
  public void resumeListening() { startSpeechIfListening(this); }

  // Applies the saved voice mode: Vosk listens in "vosk" mode; any other mode stops it.
  public static void setupVoiceControl(MainActivity activity) {
    String mode = activity.voskVoiceEngine.prefs.getString("voice_engine_mode", "vosk");
    if (!"vosk".equals(mode == null ? "vosk" : mode)) activity.stopVosk();
  }

  /**
   * Speaks the greeting first, then applies the saved voice mode.
   */
  public static void onLaunchReady(MainActivity activity) {
    activity.speakGreeting();
    setupVoiceControl(activity);
  }

  public void speakGreeting() { speakText("IxtaTor FTMS Pro", voskVoiceEngine.getSavedLanguage()); }

  // Speaks text in the given language, replacing what was queued; the utterance id lets
  // TtsProgressListener open and close the recogniser's command window.
  public void speakText(String text, String lang) {
    try {
      tts.setLanguage(Locale.forLanguageTag(lang));
      tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ixtator-" + SystemClock.uptimeMillis());
    } catch (Exception ignored) {}
  }

  /**
   * Failures from stopRecording are swallowed, so teardown and bridge calls continue.
   */
  public void stopVosk() {
    try { voskVoiceEngine.stopRecording(); } catch (Exception ignored) {}
  }

  /**
   * Deletes children before their directory, since a non-empty directory cannot be deleted; the
   * recursion runs before && so a failed child does not stop the rest, and a file already gone
   * counts as success.
   */
  private static boolean deleteRecursively(File file) {
    boolean result = true;
    File[] children = file.isDirectory() ? file.listFiles() : null;
    if (children != null) {
      for (File child : children) result = deleteRecursively(child) && result;
    }
    return (file.delete() || !file.exists()) && result;
  }

  /**
   * Clears queued writes, the busy flag and the pending timeout before closing the old link, so
   * nothing left from the previous connection runs on the new one; each attempt gets a fresh
   * BooleanHolder and connects directly over LE.
   */
  public void connectGatt(BluetoothDevice device, int attempt) {
    pendingWrites.clear();
    gattBusy = false;
    mainHandler.removeCallbacks(gattTimeoutTask);
    try {
      if (bluetoothGatt != null) bluetoothGatt.disconnect();
      if (bluetoothGatt != null) bluetoothGatt.close();
    } catch (Exception ignored) {}
    bluetoothGatt = null;
    final BooleanHolder ftmsFound = new BooleanHolder();
    bluetoothGatt = device.connectGatt(this, false, new BleGattCallback(this, ftmsFound, attempt, device), BluetoothDevice.TRANSPORT_LE);
  }

  /**
   * One shared instance, so removeCallbacks in connectGatt can cancel a timeout posted earlier.
   */
  public final ActivityActionTask gattTimeoutTask = new ActivityActionTask(this, 0);

  /**
   * With no link or no control characteristic the queue is flushed so later operations are not
   * stuck behind this one.
   */
  public void writeWithRetry(byte[] payload, int retries) {
    BluetoothGatt gatt = bluetoothGatt;
    BluetoothGattCharacteristic characteristic = controlCharacteristic;
    if (gatt == null || characteristic == null) {
      flushWriteQueue();
      return;
    }
    // Uses write-without-response when the characteristic supports it, otherwise a write that
    // waits for a response.
    int writeType = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
    try {
      boolean ok = false;
      // API 33+ uses the call that takes the payload and returns a status code; older levels set
      // the value and write type on the characteristic first.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ok = gatt.writeCharacteristic(characteristic, payload, writeType) == BluetoothGatt.GATT_SUCCESS;
      } else {
        characteristic.setValue(payload);
        characteristic.setWriteType(writeType);
        ok = gatt.writeCharacteristic(characteristic);
      }
      if (ok) return;
    } catch (Exception ignored) {}
    // Failed writes retry every 120 ms, e.g. retries = 2 allows three tries over about 240 ms;
    // after the last failure the queue is flushed to move on.
    if (retries > 0) {
      mainHandler.postDelayed(() -> writeWithRetry(payload, retries - 1), 120);
    } else {
      flushWriteQueue();
    }
  }

  // Queues one GATT operation; when nothing is running or queued, the queue is flushed at once.
  public static void enqueueGattOperation(MainActivity activity, Runnable operation) {
    // Idleness is checked before adding, so only an operation arriving at an empty, non-busy queue
    // triggers a flush.
    boolean idle = !activity.gattBusy && activity.pendingWrites.isEmpty();
    activity.pendingWrites.add(operation);
    if (idle) activity.flushWriteQueue();
  }

  /**
   * Posts ActivityActionTask mode 2 instead of running the queue inline, so callers on any thread
   * hand the work to the main thread.
   */
  public void flushWriteQueue() {
    mainHandler.post(new ActivityActionTask(this, 2));
  }
}
