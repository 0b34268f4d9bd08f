/*
 * ButterKnife-style binder for DialogEyeProtect. The constructor looks up each annotated view in
 * the source and writes it into the activity's fields, and unbind clears them again.
 */
package cn.daltetor.tvhousekeeper;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DialogEyeProtect_ViewBinding implements Unbinder {
  private DialogEyeProtect target;

  @UiThread
  public DialogEyeProtect_ViewBinding(DialogEyeProtect target) {
    // Without an explicit source, the window's decor view is searched, which covers the whole
    // activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DialogEyeProtect_ViewBinding(DialogEyeProtect target, View source) {
    this.target = target;

    // A missing id or wrong view type makes the lookup throw, naming the field in the message.
    target.mProtect = Utils.findRequiredViewAsType(source, R.id.protect, "field 'mProtect'", CheckBox.class);
    target.mAplha = Utils.findRequiredViewAsType(source, R.id.alpha, "field 'mAplha'", SeekBar.class);
    target.mPlus = Utils.findRequiredViewAsType(source, R.id.plus, "field 'mPlus'", ImageButton.class);
    target.mSub = Utils.findRequiredViewAsType(source, R.id.sub, "field 'mSub'", ImageButton.class);
    target.mManalPanel = Utils.findRequiredView(source, R.id.manal_protectd, "field 'mManalPanel'");
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogEyeProtect target = this.target;
    // The target reference doubles as the bound flag, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProtect = null;
    target.mAplha = null;
    target.mPlus = null;
    target.mSub = null;
    target.mManalPanel = null;
  }
}
