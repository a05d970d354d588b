/*
 * Exposes SplashView to JavaScript as RCTTrainingSplashView, building each instance with the
 * ThemedReactContext its constructor casts to.
 */
package com.norlezo.splash;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class SplashViewManager extends SimpleViewManager<SplashView> {

  @Override
  protected SplashView createViewInstance(ThemedReactContext reactContext) {
    return new SplashView(reactContext);
  }

  @Override
  public String getName() {
    return "RCTTrainingSplashView";
  }
}
