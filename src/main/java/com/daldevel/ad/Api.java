package com.daldevel.ad;

import android.content.Context;
import android.text.TextUtils;

/**
 * 广告服务器地址，来自应用的 ad_server 配置
 */
public class Api {
    private Api() {
    }

    /**
     * The splash-ad entry for the area, or null when the app sets no ad server.
     */
    public static String dragonfly(Context context, int area) {
        String server = context.getString(R.string.ad_server);
        if (TextUtils.isEmpty(server)) {
            return null;
        }
        // The server is used as a plain prefix and must end with '/'. For example, area 0 gives
        // "<server>dragonfly?area=0".
        return server + "dragonfly?area=" + area;
    }
}
