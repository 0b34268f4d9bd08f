/*
 * Butter Knife binding for MainActivity. The constructor finds the title text and back button in
 * the activity's view tree, stores them in its fields and wires the button's click to
 * onClickReturn. unbind reverses each step and may run only once.
 */
package cn.daltetor.tvhousekeeper;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds MainActivity's title bar into its fields and sends back_button clicks to onClickReturn.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View viewBackButton;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // The decor view is the root of the activity's whole window, so the lookups cover its content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.back_button, "field 'mReturnButton' and method 'onClickReturn'");
    target.mReturnButton = Utils.castView(view, R.id.back_button, "field 'mReturnButton'", Button.class);
    // Kept so that unbind can detach the listener, which holds the target.
    viewBackButton = view;
    // The debouncing listener ignores further clicks until its re-enable step has been posted, so
    // a quick double tap calls onClickReturn once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickReturn();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind fails here instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleText = null;
    target.mReturnButton = null;

    viewBackButton.setOnClickListener(null);
    viewBackButton = null;
  }
}
