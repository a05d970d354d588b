/*
 * Registers four native modules with React Native (Util, Logger, EventSender, App), each given the
 * same application context.
 */
package cn.raltalin.light.util;

import androidx.annotation.NonNull;

import cn.raltalin.light.util.app.App;
import cn.raltalin.light.util.event.EventSender;
import cn.raltalin.light.util.logger.Logger;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UtilPackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new Util(reactContext));
        modules.add(new Logger(reactContext));
        modules.add(new EventSender(reactContext));
        modules.add(new App(reactContext));
        return modules;
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
