/*
 * Stand-in for AMap's Android SDK (not the real package; it fronts a GPS device, a map renderer
 * and AMap's servers): called members only; the map draws nothing.
 */
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;

/** The map: keeps its overlays and camera; with my-location on, it activates its location source. */
public class AMap {
  /** Told when a camera animation ends. */
  public interface CancelableCallback {
    void onFinish();

    void onCancel();
  }

  private final UiSettings uiSettings = new UiSettings();
  private MyLocationStyle myLocationStyle;
  private LocationSource locationSource;
  private CameraUpdate camera;

  AMap() {
  }

  public void setMyLocationStyle(MyLocationStyle style) {
    myLocationStyle = style;
  }

  public void setLocationSource(LocationSource source) {
    locationSource = source;
  }

  public void setMyLocationEnabled(boolean enabled) {
    if (locationSource == null) {
      return;
    }
    if (enabled) {
      locationSource.activate(location -> { });
    } else {
      locationSource.deactivate();
    }
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
    camera = update;
    if (callback != null) {
      callback.onFinish();
    }
  }

  public Marker addMarker(MarkerOptions options) {
    return new Marker(options);
  }

  public Circle addCircle(CircleOptions options) {
    return new Circle(options);
  }
}
