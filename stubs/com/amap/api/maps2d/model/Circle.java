/*
 * Stand-in for AMap's Android SDK (not the real package; it fronts a GPS device, a map renderer
 * and AMap's servers): called members only; the map draws nothing.
 */
package com.amap.api.maps2d.model;

/** A circle on the map. */
public class Circle {
  private final CircleOptions options;

  public Circle(CircleOptions options) {
    this.options = options;
  }
}
