/*
 * The callback surface the app implements to hear of incoming calls, of state, info and media
 * changes, and of the outcome of each call action, given as paired succeeded and failed methods.
 */
package calls;

import java.util.Map;

import app.call.CallState;
import app.call.MediaAttributes;
import sdk.call.ErrorInfo;

/** Call events for the app. */
public interface ApplicationCallListener {
    /**
     * Receives the app-facing IncomingCall type from this package, not the internal one.
     */
    void incomingCall(IncomingCall call);

    void callStatusChanged(Call call, CallState state);

    /**
     * Additional info arrives as a string-to-string map.
     */
    void callAdditionalInfoChanged(Call call, Map<String, String> info);

    void mediaAttributesChanged(Call call, MediaAttributes attributes);

    void endCallSucceeded(Call call);

    void endCallFailed(Call call, ErrorInfo error);

    void holdCallSucceed(Call call);

    void holdCallFailed(Call call, ErrorInfo error);

    void unHoldCallSucceed(Call call);

    void unHoldCallFailed(Call call, ErrorInfo error);

    void muteCallSucceed(Call call);

    void muteCallFailed(Call call, ErrorInfo error);

    void unMuteCallSucceed(Call call);

    void unMuteCallFailed(Call call, ErrorInfo error);

    void joinSucceeded(Call call);

    void joinFailed(Call call, ErrorInfo error);

    void acceptCallSucceed(IncomingCall call);

    void acceptCallFailed(IncomingCall call, ErrorInfo error);

    void rejectCallSuccedded(IncomingCall call);

    void rejectCallFailed(IncomingCall call, ErrorInfo error);

    void ignoreSucceed(IncomingCall call);

    void ignoreFailed(IncomingCall call, ErrorInfo error);

    void ringingFeedbackSucceeded(IncomingCall call);

    void ringingFeedbackFailed(IncomingCall call, ErrorInfo error);

    /**
     * Establish results carry the CallWrapperListener created for an outgoing or three-way call,
     * while the other results carry a Call or an IncomingCall.
     */
    void establishCallSucceeded(CallWrapperListener call);

    void establishCallFailed(CallWrapperListener call, ErrorInfo error);
}
