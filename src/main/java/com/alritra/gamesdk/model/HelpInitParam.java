/*
 * Holds two region flags for AIHelp setup, both false until set. newBuilder makes the object, each
 * with method changes it in place and returns it, and build returns that same object, so a whole
 * chain works on one shared instance.
 */
package com.alritra.gamesdk.model;

/** Where the AIHelp service runs for this player (it picks the service region from it). */
public class HelpInitParam {
    private boolean inChinaMainland;
    private boolean inIndian;

    public static HelpInitParam newBuilder() {
        return new HelpInitParam();
    }

    public HelpInitParam withInChinaMainland(boolean inChinaMainland) {
        this.inChinaMainland = inChinaMainland;
        return this;
    }

    public HelpInitParam withInIndian(boolean inIndian) {
        this.inIndian = inIndian;
        return this;
    }

    public boolean isInChinaMainland() {
        return inChinaMainland;
    }

    public boolean isInIndian() {
        return inIndian;
    }

    public HelpInitParam build() {
        return this;
    }

    @Override
    public String toString() {
        return "HelpInitParam{inChinaMainland=" + inChinaMainland + ", inIndian=" + inIndian + '}';
    }
}
