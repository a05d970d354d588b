/*
 * Exposes a React Native module named "App" with one promise-based call for the app's background
 * state, as computed by AppUtil.
 */
package cn.raltalin.light.util.app;

import cn.raltalin.light.util.AppUtil;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class App extends ReactContextBaseJavaModule {
    private static final String TAG = "app";
    private ReactApplicationContext reactContext;

    public App(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "App";
    }

    @ReactMethod
    public void getState(Promise promise){
        AppUtil util = new AppUtil();
        // A new AppUtil is made per call, and the promise is resolved, never rejected, with what
        // isBackground returns for the stored context.
        promise.resolve(util.isBackground(reactContext));
    }
}
