/*
 * Stand-in for AMap's Android SDK (not the real package; it fronts a GPS device, a map renderer
 * and AMap's servers): called members only; the map draws nothing.
 */
package com.amap.api.maps2d;

import android.location.Location;

/** Feeds the map the user's location. */
public interface LocationSource {
  /** The map's side, told of each location. */
  interface OnLocationChangedListener {
    void onLocationChanged(Location location);
  }

  void activate(OnLocationChangedListener listener);

  void deactivate();
}
