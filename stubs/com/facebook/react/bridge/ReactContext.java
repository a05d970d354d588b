/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current activity, hands activity results to its listeners and gives the JavaScript
 * modules that the JavaScript side has set (calls to one it has not set are dropped).
 */
public class ReactContext extends ContextWrapper {
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private final List<NativeModule> nativeModules = new ArrayList<>();
  private Map<Class<?>, JavaScriptModule> jsModules;
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);
  private String sourceURL;

  public ReactContext(Context base) {
    super(base);
  }

  public void initialize(Map<Class<?>, JavaScriptModule> jsModules, String sourceURL) {
    this.jsModules = jsModules;
    this.sourceURL = sourceURL;
  }

  public void addNativeModules(List<NativeModule> modules) {
    nativeModules.addAll(modules);
  }

  /** The modules that the packages made, as the bridge reaches them. */
  public List<NativeModule> getNativeModules() {
    return nativeModules;
  }

  /** The bundle this context was loaded from. */
  public String getSourceURL() {
    return sourceURL;
  }

  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
  }

  public void onHostDestroy() {
    currentActivity = new WeakReference<>(null);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void runOnUiQueueThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    JavaScriptModule module = jsModules == null ? null : jsModules.get(type);
    if (module != null) {
      return (T) module;
    }
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null);
  }
}
