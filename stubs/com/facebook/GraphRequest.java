package com.facebook;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest, for /me/friends only: the signed-in account's
 * friends who also play, "id:name,id:name" from FacebookSdk's setting standin.facebook.friends /
 * standin_facebook_friends, answered on the main thread as [{"id","name"}].
 */
public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONArrayCallback callback;

    private GraphRequest(AccessToken token, GraphJSONArrayCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Returns nothing in this stub, unlike the Facebook SDK, whose executeAsync returns a
     * GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONArray friends = new JSONArray();
            try {
                for (String friend : FacebookSdk.setting("standin.facebook.friends", "standin_facebook_friends").split(",")) {
                    if (!TextUtils.isEmpty(friend.trim())) {
                        String[] f = friend.trim().split(":", 2);
                        friends.put(new JSONObject().put("id", f[0]).put("name", f.length > 1 ? f[1] : ""));
                    }
                }
            } catch (JSONException e) {
                callback.onCompleted(null, new GraphResponse(String.valueOf(e)));
                return;
            }
            String raw = "/" + token.getUserId() + "/friends " + friends;
            System.out.println("facebook graph: " + raw);
            callback.onCompleted(friends, new GraphResponse(raw));
        });
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }
}
