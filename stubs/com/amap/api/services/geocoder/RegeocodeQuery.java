/*
 * Stand-in for AMap's search SDK (not the real package; it fronts AMap's servers): called
 * members only, handing on to Android's Geocoder.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/** A point whose address is wanted. */
public class RegeocodeQuery {
  final LatLonPoint point;
  final float radius;
  final String latLonType;

  public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
    this.point = point;
    this.radius = radius;
    this.latLonType = latLonType;
  }
}
