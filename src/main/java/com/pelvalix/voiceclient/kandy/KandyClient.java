/*
 * Bridges a SIP voice-calling SDK to React Native. JavaScript calls the @ReactMethod entry points,
 * which configure the SDK from the stored SipAccountConfig, register with the server, subscribe to
 * Firebase push and drive calls. SDK callbacks come back through the ApplicationCallListener and
 * PushSubscriptionListener methods and are re-emitted to JavaScript as device events such as
 * INCOMING_CALL and CALL_STATE_CHANGED. updateConfig must run before authenticate,
 * makeOutgoingCall or registerVOIPPush, since all three read config. Live calls are kept in the
 * static incomingCalls and outgoingCalls lists: incomingCall and makeOutgoingCall add to them, the
 * id lookups search them, and callStatusChanged removes a call once it ends. Notifications and
 * foreground services for incoming, connected, missed and ended calls are started from here, and
 * host lifecycle callbacks forward foreground and background changes to the SDK.
 */
package com.pelvalix.voiceclient.kandy;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.call.CallState;
import app.call.MediaAttributes;
import app.errors.CodedException;
import app.logbridge.ForegroundChecker;
import app.logbridge.LinkLogSink;
import splash.SplashLauncher;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixroto.mobile.api.utilities.LogManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jaldalia.voiceapp.MainActivity;
import com.jaldalia.voiceapp.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import notification.ConnectionState;
import notification.RegistrationCallback;
import notification.RegistrationListener;
import notification.RegistrationService;
import notification.RegistrationState;
import notification.ServiceProvider;

import calls.ApplicationCallListener;
import calls.Call;
import calls.CallService;
import calls.CallWrapperListener;
import calls.IncomingCall;
import calls.OutgoingCallListener;

import push.PushRegistrationCallback;
import push.PushService;
import push.PushSubscriptionListener;
import push.PushUnsubscribeCallback;
import push.PushUpdateCallback;

import sdk.call.AppEventDispatcher;
import sdk.call.AppLifecycleEvent;
import sdk.call.CallType;
import sdk.call.EarlyMediaMode;
import sdk.call.ErrorInfo;
import sdk.call.IceServerList;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

/**
 * Registered with React Native under the name getName returns, which is TAG. The constructor
 * subscribes the module to host activity lifecycle events, so onHostResume, onHostPause and
 * onHostDestroy fire for the activity hosting the JavaScript runtime.
 */
public class KandyClient extends ReactContextBaseJavaModule implements ApplicationCallListener,LifecycleEventListener, PushSubscriptionListener {
    private static Logger log = LoggerFactory.getLogger("KandyClient");
    private static final String TAG = "KandyClient";
    /**
     * Event names sent through the device event emitter. JavaScript listeners must subscribe with
     * these exact strings, so renaming one silently breaks the matching listener.
     */
    private static final String EVENT_CALL_STATE_CHANGED ="CALL_STATE_CHANGED";
    private static final String EVENT_INCOMING_CALL ="INCOMING_CALL";
    private static final String EVENT_OUTGOING_CALL ="OUTGOING_CALL";
    private static final String EVENT_OUTGOING_CALL_FAILED ="OUTGOING_CALL_FAILED";
    private static final String EVENT_CALL_ENDED ="CALL_ENDED";
    private static final String EVENT_AUTHENTICATED ="AUTHENTICATED";
    private static final String EVENT_UNAUTHENTICATED ="UNAUTHENTICATED";
    private static final String EVENT_PUSH_SUBSCRIBED ="PUSH_SUBSCRIBED";
    private static final String EVENT_PUSH_SUBSCRIBED_FAILED ="PUSH_SUBSCRIBED_FAILED";
    private static final String EVENT_PUSH_UNSUBSCRIBED ="PUSH_UNSUBSCRIBED";
    private static final String EVENT_PUSH_UNSUBSCRIBED_FAILED ="PUSH_UNSUBSCRIBED_FAILED";
    private static final String EVENT_PUSH_INVALIDATED ="PUSH_INVALIDATED";
    private static final String EVENT_ERROR ="ERROR";
    public static Map<String,String> lastPushData;
    /**
     * Queue of raw push payloads that processPendingPushData drains oldest first. It is public and
     * static; this class only reads from it and removes entries.
     */
    public static ArrayList<Map<String, String>> pushPayloads=new ArrayList<>();
    /**
     * Incoming calls the SDK reported through incomingCall that have not yet reached ENDED. Being
     * static, the list outlives any single module instance.
     */
    public static ArrayList<IncomingCall> incomingCalls=new ArrayList<>();
    /**
     * Outgoing calls added in makeOutgoingCall once the SDK creates them. removeCall drops one
     * when callStatusChanged sees ENDED.
     */
    public static ArrayList<CallWrapperListener> outgoingCalls=new ArrayList<>();
    /**
     * Holds the id from a successful subscribe or from updateVOIPPush. Null means no subscription
     * is known, which makes unauthenticate skip unsubscribing and makes unsubscribePush report
     * success at once.
     */
    private static String pushSubscriptionId =null;
    /**
     * Incremented only in authenticate's registration onSuccess and never reset in this class, so
     * one success keeps shouldReconnect willing for the rest of the process.
     */
    public static Integer loginSessionCount=0; //allow reconnect attempt after successful login
    /**
     * Set only by updateConfig. While it is null, setConfiguration returns false and
     * makeOutgoingCall gives up. registerVOIPPush reads config.realm with no check, so it needs
     * config set first.
     */
    public SipAccountConfig config;
    private RingtoneManager ringtoneManager;

    /*
     * Region: Notification ids
     */
    private static final int IncomingCallNotificationId = R.integer.incomingCallId;
    private static final int SecondaryIncomingCallNotificationId = R.integer.secondaryIncomingCallId;
    private static final int MissedCallNotificationId = R.integer.missedCallsId;
    private static final int ConnectedCallNotificationId = R.integer.connectedCallId;

    public KandyClient(ReactApplicationContext context) {
        super(context);
        context.addLifecycleEventListener(this);
    }

    /**
     * Cancelled and set back to null whenever a call reaches ENDED in callStatusChanged.
     */
    private Timer updateNotificationTimer;

    public void notifyCallProgressChange(Call call){
    }

