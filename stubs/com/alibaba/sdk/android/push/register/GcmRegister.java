/*
 * Stand-in for Alibaba's push SDK (com.alibaba.sdk.android.push, not served; its server commands
 * devices): a plain stand-in that lets the app's code run, called members only.
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

/** The Google channel; it holds what it is given. */
public class GcmRegister {
  private static String[] registered;

  public static void register(Context context, String sendId, String applicationId, String projectId, String apiKey) {
    registered = new String[] {sendId, applicationId, projectId, apiKey};
  }
}
