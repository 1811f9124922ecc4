/*
 * Supplies React Native with this package's native modules. Each createNativeModules call returns
 * a new list holding one RNLogger bound to the given context.
 */
package extramodules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.pelvalix.voiceclient.rnlogger.RNLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the React Native modules of the extra module package.
 */
public class ExtraModulePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new RNLogger(reactContext));
        return modules;
    }
}
