/*
 * Names the string keys for the push token report request and related push parameters.
 */
package com.alritra.pushbase.params;

public interface ReportKey {

    //projectId
    String PUSH_TOKEN_PROJECT_ID = "projectId";
    //gameId
    String PUSH_TOKEN_PRODUCT_ID = "productId";
    //cloudId
    String PUSH_TOKEN_CLOUD_ID = "cloudId";
    String PUSH_TOKEN_APP_ID = "appId";
    String PUSH_TOKEN_CLIENT_ID = "clientId";
    String PUSH_TOKEN_TYPE = "type";
    String PUSH_TOKEN_TOKEN = "token";
    String PUSH_TOKEN_BUNDLEID = "bundleId";
    String PUSH_TOKEN_USER_ID = "userId";
    String PUSH_TOKEN_OS_NAME = "osName";
    String PUSH_TOKEN_LANGUAGE = "language";
    String PUSH_TOKEN_TIMEZONE = "timeZone";
    String PUSH_TOKEN_PACKAGE = "package";
    //jpush
    String PUSH_TOKEN_JPUSH_APPKEY = "jPushAppKey";

    //OPPO Push
    String PUSH_TOKEN_OPPOPUSH_APPKEY = "oppoPushAppKey";

    /**
     * Sent only when reportTokenWithDeviceId obtained an id.
     */
    String PUSH_DEVICE_ID = "deviceId";

    //通知权限状态
    String PUSH_TOKEN_PERMISSION = "pushPermission";


    /**
     * Carries the fixed SDK version string that generateBaseParams sets.
     */
    String PUSH_BASE_VERSION = "sdk_c_version";
    String PUSH_SP_USERID = "push_sp_uid";

    /**
     * The value comes from SDKManager.pushSessionId on each report.
     */
    String PUSH_SDK_SESSION_ID = "sdk_session_id";
    //sdk注册标志
    String PUSH_INDET_STATUS = "sdkIndetStatus";

    String PUSH_GA_KEY_PUSH_TYPE = "sdk_push_message_type";
    String PUSH_GA_VALUE_PUSH_TYPE_MESSAGE = "message";
    String PUSH_GA_VALUE_PUSH_TYPE_INDET = "indet";
}
