/*
 * Stand-in for AMap's Android SDK (not the real package; it fronts a GPS device, a map renderer
 * and AMap's servers): called members only, on Android's own LocationManager and Geocoder.
 */
package com.amap.api.location;

/** Told of each fix, or of a failed one. */
public interface AMapLocationListener {
  void onLocationChanged(AMapLocation location);
}
