/*
 * getLocalListSync is the core read: it combines the Realm rows with AlriTraDB's old rows and
 * copies old-only rows into Realm. refreshWrapperList, getLocalGuest, getLocalLoginData and logout
 * all build on it. Writes go through saveLoginInfo, updateUserList and logout, and the first and
 * last then rebuild the in-memory list, either directly or on the main thread. Most methods share
 * one Realm instance, opened by getRealm and closed by release, while updateUserList opens and
 * closes its own.
 */
package com.alritra.gamesdk.login;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alritra.gamesdk.api.LightModeHelper;
import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.data.DataManager;
import com.alritra.gamesdk.login.model.LocalLoginData;
import com.alritra.gamesdk.login.model.LoginResult;
import com.alritra.gamesdk.login.model.data.LocalLoginDataWrapper;
import com.alritra.gamesdk.login.model.data.LoginInfo;
import com.alritra.gamesdk.login.model.data.ServerUserInfo;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.util.AlriTraDB;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Keeps saved login accounts in Realm, merges in records from the older AlriTraDB store, and caches
 * a filtered copy in localList.
 */
public class LocalDataManager {
    /**
     * Created on the first getIns call and returned from then on.
     */
    private static LocalDataManager ins = null;
    private Realm realm = null;
    private static final Gson gson = new Gson();
    /**
     * Carries the generic element type so Gson writes the list as an array of
     * LocalLoginDataWrapper.
     */
    private static final Type jsonArrayTypeToken;
    // for memory list
    private ArrayList<LocalLoginDataWrapper> localList = null;

    static {
        jsonArrayTypeToken = new TypeToken<ArrayList<LocalLoginDataWrapper>>() {
        }.getType();
    }

    public static LocalDataManager getIns() {
        if (ins == null) {
            ins = new LocalDataManager();
        }
        return ins;
    }

