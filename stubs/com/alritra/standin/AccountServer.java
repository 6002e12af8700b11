package com.alritra.standin;

import com.alritra.gamesdk.util.DESPlus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the game SDK server's accounts: guest, token, uid/password, email and channel
 * (sns) logins, email codes, password reset, and the binding of emails and channel accounts.
 * Accounts, tokens, bindings and codes live in memory. A mailed code is printed as the mail would
 * carry it; codes come from a random sequence seeded by -Dstandin.seed (default 1), so the same
 * calls get the same codes. Answers: {"result":{"code":0,...}} or {"result":{"code":c,"info":why}}.
 */
public final class AccountServer {
    private static final String PREFIX = "open/v3/user/";
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Map<String, String> TOKENS = new HashMap<>();
    private static final Map<String, String> GUESTS = new HashMap<>();
    private static final Map<String, String> SNS = new HashMap<>();
    private static final Map<String, String> EMAILS = new HashMap<>();
    private static final Map<String, String> CODES = new HashMap<>();
    private static final Random RANDOM = new Random(Long.getLong("standin.seed", 1));
    private static int sNextUid = 100001;

    private static final class Account {
        final String uid;
        final String type;
        String pwd;
        String email;

        Account(String type) {
            this.uid = String.valueOf(sNextUid++);
            this.type = type;
            ACCOUNTS.put(uid, this);
        }
    }

    private interface Handler {
        JSONObject answer(Map<String, String> p) throws Exception;
    }

    private AccountServer() {
    }

    public static void install() {
        on("processSnsId", AccountServer::snsLogin);
        on("guestLogin", AccountServer::guestLogin);
        on("tokenLogin", AccountServer::tokenLogin);
        on("pwdLogin", AccountServer::pwdLogin);
        on("emailCodeLogin", AccountServer::emailCodeLogin);
        on("emailPwdLogin", AccountServer::emailPwdLogin);
        on("emailCode", AccountServer::emailCode);
        on("emailResetPwd", AccountServer::emailResetPwd);
        on("snsCheck", AccountServer::snsCheck);
        on("snsBind", AccountServer::snsBind);
        on("snsUnbind", AccountServer::snsUnbind);
        on("emailCheck", AccountServer::emailCheck);
        on("emailBind", AccountServer::emailBind);
        on("emailUnbind", AccountServer::emailUnbind);
    }

    /** The latest code mailed to email; null when none. */
    public static synchronized String mailedCode(String email) {
        String code = null;
        for (int type = 1; type <= 4; type++) {
            code = CODES.getOrDefault(email + "|" + type, code);
        }
        return code;
    }

    private static void on(String name, Handler handler) {
        StandInServer.register(PREFIX + name, (query, body) -> {
            synchronized (AccountServer.class) {
                return handler.answer(params(query + "&" + body)).toString();
            }
        });
    }

    static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    static JSONObject fail(int code, String info) throws Exception {
        return new JSONObject().put("result", new JSONObject().put("code", code).put("info", info));
    }

    static JSONObject ok(JSONObject result) throws Exception {
        return new JSONObject().put("result", result.put("code", 0));
    }

    /** A login: a new token (or the one logged in with), and the account; created: a new player. */
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private static JSONObject login(Account a, Map<String, String> p, boolean created, String token) throws Exception {
        if (token == null) {
            token = newToken(a);
        }
        String jwt = b64("{\"alg\":\"none\"}") + "." + b64(new JSONObject().put("uid", a.uid)
                .put("iat", System.currentTimeMillis() / 1000).toString()) + ".";
        JSONObject result = new JSONObject().put("userId", a.uid).put("token", token).put("jwttoken", jwt)
                .put("role_user_type", a.type).put("bindList", new JSONArray());
        if (created) {
            result.put("isCreate", "1");
        }
        return ok(result).put("track", p.getOrDefault("sdk_login_track_id", ""));
    }

