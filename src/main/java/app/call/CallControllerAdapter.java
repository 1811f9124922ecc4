/*
 * Implements the public CallService by forwarding each request to a CallManager and adapting the
 * results back to the caller's listener types. Outgoing and three-way requests pass the listener
 * through a small CallCallback adapter. That adapter turns the created internal call into its
 * public wrapper from CallWrapperFactory before calling onCreated, and passes failures through
 * unchanged. Application listeners are wrapped in a CallEventForwarder before being installed.
 * Instances come only from create, which rejects a null manager.
 */
package app.call;

import calls.ApplicationCallListener;
import calls.CallService;
import calls.OutgoingCallListener;

import app.errors.CodedException;

import sdk.call.ErrorInfo;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adapter for CallService.
 *
 */
public final class CallControllerAdapter implements CallService {

    public static final Companion companion = new Companion();

    /**
     * The manager that every request goes to; it is fixed for the adapter's lifetime.
     */
    private final CallManager callService;

    private CallControllerAdapter(CallManager callService) {

        this.callService = callService;
    }

    /**
     * Adapts a OutgoingCallListener to CallCallback; outgoing results reach the handler wrapped as
     * OutgoingCallWrapper.
     */
    private final CallCallback<OutgoingCall> wrapCallback(
            OutgoingCallListener callback) {
        return new CreatedCallCallback(callback);
    }

    public static final CallService create(CallManager callService) {
        return companion.create(callService);
    }


    @Override
    public void makeThreeWayCall(String destination, String threeWayCallId, OutgoingCallListener callback) {
        // Unlike makeCall, the result adapter here expects a ThreeWayCall and hands the listener a
        // ThreeWayCallHandle.
        callService.createThreeWayCall(destination, threeWayCallId,
                new ThreeWayCallCallback(callback));
    }


    @Override
    public void makeCall(String destination,
                           OutgoingCallListener callback) {

        callService.createOutgoingCall(destination, wrapCallback(callback));
    }


    @Override
    public void setApplicationListener(ApplicationCallListener listener) throws CodedException {
        // A null listener reaches the manager as null rather than as a forwarder wrapping null.
        CallEventForwarder toSet = null;
        if (listener != null) {
            toSet = new CallEventForwarder(listener);
        }

        callService.setListener(toSet);
    }

    public static final class Companion {
        private Companion() {
        }

        public final CallService create(CallManager callService) {
            Intrinsics.checkNotNullParameter(callService, "callService");
            return new CallControllerAdapter(callService);
        }
    }

    public final class CreatedCallCallback implements CallCallback<OutgoingCall> {

        /**
         * May be null; both outcomes are then dropped without any notice.
         */
        final OutgoingCallListener callback;

        CreatedCallCallback(final OutgoingCallListener callback) {
            this.callback = callback;
        }


        @Override
        public void onSuccess(OutgoingCall created) {
            // A null created call fails this check and throws instead of reaching the listener.
            Intrinsics.checkNotNullParameter(created, "created");
            OutgoingCallListener callResultHandler = callback;
            if (callResultHandler != null) {
                callResultHandler.onCreated(CallWrapperFactory.instance.wrapOutgoing(created));
            }
        }

        @Override
        public void onFail(ErrorInfo error) {
            OutgoingCallListener callResultHandler = callback;
            if (callResultHandler != null) {
                callResultHandler.onFail(error);
            }
        }
    }

    public final class ThreeWayCallCallback implements CallCallback<ThreeWayCall> {

        final OutgoingCallListener callback;

        ThreeWayCallCallback(OutgoingCallListener callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(ThreeWayCall threeWay) {

            // There is no null check on the result here: a null ThreeWayCall is wrapped as null
            // and handed to onCreated.
            OutgoingCallListener callResultHandler = callback;
            if (callResultHandler != null) {
                callResultHandler.onCreated(CallWrapperFactory.instance.wrapThreeWay(threeWay));
            }
        }

        @Override
        public void onFail(ErrorInfo error) {
            OutgoingCallListener callResultHandler = callback;
            if (callResultHandler != null) {
                callResultHandler.onFail(error);
            }
        }
    }
}
