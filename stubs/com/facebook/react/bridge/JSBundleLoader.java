/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.bridge;

import android.content.Context;

/** Says where the JavaScript bundle is loaded from. */
public abstract class JSBundleLoader {
  /** Loads the bundle and gives its source URL. */
  public abstract String loadScript();

  public static JSBundleLoader createFileLoader(String fileName) {
    return new JSBundleLoader() {
      @Override
      public String loadScript() {
        return fileName;
      }
    };
  }

  public static JSBundleLoader createAssetLoader(Context context, String assetUrl, boolean loadSynchronously) {
    return createFileLoader(assetUrl);
  }
}
