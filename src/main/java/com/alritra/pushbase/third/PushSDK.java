/*
 * Declares what every push channel provides: registration with a context and the push settings, a
 * user id, and the callback that receives its messages.
 */
package com.alritra.pushbase.third;

import android.content.Context;

import com.alritra.pushbase.callback.IPushMessageCallback;
import com.alritra.pushbase.params.PushParams;

/** One push channel as SDKManager drives it. */
public interface PushSDK {
    void regist(Context context, PushParams pushParams);

    void setUserId(String userId);

    void setMessageHanlder(IPushMessageCallback callback);
}
