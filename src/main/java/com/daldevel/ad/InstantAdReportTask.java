/*
 * Sends GET requests to report URLs on a background thread and ignores the results. URLs are
 * requested one after another and blank ones are skipped. Failures are swallowed, so one bad URL
 * does not stop the rest.
 */
package com.daldevel.ad;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 上报请求
 */
public class InstantAdReportTask extends AsyncTask<String, Integer, Void> {

    private final Context mContext;

    public InstantAdReportTask(Context c) {
        this.mContext = c;
    }


    @Override
    protected Void doInBackground(String... params) {
        if (null != params && params.length != 0) {
            for (String url : params) {
                try {
                    //请求上报
                    requestUrl(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private void requestUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                Map<String, String> headers = new TreeMap<String, String>();
                // Sets the WebView agent explicitly, so fetchUrl's http.agent fallback is not
                // used.
                headers.put("User-Agent", Http.getDefaultUserAgent(mContext));
                Http.fetchHtml(url, null, headers, null);
            } catch (IOException e) {

            }
        }
    }

}
