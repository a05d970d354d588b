/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A JavaScript array handed to native code. */
public interface ReadableArray {
  int size();

  ReadableType getType(int index);

  String getString(int index);

  double getDouble(int index);

  ReadableMap getMap(int index);

  ArrayList<Object> toArrayList();
}
