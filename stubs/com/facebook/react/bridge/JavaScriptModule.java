/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.bridge;

/** An interface whose calls go to the JavaScript side. */
public interface JavaScriptModule {
}
