/*
 * Delivers named native events to JavaScript listeners through the React Native device event
 * emitter, holding them back until the JavaScript side calls ready(). emit() is static and can be
 * called from anywhere that has a Context. Before ready() it appends each event to a static queue;
 * afterwards it sends at once or, if no React context exists yet, registers a one-shot listener
 * that sends on initialization. ready() first invokes a resetBackground method on the package's
 * MainActivity by reflection, then sets frontReady and drains the queue. The queue and flag are
 * static state guarded by the EventSender class lock, which emit() takes as a static synchronized
 * method.
 */
package cn.raltalin.light.util.event;

import android.content.Context;

import cn.raltalin.light.util.logger.Logger;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventSender extends ReactContextBaseJavaModule {

    public EventSender(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    private static final String TAG = "eventsender";
    /**
     * Each entry is a map with "name" and "body" keys, and the list grows without a cap until
     * ready() runs.
     */
    private static final List<Map<String, Object>> pendingEvents = new ArrayList<>();
    /**
     * Starts false in each process and is only ever set to true, so once ready() has run no event
     * is queued again.
     */
    private static Boolean frontReady = false;

    private final ReactApplicationContext reactContext;

    @Override
    public String getName() {
        return "EventSender";
    }

    @ReactMethod
    public void ready() {
        Logger.d(TAG, "ready");
        // When there is no current activity the reflective call is skipped, but the queue below is
        // still drained.
        ReactActivity activity = (ReactActivity)reactContext.getCurrentActivity();
        if(activity != null){
            String activityPackageName = activity.getPackageName();
            try {
                // The class is found from the activity's package name plus ".MainActivity"; each
                // caught reflection failure is only logged, and ready() carries on to the queue.
                Class<?> clazz = Class.forName(activityPackageName + ".MainActivity");
                Method resetBackground = clazz.getDeclaredMethod("resetBackground");
                if (resetBackground != null) {
                    // setAccessible lets a private resetBackground be invoked; it takes no
                    // arguments and runs on the current activity instance.
                    resetBackground.setAccessible(true);
                    resetBackground.invoke(activity);
                }
            } catch (ClassNotFoundException e) {
                Logger.e(TAG, "fail to  resetBackground ClassNotFoundException", e);
            } catch (IllegalAccessException e) {
                Logger.e(TAG, "fail to  resetBackground IllegalAccessException", e);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "fail to  resetBackground IllegalArgumentException", e);
            } catch (InvocationTargetException e) {
                Logger.e(TAG, "fail to  resetBackground InvocationTargetException", e);
            } catch (NoSuchMethodException e){
                Logger.e(TAG, "fail to  resetBackground, NoSuchMethodException", e);
            }
        }
        // Drains the queue from the head so events arrive in emit order, under the lock that
        // emit() holds. frontReady is true from here, so emit() sends rather than re-queueing.
        synchronized (EventSender.class) {
            frontReady = true;
            if(pendingEvents.size() != 0){
                do {
                    Map<String, Object> event = pendingEvents.get(0);
                    // Calling the static synchronized emit() here re-enters the same class
                    // monitor, which Java allows, and because frontReady is already true the event
                    // goes straight to delivery.
                    emit(getReactApplicationContext(), (String)event.get("name"), event.get("body"));
                    pendingEvents.remove(0);
                }while (pendingEvents.size() != 0);
            }
        }
    }

    public static synchronized void emit(Context context, final String name, final Object data) {
        Logger.d(TAG, "send a event to shoteyes. name: " + name);
        if(!frontReady){
            Logger.d(TAG,  "front not ready");
            Map<String, Object> event = new HashMap<>();
            event.put("name", name);
            event.put("body", data);
            pendingEvents.add(event);
            return;
        }
        // The application context must implement ReactApplication; the current React context is
        // looked up on every call, not cached.
        ReactInstanceManager reactInstanceManager = ((ReactApplication) context.getApplicationContext()).getReactNativeHost().getReactInstanceManager();
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        // If it's constructed, send a notification
        if (reactContext != null) {
            Logger.d(TAG,  "do emit immediately");
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(name, data);
        } else {
            // Otherwise wait for construction, then send the notification
            Logger.d(TAG, "waiting react context initialized");
            // name and data are captured by the anonymous listener, which removes itself after its
            // first callback so each deferred event is sent once.
            reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
                @Override
                public void onReactContextInitialized(ReactContext context) {
                    Logger.d(TAG, "do emit");
                    context
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit(name, data);
                    reactInstanceManager.removeReactInstanceEventListener(this);
                }
            });
        }
    }
}
