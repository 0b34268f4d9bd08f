/*
 * Fills a fragment with a single text view holding the help string.
 */
package cn.daltetor.tvhousekeeper;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A page of help text, layered by MainActivity over the settings.
 */
public class HelpFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        view.setText(R.string.help_text);
        // The size is in sp and the padding in pixels: 32 left and right, 16 top and bottom.
        view.setTextSize(18);
        view.setPadding(32, 16, 32, 16);
        return view;
    }
}
