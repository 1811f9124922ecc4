/*
 * Takes a call off local hold by creating a modified offer with the audio and video flags given at
 * construction. Once the operation succeeds, ON_DOUBLE_HOLD becomes REMOTELY_HELD and ON_HOLD
 * becomes IN_CALL. The listener then gets `onUnholdSucceeded` through the dispatcher's
 * `runUnlessEnded`. Failure changes no state and only passes `onUnholdFailed` through the same
 * path. The operation is valid only in ON_HOLD or ON_DOUBLE_HOLD.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.ResultCallback;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import app.call.AbstractCall;
import app.call.CallListener;
import app.call.CallState;

public final class UnHoldLocalOfferOperation extends LocalOfferOperation {

    /**
     * Fixed at construction and passed unchanged to `createModifiedOffer`. They are not checked
     * against the SDK call type.
     */
    private boolean audioEnabled;
    private boolean videoEnabled;

    public UnHoldLocalOfferOperation(AbstractCall call, boolean audioEnabled, boolean videoEnabled) {
        super(call);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(call, "call");
        setName("UnHold Local Offer Operation");
        setKind("UnHold");
        setTag("UnHoldLocalOfferOperation");

        getValidStates().add(CallState.CallStatus.ON_HOLD);
        getValidStates().add(CallState.CallStatus.ON_DOUBLE_HOLD);

        this.audioEnabled = audioEnabled;
        this.videoEnabled = videoEnabled;
    }

    /**
     * The listener is looked up when the dispatched task runs, and a null listener means no
     * notification is sent.
     */
    private static final void notifyUnholdFailed(UnHoldLocalOfferOperation operation, ErrorInfo error) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operation, "operation");
        LogManager.log(LogLevel.ERROR, operation.getTag(), "unHold Local Offer Operation Failed");

        CallListener callListener = operation.getCall().listener;
        if (callListener != null) {
            callListener.onUnholdFailed(operation.getCall(), error);
        }
    }

    private static final void notifyUnholdSucceeded(UnHoldLocalOfferOperation operation) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operation, "operation");
        LogManager.log(LogLevel.TRACE, operation.getTag(), "unHold Local Offer Operation Succeed");

        CallListener callListener = operation.getCall().listener;
        if (callListener != null) {
            callListener.onUnholdSucceeded(operation.getCall());
        }
    }

    @Override
    public void onError(ErrorInfo error) {
        // Failure leaves the call status as it was; it only queues the listener callback together
        // with the call.
        getCall().getDispatcher().runUnlessEnded(
                () -> notifyUnholdFailed(this, error),
                getCall()
        );
    }

    @Override
    public void onComplete() {
        // Only the local side of the hold is cleared, so a remote hold remains. Any other status
        // is left unchanged.
        if (getCall().getState().getState() == CallState.CallStatus.ON_DOUBLE_HOLD) {
            getCall().changeState(CallState.CallStatus.REMOTELY_HELD);
        } else if (getCall().getState().getState() == CallState.CallStatus.ON_HOLD) {
            getCall().changeState(CallState.CallStatus.IN_CALL);
        }
        // The status change above happens first, so the listener runs after the new status is set.
        getCall().getDispatcher().runUnlessEnded(
                () -> notifyUnholdSucceeded(this),
                getCall()
        );
    }

    @Override
    public void execute(final OperationCallback operationInterface) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operationInterface, "operationInterface");
        LogManager.log(LogLevel.INFO, getTag(), "UnholdLocalOfferOperation outgoing offer creating for WebRTC");
        getCall().getWebRTCCall().createModifiedOffer(audioEnabled, videoEnabled, false, new ResultCallback() {
            @Override
            public void onFail(ErrorInfo error) {
                // The error is forwarded before the log line, so the queue learns of the failure
                // first.
                operationInterface.onFail(error);
                LogManager.log(LogLevel.ERROR, getTag(), "UnholdLocalOfferOperation outgoing offer creating failed");
            }

            @Override
            public void onSuccess(String sdp) {
                // The SDP is stored before completion so that later steps can read it through
                // `getOfferSdp`.
                setOfferSdp(sdp);
                LogManager.log(LogLevel.INFO, getTag(), "UnholdLocalOfferOperation outgoing offer creating succeed with sdp");
                LogManager.log(LogLevel.TRACE, getTag(), "Sdp : " + sdp);
                operationInterface.onComplete();
            }
        });
    }
}
