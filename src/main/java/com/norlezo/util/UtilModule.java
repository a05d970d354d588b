/*
 * Exposes agreePrivacy to JavaScript, which records consent in shared preferences and then calls
 * MainApplication.initThirdSDk.
 */
package com.norlezo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.norlezo.MainApplication;

public class UtilModule extends ReactContextBaseJavaModule {
	/**
	 * Static, so it holds the context from the most recently constructed instance.
	 */
	private static ReactContext context;
	private static final String TAG = "util";

	public UtilModule(ReactApplicationContext reactContext) {
		super(reactContext);
		context = reactContext;
	}

	@Override
	public String getName() {
		return "UtilModule";
	}

	@ReactMethod
	public void agreePrivacy() {

		Log.d(TAG, "agreePrivacy");
		SharedPreferences preferences = context.getSharedPreferences("TrainingPreferences", Context.MODE_PRIVATE);
		// apply writes asynchronously; the flag is set to true and never cleared here.
		preferences.edit().putBoolean("isAgreePrivacy", true).apply();

		MainApplication app = (MainApplication)context.getApplicationContext();
		app.initThirdSDk();
	}

}
