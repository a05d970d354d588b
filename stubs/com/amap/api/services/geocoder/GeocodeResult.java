/*
 * Stand-in for AMap's search SDK (not the real package; it fronts AMap's servers): called
 * members only, handing on to Android's Geocoder.
 */
package com.amap.api.services.geocoder;

import java.util.List;

/** The addresses found for a query. */
public class GeocodeResult {
  private final List<GeocodeAddress> geocodeAddressList;

  GeocodeResult(List<GeocodeAddress> geocodeAddressList) {
    this.geocodeAddressList = geocodeAddressList;
  }

  public List<GeocodeAddress> getGeocodeAddressList() {
    return geocodeAddressList;
  }
}
