/*
 * Handles an offer received from the remote side. execute has WebRTC build an answer SDP from the
 * stored remote SDP using the call's current audio and video flags, and sendRequest then posts
 * that answer to the server through the call adapter. Completion, failure and a successful answer
 * all resync the call's hold state with WebRTC. When the executor turns the offer away,
 * sendRespondCallUpdateReject sends a busy reply instead; its outcome is only logged or published
 * as an internal error and never reaches the executor. canExecute looks at the state of the call's
 * command queue, not at the call state.
 */
package app.call.operation;

import app.call.AbstractCall;
import app.call.CallState;
import app.call.adapter.CallAdapter;
import app.call.adapter.CallAdapterFactory;
import app.rest.ResponseHandler;
import app.rest.RestResponse;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.ResultCallback;

import app.config.AnonymousModeHolder;
import app.util.ErrorJsonBuilder;

import notification.EventTopicRegistry;
import notification.NotificationData;
import notification.NotificationManager;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.call.AuthMode;
import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

/**
 * RemoteOfferOperation applies an offer received from the remote side to WebRTC and sends the answer to the server.
 */
public class RemoteOfferOperation extends OperationBase<AbstractCall> {
    /**
     * localSdp holds the local SDP answer from setLocalSdp; eventId holds the id of the
     * notification event that brought the remote offer.
     */
    private String localSdp;
    /**
     * The offer as received, which is also what the busy reply sends back.
     */
    private String remoteSdp;
    private String eventId;

    /**
     * Maps the WebRTC hold flag onto the call state. When held, IN_CALL becomes REMOTELY_HELD and
     * ON_HOLD becomes ON_DOUBLE_HOLD; when not held, these changes are reversed. Other states are
     * left unchanged, and a repeated call changes nothing.
     */
    private void updateCallState() {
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

    public final void setLocalSdp(String sdp) {
        this.localSdp = sdp;
    }

    public RemoteOfferOperation(AbstractCall call, String sdp, String eventId) {
        super(call);
        setName("Remote Offer Operation");
        setKind("RemoteOfferOperation");
        setTag("RemoteOfferOperation");
        // The executor copies this state into its own while the operation runs, which is how
        // addOperation sees a remote offer in progress.
        setState(ExecutorState.SETTING_REMOTE_OFFER);
        this.remoteSdp = sdp;
        this.eventId = eventId;
    }

    /**
     * Both outcomes end by syncing the call state with the WebRTC hold flag.
     */
    @Override
    public void onError(ErrorInfo error) {
        LogManager.log(LogLevel.ERROR, getTag(), "Remote Offer Operation failed");
        updateCallState();
    }

    @Override
    public void onComplete() {
        LogManager.log(LogLevel.INFO, getTag(), "Remote Offer Operation finished successfully");
        updateCallState();
    }

    public final String getEventId() {
        return this.eventId;
    }

    public final String getRemoteSdp() {
        return this.remoteSdp;
    }

    @Override
    public void execute(final OperationCallback operationInterface) {
        LogManager.log(LogLevel.INFO, getTag(), "RemoteOfferOperation outgoing offer creating for WebRTC");
        // String.valueOf turns a null remote SDP into the text "null" instead of passing null on.
        getCall().getWebRTCCall().handleRemoteOffer(String.valueOf(this.remoteSdp), getCall().localAudio.isAudioEnabled(), getCall().localAudio.isVideoEnabled(), new ResultCallback() {
            @Override
            public void onSuccess(String sdpAnswer) {
                LogManager.log(LogLevel.TRACE, RemoteOfferOperation.this.getTag(), "Creating outgoing offer for RemoteOfferOperation succeeded");
                // The answer is stored before onComplete, because the next stage, sendRequest,
                // sends localSdp.
                setLocalSdp(sdpAnswer);
                updateCallState();
                operationInterface.onComplete();
            }

            @Override
            public void onFail(ErrorInfo error) {
                LogManager.log(LogLevel.ERROR, RemoteOfferOperation.this.getTag(), "Creating outgoing offer for RemoteOfferOperation failed");
                operationInterface.onFail(error);
            }
        });
    }

    @Override
    public boolean canExecute() {
        // The call state is not checked here; any call accepts a remote offer while its command
        // queue is IDLE or CREATING_OFFER.
        return getCall().getCommandQueue().getState() == ExecutorState.IDLE || getCall().getCommandQueue().getState() == ExecutorState.CREATING_OFFER;
    }

    @Override
    public void sendRequest(final OperationCallback operationInterface) {
        String serviceName;
        LogManager.log(LogLevel.INFO, getTag(), "sendRespondCallUpdateToServer sent.");
        // Both anonymous auth modes read the reply under callMeResponse, while other modes use
        // callControlResponse as the response body name.
        if (AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.REGULAR_ANONYMOUS || AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.TOKEN_BASED_ANONYMOUS) {
            serviceName = "callMeResponse";
        } else {
            serviceName = "callControlResponse";
        }
        CallUpdateResponseHandler responseHandler = new CallUpdateResponseHandler(serviceName, this, operationInterface);
        CallAdapter adapter = CallAdapterFactory.createAdapter();
        // The request is sent only when the factory supplies an adapter.
        if (adapter != null) {
            adapter.respondCallUpdate(getCall(), this.localSdp, responseHandler);
        }
    }

    public final String getLocalSdp() {
        return this.localSdp;
    }

    public void sendRespondCallUpdateReject() {
        LogManager.log(LogLevel.INFO, getTag(), "RespondCallUpdate sent.");
        // The reject reply has no operation callback, so its outcome never reaches the executor. A
        // failure is published as an internalError event and logged, and a success is only logged.
        ResponseHandler responseHandler = new ResponseHandler("callControlResponse", "RemoteOfferRejectHandler") {

            @Override
            public void onError(ErrorInfo error) {
                try {
                    NotificationManager notificationManager = NotificationManager.holder.getInstance();
                    if (notificationManager != null) {
                        EventTopicRegistry instance = EventTopicRegistry.holder.getInstance();
                        // With no registry, dispatch receives a null topic name.
                        String topicName = instance == null ? null : instance.getTopicName("internalError");
                        JSONObject createInternalErrorJson = ErrorJsonBuilder.createInternalErrorJson("RespondCallUpdateRequest", error);
                        notificationManager.dispatch(topicName, new NotificationData(createInternalErrorJson));
                    }
                } catch (JSONException e) {
                    LogManager.log(LogLevel.ERROR, RemoteOfferOperation.this.getTag(), "JSON creation failed for Internal Error, reason" + e.getLocalizedMessage());
                }
                LogManager.log(LogLevel.TRACE, RemoteOfferOperation.this.getTag(), "Glare conditions RespondCallUpdate failed because of " + (error == null ? null : Integer.valueOf(error.getCode())) + " - " + (error == null ? null : error.getMessage()));
            }

            @Override
            public void onResponse(RestResponse response) {
                LogManager.log(LogLevel.TRACE, RemoteOfferOperation.this.getTag(), "Glare conditions RespondCallUpdate sent successfully.");
            }
        };
        CallAdapter adapter = CallAdapterFactory.createAdapter();
        if (adapter != null) {
            // The busy reply carries the remote SDP, since no local answer was created.
            adapter.respondBusy(getCall(), this.remoteSdp, responseHandler);
        }
    }
}
