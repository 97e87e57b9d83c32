/*
 * Tests the shared helpers: ModifiableURL templating and parsing, StringUtils' parsing of setting
 * strings with fallbacks, round-tripping of media locations through DataUtils' Gson, and
 * NetworkUtils' result when a connection is refused.
 */
package com.obdaro.android.tools.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.content.data.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.MalformedURLException;

/** The rules of the shared utilities that the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlatformUtilitiesTest {

    @Test
    public void urlTemplateReplacesOnlyTheFirstMatchingValueEncoded() throws Exception {
        ModifiableURL url = ModifiableURL.parse("http://localhost:8642/m?a=_X_&b=_X_&_X_=c#top");
        // Only the first value equal to _X_ is replaced; the key _X_ and the second value stay as
        // they are. The value is form-encoded: space becomes +, & becomes %26, / becomes %2F, and
        // é becomes its UTF-8 bytes %C3%A9. A placeholder that is not present changes nothing.
        url.replaceFirstMatchingValue("_X_", "a b&c/\u00e9");
        url.replaceFirstMatchingValue("_MISSING_", "x");
        assertEquals("http://localhost:8642/m?a=a+b%26c%2F%C3%A9&b=_X_&_X_=c#top", url.toString());
        // Both null and text without a scheme throw MalformedURLException.
        for (String bad : new String[] {null, "no url"}) {
            try {
                ModifiableURL.parse(bad);
                fail(bad);
            } catch (MalformedURLException expected) {
            }
        }
    }

    @Test
    public void settingStringsFallBackToTheDefault() {
        // Unparsable or null input gives the default, so "1.5" falls back to 0. Of the values
        // shown, only "1" counts as true.
        assertEquals(12, StringUtils.parseIntFromSettingString("12", 0));
        assertEquals(0, StringUtils.parseIntFromSettingString("1.5", 0));
        assertEquals(7, StringUtils.parseIntFromSettingString(null, 7));
        assertEquals(40.5f, StringUtils.parseFloatFromSettingString("40.5", -999f), 0f);
        assertEquals(-999f, StringUtils.parseFloatFromSettingString("", -999f), 0f);
        assertEquals(-999f, StringUtils.parseFloatFromSettingString(null, -999f), 0f);
        assertEquals(0L, StringUtils.parseLongFromSettingString("soon", 0L));
        assertTrue(StringUtils.testIntegerTruth("1"));
        assertFalse(StringUtils.testIntegerTruth("0"));
        assertFalse(StringUtils.testIntegerTruth("true"));
        assertFalse(StringUtils.testIntegerTruth(null));
    }

    @Test
    public void mediaLocationsAreReadAndWrittenAsLatitudeAndLongitude() {
        String location = "\"location\":{\"latitude\":40.5,\"longitude\":-74.25}";
        // A location nested in an array of media arrays comes back out under the same latitude and
        // longitude names.
        Article article = DataUtils.gson().fromJson("{\"guid\":\"g\",\"media\":[[{" + location + "}]]}", Article.class);
        assertTrue(DataUtils.gson().toJson(article).contains(location));
    }

    @Test
    public void refusedConnectionGivesMinusOne() throws Exception {
        // Port 1 refuses the connection, and getUrl returns -1 rather than throwing.
        assertEquals(-1, NetworkUtils.getUrl(ModifiableURL.parse("http://localhost:1/metrics")));
    }
}
