/*
 * Uses ButterKnife to bind SettingActivity's toggleFinishRecord field and to route clicks on the
 * show-dialog-finish row to settingDialogWhenFinish; unbind undoes both.
 */
package com.obralix.callrecorder.autocallrecorder;

import android.view.View;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.callrecorder.R;

public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  /**
   * Kept so unbind can detach the click listener.
   */
  private View lnlShowDialogFinishView;

  public SettingActivity_ViewBinding(SettingActivity target) {
    // Uses the window's decor view as the root, so it must run after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the view is missing or has another type; the text is used only in that error
    // message.
    target.toggleFinishRecord = Utils.findRequiredViewAsType(source, R.id.toggle_finish_record, "field 'toggleFinishRecord'", ToggleButton.class);
    view = Utils.findRequiredView(source, R.id.lnl_show_dialog_finish, "method 'settingDialogWhenFinish'");
    lnlShowDialogFinishView = view;
    // DebouncingOnClickListener drops rapid repeat clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.settingDialogWhenFinish();
      }
    });
  }

  @Override
  public void unbind() {
    SettingActivity target = this.target;
    // Calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toggleFinishRecord = null;

    lnlShowDialogFinishView.setOnClickListener(null);
    lnlShowDialogFinishView = null;
  }
}
