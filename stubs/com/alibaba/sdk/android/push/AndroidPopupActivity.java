/*
 * Stand-in for Alibaba's push SDK (com.alibaba.sdk.android.push, not served; its server commands
 * devices): a plain stand-in that lets the app's code run, called members only.
 */
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Opened from a system notification: hands its title, summary and other extras, as strings, to
 * onSysNoticeOpened.
 */
public abstract class AndroidPopupActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle extras = getIntent().getExtras();
    Map<String, String> extMap = new HashMap<>();
    String title = null;
    String summary = null;
    if (extras != null) {
      for (String key : extras.keySet()) {
        Object value = extras.get(key);
        if ("title".equals(key)) {
          title = String.valueOf(value);
        } else if ("summary".equals(key)) {
          summary = String.valueOf(value);
        } else if (value != null) {
          extMap.put(key, String.valueOf(value));
        }
      }
    }
    onSysNoticeOpened(title, summary, extMap);
  }

  protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extMap);
}
