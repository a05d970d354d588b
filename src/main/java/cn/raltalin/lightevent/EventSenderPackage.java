/*
 * Registers EventSender as this package's only native module and supplies no view managers.
 */
package cn.raltalin.lightevent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EventSenderPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new EventSender is built on each call, but its queue and ready flag are static, so
        // they survive across instances.
        return Arrays.<NativeModule>asList(new EventSender(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
