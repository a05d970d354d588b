/*
 * Stand-in for AMap's search SDK (not the real package; it fronts AMap's servers): called
 * members only, handing on to Android's Geocoder.
 */
package com.amap.api.services.geocoder;

/** An address to find, optionally within a city. */
public class GeocodeQuery {
  final String locationName;
  final String city;

  public GeocodeQuery(String locationName, String city) {
    this.locationName = locationName;
    this.city = city;
  }
}
