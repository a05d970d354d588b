/*
 * A native module that holds events raised from native code until the JavaScript side calls
 * ready(), then sends them in arrival order through the device event emitter. emit() is static and
 * synchronized on the class, and so is the flush block in ready(), so both share frontReady and
 * pendingEvents under one lock. Once ready, emit() sends at once if a React context exists, or
 * else registers a one-shot listener that sends when the context is initialized. Before flushing,
 * ready() also calls, by reflection, a no-argument resetBackground method on the app's
 * MainActivity.
 */
package cn.raltalin.lightevent;

import android.content.Context;

import cn.raltalin.lightlogger.Logger;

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
    private static final String TAG = "eventsender";

    /**
     * False until ready() runs. It is static, so every module instance and every emit() caller
     * sees the same flag.
     */
    private static Boolean frontReady = false;

    /**
     * FIFO of maps with the keys "name" and "body". Entries are added only while frontReady is
     * false.
     */
    private static final List<Map<String, Object>> pendingEvents = new ArrayList<>();

    private final ReactApplicationContext reactContext;

    public EventSender(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void ready() {
        Logger.d(TAG, "ready");
        ReactActivity activity = (ReactActivity) this.reactContext.getCurrentActivity();
        // getCurrentActivity() can be null when no activity is attached; the reflective step is
        // then skipped, but the queue is still flushed.
        if (activity != null) {
            try {
                String packageName = activity.getPackageName();
                // For a package named x.y, the looked-up class is x.y.MainActivity.
                String mainActivityString = packageName + ".MainActivity";
                Class<?> mainActivityClass =  Class.forName(mainActivityString);
                // getDeclaredMethod finds private methods too, but only ones declared on that
                // class itself. A missing method throws NoSuchMethodException.
                Method method = mainActivityClass.getDeclaredMethod("resetBackground");
                if (method != null) {
                    method.setAccessible(true);
                    method.invoke(activity);
                }
            } catch (ClassNotFoundException e) {
                // Each failure is only logged, and Logger.e also reports it to Sentry. Execution
                // then falls through to the flush below.
                Logger.e(TAG, "fail to  resetBackground ClassNotFoundException", e);
            } catch (IllegalAccessException e) {
                Logger.e(TAG, "fail to  resetBackground IllegalAccessException", e);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "fail to  resetBackground IllegalArgumentException", e);
            } catch (InvocationTargetException e) {
                Logger.e(TAG, "fail to  resetBackground InvocationTargetException", e);
            } catch (NoSuchMethodException e) {
                Logger.e(TAG, "fail to  resetBackground, NoSuchMethodException", e);
            }
        }
        // Under the lock that emit() holds, so no event from another thread comes in between.
        // frontReady is true from here, so the emit() calls below send directly instead of
        // re-queueing, and the loop empties the queue.
        synchronized (EventSender.class) {
            frontReady = true;
            // Returning here still leaves frontReady set, so later emits go out directly.
            if (pendingEvents.size() == 0) {
                return;
            }
            do {
                // Reading index 0 and removing it only after emit() keeps FIFO order.
                Map<String, Object> item = pendingEvents.get(0);
                emit(getReactApplicationContext(), (String) item.get("name"), item.get("body"));
                pendingEvents.remove(0);
            } while (pendingEvents.size() != 0);
        }
    }

    @Override
    public String getName() {
        return "EventSender";
    }

    /**
     * Static synchronized locks EventSender.class, the same monitor as the flush block in ready(),
     * so queueing and flushing cannot interleave.
     */
    public static synchronized void emit(Context context, String name, Object body) {
        Logger.d(TAG, "send a event to shoteyes. name: " + name);
        if (!frontReady) {
            Logger.d(TAG, "front not ready");
            Map<String, Object> item = new HashMap<>();
            item.put("name", name);
            item.put("body", body);
            pendingEvents.add(item);
            return;
        }
        // The application object must implement ReactApplication, or this cast throws.
        ReactInstanceManager reactInstanceManager = ((ReactApplication) context.getApplicationContext()).getReactNativeHost().getReactInstanceManager();
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        if (null != reactContext) {
            Logger.d(TAG, "do emit immediately");
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(name, body);
            return;
        }
        // No react context yet: emit once it has been initialized
        Logger.d(TAG, "waiting react context initialized");
        // The listener removes itself after its first delivery, so each event waiting here is sent
        // once. It runs later on the initialization callback, outside this lock.
        reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext reactContext) {
                Logger.d(TAG, "do emit");
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(name, body);
                reactInstanceManager.removeReactInstanceEventListener(this);
            }
        });
    }
}
