/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.bridge;

/** A JavaScript function handed to a module method. */
public interface Callback {
  void invoke(Object... args);
}
