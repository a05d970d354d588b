/*
 * Stand-in for Alibaba's push SDK (com.alibaba.sdk.android.push, not served; its server commands
 * devices): a plain stand-in that lets the app's code run, called members only.
 */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.common.util.JSONUtils;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the push broadcasts it is registered for into calls: RECEIVE with type "notification",
 * "message" or "inapp"; NOTIFICATION_OPENED, NOTIFICATION_CLICKED (no action) and
 * NOTIFICATION_REMOVED. Extras: title, summary, extraMap (a JSON object), messageId, content,
 * openType, openActivity, openUrl.
 */
public abstract class MessageReceiver extends BroadcastReceiver {
  public static final String ACTION_RECEIVE = "com.alibaba.sdk.android.push.RECEIVE";
  public static final String ACTION_NOTIFICATION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";
  public static final String ACTION_NOTIFICATION_CLICKED = "com.alibaba.push2.action.NOTIFICATION_CLICKED";
  public static final String ACTION_NOTIFICATION_REMOVED = "com.alibaba.push2.action.NOTIFICATION_REMOVED";

  @Override
  public void onReceive(Context context, Intent intent) {
    String title = intent.getStringExtra("title");
    String summary = intent.getStringExtra("summary");
    String extraMap = intent.getStringExtra("extraMap");
    String action = String.valueOf(intent.getAction());
    switch (action) {
      case ACTION_NOTIFICATION_OPENED:
        onNotificationOpened(context, title, summary, extraMap);
        break;
      case ACTION_NOTIFICATION_CLICKED:
        onNotificationClickedWithNoAction(context, title, summary, extraMap);
        break;
      case ACTION_NOTIFICATION_REMOVED:
        onNotificationRemoved(context, intent.getStringExtra("messageId"));
        break;
      case ACTION_RECEIVE:
        String type = String.valueOf(intent.getStringExtra("type"));
        if ("message".equals(type)) {
          onMessage(context, new CPushMessage(intent.getStringExtra("messageId"), title, intent.getStringExtra("content")));
        } else if ("inapp".equals(type)) {
          onNotificationReceivedInApp(context, title, summary, toMap(extraMap), intent.getIntExtra("openType", 1),
              intent.getStringExtra("openActivity"), intent.getStringExtra("openUrl"));
        } else {
          onNotification(context, title, summary, toMap(extraMap));
        }
        break;
      default:
        break;
    }
  }

  private static Map<String, String> toMap(String json) {
    if (json == null) {
      return new HashMap<>();
    }
    try {
      return JSONUtils.toMap(new JSONObject(json));
    } catch (JSONException e) {
      return new HashMap<>();
    }
  }

  public abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

  public abstract void onMessage(Context context, CPushMessage message);

  public abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

  protected abstract void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap);

  protected abstract void onNotificationReceivedInApp(Context context, String title, String summary,
      Map<String, String> extraMap, int openType, String openActivity, String openUrl);

  protected abstract void onNotificationRemoved(Context context, String messageId);
}
