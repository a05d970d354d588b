/*
 * Exposes initializeFlipper with an empty body, so calling it does nothing.
 */
package com.norlezo;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }
}
