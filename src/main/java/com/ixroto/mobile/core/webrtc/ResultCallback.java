/*
 * Reports an operation's outcome: a string result or error details.
 */
package com.ixroto.mobile.core.webrtc;

import sdk.call.ErrorInfo;

public interface ResultCallback {
    void onSuccess(String result);
    void onFail(ErrorInfo errorInfo);
}
