/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/** An ActivityEventListener that ignores what it is not given an override for. */
public abstract class BaseActivityEventListener implements ActivityEventListener {
  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
  }

  @Override
  public void onNewIntent(Intent intent) {
  }
}
