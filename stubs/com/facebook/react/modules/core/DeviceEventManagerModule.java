/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/** Holds the JavaScript module that receives device events. */
public class DeviceEventManagerModule {
  /** JavaScript's DeviceEventEmitter. */
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
  }
}
