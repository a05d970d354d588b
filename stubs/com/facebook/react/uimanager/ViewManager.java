/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.NativeModule;

import java.util.Map;

/** Makes the native views of one JavaScript component. */
public abstract class ViewManager<T extends View, C> implements NativeModule {
  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /** Makes a view for the given React tag, as the UI manager does. */
  public T createView(int reactTag, ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    return view;
  }

  /** Called when the view is unmounted, as the UI manager does. */
  public void onDropViewInstance(T view) {
  }

  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }
}
