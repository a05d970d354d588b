/*
 * Stand-in for AMap's Android SDK (not the real package; it fronts a GPS device, a map renderer
 * and AMap's servers): called members only; the map draws nothing.
 */
package com.amap.api.maps2d.model;

/** What a circle shows and where. */
public class CircleOptions {
  float strokeWidth;
  int fillColor;
  int strokeColor;
  LatLng center;
  double radius;

  public CircleOptions strokeWidth(float width) {
    strokeWidth = width;
    return this;
  }

  public CircleOptions fillColor(int color) {
    fillColor = color;
    return this;
  }

  public CircleOptions strokeColor(int color) {
    strokeColor = color;
    return this;
  }

  public CircleOptions center(LatLng center) {
    this.center = center;
    return this;
  }

  public CircleOptions radius(double radius) {
    this.radius = radius;
    return this;
  }
}
