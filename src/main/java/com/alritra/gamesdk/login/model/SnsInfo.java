package com.alritra.gamesdk.login.model;

import android.os.Bundle;

/** A third-party (channel) account: its channel, its account id there and its token. */
public class SnsInfo {
    public String channelType;
    public String snsName;
    public String snsToken;
    public Bundle extras;
}
