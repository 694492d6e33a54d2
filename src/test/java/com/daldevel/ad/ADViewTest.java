/*
 * Exercises ADView inside SplashActivity against the ad server. Each test fetches an ad of a given
 * href type, shows it, taps the embedded WebView, then waits for the report URLs the server
 * records and for the started activity or download. The paths covered are: browser open with touch
 * coordinates, download with completion and install reports, the gdt click-id lookup, deep link
 * with browser fallback, a page link that opens only after a tap, and the show report once the
 * page finishes.
 */
package com.daldevel.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ADViewTest extends AdServerTest {
    /**
     * Starts SplashActivity through startForResult from a plain activity, then builds it from the
     * captured intent. The ADView is taken as the first child of the content frame's first child,
     * so a change to that layout breaks every test here.
     */
    private ADView show(AdvertData ad, boolean dismissAfterClick) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SplashActivity.startForResult(caller, ad, dismissAfterClick);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        return (ADView) content.getChildAt(0);
    }

    private static WebView webView(ADView view) {
        // The WebView is expected as the ADView's first child.
        return (WebView) view.getChildAt(0);
    }

    private static void tap(ADView view, float x, float y) {
        // Down at (x, y), then up at (x + 1, y) 50 ms later: a one-pixel move within the touch
        // slop, so it counts as a click. The up point is why the browser link reports up_x 11 for
        // a tap at 10.
        webView(view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        webView(view).dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x + 1, y, 0));
    }

    private void install(String pkg, String scheme) throws Exception {
        // Registers an activity named pkg + ".Open" with an ACTION_VIEW filter for the scheme plus
        // the DEFAULT and BROWSABLE categories, so intent resolution finds a handler.
        ComponentName component = new ComponentName(pkg, pkg + ".Open");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(DownloadManager.class));
    }

    @Test
    public void browserClickWithTouchPointReportsAndOpensTheBrowser() throws Exception {
        install("com.example.browser", "http");
        // fetchAd asks the server for an ad of this href type at position b, so all its URLs carry
        // pos=b.
        AdvertData ad = fetchAd(AdvertData.HREF_TYPE_BROWSER, "b");
        ad.requireTouchPoint = true;
        ADView view = show(ad, false);
        tap(view, 10, 20);
        awaitRequest("/report/c_rpt?pos=b");
        Intent browser = nextStarted();
        assertEquals("com.example.browser", browser.getPackage());
        // The s parameter carries touch data that varies, so everything after "&s=" is cut before
        // comparing. The decoded link is then searched for down_x 10 and up_x 11 from the tap.
        assertEquals(base + "link?pos=b&s=", browser.getDataString().replaceAll("&s=.*", "&s="));
        assertTrue(Uri.decode(browser.getDataString()).contains("\"down_x\":10"));
        assertTrue(Uri.decode(browser.getDataString()).contains("\"up_x\":11"));
    }

    @Test
    public void downloadReportsTheClickDownloadCompletionAndInstall() throws Exception {
        AdvertData ad = fetchAd(AdvertData.HREF_TYPE_DOWNLOAD_MANAGER, "d");
        ADView view = show(ad, false);
        tap(view, 10, 20);
        awaitRequest("/report/c_rpt?pos=d");
        awaitRequest("/report/d_rpt?pos=d");
        // Request 0 is the first enqueued download; its URI is the ad's file link for pos d.
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(Uri.parse(base + "file.apk?pos=d"), shadowOf(request).getUri());
        assertEquals("即将开始下载", ShadowToast.getTextOfLatestToast());

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).setPackageArchiveInfo("local file name not implemented", game);
        // Marking request 0 successful and broadcasting DOWNLOAD_COMPLETE with id 0 is what
        // triggers the dc_rpt report and an install intent of the APK MIME type.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        awaitRequest("/report/dc_rpt?pos=d");
        assertEquals("application/vnd.android.package-archive", nextStarted().getType());

        // The PACKAGE_ADDED broadcast for com.example.game is what produces the i_rpt report.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        awaitRequest("/report/i_rpt?pos=d");
    }

    @Test
    public void gdtClickAppendsTheClickIdAndDownloadsTheDestination() throws Exception {
        ADView view = show(fetchAd(AdvertData.HREF_TYPE_DOWNLOAD_MANAGER_GDT, "g"), false);
        tap(view, 10, 20);
        // A gdt ad first fetches /gdt. Its clickid, click1, is appended to the click, download and
        // download-complete report URLs, and its destination link becomes the download URI.
        awaitRequest("/gdt?pos=g");
        awaitRequest("/report/c_rpt?pos=g&clickid=click1");
        awaitRequest("/report/d_rpt?pos=g&clickid=click1");
        assertEquals(Uri.parse(base + "file.apk?pos=g"), shadowOf(downloads().getRequest(0)).getUri());
        // The download-complete URL has not been sent yet, so it is checked while still at the
        // head of the queue, already carrying the click id.
        assertEquals(base + "report/dc_rpt?pos=g&clickid=click1", view.getAdConfig().downCompleteReportUrls.peek());
    }

    @Test
    public void deepLinkOpensItsHandlerElseTheBrowser() throws Exception {
        install("com.example.browser", "http");
        ADView view = show(fetchAd(AdvertData.HREF_TYPE_DEEP_LINK, "l"), false);
        tap(view, 10, 20);
        awaitRequest("/report/c_rpt?pos=l");
        // With only an http handler installed the deep link cannot resolve, so the browser opens
        // the ad's link instead.
        assertEquals(base + "link?pos=l", nextStarted().getDataString());

        install("com.example.app", "adstub");
        tap(view, 10, 20);
        // Once an app handling the adstub scheme is installed, the same tap opens the deep link
        // itself.
        assertEquals("adstub://open?pos=l", nextStarted().getDataString());
    }

    @Test
    public void pageLinkOpensTheBrowserOnlyAfterATapAndDismisses() throws Exception {
        install("com.example.browser", "http");
        ADView view = show(fetchAd(0, "p"), true);
        String link = base + "link?pos=p";
        // Before any tap, shouldOverrideUrlLoading returns false, so navigation stays inside the
        // WebView and is not treated as a click.
        assertFalse(shadowOf(webView(view)).getWebViewClient().shouldOverrideUrlLoading(webView(view), link));

        tap(view, 10, 20);
        // After a tap the link is intercepted; the view goes GONE, and the browser starts only
        // once 150 ms of main-looper time has passed.
        assertTrue(shadowOf(webView(view)).getWebViewClient().shouldOverrideUrlLoading(webView(view), link));
        assertEquals(View.GONE, view.getVisibility());
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertEquals(link, nextStarted().getDataString());
        awaitRequest("/report/c_rpt?pos=p");
    }

    @Test
    public void aTapBeforeShowCountsAsAUserClick() {
        // An ADView built directly, without show, still treats a tap as a user click, so the next
        // link is intercepted.
        ADView view = new ADView(Robolectric.buildActivity(Activity.class).setup().get());
        tap(view, 10, 20);
        assertTrue(shadowOf(webView(view)).getWebViewClient().shouldOverrideUrlLoading(webView(view), base + "link"));
    }

    @Test
    public void pageFinishedSendsTheShowReports() throws Exception {
        ADView view = show(fetchAd(1, "s"), false);
        // Showing the ad loads its url into the WebView. Calling onPageFinished by hand then sends
        // s_rpt.
        assertEquals(base + "page?pos=s", shadowOf(webView(view)).getLastLoadedUrl());
        shadowOf(webView(view)).getWebViewClient().onPageFinished(webView(view), base + "page?pos=s");
        awaitRequest("/report/s_rpt?pos=s");
    }
}
