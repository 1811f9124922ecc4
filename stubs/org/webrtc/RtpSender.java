/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): the sending half of a transceiver. */
package org.webrtc;

import java.util.List;

public class RtpSender {
  private volatile MediaStreamTrack track;
  final List<String> streamIds;
  /** SSRC written into the SDP for this sender's track. */
  final long ssrc;
  volatile boolean stopped;
  private final DtmfSender dtmf = new DtmfSender(this);

  RtpSender(MediaStreamTrack track, List<String> streamIds, long ssrc) {
    this.track = track;
    this.streamIds = streamIds;
    this.ssrc = ssrc;
  }

  public MediaStreamTrack track() {
    return track;
  }

  /** False when the sender is stopped or the track is of another kind. */
  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
    if (stopped || (track != null && this.track != null && !track.kind().equals(this.track.kind()))) {
      return false;
    }
    this.track = track;
    return true;
  }

  public DtmfSender dtmf() {
    return dtmf;
  }
}
