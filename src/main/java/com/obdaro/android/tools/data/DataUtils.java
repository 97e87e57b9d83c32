/*
 * Holds one shared Gson with an article adapter and a location adapter registered, so every caller
 * parses feed JSON the same way. The location adapter writes a location as an object with latitude
 * and longitude and reads such an object back.
 */
package com.obdaro.android.tools.data;

import android.location.Location;

import com.obdaro.android.mln.content.data.Article;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class DataUtils {
    /** Articles come out as ArticleData that keeps its raw JSON. Gson is thread safe. */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Article.class, new Article.ArticleGsonTypeAdpter())
            .registerTypeAdapter(Location.class, new LocationAdapter().nullSafe())
            .create();

    private DataUtils() {}

    public static Gson gson() {
        return GSON;
    }

    /** A media entry's location, in JSON {"latitude": .., "longitude": ..}. */
    private static final class LocationAdapter extends TypeAdapter<Location> {
        /**
         * nullSafe writes JSON null before this is reached, so location is never null here.
         */
        @Override
        public void write(JsonWriter out, Location location) throws IOException {
            out.beginObject()
                    .name("latitude").value(location.getLatitude())
                    .name("longitude").value(location.getLongitude())
                    .endObject();
        }

        @Override
        public Location read(JsonReader in) throws IOException {
            // Every read location gets this fixed provider name, and a missing key leaves that
            // coordinate at 0.
            Location location = new Location("feed");
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                if ("latitude".equals(name)) {
                    location.setLatitude(in.nextDouble());
                } else if ("longitude".equals(name)) {
                    location.setLongitude(in.nextDouble());
                } else {
                    // Other keys, such as an altitude, are skipped so that the reader stays
                    // positioned at the next name.
                    in.skipValue();
                }
            }
            // Must match beginObject, or the reader's position is wrong for the fields that
            // follow.
            in.endObject();
            return location;
        }
    }
}
