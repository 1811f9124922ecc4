/*
 * Mutable record of a call's status, with an optional reason text and a numeric code.
 */
package app.call;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Regex;

public final class CallState {

    public static final Companion companion = new Companion();
    private String reason;
    private Integer code;
    private CallStatus state;

    /**
     * The constructor stores its arguments as given, so the null and blank handling of the setters
     * does not apply to them.
     */
    public CallState(CallStatus state,
                     String reason, Integer code) {
        this.state = state;
        this.code = code;
        this.reason = reason;
    }

    public final String getReason() {
        return reason;
    }

    public final Integer getCode() {
        return code;
    }

    public final CallStatus getState() {
        return state;
    }

    public final void setReason(String value) {
        // Whitespace is stripped only for the test. Null, "" or " \t" become "Reason not
        // provided", while " busy " is kept with its spaces.
        this.reason = (value != null && !Intrinsics.areEqual(new Regex("\\s")
                .replace(value, ""), "")) ? value : "Reason not provided";
    }

    public final void setCode(Integer value) {
        this.code = value;
    }

    public final void setState(CallStatus value) {
        // Null maps to UNKNOWN, so a state set through this setter is never null.
        this.state = (value != null) ? value : CallStatus.UNKNOWN;
    }

    public enum CallStatus {
        INITIAL,
        SESSION_PROGRESS,
        IN_CALL,
        RINGING,
        ON_HOLD,
        REMOTELY_HELD,
        ON_DOUBLE_HOLD,
        JOINING,
        ENDED,
        DIALING,
        ANSWERING,
        UNKNOWN
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
