/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.bridge;

/** Walks the keys of a ReadableMap. */
public interface ReadableMapKeySetIterator {
  boolean hasNextKey();

  String nextKey();
}
