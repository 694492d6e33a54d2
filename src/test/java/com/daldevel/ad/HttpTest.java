/*
 * Tests Http's helpers against the ad server. A GET is sent when no form is given and a form POST
 * when one is, with the User-Agent header passed through. Redirects are followed, and any status
 * other than 200 is thrown as an IOException naming the code. fetchFile writes the body to disk,
 * and getProxy reads http.proxyHost only when ACCESS_NETWORK_STATE is granted.
 */
package com.daldevel.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;

import adserver.StubAdServer;

public class HttpTest extends AdServerTest {
    @Test
    public void getWithoutDataAndFormPostWithData() throws Exception {
        Map<String, String> headers = Collections.singletonMap("User-Agent", "tester");
        assertTrue(Http.fetchHtml(base + "page?pos=h", null, headers, null).contains("ad h"));

        Map<String, String> form = new TreeMap<String, String>();
        form.put("ad_type", "2");
        form.put("ad_pos", "h h");
        JSONObject json = Http.fetchJson(base + "dragonfly", form, headers, null);
        assertEquals("2", json.getJSONObject("cnf").getJSONObject("dgfly").getString("adtype"));

        // The server keeps requests in arrival order, so index 0 is the fetchHtml GET and index 1
        // the fetchJson POST.
        StubAdServer.Request get = server.requests().get(0);
        StubAdServer.Request post = server.requests().get(1);
        assertEquals("GET", get.method);
        assertEquals("tester", get.userAgent);
        assertEquals("POST", post.method);
        assertEquals("tester", post.userAgent);
        // The form arrives unchanged, including the value with a space, so encoding and decoding
        // round-trip.
        assertEquals(form, post.form);
    }

    @Test
    public void followsARedirect() throws Exception {
        assertTrue(Http.fetchHtml(base + "link?pos=r", null, null, null).contains("landing r"));
    }

    @Test
    public void aStatusOtherThan200IsAnIOException() throws Exception {
        try {
            // A GET to dragonfly carries no form, and the server answers 400.
            Http.fetchHtml(base + "dragonfly", null, null, null);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("400"));
        }
    }

    @Test
    public void fetchFileWritesTheBody() throws Exception {
        File file = File.createTempFile("adfile", ".apk");
        Http.fetchFile(base + "file.apk?pos=f", null, file);
        assertEquals("apk f", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void proxyNeedsThePermissionAndDefaultsToPort80() {
        System.setProperty("http.proxyHost", "proxy.test");
        try {
            // Without the permission getProxy returns null even though the property is set.
            assertNull(Http.getProxy(app));
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
            // No http.proxyPort is set, so the port defaults to 80.
            assertEquals("proxy.test:80", Http.getProxy(app));
        } finally {
            // Clearing the property in finally keeps it from leaking into later tests in the same
            // JVM.
            System.clearProperty("http.proxyHost");
        }
    }
}
