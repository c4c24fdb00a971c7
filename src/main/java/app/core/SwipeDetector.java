/*
 * Turns camera frames into swipe gestures. processFrame samples a small luma grid from each image
 * and keeps running brightness and noise averages. A dark, flat frame held for a while emits
 * "pause". Otherwise it builds zero-mean column and row brightness profiles, subtracts a slowly
 * adapting baseline, and cross-correlates consecutive residuals with correlate to collect
 * horizontal shift samples. A consistent run of samples, or change that moves from one edge
 * through the center to the other edge, makes emitSwipe hand "left" or "right" to listener. All
 * gesture state lives in fields carried between calls: reset clears it, and release stops the
 * sensor and camera before calling reset.
 */
package app.core;

import android.content.Context;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.media.Image;
import android.media.ImageReader;
import android.os.HandlerThread;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;


public final class SwipeDetector {

    public final Context context;
    public final AtomicBoolean active = new AtomicBoolean(false);
    public Transformer listener;
    public boolean accelerometerSeeded;
    public float proximityMaxRange = 5.0f;
    /**
     * Only "low" and "high" are matched when thresholds are chosen; any other value, including the
     * default, keeps the medium thresholds.
     */
    public volatile String quality = "med";
    public volatile boolean swipeEnabled = true;
    public final SensorListener sensorListener = new SensorListener(1, this);
    public SensorManager sensorManager;
    public volatile boolean covered;
    public long lastEventTime;
    /**
     * Frames stamped earlier than this only replace prevFrame and clear gesture timing; they never
     * reach detection.
     */
    public volatile long minFrameTime;
    public JsCallback statusCallback;
    public HandlerThread cameraThread;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    // Set to make the frame listener drop frames while the camera is being stopped.
    public volatile boolean stopRequested;
    public boolean ready = true;
    /**
     * Added to the display rotation and taken modulo 360 to choose how grid cells map onto image
     * pixels.
     */
    public int sensorOrientation = 270;
    public long stillSince;
    /**
     * Background column and row profiles, blended slowly toward each new profile; null until the
     * first profile after a reset seeds them.
     */
    public float[] baseX;
    public float[] baseY;
    /**
     * Residuals of the previous frame against the baseline, compared with the current ones by
     * correlate.
     */
    public float[] residualX;
    public float[] residualY;
    /**
     * Running estimate of residual noise, kept between 1 and 8 and learned only from quiet frames;
     * detection thresholds scale with it.
     */
    public float motionScale = 1.6f;
    public int[] prevFrame;
    /**
     * Running averages of frame brightness and contrast, used to tell when a frame is suddenly
     * dark and flat.
     */
    public float meanBrightness = 95f;
    public float stdDev = 38f;
    /**
     * Horizontal shift samples from about the last 460 ms; a consistent run of them is read as a
     * swipe.
     */
    public final ArrayList<FlowSample> recentShifts = new ArrayList<>(24);
    /**
     * Times of the last edge-only or center change, used by the fallback detector; 0 means none
     * pending.
     */
    public long leftPendingTime;
    public long lastShiftTime;
    public long rightPendingTime;
    public long holdStart;
    public boolean paused;
    public long lastFrameTime;
    public float sensorX;
    public float sensorY;
    public float sensorZ;
    public float sensorBaseX;
    public float sensorBaseY;
    public float sensorBaseZ;

    public SwipeDetector(Context context) {
        this.context = context;
    }

    /**
     * Clears baselines, residuals, pending gesture timing and pause, and re-arms detection, while
     * keeping the brightness averages, lastEventTime and quality.
     */
    public final void reset() {
        prevFrame = null;
        baseX = null;
        baseY = null;
        residualX = null;
        residualY = null;
        motionScale = 1.6f;
        recentShifts.clear();
        leftPendingTime = 0;
        lastShiftTime = 0;
        rightPendingTime = 0;
        holdStart = 0;
        paused = false;
        ready = true;
        stillSince = 0;
    }

