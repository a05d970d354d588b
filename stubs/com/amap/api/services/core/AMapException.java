/*
 * Stand-in for AMap's search SDK (not the real package; it fronts AMap's servers): called
 * members only, handing on to Android's Geocoder.
 */
package com.amap.api.services.core;

/** A failed search. */
public class AMapException extends Exception {
  /** AMap's code for an unknown failure. */
  public static final int CODE_AMAP_FAILURE = 1900;

  private final int errorCode;

  public AMapException(String message) {
    this(message, CODE_AMAP_FAILURE);
  }

  public AMapException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
