/*
 * Registers the client with the server, keeps that registration alive and drives the notification
 * channel that carries its events. register queues the caller's callback and, on the TaskExecutor,
 * either starts a subscribe request, waits for one already running, or keeps an existing
 * registration alive; queued callbacks are answered together by notifyPendingCallbacks on the main
 * thread. internalState tracks the request lifecycle, while registrationState and
 * notificationState are reported to the listener, each only on change. Channel events reach it
 * through RegistrationMessageReceiver, whose pings and reconnects call checkRegistration to renew
 * past half the expiry and drop past all of it. unregister and unregisterClient reset all three
 * states and stop the notification manager.
 */
package notification;

import com.ixroto.mobile.api.utilities.LogManager;

import app.config.AnonymousModeHolder;
import app.config.ClientInfo;
import app.common.ErrorMapper;
import app.config.MediaConfig;
import executor.TaskExecutor;
import app.subscription2.RequestAdapterFactory;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.call.AuthMode;
import sdk.call.CallAction;
import sdk.call.ErrorInfo;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import app.rest.ResponseHandler;
import app.rest.RestResponse;

public class RegistrationService {
    /**
     * Lifetime in seconds read from the last subscribe response; it stays 0 until then.
     */
    private int expirySeconds;
    /**
     * Built by startRegularRegistration and sent again unchanged by renewRegistration.
     */
    private MediaConfig registrationRequest;
    private RegistrationListener listener;
    private ConnectionState notificationState;
    /**
     * Milliseconds of the last successful subscribe or renewal; secondsSinceRegistration measures
     * from it, and while it is still 0 the elapsed time is huge, so the registration counts as
     * expired.
     */
    private long registeredAt;
    /**
     * Callbacks waiting on the current registration round, guarded by locking the list itself and
     * emptied each time they are answered.
     */
    private ArrayList<RegistrationCallback> pendingCallbacks;
    /**
     * Cancelled and cleared whenever the notification state changes.
     */
    private Timer renewTimer;

    private NotificationManager notificationManager;
    private RegistrationMessageReceiver notificationReceiver = null;

    /**
     * volatile because executor tasks and response callbacks, which may run on different threads,
     * write and read it.
     */
    private volatile InternalState internalState;
    /**
     * Listener-facing state, changed only through updateRegistrationState so each change is
     * reported once.
     */
    private RegistrationState registrationState;

    private void clearHmacSession() {
        // Only HMAC token sessions get a correlation id from the subscribe response, so only they
        // clear it.
        if (AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.HMAC_TOKEN_BASED_AUTH) {
            SdkConfig.getInstance().setCorrelationId(null);
        }
    }

