/*
 * Stand-in for AMap's search SDK (not the real package; it fronts AMap's servers): called
 * members only, handing on to Android's Geocoder.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/** A found address and its point. */
public class GeocodeAddress {
  private final LatLonPoint latLonPoint;

  GeocodeAddress(LatLonPoint latLonPoint) {
    this.latLonPoint = latLonPoint;
  }

  public LatLonPoint getLatLonPoint() {
    return latLonPoint;
  }
}