    @ReactMethod
    public void authenticate(final String password,String username, ReadableMap RN_config, final Callback callback) {
        // Credentials and config are copied into SdkConfig before registering. If config is null,
        // setConfiguration returns false without touching SdkConfig, and registration still goes
        // ahead with whatever SdkConfig already holds.
        setConfiguration(password,username);
        ServiceProvider serviceProvider=ServiceProvider.getInstance(getAppContext());
        CallService callService=serviceProvider.getCallService();
        PushService pushService= serviceProvider.getPushService();
        RegistrationService registrationService= serviceProvider.getRegistrationService();
        // The SDK reports a subscription it has invalidated through pushSubscriptionInvalidated,
        // which forwards it to JavaScript as PUSH_INVALIDATED.
        pushService.setSubscriptionListener(this::pushSubscriptionInvalidated); //add push invalidated listener

        // Reacts to registration state. On REGISTERED it installs this module as the call
        // listener; on UNREGISTERED it emits UNAUTHENTICATED with no payload. Other states are
        // only logged.
        RegistrationListener listener=new RegistrationListener() {
            @Override
            public void onRegistrationStateChanged(RegistrationState state) {
                log.info("RegistrationStateChanged:"+state.name());
                if(RegistrationState.REGISTERED.equals(state)){
                    log.info("REGISTERED");
                    try {
                        // Without this step, incomingCall and callStatusChanged would never be
                        // called for this session. A CodedException is only printed, leaving calls
                        // unheard.
                        callService.setApplicationListener(KandyClient.this);
                    } catch (CodedException e) {
                        e.printStackTrace();
                    }
                } else if(RegistrationState.UNREGISTERED.equals(state)){
                    Boolean currentRegState = registrationService.getRegistrationState() == RegistrationState.REGISTERED;
                    log.info("CurrentRegState:"+currentRegState);
                    log.info("UNREGISTERED");
                    sendEvent(EVENT_UNAUTHENTICATED, null);
                }
            }

            @Override
            public void onNotificationStateChanged(ConnectionState connectionState) {
                log.info("Notification State Changed:"+connectionState.name());
            }

            @Override
            public void onRegistrationError(ErrorInfo errorInfo) {
            }

            @Override
            public void onInternalError(ErrorInfo errorInfo) {
                log.info("Registration Internal Error:"+errorInfo.getCode()+" - "+errorInfo.getMessage());
                // Internal errors become an ERROR event carrying errorCode, errorMessage and
                // description, built by sendErrorEvent.
                sendErrorEvent(errorInfo);
            }
        };

        // The listener is attached before register, so state changes raised while this
        // registration proceeds reach it.
        RegistrationService registrationService2= ServiceProvider.getInstance(getAppContext()).getRegistrationService();
        registrationService2.setListener(listener);
        // Registers with 3600 as the first argument. The callback gets no arguments on success, or
        // a map with code and description on failure; a null callback is allowed.
        registrationService2.register(3600, new RegistrationCallback() {
            @Override
            public void onSuccess() {
                log.info("Registration Successful");
                // The count goes up before the JavaScript callback runs, so any later UNREGISTERED
                // state lets shouldReconnect answer true.
                loginSessionCount++;
                if(callback!=null)
                    callback.invoke();
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
                log.info("Registration Failed - "+errorInfo.getCode()+":"+errorInfo.getMessage());
                WritableMap errorDetails = new WritableNativeMap();
                errorDetails.putInt("code", errorInfo.getCode());
                errorDetails.putString("description", errorInfo.getMessage());
                if(callback!=null)
                    callback.invoke(errorDetails);
            }
        });
    }

