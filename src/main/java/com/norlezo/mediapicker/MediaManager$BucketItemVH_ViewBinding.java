/*
 * Wires the six views of one bucket row into the fields of MediaManager.BucketItemVH and later
 * clears them again. The constructor finds each view by resource id inside the source view and
 * stores it on the holder. unbind() nulls those same fields and may run only once.
 */
package com.norlezo.mediapicker;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatRadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norlezo.R;

public class MediaManager$BucketItemVH_ViewBinding implements Unbinder {
  private MediaManager.BucketItemVH target;

  @UiThread
  public MediaManager$BucketItemVH_ViewBinding(MediaManager.BucketItemVH target, View source) {
    this.target = target;

    // The quoted field name only labels the error ButterKnife raises when the id is absent from
    // the row layout or the view has another type.
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.frame = Utils.findRequiredViewAsType(source, R.id.frame, "field 'frame'", LinearLayout.class);
    target.cover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'cover'", ImageView.class);
    target.count = Utils.findRequiredViewAsType(source, R.id.count, "field 'count'", TextView.class);
    target.radio = Utils.findRequiredViewAsType(source, R.id.radio, "field 'radio'", AppCompatRadioButton.class);
    target.videoIcon = Utils.findRequiredViewAsType(source, R.id.video_icon, "field 'videoIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MediaManager.BucketItemVH target = this.target;
    // A second unbind() throws here, because the first call set target to null on the next line.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.frame = null;
    target.cover = null;
    target.count = null;
    target.radio = null;
    target.videoIcon = null;
  }
}
