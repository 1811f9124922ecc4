/*
 * Entry point that hands out the SDK's services from one lazily created instance. The first
 * getInstance call stores its Context in ClientInfo and keeps the platform singleton; later calls
 * return the same instance and ignore their Context argument. The registration service is created
 * on its first request and then reused, while call and push services are fetched from their own
 * factories on each request, and getVersion reports ClientInfo.version.
 */
package notification;

import android.content.Context;

import com.ixroto.mobile.api.utilities.LogManager;

import sdk.call.LogLevel;

import app.call.CallControllerAdapter;
import calls.CallService;
import app.config.ClientInfo;
import app.platform.Platform;
import push.PushManager;
import push.PushService;

public class ServiceProvider {
    private static ServiceProvider instance;
    private Platform platform;
    private RegistrationService registrationService;

    private ServiceProvider(Context context) {
        ClientInfo.context = context;
        platform = Platform.getInstance();
    }

    public static ServiceProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceProvider(context);
            LogManager.log(LogLevel.INFO, "ServiceProvider", "initialized service provider ver:" + instance.getVersion());

        }
        return instance;
    }

    public CallService getCallService() {
        LogManager.log(LogLevel.TRACE, "ServiceProvider", "getCallService");
        return CallControllerAdapter.create(app.call.CallManager.getInstance());
    }

    public PushService getPushService() {
        LogManager.log(LogLevel.TRACE, "ServiceProvider", "getPushService");
        return PushManager.getInstance();
    }

    public RegistrationService getRegistrationService() {
        LogManager.log(LogLevel.TRACE, "ServiceProvider", "getRegistrationService");
        if (registrationService == null) {
            registrationService = new RegistrationService();
        }
        return registrationService;
    }

    public String getVersion() {
        return ClientInfo.version;
    }
}
