/*
 * Holds caller-set user_number and custom_data in a shared singleton and merges a copy of them
 * into the JSON attributes sent with each strategy request. The setters validate input and store
 * nothing when it is rejected, and snapshot copies the values under the same lock. collect adds
 * the request scene, a timestamp, app version, screen class, network type, OS and device facts,
 * memory, country and a timezone label, and skips context-dependent fields when context is null.
 */
package com.garlelio.sdk.strategy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;

import com.garlelio.sdk.device.DeviceInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.alritra.component.device.DeviceUtils;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Dynamic strategy-request attributes. Timezone and coarse device facts are sampled on each collect. */
public final class StrategyRequestParameters {

    private static final StrategyRequestParameters INSTANCE = new StrategyRequestParameters();

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private JsonElement userNumber;
    private String customData;

    public static StrategyRequestParameters getInstance() {
        return INSTANCE;
    }

    private static String nonEmpty(String s) {
        return s == null || s.trim().isEmpty() ? null : s;
    }

    public synchronized void setCustomData(Object value) {
        // Cleared first, so any rejected or failing input leaves no custom data rather than the
        // previous value.
        customData = null;
        if (value == null || value instanceof String && nonEmpty((String) value) == null) {
            return;
        }
        try {
            String rawJson;
            // Strings are taken as JSON text, org.json values by their own toString, and anything
            // else is serialized by Gson with nulls kept.
            if (value instanceof String) {
                rawJson = (String) value;
            } else if (value instanceof JSONObject || value instanceof JSONArray) {
                rawJson = value.toString();
            } else {
                rawJson = gson.toJson(value);
            }

            // StackOverflowError is caught below along with parse errors, so very deeply nested
            // input is dropped instead of crashing.
            JsonReader reader = new JsonReader(new StringReader(rawJson));
            // Strict parsing plus the end-of-document check rejects text carrying more than one
            // value, such as {"a":1} x, whether by returning or through the catch.
            reader.setLenient(false);
            JsonElement parsed = Streams.parse(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) return;
            // A JSON null or an empty object counts as no data, while an empty array is still
            // stored; the stored form is the compact re-serialized text.
            if (parsed.isJsonNull() || parsed.isJsonObject() && parsed.getAsJsonObject().size() == 0) {
                return;
            }
            customData = parsed.toString();
        } catch (IOException | RuntimeException | StackOverflowError ignored) {
        }
    }

    public synchronized void setUserNumber(Number value) {
        userNumber = null;
        if (value == null) return;
        try {
            // NaN and infinite doubles or floats are rejected up front because they have no JSON
            // number form.
            if ((value instanceof Double || value instanceof Float)
                    && (Double.isNaN(value.doubleValue()) || Double.isInfinite(value.doubleValue()))) {
                return;
            }
            // Round-tripping through Gson text keeps the value only if it parses back as a JSON
            // number primitive.
            JsonElement parsed = JsonParser.parseString(gson.toJson(value));
            if (parsed.isJsonPrimitive() && parsed.getAsJsonPrimitive().isNumber()) {
                userNumber = parsed;
            }
        } catch (RuntimeException ignored) {
        }
    }

    public synchronized JsonObject snapshot() {
        JsonObject out = new JsonObject();
        // A copy is added so the returned object shares no element with the stored state.
        if (userNumber != null) out.add("user_number", userNumber.deepCopy());
        // custom_data is sent as a JSON string holding the text, not as a nested object.
        if (customData != null) out.addProperty("custom_data", customData);
        return out;
    }

    static JsonObject collect(Context context, DeviceInfo info, String reason) {
        JsonObject out = INSTANCE.snapshot();
        out.addProperty("config_request_scene", reason);
        // Only the init scene counts as a cold start.
        out.addProperty("is_cold_start", "init".equals(reason));
        // Seconds, not milliseconds.
        out.addProperty("client_ts", System.currentTimeMillis() / 1000L);
        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                // API 28 and newer report the long version code, and older releases use the int
                // field.
                String code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? String.valueOf(packageInfo.getLongVersionCode())
                        : String.valueOf(packageInfo.versionCode);
                out.addProperty("app_version_code", code);
                String name = nonEmpty(packageInfo.versionName);
                if (name != null) out.addProperty("app_version", name);
            } catch (Exception ignored) {
            }
            Configuration configuration = context.getResources().getConfiguration();
            // A smallest width of 600 dp or more is classed as a tablet.
            out.addProperty("device_type",
                    configuration.smallestScreenWidthDp >= 600 ? "tablet" : "phone");
            String network = "unknown";
            try {
                String type = DeviceUtils.getNetworkType(context);
                if (type != null) {
                    String value = type.toLowerCase(Locale.ROOT);
                    // Only these lowercase labels pass, and anything else, null or a thrown
                    // exception reports unknown.
                    if (value.matches("wifi|2g|3g|4g|5g")) network = value;
                }
            } catch (RuntimeException ignored) {
            }
            out.addProperty("network_type", network);
        }
        // Without a context, sdk_version and os_version are left out along with the package,
        // screen and network fields.
        if (context != null) {
            out.addProperty("sdk_version", "1.4.2");
            String osVersion = nonEmpty(Build.VERSION.RELEASE);
            if (osVersion != null) out.addProperty("os_version", osVersion);
        }
        String brand = nonEmpty(Build.BRAND);
        if (brand != null) out.addProperty("device_brand", brand);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // SOC_MODEL is read by reflection on API 31 and newer, and an unknown value is
                // skipped.
                Object value = Build.class.getField("SOC_MODEL").get(null);
                String cpu = value instanceof String ? nonEmpty((String) value) : null;
                if (cpu != null && !"unknown".equalsIgnoreCase(cpu)) {
                    out.addProperty("cpu_model", cpu);
                }
            } catch (Exception ignored) {
            }
        }
        // info is dereferenced unconditionally, so it must not be null, and a non-positive memory
        // value is omitted.
        if (info.ram > 0) out.addProperty("device_memory_mb", info.ram);
        String country = nonEmpty(info.sdkCountry);
        if (country != null) out.addProperty("country_code", country);

        // The offset includes any daylight saving in effect at the current instant.
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000;
        // Example: an offset of -330 minutes gives 5.50, stripped to 5.5 and labelled
        // utc_minus_5.5, and +345 gives utc_plus_5.75.
        String hours = BigDecimal.valueOf(Math.abs(offsetMinutes))
                .divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
        out.addProperty("timezone", "utc_" + (offsetMinutes < 0 ? "minus_" : "plus_")
                + hours);
        return out;
    }
}
