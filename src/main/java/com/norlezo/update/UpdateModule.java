/*
 * Lets JavaScript manage downloaded JS bundles stored under the app's external Bundles/<app
 * version>/<bundle version>/android/index.android.bundle path. update hands a download to
 * UpdateService unless that bundle is already on disk. checkNew scans the same folder for the
 * highest version newer than a given one. restartApp points the React instance manager's bundle
 * loader at MainApplication.getJSBundlePath and reloads. Version folders are ordered with
 * compareVersions, and a reload failure after an instance manager is found falls back to
 * recreating the current activity.
 */
package com.norlezo.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.norlezo.MainApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UpdateModule extends ReactContextBaseJavaModule {
	private final String TAG = "NorleZo";

	public UpdateModule(ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@Override
	public String getName() {
		return "UpdateModule";
	}
	// native模块暴露给JS的方法 重要：需要注解ReactMethod，否则JS端取不到该方法
	@ReactMethod
	public void update(String url, String ver, String md5, Promise promise) {

		Log.i(TAG, "try download bundle " + ver);

		// Same path layout that UpdateService writes to, so a bundle already unpacked here skips
		// the download.
		File dir = new File(this.getReactApplicationContext().getExternalFilesDir("Bundles"), MainApplication.getVersion());
		File bundle = new File(dir, ver + "/android/index.android.bundle");
		if(bundle.exists()){
			Log.i(TAG, "bundle " + ver + " found in local, cancel download");
			promise.resolve("done");
			return;
		}

		Intent intent = new Intent(getReactApplicationContext(), UpdateService.class);
		intent.putExtra("url", url);
		intent.putExtra("ver", ver);
		intent.putExtra("md5", md5);
		getReactApplicationContext().startService(intent);

		// Resolves right after starting the service, so "done" means only that the download was
		// handed off, not that it finished or passed its MD5 check.
		promise.resolve("done");

	}

	@ReactMethod
	public void checkNew(String ver, Promise promise) {

		Log.i(TAG, "checkNew current ver : " + ver);

		String newVersion = "";

		File dir = new File(this.getReactApplicationContext().getExternalFilesDir("Bundles"), MainApplication.getVersion());
		try {
			if (dir.exists()) {
				List<File> folders = Arrays.asList(dir.listFiles());
				List<String> filtered = new ArrayList<String>();
				for (File folder : folders) {
					if (!folder.isDirectory()) {
						continue;
					}
					File bundle = new File(folder, "android/index.android.bundle");
					// Only folders that hold a bundle file and are strictly newer than ver count;
					// for example, with ver 1.0.9, folders 1.0.9 and 1.0.10 yield just 1.0.10.
					if (bundle.exists() && compareVersions(folder.getName(), ver) > 0) {
						filtered.add(folder.getName());
					}
				}
				// Sorted ascending, so the last entry is the newest; any exception while scanning,
				// such as a folder name that is not numeric, leaves newVersion empty.
				Collections.sort(filtered, UpdateModule::compareVersions);
				if (filtered.size() > 0) {
					newVersion = filtered.get(filtered.size() - 1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(TextUtils.isEmpty(newVersion)) {
			Log.i(TAG, "not found newer bundle file");
		} else {
			Log.i(TAG, "found lastest bundle file ==>>> " + newVersion);
		}

		// Resolves an empty string when nothing newer is found.
		promise.resolve(newVersion);
	}

	/** Compares dotted versions part by part as numbers, so 1.0.10 is newer than 1.0.9. */
	public static int compareVersions(String a, String b) {
		// Missing parts count as 0, so 1.2 equals 1.2.0; a part that is not a number throws
		// NumberFormatException.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	@ReactMethod
	public void restartApp(Promise promise) {

		loadBundle();
		// Resolves true whatever loadBundle did, including when it returned early without
		// reloading.
		promise.resolve(true);
	}

	private void loadBundle() {
		String jsBundlePath = MainApplication.getJSBundlePath(getReactApplicationContext());
		Log.i(TAG, "loadBundle start, latestJSBundleFile: " + jsBundlePath);
		// With no path, nothing is reloaded and no fallback runs.
		if (jsBundlePath == null) {
			return;
		}

		try {
			final ReactInstanceManager instanceManager = resolveInstanceManager();
			if (instanceManager == null) {
				return;
			}
			setJSBundle(instanceManager, jsBundlePath);

			// The context recreation is posted to the main looper; if it throws there, the
			// activity is recreated instead.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						instanceManager.recreateReactContextInBackground();
					} catch (Exception ex) {
						UpdateModule.this.loadBundleLegacy();
					}

				}
			});
		} catch (Exception ex) {
			Log.e(TAG, "Failed to load the bundle. " + ex.getMessage());
			// Catches failures from resolving the instance manager or swapping the loader.
			loadBundleLegacy();
		}
	}

	private ReactInstanceManager resolveInstanceManager() throws NoSuchFieldException, IllegalAccessException {
		Activity currentActivity = getCurrentActivity();
		// Without a current activity this returns null, and loadBundle stops without a fallback.
		if (currentActivity == null) {
			return null;
		}

		// 获得当前activity的ReactInstanceManager
		return ((ReactApplication)currentActivity.getApplication()).getReactNativeHost().getReactInstanceManager();
	}

	private void loadBundleLegacy() {
		final Activity currentActivity = getCurrentActivity();
		if (currentActivity == null) return;
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentActivity.recreate();
			}
		});
	}

	private void setJSBundle(ReactInstanceManager instanceManager, String latestJSBundleFile) throws IllegalAccessException {
		try {
			JSBundleLoader latestJSBundleLoader;
			if (latestJSBundleFile.toLowerCase().startsWith("assets://")) {
				latestJSBundleLoader = JSBundleLoader.createAssetLoader(getReactApplicationContext(), latestJSBundleFile, false);
			} else {
				latestJSBundleLoader = JSBundleLoader.createFileLoader(latestJSBundleFile);
			}

			// swap the bundle loader via reflection, there is no public setter
			Field bundleLoaderField = instanceManager.getClass().getDeclaredField("mBundleLoader");
			bundleLoaderField.setAccessible(true);
			bundleLoaderField.set(instanceManager, latestJSBundleLoader);
		} catch (Exception e) {
			// Any failure is rethrown as IllegalAccessException, so loadBundle's catch falls back
			// to loadBundleLegacy.
			throw new IllegalAccessException("Could not setJSBundle");
		}
	}
}
