/*
 * On its first broadcast in a process it starts GreenTVService; the static flag skips later
 * broadcasts until the process restarts.
 */
package cn.daltetor.tvhousekeeper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    static boolean isBooting = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isBooting){
            isBooting = true;
            GreenTVService.actionStart(context);
        }
    }
}
