package app.config;

import android.content.Context;

import sdk.call.SdkConfig;

/**
 * Client-wide values and the server addresses, derived from SdkConfig (REST: rest server address
 * and port; WebSocket: WebSocket server address and port plus the notification channel).
 */
public class ClientInfo {
    public static Context context;
    public static String version = "1.0.0";
    /** TURN credentials from the subscribe response; WebRTC uses them when an ICE server has none. */
    public static String turnUsername;
    public static String turnPassword;

    public static String getProtocol() {
        return "https://";
    }

    public static String getHost() {
        return SdkConfig.getInstance().getServerUrl();
    }

    public static String getServerHost() {
        return getHost() + ":" + SdkConfig.getInstance().getPort();
    }

    public static String getServerAddress() {
        return getProtocol() + getHost();
    }

    public static String getServerPort() {
        return ":" + SdkConfig.getInstance().getPort();
    }

    public static String getServerUrl() {
        return getServerAddress() + getServerPort();
    }

    public static String getContextPath() {
        return "";
    }

    public static String getWebSocketUrl() {
        SdkConfig config = SdkConfig.getInstance();
        return "wss://" + config.getEffectiveServerUrl() + ":" + config.getWebSocketServerPort() + "/" + config.getSessionName();
    }

    public static boolean isEnabled() {
        return false;
    }
}
