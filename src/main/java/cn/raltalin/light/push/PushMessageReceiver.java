/*
 * Receives push SDK callbacks and turns notifications into React Native events. Notifications that
 * arrive, whether shown by the system or received while the app is in front, become
 * alipush-received-message, and opened notifications become alipush-opened-message. Silent
 * messages, clicks with no action and removals are only logged. noticeReact builds every event as
 * a title, a body and a params map holding the extra fields.
 */
package cn.raltalin.light.push;

import android.content.Context;

import cn.raltalin.light.util.event.EventSender;
import cn.raltalin.light.util.logger.Logger;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.common.util.JSONUtils;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends MessageReceiver {
  private static final String TAG = "alipush";

  // Common message
  @Override
  public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
    Logger.d(TAG, "onNotification, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap);
    noticeReact(context, "alipush-received-message", title, summary, extraMap);
  }

  // Silence message
  @Override
  public void onMessage(Context context, CPushMessage cPushMessage) {
    // Silent messages are only logged, so no event reaches script.
    Logger.d(TAG, "onMessage, messageId: " + cPushMessage.getMessageId() + ", title: " + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent());
  }

  // Opened message
  @Override
  public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
    Logger.d(TAG, "onNotificationOpened, title: " + title + ", summary: " + summary + ", extraStringMap:" + extraMap);
    Map<String, String> extra = new HashMap<String, String>();
    try {
      // Here the extras arrive as a JSON string; if parsing fails, the event is still sent with an
      // empty params map.
      extra = JSONUtils.toMap(new JSONObject(extraMap));
    } catch (JSONException e) {
      Logger.e(TAG, e);
    }
    noticeReact(context, "alipush-opened-message", title, summary, extra);
  }

  @Override
  protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
    Logger.d(TAG, "onNotificationClickedWithNoAction, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap);
  }

  @Override
  protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
    Logger.d(TAG, "onNotificationReceivedInApp");
    // In-app notifications use the same event as system ones; openType, openActivity and openUrl
    // are not forwarded.
    noticeReact(context, "alipush-received-message", title, summary, extraMap);
  }

  @Override
  protected void onNotificationRemoved(Context context, String messageId) {
    Logger.d(TAG, "onNotificationRemoved");
  }

  private void noticeReact(Context context, String eventName, String title, String summary, Map<String, String> extraMap) {
    WritableMap message = Arguments.createMap();
    message.putString("title", title);
    message.putString("body", summary);
    WritableMap params = Arguments.createMap();
    // Each extra becomes a string entry under params; for example, an extra page=home gives
    // params.page "home".
    for (String key : extraMap.keySet()) {
      params.putString(key, extraMap.get(key));
    }
    message.putMap("params", params);
    EventSender.emit(context, eventName, message);
  }
}
