package com.ixroto.mobile.core.webrtc;

import com.ixroto.mobile.api.utilities.LogManager;

import java.util.List;
import java.util.Objects;

import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import app.sdp.SdpCodecFilter;
import app.sdp.SdpDescription;
import app.sdp.SdpParser;

import sdk.call.IceMode;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import sdp.Dispatcher;
import sdp.SdpUtilsKt;

/**
 * SDP callbacks from WebRTC arrive here and are re-posted on threadDispatcher; the result of each
 * step goes to completionInterface, which every entry point overwrites.
 */
public class SDPObserver implements SdpObserver {
    private String TAG = "WebRTC.SDPObserver :: ";
    /**
     * Dispatcher on which the SDP callbacks are handled.
     */
    private final Dispatcher threadDispatcher = Dispatcher.create();

    /**
     * The call on which SDP offers and answers are created and set.
     */
    WebRTCCall webRTCCall;

    /**
     * The handler just after setRemoteSDP and setLocalSDP where we can check whether all SDP message are negotiated.
     */
    SDPObserver.CompletionHandler completionInterface;

    /**
     * When false, a created SDP is passed to the handler so that the caller sets the local SDP itself,
     * unless the number of media sections changed.
     */
    boolean setLocalOfferAutomatically = true;

    /**
     * The current SDP string, after local modifications.
     */
    private String sdpString;

    /**
     * Counts completions inside createAnswer: 0 is the remote offer being set, 1 is the next
     * completion, after the answer is created.
     */
    private int step;

    /**
     * True only while setting a local SDP in ICE_VANILLA mode; setting a remote SDP always clears
     * it.
     */
    private boolean shouldWaitIceCollection;

    private enum RemoteHoldState {REMOTELY_HOLD_OLD, REMOTELY_HOLD_NOT, REMOTELY_HOLD_NEW}

    ;

    /**
     * Creates an offer on the given call; the resulting SDP is reported to the handler.
     */
    public final void createOfferToWebRTCCall(final WebRTCCall call, boolean setLocalOfferAutomatically, SDPObserver.CompletionHandler handler) {
        // Stays stored on the observer and is also read by later answers made with this instance.
        this.setLocalOfferAutomatically = setLocalOfferAutomatically;
        webRTCCall = call;
        this.completionInterface = handler;
        call.createOffer(this);
    }

    /**
     * Sets the given offer as remote SDP and then creates an answer on the call.
     * The resulting SDP is reported to the handler.
     */
    public final void createAnswer(final WebRTCCall call, SessionDescription offerSDP,
                             boolean audioEnabled, boolean videoEnabled, boolean onHold,
                             SDPObserver.CompletionHandler handler) {

        webRTCCall = call;
        // Relies on step being 0 when this starts; nothing here resets it, so a reused observer
        // needs setStep(0) first.
        setRemoteSDP(call, offerSDP, new SDPObserver.CompletionHandler() {
            @Override
            public void onCompletion(SDPObserver observer, boolean success, String sdpString) {
                if (step == 0) {
                    // Runs before success is checked, so the streams are updated even when the
                    // remote offer failed.
                    call.updateStreams(audioEnabled, videoEnabled, onHold);
                    if (success) {
                        LogManager.log(LogLevel.TRACE, TAG, "Remote SDP is set");
                        // Passes this same handler, so the answer's completion comes back here as
                        // step 1.
                        createAnswerToWebRTCCall(call, this);
                    } else {
                        LogManager.log(LogLevel.ERROR, TAG, "Error occurred while setting remote offer");
                        handler.onCompletion(observer, success, getSdpString());
                    }
                } else if (step == 1) {
                    String localSdp = getSdpString();
                    if (webRTCCall != null) {
                        webRTCCall.finishSdpNegotiation();
                    }
                    setSdpString(SdpUtilsKt.passThrough(localSdp, null));
                    handler.onCompletion(observer, success, getSdpString());
                    logSDPs();
                }
                // Incremented on failure as well, so a failed step 0 leaves step at 1.
                step++;
            }

        });

    }


    private final void createAnswerToWebRTCCall(WebRTCCall call, SDPObserver.CompletionHandler handler) {
        LogManager.log(LogLevel.INFO, TAG, "Creating answer for WebRTC call");
        completionInterface = handler;
        webRTCCall = call;
        if (call != null) {
            call.createAnswer(this);
        }

    }



