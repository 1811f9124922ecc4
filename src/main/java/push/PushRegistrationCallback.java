/*
 * Receives one push subscribe outcome: the new subscription id or an error.
 */
package push;

import sdk.call.ErrorInfo;

public interface PushRegistrationCallback {
    void onSuccess(String subscriptionId);

    void onFail(ErrorInfo error);
}
