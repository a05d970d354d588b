/*
 * Exposes the screenshot watcher to JavaScript as the native module "ScreenShotModule". register
 * and unregister forward to the shared ScreenShot instance, passing the application context.
 */
package com.norlezo.screenshot;

import android.content.Context;

import cn.raltalin.light.util.logger.Logger;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ScreenShotModule extends ReactContextBaseJavaModule {

    public Context reactContext = null;
    public ScreenShotModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void register() {
        Logger.d("ScreenShotModule", "register");
        // 自定义类，监听截屏
        ScreenShot.getInstance().register(this.getReactApplicationContext());
    }

    @ReactMethod
    public void unregister() {
        Logger.d("ScreenShotModule", "unregister");
        // Works on the same singleton, so one unregister stops observing that any earlier register
        // started.
        ScreenShot.getInstance().unregister();
    }

    @Override
    public String getName() {
        return "ScreenShotModule";
    }


}
