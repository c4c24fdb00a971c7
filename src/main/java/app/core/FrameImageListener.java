package app.core;

import android.media.Image;
import android.media.ImageReader;

/**
 * Hands the camera's latest image to the swipe detector while it runs, then closes the image.
 */
public final class FrameImageListener implements ImageReader.OnImageAvailableListener {
    public final SwipeDetector engine;

    public FrameImageListener(SwipeDetector engine) {
        this.engine = engine;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image != null && engine.active.get() && !engine.stopRequested) {
                engine.processFrame(image, System.currentTimeMillis());
            }
        } catch (Exception ignored) {
        } finally {
            if (image != null) image.close();
        }
    }
}
