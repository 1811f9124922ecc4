/*
 * React Native native module that gives JS control over call audio. It starts and stops vibration
 * and the ringtone through AlertManager, and switches Bluetooth SCO routing through AudioManager.
 * It turns system Bluetooth headset broadcasts into BT_STATE_CHANGED or BT_AUDIO_CHANGED events
 * for JS, and answers device queries through callbacks. The receiver, profile listener and headset
 * proxy fields act as shared state: the register methods create each of them once, guarded by null
 * checks, and the unregister methods null them so a later register builds them again.
 * registerBluetoothEvents turns SCO on before registering. onHostDestroy stops vibration and tears
 * the Bluetooth state down.
 */
package com.pelvalix.voiceclient.kandy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class GTAudioManager extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String TAG = "GTAudioManager";
    /**
     * Audio and state events are emitted with a null payload, so JS only learns that something
     * changed and must query again, for example through isBluetoothAudioConnected.
     */
    private final static String EVENT_BT_AUDIO_CHANGED = "BT_AUDIO_CHANGED";
    private final static String EVENT_BT_STATE_CHANGED = "BT_STATE_CHANGED";

    /**
     * Emitted only by sendBluetoothDeviceDisconnectedEvent.
     */
    private final static String EVENT_BT_DEVICE_DISCONNECTED = "BT_DEVICE_DISCONNECTED";
    private static Timer vibrationTimer;
    /**
     * Static, so it is shared by every instance of the module. The start methods set it to true
     * and stopVibrate sets it to false.
     */
    private static Boolean isVibrating;


    private static Logger log = LoggerFactory.getLogger(TAG);
    private AudioManager mAudioManager;

    /**
     * Filled in asynchronously by onServiceConnected. It stays null before that and after
     * unregistering, and while it is null isBluetoothAudioConnected reports false.
     */
    private BluetoothHeadset mBluetoothHeadSetProxy;
    /**
     * getDefaultAdapter returns null on devices without Bluetooth, and
     * registerBluetoothServiceEvent returns early in that case.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Non-null means the receiver is registered. registerBluetoothHeadsetEvent checks it so the
     * receiver is not registered twice.
     */
    private BroadcastReceiver mBluetoothHeadsetReceiver;
    private BluetoothProfile.ServiceListener mBluetoothServiceListener;

    public enum AudioRoute {
        BLUETOOTH,
    }

    public GTAudioManager(ReactApplicationContext reactContext) {
        super(reactContext);

        // Registering as a lifecycle listener is what lets onHostDestroy run the teardown.
        reactContext.addLifecycleEventListener(this);

        Log.d("GTAudioManage","BT Audiomode name:" + AudioRoute.BLUETOOTH.name());

        // Create and initialize audio manager.

        mAudioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
        mBluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public String getName() {
        return "GTAudioManager";
    }

    /**
     * AudioManager.getDevices exists only from API 23 (M). Below that the empty array is returned,
     * so every device query in this class sees no devices.
     */
    private AudioDeviceInfo[] getAudioDevicesForMode(int mode) {
        AudioDeviceInfo[] audioDevices = new AudioDeviceInfo[0];
        AudioManager audioManager = (AudioManager) getReactApplicationContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            audioDevices = audioManager.getDevices(mode);
        }
        return audioDevices;
    }

    /**
     * Only devices reported as inputs are scanned, and only SCO and A2DP types are kept. For
     * example, inputs [built-in mic, SCO headset] yield [SCO headset].
     */
    private AudioDeviceInfo[] getBluetoothAudioDevices() {
        AudioDeviceInfo[] result = getAudioDevicesForMode(AudioManager.GET_DEVICES_INPUTS);
        ArrayList<AudioDeviceInfo> lstBTDevices = new ArrayList<>();

        for (AudioDeviceInfo audioDeviceInfo: result) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                switch (audioDeviceInfo.getType()) {
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                        lstBTDevices.add(audioDeviceInfo);
                        break;
                    default:
                        break;
                }
            }
        }
        return lstBTDevices.toArray(new AudioDeviceInfo[lstBTDevices.size()]);
    }

    /**
     * Present so the JS NativeEventEmitter can call it when subscribing.
     */
    @ReactMethod
    public void addListener(String eventName) {
        // No-op; events are emitted through RCTDeviceEventEmitter.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // No-op; events are emitted through RCTDeviceEventEmitter.
    }

    @ReactMethod
    public void startVibrate(){
        log.info("startVibrate");
        isVibrating = true;

        // Uses the application context rather than an activity, so the call does not depend on a
        // visible screen.
        AlertManager.startRingVibrate(getReactApplicationContext().getApplicationContext());

    }

    @ReactMethod
    public void shortVibrate(){

        isVibrating = true;

        // Calls AlertManager.startVibrate rather than startRingVibrate, which is the only
        // difference from startVibrate.
        AlertManager.startVibrate(getReactApplicationContext().getApplicationContext());


    }

    @ReactMethod
    public void stopVibrate(){
        log.info("stopVibrate");

        AlertManager.stopVibrate();

        // The null check lets stopVibrate run even when no timer was ever created.
        if (vibrationTimer != null) {
            vibrationTimer.cancel();
        }
        isVibrating = false;
    }

    /**
     * One receiver serves three actions. Only the first call, or the first call after
     * unregistering, creates and registers it; later calls build the filters and then do nothing.
     */
    @ReactMethod
    public void registerBluetoothHeadsetEvent(){
        final ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        IntentFilter connectionStateFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        IntentFilter vendorEventFilter = new IntentFilter(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        IntentFilter audioStateFilter = new IntentFilter("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");

        if (mBluetoothHeadsetReceiver == null) {
            mBluetoothHeadsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, String.valueOf(intent.getAction()));
                    boolean notifyStateEvent = true;
                    String label = "";
                    // An intent without EXTRA_STATE reads as STATE_DISCONNECTED, so it emits
                    // BT_STATE_CHANGED.
                    int profileState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                    Log.d(TAG, "Extras:" + intent.getExtras());

                    Log.d(TAG, "profileState:" + profileState);
                    // SCO audio states map to BT_AUDIO_CHANGED and connection states map to
                    // BT_STATE_CHANGED. Any other state, for example STATE_CONNECTING, reaches
                    // default and returns without emitting.
                    switch (profileState) {
                        case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                            notifyStateEvent = false;
                            label = "BTAudioConnected";
                            break;
                        case BluetoothHeadset.STATE_CONNECTED:
                            label = "BTHeadsetConnected";
                            break;
                        case BluetoothHeadset.STATE_DISCONNECTED:
                            label = "BTHeadsetDisconnected";
                            break;
                        case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                            notifyStateEvent = false;
                            label = "BTAudioDisconnected";
                            break;
                        default:
                            return;
                    }
                    Log.d(TAG, label);
                    if(notifyStateEvent) {
                        sendBluetoothStateEvent();
                    } else {
                        sendBluetoothAudioEvent();
                    }
                }
            };

            // The flag argument to registerReceiver exists from API 33. RECEIVER_EXPORTED lets
            // broadcasts sent by the system Bluetooth stack reach this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                reactApplicationContext.registerReceiver(mBluetoothHeadsetReceiver, connectionStateFilter, Context.RECEIVER_EXPORTED);
                reactApplicationContext.registerReceiver(mBluetoothHeadsetReceiver, vendorEventFilter, Context.RECEIVER_EXPORTED);
                reactApplicationContext.registerReceiver(mBluetoothHeadsetReceiver, audioStateFilter, Context.RECEIVER_EXPORTED);
            } else {
                reactApplicationContext.registerReceiver(mBluetoothHeadsetReceiver, connectionStateFilter);
                reactApplicationContext.registerReceiver(mBluetoothHeadsetReceiver, vendorEventFilter);
                reactApplicationContext.registerReceiver(mBluetoothHeadsetReceiver, audioStateFilter);
            }

        }

    }



    /**
     * Requests the headset profile proxy. The listener is created only once, so repeated calls
     * issue no further requests until unregisterBluetoothHeadsetEvent clears it.
     */
    @ReactMethod
    public void registerBluetoothServiceEvent(){
        if (this.mBluetoothAdapter == null){
            return;
        }

        if (this.mBluetoothServiceListener == null){
            mBluetoothServiceListener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    Log.d(TAG, "Service Connected: profile: " + profile);
                    Log.d(TAG, "Service Connected: "+ proxy.getConnectedDevices().toString());
                    Log.d(TAG, "Service Connected: "+ proxy.getConnectedDevices().size() + " devices"  );
                    // The cast holds because getProfileProxy below asks only for the HEADSET
                    // profile.
                    mBluetoothHeadSetProxy = (BluetoothHeadset) proxy;
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    Log.d(TAG, "Service Disconnected: profile: " + profile);
                }
            };
            // Returns before the proxy exists; the proxy arrives later through onServiceConnected.
            mBluetoothAdapter.getProfileProxy(getReactApplicationContext(), mBluetoothServiceListener, BluetoothProfile.HEADSET);
        }
    }


    @ReactMethod
    public void registerBluetoothEvents(){
        // SCO is started first, so headset audio-state broadcasts that arrive after the receiver
        // is registered are relayed to JS.
        startBluetoothMode();
        registerBluetoothHeadsetEvent();
        registerBluetoothServiceEvent();
    }

    @ReactMethod
    public void checkBluetoothState(){
    }

    /**
     * Clears the receiver, proxy and listener so the next register call recreates all of them.
     */
    public void unregisterBluetoothHeadsetEvent(){

        if(mBluetoothHeadsetReceiver != null) {
            // Unregistering once removes every filter this receiver was registered with, so all
            // three actions stop together.
            getReactApplicationContext().unregisterReceiver(mBluetoothHeadsetReceiver);
        }

        mBluetoothHeadsetReceiver = null;

        if(mBluetoothHeadSetProxy != null){
            // The adapter is non-null here, because the proxy is only set by a listener that is
            // created after the adapter null check.
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadSetProxy);
        }

        mBluetoothHeadSetProxy = null;
        mBluetoothServiceListener = null;
    }

    @ReactMethod
    public void unregisterBluetoothEvents(){

        // Turns SCO routing off before the headset receiver and proxy are released.
        stopBluetoothMode();
        unregisterBluetoothHeadsetEvent();

        if(mBluetoothHeadSetProxy != null){
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadSetProxy);
        }

        mBluetoothHeadSetProxy = null;
        mBluetoothServiceListener = null;
    }

    @ReactMethod
    public void startBluetoothMode() {
        Log.v(TAG, "Start BT Mode");
        // Acts only when SCO is off. startBluetoothSco is asynchronous, and its outcome arrives as
        // an audio-state broadcast.
        if (!mAudioManager.isBluetoothScoOn()) {
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
        }
    }

    @ReactMethod
    public void stopBluetoothMode() {
        // Mirror of startBluetoothMode: acts only when SCO is currently on.
        if (mAudioManager.isBluetoothScoOn()) {
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
        }
    }



    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        Log.v(TAG, "onHostDestroy Stop BT");
        log.info("onHostDestroy");
        // Stops vibration before releasing Bluetooth, so nothing keeps vibrating after the host is
        // destroyed.
        stopVibrate();
        unregisterBluetoothEvents();
    }


    @ReactMethod
    public void playRingtone(){
        Context appContext = getReactApplicationContext().getApplicationContext();
        AlertManager.playRingtone(appContext);
    }

    @ReactMethod
    public void stopRingtone(){
        // Stops vibration along with the ringtone but leaves isVibrating unchanged.
        AlertManager.stopRingtone();
        AlertManager.stopVibrate();
    }



    /**
     * Invokes the callback with an array of {label, type} maps, where type is the numeric device
     * type as a string. For example, an SCO headset gives type "7". Below API 23 the array is
     * empty.
     */
    @ReactMethod
    public void connectedBluetoothDevices(Callback successCallback){
        AudioDeviceInfo[] result = getBluetoothAudioDevices();
        WritableArray devices = Arguments.createArray();
        for (AudioDeviceInfo bt: result) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                WritableMap device = Arguments.createMap();
                device.putString("label", (String) bt.getProductName());
                device.putString("type", String.valueOf(bt.getType()));
                devices.pushMap(device);
            }
        }

        successCallback.invoke(devices);
    }

    @ReactMethod
    public void hasConnectedBluetoothDevices(Callback successCallback){

        AudioDeviceInfo[] result = getBluetoothAudioDevices();

        // True when at least one Bluetooth input device is found, so always false below API 23.
        if(result.length > 0){
            successCallback.invoke(true);
        }else{
            successCallback.invoke(false);
        }
    }

    @ReactMethod
    public void isBluetoothAudioConnected(Callback successCallback){
        if (mBluetoothHeadSetProxy == null){
            successCallback.invoke(false);
            return;
        }

        // Becomes true if any connected headset device has SCO audio connected. The loop does not
        // stop early, but extra iterations cannot change a true result.
        Boolean bIsConnected = false;
        List<BluetoothDevice> connectDevices = mBluetoothHeadSetProxy.getConnectedDevices();
        for (BluetoothDevice device:connectDevices) {
            if (mBluetoothHeadSetProxy.isAudioConnected(device)) {
                bIsConnected = true;
            }
        }

        Log.d(TAG, "isBTAudioConnected:" + bIsConnected);
        successCallback.invoke(bIsConnected);
    }

    public void sendBluetoothAudioEvent() {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_BT_AUDIO_CHANGED, null);
    }

    public void sendBluetoothStateEvent() {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_BT_STATE_CHANGED, null);
    }

    public void sendBluetoothDeviceDisconnectedEvent() {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_BT_DEVICE_DISCONNECTED, null);
    }
}