    /**
     * Each close is guarded on its own, so one that throws does not skip the rest; the camera
     * thread gets at most 350 ms to finish after quitSafely.
     */
    public final void release() {
        active.set(false);
        try {
            if (sensorManager != null) sensorManager.unregisterListener(sensorListener);
        } catch (Exception ignored) {
        }
        covered = false;
        try {
            if (captureSession != null) captureSession.close();
        } catch (Exception ignored) {
        }
        captureSession = null;
        try {
            if (cameraDevice != null) cameraDevice.close();
        } catch (Exception ignored) {
        }
        cameraDevice = null;
        try {
            if (imageReader != null) imageReader.close();
        } catch (Exception ignored) {
        }
        imageReader = null;
        try {
            if (cameraThread != null) cameraThread.quitSafely();
            if (cameraThread != null) cameraThread.join(350);
        } catch (Exception ignored) {
        }
        cameraThread = null;
        reset();
    }

    /**
     * Setting ready to false starts the cooldown in processFrame, and the cleared shift samples
     * and pending times make the next gesture start from nothing.
     */
    public final void emitSwipe(long now, String dir) {
        ready = false;
        lastEventTime = now;
        stillSince = 0;
        recentShifts.clear();
        leftPendingTime = 0;
        lastShiftTime = 0;
        rightPendingTime = 0;
        Transformer cb = listener;
        if (cb != null) cb.transform(dir);
    }

