/*
 * Looks up the five views that DialogPasswordWhite marks with @BindView and stores them in its
 * fields; ButterKnife.bind in that activity's onCreate reaches this class. unbind() sets the
 * fields back to null and can run only once per binding.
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

public class DialogPasswordWhite_ViewBinding implements Unbinder {
  private DialogPasswordWhite target;

  @UiThread
  public DialogPasswordWhite_ViewBinding(DialogPasswordWhite target) {
    // Searches the window's decor view, so the content view must already be set; onCreate calls
    // setContentView before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DialogPasswordWhite_ViewBinding(DialogPasswordWhite target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception naming the field if an id is missing from the
    // layout or has another view type.
    target.mPwdText = Utils.findRequiredViewAsType(source, R.id.passwordText, "field 'mPwdText'", EditText.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitle'", TextView.class);
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mMessage'", TextView.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'mImageView'", ImageView.class);
    target.mModifyButton = Utils.findRequiredViewAsType(source, R.id.modifyPassword, "field 'mModifyButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogPasswordWhite target = this.target;
    // A second unbind throws, because the target reference is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPwdText = null;
    target.mTitle = null;
    target.mMessage = null;
    target.mImageView = null;
    target.mModifyButton = null;
  }
}
