/*
 * Exposes the app's own native modules to React Native, each built on the bridge's context, with
 * SplashViewManager as its only view manager. MainApplication places this package last in the
 * host's list.
 */
package com.norlezo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.norlezo.alioss.AliOssModule;
import com.norlezo.graffiti.GraffitiModule;
import com.norlezo.mediapicker.MediaPickerModule;
import com.norlezo.screenshot.ScreenShotModule;
import com.norlezo.splash.SplashViewManager;
import com.norlezo.update.UpdateModule;
import com.norlezo.util.UtilModule;
import com.norlezo.video.VideoUtilModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's own modules and the splash view manager.
 */
public class MainPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(
        new AliOssModule(reactContext),
        new GraffitiModule(reactContext),
        new MediaPickerModule(reactContext),
        new UpdateModule(reactContext),
        new UtilModule(reactContext),
        new VideoUtilModule(reactContext),
        new ScreenShotModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // singletonList is immutable, so adding a second view manager means returning a different
    // list.
    return Collections.<ViewManager>singletonList(new SplashViewManager());
  }
}
