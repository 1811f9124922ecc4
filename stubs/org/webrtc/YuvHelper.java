/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): rotates I420 pictures in Java. */
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvHelper {
  /** Writes the rotated picture to dst as packed I420: Y, then U, then V, each as wide as its rotated plane. */
  public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV,
      int srcStrideV, ByteBuffer dst, int srcWidth, int srcHeight, int rotationMode) {
    int chromaWidth = (srcWidth + 1) / 2;
    int chromaHeight = (srcHeight + 1) / 2;
    rotatePlane(srcY, srcStrideY, srcWidth, srcHeight, dst, 0, rotationMode);
    rotatePlane(srcU, srcStrideU, chromaWidth, chromaHeight, dst, srcWidth * srcHeight, rotationMode);
    rotatePlane(srcV, srcStrideV, chromaWidth, chromaHeight, dst, srcWidth * srcHeight + chromaWidth * chromaHeight,
        rotationMode);
  }

  private static void rotatePlane(ByteBuffer src, int stride, int width, int height, ByteBuffer dst, int offset,
      int rotation) {
    int dstWidth = rotation % 180 == 0 ? width : height;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int dx = rotation == 90 ? height - 1 - y : rotation == 180 ? width - 1 - x : rotation == 270 ? y : x;
        int dy = rotation == 90 ? x : rotation == 180 ? height - 1 - y : rotation == 270 ? width - 1 - x : y;
        dst.put(offset + dy * dstWidth + dx, src.get(y * stride + x));
      }
    }
  }
}
