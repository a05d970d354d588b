/*
 * Fills each of PickerActivity's annotated view fields by finding its id under a root view and
 * checking its type, using ButterKnife's Utils. The one-argument constructor uses the window's
 * decor view as that root. unbind sets the same fields back to null and may be called only once.
 */
package com.norlezo.mediapicker;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norlezo.R;

public class PickerActivity_ViewBinding implements Unbinder {
  private PickerActivity target;

  @UiThread
  public PickerActivity_ViewBinding(PickerActivity target) {
    // The decor view holds the inflated layout only after setContentView, which onCreate calls
    // before ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PickerActivity_ViewBinding(PickerActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.bottombar = Utils.findRequiredViewAsType(source, R.id.bottombar, "field 'bottombar'", Toolbar.class);
    target.folderPanel = Utils.findRequiredViewAsType(source, R.id.folder_panel, "field 'folderPanel'", FrameLayout.class);
    target.txtFolder = Utils.findRequiredViewAsType(source, R.id.txt_folder, "field 'txtFolder'", TextView.class);
    target.mask = Utils.findRequiredView(source, R.id.mask, "field 'mask'");
    target.photoList = Utils.findRequiredViewAsType(source, R.id.photo_list, "field 'photoList'", RecyclerView.class);
    target.folderList = Utils.findRequiredViewAsType(source, R.id.folder_list, "field 'folderList'", RecyclerView.class);
    target.btnDone = Utils.findRequiredViewAsType(source, R.id.btn_done, "field 'btnDone'", Button.class);
    target.txtPreview = Utils.findRequiredViewAsType(source, R.id.txt_preview, "field 'txtPreview'", TextView.class);
    target.month = Utils.findRequiredViewAsType(source, R.id.month, "field 'month'", TextView.class);
  }

  @Override
  public void unbind() {
    PickerActivity target = this.target;
    // A second unbind throws. Clearing target first means this binding no longer holds the
    // activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.bottombar = null;
    target.folderPanel = null;
    target.txtFolder = null;
    target.mask = null;
    target.photoList = null;
    target.folderList = null;
    target.btnDone = null;
    target.txtPreview = null;
    target.month = null;
  }
}
