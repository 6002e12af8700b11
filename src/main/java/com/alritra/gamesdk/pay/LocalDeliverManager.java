package com.alritra.gamesdk.pay;

/** Holds the game's local delivery listener; none means the server delivers. */
public class LocalDeliverManager {
    private static final LocalDeliverManager sIns = new LocalDeliverManager();
    private volatile LocalDeliverListener listener;

    public static LocalDeliverManager getIns() {
        return sIns;
    }

    public void setListener(LocalDeliverListener listener) {
        this.listener = listener;
    }

    public LocalDeliverListener getListener() {
        return listener;
    }
}
