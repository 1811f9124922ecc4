/*
 * Checks that limitProfileLevelId, ensureH264Fmtp and removeRtcpFeedback, applied in that order to
 * one video section, drop the rtcp-fb line, rewrite an existing H264 profile-level-id and add an
 * fmtp line to the H264 payload that has none.
 */
package sdp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SdpUtilsTest {
  private static final String VIDEO = "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98\r\n"
      + "a=rtpmap:96 VP8/90000\r\na=rtcp-fb:96 nack\r\n"
      + "a=rtpmap:97 H264/90000\r\na=fmtp:97 packetization-mode=1;profile-level-id=640c1f\r\n"
      + "a=rtpmap:98 H264/90000\r\n";

  /** The remote SDP passes these three on its way to the peer connection (SDPObserver.setRemoteSDP). */
  @Test
  public void remoteSdpGetsBaselineH264AndNoFeedback() {
    // Payload 97 keeps packetization-mode=1 while 640c1f becomes 42e01f, payload 98 gains only a
    // profile-level-id line, and the VP8 rtpmap line stays as it was.
    assertEquals("m=video 9 UDP/TLS/RTP/SAVPF 96 97 98\r\n"
        + "a=rtpmap:96 VP8/90000\r\n"
        + "a=rtpmap:97 H264/90000\r\na=fmtp:97 packetization-mode=1;profile-level-id=42e01f\r\n"
        + "a=rtpmap:98 H264/90000\r\na=fmtp:98 profile-level-id=42e01f\r\n",
        SdpUtilsKt.removeRtcpFeedback(SdpUtilsKt.ensureH264Fmtp(SdpUtilsKt.limitProfileLevelId(VIDEO))));
  }
}
