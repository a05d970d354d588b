/*
 * Binds the six views of one media grid cell into the fields of MediaManager.MediaItemVH and
 * clears them in unbind(). The constructor looks each view up by resource id in the source view.
 * unbind() releases the holder's references and throws if called twice.
 */
package com.norlezo.mediapicker;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norlezo.R;

public class MediaManager$MediaItemVH_ViewBinding implements Unbinder {
  private MediaManager.MediaItemVH target;

  @UiThread
  public MediaManager$MediaItemVH_ViewBinding(MediaManager.MediaItemVH target, View source) {
    this.target = target;

    target.img = Utils.findRequiredViewAsType(source, R.id.img, "field 'img'", ImageView.class);
    // mask is bound as a plain View with no type cast, because the holder only toggles its
    // visibility.
    target.mask = Utils.findRequiredView(source, R.id.mask, "field 'mask'");
    target.vSelected = Utils.findRequiredViewAsType(source, R.id.v_selected, "field 'vSelected'", ImageView.class);
    target.selectTap = Utils.findRequiredViewAsType(source, R.id.select_tap, "field 'selectTap'", FrameLayout.class);
    target.videoIcon = Utils.findRequiredViewAsType(source, R.id.video_icon, "field 'videoIcon'", ImageView.class);
    target.duration = Utils.findRequiredViewAsType(source, R.id.duration, "field 'duration'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MediaManager.MediaItemVH target = this.target;
    // Clearing target before the fields makes any repeated unbind() fail here instead of silently
    // nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.img = null;
    target.mask = null;
    target.vSelected = null;
    target.selectTap = null;
    target.videoIcon = null;
    target.duration = null;
  }
}
