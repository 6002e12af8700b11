package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Google's sign-in screen. The player picks the device's test account: the system
 * property standin.google.account, else the string setting standin_google_account; "cancel" (or
 * none) closes the screen unsigned. The account id is a number made from the email; the id token
 * (when asked for) is an unsigned JWT {"aud": server client id, "sub": id, "email"}.
 */
public class SignInHubActivity extends Activity {
    private static final int CANCELLED = 12501;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getResources().getIdentifier("standin_google_account", "string", getPackageName());
        String email = System.getProperty("standin.google.account", id == 0 ? "" : getString(id));
        Intent data = new Intent();
        if (email.isEmpty() || email.equals("cancel")) {
            System.out.println("google sign-in: cancelled");
            setResult(RESULT_CANCELED, data.putExtra("status", CANCELLED));
        } else {
            String accountId = Long.toUnsignedString(UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8))
                    .getMostSignificantBits());
            String serverClientId = getIntent().getStringExtra("serverClientId");
            String idToken = serverClientId == null ? null : idToken(serverClientId, accountId, email);
            System.out.println("google sign-in: " + email + " (" + accountId + ")");
            setResult(RESULT_OK, data.putExtra("status", 0).putExtra("id", accountId).putExtra("idToken", idToken)
                    .putExtra("email", getIntent().getBooleanExtra("requestEmail", false) ? email : null));
        }
        finish();
    }

    private static String idToken(String audience, String sub, String email) {
        try {
            String payload = new JSONObject().put("iss", "standin").put("aud", audience).put("sub", sub)
                    .put("email", email).put("iat", System.currentTimeMillis() / 1000).toString();
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                    + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), flags) + ".";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
