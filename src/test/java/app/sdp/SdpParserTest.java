/*
 * Checks that SdpParser takes the first a=ssrc value within each media section, so audio gives
 * 1001 and video gives 2001.
 */
package app.sdp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SdpParserTest {
    @Test
    public void audioAndVideoKeepTheirFirstSsrc() {
        String sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=ssrc:1001 cname:a\r\na=ssrc:1002 cname:a\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=ssrc:2001 cname:v\r\na=ssrc:2002 cname:v\r\n";
        assertEquals("1001", SdpParser.parseAudio(sdp).getSsrc());
        assertEquals("2001", SdpParser.parseVideo(sdp).getSsrc());
    }
}
