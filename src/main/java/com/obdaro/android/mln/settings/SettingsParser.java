package com.obdaro.android.mln.settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Reads a settings.gz stream: a gzip of one JSON object mapping setting keys to string values.
 */
public class SettingsParser {

    private SettingsParser() {
    }

    public static Map<String, String> parseApplicationSettings(InputStream stream) throws IOException {
        InputStreamReader reader = new InputStreamReader(new GZIPInputStream(stream), StandardCharsets.UTF_8);
        return new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {
        }.getType());
    }
}