    /**
     * Sets the given SDP as local description of the call.
     */
    public final void setLocalSDP(WebRTCCall call, SessionDescription sdp, CompletionHandler handler){
        completionInterface = handler;
        webRTCCall = call;
        // Vanilla ICE sends no trickled candidates, so onSetSuccess must wait for gathering before
        // reporting the local SDP.
        shouldWaitIceCollection = SdkConfig.getInstance().getIceMode() == IceMode.ICE_VANILLA;

        if (SdpUtilsKt.isNotBaselineProfile(sdp.description)) {
            LogManager.log(LogLevel.WARNING, TAG, "Default profile-level-id for H.264 updated, we may need to update PROFILE_LEVEL_ID_DEFAULT_FOR_WEBRTC value.");
        }
        LogManager.log(LogLevel.INFO, TAG, "Setting local SDP: " + sdp.description);

        sdp = new SessionDescription(sdp.type, sdp.description);
        // Kept so onSetFailure can log the SDP that was rejected.
        this.sdpString = sdp.description;
        if (call != null) {
            call.setLocalDescription(this, sdp);
        }
    }


    public void setRemoteSDP(WebRTCCall call, SessionDescription sdp, SDPObserver.CompletionHandler handler) {
        LogManager.log(LogLevel.INFO, TAG, "Setting remote SDP");
        completionInterface = handler;
        webRTCCall = call;
        shouldWaitIceCollection =  false;

        SdpCodecFilter sdpCodecFilter = new SdpCodecFilter();
        // Nested calls run innermost first: ensureCryptoLine, then limitProfileLevelId,
        // ensureH264Fmtp and finally removeRtcpFeedback.
        final String modSDPString = SdpUtilsKt.removeRtcpFeedback(SdpUtilsKt.ensureH264Fmtp(SdpUtilsKt.limitProfileLevelId(sdpCodecFilter.ensureCryptoLine(sdp.description))));

        sdp = new SessionDescription(sdp.type, modSDPString);

        // Holds the modified remote SDP until onSetSuccess replaces it with the local description,
        // if one exists.
        this.sdpString = modSDPString;
        LogManager.log(LogLevel.TRACE, TAG, "Setting remote SDP: " + modSDPString);
        if (this.webRTCCall != null) {
            this.webRTCCall.setRemoteDescription(this, sdp);
        }

    }



    protected final void logSDPs() {
        LogManager.log(LogLevel.TRACE, TAG, "SDPs are negotiated, Local SDP : \n"
                + ((webRTCCall != null && webRTCCall.getLocalSdp() != null) ? webRTCCall.getLocalSdp() : ""));
        LogManager.log(LogLevel.TRACE, TAG, "\n--------------\nRemote SDP : \n"
                + ((webRTCCall != null && webRTCCall.getRemoteSdp() != null) ? webRTCCall.getRemoteSdp() : ""));
    }


    protected final boolean isRemotelyHeldByRFC2543() {
        return remoteHoldState() == RemoteHoldState.REMOTELY_HOLD_OLD;
    }

    private RemoteHoldState remoteHoldState() {
        if (webRTCCall != null && webRTCCall.getRemoteSdp() != null) {
            List<SdpDescription> descriptions = SdpParser.parseAll(webRTCCall.getRemoteSdp());
            for (SdpDescription des : descriptions) {
                // Sections with an empty port are skipped; a port that is not numeric makes
                // parseInt throw NumberFormatException.
                if (!Objects.equals(des != null ? des.getPort() : null, "")) {
                    boolean portZero = des != null && des.getPort() != null && Integer.parseInt(des.getPort()) == 0;
                    if (!portZero && !Objects.equals(des != null ? des.getDirection() : null, "inactive") && !Objects.equals(des != null ? des.getDirection() : null, "sendonly") && !Objects.equals(des != null ? des.getAddress() : null, "0.0.0.0")) {
                        return RemoteHoldState.REMOTELY_HOLD_NOT;
                    }
                }
            }
            for (SdpDescription des : descriptions) {
                if (!Objects.equals(des != null ? des.getPort() : null, "")) {
                    boolean portZero = des != null && des.getPort() != null && Integer.parseInt(des.getPort()) == 0;
                    if (!portZero && !Objects.equals(des != null ? des.getAddress() : null, "0.0.0.0")) {
                        return RemoteHoldState.REMOTELY_HOLD_NEW;
                    }
                }
            }
            return RemoteHoldState.REMOTELY_HOLD_OLD;
        }
        return RemoteHoldState.REMOTELY_HOLD_NOT;
    }



