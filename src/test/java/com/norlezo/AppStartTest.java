/*
 * Starts the app through JsSide under Robolectric and checks the native modules it registered, the
 * current React activity, the version it reports and the splash bitmap.
 */
package com.norlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void startCreatesEveryPackagesModules() {
    // start registers the event recorders, then runs MainActivity through create, start and resume
    // before returning.
    JsSide js = JsSide.start();
    Set<String> names = new TreeSet<>();
    for (NativeModule module : js.context().getNativeModules()) {
      names.add(module.getName());
    }
    // Both sides are TreeSets, so order doesn't matter and a name registered twice counts once;
    // adding or renaming a module means updating this list.
    assertEquals(new TreeSet<>(Set.of("Util", "Logger", "EventSender", "App", "Graffiti", "GraffitiView",
        "AliOss", "LaunchMarket", "ReactNativeExceptionHandler", "Media", "AliPush", "Exception",
        "AliOssModule", "GraffitiModule", "MediaPickerModule", "UpdateModule", "UtilModule",
        "VideoUtilModule", "ScreenShotModule", "RCTTrainingSplashView")), names);
    assertTrue(js.context().getCurrentActivity() instanceof MainActivity);
    assertEquals("1.0.0", MainApplication.getVersion());
    assertNotNull(js.activity().getSplashBitmap());
  }
}
