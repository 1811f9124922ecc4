package notification;

import sdk.call.ErrorInfo;

/** Told of registration and notification channel changes, on the main thread. */
public interface RegistrationListener {
    void onRegistrationStateChanged(RegistrationState state);

    void onNotificationStateChanged(ConnectionState state);

    /** A renewal or another internal step failed. */
    void onInternalError(ErrorInfo error);

    /** The registration was dropped (e.g. the server sent "gone"). */
    void onRegistrationError(ErrorInfo error);
}