    /**
     * Returns the Realm rows sorted by time, newest first, followed by the AlriTraDB rows whose id
     * is not already in Realm. Each such old row is also copied into Realm through DataManager.
     * When Realm holds no rows, the old rows are returned as they are and nothing is copied.
     * Example: Realm ids A, B and old ids B, C give A, B, C, and C is written to Realm.
     */
    private ArrayList<LocalLoginData> getLocalListSync(Realm realm) {
        RealmResults<LocalLoginData> results = realm.where(LocalLoginData.class).findAll();
        results.sort("time", Sort.DESCENDING);
        results.load();
        ArrayList<LocalLoginData> oldLocalDataList = AlriTraDB.getDB().getOldAll();
        ArrayList<LocalLoginData> result = new ArrayList<LocalLoginData>();
        if (oldLocalDataList != null && oldLocalDataList.size() > 0) {
            if (results.size() > 0) {
                result.addAll(new ArrayList<LocalLoginData>(results));
                for (int i = 0; i < oldLocalDataList.size(); i++) {
                    final LocalLoginData old = oldLocalDataList.get(i);
                    boolean found = false;
                    for (int j = 0; j < results.size(); j++) {
                        if (results.get(j).getId().equals(old.getId())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        result.add(old);
                        // 把老的写入新的数据库
                        DataManager.getInstance().execute(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.copyToRealm(old);
                            }
                        });
                    }
                }
            } else {
                result.addAll(oldLocalDataList);
            }
        } else {
            // 旧数据库为空，只用新数据库数据
            if (results.size() > 0) {
                result.addAll(new ArrayList<LocalLoginData>(results));
            }
        }
        return result;
    }

    /**
     * Runs refreshWrapperList on the main thread through RxJava. logout requests this refresh from
     * inside a Realm transaction.
     */
    private void refreshDataOnMainThread() {
        Observable.just(1).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer i) {
                refreshWrapperList();
            }
        });
    }

    /**
     * Rebuilds localList from the merged rows in the same order, keeping only accounts that have a
     * phone number or that UserSourceHelper marks visible. If the merge is empty, localList is
     * left as it was, which is null before any account has been listed.
     */
    private void refreshWrapperList() {
        SDKLog.i("refreshWrapperList");
        Realm realm = getRealm();
        ArrayList<LocalLoginData> result = getLocalListSync(realm);
        if (result != null && result.size() > 0) {
            if (localList == null) {
                localList = new ArrayList<LocalLoginDataWrapper>();
            } else {
                localList.clear();
                SDKLog.i("clear account list in memory");
            }
            for (LocalLoginData item : result) {
                if (!TextUtils.isEmpty(item.getPhone()) || UserSourceHelper.visible(item.getId())) {
                    LocalLoginDataWrapper wrapper = new LocalLoginDataWrapper();
                    wrapper.read(item);
                    localList.add(wrapper);
                    SDKLog.i("add dataWrapper : " + wrapper.getId() + "\t time:" + wrapper.getTime());
                } else {
                    SDKLog.i("hide user id : " + item.getId());
                }
            }
        } else {
            SDKLog.i("local list size = 0");
        }
    }

    /**
     * Upserts every account in loginResult.bindList, pausing 10 ms after each. It then stamps the
     * row for the current uid with the present time, so that row holds the newest time value. When
     * the bind list is null or empty nothing is written, and the time stamp is skipped too.
     */
    private void updateLocalList(LoginResult loginResult) {
        final List<ServerUserInfo> userInfos = loginResult.bindList;
        if (userInfos != null && userInfos.size() > 0) {
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (ServerUserInfo info : userInfos) {
                        realm.copyToRealmOrUpdate(LocalLoginData.fromServerUserInfo(info));
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // Looked up after the upserts, so the row is found even when it came only from
                    // bindList.
                    LocalLoginData currentRow = realm.where(LocalLoginData.class).equalTo("id", SDKWrapper.getInstance().getUid()).findFirst();
                    if (currentRow != null && currentRow.isValid()) {
                        currentRow.load();
                        currentRow.setTime("" + System.currentTimeMillis());
                        realm.copyToRealmOrUpdate(currentRow);
                    }
                }
            });
        }
    }

    /**
     * Reads the list as of the last refresh; no refresh happens here. The first entry is the Realm
     * row with the latest time.
     */
    public LocalLoginDataWrapper getLastLoginInfo() {
        if (localList != null && localList.size() > 0) {
            return localList.get(0);
        }
        return null;
    }

    /**
     * Returns a JSON object mapping user id to password for every merged account whose source is
     * tyGuest or tyGuestPro, hidden accounts included. With no such account it returns "{}".
     */
    public String getLocalGuest() {

        HashMap<String, String> uidPWDMap = new HashMap<String, String>();

        ArrayList<LocalLoginDataWrapper> wrapperList = new ArrayList<LocalLoginDataWrapper>();
        ArrayList<LocalLoginData> result = getLocalListSync(getRealm());
        if (result != null && result.size() > 0) {
            for (LocalLoginData localLoginData : result) {
                LocalLoginDataWrapper wrapper = new LocalLoginDataWrapper();
                wrapper.read(localLoginData);
                wrapperList.add(wrapper);
            }
        }
        for (int i = 0; i < wrapperList.size(); i++) {
            SDKLog.i("SDK old data di" + i + "Ge:" + wrapperList.get(i));
            String uidSource = LightModeHelper.getInstance().getTyUidSource(wrapperList.get(i).getId());
            if ("tyGuest".equals(uidSource) || "tyGuestPro".equals(uidSource)) {
                uidPWDMap.put(wrapperList.get(i).getId(), wrapperList.get(i).getPwd());
            }
        }
        return new Gson().toJson(uidPWDMap);
    }

    /**
     * Refreshes synchronously on the calling thread. The returned list is the shared field itself,
     * which later refreshes clear and refill, and it is null if no account has ever been stored.
     */
    public ArrayList<LocalLoginDataWrapper> getLocalList() {
        refreshWrapperList();
        return localList;
    }

    /**
     * Serialises all merged accounts without the visibility filter that localList applies; an
     * empty store gives "[]".
     */
    public String getLocalLoginData() {
        SDKLog.i("getLocalLoginData");
        ArrayList<LocalLoginDataWrapper> wrapperList = new ArrayList<LocalLoginDataWrapper>();
        ArrayList<LocalLoginData> result = getLocalListSync(getRealm());
        if (result != null && result.size() > 0) {
            for (LocalLoginData localLoginData : result) {
                LocalLoginDataWrapper wrapper = new LocalLoginDataWrapper();
                wrapper.read(localLoginData);
                wrapperList.add(wrapper);
            }
        }
        return gson.toJson(wrapperList, jsonArrayTypeToken);
    }

    /**
     * Reopens the shared instance when it is missing or closed. If opening throws, the error is
     * logged and rethrown as an IllegalStateException.
     */
    public Realm getRealm() {
        if (realm == null || realm.isClosed()) {
            try {
                realm = Realm.getDefaultInstance();
            } catch (Throwable e) {
                SDKLog.e("getRealm: realm init failed", e);
                throw new IllegalStateException("getRealm: realm init failed", e);
            }
        }
        return realm;
    }

    /**
     * Returns a wrapper read from the first row whose id equals uid, or null when there is none.
     */
    public LocalLoginDataWrapper getUserInfoWrapperById(String uid) {
        LocalLoginData localLoginData = getRealm().where(LocalLoginData.class).equalTo("id", uid).findFirst();
        if (localLoginData != null) {
            localLoginData.load();
            LocalLoginDataWrapper wrapper = new LocalLoginDataWrapper();
            wrapper.read(localLoginData);
            return wrapper;
        }
        return null;
    }

    public LocalLoginDataWrapper getUserInfoWrapperByToken(String token) {
        LocalLoginData localLoginData = getRealm().where(LocalLoginData.class).equalTo("token", token).findFirst();
        if (localLoginData != null) {
            localLoginData.load();
            LocalLoginDataWrapper wrapper = new LocalLoginDataWrapper();
            wrapper.read(localLoginData);
            return wrapper;
        }
        return null;
    }

    /**
     * Any failure, such as getRealm throwing IllegalStateException, is logged and swallowed, which
     * can leave localList null.
     */
    public void init() {
        try {
            refreshWrapperList();
        } catch (Exception e) {
            Log.w("LocalDataManager", "refreshWrapperList failed!");
        }
    }

    /**
     * Clears the token of every merged account but keeps the accounts. The callback runs inside
     * the transaction body, so it fires before executeTransaction commits. The in-memory list is
     * refreshed later on the main thread.
     */
    public void logout(final SDKCallBack.Base cb) {
        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                ArrayList<LocalLoginData> result = getLocalListSync(realm);
                if (result != null && result.size() > 0) {
                    for (LocalLoginData localLoginData : result) {
                        localLoginData.setToken("");
                        realm.copyToRealmOrUpdate(localLoginData);
                    }
                }
                refreshDataOnMainThread();
                if (cb != null) {
                    cb.callback(0);
                }
            }
        });
    }

    /**
     * Closes only the cached instance; the next getRealm call opens a new one.
     */
    public void release() {
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * Records the user's source with the last login type, upserts the login row, then the bound
     * accounts, and rebuilds localList. Returns the row built from loginInfo. When the result or
     * its loginInfo is missing, it logs an error and returns null.
     */
    public LocalLoginData saveLoginInfo(LoginResult loginResult) {
        if (loginResult != null && loginResult.loginInfo != null) {
            LoginInfo info = loginResult.loginInfo;
            UserSourceHelper.write(info.userId, LoginManager.getInstance().getLastLoginType()).commit();
            SDKLog.i("token present:" + !TextUtils.isEmpty(info.token));
            final LocalLoginData loginData = LocalLoginData.fromLoginInfo(info);
            // 保存到数据库中
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(loginData);
                }
            });
            updateLocalList(loginResult);
            refreshWrapperList();
            return loginData;
        } else {
            SDKLog.e("登陆异常!");
        }
        return null;
    }

    /**
     * Writes only when some stored row already has this phone number. In that case, one
     * transaction deletes all those rows and inserts userList. If no row has the phone, userList
     * is ignored.
     */
    public void updateUserList(String phone, final ArrayList<ServerUserInfo> userList) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
        } catch (Throwable e) {
            SDKLog.e("updateUserList: realm init failed", e);
            return;
        }
        RealmResults<LocalLoginData> results = realm.where(LocalLoginData.class).equalTo("phone", phone).findAll();
        results.load();
        ArrayList<LocalLoginData> items = new ArrayList<LocalLoginData>(results);
        if (results.size() > 0) {
            realm.beginTransaction();
            for (int i = 0; i < items.size(); i++) {
                LocalLoginData localLoginData = items.get(i);
                // Each row is looked up again by id inside the transaction before it is removed.
                LocalLoginData stored = realm.where(LocalLoginData.class).equalTo("id", localLoginData.getId()).findFirst();
                if (stored != null) {
                    stored.load();
                    stored.removeFromRealm();
                }
            }
            for (ServerUserInfo userInfo : userList) {
                SDKLog.i("new userlist is " + userInfo.toString());
                realm.copyToRealmOrUpdate(LocalLoginData.fromServerUserInfo(userInfo));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            realm.commitTransaction();
        }
        realm.close();
    }
}
