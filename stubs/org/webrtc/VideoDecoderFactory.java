/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): no video is coded here. */
package org.webrtc;

public interface VideoDecoderFactory {
}
