/*
 * Accepts an incoming call whose offer came from the remote side. execute enables local audio,
 * sets video from allowVideo and moves the call to ANSWERING, then stores a local answer, either
 * reusing one WebRTC already holds or building one with handleRemoteOffer. sendRequest sends the
 * stored answer with the caller's headers through a call adapter, so it depends on execute having
 * set the local SDP first. Success moves the call to IN_CALL and notifies the listener; any error
 * disposes the call as ENDED.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.ResultCallback;

import java.util.Map;

import sdk.call.ErrorInfo;
import sdk.call.IceMode;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import app.call.AbstractCall;
import app.call.CallListener;
import app.call.CallState;
import app.call.CallState.CallStatus;
import app.call.IncomingCall;

import app.call.adapter.CallAdapter;
import app.call.adapter.CallAdapterFactory;

import app.rest.ResponseHandler;
import app.rest.RestResponse;

public final class IncomingCallAcceptRemoteOfferOperation extends IncomingCallAcceptOperation {

    /**
     * Kept as given at construction and forwarded unchanged with the accept request.
     */
    private final Map<String, String> headers;

    public IncomingCallAcceptRemoteOfferOperation(AbstractCall call, String remoteSDP, boolean allowVideo, Map<String, String> headers) {
        super(call, remoteSDP, allowVideo);
        setName("Incoming Call Accept Remote Offer Operation");
        setKind("IncomingCallAccept");
        setTag("ICallAcceptRemoteOfferOperation");
        this.headers = headers;
    }

    private static final void notifyAcceptFailed(IncomingCallAcceptRemoteOfferOperation operation, ErrorInfo error) {
        LogManager.log(LogLevel.ERROR, operation.getTag(), "Accept Call Failed");
        CallListener callListener = operation.getCall().listener;
        if (callListener != null) {
            AbstractCall call = operation.getCall();
            // A call that is not an IncomingCall reaches the listener as null.
            callListener.onAcceptFailed(call instanceof IncomingCall ? (IncomingCall) call : null, error);
        }
    }

    private static final void notifyAcceptSucceeded(IncomingCallAcceptRemoteOfferOperation operation) {
        LogManager.log(LogLevel.TRACE, operation.getTag(), "Accept Call Succeed");
        CallListener callListener = operation.getCall().listener;
        if (callListener != null) {
            AbstractCall call = operation.getCall();
            callListener.onAcceptSucceeded(call instanceof IncomingCall ? (IncomingCall) call : null);
        }
    }

    private final void createAndSetAnswerOffer(OperationCallback operationInterface) {
        // The audio and video flags are read from localAudio, which execute sets before calling
        // this, so that order matters. String.valueOf turns a null remote SDP into the text
        // "null".
        getCall().getWebRTCCall().handleRemoteOffer(String.valueOf(getRemoteSdp()), getCall().localAudio.isAudioEnabled(), getCall().localAudio.isVideoEnabled(), new ResultCallback() {
            @Override
            public void onFail(ErrorInfo error) {
                operationInterface.onFail(error);
            }

            @Override
            public void onSuccess(String sdp) {
                // Stored before completion so sendRequest can send it as the local SDP.
                setLocalSdp(sdp);
                operationInterface.onComplete();
            }
        });
    }

    @Override
    public void onError(ErrorInfo error) {
        // Any failure ends the call. The listener is posted first (runUnlessEnded drops it once the
        // call is ENDED), then the call is disposed with ENDED and the error message, null when
        // there is no error, so the listener runs after the disposal.
        getCall().getDispatcher().runUnlessEnded(() -> notifyAcceptFailed(this, error), getCall());
        CallState callState = new CallState(CallStatus.ENDED, error != null ? error.getMessage() : null, 9906);
        getCall().disposeCall(callState);
    }

    @Override
    public void onComplete() {
        // The state becomes IN_CALL before the listener notification is queued.
        getCall().changeState(CallStatus.IN_CALL);
        getCall().getDispatcher().runUnlessEnded(() -> notifyAcceptSucceeded(this), getCall());
    }

    @Override
    public void execute(OperationCallback operationInterface) {
        LogManager.log(LogLevel.INFO, getTag(), "ICallAcceptOperation outgoing offer creating for WebRTC");
        // Audio is always enabled and video follows allowVideo; these must be set before either
        // answer path reads them.
        getCall().localAudio.setAudioEnabled(true);
        getCall().localAudio.setVideoEnabled(getAllowVideo());
        getCall().changeState(CallStatus.ANSWERING);
        // With trickle ICE an already prepared local SDP is reused unless video is enabled
        if (SdkConfig.getInstance().getIceMode() == IceMode.ICE_TRICKLE && getCall().getWebRTCCall().getLocalSdp() != null) {
            // With video enabled, a fresh answer is created instead of reusing the prepared SDP.
            // initializeCall is skipped in both branches.
            if (getCall().localAudio.isVideoEnabled()) {
                createAndSetAnswerOffer(operationInterface);
                return;
            }
            // Audio-only trickle case: the SDP WebRTC already holds becomes the answer and the
            // operation completes at once, with no WebRTC callback.
            setLocalSdp(getCall().getWebRTCCall().getLocalSdp());
            operationInterface.onComplete();
            return;
        }
        // Without trickle ICE or without a prepared SDP, WebRTC is initialized with the call's
        // local and remote media before the answer is built.
        getCall().getWebRTCCall().initializeCall(getAllowVideo(), !getOffersVideo(), getCall().getLocalMedia(), getCall().getRemoteMedia());
        createAndSetAnswerOffer(operationInterface);
    }

    @Override
    public void sendRequest(OperationCallback operationInterface) {
        LogManager.log(LogLevel.INFO, getTag(), "Sending accept call request to server");

        ResponseHandler responseHandler = new ResponseHandler("callControlResponse", "ICallAnswerResponseHandler") {
            @Override
            public void onError(ErrorInfo error) {
                LogManager.log(LogLevel.TRACE, IncomingCallAcceptRemoteOfferOperation.this.getTag(), "sendICallAnswerRequestToServer failed because of : " + (error != null ? error.getMessage() : null));
                operationInterface.onFail(error);
            }

            @Override
            public void onResponse(RestResponse response) {
                // The "callRestSent" metric is recorded only on a successful response, before
                // completion is reported.
                IncomingCallAcceptRemoteOfferOperation.this.getCall().onSessionUpdate("callMetric", "callRestSent", System.currentTimeMillis());
                LogManager.log(LogLevel.TRACE, IncomingCallAcceptRemoteOfferOperation.this.getTag(), "sendICallAnswerRequestToServer sent successfully.");
                operationInterface.onComplete();
            }
        };

        CallAdapter callAdapter = CallAdapterFactory.createAdapter();
        // With no adapter, nothing is sent and neither callback is called, so the operation
        // callback is never reached from here.
        if (callAdapter != null) {
            AbstractCall call = getCall();
            callAdapter.sendAcceptCall(call instanceof IncomingCall ? (IncomingCall) call : null, getLocalSdp(), headers, responseHandler);
        }
    }
}
