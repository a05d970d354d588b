/*
 * Stand-in for Alibaba's push SDK (com.alibaba.sdk.android.push, not served; its server commands
 * devices): a plain stand-in that lets the app's code run, called members only.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

/** Gives the one push service of this process, which keeps this device's registration. */
public class PushServiceFactory {
  /** The code of a call made before the device registered. */
  static final String NOT_REGISTERED = "10001";

  private static final DevicePushService SERVICE = new DevicePushService();

  public static void init(Context context) {
    SERVICE.context = context.getApplicationContext();
  }

  public static CloudPushService getCloudPushService() {
    return SERVICE;
  }

  private static final class DevicePushService implements CloudPushService {
    private Context context;
    private String deviceId;

    @Override
    public synchronized void register(Context context, CommonCallback callback) {
      if (this.context == null) {
        callback.onFailed(NOT_REGISTERED, "PushServiceFactory.init was not called");
        return;
      }
      if (deviceId == null) {
        deviceId = UUID.randomUUID().toString().replace("-", "");
      }
      callback.onSuccess(deviceId);
    }

    @Override
    public synchronized void bindAccount(String account, CommonCallback callback) {
      if (registered(callback)) {
        callback.onSuccess(account);
      }
    }

    @Override
    public synchronized void unbindAccount(CommonCallback callback) {
      if (registered(callback)) {
        callback.onSuccess("");
      }
    }

    @Override
    public synchronized void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
      if (registered(callback)) {
        callback.onSuccess(String.join(",", tags));
      }
    }

    @Override
    public synchronized void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
      if (registered(callback)) {
        callback.onSuccess(String.join(",", tags));
      }
    }

    @Override
    public void setLogLevel(int logLevel) {
    }

    @Override
    public synchronized String getDeviceId() {
      return deviceId;
    }

    private boolean registered(CommonCallback callback) {
      if (deviceId == null) {
        callback.onFailed(NOT_REGISTERED, "device not registered");
        return false;
      }
      return true;
    }
  }
}
