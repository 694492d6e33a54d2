/*
 * Loads a JSON advert response from the URL given at construction on a background thread and
 * reports it through a callback, and separately pulls a click id and destination link out of such
 * a response. FetchTask returns either the response object or an error string, and onPostExecute
 * picks the callback method from that result's type.
 */
package com.daldevel.ad;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class GDTDataFetcher implements IAdvertFetcher {
    private final String mUrl;

    public GDTDataFetcher(String url) {
        mUrl = url;
    }

    @Override
    public void fetch(Context context, Map<String, String> referInfo, AdvertCallback callback) {
        // An AsyncTask can run only once, so each call builds a new task; the context and
        // referInfo arguments are not used.
        new FetchTask(callback).execute();
    }

    public class FetchTask extends AsyncTask<Void, Void, Object> {

        private final AdvertCallback mCallback;

        public FetchTask(AdvertCallback callback) {
            this.mCallback = callback;
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object result = null;
            try {
                JSONObject data = Http.fetchJson(mUrl, null, null, null);
                // A missing "ret" reads as -11, so only an explicit 0 is success; for example
                // {"ret":3} yields the error string.
                if (data.optInt("ret", -11) == 0) {
                    result = data;
                } else {
                    result = "gdt ret code error";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = e.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                result = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (mCallback == null || null == result) {
                return;
            }
            // The result's type chooses the callback: a JSONObject goes to onSuccess, any String
            // to onError.
            if (result instanceof JSONObject) {
                mCallback.onSuccess((JSONObject) result);
            } else if (result instanceof String) {
                mCallback.onError((String) result);
            }
        }
    }


    public static class GDTData {
        public String clickId;
        public String dstLink;

        public static GDTData parse(JSONObject data) {
            GDTData gdtData = null;
            try {
                // optJSONObject gives null when "data" is absent, so the next call throws and is
                // caught below.
                JSONObject reqData = data.optJSONObject("data");
                String clickId = reqData.getString("clickid");
                String dstLink = reqData.getString("dstlink");
                // Built only after both strings are read, so a partly filled object is never
                // returned.
                gdtData = new GDTData();
                gdtData.clickId = clickId;
                gdtData.dstLink = dstLink;
            } catch (Exception e) {
                // missing or malformed data yields null
                gdtData = null;
            }
            return gdtData;
        }
    }

}
