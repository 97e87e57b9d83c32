package com.obdaro.android.tools.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.common.rcs.ResourceResponse;
import com.obdaro.android.mln.TestSupport;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.Article;
import com.google.common.hash.Hashing;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/** The rules of the shared utilities that the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlatformUtilitiesTest {

    @Test
    public void urlTemplateReplacesOnlyTheFirstMatchingValueEncoded() throws Exception {
        ModifiableURL url = ModifiableURL.parse("http://localhost:8642/m?a=_X_&b=_X_&_X_=c#top");
        url.replaceFirstMatchingValue("_X_", "a b&c/\u00e9");
        url.replaceFirstMatchingValue("_MISSING_", "x");
        assertEquals("http://localhost:8642/m?a=a+b%26c%2F%C3%A9&b=_X_&_X_=c#top", url.toString());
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
        Article article = DataUtils.gson().fromJson("{\"guid\":\"g\",\"media\":[[{" + location + "}]]}", Article.class);
        assertTrue(DataUtils.gson().toJson(article).contains(location));
    }

    @Test
    public void refusedConnectionGivesMinusOne() throws Exception {
        assertEquals(-1, NetworkUtils.getUrl(ModifiableURL.parse("http://localhost:1/metrics")));
    }

    @Test
    public void resourcesCarryTheMd5OfTheirBodyOrTheErrorResponse() throws Exception {
        TestSupport.server();
        MobileLocalNews app = TestSupport.app();
        byte[] served = Files.readAllBytes(Paths.get("stubs/server/site/settings.json"));
        ResourceResponse response = app.getResourceManager()
                .requestResource("http://localhost:8642/settings.json").get(10, TimeUnit.SECONDS);
        assertFalse(response.hadError());
        assertEquals(Hashing.md5().hashBytes(served).toString(), response.getChecksum());
        assertArrayEquals(served, IOUtils.toByteArray(response.getInputStream()));
        assertSame(ResourceResponse.ERROR_RESPONSE, app.getResourceManager()
                .requestResource("http://localhost:8642/no-such-file").get(10, TimeUnit.SECONDS));
    }

    @Test
    public void appAndPhoneDataFillTheTemplateOffTheMainThread() throws Exception {
        final MobileLocalNews app = TestSupport.app();
        final ModifiableURL url = ModifiableURL.parse("http://localhost:8642/e?app=_APP_ID_&uuid=_UUID_&zip=_ZIP_CODE_");
        try {
            AppDataUtils.applyAppAndPhoneData(app, url);
            fail("the user id must not be looked up on the main thread");
        } catch (IllegalStateException expected) {
        }
        app.getSharedExecutor().submit(() -> {
            AppDataUtils.applyAppAndPhoneData(app, url);
            return null;
        }).get(10, TimeUnit.SECONDS);
        // Play services are missing, so the user id is the app's stored random id.
        String uuid = MobileLocalNews.getSharedPreferences(app).getString("DA_USER_ID", null);
        assertEquals("http://localhost:8642/e?app=" + MobileLocalNews.getAppId() + "&uuid=" + uuid
                + "&zip=" + MobileLocalNews.getCachedZipCode(),
                url.toString());
    }
}
