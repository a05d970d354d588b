/*
 * Stand-in for Alibaba's push SDK (com.alibaba.sdk.android.push, not served; its server commands
 * devices): a plain stand-in that lets the app's code run, called members only.
 */
package com.alibaba.sdk.android.push.huawei;

import android.app.Application;

/** The Huawei channel; it holds what it is given. */
public class HuaWeiRegister {
  private static Application application;

  public static void register(Application application) {
    HuaWeiRegister.application = application;
  }
}
