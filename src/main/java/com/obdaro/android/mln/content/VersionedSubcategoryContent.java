/*
 * Holds one snapshot of a subcategory's content: its articles, checksum, update time, first
 * description, first image and last local access time. Instances come only from Builder, which
 * fills one private instance through its setters and hands that same object out from build().
 * buildFromExisting copies every value from an earlier snapshot and replaces only the last access
 * time. EMPTY_CONTENT stands for "no content yet": it overrides every getter with fixed values and
 * reports isEmpty as true.
 */
package com.obdaro.android.mln.content;

import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.Article;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.joda.time.LocalDateTime;

public class VersionedSubcategoryContent {
    /**
     * Shared placeholder with no articles and no last access time; its update time is read from
     * the clock on each call, so two calls can return different times.
     */
    public static VersionedSubcategoryContent EMPTY_CONTENT = new VersionedSubcategoryContent() {

        // Fetched once, when this placeholder instance is created during class initialization.
        private final Clock clock = MobileLocalNews.getClock();

        @Override
        public String getChecksum() {
            return "";
        }

        @Override
        public List<Article> getArticles() {
            return ImmutableList.of();
        }

        @Override
        public LocalDateTime getUpdateTime() {
            return clock.now();
        }

        @Override
        public String getFirstDescription() {
            return "";
        }

        @Override
        public String getFirstImage() {
            return "";
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public Optional<Long> getLastLocalAccess() {
            return Optional.absent();
        }


    };

    /**
     * Null until setChecksum is called; setChecksum refuses null, so a built instance holds either
     * a real value or null if never set.
     */
    private String mChecksum;
    /**
     * Starts as an empty immutable list so isEmpty and getArticles never see null, even when
     * addArticles is never called.
     */
    private List<Article> mArticles = ImmutableList.of();
    private LocalDateTime mUpdateTime;
    private String mFirstDescription;
    private String mFirstImage;
    private Optional<Long> mLastLocalAccess = Optional.absent();

    /**
     * Private so that only Builder and EMPTY_CONTENT can create instances.
     */
    private VersionedSubcategoryContent() {
        // private constructor
    }

    /**
     * The existing snapshot must report a non-null checksum, because setChecksum rejects null with
     * a NullPointerException. Copying EMPTY_CONTENT yields a snapshot whose update time is the
     * moment of the copy.
     */
    public static VersionedSubcategoryContent buildFromExisting(VersionedSubcategoryContent existing,
            Optional<Long> lastAccessTime) {
        return builder().addArticles(existing.getArticles())
                .setChecksum(existing.getChecksum())
                .setFirstDescription(existing.getFirstDescription())
                .setFirstImage(existing.getFirstImage())
                .setUpdateTime(existing.getUpdateTime())
                .setLastAccessTime(lastAccessTime)
                .build();
    }

    public String getChecksum() {
        return mChecksum;
    }

    /**
     * True when the article list is empty, whatever the checksum or other fields hold.
     */
    public boolean isEmpty() {
        return mArticles.isEmpty();
    }

    public List<Article> getArticles() {
        return mArticles;
    }

    public LocalDateTime getUpdateTime() {
        return mUpdateTime;
    }

    public String getFirstDescription() {
        return mFirstDescription;
    }

    public String getFirstImage() {
        return mFirstImage;
    }

    public Optional<Long> getLastLocalAccess() {
        return mLastLocalAccess;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        VersionedSubcategoryContent result;

        private Builder() {
            // build() returns this very object, so setter calls made after build() also change the
            // instance already handed out.
            result = new VersionedSubcategoryContent();
        }

        /**
         * Each call replaces the stored list rather than appending to it. The list is copied into
         * an ImmutableList, which throws on a null list and on any null element.
         */
        public Builder addArticles(List<Article> addArticles) {
            Preconditions.checkNotNull(addArticles);
            result.mArticles = ImmutableList.copyOf(addArticles);
            return this;
        }

        public Builder setChecksum(String checksum) {
            result.mChecksum = Preconditions.checkNotNull(checksum);
            return this;
        }

        public Builder setFirstDescription(String description) {
            result.mFirstDescription = description;
            return this;
        }

        public Builder setFirstImage(String image) {
            result.mFirstImage = image;
            return this;
        }

        public Builder setUpdateTime(LocalDateTime updateTime) {
            result.mUpdateTime = updateTime;
            return this;
        }

        public Builder setLastAccessTime(Optional<Long> lastAccessTime) {
            result.mLastLocalAccess = lastAccessTime;
            return this;
        }

        public VersionedSubcategoryContent build() {
            return result;
        }
    }
}
