/*
 * Stand-in for Alibaba's push SDK (com.alibaba.sdk.android.push, not served; its server commands
 * devices): a plain stand-in that lets the app's code run, called members only.
 */
package com.alibaba.sdk.android.push.notification;

/** How a notification is shown; no notification is built here. */
public class BasicCustomPushNotification {
  public void setServerOptionFirst(boolean serverOptionFirst) {
  }

  public void setBuildWhenAppInForeground(boolean buildWhenAppInForeground) {
  }

  public void setRemindType(int remindType) {
  }

  public void setStatusBarDrawable(int statusBarDrawable) {
  }
}
