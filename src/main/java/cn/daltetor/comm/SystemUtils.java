/*
 * Checks whether a given service class is running. It also asks the system to power off by
 * starting a shutdown intent as an activity.
 */
package cn.daltetor.comm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

public class SystemUtils {
    public static final String ACTION_REQUEST_SHUTDOWN = "com.android.internal.intent.action.REQUEST_SHUTDOWN";
    public static final String EXTRA_KEY_CONFIRM = "android.intent.extra.KEY_CONFIRM";

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. A match compares the full class name
        // only.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the system to power off without a confirmation; only a system app holding SHUTDOWN is
     * obeyed.
     */
    public static void shutdownSystem(Context context) {
        Intent intent = new Intent(ACTION_REQUEST_SHUTDOWN);
        intent.putExtra(EXTRA_KEY_CONFIRM, false);
        // NEW_TASK lets a context that is not an Activity, such as a service or receiver, start
        // the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
