/*
 * Stand-in for Alibaba's push SDK (com.alibaba.sdk.android.push, not served; its server commands
 * devices): a plain stand-in that lets the app's code run, called members only.
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

/** The Google channel; nothing to register with here. */
public class GcmRegister {
  public static void register(Context context, String sendId, String applicationId, String projectId, String apiKey) {
  }
}
