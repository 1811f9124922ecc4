/*
 * Supplies React Native with this package's native modules. Each createNativeModules call returns
 * a new list holding one DTMFPlayer bound to the given context.
 */
package nativemodules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.pelvalix.voiceclient.dtmf.DTMFPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the React Native modules of the native module package.
 */
public class NativeModulePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new DTMFPlayer(reactContext));
        return modules;
    }
}
