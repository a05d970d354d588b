/*
 * Stand-in for Alibaba's push SDK (com.alibaba.sdk.android.push, not served; its server commands
 * devices): a plain stand-in that lets the app's code run, called members only.
 */
package com.alibaba.sdk.android.push.notification;

/** Takes the notification styles by id; no notification is built here. */
public class CustomNotificationBuilder {
  private static final CustomNotificationBuilder INSTANCE = new CustomNotificationBuilder();

  public static CustomNotificationBuilder getInstance() {
    return INSTANCE;
  }

  public synchronized boolean setCustomNotification(int id, BasicCustomPushNotification notification) {
    return true;
  }
}
