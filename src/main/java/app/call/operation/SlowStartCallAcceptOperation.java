/*
 * Accepts an incoming call in two steps. `execute` enables local audio, sets video, marks the call
 * ANSWERING, initialises the WebRTC call and creates a local offer. `sendRequest` sends that
 * stored offer and the extra parameters to the server through the call adapter. Success moves the
 * call to IN_CALL and tells the listener through the dispatcher. Failure disposes the call as
 * ENDED with code 9906 and the error's message as the reason. The operation is valid only in
 * RINGING or INITIAL.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.ResultCallback;

import java.util.Map;

import sdk.call.CallType;
import sdk.call.ErrorInfo;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import app.call.AbstractCall;
import app.call.CallListener;
import app.call.CallState;
import app.call.IncomingCall;

import app.call.adapter.CallAdapter;
import app.call.adapter.CallAdapterFactory;

import app.rest.RestResponse;
import app.rest.ResponseHandler;

public final class SlowStartCallAcceptOperation extends LocalOfferOperation {

    /**
     * Passed unchanged to the accept request; it may be null.
     */
    private final Map<String, String> extraParams;

    /**
     * Read from the SDK config once, when the instance is created, so a later config change does
     * not affect this operation.
     */
    private final boolean audioOnly = SdkConfig.getInstance().getCallType() == CallType.AUDIO_ONLY;
    private final boolean videoEnabled;

    public SlowStartCallAcceptOperation(AbstractCall call, Map<String, String> extraParams, boolean videoEnabled) {
        super(call);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(call, "call");

        setName("SlowStart Call Accept Operation");
        setKind("SlowStartCallAccept");
        setTag("SlowStartCallAcceptOperation");

        // An audio-only configuration forces video off. For example, AUDIO_ONLY with
        // `videoEnabled` true gives false.
        this.videoEnabled = !audioOnly && videoEnabled;

        getValidStates().addAll(
                kotlin.collections.CollectionsKt.listOf(new CallState.CallStatus[]{CallState.CallStatus.RINGING, CallState.CallStatus.INITIAL})
        );

        this.extraParams = extraParams;
    }

    private static final void notifyCallAccepted(SlowStartCallAcceptOperation operation) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operation, "operation");

        CallListener callListener = operation.getCall().listener;
        if (callListener != null) {
            AbstractCall call = operation.getCall();
            // If the call is not an `IncomingCall`, the listener receives null instead of the
            // call.
            callListener.onAcceptSucceeded(call instanceof IncomingCall ? (IncomingCall) call : null);
        }
    }

    @Override
    public void onError(ErrorInfo error) {
        LogManager.log(LogLevel.ERROR, getTag(), "Slow Start Accept Operation Failed");
        // The reason is null when the error is null.
        CallState state = new CallState(CallState.CallStatus.ENDED, error != null ? error.getMessage() : null, 9906);
        getCall().disposeCall(state);
    }

    @Override
    public void onComplete() {
        LogManager.log(LogLevel.TRACE, getTag(), "Slow Start Accept Operation Succeed");
        // The status changes before the notification is handed to `runUnlessEnded`.
        getCall().changeState(CallState.CallStatus.IN_CALL);

        getCall().getDispatcher().runUnlessEnded(
                () -> notifyCallAccepted(this),
                getCall()
        );
    }

    @Override
    public void execute(OperationCallback operationInterface) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operationInterface, "operationInterface");
        LogManager.log(LogLevel.INFO, getTag(), "SlowStartAcceptOperation Create and Set Outgoing Offer for WebRTC");

        // Local audio is always turned on for an accept, whatever the caller asked for.
        getCall().localAudio.setAudioEnabled(true);
        getCall().localAudio.setVideoEnabled(videoEnabled);
        getCall().changeState(CallState.CallStatus.ANSWERING);

        // The WebRTC call is initialised with the same video and audio-only flags before the offer
        // below is created from it.
        getCall().getWebRTCCall().initializeCall(
                videoEnabled,
                audioOnly,
                getCall().getLocalMedia(),
                getCall().getRemoteMedia()
        );

        // Audio is requested as enabled, matching `setAudioEnabled(true)` above.
        getCall().getWebRTCCall().createModifiedOffer(true, videoEnabled, false, new ResultCallback() {
            @Override
            public void onFail(ErrorInfo error) {
                LogManager.log(LogLevel.ERROR, getTag(), "Creating and Setting SlowStartAcceptOperation Outgoing Offer failed");
                operationInterface.onFail(error);
            }

            @Override
            public void onSuccess(String sdp) {
                LogManager.log(LogLevel.INFO, getTag(), "Creating and Setting SlowStartAcceptOperation Outgoing Offer finished successfully");
                // `sendRequest` reads this SDP through `getOfferSdp`, so it must be stored before
                // completion is signalled.
                setOfferSdp(sdp);
                operationInterface.onComplete();
            }
        });
    }

    @Override
    public void sendRequest(OperationCallback operationInterface) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operationInterface, "operationInterface");

        // The REST outcome is passed straight to the queue callback: an error goes to `onFail`,
        // and any response goes to `onComplete`.
        ResponseHandler responseHandler = new ResponseHandler("callControlResponse", "SlowStartCallAnswerResponseHandler") {
            @Override
            public void onError(ErrorInfo error) {
                LogManager.log(LogLevel.TRACE, SlowStartCallAcceptOperation.this.getTag(), "SlowStartCallAnswerRequestToServer failed because of : " + (error != null ? error.getMessage() : null));
                operationInterface.onFail(error);
            }

            @Override
            public void onResponse(RestResponse response) {
                LogManager.log(LogLevel.TRACE, SlowStartCallAcceptOperation.this.getTag(), "SlowStartCallAnswerRequestToServer sent successfully.");
                operationInterface.onComplete();
            }
        };

        CallAdapter adapter = CallAdapterFactory.createAdapter();
        // The accept request is sent only when the factory returns an adapter.
        if (adapter != null) {
            AbstractCall call = getCall();
            adapter.sendAcceptCall(call instanceof IncomingCall ? (IncomingCall) call : null, getOfferSdp(), extraParams, responseHandler);
        }
    }
}
