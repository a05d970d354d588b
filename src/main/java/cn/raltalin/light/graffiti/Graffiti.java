/*
 * React Native module that opens GraffitiActivity on an image path and reports the edit back
 * through a promise. open stores the promise in mPromise and starts the activity for result with
 * Constant.GRAFFITI_REQUEST_REQ. The constructor registers the module as an activity event
 * listener so that onActivityResult receives the outcome and settles mPromise. A saved edit
 * resolves with type, path, width and height; a cancel carrying an "exception" extra rejects; any
 * other cancel resolves with an empty map.
 */
package cn.raltalin.light.graffiti;

import android.app.Activity;
import android.content.Intent;

import cn.raltalin.light.util.Constant;
import cn.raltalin.light.util.logger.Logger;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;

public class Graffiti extends ReactContextBaseJavaModule implements ActivityEventListener {
    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
    private static final String TAG = "graffiti";
    /**
     * Promise from the latest open call, settled by onActivityResult.
     */
    private Promise mPromise;

    public Graffiti(ReactApplicationContext reactContext) {
        super(reactContext);
        // Without this registration onActivityResult is never called and the promise would never
        // settle.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "Graffiti";
    }

    @ReactMethod
    public void open(String path, Promise promise) {
        Logger.d(TAG, "open " + path);

        Activity currentActivity = getCurrentActivity();

        // Rejected before mPromise is touched, so an earlier pending promise stays in place.
        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
            return;
        }

        // Only one pending promise is held. A second open before the result cancels the first.
        if (mPromise != null) {
            mPromise.reject("E_ACTION_CANCELLED", "Graffiti opened again");
        }
        mPromise = promise;

        Intent intent = new Intent(currentActivity, GraffitiActivity.class);
        intent.putExtra("path", path);
        // The request code must match the check in onActivityResult.
        currentActivity.startActivityForResult(intent, Constant.GRAFFITI_REQUEST_REQ);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // The listener sees results for other request codes too, which are ignored here.
        if (requestCode == Constant.GRAFFITI_REQUEST_REQ) {
            WritableMap result = Arguments.createMap();

            // These extras are set by GraffitiActivity's save button; width and height read as 0
            // if absent.
            if (resultCode == Activity.RESULT_OK) {
                result.putString("type", intent.getStringExtra("type"));
                result.putString("path", intent.getStringExtra("path"));
                result.putInt("width", intent.getIntExtra("width", 0));
                result.putInt("height", intent.getIntExtra("height", 0));
                mPromise.resolve(result);
            } else {
                // The back button returns the launching intent, which has no "exception" extra, so
                // that case lands in the else branch and resolves with an empty map.
                if (intent != null && intent.hasExtra("exception")) {
                    // GraffitiActivity puts an IOException under this key, which is why the cast
                    // holds.
                    IOException ex = (IOException) intent.getSerializableExtra("exception");
                    Logger.e(TAG, ex);
                    mPromise.reject("FILEUTIL_MODULE_ERROR", ex.getMessage(), ex);
                } else {
                    mPromise.resolve(result);
                }
            }
        }
    }

    /**
     * Required by ActivityEventListener; new intents are not used.
     */
    @Override
    public void onNewIntent(Intent intent) {}
}
