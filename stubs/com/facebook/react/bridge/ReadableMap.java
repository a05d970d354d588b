/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.bridge;

/** A JavaScript object handed to native code. */
public interface ReadableMap {
  boolean hasKey(String name);

  ReadableType getType(String name);

  String getString(String name);

  int getInt(String name);

  double getDouble(String name);

  boolean getBoolean(String name);

  ReadableMap getMap(String name);

  ReadableArray getArray(String name);

  ReadableMapKeySetIterator keySetIterator();
}
