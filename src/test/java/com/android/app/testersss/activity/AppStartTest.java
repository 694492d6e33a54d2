/*
 * Drives the app's launch end to end under Robolectric, with the ad server from AdServerTest.
 * WelcomeActivity must hide its action bar, go fullscreen, start IncomingLocationService, request
 * the splash ad and hand it to SplashActivity, which then opens MainActivity. Further tests check
 * the fallback straight to MainActivity when the server is stopped, and that ticking the app-lock
 * preference starts AppLockService.
 */
package com.android.app.testersss.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.WindowManager;

import com.android.app.testersss.service.AppLockService;
import com.android.app.testersss.service.IncomingLocationService;
import com.daldevel.ad.AdServerTest;
import com.daldevel.ad.AdvertData;
import com.daldevel.ad.SplashActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class AppStartTest extends AdServerTest {
    /**
     * The ad request answers asynchronously, so this polls through await. The one-element array
     * lets the lambda pass out the intent it pulled, because getNextStartedActivity removes that
     * intent from the queue.
     */
    private Intent awaitNextActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The app's start as its host runs it: launcher, splash ad, then the main screen. */
    @Test
    public void startsThroughTheSplashAdToTheMainScreen() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertFalse(welcome.getActionBar().isShowing());
        assertTrue((welcome.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // With no service preference written, only IncomingLocationService is expected to start,
        // as ServiceManagerEngineTest also checks.
        assertEquals(IncomingLocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        Intent splash = awaitNextActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), splash.getStringExtra("clz"));
        assertEquals(app.getPackageName(), splash.getStringExtra("pkg"));
        // The server builds the ad's url from base plus the position, so position splash yields
        // base + "page?pos=splash".
        assertEquals(base + "page?pos=splash", ((AdvertData) splash.getSerializableExtra("conf")).url);
        // area=0 comes from WelcomeActivity's AD_AREA.
        assertTrue(server.uris().contains("/dragonfly?area=0"));
        assertTrue(welcome.isFinishing());

        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        // Idling the main looper for five seconds lets the splash screen's delayed work run, after
        // which MainActivity is queued.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        System.out.println("The app's start ended on " + activity.getLocalClassName());
    }

    @Test
    public void withTheAdServerDownTheMainScreenOpens() throws Exception {
        // Stopping the server makes the request fail, so onResponseError opens MainActivity with
        // no splash in between.
        server.stop();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(MainActivity.class.getName(), awaitNextActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenHasATransparentStatusBarAndTickingAppLockStartsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ((CheckBoxPreference) settings.findPreference("cb_pref_app_lock")).setChecked(true);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(AppLockService.class.getName(),
                started.get(started.size() - 1).getComponent().getClassName());
    }
}
