/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.bridge;

/** The JavaScript type of a value in a map or array. */
public enum ReadableType {
  Null, Boolean, Number, String, Map, Array;

  static ReadableType of(Object value) {
    if (value == null) {
      return Null;
    } else if (value instanceof Boolean) {
      return Boolean;
    } else if (value instanceof Number) {
      return Number;
    } else if (value instanceof CharSequence) {
      return String;
    } else if (value instanceof ReadableMap) {
      return Map;
    }
    return Array;
  }
}
