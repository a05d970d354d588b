/*
 * Stand-in for Alibaba's push SDK (com.alibaba.sdk.android.push, not served; its server commands
 * devices): a plain stand-in that lets the app's code run, called members only.
 */
package com.alibaba.sdk.android.push.notification;

/** How a notification is shown; it holds what it is given. */
public class BasicCustomPushNotification {
  private boolean serverOptionFirst;
  private boolean buildWhenAppInForeground;
  private int remindType;
  private int statusBarDrawable;

  public void setServerOptionFirst(boolean serverOptionFirst) {
    this.serverOptionFirst = serverOptionFirst;
  }

  public void setBuildWhenAppInForeground(boolean buildWhenAppInForeground) {
    this.buildWhenAppInForeground = buildWhenAppInForeground;
  }

  public void setRemindType(int remindType) {
    this.remindType = remindType;
  }

  public void setStatusBarDrawable(int statusBarDrawable) {
    this.statusBarDrawable = statusBarDrawable;
  }
}
