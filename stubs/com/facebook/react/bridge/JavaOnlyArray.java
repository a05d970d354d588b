/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An array kept in plain Java; numbers are doubles, as JavaScript has them. */
public class JavaOnlyArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  /** An array of the given values; nested maps and lists become maps and arrays. */
  public static JavaOnlyArray from(List<?> list) {
    JavaOnlyArray result = new JavaOnlyArray();
    for (Object value : list) {
      result.values.add(wrap(value));
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  static Object wrap(Object value) {
    if (value instanceof Map) {
      return JavaOnlyMap.from((Map<String, ?>) value);
    } else if (value instanceof List) {
      return from((List<?>) value);
    } else if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    return value;
  }

  static Object unwrap(Object value) {
    if (value instanceof JavaOnlyMap) {
      return ((JavaOnlyMap) value).toHashMap();
    } else if (value instanceof JavaOnlyArray) {
      return ((JavaOnlyArray) value).toArrayList();
    }
    return value;
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public ReadableType getType(int index) {
    return ReadableType.of(values.get(index));
  }

  @Override
  public String getString(int index) {
    return (String) values.get(index);
  }

  @Override
  public double getDouble(int index) {
    return ((Number) values.get(index)).doubleValue();
  }

  @Override
  public ReadableMap getMap(int index) {
    return (ReadableMap) values.get(index);
  }

  /** The values as plain Java maps, lists, strings, doubles and booleans. */
  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> result = new ArrayList<>();
    for (Object value : values) {
      result.add(unwrap(value));
    }
    return result;
  }

  @Override
  public void pushString(String value) {
    values.add(value);
  }

  @Override
  public void pushMap(ReadableMap value) {
    values.add(value);
  }

  @Override
  public String toString() {
    return toArrayList().toString();
  }
}
