package com.obdaro.android.mln.video;

import com.obdaro.android.mln.content.data.Article;
import com.google.common.collect.ImmutableList;

/**
 * Picks the video entry of an article that the platform's player handles best.
 */
public final class VideoFilter {

    /** Mime types the platform's VideoView plays, the most widely supported first. */
    private static final ImmutableList<String> COMPATIBLE_TYPES = ImmutableList.of("video/mp4", "video/3gpp", "video/webm");

    private VideoFilter() {
    }

    /**
     * The entry of the article's video media whose mime type comes first in COMPATIBLE_TYPES, or null
     * when no entry has one of them.
     */
    public static Article.MediaEntry getMostCompatibleVideoEntry(Article article) {
        Article.MediaEntry best = null;
        int bestRank = COMPATIBLE_TYPES.size();
        for (Article.MediaItem item : article.getMedia(Article.MediaItem.MediaType.VIDEO)) {
            for (Article.MediaEntry entry : item.getEntries()) {
                int rank = COMPATIBLE_TYPES.indexOf(entry.getMimeType());
                if (rank >= 0 && rank < bestRank) {
                    best = entry;
                    bestRank = rank;
                }
            }
        }
        return best;
    }
}
