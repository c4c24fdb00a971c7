/*
 * Drives the camera2 open step for a SwipeDetector. Once the device opens, it builds a preview
 * request aimed at the ImageReader's surface and asks for a capture session, handing the builder
 * to a CaptureSessionCallback on the same handler. Every failure path closes what it holds, calls
 * the owner's release and reports false with a reason through the owner's statusCallback, if one
 * is set.
 */
package app.core;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.util.Collections;
import java.util.List;


public final class CameraDeviceCallback extends android.hardware.camera2.CameraDevice.StateCallback {
    public final Handler handler;
    /**
     * Its surface is the only output target of both the preview request and the capture session.
     */
    public final ImageReader imageReader;
    public final SwipeDetector owner;

    public CameraDeviceCallback(SwipeDetector swipeDetector, ImageReader imageReader, Handler handler) {
        this.owner = swipeDetector;
        this.imageReader = imageReader;
        this.handler = handler;
    }

    @Override
    public final void onDisconnected(android.hardware.camera2.CameraDevice cameraDevice) {
        RuntimeSupport.checkNotNullParameter("camera", cameraDevice);
        // Closing can throw on a device that is already dead, so the exception is swallowed and
        // release and the report still run.
        try {
            cameraDevice.close();
        } catch (Exception ignored) {
        }
        SwipeDetector swipeDetector = this.owner;
        swipeDetector.release();
        JsCallback jsReporter = swipeDetector.statusCallback;
        if (jsReporter != null) {
            jsReporter.call(Boolean.FALSE, "disconnected");
        }
    }

    @Override
    public final void onError(android.hardware.camera2.CameraDevice cameraDevice, int n) {
        RuntimeSupport.checkNotNullParameter("camera", cameraDevice);
        try {
            cameraDevice.close();
        } catch (Exception ignored) {
        }
        SwipeDetector swipeDetector = this.owner;
        swipeDetector.release();
        JsCallback jsReporter = swipeDetector.statusCallback;
        if (jsReporter != null) {
            // n is the camera2 error code, so code 4 is reported as "cam-error-4".
            jsReporter.call(Boolean.FALSE, "cam-error-" + n);
        }
    }

    @Override
    public final void onOpened(android.hardware.camera2.CameraDevice cameraDevice) {
        RuntimeSupport.checkNotNullParameter("camera", cameraDevice);
        SwipeDetector swipeDetector = this.owner;
        // If the detector was stopped while the open was pending, the new device is closed and no
        // status is sent.
        if (!swipeDetector.active.get()) {
            try {
                cameraDevice.close();
                return;
            } catch (Exception ignored) {
            }
        } else {
            // Stored before the session is built, so the owner already holds the device if a later
            // step throws and release runs.
            swipeDetector.cameraDevice = cameraDevice;
            Surface surface = this.imageReader.getSurface();
            RuntimeSupport.checkNotNullWithSuffix("getSurface(...)", surface);
            try {
                CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                builder.addTarget(surface);
                // Autofocus is off and auto-exposure is on for every frame of the repeating
                // request.
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                List targets = Collections.singletonList(surface);
                RuntimeSupport.checkNotNullWithSuffix("singletonList(...)", targets);
                // Success is not reported here; CaptureSessionCallback sends the true status after
                // the repeating request starts.
                cameraDevice.createCaptureSession(targets, new CaptureSessionCallback(swipeDetector, builder, this.handler), this.handler);
                return;
            } catch (Exception ex) {
                // A throwing createCaptureRequest or createCaptureSession lands here, and an
                // exception without a message is reported as "session-failed".
                String message = ex.getMessage();
                if (message == null) {
                    message = "session-failed";
                }
                swipeDetector.release();
                JsCallback jsReporter = swipeDetector.statusCallback;
                if (jsReporter != null) {
                    jsReporter.call(Boolean.FALSE, message);
                }
            }
        }
    }
}
