/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** Creates TurboModules from packages; this host has no TurboModule runtime. */
public abstract class ReactPackageTurboModuleManagerDelegate {
  protected ReactPackageTurboModuleManagerDelegate(ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
  }

  /** Makes the app's delegate. */
  public abstract static class Builder {
    protected abstract ReactPackageTurboModuleManagerDelegate build(ReactApplicationContext context, List<ReactPackage> packages);
  }
}
