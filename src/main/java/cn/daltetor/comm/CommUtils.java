/*
 * Reads and writes typed settings in the app's default SharedPreferences. It also offers two small
 * helpers: a short toast from a string resource, and a hex dump of a byte buffer to the debug log.
 * Each getter and setter fetches the store anew through prefs, so any context of the app reaches
 * the same values.
 */
package cn.daltetor.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Settings live in the default SharedPreferences, the same store the settings screen writes.
 */
public class CommUtils {
    static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanConfig(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBooleanConfig(Context context, String key, boolean value) {
        // apply queues the disk write in the background, but a read made right after it through
        // prefs already sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntConfig(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setIntConfig(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getStringConfig(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setStringConfig(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the first len bytes as hex, e.g. "BF 01 01 10 D1".
     */
    public static void showPacket(String tag, byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Formatter prints a negative byte as unsigned, so 0xBF shows as "BF" and not as a
            // sign-extended value. len must not exceed data.length.
            sb.append(String.format("%02X ", data[i]));
        }
        Log.d(tag, sb.toString().trim());
    }
}
