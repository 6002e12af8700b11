/*
 * Plain holders, one per WeChat share kind: a mini program, a picture or a web page. The caller
 * fills them field by field. Nothing here checks or defaults them, so an unset string stays null
 * and an unset int stays 0.
 */
package com.alritra.gamesdk.event.data;

/** What a WeChat share carries, one class per kind of share. */
public final class WeixinShareData {
    private WeixinShareData() {
    }

    public static class MiniData {
        public String appId;
        public String miniPath;
        public int miniProgramType;
        public String title;
        public String des;
        public String picResPath;
    }

    public static class PicData {
        public String title;
        public String des;
        public String path;
        public int type;
    }

    public static class UrlData {
        public String url;
        public String des;
        public int picRes;
        public String picResPath;
        public int type;
    }
}
