/*
 * Stand-in for AMap's Android SDK (not the real package; it fronts a GPS device, a map renderer
 * and AMap's servers): called members only, on Android's own LocationManager and Geocoder.
 */
package com.amap.api.location;

/** How the client locates. */
public class AMapLocationClientOption {
  /** The positioning mode. */
  public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

  private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
  private boolean onceLocation;
  private boolean onceLocationLatest;

  public AMapLocationMode getLocationMode() {
    return locationMode;
  }

  public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
    this.locationMode = locationMode;
    return this;
  }

  public boolean isOnceLocation() {
    return onceLocation;
  }

  public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
    this.onceLocation = onceLocation;
    return this;
  }

  public boolean isOnceLocationLatest() {
    return onceLocationLatest;
  }

  public AMapLocationClientOption setOnceLocationLatest(boolean onceLocationLatest) {
    this.onceLocationLatest = onceLocationLatest;
    return this;
  }
}