    private void updateRegistrationState(RegistrationState state) {
        // Setting the same state again is ignored, so the several unregister paths do not notify
        // the listener twice.
        if (registrationState == state) {
            return;
        }

        this.registrationState = state;
        TaskExecutor.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                // The listener field is read when the task runs on the main thread, not when it is
                // posted.
                if (listener != null) {
                    listener.onRegistrationStateChanged(state);
                }
            }
        });
    }

    enum InternalState {
        INTERNAL_REGISTERING, INTERNAL_REGISTERED, INTERNAL_UNREGISTERED
    }

    RegistrationService() {
        notificationManager = NotificationManager.getSharedInstance();
        notificationState = ConnectionState.DISCONNECTED;

        internalState = InternalState.INTERNAL_UNREGISTERED;
        registrationState = RegistrationState.UNREGISTERED;

        pendingCallbacks = new ArrayList<RegistrationCallback>();


        // Only the two anonymous modes listen for registerAnonym and unregisterAnonym requests;
        // the receiver is not kept in a field, so nothing here unsubscribes it.
        if (AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.REGULAR_ANONYMOUS ||
                AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.TOKEN_BASED_ANONYMOUS) {
            // Subscribe for registration notification events
            new AnonymousRegistrationReceiver(this).subscribe();
        }
    }

    private void subscribeNotifications() {
        // Keeps one RegistrationMessageReceiver per registration, so a repeat successful response
        // does not subscribe twice; unsubscribeNotifications resets it to null.
        if (notificationReceiver == null) {
            notificationReceiver = new RegistrationMessageReceiver(this);
            notificationReceiver.subscribe();
        }
    }

    private void notifyPendingCallbacks(final ErrorInfo error) {
        TaskExecutor.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                // With a null error every callback gets onSuccess, otherwise onFail; callbacks
                // queued after the post but before this task runs are answered too, and clearing
                // the list means each one is answered once.
                synchronized (pendingCallbacks) {
                    for (RegistrationCallback callback : pendingCallbacks) {
                        if (error == null) {
                            callback.onSuccess();
                        } else {
                            callback.onFail(error);
                        }
                    }

                    pendingCallbacks.clear();
                }
            }
        });
    }

    private void unsubscribeNotifications() {
        if (notificationReceiver != null) {
            notificationReceiver.unsubscribe();
        }

        // Reset even when it was already null, so the next successful registration subscribes a
        // fresh receiver.
        notificationReceiver = null;
    }

    private void parseTurnCredentials(final JSONObject subscribeParams) throws JSONException {
        final JSONObject turnCredentials = subscribeParams.getJSONObject("turnCredentials");
        // If either field is missing, the TURN fields keep the empty strings
        // parseSubscribeResponse just set.
        if (turnCredentials.has("username") && turnCredentials.has("password")) {
            ClientInfo.turnUsername = turnCredentials.getString("username");
            ClientInfo.turnPassword = turnCredentials.getString("password");
        } else {
            LogManager.log(LogLevel.INFO, "RegistrationService",
                    "SPiDR does not provide username and password for TURN server");
        }
    }

    private void parseSubscribeResponse(final RestResponse response) throws JSONException {
        // A bad body or any missing key throws JSONException, which RegistrationResponseHandler
        // turns into error 4006.
        final JSONObject responseJson = new JSONObject(response.body);

        final JSONObject subscribeResponse = responseJson.getJSONObject("subscribeResponse");
        final JSONObject subscribeParams = subscribeResponse.getJSONObject("subscriptionParams");

        // Notification channel
        String resultString = subscribeParams.getString("notificationChannel");

        // Keeps only the text after the last slash, e.g. a value ending in /channels/abc gives
        // abc; with no slash lastIndexOf is -1 and the whole string is kept.
        SdkConfig.getInstance().setNotificationChannel(resultString.substring(resultString.lastIndexOf('/') + 1));

        // Subscription
        resultString = subscribeResponse.getString("subscription");

        SdkConfig.getInstance().setToken(resultString.substring(resultString.lastIndexOf('/') + 1));

        if (AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.HMAC_TOKEN_BASED_AUTH) {
            resultString = subscribeParams.getString("sessionId");

            SdkConfig.getInstance().setCorrelationId(resultString);
        }

        expirySeconds = subscribeParams.getInt("expires");

        // The TURN fields are reset before parsing so a response without turnCredentials leaves no
        // older values behind.
        ClientInfo.turnPassword = "";
        ClientInfo.turnUsername = "";

        if (subscribeParams.has("turnCredentials")) {
            parseTurnCredentials(subscribeParams);
        }
    }

    /**
     * Runs the state check and the registration action together on the task executor.
     *
     * @param callback             - a callback.
     * @param registrationAction - a registration action.
     */
    private void scheduleRegistration(final RegistrationCallback callback, final RegistrationAction registrationAction) {
        TaskExecutor.getInstance().execute(() -> doRegister(callback, registrationAction));
    }

    /**
     * Queues the callback, then acts according to the current internal registration state.
     *
     * @param callback - a callback.
     * @param registrationAction - a registration action.
     */
    private void doRegister(final RegistrationCallback callback, final RegistrationAction registrationAction) {
        LogManager.log(LogLevel.INFO, "RegistrationService", "Registration process started.");
        // The callback is queued before the state check, so a request that arrives while
        // INTERNAL_REGISTERING is answered when the running one finishes. A null one is not queued.
        if (callback != null) {
            synchronized (pendingCallbacks) {
                pendingCallbacks.add(callback);
            }
        }
        switch (internalState) {
            case INTERNAL_REGISTERED: {
                LogManager.log(LogLevel.TRACE, "RegistrationService", "Current registration status is registered.");
                // The callback is answered by the renewal, by the channel connecting, or at once
                // while the channel is connected.
                keepRegistrationAlive();
            }
            break;
            case INTERNAL_REGISTERING: {
                LogManager.log(LogLevel.INFO, "RegistrationService", "Registration is currently in progress. At the end of the process, the relevant listener will be triggered.");
            }
            break;
            case INTERNAL_UNREGISTERED: {
                LogManager.log(LogLevel.TRACE, "RegistrationService", "Current registration status is unregistered.");
                // The action sets INTERNAL_REGISTERING before sending, so requests arriving
                // afterwards only queue their callbacks.
                registrationAction.execute();
            }
            break;
            default: {
                LogManager.log(LogLevel.ERROR, "RegistrationService", "Unknown registration state! Internal Error!");
                notifyPendingCallbacks(new ErrorInfo(4016, "Unknown registration state! Internal Error!"));
            }
        }
    }

    /**
     * Registration will be renewed, if expiry time has passed,
     * otherwise notification manager will be started, if notification state is disconnected.
     * otherwise a ping will be triggered.
     */
    private void keepRegistrationAlive() {
        // Strictly greater: with expirySeconds 3600, 3700 elapsed seconds renews, while exactly
        // 3600 does not.
        if (secondsSinceRegistration() > expirySeconds) {
            // registration expired, renew
            LogManager.log(LogLevel.INFO, "RegistrationService", "Registration is expired. Registration will be renewed.");
            renewRegistration();
        } else {
            if (notificationState == ConnectionState.DISCONNECTED) {
                LogManager.log(LogLevel.INFO, "RegistrationService", "Notification state is disconnected. Notification manager will be started.");
                // The waiting callbacks are answered once the channel reports
                // webSocketEventConnected and setNotificationState(CONNECTED) runs.
                notificationManager.start();
            } else {
                // send test ping
                LogManager.log(LogLevel.INFO, "RegistrationService", "Notification state is connected. A test ping will be sent to server.");
                notificationManager.sendPing();
                notifyPendingCallbacks(null);
            }
        }
    }

    private long secondsSinceRegistration() {
        // Integer division drops the remainder, e.g. 5999 ms counts as 5 seconds.
        return (System.currentTimeMillis() - registeredAt) / 1000;
    }

    private void startRegularRegistration(final int expirySeconds, final RegistrationCallback callback) {
        LogManager.log(LogLevel.INFO, "RegistrationService", "Regular registration operation is started.");

        // Set before the request is sent so doRegister queues later callers instead of sending a
        // second subscribe.
        internalState = InternalState.INTERNAL_REGISTERING;

        registrationRequest = new MediaConfig();
        registrationRequest.setExpires(expirySeconds);

        // The anonymous modes register with the CallMe action, every other mode with Call.
        if (AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.REGULAR_ANONYMOUS ||
                AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.TOKEN_BASED_ANONYMOUS) {
            registrationRequest.setActions(new CallAction[]{CallAction.CallMe});
        } else {
            registrationRequest.setActions(new CallAction[]{CallAction.Call});
        }

        RequestAdapterFactory.createAdapter().subscribe(registrationRequest, new RegistrationResponseHandler("subscribeResponse", "RegistrationResponseHandler", callback));
    }

    void renewRegistration() {
        // HMAC registrations are not resubscribed here: the waiting callbacks fail with 4021 and
        // the states are left as they are.
        if (AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.HMAC_TOKEN_BASED_AUTH) {
            LogManager.log(LogLevel.ERROR, "RegistrationService", "Registration should be renewed. " +
                    "But registration type is HMAC token based. So the SDK can not renew this registration");
            notifyPendingCallbacks(new ErrorInfo(4021,
                    "Registration should be renewed. But registration type is HMAC token based. So the SDK can not renew this registration"));
            return;
        }
        LogManager.log(LogLevel.INFO, "RegistrationService", "Renewing registration");

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Resends the request saved by startRegularRegistration; internalState is not
                // changed, so it stays INTERNAL_REGISTERED during the renewal.
                RequestAdapterFactory.createAdapter().resubscribe(registrationRequest, new ResponseHandler("subscribeResponse", "RenewRegistrationResponseHandler") {
                    @Override
                    public void onError(final ErrorInfo error) {
                        LogManager.log(LogLevel.ERROR, "RegistrationService", "Renew Registration Request failed, error:" + error.getMessage());
                        final ErrorInfo mobileError = ErrorMapper.convert(error, "RenewRegistrationRequest");
                        notifyRegistrationFailure(mobileError);
                        // Only error code 39 also drops the whole registration through
                        // unregisterClient.
                        if(error.getCode() == 39){
                            unregisterClient();
                        }
                        clearHmacSession();
                        // The callbacks get the raw error, while the listener got the mapped one.
                        notifyPendingCallbacks(error);
                    }

                    @Override
                    public void onResponse(RestResponse response) {
                        // Restarts the expiry clock; expirySeconds keeps its value from the first
                        // subscribe because the renewal body is not parsed.
                        registeredAt = System.currentTimeMillis();
                        LogManager.log(LogLevel.INFO, "RegistrationService", "Renew Registration Request succeeded");
                        notifyPendingCallbacks(null);
                    }
                });
            }
        });
    }

    void setNotificationState(final ConnectionState state) {
        LogManager.log(LogLevel.INFO, "RegistrationService", "Setting notification state " + state);
        // Repeated states are dropped, so the timer, listener and callbacks react only to real
        // transitions.
        if (notificationState == state) {
            return;
        }

        notificationState = state;

        if (renewTimer != null) {
            renewTimer.cancel();
            renewTimer = null;
        }

        TaskExecutor.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNotificationStateChanged(state);
                }
            }
        });

        // Only CONNECTED answers the waiting callbacks, with success; DISCONNECTED leaves them
        // queued.
        if (state == ConnectionState.CONNECTED) {
            notifyPendingCallbacks(null);
        }
    }

    public void setListener(RegistrationListener listener) {
        this.listener = listener;
    }

    public void unregister(final RegistrationCallback callback) {
        // Local state is reset on the executor before the server is asked, so the client counts as
        // unregistered even when the request fails; the callback is answered on the main thread.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LogManager.log(LogLevel.TRACE, "RegistrationService", "Unregistering from server");

                internalState = InternalState.INTERNAL_UNREGISTERED;

                setNotificationState(ConnectionState.DISCONNECTED);

                updateRegistrationState(RegistrationState.UNREGISTERED);

                notificationManager.stop();

                RequestAdapterFactory.createAdapter().unsubscribe(new ResponseHandler("subscribeResponse", "RegistrationResponseHandler") {
                    @Override
                    public void onError(final ErrorInfo error) {
                        LogManager.log(LogLevel.ERROR, "RegistrationService", "Unregistering from server fail");
                        if (callback != null) {
                            TaskExecutor.getInstance().postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFail(error);
                                }
                            });
                        }

                        unsubscribeNotifications();
                        clearHmacSession();
                    }

                    @Override
                    public void onResponse(RestResponse response) {
                        LogManager.log(LogLevel.TRACE, "RegistrationService", "Unregistering from server success");
                        // A register started while this request was pending moves internalState
                        // on, so the result is reported as interrupted and the new registration's
                        // receiver is left in place.
                        if (internalState != InternalState.INTERNAL_UNREGISTERED) {
                            LogManager.log(LogLevel.ERROR, "RegistrationService", "Unregistration is interrupted.");
                            final ErrorInfo errorInfo = new ErrorInfo(4016, "Unregistration is interrupted.");
                            if (callback != null) {
                                TaskExecutor.getInstance().postToMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFail(errorInfo);
                                    }
                                });
                            }
                            return;
                        }
                        if (callback != null) {
                            TaskExecutor.getInstance().postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess();
                                }
                            });
                        }

                        unsubscribeNotifications();
                        clearHmacSession();
                    }
                });

                LogManager.log(LogLevel.INFO, "RegistrationService", "Client unregistered.");
            }
        });
    }

    void checkRegistration() {
        LogManager.log(LogLevel.INFO, "RegistrationService", "Checking registration");
        long secondsSinceRegistration = secondsSinceRegistration();

        // With expirySeconds 3600: 3700 elapsed seconds drops the registration, 1900 renews it,
        // and 1800 or fewer does nothing; for an odd expiry the half rounds down.
        if (secondsSinceRegistration > expirySeconds) {
            // registration expired, drop it
            unregisterClient();
        } else if (secondsSinceRegistration > (expirySeconds / 2)) {
            // registration is about to expire, renew
            renewRegistration();
        }
    }

    public RegistrationState getRegistrationState() {
        return registrationState;
    }

    void notifyRegistrationFailure(final ErrorInfo error) {
        TaskExecutor.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInternalError(error);
                }
            }
        });
    }

    public void register(final int expirySeconds, final RegistrationCallback callback) {
        scheduleRegistration(callback, () -> startRegularRegistration(expirySeconds, callback));
    }

    void unregisterClient() {
        // A repeated drop, such as a second gone notification, is ignored once already
        // unregistered.
        if (internalState == InternalState.INTERNAL_UNREGISTERED) {
            LogManager.log(LogLevel.INFO, "RegistrationService", "Gone notification will be ignored." + " Because SDK's current internal state is INTERNAL_UNREGISTERED");
            return;
        }

        LogManager.log(LogLevel.INFO, "RegistrationService", "Unregistering client");

        setNotificationState(ConnectionState.DISCONNECTED);

        internalState = InternalState.INTERNAL_UNREGISTERED;

        updateRegistrationState(RegistrationState.UNREGISTERED);

        // Error 4022 goes to the waiting callbacks and to the listener's onRegistrationError;
        // notifyPendingCallbacks posts again, so the callbacks run in a later main-thread task.
        TaskExecutor.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                final ErrorInfo error = new ErrorInfo(4022, "Notification channel failure. Registration dropped.");
                notifyPendingCallbacks(error);
                if (listener != null) {
                    LogManager.log(LogLevel.ERROR, "RegistrationService", "Notification channel failure. Registration dropped.");
                    listener.onRegistrationError(error);
                }
            }
        });

        notificationManager.stop();
    }

    /**
     * Deferred first step of a registration, run by doRegister only while unregistered.
     */
    private interface RegistrationAction {
        void execute();
    }

    class RegistrationResponseHandler extends ResponseHandler {
        private final RegistrationCallback callback;

        RegistrationResponseHandler(final String key, final String tag, final RegistrationCallback callback) {
            super(key, tag);
            this.callback = callback;
        }

        @Override
        public void onError(final ErrorInfo error) {
            LogManager.log(LogLevel.ERROR, "RegistrationService", "Registering to server Failed");
            // Back to unregistered so the next register sends a fresh subscribe.
            internalState = InternalState.INTERNAL_UNREGISTERED;

            notifyPendingCallbacks(error);
        }

        @Override
        public void onResponse(final RestResponse response) {
            LogManager.log(LogLevel.TRACE, "RegistrationService", "Registering to server successfully");
            try {
                parseSubscribeResponse(response);
                // The state becomes registered only after parsing succeeds; a parse failure goes
                // through onError, which resets it to unregistered.
                internalState = InternalState.INTERNAL_REGISTERED;
                updateRegistrationState(RegistrationState.REGISTERED);
                registeredAt = System.currentTimeMillis();
                subscribeNotifications();
                // Callers waiting in pendingCallbacks are answered only later, when the channel
                // connects and setNotificationState(CONNECTED) runs.
                notificationManager.start();
            } catch (JSONException e) {
                e.printStackTrace();
                onError(new ErrorInfo(4006, "Response body cannot be parsed"));
            }
        }
    }
}
