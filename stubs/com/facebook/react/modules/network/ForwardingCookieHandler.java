/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.modules.network;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.facebook.react.bridge.ReactContext;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Gives the WebView cookies of a URL as request headers. */
public class ForwardingCookieHandler {
  public ForwardingCookieHandler(ReactContext context) {
  }

  public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
    String cookie = CookieManager.getInstance().getCookie(uri.toString());
    if (TextUtils.isEmpty(cookie)) {
      return Collections.emptyMap();
    }
    Map<String, List<String>> result = new HashMap<>();
    result.put("Cookie", Collections.singletonList(cookie));
    return result;
  }
}
