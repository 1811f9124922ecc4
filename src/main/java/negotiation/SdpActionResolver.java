package negotiation;

import com.ixroto.mobile.core.webrtc.WebRTCCall;

/**
 * Decides what to do with a remote SDP: nothing when it repeats the last one, otherwise set it;
 * a changed ICE user fragment or DTLS fingerprint means a new session, which needs a reset.
 */
public final class SdpActionResolver {
    public enum SdpAction {
        SDP_ACTION_NONE,
        SDP_ACTION_SET,
        SDP_ACTION_WA,
        SDP_ACTION_RESET
    }

    private SdpActionResolver() {
    }

    public static SdpAction resolve(WebRTCCall call, String previousRemote, String newRemote, String currentRemote, String currentLocal) {
        if (newRemote != null && newRemote.equals(previousRemote)) {
            return SdpAction.SDP_ACTION_NONE;
        }
        if (currentRemote != null && (!sameLine(currentRemote, newRemote, "a=ice-ufrag:") || !sameLine(currentRemote, newRemote, "a=fingerprint:"))) {
            return SdpAction.SDP_ACTION_RESET;
        }
        return SdpAction.SDP_ACTION_SET;
    }

    private static boolean sameLine(String first, String second, String prefix) {
        return String.valueOf(lineOf(first, prefix)).equals(String.valueOf(lineOf(second, prefix)));
    }

    private static String lineOf(String sdp, String prefix) {
        if (sdp == null) {
            return null;
        }
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }
}
