package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the WeChat Open SDK's WXAPIFactory. The WeChat app it plays is installed unless the
 * system property standin.wx.installed is "false"; it checks a message as WeChat does (a webpage
 * needs its url, an image an existing local file, a mini program its id and path), prints what it
 * shares, and answers 0, or -2 when the system property standin.wx.answer is "cancel".
 */
public final class WXAPIFactory {
    /** What WeChat shared, oldest first: {kind, fields, scene}. */
    public static final List<Object[]> shared = Collections.synchronizedList(new ArrayList<>());

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String id) {
                registered = TextUtils.isEmpty(id) ? appId : id;
                return isWXAppInstalled();
            }

            @Override
            public boolean isWXAppInstalled() {
                return !"false".equals(System.getProperty("standin.wx.installed"));
            }

            @Override
            public boolean sendReq(String kind, Map<String, Object> fields, int scene, RespHandler handler) {
                boolean ok = isWXAppInstalled() && !TextUtils.isEmpty(registered) && complete(kind, fields);
                System.out.println("wechat: " + (ok ? "shares " : "refuses ") + kind + " " + fields + " to scene " + scene + " for " + registered);
                if (ok) {
                    shared.add(new Object[]{kind, fields, scene});
                    boolean cancel = "cancel".equals(System.getProperty("standin.wx.answer"));
                    new Handler(Looper.getMainLooper()).post(() -> handler.onResp(cancel ? -2 : 0, cancel ? "cancelled" : ""));
                }
                return ok;
            }
        };
    }

    private static boolean complete(String kind, Map<String, Object> fields) {
        switch (kind) {
            case "webpage":
                return !TextUtils.isEmpty((String) fields.get("webpageUrl"));
            case "image":
                String path = (String) fields.get("imagePath");
                return !TextUtils.isEmpty(path) && new File(path).isFile();
            case "miniProgram":
                return !TextUtils.isEmpty((String) fields.get("userName")) && !TextUtils.isEmpty((String) fields.get("path"));
            default:
                return false;
        }
    }
}
