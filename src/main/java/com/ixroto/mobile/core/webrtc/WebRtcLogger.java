package com.ixroto.mobile.core.webrtc;

import com.ixroto.mobile.api.utilities.LogManager;

import org.webrtc.Loggable;
import org.webrtc.Logging;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Connects webrtc logger to LogManager.
 */
public final class WebRtcLogger implements Loggable {

    private WebRtcLogger() {
    }

    public WebRtcLogger(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    private static WebRtcLogger instance;

    @Override
    public void onLogMessage(String message, Logging.Severity severity, String tag) {
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(severity, "severity");
        Intrinsics.checkNotNullParameter(tag, "tag");
        // Severity and tag are required but not forwarded, so every message is logged the same
        // way.
        LogManager.logWebRTC(message);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The static getInstance() creates the instance if none is set; this returns it.
         */
        public final synchronized WebRtcLogger getInstance() {
            // setInstance can replace or clear the instance at any time.
            if (WebRtcLogger.getInstance() == null) {
                WebRtcLogger.setInstance(new WebRtcLogger());
            }
            return WebRtcLogger.getInstance();
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public static final Companion Companion = new Companion(null);

    /**
     * Creates the instance on first use (WebRtcCallManager installs it as the WebRTC logger);
     * setInstance can replace or clear it.
     */
    public static final synchronized WebRtcLogger getInstance() {
        if (WebRtcLogger.instance == null) {
            WebRtcLogger.instance = new WebRtcLogger();
        }
        return WebRtcLogger.instance;
    }

    public static final void setInstance(WebRtcLogger webRtcLogger) {
        WebRtcLogger.instance = webRtcLogger;
    }
}
