package com.alritra.gamesdk.data;

import com.alritra.gamesdk.login.model.LocalLoginData;

import io.realm.annotations.RealmModule;

/** The model classes of the SDK's Realm. */
@RealmModule(classes = {LocalLoginData.class})
public class DataModules {
}
