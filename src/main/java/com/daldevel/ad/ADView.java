/*
 * Shows one ad in a full-size WebView and reports its events by draining the AdvertData URL queues
 * into InstantAdReportTask. show loads the page and stores the mAdConfig that clicks, WebView
 * callbacks and receivers read afterwards. A touch is routed by hrefType to a browser, a
 * DownloadManager download, a GDT fetch whose onSuccess tags every queue with a click id before
 * downloading, or a deep link. Without a custom href, a touch only sets a flag, so the page's next
 * navigation opens externally. Receivers registered while attached follow the download to an
 * install prompt and match the installed package.
 */
package com.daldevel.ad;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ADView extends FrameLayout implements IAdvertFetcher.AdvertCallback
{
    // 点击展示区域，跳转到外部浏览器
    private static final String TAG = "TAG";
    private WebView mWebView;
    private WebViewClient mWebViewClient;
    /**
     * Filter for package-added broadcasts; init fills it and onAttachedToWindow registers it.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    private Context mContext;
    private DownloadManager mDownloadManager;
    /**
     * Id returned by the latest enqueue; only the completion broadcast carrying this id is
     * handled, so a newer download replaces the tracked one.
     */
    private long mDownloadId;
    private final BroadcastReceiver mPackageAddedReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
            {
                // The data string has the form "package:<name>", so dropping 8 characters turns
                // "package:com.example.app" into "com.example.app".
                String packageName = intent.getDataString().substring(8);
                // The install report is sent only for the package read from the APK this view
                // downloaded.
                if(!TextUtils.isEmpty(mDownloadedPackageName)){
                    if(mDownloadedPackageName.equals(packageName)){
                        instantReport(mContext,mAdConfig.installReportUrls);
                    }
                }
            }
        }
    };
    /**
     * Set from the downloaded archive's package info; stays null if the archive cannot be parsed,
     * and then no install report is sent.
     */
    private String mDownloadedPackageName;
    private final BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast without the extra yields 0.
            long downloadCompletedId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (mDownloadId == downloadCompletedId)
            {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(mDownloadId);
                // The query by id gives the status and local path of this one download.
                Cursor cursor = mDownloadManager.query(query);
                if (cursor.moveToFirst())
                {
                    int columnIndex = cursor
                            .getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == cursor
                            .getInt(columnIndex))
                    {
                        String localFileName = cursor
                                .getString(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        // Download completion is reported before the install prompt is shown.
                        instantReport(mContext, mAdConfig.downCompleteReportUrls);
                        // The archive is parsed so that the package-added receiver can match the
                        // name once the install finishes.
                        PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(localFileName, PackageManager.GET_ACTIVITIES);
                        if(info != null) {
                            mDownloadedPackageName = info.packageName;
                        }
                        // An ACTION_VIEW intent with the APK MIME type opens the system installer;
                        // NEW_TASK lets it start from a non-activity context.
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        File file = new File(localFileName);
                        installIntent.setDataAndType(
                                Uri.fromFile(file),
                                "application/vnd.android.package-archive");
                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(installIntent);
                    }
                }
                // The cursor is closed whether or not a successful row was found.
                cursor.close();
            }

        }
    };
    private AdvertData mAdConfig;
    /**
     * Set by a touch that has no custom href and cleared by openUrl, so only page navigation that
     * follows a user touch leaves the WebView.
     */
    private final AtomicBoolean mIsUserClicked = new AtomicBoolean(false);
    /**
     * When true, the view hides itself as soon as a clicked link is handed to the browser.
     */
    private boolean isDismissAfterClick;
    private WebViewCallback mWebViewCallback;
    /**
     * Each URL is polled out of the queue, so the queue is empty afterwards and a second call with
     * it sends nothing; a null queue gives an empty array, and the task is still executed.
     */
    public static void instantReport(Context context, Queue<String> data)
    {
        List<String> list = new ArrayList<>();
        while (data != null && !data.isEmpty())
        {
            String url = data.poll();
            list.add(url);
        }
        new InstantAdReportTask(context).execute(list.toArray(new String[list.size()]));
    }


    public interface WebViewCallback{
        void onResourceLoaded();
        void onPostOpenBrowser(AdvertData data);
    }

    public ADView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ADView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme("package");

        mDownloadManager = (DownloadManager) mContext
                .getSystemService(Context.DOWNLOAD_SERVICE);
        mWebView = new WebView(mContext);
        ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(vlp);
        mWebView.setOnTouchListener(new MyTouchListener() {
            @Override
            protected void onClick(View v) {
                // The wrapped href is written back into mAdConfig before dispatch, so every branch
                // below uses the URL that carries the touch points.
                if (hrefRequireTouchPoint(mAdConfig)) {
                    // 拿到用户的点击点击事件
                    mAdConfig.href = wrapClickPoint(mAdConfig.href, getActionDownPoint(), getActionUpPoint());
                }
                // hrefType holds one constant at a time, so at most one of the branches below
                // runs.
                if (isCustomHrefClick(mAdConfig)) {
                    // 调用本地点击事件
                    if (isDownloadManagerHref(mAdConfig)) {
                        if (mWebViewCallback != null) {
                            mWebViewCallback.onPostOpenBrowser(mAdConfig);
                        }
                        downloadAndReport();
                    }
                    if (isBrowserHref(mAdConfig)) {
                        instantReport(mContext, mAdConfig.clickReportUrls);
                        openBrowser(mContext, mAdConfig.href);
                        if (mWebViewCallback != null) {
                            mWebViewCallback.onPostOpenBrowser(mAdConfig);
                        }
                    }
                    // The download does not start here; it waits for the fetch result in
                    // onSuccess.
                    if (isGDTDownloadManagerHref(mAdConfig)) {
                        // 获取链接，然后上报，最后下载
                        if (mWebViewCallback != null) {
                            mWebViewCallback.onPostOpenBrowser(mAdConfig);
                        }
                        fetchGDTClickAndDownload();
                    }
                    if (isDeepLinkHref(mAdConfig)) {
                        instantReport(mContext, mAdConfig.clickReportUrls);
                        if (mWebViewCallback != null) {
                            mWebViewCallback.onPostOpenBrowser(mAdConfig);
                        }
                        // When no activity resolves the deep link, href is opened in a browser
                        // instead.
                        boolean isStarted = startDeepLinkIntent(mAdConfig);
                        if (!isStarted) {
                            openBrowser(mContext, mAdConfig.href);
                        }
                    }
                }else{
                    Log.e(TAG, "onClick" +Thread.currentThread().getName());
                    // No custom href: the touch is only remembered, and shouldOverrideUrlLoading
                    // acts on it.
                    mIsUserClicked.set(true);
                }
            }
        });
        mWebViewClient = new WebViewClient() {
            // 稍后用外部浏览器打开链接，并上报点击
            private void openUrl(WebView view, final String url) {
                mIsUserClicked.set(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "run url: " + url);
                        openBrowser(mContext, url);
                        if (mAdConfig != null) {
                            instantReport(mContext, mAdConfig.clickReportUrls);
                        }
                    }
                }, 150);
                if (isDismissAfterClick) {
                    setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.e(TAG, "shouldOverrideUrlLoading url: " + url);
                // URLs without an http or https scheme are launched as intents whenever an
                // activity resolves them, whether or not the user touched the view.
                if (isDeepLink(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                    if (deviceCanHandleIntent(mContext.getApplicationContext(), intent)) {
                        mContext.startActivity(intent);
                        return true;
                    }
                }
                boolean ret = true;
                Log.e(TAG, "shouldOverrideUrlLoading" +Thread.currentThread().getName());
                // After a touch the URL goes to openUrl and true keeps the WebView from loading
                // it; otherwise the default client decides.
                if (mIsUserClicked.get()) {
                    openUrl(view, url);
                }else{
                    ret = super.shouldOverrideUrlLoading(view, url);
                }

                return ret;
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the WebView load every request itself.
                return null;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 完成之后，回调，并上报
                if (mWebViewCallback != null) {
                    mWebViewCallback.onResourceLoaded();
                }
                if (mAdConfig != null) {
                    // The show queue is drained here, so later page finishes for the same config
                    // send no show report.
                    instantReport(mContext, mAdConfig.showReportUrls);
                }
            }

            private boolean isDeepLink(String url) {
                if ((url != null)) {
                    String lowUrl = url.toLowerCase(Locale.US);
                    return !(lowUrl.startsWith("http://") || lowUrl.startsWith("https://"));
                } else {
                    return false;
                }
            }

            private boolean deviceCanHandleIntent(Context context, Intent intent) {
                PackageManager pm = context.getPackageManager();

                List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
                return !activities.isEmpty();
            }


        };
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Cached copies are used when present, and the network is used only otherwise.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.setWebViewClient(mWebViewClient);
        addView(mWebView);
    }

    /**
     * The click report is queued before the download is enqueued.
     */
    private void downloadAndReport() {
        instantReport(mContext, mAdConfig.clickReportUrls);
        download(mAdConfig.href, mAdConfig);
    }

    private boolean hrefRequireTouchPoint(AdvertData data) {
        return data != null && data.requireTouchPoint;
    }


    /**
     * Float touch coordinates are truncated, so a down point of (10.7, 20.0) gives down_x 10 and
     * down_y 20. The JSON is URL-encoded and appended as "&s=…", which assumes href already has a
     * query string. Key order follows the HashMap. Any exception, such as a null point, returns
     * href unchanged.
     */
    public static String wrapClickPoint(String href, PointF onActionDown, PointF onActionUp) {
        String url = href;
        try {
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("down_x", (int) onActionDown.x);
            map.put("down_y", (int) onActionDown.y);
            map.put("up_x", (int) onActionUp.x);
            map.put("up_y", (int) onActionUp.y);
            JSONObject jsonObject = new JSONObject(map);
            String ws = URLEncoder.encode(jsonObject.toString(), "utf-8");
            url = href + "&s=" + ws;
        } catch (Exception e) {
            url = href;
        }
        return url;
    }

    private void fetchGDTClickAndDownload() {
        // The result comes back to this view's onSuccess or onError.
        IAdvertFetcher advertFetcher = new GDTDataFetcher(mAdConfig.href);
        advertFetcher.fetch(mContext, null, this);
    }

    /**
     * The intent is resolved before startActivity, so a device without a handler returns false;
     * any Throwable, such as one from a null deepLink, also gives false.
     */
    private boolean startDeepLinkIntent(AdvertData data) {
        boolean isStart = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.deepLink));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager pm = mContext.getPackageManager();

            List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
            if (!activities.isEmpty()) {
                mContext.startActivity(intent);
                isStart = true;
            } else {
                isStart = false;
            }
        } catch (Throwable e) {
            // do nothing
        }
        return isStart;
    }


    /**
     * The enqueue overwrites mDownloadId, and the download-start report follows it.
     */
    private void download(String url, AdvertData data) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("正在下载...");
        mDownloadId = mDownloadManager.enqueue(request);
        instantReport(mContext, data.downReportUrls);
        Toast.makeText(mContext, "即将开始下载", Toast.LENGTH_SHORT).show();
    }

    private boolean isGDTDownloadManagerHref(AdvertData data) {
        return AdvertData.HREF_TYPE_DOWNLOAD_MANAGER_GDT == data.hrefType;
    }

    private boolean isBrowserHref(AdvertData data) {
        return AdvertData.HREF_TYPE_BROWSER == data.hrefType;
    }

    private boolean isDownloadManagerHref(AdvertData data) {
        return AdvertData.HREF_TYPE_DOWNLOAD_MANAGER == data.hrefType;
    }

    private boolean isDeepLinkHref(AdvertData data) {
        return AdvertData.HREF_TYPE_DEEP_LINK == data.hrefType;
    }

    private boolean isCustomHrefClick(AdvertData data) {
        // A custom click needs a non-empty href and a nonzero hrefType; values outside the four
        // constants pass this check but match no branch.
        return (data != null && !TextUtils.isEmpty(data.href) && (data.hrefType != 0));
    }

    public void setDismissAfterClick(boolean dismissAfterClick) {
        isDismissAfterClick = dismissAfterClick;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both receivers are registered here and unregistered in onDetachedFromWindow; the pairing
        // matters because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        mContext.registerReceiver(mPackageAddedReceiver, intentFilter);
        mContext.registerReceiver(mDownloadCompleteReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public void show(AdvertData conf) {
        // A null config is ignored and the current ad stays as it is.
        if (conf != null) {
            setVisibility(View.VISIBLE);
            // Loading is stopped, and cache and history are cleared, so nothing from the previous
            // ad remains before the new one loads.
            mWebView.stopLoading();
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mAdConfig = conf;
            try {
                // The url is URL-decoded first; an http or https result is loaded as a page, and
                // any other text is loaded as inline HTML markup.
                String url = URLDecoder.decode(conf.url, "utf8");
                if (!TextUtils.isEmpty(url)) {
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        mWebView.loadUrl(url);
                    } else {
                        mWebView.loadDataWithBaseURL(null, url, "text/html",
                                "UTF-8", null);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param context
     * @return 系统的默认浏览器包名
     */
    public Set<String> getDefaultBrowsePackageName(Context context) {
        // Collects every activity that handles a browsable http VIEW intent; the LinkedHashSet
        // keeps resolver order and drops duplicate package names.
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);// 关键
        Uri uri = Uri.parse("http://");
        intent.setDataAndType(uri, null);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        Set<String> pkgSet = new LinkedHashSet<String>();
        if (resolveInfos != null) {
            for (ResolveInfo ri : resolveInfos) {
                // One package is left out of the candidates.
                if (!"com.sohu.newsclient".equals(ri.activityInfo.packageName)) {
                    pkgSet.add(ri.activityInfo.packageName);
                }
            }
        }
        return pkgSet;
    }


    /**
     * The callback fires before any browser is tried, even if none is found. Candidates are tried
     * in order until startActivity succeeds, and the method returns false when none starts.
     */
    public boolean openBrowser(Context context, String homeUri) {
        boolean success = false;
        if (mWebViewCallback != null) {
            mWebViewCallback.onPostOpenBrowser(mAdConfig);
        }
        Set<String> pkgNames = getDefaultBrowsePackageName(context);
        if (!pkgNames.isEmpty()) {
            for (String pkgName : pkgNames) {
                Intent i = new Intent();
                Uri uri = Uri.parse(homeUri);
                i.setData(uri).setAction(Intent.ACTION_VIEW).setPackage(pkgName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PackageManager pm = context.getPackageManager();
                ResolveInfo ri = pm.resolveActivity(i, 0);
                if (ri != null) {
                    try {
                        context.startActivity(i);
                        success = true;
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }
        return success;
    }

    public void setWebViewCallback(WebViewCallback wc) {
        this.mWebViewCallback = wc;
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mContext.unregisterReceiver(mPackageAddedReceiver);
        mContext.unregisterReceiver(mDownloadCompleteReceiver);
    }

    @Override
    public void onSuccess(JSONObject data) {
        // When parsing fails, nothing is reported or downloaded.
        GDTDataFetcher.GDTData gdtData = GDTDataFetcher.GDTData.parse(data);
        if (gdtData != null) {
            // Five queues get the click id appended; the show queue is left untouched.
            wrapReportUrls(mAdConfig.activeReportUrls, gdtData.clickId);
            wrapReportUrls(mAdConfig.downReportUrls, gdtData.clickId);
            wrapReportUrls(mAdConfig.downCompleteReportUrls, gdtData.clickId);
            wrapReportUrls(mAdConfig.clickReportUrls, gdtData.clickId);
            wrapReportUrls(mAdConfig.installReportUrls, gdtData.clickId);
            instantReport(mContext, mAdConfig.clickReportUrls);
            // The fetched dstLink is downloaded in place of href.
            download(gdtData.dstLink, mAdConfig);
        }
    }

    /**
     * The queue is drained and refilled with suffixed URLs. For example, ["a?x=1", "b?y=2"] with
     * click id "7" becomes ["a?x=1&clickid=7", "b?y=2&clickid=7"]. Duplicate URLs collapse into
     * one, and order is kept.
     */
    private void wrapReportUrls(Queue<String> reportUrls, String clickId) {
        Set<String> appends = new LinkedHashSet<>();

        if (reportUrls != null) {
            while (reportUrls != null && !reportUrls.isEmpty()) {
                String url = reportUrls.poll() + "&clickid=" + clickId;
                appends.add(url);
            }
            reportUrls.addAll(appends);
        }

    }

    /**
     * Fetch failures are ignored, so no download happens.
     */
    @Override
    public void onError(String des) {

    }

    public AdvertData getAdConfig() {
        return mAdConfig;
    }
}
