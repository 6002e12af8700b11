/*
 * Holds one Facebook share as a mutable object. A subclass fixes the shared media (a link, an
 * image or a video), and setters add the activity to share from, the callback that hears the
 * outcome and optional fields keyed by the FBShareConstants names. The callback gets the share
 * object itself back, so one callback can serve several shares and still tell which one ended.
 */
package com.alritra.gamesdk.event.data;

import android.app.Activity;
import android.net.Uri;

import java.util.HashMap;

/** A Facebook share: its content, the fields set by name, and where the result goes. */
public abstract class FacebookShareData {
    protected Activity activity;
    protected ShareResultCallback shareResultCallback;
    /**
     * Keeps one value per key, so setting a key again replaces the earlier value. getChannelData
     * returns this map itself rather than a copy, so changes made through the getter reach the
     * share.
     */
    protected final HashMap<String, Object> channelData = new HashMap<>();

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setShareResultCallback(ShareResultCallback callback) {
        this.shareResultCallback = callback;
    }

    public void setChannelData(String key, Object value) {
        channelData.put(key, value);
    }

    public Activity getActivity() {
        return activity;
    }

    public ShareResultCallback getShareResultCallback() {
        return shareResultCallback;
    }

    public HashMap<String, Object> getChannelData() {
        return channelData;
    }

    /**
     * Both methods receive the share they belong to. A failure adds an error code and a message,
     * both strings.
     */
    public interface ShareResultCallback {
        void onShareSuccess(FacebookShareData shareEntity);

        void onShareFail(FacebookShareData shareEntity, String errorCode, String errorMsg);
    }

    /**
     * Each subclass sets its media once, in a final field at construction. The activity, callback
     * and channel fields still go through the shared setters afterwards.
     */
    public static class FacebookShareMessageContent extends FacebookShareData {
        public final String link;

        public FacebookShareMessageContent(String link) {
            this.link = link;
        }
    }

    public static class FacebookShareImageContent extends FacebookShareData {
        public final Uri image;

        public FacebookShareImageContent(Uri image) {
            this.image = image;
        }
    }

    public static class FacebookShareVideoContent extends FacebookShareData {
        public final Uri video;

        public FacebookShareVideoContent(Uri video) {
            this.video = video;
        }
    }

    /** Names of the fields setChannelData takes. */
    public static final class FBShareConstants {
        /**
         * setChannelData does not check keys against these names, so a key outside this list is
         * stored like any other.
         */
        public static final String QUOTE = "quote";
        public static final String OTHER_PHOTOS = "otherPhotos";
        public static final String CAPTION = "caption";
        public static final String USER_GENERATED = "userGenerated";
        public static final String CONTENT_TITLE = "contentTitle";
        public static final String CONTENT_DESCRIPTION = "contentDescription";
        public static final String PREVIEW_PHOTO = "previewPhoto";
        public static final String LINK_URI = "linkUri";
        public static final String HASH_TAG = "hashTag";
        public static final String PAGE_ID = "pageId";
        public static final String PLACE_ID = "placeId";
        public static final String REF = "ref";
        public static final String PEOPLE_IDS = "peopleIds";

        private FBShareConstants() {
        }
    }
}
