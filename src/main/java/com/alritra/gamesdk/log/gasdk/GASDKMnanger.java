/*
 * Lazily creates one shared IGASDK analytics instance from a GAConfiguration builder and attaches
 * host identifiers to it. The private constructor runs once through the Holder idiom: it picks the
 * international or internal base URL from SDKAPI and sets fixed ids. The first getGASDK call then
 * runs preInit under the class lock, which checks the context, adds the app, package, cloud, game
 * and client ids, version and signature as common params, and creates the SDK. init then adds the
 * same values again as proj_ keys, accepts privacy and hands the instance to IDMappingManager.
 */
package com.alritra.gamesdk.log.gasdk;

import android.content.Context;
import android.text.TextUtils;

import com.calrivik.log.GASDK2InnerFactory;
import com.calrivik.log.builder.GAConfiguration;
import com.calrivik.log.ebarton.BaseUrl;
import com.calrivik.log.logapi.IGASDK;
import com.calrivik.log.manager.GASDKManager;
import com.alritra.gamesdk.api.SDKAPI;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.data.IDMappingManager;
import com.alritra.gamesdk.util.AlriTraUtil;

public class GASDKMnanger {
    private static IGASDK gaSdk;
    private GAConfiguration.Builder builder;

    private GASDKMnanger() {
        // When the static gaSdk already exists, the builder stays null. preInit returns before
        // touching it in that case.
        if (gaSdk != null) {
            return;
        }
        if (SDKAPI.getIns().isOverSea()) {
            setIsINTERNATIONAL(true);
        }

        this.builder = new GAConfiguration.Builder()
                .withBaseUrl(isINTERNATIONAL ? BaseUrl.INTERNATIONAL : BaseUrl.INTERNAL)
                .withContext(SDKWrapper.getInstance().getContext())
                .withClientId("Android_5.0_guest." + "android.0-hall20437.official.sdkonline")
                .withGameId("20437")
                .withProjectId("20437");
    }

    /**
     * Read when the builder is filled. A call to setIsINTERNATIONAL only changes the URL if it
     * comes before the first getGASDK builds the SDK.
     */
    private static boolean isINTERNATIONAL;

    private static class Holder {
        private final static GASDKMnanger holder = new GASDKMnanger();
    }

    public static GASDKMnanger getInstance() {
        return Holder.holder;
    }

    /**
     * getGASDK builds the SDK first, and addProperty goes through it too, so these proj_ keys are
     * added on top of the builder's common params.
     */
    public void init() {
        getGASDK();
        addProperty("proj_app_id", SDKWrapper.getInstance().getAppId());
        addProperty("proj_package_name", SDKWrapper.getInstance().getPackageName());
        addProperty("proj_cloud_id", SDKWrapper.getInstance().getCloudId());
        addProperty("proj_game_id", SDKWrapper.getInstance().getGameId());
        addProperty("proj_client_id", SDKWrapper.getInstance().getClientId());
        addProperty("sdk_c_version", SDKParamsBuilder.getSdkClientVersion());
        addProperty("sdk_c_framework", SDKParamsBuilder.getSdkFramework());
        addProperty("sdk_s1", AlriTraUtil.desEncodeString(AlriTraUtil.getSignatureInfo()));
        // A null or empty project id adds no proj_project_id entry, the same rule preInit uses for
        // project_id.
        if (!TextUtils.isEmpty(SDKWrapper.getInstance().getProjectId())) {
            addProperty("proj_project_id", SDKWrapper.getInstance().getProjectId());
        }
        GASDKManager.getInstance().acceptPrivacy();
        IDMappingManager.instance().injectGAInstance(gaSdk);
    }

    /**
     * gaSdk must already exist, after getGASDK or init; otherwise this throws
     * NullPointerException.
     */
    public IGASDK setUserId(String userID) {
        gaSdk.setUserId(userID);
        return gaSdk;
    }

    public void addProperty(String key, String value) {
        // Going through getGASDK means a call made before init still creates the SDK first.
        getGASDK().addCommonParameter(key, value);
    }

    private void preInit() {
        if (gaSdk != null) {
            return;
        }
        Context appContext = SDKWrapper.getInstance().getContext();

        // 诊断检查：context 为空时抛出带关键阶段信息的异常
        GADiagnostic.checkContext(appContext);

        String appId = SDKWrapper.getInstance().getStringData("alritra_appId");
        // The base URL and context are set again here, so a flag or context change made after
        // construction is used in the build.
        this.builder.withCommonParams("app_id", appId)
                .withBaseUrl(isINTERNATIONAL ? BaseUrl.INTERNATIONAL : BaseUrl.INTERNAL)
                .withContext(appContext)
                .withCommonParams("package_name", SDKWrapper.getInstance().getPackageName())
                .withCommonParams("cloud_id", SDKWrapper.getInstance().getCloudId())
                .withCommonParams("game_id", SDKWrapper.getInstance().getGameId())
                .withCommonParams("client_id", SDKWrapper.getInstance().getClientId())
                .withCommonParams("sdk_c_version", SDKParamsBuilder.getSdkClientVersion())
                .withCommonParams("sdk_c_framework", SDKParamsBuilder.getSdkFramework())
                .withCommonParams("sdk_s1", AlriTraUtil.desEncodeString(AlriTraUtil.getSignatureInfo()));

        if (!TextUtils.isEmpty(SDKWrapper.getInstance().getProjectId())) {
            this.builder.withCommonParams("project_id", SDKWrapper.getInstance().getProjectId());
        }

        // gaSdk is assigned only here and never rebuilt, so builder changes after this point have
        // no effect.
        gaSdk = GASDK2InnerFactory.createGASDK(this.builder.build());
    }

    /**
     * Synchronizing on the class means concurrent first calls create only one instance.
     */
    public static synchronized IGASDK getGASDK() {
        if (gaSdk == null) {
            getInstance().preInit();
        }
        return gaSdk;
    }

    public static void setIsINTERNATIONAL(boolean isINTERNATIONAL) {
        GASDKMnanger.isINTERNATIONAL = isINTERNATIONAL;
    }
}
