/*
 * Stand-in for AMap's Android SDK (not the real package; it fronts a GPS device, a map renderer
 * and AMap's servers): called members only; the map draws nothing.
 */
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

/** Where the camera goes. */
public class CameraUpdate {
  final LatLng target;
  final float zoom;

  CameraUpdate(LatLng target, float zoom) {
    this.target = target;
    this.zoom = zoom;
  }
}
