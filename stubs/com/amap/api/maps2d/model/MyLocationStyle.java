/*
 * Stand-in for AMap's Android SDK (not the real package; it fronts a GPS device, a map renderer
 * and AMap's servers): called members only; the map draws nothing.
 */
package com.amap.api.maps2d.model;

/** How the user's location is drawn. */
public class MyLocationStyle {
  private int myLocationType;
  private long interval;

  public MyLocationStyle myLocationType(int type) {
    myLocationType = type;
    return this;
  }

  public MyLocationStyle interval(long interval) {
    this.interval = interval;
    return this;
  }
}
