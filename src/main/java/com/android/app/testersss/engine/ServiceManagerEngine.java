/*
 * Reads on/off toggles from the default shared preferences and, for each enabled toggle, passes
 * the matching service class to ActivityManagerUtils.checkService. Each check is separate, so one
 * disabled toggle does not affect the others.
 */
package com.android.app.testersss.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.android.app.testersss.service.AppLockService;
import com.android.app.testersss.service.BlacklistInterceptService;
import com.android.app.testersss.service.IncomingLocationService;
import com.android.app.testersss.service.PhoneSafeService;
import com.android.app.testersss.utils.ActivityManagerUtils;

public class ServiceManagerEngine {

    /**
     * 自动根据配置设置是否开启相关服务
     */
    public static void checkAndAutoStart(Context context) {
        // A missing key yields the default passed to its getBoolean call, so on a fresh install
        // only incoming location, plus blacklist interception below KitKat, gets checked.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        //电话卫士
        if (sp.getBoolean("cb_pref_phone_safe", false)) {
            ActivityManagerUtils.checkService(context, PhoneSafeService.class);
        }
        //仅在4.4以前检查拦截服务
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            //电话、短信 拦截
            if (sp.getBoolean("cb_pref_blacklist_intercept", true)) {
                // From KitKat on this check is skipped, whatever the stored toggle says.
                ActivityManagerUtils.checkService(context, BlacklistInterceptService.class);
            }
        }
        //是否开启来电显示服务
        if (sp.getBoolean("cb_pref_show_incoming_location", true)) {
            ActivityManagerUtils.checkService(context, IncomingLocationService.class);
        }
        //是否开启应用锁
        if (sp.getBoolean("cb_pref_app_lock", false)) {
            ActivityManagerUtils.checkService(context, AppLockService.class);
        }
    }
}
