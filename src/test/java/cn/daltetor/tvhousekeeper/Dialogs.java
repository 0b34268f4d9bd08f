/*
 * Test helper that presses a dialog's buttons by view id, typing digits one key at a time.
 */
package cn.daltetor.tvhousekeeper;

import android.app.Activity;

/** Taps on a dialog's on-screen buttons. */
final class Dialogs {
    static final int[] DIGITS = {R.id.d0, R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6, R.id.d7, R.id.d8, R.id.d9};

    static void click(Activity dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    static void type(Activity dialog, String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' maps '0'..'9' to 0..9; any other character indexes outside DIGITS and
            // throws.
            click(dialog, DIGITS[c - '0']);
        }
    }
}
