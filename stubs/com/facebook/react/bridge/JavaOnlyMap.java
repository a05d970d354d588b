/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A map kept in plain Java; numbers are doubles, as JavaScript has them. */
public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  /** A map of the given values; nested maps and lists become maps and arrays. */
  @SuppressWarnings("unchecked")
  public static JavaOnlyMap from(Map<String, ?> map) {
    JavaOnlyMap result = new JavaOnlyMap();
    for (Map.Entry<String, ?> entry : map.entrySet()) {
      result.values.put(entry.getKey(), JavaOnlyArray.wrap(entry.getValue()));
    }
    return result;
  }

  /** The values as plain Java maps, lists, strings, doubles and booleans. */
  public Map<String, Object> toHashMap() {
    Map<String, Object> result = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      result.put(entry.getKey(), JavaOnlyArray.unwrap(entry.getValue()));
    }
    return result;
  }

  @Override
  public boolean hasKey(String name) {
    return values.containsKey(name);
  }

  @Override
  public ReadableType getType(String name) {
    // A value that is not null, a Boolean, a Number, a CharSequence or a ReadableMap is reported
    // as Array in this stub, whereas React Native's JavaOnlyMap throws IllegalArgumentException
    // for a value it does not recognize.
    return ReadableType.of(values.get(name));
  }

  @Override
  public String getString(String name) {
    return (String) values.get(name);
  }

  @Override
  public int getInt(String name) {
    return ((Number) values.get(name)).intValue();
  }

  @Override
  public double getDouble(String name) {
    return ((Number) values.get(name)).doubleValue();
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) values.get(name);
  }

  @Override
  public ReadableMap getMap(String name) {
    return (ReadableMap) values.get(name);
  }

  @Override
  public ReadableArray getArray(String name) {
    return (ReadableArray) values.get(name);
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = values.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    values.put(key, (double) value);
  }

  @Override
  public void putDouble(String key, double value) {
    values.put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  @Override
  public void putMap(String key, ReadableMap value) {
    values.put(key, value);
  }

  @Override
  public String toString() {
    return toHashMap().toString();
  }
}
