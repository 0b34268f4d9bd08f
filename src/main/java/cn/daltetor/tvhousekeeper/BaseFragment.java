/*
 * Fragment base that binds a back button and a title text with ButterKnife. Subclasses call
 * initView with their inflated root before using the bound fields. onDestroyView releases the
 * binding before the view hierarchy goes away.
 */
package cn.daltetor.tvhousekeeper;

import android.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

public class BaseFragment extends Fragment {
    protected Unbinder mUnbinder;
    @BindView(R.id.back_button)
    protected Button mReturnButton;
    @BindView(R.id.title_text)
    protected TextView mTitleText;

    @OnClick(R.id.back_button)
    public void onBack(){
        Toast.makeText(getActivity(), "is a click",Toast.LENGTH_SHORT).show();
    }

    public void initView(View view) {
        mUnbinder = ButterKnife.bind(this, view);
    }

    @Override
    public void onDestroyView() {
        // The null check lets this run even when initView was never called.
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
        super.onDestroyView();
    }
}
