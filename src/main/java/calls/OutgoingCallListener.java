/*
 * Reports a created call through onCreated, or a failure through onFail.
 */
package calls;

import sdk.call.ErrorInfo;

public interface OutgoingCallListener {
    void onCreated(CallWrapperListener call);

    void onFail(ErrorInfo error);
}
