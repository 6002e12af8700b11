/*
 * Bridges the game's WeChat share events and extend commands to an IWXAPI instance.
 * onApplicationCreate builds and registers the api from the app id setting and adds the adapter to
 * ExtendSDKs. It then subscribes three EventBus handlers, and only on the first call. Each handler
 * builds a field map, with thumb supplying the thumbnail part, and passes it to share, which hands
 * it to api.sendReq with answer as the reply path. answer and command both report through
 * callbacks fetched at the moment of reply.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.alritra.gamecenter.android.thirdSDK.manager.ExtendSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKCallBacks;
import com.alritra.gamesdk.event.EventBus;
import com.alritra.gamesdk.event.EventHandler;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.event.data.WeixinShareData;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat: shares what the topics WEIXIN_SHARE_URL, WEIXIN_SHARE_PICTURE and WEIXIN_SHARE_MINI
 * carry through the WeChat app registered with the setting ty_weixin_app_id, and tells the share
 * callback (SDKCallBacks' Weixin) WeChat's answer: 0 sent, -2 cancelled, -3 not taken. Registered
 * under "weixin" with ExtendSDKs, it answers {"action":"isWxInstalled"}: 0 installed, 1 not.
 */
public class WeixinSDK implements SDK, SDKExtend {
    /**
     * Replaced on every onApplicationCreate; the share handlers read this field when they run, so
     * they always use the latest instance.
     */
    private IWXAPI api;
    /**
     * Keeps EventBus from getting a second set of handlers when onApplicationCreate runs again,
     * which would send each share twice.
     */
    private boolean subscribed;

    @Override
    public void onApplicationCreate(Application application) {
        // ThirdSDKManager sets its context before calling the adapters' onApplicationCreate, so
        // the setting can be read here.
        String appId = ThirdSDKManager.getString("ty_weixin_app_id");
        api = WXAPIFactory.createWXAPI(application, appId, true);
        api.registerApp(appId);
        // Registered on every call, so the latest instance answers "weixin" commands; a later
        // registration under the same key replaces an earlier one.
        ExtendSDKs.get().regist("weixin", this);
        if (subscribed) {
            return;
        }
        subscribed = true;
        EventBus.subscribe("WEIXIN_SHARE_URL", (EventHandler<WeixinShareData.UrlData>) data -> {
            // Starts from the thumbnail map, then adds the page fields to it.
            Map<String, Object> fields = thumb(data.picRes, data.picResPath);
            fields.put("webpageUrl", data.url);
            fields.put("description", data.des);
            share("webpage", fields, data.type);
        });
        EventBus.subscribe("WEIXIN_SHARE_PICTURE", (EventHandler<WeixinShareData.PicData>) data -> {
            Map<String, Object> fields = new HashMap<>();
            fields.put("imagePath", data.path);
            fields.put("title", data.title);
            fields.put("description", data.des);
            share("image", fields, data.type);
        });
        EventBus.subscribe("WEIXIN_SHARE_MINI", (EventHandler<WeixinShareData.MiniData>) data -> {
            // Passing 0 as the resource means a mini program share can only take its thumbnail
            // from a file path.
            Map<String, Object> fields = thumb(0, data.picResPath);
            fields.put("userName", data.appId);
            fields.put("path", data.miniPath);
            fields.put("miniprogramType", data.miniProgramType);
            fields.put("title", data.title);
            fields.put("description", data.des);
            // The scene is fixed at 0, so mini program shares go to a chat whatever the event data
            // holds.
            share("miniProgram", fields, 0);
        });
    }

    /** The thumbnail: a file, else a drawable of the app (0: none). */
    private static Map<String, Object> thumb(int picRes, String picResPath) {
        Map<String, Object> fields = new HashMap<>();
        // A non-empty path wins over the resource; for example (null, 5) gives {thumbRes=5} and
        // (null, 0) gives an empty map that the caller still fills.
        if (picResPath != null && !picResPath.isEmpty()) {
            fields.put("thumbPath", picResPath);
        } else if (picRes != 0) {
            fields.put("thumbRes", picRes);
        }
        return fields;
    }

    /** scene: 0 chat, 1 moments, 2 favourites. */
    private void share(String kind, Map<String, Object> fields, int scene) {
        // When sendReq takes the request, the answer comes later through answer; when it returns
        // false the callback hears -3 at once, on the calling thread.
        if (!api.sendReq(kind, fields, scene, this::answer)) {
            answer(-3, "WeChat did not take the " + kind + " share");
        }
    }

    private void answer(int code, String msg) {
        // Looked up at reply time, so a callback set after the share still hears it; with none set
        // the answer is dropped.
        SDKCallBack.Weixin weixin = SDKCallBacks.getIns().getWeixin();
        if (weixin != null) {
            weixin.callback(code, msg);
        }
    }

    @Override
    public void command(LoginEventData.Login login) {
        // Any other action goes unanswered here, leaving the caller to take another channel's
        // answer or wait out its timeout; a command with no callback is ignored.
        if ("isWxInstalled".equals(SDKExtend.action(login)) && login.extend != null) {
            boolean installed = api.isWXAppInstalled();
            login.extend.callback(installed ? 0 : 1, installed ? "installed" : "uninstalled");
        }
    }

    /**
     * No work at these lifecycle points, though ThirdSDKManager calls them for every loaded
     * adapter.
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
