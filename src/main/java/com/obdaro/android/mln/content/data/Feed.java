/*
 * Holds one served feed; the fields have no setters, match the JSON keys and are returned as set,
 * so each getter may return null.
 */
package com.obdaro.android.mln.content.data;

import java.util.List;

/**
 * One subcategory feed as served: {"firstImage", "firstDescription", "items": [article...]}.
 */
public class Feed {
    private String firstImage;
    private String firstDescription;
    private List<Article> items;

    public String getFirstImage() {
        return firstImage;
    }

    public String getFirstDescription() {
        return firstDescription;
    }

    public List<Article> getItems() {
        return items;
    }
}
