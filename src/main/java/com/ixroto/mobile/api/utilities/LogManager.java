package com.ixroto.mobile.api.utilities;


import sdk.call.LogLevel;
import sdk.call.SdkConfig;

/**
 * Static logging helpers that forward to the log listener held in SdkConfig; with no listener set,
 * every call here does nothing.
 */
public class LogManager {


    /**
     * Prevent instantiation of these utilities
     */
    private LogManager() {
        super();
    }

    /**
     * Logs the messages to the logger provided by the SDK Client.
     *
     *
     * @param logLevel message level which is used by SDK to log the messages.
     * @param className tag of the message
     * @param message to be logged
     */
    public static void log(LogLevel logLevel, String className, String message) {
        String productToken = "<KL-ANDROID>-| ";
        message = productToken + message;
        // The thread name is put in front of the product token only when the configured level is
        // TRACE.
        if (SdkConfig.getInstance().getLogLevel() == LogLevel.TRACE) {
            message = Thread.currentThread().getName() + message;
        }
        // Filters by enum order: a message passes only when its level is declared no later in
        // LogLevel than the configured level.
        if (SdkConfig.getInstance().getLogListener() != null && SdkConfig.getInstance().getLogLevel().compareTo(logLevel) >= 0) {
            SdkConfig.getInstance().getLogListener().onLog(logLevel, className, message);
        }
    }

    public static void log(LogLevel logLevel, String className, String message, Exception exception) {
        String productToken = "<KL-ANDROID>-| ";
        message = productToken + message;
        if (SdkConfig.getInstance().getLogLevel() == LogLevel.TRACE) {
            message = Thread.currentThread().getName() + message;
        }
        if (SdkConfig.getInstance().getLogListener() != null && SdkConfig.getInstance().getLogLevel().compareTo(logLevel) >= 0) {
            SdkConfig.getInstance().getLogListener().onLogError(logLevel, className, message, exception);
        }
    }

    /**
     * Helper method which can be used to print the method invocation in trace log level, as
     * "<Class name>.<method name> is invoked!".
     */
    public static void logInvocation(String className, String methodName, String message) {
        // Ignores the configured level and always logs at TRACE whenever a listener is set.
        if (SdkConfig.getInstance().getLogListener() != null) {
            // Keeps only the part after the last dot, e.g. "a.b.run" gives "run"; with no dot,
            // lastIndexOf is -1 and the whole name is kept.
            message = methodName.substring(methodName.lastIndexOf(".") + 1) + "." + message + " is invoked!";
            SdkConfig.getInstance().getLogListener().onLog(LogLevel.TRACE, className, message);
        }
    }

    public static void logWebRTC(String message) {
        LogManager.log(LogLevel.TRACE_WEBRTC, "WebRTCNative",message);

    }

}
