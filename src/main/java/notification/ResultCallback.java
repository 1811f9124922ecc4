package notification;

import sdk.call.ErrorInfo;

/**
 * Reports an operation's outcome: onFail with error details, or onSuccess with a media device id.
 */
public interface ResultCallback {

    /**
     * Called in case of error.
     *
     * @param errorInfo Error information object
     */
    void onFail(ErrorInfo errorInfo);

    /**
     * Called in case of success operation.
     */
    void onSuccess(String mediaDeviceId);
}
