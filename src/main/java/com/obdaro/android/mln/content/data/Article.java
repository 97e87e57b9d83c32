/*
 * Describes a news article as read from JSON, along with the media attached to it.
 * ArticleGsonTypeAdpter turns a JSON element into an ArticleData and keeps the element's original
 * text on it. Media is nested two levels deep: each MediaItem is a list of MediaEntry objects plus
 * a type and an order, and a MediaItem's type is taken from its first entry. Both media classes
 * can be written to and read back from an Android Parcel, and MediaItemOfTypePredicate keeps only
 * the items of one type.
 */
package com.obdaro.android.mln.content.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obdaro.android.mln.content.Shareable;
import com.obdaro.android.mln.web.browser.WebBrowserActivity;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Article extends Serializable, Shareable {

    public String getAuthor();

    public String getContent();

    public String getContentWithoutHTML();

    public String getGuid();

    public String getLink();

    public List<MediaItem> getMedia();

    public String getPubDate();

    public Optional<Long> getPubEpoch();

    public String getTitle();

    public void setContent(String content);

    public void setGuid(String guid);

    public void setLink(String link);

    public void setPubDate(String pubDate);

    public void setTitle(String title);

    public void setMedia(List<MediaItem> media);

    public String getThumbnailImage();

    public String getRawJson();

    public void setRawJson(String json);

    @Nonnull
    public Iterable<MediaItem> getMedia(MediaItem.MediaType... type);

    public MediaItem.MediaType getPrimaryMediaType();

    public boolean hasAudioMedia();

    public boolean hasImage();

    public boolean hasMultimedia();

    public boolean hasMultipleImages();

    public boolean hasVideoMedia();

    @Override
    String getShareLink();

    @Override
    String getShareTitle();

    /**
     * Deserializes into the concrete ArticleData, then saves the untouched JSON text so the
     * article can be shown or stored again in exactly the form it arrived.
     */
    class ArticleGsonTypeAdpter implements JsonDeserializer<Article> {
        @Override
        public Article deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {
            // Asking the context for ArticleData rather than Article makes Gson fill the concrete
            // class's fields directly instead of calling back into this adapter.
            final ArticleData result = context.deserialize(json, ArticleData.class);
            result.setRawJson(json.toString());
            return result;
        }
    }

    /**
     * One media file with its URL, MIME type, credit, caption, size and optional video id. Its
     * JSON field "class" is kept as raw text and is turned into a MediaType only when it is read.
     */
    class MediaEntry implements Parcelable, Shareable {
        private String url;
        private String bitrate;
        /**
         * Mapped from the JSON key "class", which cannot be used as a Java field name.
         */
        @SerializedName("class") private String mediaClass;
        private String type;
        private String credit;
        private String description;
        private Location location;
        private String title;
        private Integer width;
        private Integer height;
        private String videoId;

        public String getUrl() {
            return url;
        }

        public void setUrl(final String url) {
            this.url = url;
        }

        /**
         * Returns the JSON "type" field, which holds the MIME type, not the media class.
         */
        public String getMimeType() {
            return type;
        }

        public void setType(final String type) {
            this.type = type;
        }

        public String getCredit() {
            return credit;
        }

        public void setCredit(final String credit) {
            this.credit = credit;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(final String description) {
            this.description = description;
        }

        public String getVideoId() {
            return videoId;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Matches the stored text against the enum names, ignoring case, and falls back to IMAGE
         * when the text is null or matches nothing. For example, "Video" gives VIDEO, while
         * "gallery" or a missing value gives IMAGE.
         */
        public MediaItem.MediaType getMediaClass() {
            MediaItem.MediaType result = MediaItem.MediaType.IMAGE;
            for (final MediaItem.MediaType type : MediaItem.MediaType.values()) {
                if (type.name().equalsIgnoreCase(mediaClass)) {
                    result = type;
                    break;
                }
            }
            return result;
        }

        public void setMediaClass(final MediaItem.MediaType mediaType) {
            mediaClass = mediaType.name();
        }

        /**
         * Entries have nothing to share, so both share methods return null.
         */
        @Override
        public String getShareLink() {
            return null;
        }

        @Override
        public String getShareTitle() {
            return null;
        }

        /**
         * Throws NullPointerException when the entry has no video id. It first builds an intent
         * for a vnd.youtube: URI. When no installed activity can handle that intent, it opens the
         * entry's plain URL in WebBrowserActivity instead.
         */
        public static Intent getYouTubeIntent(final Context context, final MediaEntry entry) {
            Preconditions.checkNotNull(entry.videoId);
            final String videoId = entry.getVideoId();
            Intent result = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId));
            final PackageManager packageManager = context.getPackageManager();
            final ResolveInfo resolveInfo = packageManager.resolveActivity(result, 0);
            if (resolveInfo == null) {
                // user does not have youtube installed
                final String videoUrl = entry.url;
                result = new Intent(context, WebBrowserActivity.class);
                result.setData(Uri.parse(videoUrl));
            }
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // The write order here must exactly match the read order in CREATOR below, because the
            // parcel is read back field by field with no names. Adding a field means adding it at
            // the same place in both methods.
            dest.writeValue(url);
            dest.writeValue(type);
            dest.writeValue(credit);
            dest.writeValue(description);
            dest.writeValue(mediaClass);
            dest.writeValue(bitrate);
            dest.writeValue(location);
            dest.writeValue(title);
            dest.writeValue(width);
            dest.writeValue(height);
            dest.writeValue(videoId);
        }

        public static final Parcelable.Creator<MediaEntry> CREATOR = new Parcelable.Creator<MediaEntry>() {
            @Override
            public MediaEntry createFromParcel(final Parcel source) {
                final MediaEntry result = new MediaEntry();
                // Each cast depends on the value written at the same position in writeToParcel. If
                // the two orders drift apart, this throws ClassCastException or silently swaps
                // fields.
                result.url = (String) source.readValue(null);
                result.type = (String) source.readValue(null);
                result.credit = (String) source.readValue(null);
                result.description = (String) source.readValue(null);
                result.mediaClass = (String) source.readValue(null);
                result.bitrate = (String) source.readValue(null);
                result.location = (Location) source.readValue(null);
                result.title = (String) source.readValue(null);
                result.width = (Integer) source.readValue(null);
                result.height = (Integer) source.readValue(null);
                result.videoId = (String) source.readValue(null);
                return result;
            }

            @Override
            public MediaEntry[] newArray(final int size) {
                return new MediaEntry[size];
            }
        };
    }

    /**
     * A group of media entries treated as one item, with a type and a display order. Its type is
     * recomputed from the first entry whenever getType is called.
     */
    class MediaItem extends ArrayList<MediaEntry> implements Parcelable {
        private MediaType type;
        private int order;

        public enum MediaType {
            IMAGE,
            VIDEO,
            AUDIO
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // Writes the entries, then a 0/1 flag for whether a type is present, then the type's
            // name when present, then the order. CREATOR reads them back in the same sequence.
            dest.writeTypedList(this);
            if (type == null) {
                dest.writeInt(0);
            } else {
                dest.writeInt(1);
                dest.writeString(type.name());
            }
            dest.writeInt(order);
        }

        /**
         * Returns a copy, so changes to the result do not affect this item. The copy throws if any
         * entry is null.
         */
        public List<MediaEntry> getEntries() {
            return ImmutableList.copyOf(this);
        }

        /**
         * Returns the first entry, or null when the item holds no entries.
         */
        public MediaEntry getEntry() {
            return Iterables.getFirst(this, null);
        }

        public int getOrder() {
            return order;
        }

        /**
         * When at least one entry exists, this overwrites the stored type with the first entry's
         * media class, so it never returns null. With no entries it returns whatever type was
         * stored, which may be null.
         */
        public MediaType getType() {
            final MediaEntry entry = getEntry();
            if (entry != null) {
                type = entry.getMediaClass();
            }
            return type;
        }

        public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
            @Override
            public MediaItem createFromParcel(final Parcel source) {
                final MediaItem result = new MediaItem();
                source.readTypedList(result, MediaEntry.CREATOR);
                final int pop = source.readInt();
                // A flag of 1 means a type name follows; any other value leaves the type null.
                // valueOf throws if the name does not match a MediaType constant.
                if (pop == 1) {
                    result.type = MediaType.valueOf(source.readString());
                } else {
                    result.type = null;
                }
                result.order = source.readInt();
                return result;
            }

            @Override
            public MediaItem[] newArray(final int size) {
                return new MediaItem[size];
            }
        };
    }

    /**
     * Keeps only the media items whose computed type equals the given type. A null item never
     * matches, and an item with no entries matches only when its stored type is equal.
     */
    class MediaItemOfTypePredicate implements Predicate<MediaItem> {
        private final MediaItem.MediaType type;

        /**
         * Private, so only code inside Article can create one; a null type fails at once rather
         * than at filtering time.
         */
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