    public final void processFrame(Image image, long now) {
        // Only the first plane is read, and its bytes are taken as luma.
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buf = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int w = image.getWidth();
        int h = image.getHeight();
        int bufSize = buf.remaining();
        if (w <= 0 || h <= 0 || bufSize <= 0) return;

        // Sample a 40x30 luma grid, rotated to match the display orientation.
        int cols = 40;
        int rows = 30;
        int[] grid = new int[cols * rows];
        long sum = 0;
        long sumSq = 0;
        // Any failure while reading the display rotation leaves it at 0.
        int displayRotation = 0;
        try {
            Object svc = context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager wm = svc instanceof WindowManager ? (WindowManager) svc : null;
            Display d = wm == null ? null : wm.getDefaultDisplay();
            Integer rotation = d == null ? null : d.getRotation();
            if (rotation != null && rotation == Surface.ROTATION_90) displayRotation = 90;
            else if (rotation != null && rotation == Surface.ROTATION_180) displayRotation = 180;
            else if (rotation != null && rotation == Surface.ROTATION_270) displayRotation = 270;
        } catch (Exception ignored) {
        }
        // With the default sensorOrientation of 270 and the display at 90, the sum is 360 and the
        // result 0, so the last branch runs, which mirrors columns through 1 - u.
        int frameRotation = (sensorOrientation + displayRotation) % 360;
        for (int gy = 0; gy < rows; gy++) {
            float v = gy / (float) rows;
            for (int gx = 0; gx < cols; gx++) {
                float u = gx / (float) cols;
                int px;
                int py;
                if (frameRotation == 90) {
                    px = RuntimeSupport.coerceInInt((int) (v * (w - 1)), 0, w - 1);
                    py = RuntimeSupport.coerceInInt((int) ((1f - u) * (h - 1)), 0, h - 1);
                } else if (frameRotation == 180) {
                    px = RuntimeSupport.coerceInInt((int) (u * (w - 1)), 0, w - 1);
                    py = RuntimeSupport.coerceInInt((int) ((1f - v) * (h - 1)), 0, h - 1);
                } else if (frameRotation == 270) {
                    px = RuntimeSupport.coerceInInt((int) ((1f - v) * (w - 1)), 0, w - 1);
                    py = RuntimeSupport.coerceInInt((int) (u * (h - 1)), 0, h - 1);
                } else {
                    px = RuntimeSupport.coerceInInt((int) ((1f - u) * (w - 1)), 0, w - 1);
                    py = RuntimeSupport.coerceInInt((int) (v * (h - 1)), 0, h - 1);
                }
                // Cells whose offset falls outside the buffer read as luma 0.
                int idx = px * pixelStride + py * rowStride;
                int luma = (idx >= 0 && idx < bufSize) ? (buf.get(idx) & 0xFF) : 0;
                grid[gy * cols + gx] = luma;
                sum += luma;
                sumSq += luma * luma;
            }
        }
        float mean = sum / (float) grid.length;
        // Variance is clamped at 0 so float rounding cannot send a negative value into sqrt.
        float stdDev = (float) Math.sqrt(Math.max(0, sumSq / (float) grid.length - mean * mean));

        // Brightness averages and baselines are left unchanged while frames come in early.
        if (now < minFrameTime) {
            prevFrame = grid;
            residualX = null;
            residualY = null;
            recentShifts.clear();
            leftPendingTime = 0;
            lastShiftTime = 0;
            rightPendingTime = 0;
            holdStart = 0;
            paused = false;
            return;
        }

        // A sudden dark, flat frame means the camera is being covered.
        boolean likelyTransientGlare = meanBrightness >= 38f
                && mean < meanBrightness * 0.52f
                && stdDev < Math.min(14f, this.stdDev * 0.65f);
        // A near-black frame after scenes that were at least dimly lit.
        boolean likelyDeadFrame = meanBrightness >= 24f
                && mean < 14f
                && stdDev < 9f;
        // Brightness averages adapt only from normal-looking frames while covered is false, so a
        // covered lens cannot drag them toward dark.
        if (!covered && !likelyTransientGlare && !likelyDeadFrame) {
            meanBrightness = meanBrightness * 0.96f + mean * 0.04f;
            this.stdDev = this.stdDev * 0.96f + stdDev * 0.04f;
            // A normal frame ends any cover hold and lifts pause.
            holdStart = 0;
            paused = false;
        } else if (swipeEnabled && !paused) {
            // Holding the camera covered long enough triggers "pause".
            if (holdStart == 0) holdStart = now;
            // The cover must last 750 ms, and the last gesture must be more than 1400 ms old.
            if (now - holdStart >= 750 && now - lastEventTime > 1400) {
                prevFrame = grid;
                residualX = null;
                residualY = null;
                ready = false;
                lastEventTime = now;
                stillSince = 0;
                paused = true;
                recentShifts.clear();
                leftPendingTime = 0;
                lastShiftTime = 0;
                rightPendingTime = 0;
                Transformer cb = listener;
                if (cb != null) cb.transform("pause");
                return;
            }
            // After 220 ms of cover, frames are taken in without analysis; before that, dark
            // frames still reach the detectors, so a quick pass of a hand can count.
            if (now - holdStart >= 220) {
                prevFrame = grid;
                residualX = null;
                residualY = null;
                recentShifts.clear();
                leftPendingTime = 0;
                lastShiftTime = 0;
                rightPendingTime = 0;
                return;
            }
        }

        // Zero-mean column and row brightness profiles.
        float[] cur = new float[cols];
        float[] curY = new float[rows];
        for (int x = 0; x < cols; x++) {
            int s = 0;
            for (int y = 3; y < rows - 3; y++) s += grid[y * cols + x];
            cur[x] = s / (float) (rows - 6);
        }
        float colMean = 0;
        for (int x = 0; x < cols; x++) colMean += cur[x];
        colMean /= cols;
        for (int x = 0; x < cols; x++) cur[x] -= colMean;

        for (int y = 0; y < rows; y++) {
            int s = 0;
            for (int x = 4; x < cols - 4; x++) s += grid[y * cols + x];
            curY[y] = s / (float) (cols - 8);
        }
        float rowMean = 0;
        for (int y = 0; y < rows; y++) rowMean += curY[y];
        rowMean /= rows;
        for (int y = 0; y < rows; y++) curY[y] -= rowMean;

        // The first profile after a reset only seeds the baselines.
        if (baseX == null || baseY == null) {
            baseX = Arrays.copyOf(cur, cur.length);
            baseY = Arrays.copyOf(curY, curY.length);
            prevFrame = grid;
            return;
        }
        // Residuals against a slowly adapting background profile.
        float[] base = baseX;
        float[] baseYFrame = baseY;
        float[] currentResidual = new float[cur.length];
        float[] currentResidualY = new float[curY.length];
        float xErrSum = 0;
        float yErrSum = 0;
        for (int x = 0; x < cols; x++) {
            float delta = cur[x] - base[x];
            currentResidual[x] = delta;
            xErrSum += delta * delta;
        }
        for (int y = 0; y < rows; y++) {
            float delta = curY[y] - baseYFrame[y];
            currentResidualY[y] = delta;
            yErrSum += delta * delta;
        }
        float xErr = (float) Math.sqrt(xErrSum / cols);
        float yErr = (float) Math.sqrt(yErrSum / rows);
        // During strong motion the baseline adapts at 0.012 so a moving hand is not absorbed into
        // it; with motionScale 1.6 that starts above an error of 3.84.
        float alpha = xErr > motionScale * 2.4f ? 0.012f : 0.055f;
        for (int x = 0; x < cols; x++) base[x] = base[x] * (1f - alpha) + cur[x] * alpha;
        for (int y = 0; y < rows; y++) baseYFrame[y] = baseYFrame[y] * (1f - alpha) + curY[y] * alpha;
        // Only quiet frames, below 1.8 times the current scale, move the noise estimate.
        if (xErr < motionScale * 1.8f) {
            motionScale = Math.max(1f, Math.min(8f, motionScale * 0.95f + xErr * 0.05f));
        }

        // With no previous grid to compare, store this frame and its residuals and stop.
        if (prevFrame == null) {
            prevFrame = grid;
            residualX = currentResidual;
            residualY = currentResidualY;
            return;
        }

        String level = quality;
        float edgeThreshold = 0.18f;
        float centerThreshold = 0.17f;
        float edgeClear = 0.2f;
        float dominantRatio = 1.65f;
        float minEnergy = 7.5f;
        float flowEnergyScale = 2.1f;
        float flowCorrelation = 0.52f;
        int diffExtra = 2;
        if ("low".equals(level)) {
            edgeThreshold = 0.24f;
            centerThreshold = 0.22f;
            edgeClear = 0.16f;
            dominantRatio = 1.9f;
            minEnergy = 9.5f;
            flowEnergyScale = 2.6f;
            flowCorrelation = 0.56f;
            diffExtra = 5;
        } else if ("high".equals(level)) {
            edgeThreshold = 0.14f;
            centerThreshold = 0.14f;
            edgeClear = 0.24f;
            dominantRatio = 1.45f;
            minEnergy = 6.2f;
            flowEnergyScale = 1.75f;
            flowCorrelation = 0.48f;
            diffExtra = 0;
        }
        // Example: mean 60 on "low" starts at 14 and adds 5, giving 19; mean 40 on "low" starts at
        // 9 and adds 5 / 2 = 2, giving 11.
        int diffThresh = mean < 32 ? 6 : mean < 55 ? 9 : mean < 95 ? 14 : 18;
        diffThresh += mean < 55 ? diffExtra / 2 : diffExtra;
        diffThresh = Math.max(6, diffThresh);
        // Count changed cells per left / center / right third.
        int changed = 0;
        int left = 0;
        int right = 0;
        int center = 0;
        for (int y = 0; y < rows; y++) {
            int rowStart = y * cols;
            for (int x = 0; x < cols; x++) {
                int i = rowStart + x;
                if (Math.abs(grid[i] - prevFrame[i]) > diffThresh) {
                    changed++;
                    // Left is columns 0 to 12 and right is columns 26 to 39, which is 14 columns,
                    // so rightFrac can slightly exceed 1 against the 13-column area.
                    if (x < cols / 3) left++;
                    else if (x >= cols * 2 / 3) right++;
                    else center++;
                }
            }
        }
        prevFrame = grid;
        float changedFrac = changed / (float) grid.length;
        float regionArea = 13 * rows;
        float leftFrac = left / regionArea;
        float centerFrac = center / regionArea;
        float rightFrac = right / regionArea;

        // After a gesture, wait until the scene settles or a timeout passes.
        if (!ready) {
            residualX = currentResidual;
            residualY = currentResidualY;
            if (changedFrac < 0.06f && xErr < motionScale * 2.0f) {
                if (stillSince == 0) stillSince = now;
                if (now - stillSince >= 220 && now - lastEventTime >= 840) ready = true;
            } else {
                stillSince = 0;
                if (now - lastEventTime >= 1150) ready = true;
            }
            return;
        }
        // reset sets ready to true, so this keeps at least 840 ms between gestures even then.
        if (now - lastEventTime < 840) {
            residualX = currentResidual;
            residualY = currentResidualY;
            return;
        }

        float[] prevResidual = residualX;
        float[] prevResidualY = residualY;
        // Shifts are only measured when residual energy is well above noise; on medium with
        // motionScale 1.6 that means an xErr of at least 3.36.
        if (prevResidual != null
                && prevResidualY != null
                && xErr >= Math.max(2.2f, motionScale * flowEnergyScale)) {
            ShiftEstimate xShift = correlate(prevResidual, currentResidual, cols, 9);
            ShiftEstimate yShift = correlate(prevResidualY, currentResidualY, rows, 6);
            // A sample needs a strong match, a clear gain over zero lag and a shift of at least
            // 0.9 cells.
            if (xShift.corr >= flowCorrelation && xShift.gain >= 0.030f && Math.abs(xShift.shift) >= 0.9f) {
                // The vertical shift counts only when it is reliable and has real energy;
                // otherwise it is 0, so the diagonal test does not reject the sample.
                float dyForCheck = yShift.corr >= 0.45f && yErr >= Math.max(2.0f, motionScale * 1.6f)
                        ? yShift.shift
                        : 0f;
                recentShifts.add(new FlowSample(now, xShift.shift, dyForCheck));
            }
        }
        residualX = currentResidual;
        residualY = currentResidualY;

        // Consistent horizontal shifts within a short window form a swipe.
        while (!recentShifts.isEmpty() && now - recentShifts.get(0).timeMillis > 460) {
            recentShifts.remove(0);
        }
        if (recentShifts.size() >= 2) {
            long span = recentShifts.get(recentShifts.size() - 1).timeMillis - recentShifts.get(0).timeMillis;
            // Samples must cover at least 28 ms.
            if (span >= 28 && span < 461) {
                int pos = 0;
                int neg = 0;
                float total = 0;
                float absTotal = 0;
                float absY = 0;
                for (FlowSample sample : recentShifts) {
                    total += sample.deltaX;
                    absTotal += Math.abs(sample.deltaX);
                    absY += Math.abs(sample.deltaY);
                    if (sample.deltaX > 0) pos++;
                    else if (sample.deltaX < 0) neg++;
                }
                float net = Math.abs(total);
                // For shifts +3, +3 and -1, purity is 5 / 7 ≈ 0.71 and sameDirRatio 2 / 3, so both
                // tests fail.
                float purity = absTotal > 0f ? net / absTotal : 0f;
                float sameDirRatio = Math.max(pos, neg) / (float) recentShifts.size();
                // Example: with absY 2, net must reach at least 5.7 or the motion counts as
                // diagonal.
                boolean diagonal = net < absY * 2.1f + 1.5f;
                if (net >= minEnergy && sameDirRatio >= 0.80f && purity >= 0.82f && !diagonal) {
                    emitSwipe(now, total > 0f ? "right" : "left");
                    return;
                }
            }
        }

        // Fallback: change moving from one edge through the center to the other edge.
        boolean ambiguousCenter = leftFrac > 0.28f && rightFrac > 0.28f && Math.abs(leftFrac - rightFrac) < 0.08f;
        if (centerFrac >= centerThreshold && (!ambiguousCenter || centerFrac >= 0.28f)) {
            lastShiftTime = now;
        }
        if (!ambiguousCenter) {
            boolean rightOnly = rightFrac >= edgeThreshold && rightFrac >= leftFrac * dominantRatio && leftFrac <= edgeClear;
            boolean leftOnly = leftFrac >= edgeThreshold && leftFrac >= rightFrac * dominantRatio && rightFrac <= edgeClear;
            // Change at the right edge, then in the center, then only at the left edge within 35
            // to 580 ms reads as "left"; the right-only case below mirrors it.
            if (leftOnly) {
                if (rightPendingTime > 0
                        && lastShiftTime >= rightPendingTime
                        && now - rightPendingTime >= 35
                        && now - rightPendingTime < 581) {
                    emitSwipe(now, "left");
                    return;
                }
                leftPendingTime = now;
            }
            if (rightOnly) {
                if (leftPendingTime > 0
                        && lastShiftTime >= leftPendingTime
                        && now - leftPendingTime >= 35
                        && now - leftPendingTime < 581) {
                    emitSwipe(now, "right");
                    return;
                }
                rightPendingTime = now;
            }
        }
        // Pending marks older than 620 ms expire.
        if (leftPendingTime > 0 && now - leftPendingTime > 620) leftPendingTime = 0;
        if (rightPendingTime > 0 && now - rightPendingTime > 620) rightPendingTime = 0;
        if (lastShiftTime > 0 && now - lastShiftTime > 620) lastShiftTime = 0;
    }

