/*
 * Routes errors to ExceptionActivity. initNativeExceptionHandler registers a handler with the
 * exception-handler library, so uncaught native exceptions open the page with their stack trace;
 * JavaScript can open it with its own message through showError. goToErrorPage packs the text and
 * the current time into the extras ExceptionActivity reads, then starts it in a fresh task.
 */
package cn.raltalin.light.exception;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.raltalin.light.util.DateUtil;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.masteratul.exceptionhandler.ReactNativeExceptionHandlerModule;

public class ExceptionManager extends ReactContextBaseJavaModule {
    public ExceptionManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // The name JavaScript uses to reach this module.
        return "Exception";
    }

    /**
     * Only exceptions raised after this call reach the error page. The given context is captured
     * by the handler and used for every later start.
     */
    public static void initNativeExceptionHandler(Context context) {
        ReactNativeExceptionHandlerModule.setNativeExceptionHandler((thread, ex, unhandledReactNativeError) -> {
            goToErrorPage(context, Log.getStackTraceString(ex));
        });
    }

    @ReactMethod
    public void showError(String msg) {
        Activity currentActivity = getCurrentActivity();
        // With no activity current (the app in the background) the page starts from the app's
        // context, which NEW_TASK allows.
        goToErrorPage(currentActivity != null ? currentActivity : getReactApplicationContext(), msg);
    }

    public static void goToErrorPage(Context context, String err) {
        Intent intent = new Intent(context, ExceptionActivity.class);
        intent.putExtra("stackTraceString", err);

        String now = new DateUtil().curDate();
        intent.putExtra("errorTime", now);

        // CLEAR_TASK removes the activities already in the target task, leaving the error page as
        // its only activity; it takes effect only together with NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
