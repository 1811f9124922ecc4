/*
 * Joins two existing calls into a three-way call. canExecute requires the inherited check to pass
 * and both referenced calls to be found through the call manager, each IN_CALL or ON_HOLD. execute
 * moves the call to JOINING, initialises WebRTC media for the call type and creates a
 * renegotiation offer. sendRequest posts the join with the SDP and params, binds the returned
 * session data and then completes. Completion sets IN_CALL and notifies the listener through the
 * dispatcher; failure disposes the call as ENDED and notifies the listener of the failed join.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.ResultCallback;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import app.call.AbstractCall;
import app.call.CallListener;
import app.call.CallManager;
import app.call.CallServiceBase;
import app.call.CallState;
import app.call.ThreeWayCall;
import app.call.adapter.CallAdapter;
import app.call.adapter.CallAdapterFactory;
import app.rest.RestResponse;
import app.rest.ResponseHandler;

/**
 * An operation implementation that will be executed to create 3Way call
 */

public final class ThreeWayJoinOperation extends CallOperation<ThreeWayCall> implements AnswerHandler {

    /**
     * These are the states each of the two joined calls must be in. They are separate from the
     * operation's own valid states, which super.canExecute checks.
     */
    private final ArrayList<CallState.CallStatus> joinStates;
    /**
     * Extra parameters, forwarded unchanged to the adapter's joinCall.
     */
    private final Map<String, String> params;

    /**
     * Create a join operation for the given three-way call. Once the server accepts the join
     * request, the call is bound to the returned session data.
     *
     * @param type : {@link CallType}
     */
    public ThreeWayJoinOperation(ThreeWayCall call, CallType type, Map<String, String> params) {
        super(call, type);
        setName("JoinCallOperation");
        setKind("ThreeWayCall");
        setTag("JoinCallOperation");
        joinStates = new ArrayList<>();
        joinStates.add(CallState.CallStatus.IN_CALL);
        joinStates.add(CallState.CallStatus.ON_HOLD);
        this.params = params;
    }

    /**
     * The static helpers take the operation explicitly; when the listener is null, nothing is
     * notified.
     */
    private static void notifyJoinFailed(ThreeWayJoinOperation operation, ErrorInfo error) {
        CallListener listener = operation.getCall().listener;
        if (listener != null) {
            listener.onJoinFailed(operation.getCall(), error);
        }
    }

    private static void notifyJoinCreated(ThreeWayJoinOperation operation) {
        LogManager.log(LogLevel.TRACE, operation.getTag(), "Threeway call created succeed");
        CallListener listener = operation.getCall().listener;
        if (listener != null) {
            listener.onJoinSucceeded(operation.getCall());
        }
    }

    @Override
    public void setAnswer(String answerSdp, ResultCallback webRTCHandler) {
        // Unlike LocalOfferOperation.setAnswer, this passes only the answer and no offer SDP; a
        // null answer becomes the text "null".
        getCall().getWebRTCCall().handleRemoteAnswer(String.valueOf(answerSdp), false, webRTCHandler);
    }

    @Override
    public void onError(ErrorInfo error) {
        LogManager.log(LogLevel.ERROR, getTag(), "Threeway call created failed");
        CallState callState = new CallState(CallState.CallStatus.ENDED, (error != null ? error.getMessage() : null), 9906);
        // The call is disposed right away, while the listener is told later through the
        // dispatcher, so the listener sees a call that has already ended.
        getCall().disposeCall(callState);
        getCall().getDispatcher().post(() -> notifyJoinFailed(this, error));
    }

    @Override
    public void onComplete() {
        // The state moves to IN_CALL before the success notification is posted.
        getCall().changeState(CallState.CallStatus.IN_CALL);
        getCall().getDispatcher().post(() -> notifyJoinCreated(this));
    }

    @Override
    public void execute(OperationCallback operationInterface) {
        LogManager.log(LogLevel.INFO, getTag(), "JoinCallOperation outgoing offer creating for WebRTC");
        getCall().changeState(CallState.CallStatus.JOINING);
        // The video flag is set only for CST_VIDEO and the audio-only flag only for
        // CST_AUDIO_ONLY; any other type sets neither.
        getCall().getWebRTCCall().initializeCall(getCallType() == CallType.CST_VIDEO,
                getCallType() == CallType.CST_AUDIO_ONLY,
                getCall().getLocalMedia(),
                getCall().getRemoteMedia());

        ResultCallback offerListener = createOfferListener(operationInterface);

        getCall().getWebRTCCall().createRenegotiationOffer(true, getCallType() == CallType.CST_VIDEO, false, offerListener);
    }

    @Override
    public boolean canExecute() {
        AbstractCall firstCall = null;

        // The call manager is looked up once for each call; a missing manager or an unknown call
        // id leaves that reference null, which makes canExecute false.
        CallServiceBase service = CallManager.Companion.getInstance();
        if (service != null) {
            firstCall = service.findCall(getCall().getFirstCall());
        }

        AbstractCall secondCall = null;
        service = CallManager.Companion.getInstance();
        if (service != null) {
            secondCall = service.findCall(getCall().getSecondCall());
        }

        // Example: a first call ON_HOLD and a second call IN_CALL pass this check; if either is
        // JOINING or ENDED, the join is refused.
        return super.canExecute()
                && firstCall != null && secondCall != null
                && joinStates.contains(firstCall.getState().getState())
                && joinStates.contains(secondCall.getState().getState());
    }

    @Override
    public void sendRequest(final OperationCallback operationInterface) {
        LogManager.log(LogLevel.INFO, getTag(), "Sending join call request to server");
        CallAdapter adapter = CallAdapterFactory.createAdapter();
        if (adapter != null) {
            // When the factory returns no adapter, nothing is sent and neither callback path runs.
            adapter.joinCall(getCall(), getSdp(), params, new ResponseHandler("callControlResponse", "JoinCallStartResponse") {

                @Override
                public void onError(ErrorInfo error) {
                    // The failure is reported before it is logged.
                    operationInterface.onFail(error);
                    LogManager.log(LogLevel.ERROR, getTag(), "sendJoinCallRequest to server fail");
                }

                @Override
                public void onResponse(RestResponse response) {
                    LogManager.log(LogLevel.INFO, getTag(), "sendJoinCallRequest to server successfully");
                    JSONObject json;
                    try {
                        // A null response becomes the text "null", which is not a JSON object, so
                        // parsing throws JSONException and ends on the 4006 path.
                        json = new JSONObject(String.valueOf(response != null ? response.body : null));
                        // sessionData is bound before completion, so onComplete runs on a call
                        // already tied to the server session; a missing callControlResponse or
                        // sessionData key also throws JSONException.
                        getCall().bindCallId(json.getJSONObject("callControlResponse").getString("sessionData"));
                        operationInterface.onComplete();
                    } catch (JSONException e) {
                        // Any parse or missing-key failure is reported as this one error instead
                        // of the exception itself.
                        ErrorInfo errorInfo = new ErrorInfo(4006, "Response body cannot be parsed");
                        operationInterface.onFail(errorInfo);
                    }
                }
            });
        }
    }
}
