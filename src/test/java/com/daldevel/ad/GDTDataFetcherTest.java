/*
 * Tests how GDTDataFetcher splits results between its callbacks. A JSONObject goes to onSuccess
 * and a message to onError. The result is stored in one slot, and each test waits until that slot
 * is set.
 */
package com.daldevel.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class GDTDataFetcherTest extends AdServerTest {
    /**
     * One slot for whichever callback fires: a JSONObject means onSuccess, a String means onError.
     */
    private final AtomicReference<Object> result = new AtomicReference<Object>();

    private Object fetch(String url) throws InterruptedException {
        new GDTDataFetcher(url).fetch(app, null, new IAdvertFetcher.AdvertCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                result.set(object);
            }

            @Override
            public void onError(String msg) {
                result.set(msg);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void retZeroGoesToOnSuccess() throws Exception {
        GDTDataFetcher.GDTData data = GDTDataFetcher.GDTData.parse((JSONObject) fetch(base + "gdt?pos=x"));
        assertEquals("click1", data.clickId);
        assertEquals(base + "file.apk?pos=x", data.dstLink);
    }

    @Test
    public void anotherRetIsAnError() throws Exception {
        // Without pos the server's gdt answer carries a ret other than zero, which yields this
        // fixed message.
        assertEquals("gdt ret code error", fetch(base + "gdt"));
    }

    @Test
    public void aFailedRequestGivesItsText() throws Exception {
        String error = (String) fetch(base + "missing");
        // A 404 arrives as the IOException's text, so the message starts with the class name and
        // contains the status code.
        assertTrue(error, error.startsWith("java.io.IOException") && error.contains("404"));
    }
}
