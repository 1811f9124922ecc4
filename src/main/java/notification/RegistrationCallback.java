package notification;

import sdk.call.ErrorInfo;

/** Answers one register or unregister request. */
public interface RegistrationCallback {
    void onSuccess();

    void onFail(ErrorInfo error);
}
