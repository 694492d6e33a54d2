/*
 * Holds one ad's display, click and report settings, which parse reads from the JSON object at
 * cnf.dgfly. Only adtype and url are required; every other key falls back to a default. Each
 * report list is a fresh non-null LinkedList, so ADView can poll and refill it.
 */
package com.daldevel.ad;

import java.io.Serializable;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertData implements Serializable {
    /**
     * ADView's click handler picks its route by matching hrefType against these constants; 0 means
     * no custom click.
     */
    public static final int HREF_TYPE_BROWSER = 1;
    public static final int HREF_TYPE_DOWNLOAD_MANAGER = 2;
    public static final int HREF_TYPE_DOWNLOAD_MANAGER_GDT = 3;
    public static final int HREF_TYPE_DEEP_LINK = 4;

    public String adType;
    public String url;
    
    /**
     * 宽度
     */
    public double widthRatio;

    /**
     * 高度
     */
    public double heightRatio;

    /**
     * 显示时长
     */
    public long showDuration;

    /**
     * deeplink
     */
    public String deepLink;

    public double yOffSet;

    public boolean requireTouchPoint;
    /**
     * 默认是使用系统浏览器打开，如果为2则是使用应用内下载打开
     */
    public int hrefType;
    public String href;

    public int installAction;

    public LinkedList<String> showReportUrls;

    public LinkedList<String> downReportUrls;

    public LinkedList<String> clickReportUrls;

    public LinkedList<String> installReportUrls;

    public LinkedList<String> activeReportUrls;
    public LinkedList<String> downCompleteReportUrls;

    /**
     * Returns null when cnf or dgfly is absent, or when getString throws because adtype or url is
     * missing. widthRatio is read from "h_ratio" and heightRatio from "ratio".
     */
    public static AdvertData parse(JSONObject data) {
        JSONObject cnf = data.optJSONObject("cnf");
        JSONObject jo = null;
        AdvertData response = null;
        if (cnf != null) {
            jo = cnf.optJSONObject("dgfly");
            if (jo != null) {
                try {
                    response = new AdvertData();
                    response.adType = jo.getString("adtype");
                    response.url = jo.getString("url");
                    response.widthRatio = jo.optDouble("h_ratio", 1.0);
                    response.heightRatio = jo.optDouble("ratio", 0.3);

                    response.showDuration = jo.optLong("s_dur", 10000L);


                    // optString gives an empty string when the key is absent.
                    response.deepLink = jo.optString("dplnk");
                    response.yOffSet = jo.optDouble("yoff", 0.0);
                    response.requireTouchPoint = jo.optBoolean("rtp", false);

                    response.hrefType = jo.optInt("hrefType", 1);
                    // A missing href stays null, which makes ADView treat a touch as a plain page
                    // click.
                    response.href = jo.optString("href", null);

                    response.showReportUrls = convert2list(jo.optJSONArray("s_rpt"));
                    response.downReportUrls = convert2list(jo.optJSONArray("d_rpt"));
                    response.clickReportUrls = convert2list(jo.optJSONArray("c_rpt"));
                    response.installReportUrls = convert2list(jo.optJSONArray("i_rpt"));
                    response.activeReportUrls = convert2list(jo.optJSONArray("a_rpt"));
                    response.downCompleteReportUrls = convert2list(jo.optJSONArray("dc_rpt"));
                    response.installAction = jo.optInt("ia", 2);
                } catch (Exception e) {
                    response = null;
                }
            }
        }
        return response;
    }

    /**
     * An absent array gives an empty list rather than null, and entries are taken through
     * optString in array order.
     */
    private static LinkedList<String> convert2list(JSONArray array) {
        LinkedList<String> urls;
        if (array != null) {
            urls = new LinkedList<String>();
            for (int i = 0; i < array.length(); i++) {
                String rpUrl = array.optString(i);
                if (rpUrl != null) {
                    urls.add(rpUrl);
                }
            }
        } else {
            urls = new LinkedList<String>();
        }
        return urls;
    }

}
