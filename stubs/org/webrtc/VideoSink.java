/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): where a video track's frames go. */
package org.webrtc;

public interface VideoSink {
}
