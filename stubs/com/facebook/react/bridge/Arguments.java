/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.bridge;

/** Makes the maps and arrays that native code hands to JavaScript. */
public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
