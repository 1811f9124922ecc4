/*
 * Answers a server-driven call update with a fresh local offer and then brings the call's hold
 * status in line with the WebRTC session. `execute` works out video from the call's media
 * attributes and the SDK call type, then creates the offer and stores its SDP. `sendRequest` sends
 * that SDP through the adapter's `respondCallUpdate`. Both `onComplete` and `onError` run the same
 * hold-state refresh, so the status is reconciled whatever the outcome. `canExecute` allows
 * execution only while the command queue is IDLE or CREATING_OFFER.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.ResultCallback;

import sdk.call.CallType;
import sdk.call.ErrorInfo;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import app.call.AbstractCall;
import app.call.CallState;
import app.call.MediaAttributes;

import app.rest.RestResponse;
import app.rest.ResponseHandler;

import app.call.adapter.CallAdapter;
import app.call.adapter.CallAdapterFactory;

public final class SlowStartRemoteOfferOperation extends LocalOfferOperation {

    public SlowStartRemoteOfferOperation(AbstractCall call) {
        super(call);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(call, "call");

        setName("Slow Start Remote Offer Operation");
        setKind("SlowStartRemoteOffer");
        setTag("SlowStartRemoteOfferOperation");
    }

    private final void refreshState() {
        updateCallState();
    }

    /**
     * When WebRTC reports hold, IN_CALL becomes REMOTELY_HELD and ON_HOLD becomes ON_DOUBLE_HOLD.
     * Without hold, REMOTELY_HELD becomes IN_CALL and ON_DOUBLE_HOLD becomes ON_HOLD. Any other
     * status is left unchanged. For example, an ON_HOLD call whose session reports hold ends up
     * ON_DOUBLE_HOLD.
     */
    private final void updateCallState() {
        if (getCall().getWebRTCCall().getCallState().onHold) {
            if (getCall().getState().getState() == CallState.CallStatus.IN_CALL) {
                getCall().changeState(CallState.CallStatus.REMOTELY_HELD);
            } else if (getCall().getState().getState() == CallState.CallStatus.ON_HOLD) {
                getCall().changeState(CallState.CallStatus.ON_DOUBLE_HOLD);
            }
        } else {
            if (getCall().getState().getState() == CallState.CallStatus.REMOTELY_HELD) {
                getCall().changeState(CallState.CallStatus.IN_CALL);
            } else if (getCall().getState().getState() == CallState.CallStatus.ON_DOUBLE_HOLD) {
                getCall().changeState(CallState.CallStatus.ON_HOLD);
            }
        }
        LogManager.log(LogLevel.TRACE, getTag(), "Call state change to : " + getCall().getState().getState());
    }

    @Override
    public void onError(ErrorInfo error) {
        LogManager.log(LogLevel.ERROR, getTag(), "Slow Start Remote Offer Operation failed");
        // The refresh also runs on failure, so the status still follows whatever hold flag the
        // WebRTC call holds now.
        refreshState();
    }

    @Override
    public void onComplete() {
        LogManager.log(LogLevel.INFO, getTag(), "Slow Start Remote Offer Operation finished successfully");
        refreshState();
    }

    @Override
    public void execute(final OperationCallback operationInterface) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operationInterface, "operationInterface");

        LogManager.log(LogLevel.INFO, getTag(), "SlowStartRemoteOfferOperation outgoing offer creating for WebRTC");

        MediaAttributes mediaAttributes = getCall().getMediaAttributes();

        // Unlike the accept operation, the call type is read on each execute.
        boolean audioOnly = SdkConfig.getInstance().getCallType() == CallType.AUDIO_ONLY;
        // Video is forced off for an audio-only configuration, whatever the media attributes say.
        boolean videoEnabled = !audioOnly && mediaAttributes.isVideoEnabled();

        // The same video flag goes to both the WebRTC call and the local audio state, so they
        // agree before the offer is built.
        getCall().getWebRTCCall().setVideoEnabled(videoEnabled);
        getCall().localAudio.setVideoEnabled(videoEnabled);

        // The last boolean is true only when the current status is ON_HOLD or ON_DOUBLE_HOLD.
        getCall().getWebRTCCall().createVideoOffer(audioOnly, mediaAttributes.isAudioEnabled(), videoEnabled, getCall().getState().getState() == CallState.CallStatus.ON_HOLD || getCall().getState().getState() == CallState.CallStatus.ON_DOUBLE_HOLD, new ResultCallback() {
            @Override
            public void onFail(ErrorInfo error) {
                LogManager.log(LogLevel.ERROR, getTag(), "Creating outgoing offer for slowStartRemote failed");
                operationInterface.onFail(error);
            }

            @Override
            public void onSuccess(String sdp) {
                LogManager.log(LogLevel.TRACE, getTag(), "Creating outgoing offer for slowStartRemote succeeded");
                // Stored before completion so that `sendRequest` can send it via `getOfferSdp`.
                setOfferSdp(sdp);
                operationInterface.onComplete();
            }
        });
    }

    @Override
    public boolean canExecute() {
        // The check uses the queue state only; the call status is not consulted.
        return getCall().getCommandQueue().getState() == ExecutorState.IDLE || getCall().getCommandQueue().getState() == ExecutorState.CREATING_OFFER;
    }

    @Override
    public void sendRequest(final OperationCallback operationInterface) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operationInterface, "operationInterface");

        ResponseHandler responseHandler = new ResponseHandler("callControlResponse", "SlowStartCallUpdateResponseHandler") {
            @Override
            public void onError(ErrorInfo error) {
                LogManager.log(LogLevel.TRACE, SlowStartRemoteOfferOperation.this.getTag(), "sendSlowStartRespondCallUpdateToServer failed because of : " + (error != null ? error.getMessage() : null));
                operationInterface.onFail(error);
            }

            @Override
            public void onResponse(RestResponse response) {
                LogManager.log(LogLevel.TRACE, SlowStartRemoteOfferOperation.this.getTag(), "sendSlowStartRespondCallUpdateToServer sent successfully.");
                operationInterface.onComplete();
            }
        };

        CallAdapter adapter = CallAdapterFactory.createAdapter();
        // The response is sent only when the factory returns an adapter. Any REST response counts
        // as success.
        if (adapter != null) {
            adapter.respondCallUpdate(getCall(), getOfferSdp(), responseHandler);
        }
    }
}
