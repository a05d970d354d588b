/*
 * Stand-in for AMap's Android SDK (not the real package; it fronts a GPS device, a map renderer
 * and AMap's servers): called members only, on Android's own LocationManager and Geocoder.
 */
package com.amap.api.location;

import android.location.Location;

/** A fix with its city and address; errorCode 0 means located. */
public class AMapLocation extends Location {
  private int errorCode;
  private String errorInfo = "success";
  private String city = "";
  private String address = "";

  public AMapLocation(Location location) {
    super(location);
  }

  public AMapLocation(int errorCode, String errorInfo) {
    super("lbs");
    this.errorCode = errorCode;
    this.errorInfo = errorInfo;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorInfo() {
    return errorInfo;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String toStr() {
    return "errorCode=" + errorCode + "#errorInfo=" + errorInfo + "#latitude=" + getLatitude()
        + "#longitude=" + getLongitude() + "#city=" + city + "#address=" + address;
  }
}
