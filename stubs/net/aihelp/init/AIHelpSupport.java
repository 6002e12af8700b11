package net.aihelp.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AIHelp SDK's AIHelpSupport, reduced to what the SDK's AiHelpApi hands on: plain
 * values in place of its config builders, and its event types, listener and acknowledgment nested
 * here. The help service it plays: a player's first login gets one welcome message from an agent,
 * unread until the player opens the help; events (JSON) reach the listener of their type on the
 * main thread. An enterprise-auth login waits for the game's acknowledgment (its token).
 */
public final class AIHelpSupport {
    public enum PublishCountryOrRegion { CN, IN }

    public enum EventType { INITIALIZATION, USER_LOGIN, ENTERPRISE_AUTH, SESSION_OPEN, SESSION_CLOSE, MESSAGE_ARRIVAL, LOG_UPLOAD, URL_CLICK }

    public interface AsyncEventListener {
        void onAsyncEventReceived(String jsonEventData, Acknowledgment acknowledgment);
    }

    public interface Acknowledgment {
        void acknowledge(String data);
    }

    private static final Map<EventType, AsyncEventListener> LISTENERS = new EnumMap<>(EventType.class);
    /** Unread messages by player; a player's first login brings the agent's welcome. */
    private static final Map<String, Integer> UNREAD = new HashMap<>();
    private static String sRegion = "global";
    private static boolean sInitialized;
    private static String sUser;

    private AIHelpSupport() {
    }

    public static synchronized void additionalSupportFor(PublishCountryOrRegion region) {
        sRegion = region.name();
    }

    public static synchronized void initialize(Context context, String domain, String appId, String language) {
        sInitialized = !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(appId);
        System.out.println("aihelp: initialize " + appId + "@" + domain + " (" + language + ", " + sRegion + ")"
                + (sInitialized ? "" : " failed: no domain or app id"));
        event(EventType.INITIALIZATION, "{\"isSuccess\":" + sInitialized + "}", null);
    }

    public static synchronized void registerAsyncEventListener(EventType type, AsyncEventListener listener) {
        LISTENERS.put(type, listener);
    }

    public static synchronized void login(String userId, String userName, String serverId, String userTags,
                                          String customData, boolean enterpriseAuth) {
        if (!sInitialized || TextUtils.isEmpty(userId)) {
            event(EventType.USER_LOGIN, "{\"code\":-1,\"message\":\"" + (sInitialized ? "no user id" : "not initialized") + "\"}", null);
            return;
        }
        System.out.println("aihelp: login " + userId + " " + userName + " server " + serverId + " tags " + userTags + " data " + customData);
        if (enterpriseAuth) {
            event(EventType.ENTERPRISE_AUTH, "{\"userId\":\"" + userId + "\"}", token -> loggedIn(userId, !TextUtils.isEmpty(token)));
        } else {
            loggedIn(userId, true);
        }
    }

    private static synchronized void loggedIn(String userId, boolean ok) {
        if (ok) {
            sUser = userId;
            UNREAD.putIfAbsent(userId, 1);
        }
        event(EventType.USER_LOGIN, ok ? "{\"code\":200,\"message\":\"login success\"}" : "{\"code\":-1,\"message\":\"no token\"}", null);
    }

    public static synchronized void logout() {
        System.out.println("aihelp: logout " + sUser);
        sUser = null;
    }

    /** Opens the help at that entrance: the player reads every message waiting. */
    public static synchronized void show(String entranceId, String welcomeMessage) {
        if (!sInitialized) {
            System.out.println("aihelp: not initialized, nothing to show");
            return;
        }
        System.out.println("aihelp: shows entrance " + entranceId + " to " + (sUser == null ? "a visitor" : sUser)
                + " welcome \"" + welcomeMessage + "\"");
        if (sUser != null) {
            UNREAD.put(sUser, 0);
        }
        event(EventType.SESSION_OPEN, "{\"entranceId\":\"" + entranceId + "\"}", null);
    }

    public static synchronized void fetchUnreadMessageCount() {
        int count = sUser == null ? 0 : UNREAD.getOrDefault(sUser, 0);
        event(EventType.MESSAGE_ARRIVAL, "{\"msgCount\":" + count + "}", null);
    }

    private static void event(EventType type, String json, Acknowledgment ack) {
        AsyncEventListener listener = LISTENERS.get(type);
        System.out.println("aihelp: event " + type + " " + json + (listener == null ? " (no listener)" : ""));
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAsyncEventReceived(json, ack == null ? data -> { } : ack));
        }
    }
}
