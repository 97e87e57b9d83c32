/*
 * Exercises the Article data model against the stub feed file, read from disk and parsed with the
 * app's Gson setup. It checks that each article keeps the JSON it came from and how media entries
 * get their type from their class field. It also checks that a MediaItem survives being written to
 * and read from a Parcel. Finally it checks which Intent MediaEntry builds for a video, depending
 * on whether any app resolves the YouTube scheme.
 */
package com.obdaro.android.mln.content.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcel;

import com.obdaro.android.mln.content.data.Article.MediaEntry;
import com.obdaro.android.mln.content.data.Article.MediaItem;
import com.obdaro.android.mln.web.browser.WebBrowserActivity;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.collect.Iterables;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    /**
     * The path is relative, so it is resolved against the working directory the tests run in.
     */
    private static final String FEED = "stubs/server/site/feeds/101.json";

    @Test
    public void articlesKeepTheirRawJsonAndTypeMediaByClass() throws IOException {
        List<Article> items = readFeed().getItems();
        JsonArray served;
        try (Reader reader = new FileReader(FEED)) {
            served = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("items");
        }
        Article video = items.get(0);
        // Both sides are parsed into JSON trees before comparing, so differences in spacing
        // between the stored string and the file do not matter.
        assertEquals(served.get(0), JsonParser.parseString(video.getRawJson()));
        // The first item counts as video even though it also carries a thumbnail image.
        assertEquals(MediaItem.MediaType.VIDEO, video.getPrimaryMediaType());
        assertTrue(video.hasImage());
        assertEquals("http://localhost:8642/images/red.png", video.getThumbnailImage());
        assertEquals("http://localhost:8642/video/sample.mp4",
                Iterables.getOnlyElement(video.getMedia(MediaItem.MediaType.VIDEO)).getEntry().getUrl());
        assertEquals(MediaItem.MediaType.IMAGE, items.get(1).getPrimaryMediaType());

        // Each media element is an array holding one entry object; the three entries have class
        // "Audio", class "slideshow" and no class at all.
        Article other = DataUtils.gson().fromJson(
                "{\"guid\":\"x\",\"media\":[[{\"class\":\"Audio\"}],[{\"class\":\"slideshow\"}],[{}]]}", Article.class);
        assertEquals(MediaItem.MediaType.AUDIO, other.getMedia().get(0).getType());
        // A slideshow class and a missing class both come out as IMAGE, while the capitalised
        // "Audio" still maps to AUDIO.
        assertEquals(MediaItem.MediaType.IMAGE, other.getMedia().get(1).getType());
        assertEquals(MediaItem.MediaType.IMAGE, other.getMedia().get(2).getType());
        // Two IMAGE-typed entries are enough for hasMultipleImages to be true here.
        assertTrue(other.hasMultipleImages());
    }

    @Test
    public void mediaSurviveAParcelRoundTrip() throws IOException {
        // The video is the second media entry of the first feed item.
        MediaItem video = readFeed().getItems().get(0).getMedia().get(1);
        MediaItem copy = roundTrip(video);
        MediaEntry entry = copy.getEntry();
        assertEquals(MediaItem.MediaType.VIDEO, copy.getType());
        assertEquals("http://localhost:8642/video/sample.mp4", entry.getUrl());
        assertEquals("local-101-1", entry.getVideoId());
        assertEquals("video/mp4", entry.getMimeType());
        assertEquals("Local video report", entry.getTitle());

        // An empty MediaItem comes back with a null type, so a missing type must be written and
        // read without failing.
        assertNull(roundTrip(new MediaItem()).getType());
    }

    @Test
    public void youTubeIntentFallsBackToTheInAppBrowser() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        MediaEntry entry = readFeed().getItems().get(0).getMedia().get(1).getEntry();

        // No activity resolves the YouTube scheme yet, so the intent targets the in-app browser
        // with the entry's URL as its data.
        Intent browser = MediaEntry.getYouTubeIntent(context, entry);
        assertEquals(WebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(Uri.parse("http://localhost:8642/video/sample.mp4"), browser.getData());

        Intent youTube = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://local-101-1"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.player";
        app.activityInfo.name = "Player";
        // Once the package manager resolves a vnd.youtube URI built from the entry's video id, the
        // returned intent carries that URI instead.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(youTube, app);
        assertEquals(youTube.getData(), MediaEntry.getYouTubeIntent(context, entry).getData());
    }

    private static Feed readFeed() throws IOException {
        try (Reader reader = new FileReader(FEED)) {
            return DataUtils.gson().fromJson(reader, Feed.class);
        }
    }

    private static MediaItem roundTrip(MediaItem item) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; without rewinding, createFromParcel would read
        // past the written data.
        parcel.setDataPosition(0);
        MediaItem copy = MediaItem.CREATOR.createFromParcel(parcel);
        // The copy is already built, so the parcel can go back to the pool.
        parcel.recycle();
        return copy;
    }
}
