/*
 * Starts a service only when the activity manager does not list it as running, matching by class
 * name.
 */
package com.android.app.testersss.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

public class ActivityManagerUtils {
    private ActivityManagerUtils() {
    }

    /**
     * Starts the service unless it is already running.
     */
    public static void checkService(Context context, Class<?> service) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lifts the cap on the returned list, so no running entry is left out of
        // the scan.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName())) {
                return;
            }
        }
        context.startService(new Intent(context, service));
    }
}
