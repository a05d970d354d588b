/*
 * Application that owns the app's single ReactNativeHost. The host combines library packages with
 * MainPackage and loads its JS bundle from the newest downloaded version folder. When
 * getJSBundlePath returns null, ReactNativeHost falls back to its default bundle asset. onCreate
 * reads the version name into a static field first, because getReactInstanceManager builds the
 * instance manager and asks for the bundle path. It then starts logging, native exception handling
 * and Flipper. The push SDKs start only when privacy consent is already stored.
 */
package com.norlezo;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.masteratul.exceptionhandler.ReactNativeExceptionHandlerPackage;
import com.norlezo.update.UpdateModule;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import cn.raltalin.LaunchMarketPackage;
import cn.raltalin.light.exception.ExceptionManager;
import cn.raltalin.light.exception.ExceptionPackage;
import cn.raltalin.light.graffiti.GraffitiPackage;
import cn.raltalin.light.media.MediaPackage;
import cn.raltalin.light.oss.AliOssPackage;
import cn.raltalin.light.push.AliPush;
import cn.raltalin.light.push.AliPushPackage;
import cn.raltalin.light.util.MemoryCache;
import cn.raltalin.light.util.UtilPackage;
import cn.raltalin.light.util.logger.Logger;

public class MainApplication extends Application implements ReactApplication {
  private static final String PREFERENCES = "TrainingPreferences";
  /**
   * Relative to one downloaded version folder, so a full bundle path looks like Bundles/<app
   * version>/<folder>/android/index.android.bundle.
   */
  private static final String BUNDLE_FILE = "android/index.android.bundle";
  /**
   * Static so the static getJSBundlePath can read it. It stays null until onCreate sets it.
   */
  private static String version;

  private final MemoryCache cache = new MemoryCache();

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // With developer support off, the host never fetches the bundle from a development server.
      // It only uses getJSBundleFile or the default asset.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Built fresh on each call; MainPackage, which holds the app's own modules and the splash
      // view manager, comes last.
      return Arrays.<ReactPackage>asList(
          new UtilPackage(),
          new GraffitiPackage(),
          new AliOssPackage(),
          new LaunchMarketPackage(),
          new ReactNativeExceptionHandlerPackage(),
          new MediaPackage(),
          new AliPushPackage(),
          new ExceptionPackage(),
          new MainPackage());
    }

    @Override
    protected String getJSBundleFile() {
      return getJSBundlePath(MainApplication.this);
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // Looking up the app's own package should always succeed, so a failure stops start-up
      // instead of leaving version null.
      throw new IllegalStateException(e);
    }
    Logger.initLogger(this);
    ExceptionManager.initNativeExceptionHandler(this);
    // Must come after version is set: asking for the instance manager creates it, and creating it
    // calls getJSBundleFile.
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
    // A missing isAgreePrivacy key counts as false. In that case initThirdSDk waits to be called
    // once consent is given.
    if (getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("isAgreePrivacy", false)) {
      initThirdSDk();
    }
  }

  /** Push set-up, run once privacy consent is stored. */
  public void initThirdSDk() {
    AliPush.initCloudChannel(this);
    AliPush.initAuxiliaryChannel(this);
    AliPush.initNotificationChannel((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE),
        getPackageName(), getString(R.string.app_name), getString(R.string.app_name));
    AliPush.initNotification(null);
  }

  public MemoryCache getCache() {
    return cache;
  }

  /** The app's version; downloaded bundles are kept under a folder of that name. */
  public static String getVersion() {
    return version;
  }

  /** The bundle of the newest downloaded version, or null when none is downloaded. */
  public static String getJSBundlePath(Context context) {
    // listFiles returns null when this version has no Bundles folder yet, and the method then
    // returns null.
    File[] versions = new File(context.getExternalFilesDir("Bundles"), getVersion()).listFiles();
    File newest = null;
    if (versions != null) {
      for (File folder : versions) {
        // Folders without a bundle file are skipped. Of the rest, a folder replaces the current
        // choice only when UpdateModule.compareVersions ranks its name strictly higher, so on a
        // tie the folder listed first is kept.
        if (new File(folder, BUNDLE_FILE).isFile() && (newest == null || UpdateModule.compareVersions(folder.getName(), newest.getName()) > 0)) {
          newest = folder;
        }
      }
    }
    return newest == null ? null : new File(newest, BUNDLE_FILE).getAbsolutePath();
  }
}
