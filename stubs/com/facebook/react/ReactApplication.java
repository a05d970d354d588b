/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react;

/** An application that owns a React Native host. */
public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
