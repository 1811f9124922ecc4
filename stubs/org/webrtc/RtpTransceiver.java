/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): one m-line's sender and receiver. */
package org.webrtc;

public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

  private final MediaStreamTrack.MediaType mediaType;
  private volatile RtpTransceiverDirection direction;
  final RtpSender sender;
  private final RtpReceiver receiver;
  /** The m-line's a=mid once offered or matched to a remote m-line, else null. */
  volatile String mid;
  /** Set once the remote side is seen sending on this m-line (its track was reported). */
  volatile boolean receiving;

  RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction, RtpSender sender,
      RtpReceiver receiver) {
    this.mediaType = mediaType;
    this.direction = direction;
    this.sender = sender;
    this.receiver = receiver;
  }

  public MediaStreamTrack.MediaType getMediaType() {
    return mediaType;
  }

  public RtpTransceiverDirection getDirection() {
    return direction;
  }

  /** False once stopped. */
  public boolean setDirection(RtpTransceiverDirection direction) {
    if (sender.stopped) {
      return false;
    }
    this.direction = direction;
    return true;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }

  public void stop() {
    sender.stopped = true;
    direction = RtpTransceiverDirection.INACTIVE;
    receiver.track().end();
  }

  boolean isStopped() {
    return sender.stopped;
  }
}