    // Normalized cross-correlation over lags [-range, range], with parabolic refinement of the peak.
    public static ShiftEstimate correlate(float[] a, float[] b, int length, int range) {
        // Ties keep the earliest lag, because only a strictly higher score replaces the best.
        float bestCorr = -2f;
        int bestShift = 0;
        // Compares a[i] with b[i + shift] for i from range up to length - range, so every lag
        // stays in bounds; for 40 columns and range 9 that is 22 samples. A positive shift means
        // the pattern in a reappears further along in b.
        int count = length - range;
        float[] scores = new float[range * 2 + 1];
        float zeroCorr = 0;
        for (int shift = -range; shift <= range; shift++) {
            float dot = 0;
            float aa = 0;
            float bb = 0;
            for (int i = range; i < count; i++) {
                float av = a[i];
                float bv = b[i + shift];
                dot += av * bv;
                aa += av * av;
                bb += bv * bv;
            }
            float denom = (float) Math.sqrt(aa * bb);
            // A flat profile has no defined correlation and scores 0.
            float corr = denom > 0.0001f ? dot / denom : 0f;
            scores[shift + range] = corr;
            if (shift == 0) zeroCorr = corr;
            if (corr > bestCorr) {
                bestCorr = corr;
                bestShift = shift;
            }
        }
        float refinedShift = bestShift;
        // The parabola fit needs a neighbor on each side, so a peak at either end keeps its
        // whole-number lag. Example: scores 0.6, 0.8 and 0.7 give an offset of 0.5 × (−0.1) /
        // (−0.3) ≈ 0.17, toward the higher neighbor.
        if (bestShift > -range && bestShift < range) {
            float left = scores[bestShift - 1 + range];
            float mid = scores[bestShift + range];
            float right = scores[bestShift + 1 + range];
            float denom = left - 2f * mid + right;
            if (Math.abs(denom) > 0.0001f) {
                float offset = 0.5f * (left - right) / denom;
                if (offset > -0.6f && offset < 0.6f) {
                    refinedShift += offset;
                }
            }
        }
        // The gain is how much the best lag beats no motion at all.
        return new ShiftEstimate(refinedShift, bestCorr, bestCorr - zeroCorr);
    }
}
