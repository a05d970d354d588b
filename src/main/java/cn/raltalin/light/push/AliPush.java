/*
 * Wraps the Alibaba Cloud push service for React Native and holds the static setup steps the app
 * runs natively. The bridge methods bind or unbind an account or a tag and settle a promise from
 * the service callback, rejecting with a code for each operation and putting the service error
 * into the exception. The static methods initialise the SDK and register the device, register
 * extra vendor channels from manifest metadata, create an Android notification channel and set the
 * notification style. initCloudChannel is the only method here that calls PushServiceFactory.init;
 * the others obtain the service through getCloudPushService.
 */
package cn.raltalin.light.push;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;

import cn.raltalin.light.util.logger.Logger;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.notification.BasicCustomPushNotification;
import com.alibaba.sdk.android.push.notification.CustomNotificationBuilder;
import com.alibaba.sdk.android.push.register.GcmRegister;
import com.alibaba.sdk.android.push.register.MeizuRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.alibaba.sdk.android.push.register.OppoRegister;
import com.alibaba.sdk.android.push.register.VivoRegister;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AliPush extends ReactContextBaseJavaModule {
  private static final String TAG = "alipush";

  /**
   * Every rejection passes an empty message; the error code and text from the service are carried
   * in the attached exception.
   */
  private static final String E_BIND_ACCOUNT_ERROR = "BIND_ACCOUNT_ERROR";
  private static final String E_UNBIND_ACCOUNT_ERROR = "UNBIND_ACCOUNT_ERROR";
  private static final String E_BIND_TAG_ERROR = "BIND_TAG_ERROR";
  private static final String E_UNBIND_TAG_ERROR = "UNBIND_TAG_ERROR";

  public AliPush(ReactApplicationContext context) {
    super(context);
  }

  @ReactMethod
  public void bindAccount(String account, Promise promise) {
    Logger.d(TAG, "bindAccount, account: " + account);
    CloudPushService pushService = PushServiceFactory.getCloudPushService();
    // The promise settles when the service callback runs, not when this method returns.
    pushService.bindAccount(account, new CommonCallback() {
      @Override
      public void onSuccess(String response) {
        promise.resolve(true);
      }

      @Override
      public void onFailed(String errorCode, String errorMessage) {
        String errMessage = "bind account failed. errorCode: " + errorCode + ", errorMsg: " + errorMessage;
        Logger.e(TAG, errMessage);
        // For example, code X with message Y gives an exception message of "bind account failed.
        // errorCode: X, errorMsg: Y".
        promise.reject(E_BIND_ACCOUNT_ERROR, "", new Exception(errMessage));
      }
    });
  }

  @ReactMethod
  public void unbindAccount(Promise promise) {
    Logger.d(TAG, "unbindAccount");
    CloudPushService pushService = PushServiceFactory.getCloudPushService();
    pushService.unbindAccount(new CommonCallback() {
      @Override
      public void onSuccess(String response) {
        promise.resolve(true);
      }

      @Override
      public void onFailed(String errorCode, String errorMessage) {

        Logger.e(TAG, "unbind account failed. errorCode: " + errorCode + ", errorMsg: " + errorMessage);
        promise.reject(E_UNBIND_ACCOUNT_ERROR, "", new Exception("unbind account failed. errorCode:" + errorCode + ", errorMsg:" + errorMessage));
      }
    });
  }

  @ReactMethod
  public void bindTag(final String tag, Promise promise) {
    // Binds a single tag, wrapped in an array, with target 1 and a null third argument.
    PushServiceFactory.getCloudPushService().bindTag(
      1,
      new String[]{tag},
      null,
      new CommonCallback() {
        @Override
        public void onSuccess(String response) {
          // Resolves with the tag that was bound rather than with true.
          promise.resolve(tag);
        }

        @Override
        public void onFailed(String errorCode, String errorMessage) {

          Logger.e(TAG, "bind tag failed. errorCode: " + errorCode + ", errorMsg: " + errorMessage);
          promise.reject(E_BIND_TAG_ERROR, "", new Exception("bind tag failed. errorCode:" + errorCode + ", errorMsg:" + errorMessage));
        }
      });
  }

  @ReactMethod
  public void unbindTag(final String tag, Promise promise) {
    PushServiceFactory.getCloudPushService().unbindTag(
      1,
      new String[]{tag},
      null,
      new CommonCallback() {
        @Override
        public void onSuccess(String response) {
          promise.resolve(tag);
        }

        @Override
        public void onFailed(String errorCode, String errorMessage) {

          Logger.e(TAG, "unbind tag failed. errorCode: " + errorCode + ", errorMsg: " + errorMessage);
          promise.reject(E_UNBIND_TAG_ERROR, "", new Exception("unbind tag failed. errorCode:" + errorCode + ", errorMsg:" + errorMessage));
        }
      });
  }

  /**
   * Initialises the SDK with the given context and registers the device; the outcome reaches only
   * the log, so callers get no success or failure signal.
   */
  public static void initCloudChannel(Context context) {
    PushServiceFactory.init(context);
    final CloudPushService pushService = PushServiceFactory.getCloudPushService();
    pushService.setLogLevel(2);

    // Register push service, callback: CommonCallback
    pushService.register(context, new CommonCallback() {
      @Override
      public void onSuccess(String response) {
        Logger.d(TAG, "init cloud channel success. device id: " + pushService.getDeviceId());
      }

      @Override
      public void onFailed(String errorCode, String errorMessage) {
        String errMessage = "init cloud channel failed. errorcode: " + errorCode + ", errorMessage: " + errorMessage;
        // Codes 10207 and 10109 are logged at debug level and end the callback; any other code is
        // logged as an error. None of them is thrown.
        if("10207".equals(errorCode)) {
          Logger.d(TAG, errMessage);
          return;
        }
        if ("10109".equals(errorCode)) {
          Logger.d(TAG, errMessage);
          return;
        }
        Logger.e(TAG, errMessage);
      }
    });
  }

  public static void initAuxiliaryChannel(Context context) {
    Logger.d(TAG, "init auxiliary channel");
    ApplicationInfo applicationInfo = null;
    try {
      PackageManager pm = context.getPackageManager();
      String appName = context.getPackageName();
      // Reads the app's manifest metadata; each vendor's id and key below are looked up there by
      // name.
      applicationInfo = pm.getApplicationInfo(appName, PackageManager.GET_META_DATA);
      MiPushRegister.register(context, applicationInfo.metaData.getString("push.xiaomi.id"), applicationInfo.metaData.getString("push.xiaomi.key")); // Xiaomi channel
      // The cast requires an Application context. Any other context throws ClassCastException,
      // which the catch below does not handle.
      HuaWeiRegister.register((Application) context); // Huawei channel
      VivoRegister.register(context); // Vivo channel
      OppoRegister.register(context, applicationInfo.metaData.getString("push.oppo.key"), applicationInfo.metaData.getString("push.oppo.secret")); // OPPO channel
      MeizuRegister.register(context, applicationInfo.metaData.getString("push.meizu.id"), applicationInfo.metaData.getString("push.meizu.key")); // Meizu channel
      GcmRegister.register(context, applicationInfo.metaData.getString("push.google.sendId"),
                           applicationInfo.metaData.getString("push.google.applicationId"),
                           applicationInfo.metaData.getString("push.google.projectId"),
                           applicationInfo.metaData.getString("push.google.apiKey")); // Google push channel
    } catch (PackageManager.NameNotFoundException e) {
      // Only a missing package is caught here; it is thrown before any vendor channel is
      // registered, so in that case none is.
      Logger.d(TAG, "fail to get applicationInfo", e);
    }
  }

  public static void initNotificationChannel(NotificationManager manager, String id, String name, String description) {
    Logger.d(TAG, "init notification channel");
    Logger.d(TAG, Build.VERSION.SDK_INT);
    // Set channel for push notification, Android 8+ (API 26) support
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel has high importance, lights and a vibration pattern of a 100 ms wait followed
      // by 400 ms of vibration.
      NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
      notificationChannel.setDescription(description);
      notificationChannel.enableLights(true);
      notificationChannel.setLightColor(Color.RED);
      notificationChannel.enableVibration(true);
      notificationChannel.setVibrationPattern(new long[]{100, 400});

      manager.createNotificationChannel(notificationChannel);
    }
  }

  public static void initNotification(Integer icon) {
    Logger.d(TAG, "init notification");
    // Customizing style for push notification
    BasicCustomPushNotification notification = new BasicCustomPushNotification();
    // Prefer the server config
    notification.setServerOptionFirst(true);
    // Show notification also when app is in foreground
    notification.setBuildWhenAppInForeground(true);
    notification.setRemindType(3);
    if(icon != null) {
      // With a null icon, the status bar drawable keeps the SDK default.
      notification.setStatusBarDrawable(icon);
    }

    // Registers this style with the SDK notification builder under id 1.
    CustomNotificationBuilder.getInstance().setCustomNotification(1, notification);
  }

  @NonNull
  @Override
  public String getName() {
    return "AliPush";
  }
}
