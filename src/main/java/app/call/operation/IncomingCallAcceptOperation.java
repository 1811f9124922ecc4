/*
 * Accepts an incoming call through the remote offer handling, using the caller's offer SDP and
 * adding INITIAL and RINGING as allowed states. It records whether the offer has a video media
 * line and refuses to execute when video is allowed but not offered. Its reject hook only logs and
 * sends nothing to the server.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;

import java.util.Arrays;

import sdk.call.LogLevel;

import app.call.AbstractCall;
import app.call.CallState;

/**
 * Operation that accepts an incoming call; when video is allowed the offer must contain video.
 */

public class IncomingCallAcceptOperation extends RemoteOfferOperation {

    private boolean offersVideo;
    private boolean allowVideo;

    public IncomingCallAcceptOperation(AbstractCall call, String sdp, boolean allowVideo) {
        super(call, sdp, null);
        getValidStates().addAll(Arrays.asList(CallState.CallStatus.INITIAL, CallState.CallStatus.RINGING));
        // This is a plain substring test: any SDP containing "m=video" counts as offering video,
        // and a null SDP gives false.
        offersVideo = sdp != null && sdp.contains("m=video");
        this.allowVideo = allowVideo;
    }

    public final boolean getOffersVideo() {
        return offersVideo;
    }

    public final boolean getAllowVideo() {
        return allowVideo;
    }

    @Override
    public boolean canExecute() {
        // Example: with allowVideo true and an audio-only offer, this is false even in RINGING;
        // with allowVideo false, the offer's media is ignored.
        return getValidStates().contains(getCall().getState().getState()) && ((!allowVideo) || (offersVideo));
    }

    @Override
    public void sendRespondCallUpdateReject() {
        LogManager.log(LogLevel.INFO, getTag(), "Ignored to send reject request to server for incoming call accept operation");
    }
}
