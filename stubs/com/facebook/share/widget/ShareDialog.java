package com.facebook.share.widget;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's ShareDialog. The outcome goes to the registered callback at once
 * rather than through a callback manager and the activity's result. It checks the content as
 * Facebook does (a photo or video needs its Uri, a local one an existing file; a text share its
 * text or link), prints what it posts, and answers with a post id, or cancels when the system
 * property standin.facebook.answer is "cancel".
 */
public class ShareDialog {
    /** What was posted, oldest first. */
    public static final List<ShareContent> posted = Collections.synchronizedList(new ArrayList<>());
    private static int sPosts;
    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String problem = problem(content);
            if (problem != null) {
                System.out.println("facebook share: refused " + content + ": " + problem);
                callback.onError(new FacebookException(problem));
            } else if ("cancel".equals(System.getProperty("standin.facebook.answer"))) {
                System.out.println("facebook share: cancelled " + content);
                callback.onCancel();
            } else {
                AccessToken token = AccessToken.getCurrentAccessToken();
                String postId = (token == null ? "0" : token.getUserId()) + "_" + (++sPosts);
                posted.add(content);
                System.out.println("facebook share: posted " + postId + " " + content + " from " + activity.getClass().getName());
                callback.onSuccess(new Sharer.Result());
            }
        });
    }

    private static String problem(ShareContent content) {
        if ("text".equals(content.type)) {
            return TextUtils.isEmpty((String) content.media) && content.fields.get("linkUri") == null ? "nothing to share" : null;
        }
        String problem = media(content);
        Object others = content.fields.get("otherPhotos");
        if (others instanceof List) {
            for (Object photo : (List<?>) others) {
                if (problem == null && photo instanceof ShareContent) {
                    problem = media((ShareContent) photo);
                }
            }
        }
        return problem;
    }

    private static String media(ShareContent content) {
        if (!(content.media instanceof Uri)) {
            return content.type + " has no media";
        }
        Uri uri = (Uri) content.media;
        return "file".equals(uri.getScheme()) && !new File(uri.getPath()).isFile() ? "no file " + uri.getPath() : null;
    }
}