    @ReactMethod
    public void destroyActivity() {
        log.info("destroyActivity");
        // getCurrentActivity is null when no activity is attached, and the call then does nothing.
        // The cast assumes the host activity is MainActivity.
        MainActivity activity = (MainActivity) getReactApplicationContext().getCurrentActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @ReactMethod
    public void terminateApp() {
        MainActivity activity = (MainActivity) getReactApplicationContext().getCurrentActivity();
        if (activity != null) {
            // System.exit(0) ends the whole process, including any services it hosts, right after
            // finish. With no current activity, the process is left running.
            activity.finish();
            System.exit(0);
        }
    }

    @ReactMethod
    public void moveAppToBackground() {
        log.info("moveAppToBackground");
        MainActivity activity = (MainActivity) getReactApplicationContext().getCurrentActivity();
        if (activity != null) {
            // With true, moveTaskToBack moves the whole task back even when this activity is not
            // the task root, and the activity keeps running without being finished.
            activity.moveTaskToBack(true);
        }
    }

    @ReactMethod
    public void hideSplashScreen() {
        SplashLauncher.hide(this.getCurrentActivity());
    }

    @ReactMethod
    public void updateConfig(ReadableMap config){
        // Replaces the whole config. SdkConfig picks it up only at the next authenticate, while
        // makeOutgoingCall reads its domain straight away.
        this.config=new SipAccountConfig(config);
    }

    /**
     * Returns false, and leaves SdkConfig untouched, when no config has been supplied. REST and
     * WebSocket both use port 443. A malformed pushServer URL is only logged, and null is passed as the
     * callback URL. config.iceUrls must be non-null, or the loop throws.
     */
    public Boolean setConfiguration(String password, String username){
        SipAccountConfig config=this.config;
        if(config==null){
            return false;
        }
        String restServer=config.restServer;
        String webSocketServer=config.wsServer;
        String serverUrl=config.pushServer;
        String[] iceServers=config.iceUrls;
        // SdkConfig is a shared instance, so every value set below stays in effect for later
        // registrations until it is overwritten again.
        SdkConfig sdkConfig=SdkConfig.getInstance();
        sdkConfig.setLogger(new LinkLogSink());
        // Logging is fixed at TRACE and routed through LinkLogSink, whatever level the app may
        // want.
        LogLevel logLevel=LogLevel.TRACE;
        sdkConfig.setLogLevel(logLevel);
        LogManager.log(logLevel, TAG, "InitTraceLogger");
        sdkConfig.setPassword(password);
        sdkConfig.setUsername(username);
        sdkConfig.setRestServerAddress(restServer);
        sdkConfig.setRestServerPort(443);
        // Calls are always configured audio-only, and REST and WebSocket ports are fixed rather
        // than read from config.
        sdkConfig.setCallType(CallType.AUDIO_ONLY);
        sdkConfig.setIceOption(4);
        URL url=null;
        try {
            url=new URL(serverUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        sdkConfig.setCallbackUrl(url);
        sdkConfig.setWebSocketServerPort(443);
        sdkConfig.setWebSocketServerAddress(webSocketServer);
        // ICE server URLs are added in array order. An empty array gives an empty IceServerList.
        IceServerList iceServerList=new IceServerList();
        for (int i = 0; i < iceServers.length; i++) {
            iceServerList.addServer(iceServers[i]);
        }
        sdkConfig.setIceServers(iceServerList);
        EarlyMediaMode.EARLY_MEDIA.toString();
        return true;
    }

    @ReactMethod
    public void getRegistrationState(Promise promise){
        ServiceProvider serviceProvider=ServiceProvider.getInstance(getAppContext());
        RegistrationService registrationService= serviceProvider.getRegistrationService();
        // Resolves with the enum constant's name, for example REGISTERED or UNREGISTERED, rather
        // than a number or boolean.
        Enum state=registrationService.getRegistrationState();
        System.out.println("getRegistrationState:"+state.toString());
        promise.resolve(state.toString());
    }

    /**
     * Description: Makes an outgoing call
     */
    @ReactMethod
    public void makeOutgoingCall(String outgoingDN,final Callback callback) {
        // Without config there is no domain to append, so the callback is invoked with no
        // arguments. That is the same shape JavaScript receives on success.
        if(config==null){
            log.info("Unable to MakeOutgoingCall config is NULL");
            callback.invoke();
            return;
        }
        makeOutgoingCall(outgoingDN,config.domain,callback);
    }

    public void makeOutgoingCall(String outgoingDN,String domain,final Callback callback) {
        // Builds the SIP address as number@domain, for example outgoingDN 1001 with domain D gives
        // 1001@D. A null domain produces the literal text null after the at sign.
        String dn=outgoingDN+"@"+domain;
        log.info("MakeOutgoingCall outgoingDN:"+outgoingDN +" - domain:"+domain);
        CallService callservice=ServiceProvider.getInstance(getAppContext()).getCallService();
        // The listener is the only completion path. onFail emits ERROR and also passes code and
        // description to the callback; onCreated connects, tracks and announces the call.
        callservice.makeCall(dn, new OutgoingCallListener() {
            @Override
            public void onFail(ErrorInfo errorInfo) {
                log.info("OutgoingCallFailed:"+errorInfo.getMessage());
                sendErrorEvent(errorInfo);
                WritableMap errorDetails = new WritableNativeMap();
                errorDetails.putInt("code", errorInfo.getCode());
                errorDetails.putString("description", errorInfo.getMessage());
                callback.invoke(errorDetails);
            }

            @Override
            public void onCreated(CallWrapperListener callWrapperListener) {
                // connect() runs before the call is tracked and announced. The OUTGOING_CALL event
                // carries isIncoming false plus both addresses and both ids.
                callWrapperListener.connect();
                log.info("OutgoingCallCreated - id:"+callWrapperListener.getId());
                outgoingCalls.add(callWrapperListener);
                WritableMap call = Arguments.createMap();
                call.putString("id",callWrapperListener.getId());
                call.putString("calleeAddress",callWrapperListener.getCalleeAddress());
                call.putString("callerAddress",callWrapperListener.getCallerAddress());
                call.putBoolean("isIncoming",false);
                call.putString("callId",callWrapperListener.getCallId());
                sendEvent(EVENT_OUTGOING_CALL,call);
                callback.invoke();
                // When the app is not in the foreground, a BackgroundWorker run is enqueued with
                // no input data.
                if(!ForegroundChecker.isInForeground(getAppContext())){
                    startBackgroundWorker(null);
                }

            }
        });
    }

    public void makeThreeWayCall() {
        CallService callservice=ServiceProvider.getInstance(getAppContext()).getCallService();

        String dn = "";
        String domain = "";

        callservice.makeThreeWayCall(dn,domain, new OutgoingCallListener() {
            @Override
            public void onFail(ErrorInfo errorInfo) {

            }

            @Override
            public void onCreated(CallWrapperListener callWrapperListener) {

            }
        });
    }

    @ReactMethod
    public void isAuthenticated(final Callback callback){
        ServiceProvider serviceProvider=ServiceProvider.getInstance(getAppContext());
        RegistrationService registrationService= serviceProvider.getRegistrationService();
        // Only REGISTERED counts as authenticated; every other state reports false.
        RegistrationState state=registrationService.getRegistrationState();
        if(RegistrationState.REGISTERED.equals(state)){
            callback.invoke(true);
        }
        else {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void registerVOIPPush(){
        log.info("RegisterVOIPPush");
        FirebaseMessaging firebase = FirebaseMessaging.getInstance();
        // realm is read before the asynchronous token fetch, so a later updateConfig does not
        // change what this subscription uses.
        final String realm=this.config.realm;
        firebase.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> tokenTask) {
                // A failed token fetch is dropped: no event is sent and no subscription is
                // attempted, so JavaScript sees neither PUSH_SUBSCRIBED nor
                // PUSH_SUBSCRIBED_FAILED.
                if (tokenTask.isSuccessful()) {
                    String deviceToken= tokenTask.getResult();
                    registerPushServiceWithToken(deviceToken,realm);
                    log.info("RegisterDeviceToken:"+deviceToken);
                }
            }
        });
    }

    @ReactMethod
    public void unregisterService(){
        // Unregisters with no JavaScript callback. A failure still reaches JavaScript as an ERROR
        // event.
        unregisterService(null);
    }

    /**
     * The callback, when given, is invoked once unregistering ends: with no arguments on success,
     * with the error's code and description on failure.
     */
    private void unregisterService(final Callback callback){
        RegistrationCallback registrationCallback=new RegistrationCallback() {
            @Override
            public void onSuccess() {
                log.info("Unregister Successful");
                if(callback!=null)
                    callback.invoke();
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
                sendErrorEvent(errorInfo);
                log.error("Unregister Failed:"+errorInfo.getMessage());
                if(callback!=null) {
                    WritableMap errorDetails = new WritableNativeMap();
                    errorDetails.putInt("code", errorInfo.getCode());
                    errorDetails.putString("description", errorInfo.getMessage());
                    callback.invoke(errorDetails);
                }
            }
        };
        ServiceProvider serviceProvider=ServiceProvider.getInstance(getAppContext());
        RegistrationService registrationService= serviceProvider.getRegistrationService();
        registrationService.unregister(registrationCallback);
    }

    @ReactMethod
    public void unauthenticate(final Callback callback){
        log.info("Unauthenticate");
        PushService pushService=ServiceProvider.getInstance(getAppContext()).getPushService();
        // With no known push subscription, only the server registration is removed and the
        // callback reports that result.
        if(pushSubscriptionId ==null){
            log.info("SubId is NULL - UnregisterFromServer");
            unregisterService(callback);
            return;
        }

        Log.v("KandyClient","Unsubscribe Push");
        // Unregistering starts only after the unsubscribe result arrives. On unsubscribe failure
        // the Firebase token is deleted instead, the stored id is kept, and no push event is sent.
        pushService.unsubscribe(pushSubscriptionId, new PushUnsubscribeCallback() {
            @Override
            public void onUnsubscribed() {
                unregisterService(callback);
                pushSubscriptionId =null;
                sendEvent(EVENT_PUSH_UNSUBSCRIBED,null);
                log.info("Unsubscribe Success");
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
                invalidatePushToken();
                unregisterService(callback);
                log.info("Unsubscribe Failed");
            }
        });
    }

    @ReactMethod
    public void disconnectService(){
        // Runs the same unregister as unregisterService, but both outcomes are only logged: no
        // ERROR event, nothing reported to JavaScript.
        log.info("DisconnectService");
        RegistrationCallback registrationCallback=new RegistrationCallback() {
            @Override
            public void onSuccess() {
                log.info("Disconnect Successful");
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
                log.error("Disconnect Failed:"+errorInfo.getMessage());
            }
        };
        ServiceProvider serviceProvider=ServiceProvider.getInstance(getAppContext());
        RegistrationService registrationService= serviceProvider.getRegistrationService();
        registrationService.unregister(registrationCallback);
    }

    @ReactMethod
    public void invalidatePushToken(){
        log.info("invalidatePushToken");
        FirebaseMessaging firebase = FirebaseMessaging.getInstance();
        firebase.deleteToken();
    }

    @ReactMethod
    public void shouldReconnect(final Callback callback){
        ServiceProvider serviceProvider=ServiceProvider.getInstance(getAppContext());
        RegistrationService registrationService= serviceProvider.getRegistrationService();
        // Reconnect is offered only when the state is UNREGISTERED and at least one registration
        // has succeeded. For example, count 2 with UNREGISTERED gives true, count 0 gives false,
        // and REGISTERED always gives false.
        Integer loginCount=loginSessionCount;
        //allow reconnect if there is 1 successful session
        if(registrationService.getRegistrationState()==RegistrationState.UNREGISTERED && loginCount>0){
            callback.invoke(true);
        }
        else {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void injectPushData(ReadableMap pushData){
        log.info("InjectPush data:"+pushData.toString());
        PushService pushService=ServiceProvider.getInstance(getAppContext()).getPushService();
        // Every value must be a string. A number or nested map in pushData fails the cast with
        // ClassCastException before anything is injected.
        Map<String,String> lastPushMap=new HashMap<>();
        for (String key:pushData.toHashMap().keySet())
        {
            lastPushMap.put(key, (String)pushData.toHashMap().get(key));
        }
        try {
            // The SDK parses and acts on the payload. A CodedException is only printed, and
            // JavaScript is not told.
            pushService.injectPush(lastPushMap);
        } catch (CodedException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void processPendingPushData(){
        // Drains the queue oldest first by recursion: each call removes and injects one payload,
        // then calls itself. For example, three queued payloads give four calls, the last one
        // finding size 0.
        int pushListSize= pushPayloads.size();
        log.info("Pending PushPayloads size:"+pushListSize);
        if(pushListSize>0){
            Map<String,String> firstPush= pushPayloads.remove(0);
            log.info("InjectPush data:"+firstPush.toString());
            PushService pushService=ServiceProvider.getInstance(getAppContext()).getPushService();
            try {
                pushService.injectPush(firstPush);
            } catch (CodedException e) {
                e.printStackTrace();
            }
            log.info("Remaining PushPayloads size:"+ pushPayloads.size());
            processPendingPushData();
        }
    }

    @ReactMethod
    public void updateVOIPPush(String pushSubscriptionId){
        log.info("UpdateVOIPPush:"+pushSubscriptionId);
        // The id is stored before the token fetch, so unauthenticate and unsubscribePush use it
        // even if the fetch fails.
        KandyClient.pushSubscriptionId =pushSubscriptionId;
        FirebaseMessaging firebase = FirebaseMessaging.getInstance();
        firebase.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> tokenTask) {
                if (tokenTask.isSuccessful()) {
                    String deviceToken= tokenTask.getResult();
                    // Reads the static field when the fetch completes, so an id set by a newer
                    // updateVOIPPush in between is the one updated.
                    updatePushServiceWithToken(KandyClient.pushSubscriptionId,deviceToken);
                    log.info("UpdateDeviceToken:"+deviceToken);
                }
            }
        });
    }

    @ReactMethod
    public void unsubscribePush(){
        PushService pushService=ServiceProvider.getInstance(getAppContext()).getPushService();
        // Without a stored id there is nothing to remove, so PUSH_UNSUBSCRIBED is sent at once. On
        // failure the id is kept and PUSH_UNSUBSCRIBED_FAILED is sent.
        if(pushSubscriptionId !=null){

            pushService.unsubscribe(pushSubscriptionId, new PushUnsubscribeCallback() {
                @Override
                public void onUnsubscribed() {
                    pushSubscriptionId =null;
                    sendEvent(EVENT_PUSH_UNSUBSCRIBED,null);
                }

                @Override
                public void onFail(ErrorInfo errorInfo) {
                    sendEvent(EVENT_PUSH_UNSUBSCRIBED_FAILED,null);
                }
            });
        }
        else{
            sendEvent(EVENT_PUSH_UNSUBSCRIBED,null);
        }
    }

    @ReactMethod
    public void backgroundUnregisterService(){

        RegistrationCallback registrationCallback=new RegistrationCallback() {
            @Override
            public void onSuccess() {
                log.info("Background unregister Successful");
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
                sendErrorEvent(errorInfo);
                log.error("Background unregister Failed:"+errorInfo.getMessage());
            }
        };
        ServiceProvider serviceProvider=ServiceProvider.getInstance(getAppContext());
        RegistrationService registrationService= serviceProvider.getRegistrationService();
        // Unregisters only while REGISTERED and does nothing in any other state. Failures emit
        // ERROR.
        if(registrationService.getRegistrationState()==RegistrationState.REGISTERED){
            registrationService.unregister(registrationCallback);
        }
    }

    @ReactMethod
    public void endCall(String callId){
        log.info("End Call id:"+callId);
        // The lookup goes through findCall(String), which prefers incoming calls. A CodedException
        // from end() is logged and not rethrown.
        try{
            Call call=findCall(callId);
            // An id neither list holds (e.g. a call that already ended) ends nothing.
            if(call!=null) {
                call.end();
            }
        }catch (CodedException e) {
            log.info("End Call Failed:"+e.getMessage());
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void findCall(String callId,Callback callback){
        // Unlike findCall(String), this searches outgoing calls first. The callback gets a map
        // with ids, addresses, isIncoming and the numeric state under type, or no arguments when
        // neither list holds the id.
        Call call=findOutgoingCall(callId);
        Boolean isIncoming=false;
        if(call==null){
            call=findIncomingCall(callId);
            isIncoming=true;
        }
        if(call!=null){
            WritableMap callInfo = Arguments.createMap();
            callInfo.putString("id",call.getId());
            callInfo.putString("calleeAddress",call.getCalleeAddress());
            callInfo.putString("callerAddress",call.getCallerAddress());
            callInfo.putString("callId",call.getCallId());
            callInfo.putBoolean("isIncoming",isIncoming);
            // type uses the CALL_STATE_ codes from callStateTypeInt, not the SDK's raw status
            // code.
            callInfo.putInt("type",callStateTypeInt(call.getCallState()));
            callback.invoke(callInfo);
        }
        else{
            callback.invoke();
        }
    }

    @ReactMethod
    public void showConnectedCallNotification(String callId,String calleeName,String calleeAddress, String callerName){
        log.info("showConnectedCallNotification");
        Context context = getAppContext();
        // The event name comes from a string resource. It goes into the worker data together with
        // the text Ongoing call and the call details.
        String eventName = context.getString(R.string.intent_event_connected_call);
        try {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // The notification work and the ongoing-call service start only while the keyguard is
            // unlocked. When locked, nothing is shown. Any exception in this block is only logged.
            if (!keyguardManager.isKeyguardLocked()) {
                log.info("KandyClient: Keyguard is OFF");
                log.info("App in Background run background worker");
                Data notificationWorkData = CallNotifications.createCallWorkData(eventName, "Ongoing call", callId, calleeName,calleeAddress, callerName);
                startBackgroundWorker(notificationWorkData);

                // From Android O a background start must use startForegroundService, and the
                // started service has to call startForeground promptly. Older versions use
                // startService.
                Intent serviceIntent = new Intent(getAppContext(), OngoingCallService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }


            } else {
                log.info("KandyClient: Keyguard is OFF");
                log.info("STOP showing connected notification");
            }
        }
        catch(Exception e){
            log.error("showConnectedCallNotification Failed", e);
        }
    }

    @ReactMethod
    public void showIncomingCallNotification(String callId, String phoneNumber, String callerName,Boolean isMultiCalls, String notificationMessage){
        log.info("KandyClient: showIncomingCallNotification");
        Context context = getAppContext();
        String eventName = context.getString(R.string.intent_event_incoming_call);
        // createCallExtras gets a null last argument here. isMultiCalls is added to the bundle
        // afterwards.
        Bundle extras = CallNotifications.createCallExtras(eventName, callId, phoneNumber,callerName, notificationMessage, null);
        extras.putBoolean("isMultiCalls",isMultiCalls);

        Notification notification = CallNotifications.buildIncomingCallNotification(context, extras);
        // Assigning flags replaces any the builder set. FLAG_INSISTENT repeats the sound until the
        // notification is cancelled or opened, and FLAG_AUTO_CANCEL removes it when tapped.
        notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under the incoming-call id, so showSilentNotification replaces it, and
        // cancelIncomingCallNotification, onHostResume or an ANSWERING state removes it.
        notificationManager.notify(IncomingCallNotificationId, notification);

        // Vibration runs as a separate service that keeps going until acceptIncomingCall stops it.
        context.startService(new Intent(context, VibrationService.class));
    }

    @ReactMethod
    public void showMissedCallNotification(String callId,String calleeName, String calleeAddress, int missedCalls){
        log.info("showMissedCallNotification");
        Context context = getAppContext();
        String eventName = context.getString(R.string.intent_event_missed_call);
        Bundle extras = CallNotifications.createMissedCallExtras(eventName, callId, calleeName,calleeAddress, missedCalls);
        Notification missedNotification = CallNotifications.buildMissedCallNotification(context, extras);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under the missed-calls id, so each new missed call replaces the previous
        // notification instead of stacking. cancelMissedCallNotification removes it.
        notificationManager.notify(R.integer.missedCallsId, missedNotification);
    }

    @ReactMethod
    public void cancelMissedCallNotification(){
        Context context = getAppContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(MissedCallNotificationId);
    }

    @ReactMethod
    public void showRunningInBackgroundNotification(int missedCalls){
        log.info("showRunningInBackgroundNotification");
        Context context = getAppContext();

        Intent serviceIntent = new Intent(context, RunInBackgroundService.class);
        Bundle bundle = new Bundle();
        // The missed-call count reaches RunInBackgroundService as the badgeNumber extra.
        bundle.putInt("badgeNumber",missedCalls);
        serviceIntent.putExtras(bundle);
        // Uses the same Android O split between startForegroundService and startService as the
        // connected-call service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    @ReactMethod
    public void showSilentNotification(){
        // Shares the incoming-call id, so it replaces any incoming-call notification currently
        // showing.
        Notification silentNotification = CallNotifications.buildSilentServiceNotification(getAppContext());
        NotificationManager notificationManager = (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(R.integer.incomingCallId, silentNotification);
    }

    @ReactMethod
    public void showSecondaryIncomingCallNotification(String callId,String calleeName, String calleeAddress,String callerName){
        Context context = getAppContext();
        String eventName = context.getString(R.string.intent_event_incoming_call);
        // The secondary flag's extra key comes from a string resource, so the receiving service
        // has to read the extra under that same resource key.
        String nameKey = context.getString(R.string.extra_is_secondary);
        Bundle extras = CallNotifications.createCallExtras(eventName, callId,calleeName,calleeAddress,callerName, null);
        extras.putBoolean(nameKey, true);

        log.info("showSecondaryIncomingCallNotification");
        Intent serviceIntent = new Intent(context, ForegroundNotification.class);
        serviceIntent.putExtras(extras);

        // A wake lock is acquired before starting the service, so the device stays awake while
        // ForegroundNotification starts.
        HeadlessJsTaskService.acquireWakeLockNow(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    @ReactMethod
    public void showCallEndedNotification(String callId,String calleeName,String calleeAddress, String callerName){
        Data.Builder dataBuilder=CallNotifications.callWorkDataBuilder(getAppContext().getString(R.string.intent_event_connected_call),"Call ended", callId, calleeName,calleeAddress, callerName);
        // Uses the connected-call event name with the text Call ended, adding callState ENDED
        // before the data goes to BackgroundWorker.
        dataBuilder.putString("callState", CallState.CallStatus.ENDED.name());
        startBackgroundWorker(dataBuilder.build());
    }

    @ReactMethod
    public void updateConnectedCallNotification(String callId,String calleeName, String calleeAddress, String callerName){
    }

    @ReactMethod
    public void hasCalls(Callback callback){

        // True while any incoming or outgoing call is still tracked. Ended calls are removed.
        if (incomingCalls.size()>0||outgoingCalls.size()>0){
            log.info("hasCalls");
            callback.invoke(true);
        }
        else {
            log.info("hasNoCalls");
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void hideConnectedCallNotification(){
        log.info("Cancel connected call notification");
        // Enqueues BackgroundWorker with no input data, the same request makeOutgoingCall enqueues
        // while the app is in the background.
        startBackgroundWorker(null);
    }

    private int getPendingIntentFlags() {
        // From Android 12 (S) a PendingIntent must declare its mutability. FLAG_MUTABLE lets
        // extras be filled in later; older versions get FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    private PendingIntent getPendingIntent(Intent intent) {
        // The current time in milliseconds, cut to int, is the request code. Intents built in
        // different milliseconds therefore get separate PendingIntents instead of updating one.
        return PendingIntent.getActivity(
                getAppContext(), (int)System.currentTimeMillis(), intent, getPendingIntentFlags());
    }

    private PendingIntent getPendingServiceIntent(Intent intent) {
        return PendingIntent.getService(
                getAppContext(), (int)System.currentTimeMillis(), intent, getPendingIntentFlags());
    }

    private boolean isBackgroundServiceRunning() {
        ActivityManager activityManager = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Walks the services getRunningServices reports and matches RunInBackgroundService by
        // class name. From Android O that list holds only the caller's own services.
        for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (RunInBackgroundService.class.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @ReactMethod
    public void hideIncomingNotification(){
        Log.d(TAG,"hideIncomingNotification");
        Context context = getAppContext();
        NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app posted, including missed-call and
        // connected-call ones, not just the incoming-call one.
        manager.cancelAll();
    }

    public void cancelIncomingCallNotification(){
        Context context =getAppContext();
        NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(IncomingCallNotificationId);
    }

    public void cancelSecondaryCallNotification(){
        Context context =getAppContext();
        NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(SecondaryIncomingCallNotificationId);
    }

    @ReactMethod
    public void sendDTMF(String callId, String dtmfDigits){
        // Only the first character is sent. An empty string or an untracked call id sends nothing.
        if(dtmfDigits.length()>0){
            log.info("SendDTMF call id:"+callId+" - with digit:"+dtmfDigits);
            // For example, the input 5# sends only the 5.
            char c=dtmfDigits.charAt(0);
            Call call=findCall(callId);
            if(call!=null) {
                call.sendDtmf(c);
            }
        }
    }

    @ReactMethod
    public void acceptIncomingCall(String callId){
        log.info("Accept Incoming Call id:"+callId);
        IncomingCall call=findIncomingCall(callId);
        if(call!=null){
            call.accept(false);
        }
        else {
            log.info("Accept Incoming Call Not Found");
        }

        // The vibration service is stopped whether or not the call was found.
        log.info("Stop vibration service");
        Context context =getAppContext();

        Intent intent = new Intent(context, VibrationService.class);
        context.stopService(intent);
    }

    public IncomingCall findIncomingCall(String callId){
        log.info("IncomingCalls Size:"+incomingCalls.size());
        // Linear scan by SDK id. The first match wins, and null means not found.
        for (IncomingCall c:incomingCalls) {
            if(c.getId().equals(callId)){
                return c;
            }
        }
        return null;
    }

    @Override
    public void incomingCall(IncomingCall incomingCall) {
        log.info("Add Incoming Call id:"+incomingCall.getId());
        // The call is tracked before JavaScript is told, so a lookup made in reaction to
        // INCOMING_CALL finds it.
        incomingCalls.add(incomingCall);
        int state=callStateTypeInt(incomingCall.getCallState());
        WritableMap call = Arguments.createMap();
        call.putString("id",incomingCall.getId());
        call.putString("calleeAddress",incomingCall.getCalleeAddress());
        call.putString("callerAddress",incomingCall.getCallerAddress());
        // This event carries the mapped state under state, while findCall(String, Callback)
        // reports it under type.
        call.putInt("state",state);
        call.putString("callId",incomingCall.getCallId());
        sendEvent(EVENT_INCOMING_CALL,call);
    }

    /**
     * Searches the incoming list first and removes the first match only. Returning right after
     * remove also stops the for-each from advancing over a list it just changed, which would throw
     * ConcurrentModificationException.
     */
    public void removeCall(String callId){

        log.info("RemoveCall id:"+callId);
        for (IncomingCall c : incomingCalls) {
            if(c.getId().equals(callId)){
                log.info("Remove IncomingCall");
                incomingCalls.remove(c);
                return;
            }
        }
        for (CallWrapperListener c: outgoingCalls) {
            if(c.getId().equals(callId)){
                log.info("Remove OutgoingCall");
                outgoingCalls.remove(c);
                return;
            }
        }
    }

    public CallWrapperListener findOutgoingCall(String callId){
        log.info("OutgoingCalls Size:"+outgoingCalls.size());
        for (CallWrapperListener c:outgoingCalls) {
            if(c.getId().equals(callId)){
                return c;
            }
        }
        log.info("Outgoing call not found");
        return null;
    }

    /**
     * Maps the SDK status to the numeric codes declared below. For example, RINGING gives 7,
     * ON_DOUBLE_HOLD gives 20, and any status not listed gives 19.
     */
    public int callStateTypeInt(CallState callState){
        CallState.CallStatus status = callState.getState();
        switch (status)
        {

            case INITIAL:
                return CALL_STATE_INITIAL;
            case IN_CALL:
                return CALL_STATE_IN_CALL;
            case RINGING:
                return CALL_STATE_RINGING;
            case ON_HOLD:
                return CALL_STATE_ON_HOLD;
            case REMOTELY_HELD:
                return CALL_STATE_REMOTELY_HELD;
            case JOINING:
                return CALL_STATE_JOINING;
            case ENDED:
                return CALL_STATE_ENDED;
            case DIALING:
                return CALL_STATE_DIALING;
            case ANSWERING:
                return CALL_STATE_ANSWERING;
            case ON_DOUBLE_HOLD:
                return CALL_STATE_DOUBLE_HOLD;
            case SESSION_PROGRESS:
                return CALL_STATE_SESSION_PROGRESS;

            default:
                return CALL_STATE_UNKNOWN;
        }
    }

    /*
     * Call State Constants
     */

    public static final int CALL_STATE_INITIAL=0;
    /**
     * These numbers are what JavaScript receives in events and callbacks. Changing one changes
     * that contract.
     */
    public static final int CALL_STATE_IN_CALL=3;
    public static final int CALL_STATE_RINGING=7;
    public static final int CALL_STATE_ON_HOLD=8;
    public static final int CALL_STATE_REMOTELY_HELD=9;
    public static final int CALL_STATE_JOINING=10;
    public static final int CALL_STATE_ENDED=11;
    public static final int CALL_STATE_DIALING=12;
    public static final int CALL_STATE_ANSWERING=13;
    public static final int CALL_STATE_DOUBLE_HOLD=20;
    public static final int CALL_STATE_SESSION_PROGRESS=21;
    public static final int CALL_STATE_UNKNOWN=19;

    @ReactMethod
    public void findCallState(String callId,Callback callback){

        // An id neither list holds reports 0, the same number as CALL_STATE_INITIAL.
        int typeInt = -1;
        Call call = findOutgoingCall(callId);
        if(call == null)
        {
            call = findIncomingCall(callId);
            if(call == null)
            {
                callback.invoke(0);
            } else
            {
                typeInt = callStateTypeInt(call.getCallState());
                callback.invoke(typeInt);
            }
        } else
        {
            typeInt = callStateTypeInt(call.getCallState());
            callback.invoke(typeInt);
        }
    }

    @ReactMethod
    public void findCallStatusCode(String callId,Callback callback){
        // Reports the SDK's raw status code rather than the mapped state, and 0 when the id is
        // unknown.
        Call call = findOutgoingCall(callId);
        if(call == null) { call = findIncomingCall(callId); }
        if(call != null) {
            callback.invoke(call.getCallState().getCode());
        } else { callback.invoke(0); }
    }

    @ReactMethod
    public void setMuteCall(String callId, Boolean isMute){
        // Untracked ids are ignored with no callback or event. isMute picks mute or unmute.
        Call call=findCall(callId);
        if(call==null){
            return;
        }
        if(isMute){
            log.info("Mute Call id:"+callId);
            call.mute();
        }
        else {
            log.info("Unmute Call id:"+callId);
            call.unmute();
        }
    }

    @ReactMethod
    public void holdCall(String callId) {
        log.info("Hold Call id:"+callId);
        Call call=findCall(callId);
        if(call!=null) {
            call.hold();
        }
    }

    @ReactMethod
    public void unHoldCall(String callId) {
        log.info("UnHold Call id:"+callId);
        Call call=findCall(callId);
        if(call!=null) {
            call.unhold();
        }
    }


    @ReactMethod
    public void isCallMuted(String callId,Callback callback){
        // With no tracked call the callback receives no arguments rather than false.
        if(findCall(callId)!=null){
            callback.invoke(findCall(callId).isMuted());
        }
        else {
            callback.invoke();
        }
    }

    @ReactMethod
    public void ignoreIncomingCall(String callId) {
        log.info("IgnoreIncomingCall id:"+callId);
        // Only incoming calls are searched. An unknown id is logged and otherwise ignored.
        IncomingCall call=findIncomingCall(callId);
        if(call!=null) {
            call.ignore();
        }
        else {
            log.info("Ignore Incoming Call Not Found");
        }
    }

    @ReactMethod
    public void rejectIncomingCall(String callId) {
        log.info("Reject Incoming Call id:"+callId);
        IncomingCall call=findIncomingCall(callId);
        if(call!=null) {
            // The status code is logged before reject, recording the call's state at the moment of
            // rejection.
            log.info("Reject Incoming Call Status:"+call.getCallState().getCode());
            call.reject();
        }
        else {
            log.info("Reject Incoming Call Not Found");
        }
    }

    /**
     * Checks incoming calls first, so an id present in both lists resolves to the incoming call.
     * Returns null when neither list holds the id.
     */
    public Call findCall(String callId){
        log.info("FindCallId:"+callId);
        IncomingCall incoming=findIncomingCall(callId);
        CallWrapperListener outgoing=findOutgoingCall(callId);
        if(incoming!=null){
            log.info("Found Incoming Call");
            return incoming;
        }
        log.info("Found Outgoing Call");
        return outgoing;
    }

    /**
     * The callbacks from here to mediaAttributesChanged either do nothing or only log; none of
     * them sends an event to JavaScript.
     */
    public void errorReceived(ErrorInfo errorInfo) {
    }



    public void errorReceived(Call call, ErrorInfo errorInfo) {
    }

    @Override
    public void callAdditionalInfoChanged(Call call, Map<String, String> map) {
    }

    @Override
    public void endCallSucceeded(Call call) {
        Log.d(TAG, "endCallSucceeded");
    }

    @Override
    public void endCallFailed(Call call, ErrorInfo errorInfo) {
    }

    @Override
    public void acceptCallSucceed(IncomingCall incomingCall) {
    }

    @Override
    public void acceptCallFailed(IncomingCall incomingCall, ErrorInfo errorInfo) {
    }

    @Override
    public void rejectCallSuccedded(IncomingCall incomingCall) {
    }

    @Override
    public void rejectCallFailed(IncomingCall incomingCall, ErrorInfo errorInfo) {
    }

    @Override
    public void ignoreSucceed(IncomingCall incomingCall) {
    }

    @Override
    public void ignoreFailed(IncomingCall incomingCall, ErrorInfo errorInfo) {
    }

    @Override
    public void ringingFeedbackSucceeded(IncomingCall incomingCall) {
    }

    @Override
    public void ringingFeedbackFailed(IncomingCall incomingCall, ErrorInfo errorInfo) {
    }

    public void forwardCallSucceeded(IncomingCall incomingCall) {
    }

    public void forwardCallFailed(IncomingCall incomingCall, ErrorInfo errorInfo) {
    }

    @Override
    public void holdCallSucceed(Call call) {
    }

    @Override
    public void holdCallFailed(Call call, ErrorInfo errorInfo) {
    }

    @Override
    public void unHoldCallSucceed(Call call) {
    }

    @Override
    public void unHoldCallFailed(Call call, ErrorInfo errorInfo) {
    }

    @Override
    public void muteCallSucceed(Call call) {
    }

    @Override
    public void muteCallFailed(Call call, ErrorInfo errorInfo) {
    }

    @Override
    public void unMuteCallSucceed(Call call) {
    }

    @Override
    public void unMuteCallFailed(Call call, ErrorInfo errorInfo) {
    }

    public void transferCallSucceed(Call call) {
    }

    public void transferCallFailed(Call call, ErrorInfo errorInfo) {

    }

    @Override
    public void establishCallSucceeded(CallWrapperListener call) {
        log.info("establishCallSucceeded");
    }

    @Override
    public void establishCallFailed(CallWrapperListener call, ErrorInfo errorInfo) {
    }

    @Override
    public void joinSucceeded(Call call) {
        Log.d(TAG, "Three way call is OK");
    }

    @Override
    public void joinFailed(Call call, ErrorInfo errorInfo) {
        Log.d(TAG, "Three way call fail:" + errorInfo.getMessage());
    }



    public void sendCustomParametersSuccess(Call call) {
    }

    public void sendCustomParametersFail(Call call, ErrorInfo errorInfo) {
    }

    @Override
    public void mediaAttributesChanged(Call call, MediaAttributes mediaAttributes) {

    }

    /**
     * Emits CALL_STATE_CHANGED after the notifications are updated. "state" appears both at the
     * top level and inside "calljson". An ended call is removed from the call lists.
     */
    @Override
    public void callStatusChanged(Call call, CallState callState) {


        WritableMap callInfo = Arguments.createMap();
        callInfo.putString("id",call.getId());
        callInfo.putString("calleeAddress",call.getCalleeAddress());
        callInfo.putString("callerAddress",call.getCallerAddress());
        callInfo.putInt("state",callStateTypeInt(callState));

        WritableMap data = Arguments.createMap();
        data.putMap("calljson",callInfo);
        data.putInt("state",callStateTypeInt(callState));
        data.putInt("statusCode",callState.getCode());

        log.info("Call Status Changed id:"+call.getId()+" - state:"+callState.getCode());
        NotificationManager notificationManager = (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // On ENDED the call leaves the lists before JavaScript hears about it, so hasCalls or a
        // lookup run from the event handler no longer sees it.
        if(callState.getState() == CallState.CallStatus.ENDED){
            log.info("Call ENDED - Remove call");
            removeCall(call.getId());
            if(updateNotificationTimer !=null){
                updateNotificationTimer.cancel();
                updateNotificationTimer =null;
            }

            // Clears every notification of the app, including missed-call ones, not only those of
            // the ended call.
            notificationManager.cancelAll();

            Log.v(TAG,"CALLENDED STOP NotificationService");

        }
        else if(callState.getState() == CallState.CallStatus.ANSWERING){
            // Once a call is answering, both the primary and the secondary incoming notifications
            // are dismissed.
            log.info("Call ANSWERING - cancel secondary notification");
            notificationManager.cancel(IncomingCallNotificationId);
            notificationManager.cancel(SecondaryIncomingCallNotificationId);
        }
        sendEvent(EVENT_CALL_STATE_CHANGED, data);

    }

    /**
     * The video callbacks are empty; setConfiguration sets every call to audio-only.
     */
    public void videoStartSucceed(Call call) {
    }

    public void videoStartFailed(Call call, ErrorInfo errorInfo) {
    }

    public void videoStopSucceed(Call call) {
    }

    public void videoStopFailed(Call call, ErrorInfo errorInfo) {
    }

    public void videoMuteSucceed(Call call) {
    }

    public void videoMuteFailed(Call call, ErrorInfo errorInfo) {
    }

    public void videoUnMuteSucceed(Call call) {
    }

    public void videoUnMuteFailed(Call call, ErrorInfo errorInfo) {
    }

    /**
     * Only tells JavaScript: the stored subscription id is not cleared and nothing is
     * re-subscribed here.
     */
    @Override
    public void pushSubscriptionInvalidated(String invalidSubscriptionId){
        log.info("PushSubscriptionInvalidate:"+invalidSubscriptionId);
        log.info("CurrentSubId:"+ pushSubscriptionId);
        sendEvent(EVENT_PUSH_INVALIDATED,null);
    }

    /**
     * Points an existing subscription at a new token, keyed by the app's package name. Both
     * outcomes are only logged.
     */
    public void updatePushServiceWithToken(String subscriptionId,String deviceToken){
        log.info("UpdatePushService subId:"+subscriptionId +" with DeviceToken:"+deviceToken);
        final String appPackage= getAppContext().getPackageName();
        ServiceProvider serviceProvider=ServiceProvider.getInstance(getAppContext());
        PushService pushService= serviceProvider.getPushService();
        pushService.updateSubscription(appPackage, deviceToken, subscriptionId, new PushUpdateCallback() {
            @Override
            public void onUpdated() {
                log.info("UpdatePushService Successful");
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
                log.error("UpdatePushService Failed:"+errorInfo.getMessage());
            }
        });
    }

    /**
     * Subscribes with package name, token and realm. On success the returned id is stored for
     * later updates or unsubscribes and sent as the PUSH_SUBSCRIBED payload, a plain string rather
     * than a map.
     */
    public void registerPushServiceWithToken(String deviceToken,String realm){
        log.info("RegisterPushService DeviceToken:"+deviceToken +" - realm:"+realm);
        final String appPackage= getAppContext().getPackageName();
        ServiceProvider serviceProvider=ServiceProvider.getInstance(getAppContext());
        PushService pushService= serviceProvider.getPushService();
        pushService.subscribe(appPackage, deviceToken, realm, new PushRegistrationCallback() {
            @Override
            public void onFail(ErrorInfo errorInfo) {
                log.error("RegisterPush Failed:"+errorInfo.getMessage());
                // Failure sends PUSH_SUBSCRIBED_FAILED first and then an ERROR event with the
                // details.
                sendEvent(EVENT_PUSH_SUBSCRIBED_FAILED,null);
                sendErrorEvent(errorInfo);
            }

            @Override
            public void onSuccess(String subscriptionId) {
                pushSubscriptionId =subscriptionId;
                log.info("RegisterPush Successful SubscriptionId:"+subscriptionId);
                sendEvent(EVENT_PUSH_SUBSCRIBED,subscriptionId);
            }
        });
    }

    /**
     * Enqueues one BackgroundWorker run and adds input data only when given; null gives the worker
     * empty input. getResult returns the enqueue future without waiting on it.
     */
    private void startBackgroundWorker(Data data){

        Context context = getAppContext();
        WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> requestBuilder =
                new OneTimeWorkRequest.Builder(BackgroundWorker.class);

        if (data != null) {
            requestBuilder.setInputData(data);
        }
        WorkManager.getInstance(context).enqueue(requestBuilder.build()).getResult();
    }

    /**
     * Lifecycle callback on the Host activity, when user resumes the activity.
     */
    @Override
    public void onHostResume() {
        // Tells the SDK the app is in the foreground, then clears the connected-call and
        // incoming-call notifications.
        AppEventDispatcher.dispatch(AppLifecycleEvent.EVENT_FOREGROUND);
        Context appContext = getAppContext();
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ConnectedCallNotificationId);
        notificationManager.cancel(IncomingCallNotificationId);

    }

    /**
     * Lifecycle callback on the Host activity, when the activity is destroyed.
     */
    @Override
    public void onHostDestroy() {
        Log.v(TAG, "onHostDestroy");
        // If service is running on foreground then stop service
        Context appContext = getAppContext();
        Intent stopServiceIntent = new Intent(appContext, RunInBackgroundService.class);
        appContext.stopService(stopServiceIntent);

        // If notification shows on running in background top panel then remove it
        ((NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ConnectedCallNotificationId);
    }

    /**
     * Lifecycle event callback on Host activity, when app is in background.
     */
    @Override
    public void onHostPause() {
        // Reported to the SDK as a background event. No notifications or services are touched.
        AppEventDispatcher.dispatch(AppLifecycleEvent.EVENT_BACKGROUND);
    }

    public Context getAppContext() {
        return getReactApplicationContext();
    }

    @Override
    public String getName() {
        // JavaScript reaches this module in NativeModules under this name.
        return TAG;
    }

    @ReactMethod
    public void turnOnKeyguard(){
        log.info("turnOnKeyguard");
        MainActivity activity = (MainActivity) getCurrentActivity();
        if (activity != null) {
            // Keyguard changes run on the UI thread. With no current activity this call does
            // nothing.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.restoreKeyguard();
                }
            });
        }
    }

    @ReactMethod
    public void turnOffKeyguard(Promise promise){
        log.info("turnOffKeyguard");
        MainActivity activity = (MainActivity) getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Resolves with dismissKeyguard's result once the UI thread runs it. With no
                    // activity the promise resolves false at once.
                    Boolean result=activity.dismissKeyguard();
                    promise.resolve(result);
                }
            });
        }
        else{
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void isKeyguardOn(Promise promise){
        KeyguardManager km = (KeyguardManager)getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        // Reports whether the lock screen is currently showing, whether or not an activity is
        // attached.
        promise.resolve(km.isKeyguardLocked());
    }


    /**
     * Module Events
     */
    private void sendEvent(ReactApplicationContext reactContext, String eventName,
                           @Nullable Object params) {

        // Emits through the device event emitter. params may be null, a map, or a plain string as
        // with PUSH_SUBSCRIBED.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private void sendEvent(String eventName,
                           @Nullable Object params) {

        sendEvent(getReactApplicationContext(), eventName, params);
    }

    /*
     * Send Kandy Error as an event
     */
    private void sendErrorEvent(ErrorInfo errorInfo)
    {
        // The message goes under both errorMessage and description, so listeners reading either
        // key get it.
        WritableMap error = Arguments.createMap();
        error.putInt("errorCode", errorInfo.getCode());
        error.putString("errorMessage", errorInfo.getMessage());
        error.putString("description", errorInfo.getMessage());
        sendEvent(EVENT_ERROR,error);
    }

    /**
     * addListener and removeListeners do nothing; React Native's NativeEventEmitter calls them on
     * the native module when JavaScript subscribes or unsubscribes.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }
}
