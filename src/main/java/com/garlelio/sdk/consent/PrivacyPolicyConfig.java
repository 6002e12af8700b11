/*
 * Holds the privacy dialog settings and the applicable regulation, filled either by Gson from JSON
 * through the serialized names and two lenient adapters, or from manifest metadata. Regulation
 * strings are normalized to gdpr, lgpd, other or unknown. isLgpd and usesUmp derive from that
 * normalized value, and usesUmp is true only for lgpd and gdpr. withDialogUi lays a UI-only config
 * over one that carries the regulation and the custom flag.
 */
package com.garlelio.sdk.consent;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

public final class PrivacyPolicyConfig {
    @SerializedName("lgpd_privacy_dialog_mode")
    public String dialogMode;
    @SerializedName("privacy_dialog_game_name")
    public String gameName;
    @SerializedName("privacy_dialog_terms_url")
    public String termsUrl;
    @SerializedName("privacy_dialog_privacy_url")
    public String privacyUrl;
    @SerializedName("privacy_dialog_locale")
    public String locale;

    @JsonAdapter(RegulationAdapter.class)
    @SerializedName("regulation")
    public String regulation;

    /**
     * The adapter turns any non-boolean JSON value, including the string "true", into false.
     */
    @JsonAdapter(CustomEnabledAdapter.class)
    @SerializedName("custom_consent_enabled")
    public boolean customEnabled = false;

    static boolean usePortuguese(String locale, String deviceLocale) {
        String explicit = locale == null ? "" : locale.trim();
        // An explicit locale wins and means Portuguese only for pt-BR in any case, so "pt" or
        // "pt-PT" given here means English.
        if (!explicit.isEmpty()) return "pt-BR".equalsIgnoreCase(explicit);
        String device = deviceLocale == null ? "" : deviceLocale.trim().toLowerCase(Locale.ROOT);
        // Without an explicit locale, an empty device locale or any tag starting with pt, such as
        // pt-PT, picks Portuguese.
        return device.isEmpty() || device.startsWith("pt");
    }

    public static boolean isValidRegulation(String value) {
        if (value == null) return false;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return "gdpr".equals(normalized) || "lgpd".equals(normalized)
                || "other".equals(normalized) || "unknown".equals(normalized);
    }

    public static String normalizeRegulation(String value) {
        // " GDPR " becomes "gdpr"; null and unrecognized values such as "ccpa" become "unknown".
        return isValidRegulation(value) ? value.trim().toLowerCase(Locale.ROOT) : "unknown";
    }

    public String normalizedRegulation() {
        return normalizeRegulation(regulation);
    }

    public boolean isLgpd() {
        return "lgpd".equals(normalizedRegulation());
    }

    public boolean usesUmp() {
        String value = normalizedRegulation();
        return "lgpd".equals(value) || "gdpr".equals(value);
    }

    public static String consentFlow(String regulation) {
        String value = normalizeRegulation(regulation);
        // Folds unknown into other, so null or an unrecognized value yields "other".
        return "unknown".equals(value) ? "other" : value;
    }

    public String mode() {
        // A null mode defaults to project_custom; any other string passes through unchecked.
        return dialogMode == null ? "project_custom" : dialogMode;
    }

    /** Copies the dialog UI fields from the given config, keeping regulation and the custom flag. */
    public PrivacyPolicyConfig withDialogUi(PrivacyPolicyConfig override) {
        PrivacyPolicyConfig merged = new PrivacyPolicyConfig();
        merged.customEnabled = customEnabled;
        merged.regulation = regulation;
        if (override != null) {
            // Override fields are copied even when null, so an override without a name clears it.
            // With a null override all UI fields stay null, and this config's own UI fields are
            // never kept.
            merged.dialogMode = override.dialogMode;
            merged.gameName = override.gameName;
            merged.termsUrl = override.termsUrl;
            merged.privacyUrl = override.privacyUrl;
            merged.locale = override.locale;
        }
        return merged;
    }

    public static PrivacyPolicyConfig uiFromManifest(Context context) {
        try {
            Bundle meta = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA)
                .metaData;
            PrivacyPolicyConfig config = new PrivacyPolicyConfig();
            // Missing metadata, or any lookup failure below, yields an all-null config; absent
            // keys read as null.
            if (meta == null) return config;
            config.dialogMode = meta.getString("com.garlelio.sdk.PRIVACY_DIALOG_MODE");
            config.gameName = meta.getString("com.garlelio.sdk.PRIVACY_DIALOG_GAME_NAME");
            config.termsUrl = meta.getString("com.garlelio.sdk.PRIVACY_DIALOG_TERMS_URL");
            config.privacyUrl = meta.getString("com.garlelio.sdk.PRIVACY_DIALOG_PRIVACY_URL");
            config.locale = meta.getString("com.garlelio.sdk.PRIVACY_DIALOG_LOCALE");
            return config;
        } catch (Exception noConfiguredMetadata) { return new PrivacyPolicyConfig(); }
    }

    public boolean validLinks() {
        return validUrl(termsUrl) && validUrl(privacyUrl);
    }

    private static boolean validUrl(String value) {
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
        } catch (Exception malformed) {
            return false;
        }
    }

    public static final class CustomEnabledAdapter extends TypeAdapter<Boolean> {
        @Override
        public Boolean read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.BOOLEAN) return reader.nextBoolean();
            // Skips the value so the reader stays positioned on the next token.
            reader.skipValue(); return false;
        }
        @Override
        public void write(JsonWriter writer, Boolean value) throws IOException {
            if (value == null) writer.nullValue(); else writer.value(value);
        }
    }

    public static final class RegulationAdapter extends TypeAdapter<String> {
        @Override
        public String read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.STRING) return reader.nextString();
            // Non-string regulation values become null, which normalizes to unknown.
            reader.skipValue(); return null;
        }
        @Override
        public void write(JsonWriter writer, String value) throws IOException {
            if (value == null) writer.nullValue(); else writer.value(value);
        }
    }
}
