/*
 * Runs the front page under Robolectric with native graphics and checks it against the served
 * content. The expected names come straight from the server's content file, taking every category
 * except those of type 5. The test then polls the visible texts in the view tree until all of them
 * appear, and draws the decor view into a bitmap to write as a PNG.
 */
package com.obdaro.android.mln;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The start example: launches the launcher activity against the backend replacement, waits for the
 * front page to fill, prints the texts on screen and saves a screenshot to target/front-page.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void frontPageShowsTheServedCategories() throws Exception {
        // The server must be running before the activity is built, so that the app's requests
        // reach it.
        TestSupport.server();
        List<String> expected = new ArrayList<>();
        try (FileReader reader = new FileReader("stubs/server/site/content.json")) {
            for (JsonElement cat : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("categories")) {
                // Type 5 categories are left out of the expected names; the test only requires the
                // other names to be present, not these to be absent.
                if (cat.getAsJsonObject().get("type").getAsInt() != 5) {
                    expected.add(cat.getAsJsonObject().get("name").getAsString());
                }
            }
        }
        FrontPageActivity activity = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Polls for up to 30 seconds, idling the main looper between checks, because the content
        // arrives from background work.
        TestSupport.waitFor(() -> texts(root).containsAll(expected), 30000);

        System.out.println("Front page shows: " + texts(root));
        // Uses the root's laid-out size; a width or height of zero would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target", "front-page.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        // A non-empty file shows that the PNG was actually written.
        assertTrue(file.length() > 0);
    }

    private static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        // Only shown text views with non-empty text count, so hidden views and blank labels are
        // skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        // Recurses depth-first, so texts come out in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }
}
