/*
 * Call that merges two existing calls, identified by the ids given at construction, into a
 * three-way call. join and startThreeWayCall post to the dispatcher; the posted task records a
 * callCreate metric and queues a ThreeWayJoinOperation on the command queue. Every entry point
 * requests CST_AUDIO_ONLY. The two ids are only logged and exposed through getters here.
 */
package app.call;

import app.call.operation.CallOperation;
import app.call.operation.ThreeWayJoinOperation;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.WebRtcCallManager;

import java.util.Map;

import sdk.call.LogLevel;

import kotlin.jvm.internal.Intrinsics;

public final class ThreeWayCall extends AbstractCall {

    public static final Companion companion = new Companion();

    /**
     * Identifiers of the two calls being merged; they are not checked for null here.
     */
    private String firstCall;
    private String secondCall;

    public ThreeWayCall(String firstCall, String secondCall, CallListener listener) {
        super(CallDirection.THREEWAY);
        this.firstCall = firstCall;
        this.secondCall = secondCall;
        this.listener = listener;
        setWebRTCCall(WebRtcCallManager.Companion.getOrCreate().createCall(this));
    }

    private final void startJoin(CallOperation.CallType callType, Map<String,String> extraHeaders) {
        // Posting keeps the join on the dispatcher; callType and the headers are captured for the
        // posted task.
        getDispatcher().post(() -> ThreeWayCall.doJoin(this, callType, extraHeaders));
    }

    private static final void doJoin(ThreeWayCall call, CallOperation.CallType callType,
                                      Map extraHeaders) {
        Intrinsics.checkNotNullParameter(call, "this$0");
        Intrinsics.checkNotNullParameter(callType, "$callType");
        LogManager.log(LogLevel.TRACE, "ThreeWayCall"
                , "Join has been triggered, following calls will be combined. "
                        + "First call : " + call.firstCall + " Second call : "
                        + call.secondCall);
        call.onSessionUpdate("callMetric", "callCreate", System.currentTimeMillis());
        ThreeWayJoinOperation operation = new ThreeWayJoinOperation(call, callType, extraHeaders);
        call.getCommandQueue().addOperation(operation);
    }

    /** Joins the calls received by Audio media type. */
    public final void join(){
        // Null headers are passed on as null to the join operation.
        startThreeWayCall(null);
    }

    public final void startThreeWayCall(final Map<String,String> extraHeaders) {
        LogManager.log(LogLevel.TRACE, "ThreeWayCall", "Start ThreeWay Call");
        // The media type is fixed here, so this class offers no way to request a video join.
        startJoin(CallOperation.CallType.CST_AUDIO_ONLY, extraHeaders);
    }

    public final String getFirstCall() {
        return this.firstCall;
    }

    public final String getSecondCall() {
        return this.secondCall;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
