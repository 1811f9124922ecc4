/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): no video is coded here. */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
      boolean enableH264HighProfile) {
  }
}
