/*
 * Turns internal call objects into the public call wrappers, choosing the wrapper class from the
 * call's type field.
 */
package app.call;

import calls.Call;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class CallWrapperFactory {

    public static final CallWrapperFactory instance = new CallWrapperFactory();

    private CallWrapperFactory() {
    }

    public final Call wrap(AbstractCall call) {

        Intrinsics.checkNotNullParameter(call, "call");
        Call callWrapper;
        // Each cast assumes the type field matches the subclass; a mismatch fails with
        // ClassCastException. Any type outside the three cases throws
        // NoWhenBranchMatchedException.
        switch (call.type) {
            case OUTGOING:
                callWrapper = wrapOutgoing((OutgoingCall)call);
                break;
            case INCOMING:
                callWrapper = wrapIncoming((IncomingCall)call);
                break;
            case THREEWAY:
                callWrapper = wrapThreeWay((ThreeWayCall)call);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return callWrapper;
    }

    public final IncomingCallWrapper wrapIncoming(IncomingCall call) {

        // The typed helpers accept null and return null, unlike wrap, which rejects a null call.
        return (call != null)? new IncomingCallWrapper(call) : null;
    }

    public final OutgoingCallWrapper wrapOutgoing(OutgoingCall call) {

        return (call != null)? new OutgoingCallWrapper(call) : null;
    }

    public final ThreeWayCallHandle wrapThreeWay(ThreeWayCall threeWay) {

        return (threeWay != null)? new ThreeWayCallHandle(threeWay) : null;
    }
}
