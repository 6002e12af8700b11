/*
 * Custom application class that passes attachBaseContext and onCreate on to UnityInterface.
 * onCreate first logs and calls the DexBridge hook from SafeDK, then runs the framework and Unity
 * callbacks in a fixed order.
 */
package com.alritra.sdk;

import android.content.Context;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.alritra.sdk.sdk_inter_layer_unity.UnityInterface;

//作用：Application类是应用程序最先运行的一个函数，同样也是在Android程序中，
// 维持全局状态显得更方便，因为只要当前程序没有被杀死，那么整个应用程序的进程就不会被杀死，
// 这样的话维持的这个全局状态也能一直维持下去，直到应用程序被杀死，那么这个全局的状态也就跟着杀掉了。
//一般情况下，Application默认为空实现。当然这不能满足要求，所以可以通过自定义Application类来实现我们需要的功能
public class Application extends android.app.Application {

    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        UnityInterface.onAttachBaseContext(this, context);
    }

    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/alritra/sdk/Application;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        // The static helper runs the framework onCreate first and only then
        // UnityInterface.onApplicationCreate, so Unity code sees a fully created Application.
        safedk_Application_onCreate_af5b5aff5c471d8fac62bffe08c71d05(this);
    }

    public static void safedk_Application_onCreate_af5b5aff5c471d8fac62bffe08c71d05(Application application)    {
        application.super$onCreate();
        UnityInterface.onApplicationCreate(application);
    }

    /**
     * A static method cannot call super, so this private wrapper lets the static helper reach
     * android.app.Application.onCreate.
     */
    private void super$onCreate() {
        super.onCreate();
    }

}
