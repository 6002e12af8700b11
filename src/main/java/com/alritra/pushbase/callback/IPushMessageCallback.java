package com.alritra.pushbase.callback;

import com.alritra.pushbase.params.PushEnum;

/** What a push channel hands on: a message received, a notification clicked, a message done. */
public interface IPushMessageCallback {
    void onMessageReceive(PushEnum push, String message);

    void onMessageClick(PushEnum push, String message);

    void onMessageComplete(PushEnum push);
}
