/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSBundleLoader;

import java.util.List;

/** Owns the instance manager, made on first use from the packages and the bundle. */
public abstract class ReactNativeHost {
  private final Application application;
  private ReactInstanceManager reactInstanceManager;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public ReactInstanceManager getReactInstanceManager() {
    if (reactInstanceManager == null) {
      String bundleFile = getJSBundleFile();
      JSBundleLoader loader = bundleFile != null
          ? JSBundleLoader.createFileLoader(bundleFile)
          : JSBundleLoader.createAssetLoader(application, "assets://" + getBundleAssetName(), true);
      reactInstanceManager = new ReactInstanceManager(application, getPackages(), loader);
    }
    return reactInstanceManager;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();

  protected String getJSBundleFile() {
    return null;
  }

  protected String getBundleAssetName() {
    return "index.android.bundle";
  }
}
