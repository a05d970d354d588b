/*
 * Stand-in for Alibaba's push SDK (com.alibaba.sdk.android.push, not served; its server commands
 * devices): a plain stand-in that lets the app's code run, called members only.
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

/** The Xiaomi channel; nothing to register with here. */
public class MiPushRegister {
  public static void register(Context context, String appId, String appKey) {
  }
}
