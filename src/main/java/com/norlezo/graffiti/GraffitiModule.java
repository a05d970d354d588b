/*
 * Opens GraffitiActivity from JavaScript and settles the Promise when the activity returns. open
 * keeps the promise and starts the activity with the path. The listener registered in the
 * constructor resolves it with the saved photo's map on RESULT_OK or rejects it on cancel.
 */
package com.norlezo.graffiti;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.norlezo.mediapicker.entity.RCTPhoto;

public class GraffitiModule extends ReactContextBaseJavaModule {
  private static final String E_ACTION_CANCELLED = "E_ACTION_CANCELLED";

  private Promise mPromise;

  /**
   * Request code checked in onActivityResult to pick out this activity's result.
   */
  public static final int GRAFFITI_REQ = 777;

  /**
   * Field initializers run before the constructor body, so the listener exists when it is
   * registered below.
   */
  private final ActivityEventListener mActivityEventListener = getActivityEventListener();


  public GraffitiModule(ReactApplicationContext reactContext) {
    super(reactContext);

    reactContext.addActivityEventListener(mActivityEventListener);
  }

  @Override
  public String getName() {
    return "GraffitiModule";
  }

  @ReactMethod
  public void open(String path, final Promise promise) {
    // A second open before the result cancels the first.
    if (mPromise != null) {
      mPromise.reject(E_ACTION_CANCELLED, "操作取消");
    }
    mPromise = promise;

    final Activity activity = getCurrentActivity();

    if (activity == null) {
      mPromise.reject(E_ACTION_CANCELLED, "当前活动不存在");
      return;
    }

    try {
      Intent intent = new Intent(activity, GraffitiActivity.class);
      intent.putExtra("path", path);

      activity.startActivityForResult(intent, GRAFFITI_REQ);
    } catch (Exception e) {
      mPromise.reject(E_ACTION_CANCELLED, "无法打开涂鸦择器");
      mPromise = null;
    }
  }

  private BaseActivityEventListener getActivityEventListener() {

    return new BaseActivityEventListener() {
      @Override
      public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or when nothing is pending, are ignored.
        if ((requestCode == GRAFFITI_REQ) && (mPromise != null)) {
          // 涂鸦状态
          if(resultCode == Activity.RESULT_CANCELED) {
            mPromise.reject(E_ACTION_CANCELLED, "操作取消");
          } else if(resultCode == Activity.RESULT_OK) {
            // Read under the same "graffiti" key that GraffitiActivity uses when saving.
            RCTPhoto graffiti = data.getParcelableExtra("graffiti");
            mPromise.resolve(graffiti.toWritableMap());
          }

          // Cleared so the promise is settled at most once.
          mPromise = null;
        }
      }
    };
  }



}
