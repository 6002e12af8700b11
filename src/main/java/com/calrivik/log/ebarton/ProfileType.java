/*
 * Maps each user profile operation to the event name sent for it, which is the constant's name in
 * lower case.
 */
package com.calrivik.log.ebarton;

/**
 * User profile operations; getEventType is the event name sent.
 */
public enum ProfileType {
    PROFILE_SET("profile_set"),
    PROFILE_SET_ONCE("profile_set_once"),
    PROFILE_DELETE("profile_delete"),
    PROFILE_UNSET("profile_unset"),
    PROFILE_INCREMENT("profile_increment");

    private final String eventType;

    ProfileType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}
