package app.call;

import app.call.api.ApplicationCallListener;
import app.call.api.CallController;
import app.call.api.CallResultHandler;

import app.errors.CodedException;

import sdk.call.ErrorInfo;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adapter for CallController.
 *
 */
public final class CallControllerAdapter implements CallController {

    public static final Companion companion = new Companion();

    private final CallManager callService;

    private CallControllerAdapter(CallManager callService) {

        this.callService = callService;
    }

    /**
     * Adapts a CallResultHandler to CallCallback; outgoing results reach the handler wrapped as
     * OutgoingCallWrapper.
     */
    private final CallCallback<OutgoingCall> wrapCallback(
            CallResultHandler callback) {
        return new CreatedCallCallback(callback);
    }

    public static final CallController create(CallManager callService) {
        return companion.create(callService);
    }


    @Override
    public void makeCall(String destination, String threeWayCallId, CallResultHandler callback) {
        callService.createThreeWayCall(destination, threeWayCallId,
                new ThreeWayCallCallback(callback));
    }


    @Override
    public void answerCall(String destination,
                           CallResultHandler callback) {

        // Placed through createOutgoingCall with the destination; the result arrives through
        // CreatedCallCallback.
        callService.createOutgoingCall(destination, wrapCallback(callback));
    }


    @Override
    public void execute(ApplicationCallListener listener) throws CodedException {
        // A null listener passes null to setListener; otherwise events go through a new
        // CallEventForwarder.
        CallEventForwarder toSet = null;
        if (listener != null) {
            toSet = new CallEventForwarder(listener);
        }

        callService.setListener(toSet);
    }

    public static final class Companion {
        private Companion() {
        }

        public final CallController create(CallManager callService) {
            // This is the only path that null-checks callService; the private constructor does
            // not.
            Intrinsics.checkNotNullParameter(callService, "callService");
            return new CallControllerAdapter(callService);
        }
    }

    /**
     * Inner, non-static class, so each instance keeps a reference to its adapter. With a null
     * handler, results are dropped silently.
     */
    public final class CreatedCallCallback implements CallCallback<OutgoingCall> {

        final CallResultHandler callback;

        CreatedCallCallback(final CallResultHandler callback) {
            this.callback = callback;
        }


        @Override
        public void onSuccess(OutgoingCall created) {
            // Throws if the created call is null, before the handler is reached.
            Intrinsics.checkNotNullParameter(created, "created");
            CallResultHandler callResultHandler = callback;
            if (callResultHandler != null) {
                callResultHandler.onSuccess(CallWrapperFactory.instance.wrapOutgoing(created));
            }
        }

        @Override
        public void onFail(ErrorInfo error) {
            CallResultHandler callResultHandler = callback;
            if (callResultHandler != null) {
                callResultHandler.onError(error);
            }
        }
    }

    public final class ThreeWayCallCallback implements CallCallback<ThreeWayCall> {

        final CallResultHandler callback;

        ThreeWayCallCallback(CallResultHandler callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(ThreeWayCall threeWay) {

            CallResultHandler callResultHandler = callback;
            if (callResultHandler != null) {
                // No null check here; a null threeWay reaches the handler as null, since
                // wrapThreeWay returns null for it.
                callResultHandler.onSuccess(CallWrapperFactory.instance.wrapThreeWay(threeWay));
            }
        }

        @Override
        public void onFail(ErrorInfo error) {
            CallResultHandler callResultHandler = callback;
            if (callResultHandler != null) {
                callResultHandler.onError(error);
            }
        }
    }
}
