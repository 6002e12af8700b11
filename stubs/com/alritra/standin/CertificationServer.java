package com.alritra.standin;

import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game SDK server's real-name certification, POST open/v3/user/certification
 * (form: userId, jwttoken; citizenId and citizenName certify the user; with oldCitizenId and
 * oldCitizenName as well they replace the user's certification; with neither it answers the
 * user's info). The user is taken by userId. A citizen id is checked as a resident id is: 18
 * characters, a valid date of birth (characters 7-14, not after today), the ISO 7064 MOD 11-2
 * check character. Certifications live in memory; the info, {"userId","certified"[,"adult","age"]},
 * tells the age on the server's clock. Refusals: 13001 no user, 13002 not a valid id, 13003 no
 * name, 13004 the old id and name are not the user's certification, 13005 already certified.
 */
public final class CertificationServer {
    public static final String PATH = "open/v3/user/certification";
    private static final Map<String, String[]> CERTIFIED = new HashMap<>();

    private CertificationServer() {
    }

    public static void install() {
        StandInServer.register(PATH, (query, body) -> {
            synchronized (CertificationServer.class) {
                return answer(AccountServer.params(body)).toString();
            }
        });
    }

    private static JSONObject answer(Map<String, String> p) throws Exception {
        String user = p.getOrDefault("userId", "");
        String id = p.get("citizenId");
        String oldId = p.get("oldCitizenId");
        String[] kept = CERTIFIED.get(user);
        if (user.isEmpty()) {
            return AccountServer.fail(13001, "no user");
        }
        if (id != null) {
            if (birthDate(id) == null) {
                return AccountServer.fail(13002, "not a valid resident id");
            } else if (p.getOrDefault("citizenName", "").isEmpty()) {
                return AccountServer.fail(13003, "no name");
            } else if (oldId != null && (kept == null || !kept[0].equalsIgnoreCase(oldId)
                    || !kept[1].equals(p.get("oldCitizenName")))) {
                return AccountServer.fail(13004, "the old id and name are not the user's certification");
            } else if (oldId == null && kept != null) {
                return AccountServer.fail(13005, "already certified");
            }
            kept = new String[]{id, p.get("citizenName")};
            CERTIFIED.put(user, kept);
        }
        JSONObject info = new JSONObject().put("userId", user).put("certified", kept != null);
        if (kept != null) {
            int age = Period.between(birthDate(kept[0]), LocalDate.now()).getYears();
            info.put("adult", age >= 18).put("age", age);
        }
        return AccountServer.ok(new JSONObject().put("info", info));
    }

    /** The date of birth of a valid resident id, else null. */
    private static LocalDate birthDate(String id) {
        if (!id.matches("\\d{17}[\\dXx]")) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) {
            return null;
        }
        try {
            LocalDate date = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return date.isAfter(LocalDate.now()) ? null : date;
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
