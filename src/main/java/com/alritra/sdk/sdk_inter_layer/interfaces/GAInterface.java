/*
 * Analytics contract: init receives Unity's parsed init arguments with the activity, while user
 * id, events and profile attributes pass as plain strings.
 */
package com.alritra.sdk.sdk_inter_layer.interfaces;

import android.app.Activity;

import com.alritra.sdk.sdk_inter_layer.params.InitParams;

/**
 * Analytics (GA) module: events and user profile.
 */
public interface GAInterface {
    void init(InitParams initParams, Activity activity);

    void setUserID(String userID);

    void eventTrack(String type, String event, String attributes);

    void profileTrack(String attributes);
}
