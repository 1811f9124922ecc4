/*
 * A CallOperation that starts an outgoing call in two steps. execute moves the call to DIALING,
 * initializes the WebRTC call with the call's local and remote media, and creates the offer.
 * sendRequest sends getSdp() and the extra params through a CallAdapter. onComplete and onError
 * report the outcome to the call's listener through the call's dispatcher.
 */
package app.call.operation;

import java.util.Map;

import com.ixroto.mobile.api.utilities.LogManager;

import app.call.CallListener;
import app.call.CallState;
import app.call.OutgoingCall;
import app.call.adapter.CallAdapter;
import app.call.adapter.CallAdapterFactory;
import app.config.AnonymousModeHolder;
import sdk.call.AuthMode;
import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

/**
 * Starts an outgoing call: DIALING, our offer, then callStart to the server. The far end's answer
 * comes later as "respondCallUpdate" (an AnswerOperation), so this operation does not wait for it.
 */
public final class WebRtcCallRequest extends CallOperation<OutgoingCall> {
    private final Map<String, String> params;

    public WebRtcCallRequest(OutgoingCall call, CallType type, Map<String, String> params) {
        super(call, type);
        setName("StartCallOperation");
        setKind("OutgoingCall");
        setTag("StartCallOperation");
        this.params = params;
    }

    @Override
    public void execute(OperationCallback operationInterface) {
        getCall().changeState(CallState.CallStatus.DIALING);
        // Video is set only for CST_VIDEO and the second flag only for CST_AUDIO_ONLY, so any
        // other type passes false for both.
        getCall().getWebRTCCall().initializeCall(getCallType() == CallType.CST_VIDEO,
                getCallType() == CallType.CST_AUDIO_ONLY,
                getCall().getLocalMedia(),
                getCall().getRemoteMedia());
        getCall().getWebRTCCall().createRenegotiationOffer(true, getCallType() == CallType.CST_VIDEO, false, createOfferListener(operationInterface));
    }

    @Override
    public void sendRequest(OperationCallback operationInterface) {
        LogManager.log(LogLevel.INFO, getTag(), "Sending call start request to server");
        AuthMode mode = AnonymousModeHolder.getInstance().getAuthMode();
        // Only the two anonymous modes pick callMeResponse as the response name; every other mode
        // picks callControlResponse.
        boolean anonymous = mode == AuthMode.REGULAR_ANONYMOUS || mode == AuthMode.TOKEN_BASED_ANONYMOUS;
        CallAdapter adapter = CallAdapterFactory.createAdapter();
        adapter.outgoingCall(getCall(), getSdp(), params,
                createSessionDataHandler(anonymous ? "callMeResponse" : "callControlResponse", "CallStartResponseHandler", operationInterface));
    }

    @Override
    public void onComplete() {
        // The listener is read when the posted task runs, so a listener cleared in the meantime is
        // skipped.
        getCall().getDispatcher().post(() -> {
            CallListener listener = getCall().listener;
            if (listener != null) {
                listener.onEstablishSucceeded(getCall());
            }
        });
    }

    @Override
    public void onError(ErrorInfo error) {
        // The call is disposed as ENDED before its listener hears of the failure; a null error
        // leaves the state's message null.
        getCall().disposeCall(new CallState(CallState.CallStatus.ENDED, error != null ? error.getMessage() : null, 9906));
        getCall().getDispatcher().post(() -> {
            CallListener listener = getCall().listener;
            if (listener != null) {
                listener.onEstablishFailed(getCall(), error);
            }
        });
    }
}
