/*
 * Checks ServiceManagerEngine.checkAndAutoStart against the default SharedPreferences and the
 * shadowed list of running services. With no preference written, IncomingLocationService alone
 * starts. With phone safe and app lock enabled, incoming location disabled and AppLockService
 * already running, only PhoneSafeService starts.
 */
package com.android.app.testersss.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.preference.PreferenceManager;

import com.android.app.testersss.service.AppLockService;
import com.android.app.testersss.service.IncomingLocationService;
import com.android.app.testersss.service.PhoneSafeService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String nextStartedService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void byDefaultOnlyTheIncomingLocationServiceStarts() {
        ServiceManagerEngine.checkAndAutoStart(app);
        assertEquals(IncomingLocationService.class.getName(), nextStartedService());
        // A null next entry shows nothing else was started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startsEachEnabledServiceThatIsNotRunning() {
        // commit writes synchronously, so the engine sees these values when it reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("cb_pref_phone_safe", true)
                .putBoolean("cb_pref_show_incoming_location", false)
                .putBoolean("cb_pref_app_lock", true).commit();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AppLockService.class);
        // Listing AppLockService as running is what makes the engine skip it even though its box
        // is on.
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class))
                .setServices(Collections.singletonList(running));

        ServiceManagerEngine.checkAndAutoStart(app);
        assertEquals(PhoneSafeService.class.getName(), nextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
