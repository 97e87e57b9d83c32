/*
 * Describes one subcategory by id, name, type and feed path; the constructor leaves its parent
 * null, and only a Category built around it sets the parent.
 */
package com.obdaro.android.mln.content.data;

import java.io.Serializable;

/**
 * A subcategory of a {@link Category}; its path is the URL of its feed.
 */
public class Subcategory implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum SubcategoryType {
        UNKNOWN,
        ARTICLE,
        PUSH
    }

    private final String mId;
    private final String mName;
    private final SubcategoryType mType;
    private final String mPath;
    /**
     * Package-private so Category's constructor can assign it; until then getParent returns null.
     */
    Category mParent;

    public Subcategory(String id, String name, SubcategoryType type, String path) {
        mId = id;
        mName = name;
        mType = type;
        mPath = path;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public SubcategoryType getType() {
        return mType;
    }

    public String getPath() {
        return mPath;
    }

    public Category getParent() {
        return mParent;
    }
}
