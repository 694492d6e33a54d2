package com.daldevel.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.StubAdServer;

/**
 * Runs each test with the stand-in ad server up at the app's ad_server address.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdServerTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's ad_server string is the stub's base, so the app's requests reach the stub.
     */
    protected final String base = app.getString(R.string.ad_server);
    protected StubAdServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server for each test keeps recorded requests from leaking between tests.
        server = new StubAdServer(base);
    }

    @After
    public void stopServer() {
        // This also runs after tests that have already stopped the server.
        server.stop();
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Results posted to the main looper run only when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the network thread time to make progress.
            Thread.sleep(10);
        }
    }

    protected void awaitRequest(String uri) throws InterruptedException {
        await(() -> server.uris().contains(uri));
    }

    /** The ad that the server answers for this type and position. */
    protected AdvertData fetchAd(int type, String pos) throws Exception {
        Map<String, String> form = new TreeMap<String, String>();
        form.put("ad_type", "" + type);
        form.put("ad_pos", pos);
        // Area 0, with the type and position as form fields the stub keys its answer on.
        return AdvertData.parse(Http.fetchJson(Api.dragonfly(app, 0), form, null, null));
    }
}
