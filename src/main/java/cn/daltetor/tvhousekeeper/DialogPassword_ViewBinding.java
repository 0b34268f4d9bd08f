/*
 * Finds five views by id under a source view and assigns them to the matching fields of a
 * DialogPassword target. unbind() sets those fields to null and drops the target. The ids, field
 * names and view types are the same as in DialogPasswordWhite_ViewBinding, so both classes need a
 * layout that holds all five ids.
 */
package cn.daltetor.tvhousekeeper;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DialogPassword_ViewBinding implements Unbinder {
  private DialogPassword target;

  @UiThread
  public DialogPassword_ViewBinding(DialogPassword target) {
    // With only the target given, the search starts at its window's decor view, so the content
    // must already be inflated.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DialogPassword_ViewBinding(DialogPassword target, View source) {
    this.target = target;

    target.mPwdText = Utils.findRequiredViewAsType(source, R.id.passwordText, "field 'mPwdText'", EditText.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitle'", TextView.class);
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mMessage'", TextView.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'mImageView'", ImageView.class);
    target.mModifyButton = Utils.findRequiredViewAsType(source, R.id.modifyPassword, "field 'mModifyButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogPassword target = this.target;
    // Bindings can be cleared only once; a repeat call throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPwdText = null;
    target.mTitle = null;
    target.mMessage = null;
    target.mImageView = null;
    target.mModifyButton = null;
  }
}