    /** A new session token of the account. */
    private static String newToken(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, a.uid);
        return token;
    }

    /** The device's guest: one of the saved guests whose password fits, else the device's, else a new one. */
    private static JSONObject guestLogin(Map<String, String> p) throws Exception {
        String device = p.getOrDefault("deviceId", "");
        if (device.isEmpty()) {
            return fail(2, "no device id");
        }
        Account a = null;
        JSONObject saved = new JSONObject(p.getOrDefault("guests", "{}"));
        for (Iterator<String> it = saved.keys(); it.hasNext() && a == null; ) {
            String uid = it.next();
            Account guest = ACCOUNTS.get(uid);
            if (guest != null && "tyGuest".equals(guest.type) && guest.pwd.equals(saved.optString(uid))) {
                a = guest;
            }
        }
        if (a == null && GUESTS.containsKey(device)) {
            a = ACCOUNTS.get(GUESTS.get(device));
        }
        boolean created = a == null;
        if (created) {
            a = new Account("tyGuest");
            a.pwd = Long.toHexString(RANDOM.nextLong());
        }
        GUESTS.put(device, a.uid);
        JSONObject result = new JSONObject().put("userId", a.uid).put("token", newToken(a)).put("role_user_type", a.type);
        if (created) {
            result.put("createUser", "true");
        }
        return ok(result).put("track", p.getOrDefault("sdk_login_track_id", ""));
    }

    private static JSONObject tokenLogin(Map<String, String> p) throws Exception {
        String token = p.getOrDefault("token", "");
        if (token.isEmpty()) {
            return fail(12010, "no token");
        }
        String uid = TOKENS.get(token);
        return uid == null ? fail(12011, "token invalid") : login(ACCOUNTS.get(uid), p, false, token);
    }

    private static JSONObject pwdLogin(Map<String, String> p) throws Exception {
        Account a = ACCOUNTS.get(p.getOrDefault("uid", ""));
        if (a == null) {
            return fail(12012, "no such account");
        } else if (a.pwd == null) {
            return fail(12015, "account has no password");
        }
        return a.pwd.equals(p.get("pwd")) ? login(a, p, false, null) : fail(12014, "wrong password");
    }

    /** Logs in the email's account; a new email becomes a new account. */
    private static JSONObject emailCodeLogin(Map<String, String> p) throws Exception {
        String email = p.getOrDefault("email", "");
        String code = CODES.get(email + "|1");
        if (code == null) {
            return fail(11880, "no code was mailed for login");
        } else if (!code.equals(p.get("code"))) {
            return fail(118773, "wrong code");
        }
        CODES.remove(email + "|1");
        Account a = ACCOUNTS.get(EMAILS.getOrDefault(email, ""));
        boolean created = a == null;
        if (created) {
            a = new Account("email");
            a.email = email;
            EMAILS.put(email, a.uid);
        }
        return login(a, p, created, null);
    }

    private static JSONObject emailPwdLogin(Map<String, String> p) throws Exception {
        String pwd = p.getOrDefault("pwd", "");
        Account a = ACCOUNTS.get(EMAILS.getOrDefault(p.getOrDefault("email", ""), ""));
        if (pwd.isEmpty()) {
            return fail(11889, "no password");
        } else if (a == null) {
            return fail(11884, "email not registered");
        } else if (a.pwd == null) {
            return fail(11886, "account has no password");
        }
        return a.pwd.equals(pwd) ? login(a, p, false, null) : fail(11885, "wrong password");
    }

    /** Mails a code: type 1 login, 2 bind, 3 unbind, 4 password reset. */
    private static JSONObject emailCode(Map<String, String> p) throws Exception {
        String email = p.getOrDefault("email", "");
        String type = p.getOrDefault("type", "");
        if (!email.matches(EMAIL)) {
            return fail(11870, "not an email address");
        } else if (!type.matches("[1-4]")) {
            return fail(11871, "no such code type");
        } else if ((type.equals("3") || type.equals("4")) && !EMAILS.containsKey(email)) {
            return fail(11874, "email not registered");
        } else if (type.equals("2") && EMAILS.containsKey(email)) {
            return fail(11891, "email already bound");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        CODES.put(email + "|" + type, code);
        System.out.println("server: mail to " + email + ": your code is " + code + " (type " + type + ")");
        return ok(new JSONObject().put("email", email).put("type", Integer.parseInt(type)));
    }

    /** Sets the password of the email's account; its tokens are no longer accepted. */
    private static JSONObject emailResetPwd(Map<String, String> p) throws Exception {
        String email = p.getOrDefault("email", "");
        String code = CODES.get(email + "|4");
        String pwd = p.getOrDefault("pwd", "");
        if (!email.matches(EMAIL)) {
            return fail(11870, "not an email address");
        } else if (!EMAILS.containsKey(email)) {
            return fail(118772, "email not registered");
        } else if (code == null) {
            return fail(11878, "no code was mailed for a password reset");
        } else if (!code.equals(p.get("code"))) {
            return fail(118773, "wrong code");
        } else if (pwd.length() < 6) {
            return fail(11889, "password shorter than 6");
        }
        CODES.remove(email + "|4");
        Account a = ACCOUNTS.get(EMAILS.get(email));
        a.pwd = pwd;
        TOKENS.values().removeIf(a.uid::equals);
        return ok(new JSONObject().put("userId", a.uid));
    }

    /** The channel account's id ("google:<id>"), when its token is its own; else null. */
    private static String snsId(Map<String, String> p) {
        try {
            String snsId = new DESPlus("com.alritra.game").decrypt(p.getOrDefault("snsId", ""));
            String[] token = p.getOrDefault("snsToken", "").split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token[1]), StandardCharsets.UTF_8));
            return snsId.equals(snsId.substring(0, snsId.indexOf(':') + 1) + claims.optString("sub")) ? snsId : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Logs in the channel account's player; a new channel account becomes a new player. */
    private static JSONObject snsLogin(Map<String, String> p) throws Exception {
        String snsId = snsId(p);
        if (snsId == null) {
            return fail(12017, "channel token invalid");
        }
        Account a = ACCOUNTS.get(SNS.getOrDefault(snsId, ""));
        boolean created = a == null;
        if (created) {
            a = new Account(snsId.substring(0, snsId.indexOf(':')));
            SNS.put(snsId, a.uid);
        }
        JSONObject answer = login(a, p, created, null);
        answer.getJSONObject("result").put("snsId", snsId);
        return answer;
    }

    private static JSONObject snsCheck(Map<String, String> p) throws Exception {
        String snsId = snsId(p);
        return snsId == null ? fail(12017, "channel token invalid")
                : ok(new JSONObject().put("exist", SNS.containsKey(snsId) ? 1 : 0));
    }

    private static JSONObject snsBind(Map<String, String> p) throws Exception {
        String snsId = snsId(p);
        String uid = p.getOrDefault("userId", "");
        String owner = SNS.get(snsId);
        if (snsId == null) {
            return fail(12017, "channel token invalid");
        } else if (!ACCOUNTS.containsKey(uid)) {
            return fail(12012, "no such account");
        } else if (owner != null) {
            return fail(owner.equals(uid) ? 12442 : 12441, owner.equals(uid) ? "already bound" : "bound to another account");
        }
        SNS.put(snsId, uid);
        return ok(new JSONObject().put("userId", uid).put("snsId", snsId));
    }

    private static JSONObject snsUnbind(Map<String, String> p) throws Exception {
        String snsId = snsId(p);
        String uid = p.getOrDefault("userId", "");
        String owner = SNS.get(snsId);
        if (snsId == null) {
            return fail(12017, "channel token invalid");
        } else if (!ACCOUNTS.containsKey(uid)) {
            return fail(12454, "no such account");
        } else if (owner == null || !owner.equals(uid)) {
            return fail(owner == null ? 12451 : 12452, owner == null ? "not bound" : "bound to another account");
        }
        SNS.remove(snsId);
        return ok(new JSONObject().put("userId", uid).put("snsId", snsId));
    }

    /** The account of a request's uid and token; null when the token is not (or no longer) its. */
    private static Account session(Map<String, String> p) {
        String uid = p.getOrDefault("userId", "");
        return uid.equals(TOKENS.get(p.getOrDefault("token", ""))) ? ACCOUNTS.get(uid) : null;
    }

    private static JSONObject emailCheck(Map<String, String> p) throws Exception {
        Account a = session(p);
        return a == null ? fail(118776, "token invalid")
                : ok(new JSONObject().put("isBind", String.valueOf(a.email != null)).put("email", a.email));
    }

    private static JSONObject emailBind(Map<String, String> p) throws Exception {
        Account a = session(p);
        String email = p.getOrDefault("email", "");
        String code = CODES.get(email + "|2");
        if (a == null) {
            return fail(118776, "token invalid");
        } else if (a.email != null) {
            return fail(118774, "account already has an email");
        } else if (EMAILS.containsKey(email)) {
            return fail(11876, "email bound to another account");
        } else if (code == null) {
            return fail(11878, "no code was mailed for binding");
        } else if (!code.equals(p.get("code"))) {
            return fail(118773, "wrong code");
        }
        CODES.remove(email + "|2");
        a.email = email;
        EMAILS.put(email, a.uid);
        return ok(new JSONObject().put("userId", a.uid).put("email", email));
    }

    private static JSONObject emailUnbind(Map<String, String> p) throws Exception {
        Account a = session(p);
        String email = p.getOrDefault("email", "");
        String code = CODES.get(email + "|3");
        if (a == null) {
            return fail(118776, "token invalid");
        } else if (!email.equals(a.email)) {
            return fail(118775, "email not bound to this account");
        } else if (code == null) {
            return fail(11878, "no code was mailed for unbinding");
        } else if (!code.equals(p.get("code"))) {
            return fail(118777, "wrong code");
        }
        CODES.remove(email + "|3");
        a.email = null;
        EMAILS.remove(email);
        return ok(new JSONObject().put("userId", a.uid).put("email", email));
    }

    private static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
