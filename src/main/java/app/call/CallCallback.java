/*
 * Result callback with two outcomes: onSuccess carries the typed result and onFail carries an
 * ErrorInfo.
 */
package app.call;

import sdk.call.ErrorInfo;

public interface CallCallback<T> {

    void onSuccess(T t);

    void onFail(ErrorInfo errorInfo);
}
