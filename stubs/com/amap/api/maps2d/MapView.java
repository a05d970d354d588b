/*
 * Stand-in for AMap's Android SDK (not the real package; it fronts a GPS device, a map renderer
 * and AMap's servers): called members only; the map draws nothing.
 */
package com.amap.api.maps2d;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The view of a map; it draws nothing here. */
public class MapView extends FrameLayout {
  private final AMap map = new AMap();

  public MapView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AMap getMap() {
    return map;
  }

  public void onCreate(Bundle savedInstanceState) {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onSaveInstanceState(Bundle outState) {
  }

  public void onDestroy() {
    map.setMyLocationEnabled(false);
  }
}
