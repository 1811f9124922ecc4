/*
 * Receives one push subscription update outcome: completion or an error.
 */
package push;

import sdk.call.ErrorInfo;

public interface PushUpdateCallback {
    void onUpdated();

    void onFail(ErrorInfo error);
}
