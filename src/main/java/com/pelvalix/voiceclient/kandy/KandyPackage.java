/*
 * Gives React Native this package's native modules. Each call to createNativeModules builds a new
 * list of three modules, each constructed with the same application context.
 */
package com.pelvalix.voiceclient.kandy;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the React Native modules of this package.
 */
public class KandyPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new KandyClient(reactContext));
        modules.add(new GTAudioManager(reactContext));
        modules.add(new OngoingCallWindowModule(reactContext));
        return modules;
    }
}
