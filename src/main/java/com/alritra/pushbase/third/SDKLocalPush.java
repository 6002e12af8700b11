package com.alritra.pushbase.third;

/** A push SDK that shows local notifications. */
public interface SDKLocalPush extends SDK {
}
