/*
 * Robolectric tests of SplashActivity, each launched through SplashActivity.start with a target
 * package and class. They check four paths: the ad loads into a WebView; a tap on the countdown
 * opens the target; the timer's end opens the target; back finishes with RESULT_OK, and nothing is
 * opened after the activity is destroyed.
 */
package com.daldevel.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Builds the activity from the intent SplashActivity.start sent, so it sees the extras start
     * wrote; start must also finish the caller.
     */
    private ActivityController<SplashActivity> launch(AdvertData ad) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SplashActivity.start(caller, ad, "com.example.next", "com.example.next.Home");
        assertTrue(caller.isFinishing());
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    /**
     * A type-1 ad whose url is an HTML snippet, shown for an s_dur of 3000 ms.
     */
    private static AdvertData ad() throws Exception {
        return AdvertData.parse(new JSONObject("{cnf:{dgfly:{adtype:'1',url:'<b>ad</b>',s_dur:3000}}}"));
    }

    /**
     * The first child of android.R.id.content; the tests expect the ADView at index 0 and the
     * countdown text at index 1.
     */
    private static ViewGroup content(SplashActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void showsTheAdAndATapOnTheCountdownSkips() throws Exception {
        SplashActivity activity = launch(ad()).get();
        ADView adView = (ADView) content(activity).getChildAt(0);
        WebView webView = (WebView) adView.getChildAt(0);
        assertEquals("<b>ad</b>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        TextView countDown = (TextView) content(activity).getChildAt(1);
        // Formats the skip string with 99, then swaps 99 for the regex [0-3], so one digit from 0
        // to 3 matches.
        String seconds = activity.getString(R.string.skip, 99).replace("99", "[0-3]");
        assertTrue(countDown.getText().toString().matches(seconds));

        countDown.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.next.Home", next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTimersEndSkips() throws Exception {
        SplashActivity activity = launch(ad()).get();
        // At 2 s into the 3000 ms ad, the activity must still be running.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        // At 4 s, past s_dur, the timer has opened the target package.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("com.example.next", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDuringTheCountdownReturnsOkAndOpensNothingLater() throws Exception {
        ActivityController<SplashActivity> splash = launch(ad());
        splash.get().onBackPressed();
        assertTrue(splash.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash.get()).getResultCode());
        // After destroy, idling 4 s past s_dur shows the pending timer no longer starts the
        // target.
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void withoutAdDataItFinishesAtOnce() {
        // A null ad makes the activity finish as soon as setup returns.
        SplashActivity activity = launch(null).get();
        assertTrue(activity.isFinishing());
    }
}
