/*
 * Registers the Google Play billing integration with the SDK managers and routes pay, order,
 * command, lifecycle and official-page calls to one HwGooglePlay instance. At application start it
 * reads a resource switch that sets the static sEnableV4 flag, which HwGooglePlayApiManager reads
 * when choosing its callback path. The same switch decides which one-time pay type this object is
 * registered for. Subscriptions are registered under their own pay type either way.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;

import com.alritra.gamecenter.android.third.HwGooglePlay;
import com.alritra.gamecenter.android.thirdSDK.manager.DestroySDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.ExtendSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.LifeSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.PaySDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.event.data.GameEventData;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.event.data.PayEventData;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;
import com.alritra.gamesdk.pay.LocalDeliverManager;

import java.util.HashMap;

public class HwGooglePlaySDK extends SDKPayImpl implements SDKLife, SDKDestroy, SDKExtend, SDKExtend.OpenOfficialPage {

    /**
     * Static and written only in onApplicationCreate, so it reads false until that method runs.
     */
    public static boolean sEnableV4;
    private final HwGooglePlay mGooglePlay = new HwGooglePlay();

    @Override
    public void onApplicationCreate(Application application) {
        GASDKMnanger.setIsINTERNATIONAL(true);
        // Reads the string resource ty_google_play_enable_v4, which counts as on only when it is
        // exactly "true"; any other value registers googleiab.v3 instead of googleiab.global.app.
        sEnableV4 = checkV4Enable(application);
        if (sEnableV4) {
            PaySDKs.get().regist("googleiab.global.app", this);
        } else {
            PaySDKs.get().regist("googleiab.v3", this);
        }
        PaySDKs.get().regist("googleiab.global.app.sub", this);
        LifeSDKs.get().regist(this);
        DestroySDKs.get().regist("hwGooglePlay", this);
        ExtendSDKs.get().regist("hwGooglePlay", this);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        // The billing wrapper is initialized with each created activity and released in
        // onActivityDestroy.
        mGooglePlay.init(activity);
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        mGooglePlay.onActivityDestroy();
    }

    private boolean checkV4Enable(Application application) {
        return "true".equals(ThirdSDKManager.getString(application, "ty_google_play_enable_v4"));
    }

    @Override
    public void onActivityResult(GameEventData.ActivityResult result) {

    }

    @Override
    public void order(PayEventData.PayData payData) {
        // googleiab.v3 orders go straight to the billing wrapper; every other pay type goes
        // through the parent class's order handling.
        if ("googleiab.v3".equals(payData.payType.paytype)) {
            mGooglePlay.thirdSDKPay(payData);
        } else {
            super.order(payData);
        }
    }

    @Override
    public void pay(PayEventData.PayData payData) {
        // pay always goes straight to the wrapper, whatever the pay type.
        mGooglePlay.thirdSDKPay(payData);
    }

    @Override
    public void command(LoginEventData.Login login) {
        // Only the login's thirdExtendInfo and extend are passed on.
        mGooglePlay.command(login.thirdExtendInfo, login.extend);
    }

    @Override
    public void exit(LoginEventData.Login... loginList) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void openOfficialPage(HashMap<String, String> params, SDKCallBack.Base1 callback, Activity context) {
        mGooglePlay.openOfficialPage(params, callback, context);
    }

    @Override
    protected HashMap<String, String> getExtraParamsMap() {
        // Adds gameMode on top of the parent's extra params: "1" if a local delivery listener is
        // registered, otherwise "2", matching what HwGooglePlayApiManager sends.
        HashMap<String, String> extraParamsMap = super.getExtraParamsMap();
        extraParamsMap.put("gameMode", LocalDeliverManager.getIns().getListener() != null ? "1" : "2");
        return extraParamsMap;
    }
}
