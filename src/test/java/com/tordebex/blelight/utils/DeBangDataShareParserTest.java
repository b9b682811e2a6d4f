/*
 * Checks that DeBangDataShareParser gathers paged share strings, keyed by the number after the
 * leading P, into one JSON object. It also checks how the parser treats bad, repeated and
 * misplaced pages. The first test takes its pages from DeBangDataShareTest.pages(), so both
 * parsers read the same input.
 */
package com.tordebex.blelight.utils;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeBangDataShareParserTest {

    @Test
    public void collectsSharedPagesAndReadsTheNetworkKey() throws Exception {
        String[] pages = DeBangDataShareTest.pages();
        DeBangDataShareParser parser = new DeBangDataShareParser(pages[0]);
        assertEquals(2, parser.getTotalPage());
        // With one of the two declared pages held, checkPages gives -1; once both are held it
        // gives 0.
        assertEquals(-1, parser.checkPages());

        assertEquals(2, parser.addPage(pages[1]));
        assertEquals(0, parser.checkPages());
        assertEquals("secret", parser.toJSONObject().getString(DeBangDataShareParser.JSON_KEY_NETWORKKEY));
    }

    @Test
    public void pageRules() throws Exception {
        DeBangDataShareParser parser = new DeBangDataShareParser("P,1,A,3,DEBANG,1,SAR,");
        // This header carries no NetWorkKey pair, so the JSON has no network-key entry.
        assertFalse(parser.toJSONObject().has(DeBangDataShareParser.JSON_KEY_NETWORKKEY));
        // A page whose number is missing or not a number is refused with 0.
        assertEquals(0, parser.addPage("P,x,"));
        assertEquals(0, parser.addPage("P"));

        parser.addPage("P,2,GROUP,0101A,");
        parser.addPage("P,2,GROUP,0102B,"); // replaces the first copy
        assertEquals(2, parser.getCurrentTotalPage());
        parser.addPage("P,4,END");
        // three pages for three, but page 3 is missing: 4 is out of place
        assertEquals(4, parser.checkPages());

        assertThrows(IllegalArgumentException.class, () -> new DeBangDataShareParser("P"));
        // A String where a JSONArray is expected throws JSONException rather than giving false,
        // while an empty array gives false.
        assertThrows(JSONException.class,
                () -> parser.inflateJSONObject("text", false, new String[0], "GROUP"));
        assertFalse(parser.inflateJSONObject(new JSONArray(), false, new String[0], "GROUP"));
    }
}