    /**
     * Called when an SDP was set successfully. Waits for ICE gathering if needed, otherwise
     * reports the local SDP to the handler.
     */
    @Override
    public void onSetSuccess() {
        threadDispatcher.post(() -> {
            boolean sdpNegotiated = true;
            PeerConnection.IceGatheringState iceGatheringState = (webRTCCall != null && webRTCCall.connectionObserver != null)
                    ? webRTCCall.connectionObserver.getIceGatheringState() : null;
            // A missing connectionObserver gives a null state, which counts as not COMPLETE; waiting
            // also needs a local description and the vanilla flag.
            if (iceGatheringState != PeerConnection.IceGatheringState.COMPLETE
                    && webRTCCall != null && webRTCCall.getLocalSessionDescription() != null && shouldWaitIceCollection) {
                //Here means we are waiting for Ice candidates
                sdpNegotiated = false;
                // The handler is not called here; the listener reports once the completion timer
                // fires.
                IceGatheringListener iceGatheringListener = new IceGatheringListener(this);
                if (webRTCCall != null && webRTCCall.connectionObserver != null) {
                    webRTCCall.connectionObserver.startCompletionTimer(iceGatheringListener);
                }
            }
            if (sdpNegotiated) {
                //get the latest SDP
                if (webRTCCall != null && webRTCCall.getLocalSessionDescription() != null) {
                    // Even after a remote SDP is set, an existing local description replaces
                    // sdpString, so the handler receives the local SDP.
                    sdpString = (webRTCCall != null) ? webRTCCall.getLocalSessionDescription().description : null;
                }
                sdpString = SdpUtilsKt.replaceUnspecifiedAddress(sdpString);
                if (completionInterface != null) {
                    completionInterface.onCompletion(this, true, sdpString);
                }
            }
            if(webRTCCall != null)
            {
                webRTCCall.getCallState();
            }
        });
    }


    /**
     * This method is triggered when SDP creation failed.
     *
     * @param error message.
     */
    @Override
    public void onCreateFailure(String error) {
        threadDispatcher.post(() -> {
            LogManager.log(LogLevel.ERROR, TAG, "SDP Creation Failure: " + error);
            if (completionInterface != null) {
                // Reports failure with whatever sdpString was last stored, which may come from an
                // earlier step.
                completionInterface.onCompletion(this, false, sdpString);
            }
        });

    }

    /**
     * This method is triggered when an SDP was created; the SDP is adjusted on the dispatcher.
     *
     * @param origSdp created SDP.
     */
    @Override
    public void onCreateSuccess(SessionDescription origSdp) {
        threadDispatcher.post(new SdpCreatedTask(origSdp, this));
    }

    /**
     * This method is triggered when setting an SDP failed.
     *
     * @param error message.
     */
    @Override
    public void onSetFailure(String error) {
        threadDispatcher.post(() -> {
            LogManager.log(LogLevel.ERROR, TAG, "SDP Set Failure: " + error + " SDP : \n" + sdpString);
            if (completionInterface != null) {
                completionInterface.onCompletion(this, false, sdpString);
            }
        });

    }

    /**
     * Clients need to use this handler to check whether all SDP message negotiation is done.
     */
    public interface CompletionHandler {
        /**
         * negotiated is false on any create or set failure; sdpString may still be non-null then.
         */
        void onCompletion(SDPObserver observer, boolean negotiated, String sdpString);
    }



    public final String getTAG() {
        return TAG;
    }

    public final void setTAG(String TAG) {
        this.TAG = TAG;
    }

    public final String getSdpString() {
        return sdpString;
    }

    public final int getStep() {
        return step;
    }

    public final void setSdpString(String sdpString) {
        this.sdpString = sdpString;
    }

    public final void setStep(int step) {
        this.step = step;
    }

}
