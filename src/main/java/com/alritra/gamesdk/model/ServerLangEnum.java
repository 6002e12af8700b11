package com.alritra.gamesdk.model;

/** Languages the server can answer in, each with the code requests carry. */
public enum ServerLangEnum {
    EN("en"),
    RU("ru"),
    DE("de"),
    FR("fr"),
    ES("es"),
    PT("pt"),
    IT("it"),
    TR("tr"),
    JA("ja"),
    KO("ko"),
    ZH_CN("zh_CN"),
    ZH_TW("zh_TW");

    private final String code;

    ServerLangEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
