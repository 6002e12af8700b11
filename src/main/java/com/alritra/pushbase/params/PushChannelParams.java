package com.alritra.pushbase.params;

/** Base of the settings one push channel adds to PushParams. */
public abstract class PushChannelParams {
}
