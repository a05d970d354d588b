/*
 * Stand-in for AMap's search SDK (not the real package; it fronts AMap's servers): called
 * members only, handing on to Android's Geocoder.
 */
package com.amap.api.services.geocoder;

/** The city and formatted address of a point. */
public class RegeocodeAddress {
  private final String city;
  private final String formatAddress;

  RegeocodeAddress(String city, String formatAddress) {
    this.city = city;
    this.formatAddress = formatAddress;
  }

  public String getCity() {
    return city;
  }

  public String getFormatAddress() {
    return formatAddress;
  }
}
