/*
 * A plain mutable holder: each field is set on its own and stays null until set, except the RTP
 * map list, which starts empty.
 */
package app.sdp;

import java.util.ArrayList;

/** What SdpParser reads from one level (session, audio or video) of an SDP. */
public class SdpDescription {
    /**
     * Which part of the SDP a description covers; it is set with setLevel.
     */
    public enum Level {
        AUDIO,
        VIDEO,
        SESSION
    }

    private Level level;
    /**
     * The port is kept as text, not as a number.
     */
    private String port;
    private String address;
    private String direction;
    /**
     * Starts empty; getRtpMaps returns this live list, so callers may add to it, and setRtpMaps
     * replaces it.
     */
    private ArrayList<String> rtpMaps = new ArrayList<>();
    private String ssrc;
    private String cryptoKey;
    /**
     * The raw text is stored as given, alongside the parsed fields.
     */
    private String rawText;

    public void setLevel(Level level) {
        this.level = level;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public ArrayList<String> getRtpMaps() {
        return rtpMaps;
    }

    public void setRtpMaps(ArrayList<String> rtpMaps) {
        this.rtpMaps = rtpMaps;
    }

    public String getSsrc() {
        return ssrc;
    }

    public void setSsrc(String ssrc) {
        this.ssrc = ssrc;
    }

    public void setCryptoKey(String cryptoKey) {
        this.cryptoKey = cryptoKey;
    }

    public String getRawText() {
        return rawText;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }
}
