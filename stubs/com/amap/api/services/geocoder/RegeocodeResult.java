/*
 * Stand-in for AMap's search SDK (not the real package; it fronts AMap's servers): called
 * members only, handing on to Android's Geocoder.
 */
package com.amap.api.services.geocoder;

/** The address found for a point. */
public class RegeocodeResult {
  private final RegeocodeAddress regeocodeAddress;

  RegeocodeResult(RegeocodeAddress regeocodeAddress) {
    this.regeocodeAddress = regeocodeAddress;
  }

  public RegeocodeAddress getRegeocodeAddress() {
    return regeocodeAddress;
  }
}
