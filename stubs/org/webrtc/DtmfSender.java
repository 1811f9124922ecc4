/*
 * Stand-in for the WebRTC library (its native media engine cannot run on a JVM): DTMF on an audio sender. No
 * audio is sent, so accepted tones are only recorded; tones() gives all of them in order.
 */
package org.webrtc;

import java.util.Locale;

public class DtmfSender {
  private static final String VALID_TONES = "0123456789ABCD*#,";

  private final RtpSender sender;
  private final StringBuilder tones = new StringBuilder();

  DtmfSender(RtpSender sender) {
    this.sender = sender;
  }

  /** True for an audio sender that has a track and is not stopped. */
  public boolean canInsertDtmf() {
    MediaStreamTrack track = sender.track();
    return track != null && track.mediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO && !sender.stopped;
  }

  /** Tones from "0-9A-D*#," (comma is a pause), duration 40-6000 ms, gap at least 30 ms; otherwise false. */
  public boolean insertDtmf(String tones, int duration, int interToneGap) {
    if (tones == null || !canInsertDtmf() || duration < 40 || duration > 6000 || interToneGap < 30) {
      return false;
    }
    String upper = tones.toUpperCase(Locale.ROOT);
    for (int i = 0; i < upper.length(); i++) {
      if (VALID_TONES.indexOf(upper.charAt(i)) < 0) {
        return false;
      }
    }
    synchronized (this.tones) {
      this.tones.append(upper);
    }
    Logging.log(Logging.Severity.LS_INFO, "DtmfSender", "Inserted DTMF " + upper + " (" + duration + " ms, gap "
        + interToneGap + " ms)");
    return true;
  }

  public String tones() {
    synchronized (this.tones) {
      return tones.toString();
    }
  }
}
