package com.calrivik.log.observer;

import java.util.Observable;

/**
 * The ids every GA instance shares. The device id stays empty until a real one arrives;
 * postMessage wakes the events waiting for it.
 */
public class IDObservable extends Observable {
    private static final IDObservable sIns = new IDObservable();
    private volatile String mDvid = "";
    private volatile String mGaid = "default_gaid";
    private volatile String mOaid = "default_oaid";

    public static IDObservable getInstance() {
        return sIns;
    }

    public String getGA_DVID() {
        return mDvid;
    }

    public void setGA_DVID(String dvid) {
        mDvid = dvid;
    }

    public String getGA_GAID() {
        return mGaid;
    }

    public void setGA_GAID(String gaid) {
        mGaid = gaid;
    }

    public String getGA_OAID() {
        return mOaid;
    }

    public void setGA_OAID(String oaid) {
        mOaid = oaid;
    }

    public void postMessage(Object arg) {
        setChanged();
        notifyObservers(arg);
    }
}
