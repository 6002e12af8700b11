/*
 * Routing state mapped by Gson to snake_case keys, tracking issued and result rounds, current and
 * last requested mid, probe_ecpm and the last ad unit that succeeded.
 */
package com.garlelio.sdk.strategy.model;

import com.google.gson.annotations.SerializedName;

public class RouteState {
    @SerializedName("format_version")
    public int formatVersion;
    @SerializedName("revision")
    public long revision;
    @SerializedName("last_issued_round")
    public long lastIssuedRound;
    @SerializedName("latest_result_round")
    public long latestResultRound;

    @SerializedName("current_mid")
    public String currentMid;
    @SerializedName("last_requested_mid")
    public String lastRequestedMid;
    @SerializedName("last_request_source")
    public String lastRequestSource;
    @SerializedName("probe_ecpm")
    public Double probeEcpm;

    @SerializedName("last_success_ad_unit_id")
    public String lastSuccessAdUnitId;
    /**
     * Stays -1 when Gson builds the object through the implicit constructor and the key is absent.
     */
    @SerializedName("last_success_ad_unit_index")
    public int lastSuccessAdUnitIndex = -1;
    @SerializedName("last_ad_unit_count")
    public int lastAdUnitCount;
    @SerializedName("updated_at_ms")
    public long updatedAtMs;
}
