/*
 * Handles a push notification opened through the system popup route. It forwards the title,
 * summary and extra fields to React Native as an alipush-opened-message event, then launches the
 * app's MainActivity and closes itself. The page and options extras are also handed to
 * MainActivity as intent extras.
 */
package cn.raltalin.light.push;

import android.content.Intent;
import android.os.Bundle;

import cn.raltalin.light.util.event.EventSender;
import cn.raltalin.light.util.logger.Logger;

import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

public class NoticePopupActivity extends AndroidPopupActivity {
  static final String TAG = "alipush";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onSysNoticeOpened(String title, String summary, Map<String, String> extMap) {
    Logger.d(TAG, "title: " + title + ", content: " + summary + ", extMap: " + extMap);
    try {
      // MainActivity is looked up by name in the app's package. If it is absent, the error is
      // logged, no event is sent and this activity stays open.
      Class mainActivityClass = Class.forName(getPackageName() + ".MainActivity");
      Intent mainIntent = new Intent(this, mainActivityClass);
      mainIntent.putExtra("page", extMap.get("page"));
      mainIntent.putExtra("options", extMap.get("options"));

      WritableMap message = Arguments.createMap();
      message.putString("title", title);
      message.putString("body", summary);
      WritableMap params = Arguments.createMap();
      for (String key : extMap.keySet()) {
        params.putString(key, extMap.get(key));
      }
      message.putMap("params", params);
      // The event is emitted before MainActivity starts and has the same shape as
      // PushMessageReceiver's messages: title, body and params.
      EventSender.emit(this,"alipush-opened-message", message);

      startActivity(mainIntent);
      this.finish();
    } catch (ClassNotFoundException e) {
      Logger.e(TAG, "fail to opened sysNotices ClassNotFoundException", e);
    }
  }
}
