/*
 * Callback that reports a call's resulting state together with its error info.
 */
package app.call;

import sdk.call.ErrorInfo;

public interface CallResultListener {
	void onCallResult(CallState state, ErrorInfo error);
}
