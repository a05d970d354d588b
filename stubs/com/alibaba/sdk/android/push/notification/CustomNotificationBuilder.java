/*
 * Stand-in for Alibaba's push SDK (com.alibaba.sdk.android.push, not served; its server commands
 * devices): a plain stand-in that lets the app's code run, called members only.
 */
package com.alibaba.sdk.android.push.notification;

import java.util.HashMap;
import java.util.Map;

/** Holds the notification styles by id. */
public class CustomNotificationBuilder {
  private static final CustomNotificationBuilder INSTANCE = new CustomNotificationBuilder();

  private final Map<Integer, BasicCustomPushNotification> notifications = new HashMap<>();

  public static CustomNotificationBuilder getInstance() {
    return INSTANCE;
  }

  public synchronized boolean setCustomNotification(int id, BasicCustomPushNotification notification) {
    notifications.put(id, notification);
    return true;
  }
}
