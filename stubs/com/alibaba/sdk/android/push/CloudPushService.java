/*
 * Stand-in for Alibaba's push SDK (com.alibaba.sdk.android.push, not served; its server commands
 * devices): a plain stand-in that lets the app's code run, called members only.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

/** This device's push channel: its registration and bindings. */
public interface CloudPushService {
  void register(Context context, CommonCallback callback);

  void bindAccount(String account, CommonCallback callback);

  void unbindAccount(CommonCallback callback);

  void bindTag(int target, String[] tags, String alias, CommonCallback callback);

  void unbindTag(int target, String[] tags, String alias, CommonCallback callback);

  void setLogLevel(int logLevel);

  String getDeviceId();
}
