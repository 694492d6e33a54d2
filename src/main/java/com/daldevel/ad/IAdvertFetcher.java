/*
 * Declares an asynchronous ad fetch whose result comes back through AdvertCallback, either as a
 * JSON object or as an error message.
 */
package com.daldevel.ad;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public interface IAdvertFetcher {
    void fetch(Context ctx, Map<String, String> data, AdvertCallback callback);

    public static interface AdvertCallback {
        void onSuccess(JSONObject object);

        void onError(String msg);
    }
}
