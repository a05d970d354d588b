/*
 * Stand-in for AMap's Android SDK (not the real package; it fronts a GPS device, a map renderer
 * and AMap's servers): called members only; the map draws nothing.
 */
package com.amap.api.maps2d;

/** The map's controls. */
public class UiSettings {
  private boolean zoomControlsEnabled = true;
  private boolean scaleControlsEnabled;

  public void setZoomControlsEnabled(boolean enabled) {
    zoomControlsEnabled = enabled;
  }

  public void setScaleControlsEnabled(boolean enabled) {
    scaleControlsEnabled = enabled;
  }
}
