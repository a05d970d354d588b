/*
 * Shows a full-bleed splash image inside a React Native screen. The constructor needs a
 * ThemedReactContext, since it reads the current MainActivity through it. It uses the activity's
 * splash bitmap, or the bundled splash drawable when there is none. It then asks the activity to
 * restore its default background.
 */
package com.norlezo.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.norlezo.MainActivity;
import com.norlezo.R;

public class SplashView extends AppCompatImageView {

  public SplashView(Context context) {
    this(context, null);
  }

  public SplashView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SplashView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.setScaleType(ImageView.ScaleType.CENTER_CROP);
    ThemedReactContext reactContext = (ThemedReactContext) context;
    final MainActivity activity = (MainActivity) reactContext.getCurrentActivity();
    // With no current activity, no image is set and the posted task does nothing.
    if (activity != null) {
      Bitmap bitmap = activity.getSplashBitmap();
      if (bitmap != null) {
        this.setImageBitmap(bitmap);
      } else {
        this.setImageResource(R.drawable.splash);
      }
    }
    // Posting defers the background change to a later UI-thread pass, after this view exists.
    this.post(() -> {
      if (activity != null) {
        activity.setDefaultBackground();
      }
    });
  }

}
