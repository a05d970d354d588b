package com.norlezo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The README's start: the app comes up under Robolectric from its manifest, then this plays the
 * JavaScript side for one call: -Dcall=Module.method -Dargs='[JSON arguments]'.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    String call = System.getProperty("call", "Util.uuid");
    List<Object> args = toJava(new JSONArray(System.getProperty("args", "[]")));
    JsSide js = JsSide.start();
    System.out.println("started: " + js.activity().getClass().getName() + " with "
        + js.context().getNativeModules().size() + " modules");
    String[] names = call.split("\\.");
    JsSide.Settled promise = js.call(names[0], names[1], args.toArray());
    if (!promise.isDone()) {
      promise.await(Long.getLong("wait", 10));
    }
    System.out.println(call + " " + args + " -> " + promise);
    for (JsSide.Event event : js.events) {
      System.out.println("event: " + event);
    }
  }

  private static List<Object> toJava(JSONArray array) throws Exception {
    List<Object> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      list.add(toJava(array.get(i)));
    }
    return list;
  }

  private static Object toJava(Object value) throws Exception {
    if (value instanceof JSONArray) {
      return toJava((JSONArray) value);
    } else if (value instanceof JSONObject) {
      Map<String, Object> map = new LinkedHashMap<>();
      Iterator<String> keys = ((JSONObject) value).keys();
      while (keys.hasNext()) {
        String key = keys.next();
        map.put(key, toJava(((JSONObject) value).get(key)));
      }
      return map;
    }
    return value == JSONObject.NULL ? null : value;
  }
}
