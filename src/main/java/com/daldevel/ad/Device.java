/*
 * Gathers device fields for the ad request into a map and reads the ad_cp string resource;
 * InstantAdTaskTest finds fields such as model in the posted form.
 */
package com.daldevel.ad;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * 设备信息，随广告请求上报
 */
public class Device {
    private Device() {
    }

    /**
     * A new map on each call, so the caller may add its own fields.
     */
    public static Map<String, String> getDeviceInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // TreeMap keeps the keys sorted by name, so the fields come out in a fixed order on every
        // call.
        Map<String, String> info = new TreeMap<String, String>();
        info.put("model", Build.MODEL);
        info.put("brand", Build.BRAND);
        info.put("os_version", Build.VERSION.RELEASE);
        // Concatenating with the empty string turns the pixel counts into decimal text, since the
        // map holds only strings.
        info.put("screen_width", "" + dm.widthPixels);
        info.put("screen_height", "" + dm.heightPixels);
        info.put("language", Locale.getDefault().getLanguage());
        info.put("android_id", Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        return info;
    }

    /**
     * 渠道号
     */
    public static String getCp(Context context) {
        return context.getString(R.string.ad_cp);
    }
}
