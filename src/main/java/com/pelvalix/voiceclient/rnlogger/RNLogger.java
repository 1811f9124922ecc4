/*
 * Exposes a React Native module named RNLogger whose methods pass JavaScript log messages to one
 * SLF4J logger named "RNLog". verbose maps to trace, warn to warn and error to error.
 */
package com.pelvalix.voiceclient.rnlogger;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RNLogger extends ReactContextBaseJavaModule {

    private static String TAG = "RNLog";
    private static Logger log = LoggerFactory.getLogger(TAG);

    public RNLogger(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "RNLogger";
    }

    /**
     * Empty methods; React Native's NativeEventEmitter calls addListener and removeListeners on
     * the module it wraps.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }

    @ReactMethod
    public void verbose(String msg) {
        log.trace(msg);
    }

    @ReactMethod
    public void warn(String msg) {
        log.warn(msg);
    }

    @ReactMethod
    public void error(String msg){
        log.error(msg);
    }
    
}
