/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.bridge;

/** A native module; JavaScript reaches it under getName(). */
public interface NativeModule {
  String getName();
}
