/*
 * Finishes camera start-up once the capture session is configured. It stores the session on the
 * SwipeDetector, starts the repeating preview request built by CameraDeviceCallback and reports
 * true with an empty message. A failed configuration or a throwing setRepeatingRequest releases
 * the owner and reports false with a reason.
 */
package app.core;

import android.os.Handler;


public final class CaptureSessionCallback extends android.hardware.camera2.CameraCaptureSession.StateCallback {
    public final Handler handler;
    public final android.hardware.camera2.CaptureRequest.Builder requestBuilder;
    public final SwipeDetector owner;

    public CaptureSessionCallback(SwipeDetector swipeDetector, android.hardware.camera2.CaptureRequest.Builder builder, Handler handler) {
        this.owner = swipeDetector;
        this.requestBuilder = builder;
        this.handler = handler;
    }

    @Override
    public final void onConfigureFailed(android.hardware.camera2.CameraCaptureSession cameraCaptureSession) {
        RuntimeSupport.checkNotNullParameter("session", cameraCaptureSession);
        SwipeDetector swipeDetector = this.owner;
        swipeDetector.release();
        JsCallback jsReporter = swipeDetector.statusCallback;
        if (jsReporter != null) {
            jsReporter.call(Boolean.FALSE, "config-failed");
        }
    }

    @Override
    public final void onConfigured(android.hardware.camera2.CameraCaptureSession cameraCaptureSession) {
        RuntimeSupport.checkNotNullParameter("session", cameraCaptureSession);
        SwipeDetector swipeDetector = this.owner;
        // A stop during configuration leaves active false, so the session is closed at once and no
        // status is sent.
        if (!swipeDetector.active.get()) {
            try {
                cameraCaptureSession.close();
                return;
            } catch (Exception ignored) {
            }
        } else {
            swipeDetector.captureSession = cameraCaptureSession;
            try {
                // No capture callback is passed, so frames are seen only through the ImageReader
                // surface that the request targets.
                cameraCaptureSession.setRepeatingRequest(this.requestBuilder.build(), null, this.handler);
                JsCallback jsReporter = swipeDetector.statusCallback;
                if (jsReporter != null) {
                    // This is the only place true is reported, and the empty string marks success.
                    jsReporter.call(Boolean.TRUE, "");
                }
            } catch (Exception ex) {
                String message = ex.getMessage();
                if (message == null) {
                    // Without a message the failure is reported as "repeat-failed".
                    message = "repeat-failed";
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
