/*
 * Tests AdvertData.parse on JSON built inline. Each field under cnf.dgfly maps to its typed field,
 * and each _rpt array maps to its report queue. Absent fields take defaults, and a missing cnf,
 * dgfly or url gives null.
 */
package com.daldevel.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class AdvertDataTest {
    private static AdvertData parse(String json) throws Exception {
        return AdvertData.parse(new JSONObject(json));
    }

    @Test
    public void readsTheFieldsAndReportLists() throws Exception {
        // Key mapping: s_dur to showDuration, dplnk to deepLink, rtp to requireTouchPoint and ia
        // to installAction. Each _rpt array keeps its order, as s1 then s2 shows.
        AdvertData ad = parse("{cnf:{dgfly:{adtype:'3',url:'u',s_dur:3000,hrefType:2,href:'h',"
                + "dplnk:'d',rtp:true,ia:1,s_rpt:['s1','s2'],d_rpt:['d'],c_rpt:['c'],i_rpt:['i'],"
                + "a_rpt:['a'],dc_rpt:['dc']}}}");
        assertEquals("3", ad.adType);
        assertEquals(3000, ad.showDuration);
        assertEquals(2, ad.hrefType);
        assertEquals("h", ad.href);
        assertEquals("d", ad.deepLink);
        assertTrue(ad.requireTouchPoint);
        assertEquals(1, ad.installAction);
        assertEquals(Arrays.asList("s1", "s2"), ad.showReportUrls);
        assertEquals(Arrays.asList("d"), ad.downReportUrls);
        assertEquals(Arrays.asList("c"), ad.clickReportUrls);
        assertEquals(Arrays.asList("i"), ad.installReportUrls);
        assertEquals(Arrays.asList("a"), ad.activeReportUrls);
        assertEquals(Arrays.asList("dc"), ad.downCompleteReportUrls);
    }

    @Test
    public void fillsTheDefaults() throws Exception {
        AdvertData ad = parse("{cnf:{dgfly:{adtype:'1',url:'u'}}}");
        assertEquals(10000, ad.showDuration);
        assertEquals(AdvertData.HREF_TYPE_BROWSER, ad.hrefType);
        assertNull(ad.href);
        assertFalse(ad.requireTouchPoint);
        assertEquals(2, ad.installAction);
        assertTrue(ad.showReportUrls.isEmpty());
        assertTrue(ad.downCompleteReportUrls.isEmpty());
    }

    @Test
    public void nullWithoutCnfDgflyOrUrl() throws Exception {
        // url is required inside dgfly; adtype alone still gives null.
        assertNull(parse("{}"));
        assertNull(parse("{cnf:{}}"));
        assertNull(parse("{cnf:{dgfly:{adtype:'1'}}}"));
    }
}
