package app.call;

import com.ixroto.mobile.api.utilities.LogManager;

import app.messaging.ApplicationConfig;
import app.messaging.ApplicationMessageReceiver;
import app.messaging.CallMessageReceiver;
import app.messaging.NameFilterFactory;

import app.errors.CodedException;

import java.util.ArrayList;
import java.util.List;

import sdk.call.ItemList;
import sdk.call.LogLevel;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;

/**
 * Shared base for call services. It keeps the list of service names and the list of active calls,
 * plus the event listener and the dispatcher.
 */
public abstract class CallServiceBase {
    public static final CallServiceBaseCompanion Companion = new CallServiceBaseCompanion(null);
    private static final String TAG;
    private CallMessageReceiver filter;
    private final List<String> names;
    private ApplicationMessageReceiver appContext;
    private final List<AbstractCall> calls;
    private CallListener callEventsListener;
    private CallDispatcher executor = null;
    
    /**
     * Each receiver is subscribed only if the factory or config returns one. The executor is taken
     * from the shared CallDispatcher instance.
     */
    public CallServiceBase() {
    	
        this.calls = new ArrayList();
        this.names = new ArrayList<>();
        this.filter = NameFilterFactory.create(new ServiceNameList());
        CallMessageReceiver filterInstance = this.filter;
        if (filterInstance != null) {
            filterInstance.subscribe();
        }
        this.appContext = ApplicationConfig.get("application");
        ApplicationMessageReceiver application = this.appContext;
        if (application != null) {
            application.subscribe();
        }
        this.executor = CallDispatcher.Companion.getInstance();
    }

    /**
     * Duplicates are skipped. A null name is stored as the text "null".
     */
    public final void addName(String serviceName) {
        if (!containsName(serviceName)) {
            this.names.add(String.valueOf(serviceName));
        }
    }

    /**
     * Duplicates are detected with equals. In that case false is returned and the list is
     * unchanged.
     */
    public final boolean addCall(AbstractCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        if (this.calls.contains(call)) {
            LogManager.log(LogLevel.TRACE, TAG, "Call already added to the list");
            return false;
        }
        return this.calls.add(call);
    }

    public final ItemList<AbstractCall> getCalls() {
        return new ItemList<>(this.calls);
    }

    /**
     * Returns the first call with a matching id. Calls whose id is null never match, and null is
     * returned when nothing matches.
     */
    public final AbstractCall findCall(String callId) {
        for (AbstractCall call : this.calls) {
            if (call.getCallId() != null && Intrinsics.areEqual(call.getCallId(), callId)) {
                return call;
            }
        }
        return null;
    }

    public final CallListener getListener() {
        return this.callEventsListener;
    }

    protected final CallDispatcher getExecutor() {
        return this.executor;
    }

    public abstract void endCall();

    public static final class CallServiceBaseCompanion {
    	
        private CallServiceBaseCompanion() {
        }

        public CallServiceBaseCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        TAG = "CallServiceBase";
    }

    public final boolean containsName(String serviceName) {
        return CollectionsKt.contains(this.names, serviceName);
    }

    public abstract void start();

    /**
     * Returns false and only logs when the call is not in the list.
     */
    public final boolean removeCall(AbstractCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        if (this.calls.remove(call)) {
            String str = TAG;
            LogManager.log(LogLevel.TRACE, str, "Call removed from the call list : " + call.getCallId());
            return true;
        }
        String str2 = TAG;
        LogManager.log(LogLevel.TRACE, str2, "Can not remove call from the call list as there is no call related : " + call.getCallId());
        return false;
    }

    /**
     * Removes only the first matching entry.
     */
    public final void removeName(String serviceName) {
        TypeIntrinsics.asMutableCollection(this.names).remove(serviceName);
    }

    /**
     * A null listener is rejected with code 4011. Once set, a listener can be replaced but not
     * cleared.
     */
    public final void setListener(CallListener callEventsListener) throws CodedException {
        if (callEventsListener == null) {
            throw new CodedException(4011, "Call Application Listener can not be null");
        }
        this.callEventsListener = callEventsListener;
        LogManager.log(LogLevel.TRACE, TAG, "setCallEventsListener done");
    }

    public abstract void terminateCall();
}
