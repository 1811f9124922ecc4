/*
 * Keeps one lazily created call service and builds outgoing and three-way calls on the
 * TaskExecutor worker, not on the caller's thread. Each new call is given the service's listener
 * and registered with addCall, and only then handed to the callback, so a later lookup by call ID
 * can already find it. Companion forwards to getInstance, and CallPaths supplies the call-control
 * path.
 */
package app.call;

import com.ixroto.mobile.api.utilities.LogManager;

import executor.TaskExecutor;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

/**
 * The call service of a registered (normal or HMAC) user: it creates outgoing and three-way calls
 * on the SDK worker thread and keeps them in the call list.
 */
public final class CallManager extends CallServiceBase {
    public static final Companion Companion = new Companion();
    /** Path of the call-control service under the user's REST base. */
    public static final CallPaths callPaths = new CallPaths();
    private static CallManager instance;

    private CallManager() {
    }

    /**
     * Synchronized so two first callers cannot each create an instance, and the log line appears
     * once per process.
     */
    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
            LogManager.log(LogLevel.INFO, "CallManager", "Call Service initialized");
        }
        return instance;
    }

    public void createOutgoingCall(final String destination, final CallCallback<OutgoingCall> callback) {
        TaskExecutor.getInstance().execute(() -> {
            OutgoingCall call = new OutgoingCall(null, SdkConfig.getInstance().getUsername(), destination, getListener());
            call.setCalleeAddress(destination);
            call.setCallerAddress(SdkConfig.getInstance().getUsername());
            // Registered before onSuccess so that notifications for this call already find it; the
            // callback runs on the worker thread, not the caller's.
            addCall(call);
            callback.onSuccess(call);
        });
    }

    public void createThreeWayCall(final String firstCallId, final String secondCallId, final CallCallback<ThreeWayCall> callback) {
        TaskExecutor.getInstance().execute(() -> {
            ThreeWayCall call = new ThreeWayCall(firstCallId, secondCallId, getListener());
            addCall(call);
            callback.onSuccess(call);
        });
    }

    @Override
    public void start() {
    }

    @Override
    public void endCall() {
    }

    @Override
    public void terminateCall() {
    }

    public static final class Companion {
        private Companion() {
        }

        public CallManager getInstance() {
            return CallManager.getInstance();
        }
    }

    public static final class CallPaths {
        private CallPaths() {
        }

        public String getCallPath() {
            return "/callControl";
        }
    }
}
