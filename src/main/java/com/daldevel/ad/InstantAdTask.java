/*
 * Requests splash ad data on a background thread and hands the parsed AdvertData to a TaskCallBack
 * on the main thread. The endpoint comes from Api.dragonfly for the given area, and when it is
 * null no request is made. Device info is sent as a POST form along with the package name, cp, ad
 * type, ad position and a fixed pan value. The JSON reply is turned into AdvertData by
 * AdvertData.parse. Any exception leaves the result null, which is reported as onResponseError.
 */
package com.daldevel.ad;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 开屏广告网络数据请求
 */
public class InstantAdTask extends AsyncTask<Void, Integer, AdvertData> {
    private final Context mContext;
    private final int mArea;
    private final int mAdType;
    private static final String ADVERTIZING_PACKAGE_NAME = "adpn";
    private final TaskCallBack mTaskCallBack;
    private final String mAdPosition;

    public interface TaskCallBack {
        void onResponse(AdvertData config);

        void onResponseError();
    }

    public InstantAdTask(Context context, int area, int adType, String pos, TaskCallBack callBack) {
        this.mContext = context;
        this.mArea = area;
        this.mAdType = adType;
        this.mAdPosition = pos;
        this.mTaskCallBack = callBack;
    }


    @Override
    protected AdvertData doInBackground(Void... params) {
        AdvertData data = null;
        String entry = Api.dragonfly(mContext, mArea);
        if (null != entry) {
            int timeout = getSocketTimeout();
            try {

                // The map from Device.getDeviceInfo is extended in place. Because entries are
                // always added, the data map is never empty, so Http sends a POST rather than a
                // GET.
                Map<String, String> requestData = Device.getDeviceInfo(mContext);
                requestData.put(ADVERTIZING_PACKAGE_NAME, mContext.getPackageName());
                requestData.put("cp", Device.getCp(mContext));
                requestData.put("ad_type", "" + mAdType);
                requestData.put("ad_pos", mAdPosition);
                requestData.put("pan", "YOUR_PARTNER_ID");
                Map<String, String> headers = new TreeMap<String, String>();
                headers.put("User-Agent", Http.getDefaultUserAgent(mContext));
                JSONObject json = Http.fetchJson(entry, requestData, headers, null, timeout);
                data = AdvertData.parse(json);
            } catch (Exception ignored) {

            }
        }
        return data;
    }

    /**
     * A fixed 5000 ms, used for both the connect and read timeouts of the request.
     */
    private int getSocketTimeout() {
        return 5_000;
    }

    /**
     * Runs on the main thread. A null result from any failure path becomes onResponseError, and
     * nothing is called when no callback was given.
     */
    @Override
    protected void onPostExecute(AdvertData config) {
        super.onPostExecute(config);
        if (mTaskCallBack != null) {
            if (config != null) {
                mTaskCallBack.onResponse(config);
            } else {
                mTaskCallBack.onResponseError();
            }
        }
    }
}
