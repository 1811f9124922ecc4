/*
 * Checks SdpCodecFilter.setPreferredCodecs against the preferred codec lists held in the SdkConfig
 * singleton. The @After hook resets both lists to null, so one test's preference does not carry
 * into the next test in the same process.
 */
package app.sdp;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.call.CodecConfig;
import sdk.call.SdkConfig;

@RunWith(RobolectricTestRunner.class)
public class SdpCodecFilterTest {
    @After
    public void noPreferredCodecs() {
        SdkConfig.getInstance().getCodecConfig().audioCodecs = null;
        SdkConfig.getInstance().getCodecConfig().videoCodecs = null;
    }

    @Test
    public void droppedPayloadTypeTakesOnlyItsOwnLines() {
        SdkConfig.getInstance().getCodecConfig().audioCodecs = new CodecConfig.AudioCodec[] {CodecConfig.AudioCodec.AC_OPUS};
        // G722's payload type 9 leaves the m= line and loses its rtpmap, but a=rtcp:9 stays,
        // because 9 there is a port, not a payload type.
        assertEquals("v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtcp:9 IN IP4 0.0.0.0\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n",
                new SdpCodecFilter().setPreferredCodecs("v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111 9\r\n"
                        + "a=rtcp:9 IN IP4 0.0.0.0\r\na=rtpmap:111 opus/48000/2\r\na=rtpmap:9 G722/8000\r\n", null));
    }

    @Test
    public void redPayloadTypeIsListedOnce() {
        SdkConfig.getInstance().getCodecConfig().videoCodecs = new CodecConfig.VideoCodec[] {CodecConfig.VideoCodec.VC_VP8};
        // With VP8 as the only preference, the red entry 116 is kept, and it appears once on the
        // m= line.
        assertEquals("m=video 9 UDP/TLS/RTP/SAVPF 96 116\r\na=rtpmap:96 VP8/90000\r\na=rtpmap:116 red/90000\r\n",
                new SdpCodecFilter().setPreferredCodecs("m=video 9 UDP/TLS/RTP/SAVPF 96 116\r\n"
                        + "a=rtpmap:96 VP8/90000\r\na=rtpmap:116 red/90000\r\n", null));
    }
}
