/*
 * Puts an established call on hold by creating a modified local offer through WebRTC, then turning
 * the outcome into a new call state and a listener callback. execute asks the call's WebRTC object
 * for the offer, stores it with setOfferSdp and reports to the operation callback. When the SDK
 * runs in secure mode, setAnswer edits the remote answer before handing it to the base class. The
 * onComplete and onError overrides route into handleHoldSuccess and handleHoldFailure, which queue
 * the listener notification on the call's dispatcher through runUnlessEnded. A call that is
 * already remotely held ends up on double hold rather than plain hold.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.ResultCallback;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import app.call.AbstractCall;
import app.call.CallListener;
import app.call.CallState.CallStatus;

public final class HoldLocalOfferOperation extends LocalOfferOperation {

    /**
     * Adds IN_CALL and REMOTELY_HELD to the inherited valid-state set, so the hold can start from
     * a normal call or from a call the remote side has already held.
     */
    public HoldLocalOfferOperation(AbstractCall call) {
        super(call);
        setName("Hold Local Offer Operation");
        setKind("Hold");
        setTag("HoldLocalOfferOperation");
        getValidStates().add(CallStatus.IN_CALL);
        getValidStates().add(CallStatus.REMOTELY_HELD);
    }

    /**
     * Reads the listener when the queued task runs rather than when it is queued; with no listener
     * set, the success is dropped silently.
     */
    private static final void notifyHoldSucceeded(HoldLocalOfferOperation operation) {
        CallListener callListener = operation.getCall().listener;
        if (callListener != null) {
            callListener.onHoldSucceeded(operation.getCall());
        }
    }

    /**
     * Same pattern as the success path: a null listener means the error goes nowhere beyond the
     * log written in handleHoldFailure.
     */
    private static final void notifyHoldFailed(HoldLocalOfferOperation operation, ErrorInfo error) {
        CallListener callListener = operation.getCall().listener;
        if (callListener != null) {
            callListener.onHoldFailed(operation.getCall(), error);
        }
    }

    /**
     * Outside secure mode the remote SDP reaches the base class untouched.
     */
    @Override
    public void setAnswer(String remoteSdp, ResultCallback webRTCHandler) {
        // Rewrites receive-only media in the remote answer to inactive
        if (SdkConfig.getInstance().isSecure()) {
            LogManager.log(LogLevel.TRACE, getTag(), HoldLocalOfferOperation.class.getSimpleName() + ": setIncomingAnswer: Modifying the SDP");
            // The false argument makes the match case-sensitive, and every occurrence is replaced;
            // for example a line "a=recvonly" becomes "a=inactive". A null answer stays null.
            remoteSdp = remoteSdp != null ? kotlin.text.StringsKt.replace(remoteSdp, "a=recvonly", "a=inactive", false) : null;
        }
        super.setAnswer(remoteSdp, webRTCHandler);
    }

    @Override
    public void onError(ErrorInfo error) {
        handleHoldFailure(error);
    }

    @Override
    public void onComplete() {
        handleHoldSuccess();
    }

    @Override
    public void execute(OperationCallback operationInterface) {
        LogManager.log(LogLevel.INFO, getTag(), "HoldLocalOfferOperation Create and Set Outgoing Offer for WebRTC");
        // The created offer is stored through setOfferSdp. The operation completes only after
        // WebRTC reports success; a failure goes straight to the callback.
        getCall().getWebRTCCall().createModifiedOffer(false, false, true, new ResultCallback() {
            @Override
            public void onFail(ErrorInfo error) {
                LogManager.log(LogLevel.ERROR, HoldLocalOfferOperation.this.getTag(), "Creating outgoing offer for HoldLocalOfferOperation failed");
                operationInterface.onFail(error);
            }

            @Override
            public void onSuccess(String sdp) {
                // The offer is stored before onComplete is called, so anything that runs after
                // completion can read it.
                HoldLocalOfferOperation.this.setOfferSdp(sdp);
                LogManager.log(LogLevel.INFO, HoldLocalOfferOperation.this.getTag(), "Creating outgoing offer for HoldLocalOfferOperation succeeded");
                LogManager.log(LogLevel.TRACE, HoldLocalOfferOperation.this.getTag(), "Sdp : " + sdp);
                operationInterface.onComplete();
            }
        });
    }

    public void handleHoldFailure(ErrorInfo error) {
        LogManager.log(LogLevel.ERROR, getTag(), "Double Hold Local Offer Operation Failed");
        // The call state is left unchanged on failure; only the listener is told, and nothing is
        // delivered once the call has ended.
        getCall().getDispatcher().runUnlessEnded(() -> notifyHoldFailed(this, error), getCall());
    }

    public void handleHoldSuccess() {
        // Example: from REMOTELY_HELD the call moves to ON_DOUBLE_HOLD; from IN_CALL it moves to
        // ON_HOLD. The state changes before the notification is queued.
        if (getCall().getState().getState() == CallStatus.REMOTELY_HELD) {
            LogManager.log(LogLevel.INFO, getTag(), "Double Hold Local Offer Operation Succeed");
            getCall().changeState(CallStatus.ON_DOUBLE_HOLD);
        } else {
            getCall().changeState(CallStatus.ON_HOLD);
        }
        getCall().getDispatcher().runUnlessEnded(() -> notifyHoldSucceeded(this), getCall());
    }
}
