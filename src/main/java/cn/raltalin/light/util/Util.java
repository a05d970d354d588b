/*
 * React Native native module "Util" that exposes FileUtil operations and app helpers to
 * JavaScript. Most methods answer through a Promise, resolving with a path or map or rejecting
 * with an error code. watermark decodes an image, optionally draws text lines, optionally caps the
 * long side, and then saves a JPEG. All methods read one static React context that each
 * constructor overwrites.
 */
package cn.raltalin.light.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;

import cn.raltalin.light.util.logger.Logger;
import cn.raltalin.light.util.soloader.SoLoader;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Util extends ReactContextBaseJavaModule {
    private static final String TAG = "util";
    /**
     * Static and shared by every instance; the most recently constructed module sets it.
     */
    private static ReactContext context;

    public Util(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @ReactMethod
    public void watermark(ReadableMap args, Promise promise) {
        Logger.d(TAG, "start watermark");

        String path = args.getString("path");
        Logger.d(TAG, "path: " + path);
        String url = Uri.parse(path).getPath();
        Logger.d(TAG, "url: " + url);
        Bitmap bitmap = BitmapFactory.decodeFile(url, new BitmapFactory.Options());
        if (bitmap == null) {
            promise.reject("FILEUTIL_MODULE_ERROR", "Failed to decode " + url);
            return;
        }
        if (args.hasKey("watermark")) {
            ReadableArray watermark = args.getArray("watermark");
            if (watermark != null && watermark.size() > 0) {
                ArrayList<Object> strings = watermark.toArrayList();
                // toArray into String[] throws ArrayStoreException if JavaScript sent a non-string
                // element.
                String[] lines = strings.toArray(new String[watermark.size()]);
                Logger.d(TAG, "watermark: " + lines.toString());
                Bitmap watermarkBitmap = FileUtil.attachWatermark(bitmap, lines);
                bitmap.recycle();
                bitmap = watermarkBitmap;
            }
        }

        if (args.hasKey("size")) {
            double max = args.getDouble("size");
            Logger.d(TAG, "max: " + max);
            // The longer side becomes max and the other side keeps the ratio. A 4000x3000 image
            // with size 1000 gives a 1000x750 box.
            if (max > 0) {
                double w, h;
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    w = max;
                    h = max * bitmap.getHeight() / bitmap.getWidth();
                } else {
                    w = max * bitmap.getWidth() / bitmap.getHeight();
                    h = max;
                }
                Bitmap resized = FileUtil.resize(bitmap, w, h);
                bitmap.recycle();
                bitmap = resized;
            }
        }

        try {
            // A JavaScript quality of 0.8 becomes JPEG quality 80.
            int quality = args.hasKey("quality") ? (int) (args.getDouble("quality") * 100) : 100;
            String filePath = FileUtil.saveImageToFile(context, bitmap, quality);
            bitmap.recycle();
            promise.resolve(filePath);
        } catch (IOException ex) {
            Logger.e(TAG, ex);
            promise.reject("FILEUTIL_MODULE_ERROR", ex.getMessage(), ex);
        }
    }

    @ReactMethod
    public void thumbnail(String path, Promise promise) {
        Bitmap bitmap = FileUtil.thumbnail(path);
        if (bitmap == null) {
            promise.reject("Util", "Failed to generate thumbnail");
        } else {
            try {
                String filePath = FileUtil.saveImageToFile(context, bitmap, 100);
                bitmap.recycle();
                promise.resolve(filePath);
            } catch (IOException ex) {
                Logger.e(TAG, ex);
                promise.reject("FILEUTIL_MODULE_ERROR", ex.getMessage(), ex);
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String uuid() {
        return UUID.randomUUID().toString();
    }

    @ReactMethod
    public void path(String relativePath, Promise promise) {
        promise.resolve(FileUtil.externalPath(context, relativePath).getAbsolutePath());
    }

    @ReactMethod
    public void exif(String path, Promise promise) {
        try {
            HashMap<String, Object> exif = FileUtil.getExif(path);
            promise.resolve(new MapUtil().toWritableMap(exif));
        } catch (IOException ex) {
            Logger.e(TAG, ex);
            promise.reject("FILEUTIL_MODULE_ERROR", ex.getMessage(), ex);
        }
    }

    @ReactMethod
    public void setLocale(String language, ReadableMap translations) {
        I18n.Companion.share().setLocale(language, translations);
    }

    @ReactMethod
    public void loadLibrary(String dir, ReadableArray names, Promise promise) {
        try {
            new SoLoader().load(context, dir, names.toArrayList());
            promise.resolve(true);
        } catch (Exception ex) {
            Logger.e(TAG, ex);
            promise.reject("FILEUTIL_MODULE_ERROR", ex.getMessage(), ex);
        }
    }

    @ReactMethod
    public void checkLocationService(Promise promise) {
        PermissionUtil permissionUtil = new PermissionUtil();
        Map<String, Boolean> locationServiceStatus = permissionUtil.checkLocationService(context);
        WritableMap locationResult = Arguments.createMap();
        locationResult.putBoolean("gps", locationServiceStatus.get("gps"));
        locationResult.putBoolean("network", locationServiceStatus.get("network"));

        promise.resolve(locationResult);
    }

    @ReactMethod
    public void openLocationServiceSetting() {
        PermissionUtil permissionUtil = new PermissionUtil();
        permissionUtil.openLocationServiceSetting(context);
    }

    /**
     * Stores the privacy consent and then calls MainApplication.initThirdSDk via reflection.
     */
    @ReactMethod
    public void agreePrivacy(String preferencesName) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("isAgreePrivacy", true).apply();

        Activity activity = context.getCurrentActivity();
        if (activity != null) {
            ReactApplication reactApplication = (ReactApplication) activity.getApplication();
            try {
                Class clazz = Class.forName(activity.getPackageName() + ".MainApplication");
                Method method = clazz.getMethod("initThirdSDk");
                if (method != null) {
                    method.setAccessible(true);
                    method.invoke(reactApplication);
                }
            } catch (ClassNotFoundException e) {
                Logger.e(TAG,"fail to  initThirdSDk ClassNotFoundException" , e);
            } catch (IllegalAccessException e) {
                Logger.e(TAG,"fail to  initThirdSDk IllegalAccessException" , e);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG,"fail to  initThirdSDk IllegalArgumentException" , e);
            } catch (InvocationTargetException e) {
                Logger.e(TAG,"fail to  initThirdSDk InvocationTargetException" , e);
            } catch (NoSuchMethodException e) {
                Logger.e(TAG,"fail to  initThirdSDk, NoSuchMethodException" , e);
            }
        }
    }

    @ReactMethod
    public void exitApp() {
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    @ReactMethod
    public void saveCookie(String cookie) {
        CookieUtil.Companion.getInstance().save(cookie);
    }

    @ReactMethod
    public void loadCookie(String url) {
        CookieUtil.Companion.getInstance().load(url);
    }

    @NonNull
    @Override
    public String getName() {
        return "Util";
    }
}
