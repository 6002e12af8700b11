package com.alritra.pushbase.third;

import android.app.Application;

/** A push SDK that SDKManager loads by class name (public no-arg constructor) at app start. */
public interface SDK {
    void onApplicationCreate(Application application);
}
