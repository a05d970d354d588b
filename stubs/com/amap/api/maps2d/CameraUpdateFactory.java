/*
 * Stand-in for AMap's Android SDK (not the real package; it fronts a GPS device, a map renderer
 * and AMap's servers): called members only; the map draws nothing.
 */
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

/** Makes camera updates. */
public class CameraUpdateFactory {
  public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
    return new CameraUpdate(target, zoom);
  }
}
