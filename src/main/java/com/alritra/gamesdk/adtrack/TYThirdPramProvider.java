package com.alritra.gamesdk.adtrack;

import com.alritra.gamesdk.api.SDKCallBack;

/** An attribution SDK's readiness: whether its ids are known, and a wait until they are. */
public interface TYThirdPramProvider {
    boolean isGetThirdPramCompleted();

    void waitThirdPram(SDKCallBack<Boolean> callBack);
}
