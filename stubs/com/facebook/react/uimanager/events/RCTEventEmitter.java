/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

/** JavaScript's receiver of the events of a view, by its React tag. */
public interface RCTEventEmitter extends JavaScriptModule {
  void receiveEvent(int targetTag, String eventName, WritableMap event);
}
