/*
 * Runs a Unity-like session from a calls file inside one Robolectric test. play() starts the
 * server and the launcher activity, then for each line either lets time pass, sets the reported
 * API level, or makes a reflective call; afterwards it keeps reporting and settling while any
 * screen started for a result answers, so chains of screens finish before the next line. settle
 * advances the main looper's clock in step with wall time. call splits the line with tokens,
 * resolves short class names with className and converts each argument with convert. report keeps
 * the last dialog, permission request and notification count in fields so each is printed once.
 */
package com.alritra.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.alritra.sdk.Activity;
import com.alritra.standin.StandInServer;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Unity host for the start command (start.sh): brings up the Application and the launcher
 * Activity under Robolectric, starts the stand-in server, and plays Unity's part. It reads one
 * call a line from the file named by -Dcalls, e.g. {@code UnityInterface.init {"serverURL":""} cb1},
 * makes the call, lets the main looper run, and prints every UnitySendMessage (printed by the
 * UnityPlayer stand-in), every dialog, screen, notification and permission request the app
 * opens. A line {@code wait 500} lets 500 ms pass; {@code sdk 32} makes the device report that
 * Android API level; lines starting with # are skipped. A screen started for a result runs, and
 * its result goes back to the activity, as Android would do. A Java object argument (a listener) is a
 * proxy that prints each call it gets. {@code Class.getInstance().method args} calls a singleton.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Pause after each call and between report rounds, in milliseconds.
     */
    private static final long SETTLE_MS = 300;
    /**
     * The last dialog, permission request and notification count seen, so report prints each only
     * once.
     */
    private Dialog mLastDialog;
    private android.app.Activity mActivity;
    private ShadowActivity.PermissionsRequest mLastPermissions;
    private int mNotifications;

    @Test
    public void play() throws Exception {
        StandInServer.start();
        // Focusing the window makes the activity act as the visible app before any call runs.
        mActivity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        System.out.println("host: app started");
        // Reporting before the first line prints what the app opens at startup.
        report();
        // With -Dcalls unset, Paths.get receives null and throws before any line runs.
        String calls = System.getProperty("calls");
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("host> " + line);
            if (line.startsWith("wait ")) {
                // "wait 500" gives substring(5) = "500", so the looper runs for 500 ms of wall
                // time.
                settle(Long.parseLong(line.substring(5).trim()));
            } else if (line.startsWith("sdk ")) {
                // SDK_INT is written by reflection and stays set for the rest of the run; "sdk 32"
                // gives substring(4) = "32".
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.parseInt(line.substring(4).trim()));
            } else {
                call(line);
                settle(SETTLE_MS);
            }
            // Each answered screen may open dialogs or further screens, so reporting repeats until
            // a round has none.
            while (report()) {
                settle(SETTLE_MS);
            }
        }
    }

    /** Runs the main looper while ms pass, moving its clock with real time. */
    public static void settle(long ms) throws InterruptedException {
        // The loop steps about every 10 ms and advances the looper by the real time that passed,
        // so delayed tasks fire about when they would on a device; settle(300) takes about 30
        // steps.
        long last = System.currentTimeMillis();
        long end = last + ms;
        while (last < end) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** Prints what opened; true when a screen answered the activity (see answerScreens). */
    private boolean report() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialogs are compared by identity, so the same latest dialog is not printed again on
        // later rounds.
        if (dialog != null && dialog != mLastDialog) {
            mLastDialog = dialog;
            System.out.println("host: dialog " + dialog.getClass().getName()
                    + (dialog.isShowing() ? " showing" : ""));
        }
        Intent intent;
        // Draining the application's queue of started activities prints each one once.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("host: screen " + intent);
        }
        // Only the latest permission request is available, so two requests made within one settle
        // show as one.
        ShadowActivity.PermissionsRequest permissions = shadowOf(mActivity).getLastRequestedPermission();
        if (permissions != null && permissions != mLastPermissions) {
            mLastPermissions = permissions;
            System.out.println("host: permission request " + Arrays.toString(permissions.requestedPermissions)
                    + " code " + permissions.requestCode);
        }
        List<Notification> notifications = shadowOf(mActivity.getSystemService(NotificationManager.class)).getAllNotifications();
        // mNotifications counts those already printed: with 2 printed and 3 now posted, only index
        // 2 is printed.
        for (; mNotifications < notifications.size(); mNotifications++) {
            Notification n = notifications.get(mNotifications);
            System.out.println("host: notification on " + n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return answerScreens(mActivity);
    }

    /**
     * Android's part for the screens the activity started for a result: each runs, and when it
     * has finished its result goes back to the activity. True when one answered.
     */
    public static boolean answerScreens(android.app.Activity requester) throws Exception {
        boolean answered = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(requester).getNextStartedActivityForResult()) != null) {
            // A negative request code is how Android marks a start that wants no result, and with
            // no component class there is nothing to build.
            if (started.requestCode < 0 || started.intent.getComponent() == null) {
                continue;
            }
            String name = started.intent.getComponent().getClassName();
            // The screen is built and set up with the same intent; a screen that has not finished
            // during setup is not looked at again.
            android.app.Activity screen = Robolectric.buildActivity(
                    Class.forName(name).asSubclass(android.app.Activity.class), started.intent).setup().get();
            if (screen.isFinishing()) {
                System.out.println("host: screen " + name + " answered " + shadowOf(screen).getResultCode());
                // The screen's result code and intent are handed back to the requester as
                // Android's result delivery would.
                shadowOf(requester).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                        shadowOf(screen).getResultIntent());
                answered = true;
            }
        }
        return answered;
    }

    private static void call(String line) {
        // The target is the text before the first space: "UnityInterface.init {"serverURL":""}
        // cb1" gives target UnityInterface.init and the arguments {"serverURL":""} and cb1.
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        List<String> args = space < 0 ? new ArrayList<>() : tokens(line.substring(space + 1));
        // The last dot splits class from method: UnityInterface and init.
        int dot = target.lastIndexOf('.');
        try {
            Object on = null;
            // For "TyPlatform.getInstance().login x", "()." marks the chain; the dot before it
            // splits TyPlatform from getInstance, which is called statically with no arguments,
            // and its result becomes the object the method is called on.
            int chain = target.indexOf("().");
            if (chain > 0) {
                int at = target.lastIndexOf('.', chain);
                on = Class.forName(className(target.substring(0, at))).getMethod(target.substring(at + 1, chain)).invoke(null);
            }
            // With a singleton, methods are looked up on its runtime class.
            Class<?> cls = on != null ? on.getClass() : Class.forName(className(target.substring(0, dot)));
            // Only the name and the argument count are matched; the argument types are left to
            // convert.
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(target.substring(dot + 1)) && m.getParameterCount() == args.size()) {
                    Object[] values = new Object[args.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = convert(m.getParameterTypes()[i], args.get(i));
                    }
                    // on stays null for a static method, as Method.invoke requires.
                    Object ret = m.invoke(on, values);
                    if (m.getReturnType() != void.class) {
                        System.out.println("host: returned " + ret);
                    }
                    return;
                }
            }
            System.out.println("host: no method " + target + " with " + args.size() + " arguments");
        } catch (Throwable e) {
            // Throwable also catches the reflective call's wrapped exception, so a failing call is
            // printed and the next line still runs.
            System.out.println("host: call failed: " + e);
        }
    }

    private static String className(String name) {
        // Three short names expand to their packages; any other name must be a fully qualified
        // class name.
        switch (name) {
            case "UnityInterface":
                return "com.alritra.sdk.sdk_inter_layer_unity.UnityInterface";
            case "GarleLioUnityInterface":
                return "com.alritra.sdk.sdk_inter_garlelio_unity.GarleLioUnityInterface";
            case "TyPlatform":
                return "com.alritra.sdk.sdk_inter_layer.TyPlatform";
            default:
                return name;
        }
    }

    private static Object convert(Class<?> type, String arg) {
        // "null" gives null for any parameter type; for a primitive parameter invoke then throws,
        // which call prints.
        if (arg.equals("null")) {
            return null;
        } else if (type == int.class) {
            return Integer.parseInt(arg);
        } else if (type == long.class) {
            return Long.parseLong(arg);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(arg);
        } else if (type == double.class) {
            return Double.parseDouble(arg);
        } else if (type.isInterface()) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, a) -> {
                // Object's own methods are not printed: equals compares identity, hashCode is the
                // identity hash, and toString returns the label.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == a[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : arg;
                }
                System.out.println("listener " + arg + " " + method.getName()
                        + (a == null ? "[]" : Arrays.toString(a)));
                Class<?> r = method.getReturnType();
                // Listener methods return false for boolean, 0 for other primitives, and null for
                // void and objects.
                return r == boolean.class ? false : r.isPrimitive() && r != void.class ? 0 : null;
            });
        }
        // Any other parameter type gets the text as it is, which suits String parameters.
        return arg;
    }

    /** Splits arguments: "a JSON string", a {JSON object} or [array] kept as text, or a bare word. */
    static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int start = i;
            // A quoted string, object or array is read as one token up to its matching close, with
            // string state tracked so brackets inside strings do not count.
            if (c == '"' || c == '{' || c == '[') {
                int depth = 0;
                boolean inString = false;
                do {
                    char d = s.charAt(i);
                    if (inString) {
                        if (d == '\\') {
                            // A backslash skips the character after it, so an escaped quote does
                            // not end the string.
                            i++;
                        } else if (d == '"') {
                            inString = false;
                        }
                    } else if (d == '"') {
                        inString = true;
                    } else if (d == '{' || d == '[') {
                        depth++;
                    } else if (d == '}' || d == ']') {
                        depth--;
                    }
                    i++;
                } while (i < s.length() && (inString || depth > 0));
                String text = s.substring(start, i);
                // A quoted token is decoded as JSON through Gson: "a b" in quotes becomes a b;
                // objects and arrays stay as raw text.
                out.add(c == '"' ? JsonParser.parseString(text).getAsString() : text);
            } else {
                while (i < s.length() && !Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
                out.add(s.substring(start, i));
            }
        }
        return out;
    }
}
