package com.obdaro.android.mln.session.events;

/**
 * A content event with a fixed action: an article viewed or a media item played.
 */
public class ContentEvent extends BaseMLNContentEvent {
    public static final String ACTION_ARTICLE_VIEWED = "Article Viewed";
    public static final String ACTION_MEDIA_PLAYED = "Media Played";
    private final String mAction;

    public ContentEvent(String action, String catId, String catName, String subcatId,
                        String subcatName, String contentLink, String sessionId, long timestamp) {
        super(catId, catName, subcatId, subcatName, contentLink, sessionId, timestamp);
        mAction = action;
    }

    @Override
    public String getEventAction() {
        return mAction;
    }
}
