/*
 * Registers Graffiti and GraffitiSignManager with React Native. A single GraffitiSignManager is
 * kept in instance and reused: createNativeModules adds it as a module, createViewManagers returns
 * it as the only view manager, and whichever method runs first creates it. A new Graffiti module
 * is created on each createNativeModules call.
 */
package cn.raltalin.light.graffiti;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraffitiPackage implements ReactPackage {
    private GraffitiSignManager instance = null;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new Graffiti(reactContext));
        if (instance == null) {
            instance = new GraffitiSignManager(reactContext);
            modules.add(instance);
        }
        // Covers the case where createViewManagers created instance earlier; when the block above
        // just added it, contains is true and it is not added twice.
        if (!modules.contains(instance)) {
            modules.add(instance);
        }
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        if (instance == null) {
            instance = new GraffitiSignManager(reactContext);
        }
        return Collections.<ViewManager>singletonList(instance);
    }
}
