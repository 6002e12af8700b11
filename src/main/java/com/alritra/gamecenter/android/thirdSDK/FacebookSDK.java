/*
 * onApplicationCreate starts the Facebook SDK, registers this adapter and subscribes share; each
 * FB_SHARE_ENTITY event then opens a new ShareDialog on the event's activity. content turns share
 * data into Facebook's content, and convert maps each channel-data value so that nested shares
 * also become content and lists are rebuilt item by item. command needs a signed-in token and
 * answers asynchronously from Graph's friends request.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;

import com.alritra.gamecenter.android.thirdSDK.manager.ExtendSDKs;
import com.alritra.gamesdk.event.EventBus;
import com.alritra.gamesdk.event.EventHandler;
import com.alritra.gamesdk.event.data.FacebookShareData;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Facebook: shares what the topic FB_SHARE_ENTITY carries through Facebook's share dialog and
 * tells the share's own callback the outcome (a cancel is error code "1002", a failure "1001").
 * Registered under "facebook" with ExtendSDKs, it answers the command "getFBFriendList" with the
 * signed-in account's friends who play, [{"id","name"}], or 1 when no account is signed in.
 */
public class FacebookSDK implements SDK, SDKExtend {
    /**
     * Set on the first onApplicationCreate, so the share handler is subscribed only once per
     * adapter object, however often that method is called.
     */
    private boolean subscribed;

    @Override
    public void onApplicationCreate(Application application) {
        FacebookSdk.sdkInitialize(application);
        ExtendSDKs.get().regist("facebook", this);
        if (!subscribed) {
            subscribed = true;
            EventBus.subscribe("FB_SHARE_ENTITY", (EventHandler<FacebookShareData>) this::share);
        }
    }

    private void share(final FacebookShareData data) {
        // Read once here; all three dialog outcomes report to it with the same data.
        final FacebookShareData.ShareResultCallback callback = data.getShareResultCallback();
        ShareDialog dialog = new ShareDialog(data.getActivity());
        // The callback is registered before show, so the outcome of this dialog reaches it.
        dialog.registerCallback(new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                callback.onShareSuccess(data);
            }

            @Override
            public void onCancel() {
                callback.onShareFail(data, "1002", "share canceled");
            }

            @Override
            public void onError(FacebookException error) {
                callback.onShareFail(data, "1001", error.getMessage());
            }
        });
        dialog.show(content(data));
    }

    /** The share as Facebook's content: its type, its media and its fields, photos converted too. */
    private static ShareContent content(FacebookShareData data) {
        Map<String, Object> fields = new HashMap<>();
        // Every channel-data value goes through convert, so the content's fields hold the
        // converted values rather than the originals.
        for (Map.Entry<String, Object> field : data.getChannelData().entrySet()) {
            fields.put(field.getKey(), convert(field.getValue()));
        }
        // Image is checked before video; any other share is taken as a message share and
        // contributes its link.
        if (data instanceof FacebookShareData.FacebookShareImageContent) {
            return new ShareContent("image", ((FacebookShareData.FacebookShareImageContent) data).image, fields);
        } else if (data instanceof FacebookShareData.FacebookShareVideoContent) {
            return new ShareContent("video", ((FacebookShareData.FacebookShareVideoContent) data).video, fields);
        }
        return new ShareContent("text", ((FacebookShareData.FacebookShareMessageContent) data).link, fields);
    }

    /**
     * Recursion stops at values that are neither shares nor lists, which are returned unchanged; a
     * list inside a list is converted at each depth.
     */
    private static Object convert(Object value) {
        if (value instanceof FacebookShareData) {
            return content((FacebookShareData) value);
        } else if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value) {
                out.add(convert(item));
            }
            return out;
        }
        return value;
    }

    @Override
    public void command(final LoginEventData.Login login) {
        // Only the plain word getFBFriendList is accepted, not a JSON action, and nothing is
        // requested when there is no listener.
        if (!"getFBFriendList".equals(login.thirdExtendInfo) || login.extend == null) {
            return;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            login.extend.callback(1, "no Facebook account signed in");
            return;
        }
        // Graph calls back with a null list when the request fails; the listener then gets 1 and
        // the response as text.
        GraphRequest.newMyFriendsRequest(token, (friends, response) -> {
            if (friends == null) {
                login.extend.callback(1, String.valueOf(response));
            } else {
                // On success the array's text is passed on as it is.
                login.extend.callback(0, friends.toString());
            }
        }).executeAsync();
    }

    /**
     * Empty hooks: this adapter does all its work in onApplicationCreate, share and command.
     */
    @Override
    public void onAttachBaseContext(Context base, Application application) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onActivityCreate(Activity activity) {
    }
}
