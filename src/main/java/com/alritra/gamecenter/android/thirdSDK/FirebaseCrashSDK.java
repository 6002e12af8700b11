/*
 * command parses thirdExtendInfo as JSON and acts on its action field. Text that is not JSON, or
 * an unknown action, returns without calling the listener, so the game hears 0 only for the four
 * known actions. Script exceptions are rebuilt as UnityException, whose toString and stack come
 * from the script's name, message and stack text.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.alritra.gamecenter.android.thirdSDK.manager.ExtendSDKs;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Crash reports through Firebase Crashlytics: registered under "firebaseCrash" with ExtendSDKs,
 * it takes the commands setFirebaseCrashCustomKey {key, value}, reportFirebaseCrashLog {message},
 * setFirebaseCrashUserIdentifier {identifier} and reportFirebaseCrashException {name, message,
 * stackTrace}, and answers each with 0.
 */
public class FirebaseCrashSDK implements SDK, SDKExtend {

    @Override
    public void onApplicationCreate(Application application) {
        ExtendSDKs.get().regist("firebaseCrash", this);
    }

    @Override
    public void command(LoginEventData.Login login) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        JSONObject json;
        try {
            // A plain-word command such as getFBFriendList throws here and is ignored by this
            // channel.
            json = new JSONObject(login.thirdExtendInfo);
        } catch (Exception e) {
            return;
        }
        // Missing fields read as "", so a key, message or id the game leaves out reaches
        // Crashlytics as empty text.
        switch (json.optString("action")) {
            case "setFirebaseCrashCustomKey":
                crashlytics.setCustomKey(json.optString("key"), json.optString("value"));
                break;
            case "reportFirebaseCrashLog":
                crashlytics.log(json.optString("message"));
                break;
            case "setFirebaseCrashUserIdentifier":
                crashlytics.setUserId(json.optString("identifier"));
                break;
            case "reportFirebaseCrashException":
                crashlytics.recordException(new UnityException(json.optString("name"), json.optString("message"),
                        json.optString("stackTrace")));
                break;
            default:
                // An unknown action returns before the answer below, leaving it to other channels.
                return;
        }
        if (login.extend != null) {
            // The answer comes after the Crashlytics call, always with empty text.
            login.extend.callback(0, "");
        }
    }

    /** An exception the game's scripts caught: its type name, message and stack, one frame a line. */
    static class UnityException extends Exception {
        /**
         * The script's exception type, shown in place of this class's name.
         */
        private final String name;

        UnityException(String name, String message, String stackTrace) {
            super(message);
            this.name = name;
            List<StackTraceElement> frames = new ArrayList<>();
            // Each non-blank line becomes one trimmed frame with class Unity, the line as its
            // method, no file and line -1; for "  at Foo.Bar()\n\n" the stack has one frame, with
            // method "at Foo.Bar()".
            for (String line : stackTrace.split("\n")) {
                if (!line.trim().isEmpty()) {
                    frames.add(new StackTraceElement("Unity", line.trim(), null, -1));
                }
            }
            // Replaces the Java stack captured at construction, so the report shows only the
            // script's frames.
            setStackTrace(frames.toArray(new StackTraceElement[0]));
        }

        @Override
        public String toString() {
            // For name NullReferenceException and message x this gives "NullReferenceException:
            // x".
            return name + ": " + getMessage();
        }
    }

    @Override
    public void onAttachBaseContext(Context base, Application application) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onActivityCreate(Activity activity) {
    }
}
