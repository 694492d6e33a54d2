/*
 * Tests InstantAdTask end to end. It posts device and ad fields to dragonfly for the given area,
 * parses the answer into AdvertData and calls onResponse. It calls onResponseError when the answer
 * holds no ad or the server is down. Results land in one slot, where the string "error" marks the
 * failure path.
 */
package com.daldevel.ad;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import adserver.StubAdServer;

public class InstantAdTaskTest extends AdServerTest {
    private final AtomicReference<Object> result = new AtomicReference<Object>();

    private void request(int adType) throws InterruptedException {
        // Area 3 and position top stay fixed; only adType varies between tests.
        new InstantAdTask(app, 3, adType, "top", new InstantAdTask.TaskCallBack() {
            @Override
            public void onResponse(AdvertData config) {
                result.set(config);
            }

            @Override
            public void onResponseError() {
                result.set("error");
            }
        }).execute();
        await(() -> result.get() != null);
    }

    @Test
    public void postsTheDeviceAndAdFieldsAndParsesTheAnswer() throws Exception {
        request(2);
        AdvertData ad = (AdvertData) result.get();
        assertEquals(AdvertData.HREF_TYPE_DOWNLOAD_MANAGER, ad.hrefType);
        assertEquals(base + "page?pos=top", ad.url);
        assertEquals(base + "report/s_rpt?pos=top", ad.showReportUrls.peek());

        StubAdServer.Request posted = server.requests().get(0);
        assertEquals("POST", posted.method);
        // The area passed to the task appears as the query of the dragonfly URI.
        assertEquals("/dragonfly?area=3", posted.uri);
        assertEquals(Http.getDefaultUserAgent(app), posted.userAgent);
        Map<String, String> form = posted.form;
        // adpn is the package name and cp the ad_cp resource, the same value Device.getCp returns.
        assertEquals(app.getPackageName(), form.get("adpn"));
        assertEquals(app.getString(R.string.ad_cp), form.get("cp"));
        assertEquals("2", form.get("ad_type"));
        assertEquals("top", form.get("ad_pos"));
        assertEquals("YOUR_PARTNER_ID", form.get("pan"));
        assertEquals(android.os.Build.MODEL, form.get("model"));
    }

    @Test
    public void anAnswerWithoutAnAdIsAnError() throws Exception {
        // For type 9 the server answers without an ad, and the task must report an error rather
        // than a null ad.
        request(9);
        assertEquals("error", result.get());
    }

    @Test
    public void aServerThatIsDownIsAnError() throws Exception {
        server.stop();
        request(1);
        assertEquals("error", result.get());
    }
}
