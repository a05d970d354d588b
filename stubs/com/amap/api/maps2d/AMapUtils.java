/*
 * Stand-in for AMap's Android SDK (not the real package; it fronts a GPS device, a map renderer
 * and AMap's servers): called members only; the map draws nothing.
 */
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

/** Distances on the earth. */
public class AMapUtils {
  private static final double EARTH_RADIUS_METERS = 6371008.8;

  /** The great-circle distance between two points, in metres (haversine). */
  public static float calculateLineDistance(LatLng from, LatLng to) {
    double lat1 = Math.toRadians(from.latitude);
    double lat2 = Math.toRadians(to.latitude);
    double dLat = lat2 - lat1;
    double dLng = Math.toRadians(to.longitude - from.longitude);
    double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
    return (float) (2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h))));
  }
}
