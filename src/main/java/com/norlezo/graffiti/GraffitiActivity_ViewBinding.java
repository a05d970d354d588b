/*
 * ButterKnife-style binding that looks up four views by id and assigns them to the activity's
 * fields. unbind clears those fields and may run only once.
 */
package com.norlezo.graffiti;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norlezo.R;

public class GraffitiActivity_ViewBinding implements Unbinder {
  private GraffitiActivity target;

  public GraffitiActivity_ViewBinding(GraffitiActivity target) {
    // Uses the window's decor view as the source, so the ids are searched across the whole window.
    this(target, target.getWindow().getDecorView());
  }

  public GraffitiActivity_ViewBinding(GraffitiActivity target, View source) {
    this.target = target;

    // Each lookup uses the field name in its error message when a view with that id is missing or
    // of the wrong type.
    target.board = Utils.findRequiredViewAsType(source, R.id.board, "field 'board'", GraffitiImageView.class);
    target.btnUndo = Utils.findRequiredViewAsType(source, R.id.btn_undo, "field 'btnUndo'", ImageView.class);
    target.btnSave = Utils.findRequiredViewAsType(source, R.id.btn_save, "field 'btnSave'", ImageView.class);
    target.bar = Utils.findRequiredViewAsType(source, R.id.bar, "field 'bar'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    GraffitiActivity target = this.target;
    // target is nulled on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.board = null;
    target.btnUndo = null;
    target.btnSave = null;
    target.bar = null;
  }
}
