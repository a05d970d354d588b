package com.norlezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Plays React Native's JavaScript side for tests and the start example: starts MainActivity as
 * Android does, keeps every event the app emits, and calls module methods by JS name.
 */
public final class JsSide {
  /** An event that reached JS: its name and data (maps and arrays as plain Java). */
  public static final class Event {
    public final String name;
    public final Object data;

    Event(String name, Object data) {
      this.name = name;
      this.data = data;
    }

    @Override
    public String toString() {
      return name + " " + data;
    }
  }

  /** The JS promise of a call; as React Native's, only its first settling counts. */
  public static final class Settled implements Promise {
    private volatile boolean done;
    public volatile Object value;
    public volatile String code;
    public volatile String message;
    public volatile Throwable error;

    @Override
    public void resolve(Object value) {
      if (done) {
        return;
      }
      this.value = plain(value);
      done = true;
    }

    @Override
    public void reject(String code, String message) {
      reject(code, message, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
      reject(code, throwable.getMessage(), throwable);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
      if (done) {
        return;
      }
      this.code = code;
      this.message = message;
      this.error = throwable;
      done = true;
    }

    public boolean isDone() {
      return done;
    }

    /** Runs the main looper until the promise settles or the time is up. */
    public Settled await(long seconds) {
      long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
      while (!done && System.nanoTime() < end) {
        idle();
        try {
          Thread.sleep(5);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
      if (!done) {
        throw new AssertionError("promise not settled in " + seconds + " s");
      }
      return this;
    }

    @Override
    public String toString() {
      return code == null ? "resolve: " + value : "reject: " + code + " " + message;
    }
  }

  public final ActivityController<MainActivity> controller;
  public final List<Event> events = new CopyOnWriteArrayList<>();

  private JsSide(ActivityController<MainActivity> controller) {
    this.controller = controller;
  }

  /** Starts MainActivity; the application was created from the manifest. */
  public static JsSide start() {
    // Native graphics sets up its java.nio classes on the first buffer copy; done here, on the
    // main thread, so that Glide's decoding threads don't race to do it (an abort otherwise).
    android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    // Each test has its own file folders; FileProvider keeps the first ones it saw in one process.
    ((Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    JsSide js = new JsSide(Robolectric.buildActivity(MainActivity.class));
    ReactInstanceManager manager = js.instanceManager();
    manager.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
        (name, data) -> js.events.add(new Event(name, plain(data))));
    manager.setJSModule(RCTEventEmitter.class,
        (tag, name, data) -> js.events.add(new Event(tag + ":" + name, plain(data))));
    js.controller.setup();
    return js;
  }

  public MainActivity activity() {
    return controller.get();
  }

  public ReactInstanceManager instanceManager() {
    return ((ReactApplication) org.robolectric.RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  public ReactContext context() {
    return instanceManager().getCurrentReactContext();
  }

  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    for (NativeModule module : context().getNativeModules()) {
      if (module.getName().equals(name)) {
        return (T) module;
      }
    }
    throw new AssertionError("no module " + name);
  }

  public List<Event> events(String name) {
    List<Event> found = new ArrayList<>();
    for (Event event : events) {
      if (event.name.equals(name)) {
        found.add(event);
      }
    }
    return found;
  }

  /**
   * Calls a @ReactMethod with JS values (maps, lists, strings, numbers, booleans); a Promise
   * parameter gets the returned one, a Callback one records its call as event "callback". A method
   * that takes no Promise is settled when it returns, with what it returns.
   */
  public Settled call(String moduleName, String methodName, Object... args) {
    NativeModule module = module(moduleName);
    Settled promise = new Settled();
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
        continue;
      }
      Class<?>[] types = method.getParameterTypes();
      boolean takesPromise = java.util.Arrays.asList(types).contains(Promise.class);
      Object[] values = new Object[types.length];
      int next = 0;
      for (int i = 0; i < types.length; i++) {
        if (types[i] == Promise.class) {
          values[i] = promise;
        } else if (types[i] == Callback.class) {
          values[i] = (Callback) callbackArgs -> events.add(new Event("callback", plain(List.of(callbackArgs))));
        } else {
          values[i] = convert(args[next++], types[i]);
        }
      }
      try {
        Object returned = method.invoke(module, values);
        if (!takesPromise) {
          promise.resolve(returned);
        }
      } catch (ReflectiveOperationException e) {
        throw new AssertionError(e.getCause() == null ? e : e.getCause());
      }
      idle();
      return promise;
    }
    throw new AssertionError("no method " + moduleName + "." + methodName);
  }

  /** Finishes the activity that MainActivity started for a result and hands its result back. */
  public void returnResult(android.app.Activity started) {
    android.content.Intent request = shadowOf(activity()).getNextStartedActivityForResult().intent;
    org.robolectric.shadows.ShadowActivity shadow = shadowOf(started);
    shadowOf(activity()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    idle();
  }

  /** Touches a view: down at the first point, moves through the rest, up at the last. */
  public static void stroke(android.view.View view, float... xy) {
    long now = android.os.SystemClock.uptimeMillis();
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
    for (int i = 2; i < xy.length; i += 2) {
      view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i, android.view.MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
    }
    int last = xy.length - 2;
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + xy.length, android.view.MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
  }

  /** Runs the main looper until the condition holds or ten seconds pass. */
  public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
  }

  /** Lays a screen out at 1080x1920, as its first frame on a phone does. */
  public static void layout(android.app.Activity screen) {
    android.view.View root = screen.getWindow().getDecorView();
    root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
        android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 1080, 1920);
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @SuppressWarnings("unchecked")
  private static Object convert(Object value, Class<?> type) {
    if (value instanceof Map) {
      return JavaOnlyMap.from((Map<String, ?>) value);
    } else if (value instanceof List) {
      return JavaOnlyArray.from((List<?>) value);
    } else if (value instanceof Number) {
      Number number = (Number) value;
      if (type == int.class || type == Integer.class) {
        return number.intValue();
      } else if (type == long.class || type == Long.class) {
        return number.longValue();
      }
      return number.doubleValue();
    }
    return value;
  }

  private static Object plain(Object value) {
    if (value instanceof JavaOnlyMap) {
      return ((JavaOnlyMap) value).toHashMap();
    } else if (value instanceof JavaOnlyArray) {
      return ((JavaOnlyArray) value).toArrayList();
    } else if (value instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object item : (List<?>) value) {
        list.add(plain(item));
      }
      return list;
    }
    return value;
  }
}
