/*
 * Subclasses implement start, endCall and terminateCall, while this base holds the state they
 * share: calls are added, found by id and removed here, and ids can be blacklisted and later
 * cleared. Until setListener is called, getListener returns null, and subclasses such as
 * CallMeService then drop their events. Subclasses post their work through getExecutor.
 */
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
 * Shared base for call services. It keeps the blacklist of call ids that ended before their call
 * was known and the list of active calls, plus the event listener and the dispatcher.
 */
public abstract class CallServiceBase {
    public static final CallServiceBaseCompanion Companion = new CallServiceBaseCompanion(null);
    private static final String TAG;
    private CallMessageReceiver callMessageReceiver;
    private final List<String> blacklist;
    private ApplicationMessageReceiver applicationMessageReceiver;
    private final List<AbstractCall> calls;
    private CallListener callEventsListener;
    /**
     * Filled from the shared CallDispatcher in the constructor; the null initializer is
     * overwritten there.
     */
    private CallDispatcher executor = null;
    
    /**
     * Each receiver is subscribed only if its factory returns one. The executor is taken
     * from the shared CallDispatcher instance.
     */
    public CallServiceBase() {
    	
        this.calls = new ArrayList();
        this.blacklist = new ArrayList<>();
        // The service names given to the filter are the ones ServiceNameList preloads.
        this.callMessageReceiver = NameFilterFactory.create(new ServiceNameList());
        if (this.callMessageReceiver != null) {
            this.callMessageReceiver.subscribe();
        }
        this.applicationMessageReceiver = ApplicationConfig.get("application");
        if (this.applicationMessageReceiver != null) {
            this.applicationMessageReceiver.subscribe();
        }
        this.executor = CallDispatcher.Companion.getInstance();
    }

    /**
     * Duplicates are skipped. A null id is stored as the text "null".
     */
    public final void addToBlacklist(String callId) {
        if (!isBlacklisted(callId)) {
            this.blacklist.add(String.valueOf(callId));
        }
    }

    public final boolean addCall(AbstractCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        // Duplicates are found through contains, which uses the call's equals; a repeat is logged
        // and reported as false instead of being added.
        if (this.calls.contains(call)) {
            LogManager.log(LogLevel.TRACE, TAG, "Call already added to the list");
            return false;
        }
        return this.calls.add(call);
    }

    /**
     * Each call returns a new ItemList built over the internal list.
     */
    public final ItemList<AbstractCall> getCalls() {
        return new ItemList<>(this.calls);
    }

    /**
     * Linear scan that returns the first call whose non-null id equals callId; calls without an id
     * are skipped, so a null callId never matches and the method returns null.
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

    public final boolean isBlacklisted(String callId) {
        // Matches by equals on the stored strings; because addToBlacklist stores null as the text
        // "null", isBlacklisted(null) compares against null, not against that text.
        return CollectionsKt.contains(this.blacklist, callId);
    }

    public abstract void start();

    public final boolean removeCall(AbstractCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        // Removal goes by equals, and both outcomes are logged with the call id before returning.
        if (this.calls.remove(call)) {
            LogManager.log(LogLevel.TRACE, TAG, "Call removed from the call list : " + call.getCallId());
            return true;
        }
        LogManager.log(LogLevel.TRACE, TAG, "Can not remove call from the call list as there is no call related : " + call.getCallId());
        return false;
    }

    public final void removeFromBlacklist(String callId) {
        // List.remove(Object) drops only the first matching id and returns nothing, so an id that
        // is not present is ignored without notice.
        TypeIntrinsics.asMutableCollection(this.blacklist).remove(callId);
    }

    public final void setListener(CallListener callEventsListener) throws CodedException {
        // A null listener is refused with code 4011, and the previous listener is kept.
        if (callEventsListener == null) {
            throw new CodedException(4011, "Call Application Listener can not be null");
        }
        this.callEventsListener = callEventsListener;
        LogManager.log(LogLevel.TRACE, TAG, "setCallEventsListener done");
    }

    public abstract void terminateCall();
}
