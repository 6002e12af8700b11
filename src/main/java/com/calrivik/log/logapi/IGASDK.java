/*
 * Contract for a tracking client in which callers record events and profile updates with
 * parameters from a ParamsBuilder, set identity and shared parameters, and control the cached
 * queue and the thread that drains it. Only signatures are declared, so all behaviour and call
 * order belong to implementations.
 */
package com.calrivik.log.logapi;

import com.calrivik.log.builder.ParamsBuilder;
import com.calrivik.log.ebarton.EventType;
import com.calrivik.log.ebarton.ProfileType;

public interface IGASDK {

    void setMaxCacheLogItems(long maxCacheLogItems);

    void setUserId(String userId);

    void addCommonParameter(String key, String value);

    long getMaxCacheSize();

    void track(String eventName, ParamsBuilder paramsBuilder);

    void track(EventType type, String eventName, ParamsBuilder paramsBuilder);

    void deleteAll();

    void stopTrackTaskThread();

    void resumeTrackTaskThread();

    void profileTrack(ProfileType type, ParamsBuilder paramsBuilder);
    /**
     * Same as the two-argument form, but also takes the profile subject's type and primary key.
     */
    void profileTrack(ProfileType type, ParamsBuilder paramsBuilder,String profileSubjectType,String profileSubjectPrimary);

    /**
     * user agree privacy
     */
    void userAgreePrivacy();

    boolean isMainProcess();

}
