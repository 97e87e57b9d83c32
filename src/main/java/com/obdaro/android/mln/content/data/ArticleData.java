/*
 * Implements Article as a plain object filled by Gson, plus a few derived values. The thumbnail
 * URL and the HTML-free text are computed on first request and cached in fields. All media
 * questions go through getMedia(types), which returns a lazily filtered view of the media list.
 * Two articles are equal when their guids are equal.
 */
package com.obdaro.android.mln.content.data;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ArticleData implements Article {

    /**
     * Matches from a '<' to the nearest following '>'. For example, "<p>Hi <b>you</b></p>" becomes
     * "Hi you".
     */
    private static final String HTML_STRIP_REGEX = "\\<.*?>";
    private static AtomicInteger idGenerator = new AtomicInteger(1);

    private String guid;
    private String author;
    private String content;
    private String pubDate;
    /**
     * Read from the JSON key "pubDateEpochMs" and may be absent, which is why getPubEpoch wraps it
     * in an Optional.
     */
    @SerializedName("pubDateEpochMs") private Long pubEpoch;
    private String link;
    private String title;
    private String pushId;
    private List<MediaItem> media;

    /**
     * Cache filled by getThumbnailImage. It stays null when no image URL is found, so the lookup
     * runs again on every later call.
     */
    private String thumbnail = null;
    private String nonHTMLContent = null;

    /**
     * Filled by the Gson adapter in Article after deserialization, which overwrites anything Gson
     * set here.
     */
    @Expose(serialize = false, deserialize = false)
    private String mRawJson;

    @Override
    public String getShareLink() {
        return getLink();
    }

    @Override
    public String getShareTitle() {
        return getTitle();
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public void setGuid(final String guid) {
        this.guid = guid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(final String title) {
        this.title = title;
    }

    @Override
    public String getPubDate() {
        return pubDate;
    }

    @Override
    public void setPubDate(final String pubDate) {
        this.pubDate = pubDate;
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public void setLink(final String link) {
        this.link = link;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void setContent(final String content) {
        this.content = content;
    }

    @Override
    public List<MediaItem> getMedia() {
        return media;
    }

    @Override
    public void setMedia(final List<MediaItem> media) {
        this.media = media;
    }

    @Override
    public Optional<Long> getPubEpoch() {
        return Optional.fromNullable(pubEpoch);
    }

    @Override
    public String getThumbnailImage() {
        if (thumbnail == null) {
            thumbnail = resolveThumbnailUrl();
        }
        return thumbnail;
    }

    @Override
    public String getRawJson() {
        return mRawJson;
    }

    @Override
    public void setRawJson(final String rawJson) {
        mRawJson = rawJson;
    }

    /**
     * Compares only guids. Any two ArticleData objects with equal guids are equal, including two
     * whose guids are both null.
     */
    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        if (this != o) {
            if (o instanceof ArticleData) {
                final ArticleData that = (ArticleData) o;
                result = Objects.equal(guid, that.guid);
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public String getContentWithoutHTML() {
        // Strips tags and trims the result once, then reuses the cached value. When content is
        // null or empty, nothing is cached and an empty string is returned.
        if (nonHTMLContent == null && !Strings.isNullOrEmpty(content)) {
            String htmlLessContent = content.replaceAll(HTML_STRIP_REGEX, "");
            if (htmlLessContent != null) {
                htmlLessContent = htmlLessContent.trim();
                nonHTMLContent = htmlLessContent;
            }
        }
        return Strings.nullToEmpty(nonHTMLContent);
    }

    /**
     * Uses the URL of the first entry in the first IMAGE media item. It returns null when there is
     * no image item or that item has no entries.
     */
    private String resolveThumbnailUrl() {
        String result = null;
        final MediaItem img = Iterables.getFirst(getMedia(MediaItem.MediaType.IMAGE), null);
        if (img != null) {
            final MediaEntry entry = img.getEntry();
            if (entry != null) {
                result = entry.getUrl();
            }
        }
        return result;
    }

    @Override
    public @Nonnull Iterable<MediaItem> getMedia(final MediaItem.MediaType... type) {
        Iterable<MediaItem> result = ImmutableList.of();
        if (media != null) {
            Predicate<MediaItem> predicate = Predicates.alwaysFalse();
            for (final MediaItem.MediaType mediaType : type) {
                predicate = Predicates.or(new MediaItemOfTypePredicate(mediaType), predicate);
            }
            result = Iterables.filter(media, predicate);
        }
        return result;
    }

    @Override
    public MediaItem.MediaType getPrimaryMediaType() {
        // Video takes precedence over audio. Everything else, including an article with no media
        // at all, reports IMAGE.
        return hasVideoMedia() ? MediaItem.MediaType.VIDEO : (hasAudioMedia() ? MediaItem.MediaType.AUDIO
                : MediaItem.MediaType.IMAGE);
    }

    @Override
    public boolean hasAudioMedia() {
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.AUDIO));
    }

    @Override
    public boolean hasImage() {
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.IMAGE));
    }

    @Override
    public boolean hasMultimedia() {
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.VIDEO))
                || !Iterables.isEmpty(getMedia(MediaItem.MediaType.AUDIO));
    }

    @Override
    public boolean hasMultipleImages() {
        // Counts media items, not entries. One IMAGE item holding three entries gives false, while
        // two IMAGE items give true.
        return Iterables.size(getMedia(MediaItem.MediaType.IMAGE)) > 1;
    }

    @Override
    public boolean hasVideoMedia() {
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.VIDEO));
    }

    private static class MediaItemOfTypePredicate implements Predicate<MediaItem> {
        private final MediaItem.MediaType type;

        private MediaItemOfTypePredicate(@Nonnull final MediaItem.MediaType type) {
            Preconditions.checkNotNull(type);
            this.type = type;
        }

        @Override
        public boolean apply(@Nullable final MediaItem input) {
            return input != null && type.equals(input.getType());
        }
    }
}
