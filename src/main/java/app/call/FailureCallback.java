package app.call;

import sdk.call.ErrorInfo;

/**
 * Reports the outcome of an anonymous registration, with the error given to onFail.
 */
public interface FailureCallback {
	void onFail(ErrorInfo errorInfo);

	void onSuccess();
}
