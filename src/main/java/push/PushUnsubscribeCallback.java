/*
 * Receives one push unsubscribe outcome: completion or an error.
 */
package push;

import sdk.call.ErrorInfo;

public interface PushUnsubscribeCallback {
    void onUnsubscribed();

    void onFail(ErrorInfo error);
}
