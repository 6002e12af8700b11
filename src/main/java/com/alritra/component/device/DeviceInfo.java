/*
 * A process-wide singleton that hands device, network and app queries to one DeviceUtils built
 * from a Context. init must be called before any getter, because every getter except getDeviceId
 * calls deviceUtils directly, while getDeviceId returns without calling its listener when init has
 * not run. Repeated init calls keep the first DeviceUtils.
 */
package com.alritra.component.device;

import android.content.Context;

import com.alritra.component.listener.UniqueIdListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    /**
     * volatile so that a value assigned under the lock in init is seen by getters on other
     * threads, which read it without locking.
     */
    private volatile DeviceUtils deviceUtils = null;

    private DeviceInfo() {
    }

    /**
     * Holder is initialised only on the first getInstance call, and JVM class initialisation
     * guarantees that exactly one DeviceInfo is created, even under concurrent calls.
     */
    private static class Holder {
        private static final DeviceInfo ins = new DeviceInfo();
    }

    public static DeviceInfo getInstance() {
        return Holder.ins;
    }

    /**
     * Synchronized together with the null check, so concurrent or repeated calls build only one
     * DeviceUtils; a Context passed to a later call is ignored.
     */
    public synchronized void init(Context context){
        if(deviceUtils == null){
            deviceUtils = new DeviceUtils(context);
        }
    }

    public String getPhoneMaker() {
        return deviceUtils.getPhoneMaker();
    }

    public String getLocalUUID() {
        return deviceUtils.getLocalUUID();
    }

    public String getCarrier() {
        return deviceUtils.getCarrier();
    }

    public String getPhoneModel() {
        return deviceUtils.getPhoneModel();
    }

    public String getDeviceName() {
        return deviceUtils.getDeviceName();
    }

    public String getCountry() {
        return deviceUtils.getCountry();
    }

    public String getLanguage() {
        return deviceUtils.getLanguage();
    }

    public String getOsVersion() {
        return deviceUtils.getOsVersion();
    }

    public String getHostIp() {
        return deviceUtils.getHostIp();
    }

    /**
     * Parses the string from DeviceUtils into a new object; if parsing throws, the empty object
     * created first is returned instead of null.
     */
    public JSONObject getDeviceMetaValue() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(deviceUtils.getDeviceMetaValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getDisplayWidth() {
        return deviceUtils.getDisplayWidth();
    }

    public String getDisplayHeight() {
        return deviceUtils.getDisplayHeight();
    }

    public String getApiLevel() {
        return deviceUtils.getApiLevel();
    }

    public String getBuildName() {
        return deviceUtils.getBuildName();
    }

    public String getHardwareName() {
        return deviceUtils.getHardwareName();
    }

    public String getDeviceCpuCores() {
        return deviceUtils.getDeviceCpuCores();
    }

    public String getNetworkType() {
        return deviceUtils.getNetworkType();
    }

    /**
     * When init has not run, the listener is never invoked, so a caller waiting on it gets no
     * answer at all.
     */
    public void getDeviceId(UniqueIdListener uniqueIdListener) {
        if (deviceUtils == null) {
            return;
        }
        deviceUtils.getDeviceId(uniqueIdListener);
    }

    public String getVersionName(){
        return deviceUtils.getVersionName();
    }

    /**
     * The version code is turned into text with String.valueOf, so a code of 42 is returned as
     * "42".
     */
    public String getVersionCode(){
        return String.valueOf(deviceUtils.getVersionCode());
    }

    public String getGooglePlayServiceVersion(){
        return deviceUtils.getGooglePlayServiceVersion();
    }
}
