package app.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Handler;

import com.ixtator.ftms.MainActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Work handed on from the bridges, chosen by mode. Mode 0 runs a runnable, 1 connects a picked
 * treadmill, 2 queues a control-point write, 3 asks the trial server and 5 opens the front camera
 * for the hand-wave detector.
 */
public final class BridgeTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object payload;

    public BridgeTask(Object owner, Object payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    public BridgeTask(MainActivity.AndroidBleBridge bridge, MainActivity activity) {
        this.mode = 3;
        this.owner = activity;
        this.payload = bridge;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ((Runnable) this.payload).run();
                return;
            case 1:
                ((MainActivity) this.owner).connectGatt((BluetoothDevice) this.payload, 0);
                return;
            case 2: {
                MainActivity activity = (MainActivity) this.owner;
                // Three tries: MainActivityTask writes with the count lowered to 2 retries.
                MainActivity.enqueueGattOperation(activity, new MainActivityTask(activity, this.payload, 3, 2));
                return;
            }
            case 3:
                askTrialServer((MainActivity) this.owner, (MainActivity.AndroidBleBridge) this.payload);
                return;
            default:
                openCamera((SwipeDetector) this.owner, (Handler) this.payload);
        }
    }

    // Runs off the main thread. Any answer but a 2xx, or no answer, leaves the stored state as it
    // is and reports the error with offlineError set.
    private static void askTrialServer(MainActivity activity, MainActivity.AndroidBleBridge bridge) {
        String error = "";
        try {
            String url = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.ixtator.ftms.TRIAL_SERVER_URL");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            byte[] body = new JSONObject().put("deviceId", bridge.getDeviceId()).toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            conn.disconnect();
            if (code < 200 || code > 299) error = "HTTP " + code;
        } catch (Exception e) {
            error = e.getMessage() == null ? "offline" : e.getMessage();
        }
        String status = bridge.buildTrialStatus(error, !error.isEmpty()).toString();
        activity.mainHandler.post(new MainThreadTask(activity, status, 3));
    }

    // Runs on the camera thread: the front camera (else the first) into a small YUV ImageReader.
    private static void openCamera(SwipeDetector engine, Handler handler) {
        try {
            CameraManager manager = (CameraManager) engine.context.getSystemService(Context.CAMERA_SERVICE);
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) throw new BleException("no-camera");
            String cameraId = ids[0];
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    cameraId = id;
                    break;
                }
            }
            Integer orientation = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (orientation != null) engine.sensorOrientation = orientation;
            ImageReader reader = ImageReader.newInstance(320, 240, ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(new FrameImageListener(engine), handler);
            engine.imageReader = reader;
            manager.openCamera(cameraId, new CameraDeviceCallback(engine, reader, handler), handler);
        } catch (Exception e) {
            engine.release();
            JsCallback report = engine.statusCallback;
            if (report != null) report.call(Boolean.FALSE, e.getMessage() == null ? "camera-failed" : e.getMessage());
        }
    }
}
