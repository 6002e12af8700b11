/*
 * Holds the entrance id and welcome message for opening AIHelp. newBuilder makes one object, the
 * with methods fill it in place, and build returns it unchanged, so any field never set stays
 * null.
 */
package com.alritra.gamesdk.model;

/** Which AIHelp entrance to open, with the welcome message shown there. */
public class HelpShowParam {
    private String entranceId;
    private String welcomeMsg;

    public static HelpShowParam newBuilder() {
        return new HelpShowParam();
    }

    public HelpShowParam withEntranceId(String entranceId) {
        this.entranceId = entranceId;
        return this;
    }

    public HelpShowParam withWelcomeMsg(String welcomeMsg) {
        this.welcomeMsg = welcomeMsg;
        return this;
    }

    public String getEntranceId() {
        return entranceId;
    }

    public String getWelcomeMsg() {
        return welcomeMsg;
    }

    public HelpShowParam build() {
        return this;
    }
}
