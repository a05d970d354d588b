/*
 * Stand-in for AMap's Android SDK (not the real package; it fronts a GPS device, a map renderer
 * and AMap's servers): called members only; the map draws nothing.
 */
package com.amap.api.maps2d.model;

import android.graphics.Bitmap;

/** Makes map icons. */
public class BitmapDescriptorFactory {
  public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
    return new BitmapDescriptor(bitmap);
  }
}
