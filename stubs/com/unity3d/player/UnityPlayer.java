package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer (the engine is not part of this project). It holds the
 * current activity and, in place of the C# side, prints each UnitySendMessage as one line and
 * keeps it for the host and the tests.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    private static final List<String[]> sMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (sMessages) {
            sMessages.add(new String[]{gameObject, method, message});
        }
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }

    /** Messages sent so far, each {gameObject, method, message}; the list is emptied. */
    public static List<String[]> takeMessages() {
        synchronized (sMessages) {
            List<String[]> taken = new ArrayList<>(sMessages);
            sMessages.clear();
            return taken;
        }
    }
}
