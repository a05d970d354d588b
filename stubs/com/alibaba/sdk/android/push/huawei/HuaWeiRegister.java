/*
 * Stand-in for Alibaba's push SDK (com.alibaba.sdk.android.push, not served; its server commands
 * devices): a plain stand-in that lets the app's code run, called members only.
 */
package com.alibaba.sdk.android.push.huawei;

import android.app.Application;

/** The Huawei channel; nothing to register with here. */
public class HuaWeiRegister {
  public static void register(Application application) {
  }
}
