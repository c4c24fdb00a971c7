package com.ixtator.ftms;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/** A camera frame of plain luma values, as the front camera's ImageReader hands them over. */
public class LumaImage extends Image {
  final int width;
  final int height;
  final ByteBuffer luma;

  LumaImage(int width, int height, byte[] luma) {
    this.width = width;
    this.height = height;
    this.luma = ByteBuffer.wrap(luma);
  }

  /** A textured scene with a dark vertical band (a hand) whose left edge is at handX, or none. */
  static LumaImage scene(int handX, int handWidth) {
    int w = 160, h = 120;
    byte[] data = new byte[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int v = 100 + (int) (35 * Math.sin(x / 6.0) * Math.cos(y / 8.0));
        if (x >= handX && x < handX + handWidth) v = 25;
        data[y * w + x] = (byte) v;
      }
    }
    return new LumaImage(w, h, data);
  }

  /** A covered lens: dark and flat. */
  static LumaImage covered() {
    byte[] data = new byte[160 * 120];
    java.util.Arrays.fill(data, (byte) 6);
    return new LumaImage(160, 120, data);
  }

  @Override public int getFormat() { return ImageFormat.YUV_420_888; }
  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public long getTimestamp() { return 0; }
  @Override public int getTransform() { return 0; }
  @Override public int getScalingMode() { return 0; }
  @Override public void close() {}
  @Override public Plane[] getPlanes() {
    return new Plane[] {new Plane() {
      @Override public int getRowStride() { return width; }
      @Override public int getPixelStride() { return 1; }
      @Override public ByteBuffer getBuffer() { return luma.duplicate(); }
    }};
  }
}
