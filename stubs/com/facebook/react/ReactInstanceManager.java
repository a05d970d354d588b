/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes the React context and, as React Native does, every module and view manager of the
 * packages; makes them anew when the context is recreated. The JavaScript side sets the
 * JavaScript modules that the contexts hand out.
 */
public class ReactInstanceManager {
  /** Told when a React context is ready. */
  public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
  }

  private final Application application;
  private final List<ReactPackage> packages;
  private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<Class<?>, JavaScriptModule> jsModules = new ConcurrentHashMap<>();
  private JSBundleLoader mBundleLoader;
  private volatile ReactContext currentReactContext;
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);

  ReactInstanceManager(Application application, List<ReactPackage> packages, JSBundleLoader bundleLoader) {
    this.application = application;
    this.packages = packages;
    this.mBundleLoader = bundleLoader;
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  /** The JavaScript side's implementation of a JavaScript module. */
  public <T extends JavaScriptModule> void setJSModule(Class<T> type, T module) {
    jsModules.put(type, module);
  }

  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.add(listener);
  }

  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.remove(listener);
  }

  public void createReactContextInBackground() {
    if (currentReactContext == null) {
      recreateReactContextInBackground();
    }
  }

  /** Loads the bundle again and makes a new context with new modules. */
  public void recreateReactContextInBackground() {
    ReactContext previous = currentReactContext;
    if (previous != null) {
      previous.onHostDestroy();
    }
    ReactApplicationContext context = new ReactApplicationContext(application);
    context.initialize(jsModules, mBundleLoader.loadScript());
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        if (!modules.contains(module)) {
          modules.add(module);
        }
      }
      for (ViewManager viewManager : reactPackage.createViewManagers(context)) {
        if (!modules.contains(viewManager)) {
          modules.add(viewManager);
        }
      }
    }
    context.addNativeModules(modules);
    Activity activity = currentActivity.get();
    if (activity != null) {
      context.onHostResume(activity);
    }
    currentReactContext = context;
    for (ReactInstanceEventListener listener : listeners) {
      listener.onReactContextInitialized(context);
    }
  }

  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
    if (currentReactContext != null) {
      currentReactContext.onHostResume(activity);
    }
  }

  public void onHostDestroy(Activity activity) {
    if (currentActivity.get() == activity) {
      currentActivity = new WeakReference<>(null);
      if (currentReactContext != null) {
        currentReactContext.onHostDestroy();
      }
    }
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (currentReactContext != null) {
      currentReactContext.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
