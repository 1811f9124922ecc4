/*
 * Public three-way call wrapper: Call methods go through CallDelegate, and connect starts the join
 * on the wrapped ThreeWayCall.
 */
package app.call;

import calls.CallWrapperListener;

import kotlin.jvm.internal.Intrinsics;

public final class ThreeWayCallHandle extends CallDelegate implements CallWrapperListener {

    private final ThreeWayCall threeWayCall;

    public ThreeWayCallHandle(ThreeWayCall delegate) {
        super(delegate);
        Intrinsics.checkNotNullParameter(delegate, "delegate");
        this.threeWayCall = delegate;
    }

    @Override
    public void connect() {
        threeWayCall.join();
    }
}
