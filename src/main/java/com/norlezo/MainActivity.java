package com.norlezo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.facebook.react.ReactActivity;

/**
 * Hosts React Native. The splash is the window background until JS shows its own splash view or
 * says it is ready.
 */
public class MainActivity extends ReactActivity {
  private Bitmap mSplashBitmap;

  @Override
  protected String getMainComponentName() {
    return "norlezo";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    mSplashBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
    getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), mSplashBitmap));
    super.onCreate(savedInstanceState);
  }

  public Bitmap getSplashBitmap() {
    return mSplashBitmap;
  }

  public void setDefaultBackground() {
    getWindow().setBackgroundDrawableResource(android.R.color.white);
  }

  /** Called from the JS thread when JS is ready. */
  public void resetBackground() {
    runOnUiThread(this::setDefaultBackground);
  }
}
