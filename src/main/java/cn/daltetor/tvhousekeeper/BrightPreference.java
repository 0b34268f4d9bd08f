/*
 * A DialogPreference that only forwards its XML constructor and adds no behaviour of its own.
 */
package cn.daltetor.tvhousekeeper;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class BrightPreference extends DialogPreference {

    public BrightPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
