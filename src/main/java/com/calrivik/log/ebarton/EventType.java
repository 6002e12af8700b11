/*
 * Lists the event categories, each carrying the lowercase string returned by getEventType.
 */
package com.calrivik.log.ebarton;

public enum EventType {

    TRACK("track"),
    GAME("game"),
    COIN("coin"),
    LOGIN("login"),
    PAY("pay"),
    PUSH("push"),
    PROFILE("profile"),
    PERFORMANCE("performance"),
    GARLELIO("garlelio"),
    SDK("sdk"),
    ABTEST("abtest");

    private String eventType;

    EventType(String type) {
        this.eventType = type;
    }

    /**
     * Returns the text given to the constant, e.g. "abtest" for ABTEST.
     */
    public String getEventType() {
        return eventType;
    }
}
