package com.facebook.share.model;

import java.util.Map;

/**
 * Stand-in for the Facebook SDK's share content, reduced to one class for what the Facebook
 * adapter hands on: a type ("text", "image" or "video"), its media (the text, or the Uri of the
 * photo or video) and its fields by name (quote, hashtag, linkUri, otherPhotos, previewPhoto...),
 * whose values may be further ShareContent photos.
 */
public class ShareContent {
    public final String type;
    public final Object media;
    public final Map<String, Object> fields;

    public ShareContent(String type, Object media, Map<String, Object> fields) {
        this.type = type;
        this.media = media;
        this.fields = fields;
    }

    @Override
    public String toString() {
        return type + "{" + media + ", " + fields + "}";
    }
}
