/*
 * Tests DeBangDataShare, which writes groups and devices into comma-separated pages and also
 * parses scanned pages back into JSON. Group and device tables are then rebuilt from that JSON.
 * pages() builds a two-page share that DeBangDataShareParserTest also uses. The tests feed the
 * pages one at a time, then read back the network key, the groups and the devices. Further checks
 * cover which pages and page strings are refused.
 */
package com.tordebex.blelight.utils;

import android.app.Application;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeBangDataShareTest {

    /** Pages as the share screen writes them: a header, then records, the last page ending in END. */
    static String[] pages() {
        // Page 1 header: the token after A declares a total of 2 pages, and the NetWorkKey pair
        // supplies the key that is read back below.
        StringBuilder first = new StringBuilder("P,1,A,2,DEBANG,1,NetWorkKey,secret,SAR,");
        DeBangDataShare.groupToStringBuilder(first, 5, 4, "Kitchen");
        StringBuilder second = new StringBuilder("P,2,");
        DeBangDataShare.groupToStringBuilder(second, 0x12, 1, "Hall");
        // A negative uuid hash, -2, is written so the test can check that the sign survives the
        // round trip.
        DeBangDataShare.deviceToStringBuilder(second, 0x8001, 4, "Lamp", -2);
        second.append("END");
        return new String[]{first.toString(), second.toString()};
    }

    @Test
    public void pagesParseBackToTheSharedGroupsAndDevices() throws Exception {
        String[] pages = pages();
        DeBangDataShare share = new DeBangDataShare(pages[0]);
        assertEquals(2, share.getTotalPage());
        assertEquals(2, share.addPageToParse(pages[1]));
        // a page scanned twice counts once
        assertEquals(2, share.addPageToParse(pages[1]));

        JSONObject json = share.toJSONObject();
        assertEquals("secret", json.getString(DeBangDataShare.JSON_KEY_NETWORKKEY));
        // The JSON holds groups under "GROUP" and devices under "LAMP" as arrays of written
        // records; parseGroup and parseDevice key them by id in a SparseArray.
        SparseArray<DeBangDataShare.TGroup> groups = DeBangDataShare.parseGroup(json.getJSONArray("GROUP"));
        assertEquals(2, groups.size());
        assertEquals("Kitchen", groups.get(5).getName());
        assertEquals(4, groups.get(5).getType());
        assertEquals("Hall", groups.get(0x12).getName());
        DeBangDataShare.TDevice lamp = DeBangDataShare.parseDevice(json.getJSONArray("LAMP")).get(0x8001);
        assertEquals("Lamp", lamp.getName());
        assertEquals(4, lamp.getType());
        assertEquals(-2, lamp.getUuidHash());

        // types 10 to 15 come back as written
        StringBuilder wide = new StringBuilder();
        DeBangDataShare.groupToStringBuilder(wide, 1, 12, "G");
        DeBangDataShare.deviceToStringBuilder(wide, 2, 13, "D", 3);
        // The group record is taken from index 1 and the device record from index 3 of the comma
        // split, and each is fed alone to its parser.
        String[] tokens = wide.toString().split(",");
        assertEquals(12, DeBangDataShare.parseGroup(new JSONArray().put(tokens[1])).get(1).getType());
        assertEquals(13, DeBangDataShare.parseDevice(new JSONArray().put(tokens[3])).get(2).getType());
    }

    @Test
    public void pagesOutOfPlaceAreRefused() throws Exception {
        String[] pages = pages();
        // Page 2 cannot start a parse, and a bare "P" has no page number.
        assertThrows(IllegalArgumentException.class, () -> new DeBangDataShare(pages[1]));
        assertThrows(IllegalArgumentException.class, () -> new DeBangDataShare("P"));
        // Page 3 lies past the two pages the header declares, so it is refused with
        // IndexOutOfBoundsException.
        assertThrows(IndexOutOfBoundsException.class, () -> new DeBangDataShare(pages[0]).addPageToParse("P,3,END"));
        // The no-argument constructor builds an instance for sharing that has no header, so it
        // rejects a page to parse with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new DeBangDataShare().addPageToParse(pages[1]));
        // getPage gives -1 when no number follows P, and it reads multi-digit numbers such as 12.
        assertEquals(-1, DeBangDataShare.getPage(""));
        assertEquals(-1, DeBangDataShare.getPage("P,"));
        assertEquals(12, DeBangDataShare.getPage("P,12,END"));
        // an instance made for sharing parses nothing
        assertNull(new DeBangDataShare().toJSONObject());
    }
}
