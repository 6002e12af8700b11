package com.alritra.gamesdk.event;

/** Receives what is published on a topic it subscribed to. */
public interface EventHandler<T> {
    void call(T data);
}
