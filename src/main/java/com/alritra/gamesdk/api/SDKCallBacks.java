/*
 * A single process-wide holder, reached through getIns(), for the callbacks the SDK reports to
 * outside a single call. The pay callback, the channel-login hook, the WeChat share callback and
 * the logout callback each have one slot that a later set replaces. Login listeners instead build
 * up in a list that is only ever added to.
 */
package com.alritra.gamesdk.api;

import java.util.ArrayList;
import java.util.List;

/** Holds the callbacks the SDK reports to outside a single call. */
public class SDKCallBacks {
    private static final SDKCallBacks sIns = new SDKCallBacks();
    private final List<SDKCallBack.Login> loginListeners = new ArrayList<>();
    private SDKCallBack.Pay payCallBack;
    private SDKCallBack.SnsCallbackHook snsCallbackHook;
    private SDKCallBack.Weixin weixin;
    private SDKCallBack.Logout logoutCallBack;

    public static SDKCallBacks getIns() {
        return sIns;
    }

    public SDKCallBack.Pay getPayCallBack() {
        return payCallBack;
    }

    /**
     * Passing null empties the slot; each getter returns null until its setter has been called.
     */
    public void setPayCallBack(SDKCallBack.Pay payCallBack) {
        this.payCallBack = payCallBack;
    }

    public SDKCallBack.SnsCallbackHook getSnsCallbackHook() {
        return snsCallbackHook;
    }

    public void setSnsCallbackHook(SDKCallBack.SnsCallbackHook snsCallbackHook) {
        this.snsCallbackHook = snsCallbackHook;
    }

    /** Each listener hears every login result from then on. */
    public synchronized void addLoginListener(SDKCallBack.Login listener) {
        loginListeners.add(listener);
    }

    /**
     * Returns a copy made under the lock, so a caller can loop over it while another thread adds a
     * listener.
     */
    public synchronized List<SDKCallBack.Login> getLoginListeners() {
        return new ArrayList<>(loginListeners);
    }

    public SDKCallBack.Logout getLogoutCallBack() {
        return logoutCallBack;
    }

    /** Hears every logout, the player's and the SDK's own. */
    public void setLogoutCallBack(SDKCallBack.Logout logoutCallBack) {
        this.logoutCallBack = logoutCallBack;
    }

    public void setWeixin(SDKCallBack.Weixin weixin) {
        this.weixin = weixin;
    }

    public SDKCallBack.Weixin getWeixin() {
        return weixin;
    }
}
