/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview, not on Maven Central): a plain
 * ImageView without pinch zoom.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.widget.ImageView;

/** Shows an image; the real view also zooms it. */
public class PhotoView extends ImageView {
  public PhotoView(Context context) {
    super(context);
  }
}
