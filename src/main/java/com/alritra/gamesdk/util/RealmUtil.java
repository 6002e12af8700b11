/*
 * Loads the locally stored login record whose id equals uid from the default Realm and copies it
 * into a wrapper. A new wrapper is created only when a record is found and none was passed in.
 */
package com.alritra.gamesdk.util;

import com.alritra.gamesdk.login.model.LocalLoginData;
import com.alritra.gamesdk.login.model.data.LocalLoginDataWrapper;

import io.realm.Realm;

public class RealmUtil {

    public static LocalLoginDataWrapper findFirstById(String uid,LocalLoginDataWrapper login){
        Realm instance;
        try {
            instance = Realm.getDefaultInstance();
        }catch (Throwable t){
            return login;
        }
        LocalLoginData localLoginData =
                instance.where(LocalLoginData.class).equalTo("id",uid).findFirst();
        if (localLoginData != null) {
            localLoginData.load();
            if(login == null){
                login = new LocalLoginDataWrapper();
            }
            login.read(localLoginData);
        }
        // Reading happens before close because managed Realm objects become unusable once their
        // instance is closed.
        instance.close();
        return login;
    }
}
