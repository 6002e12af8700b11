/*
 * Keeps one slot per ad unit id and answers which loaded ads are ready to show. Each query
 * considers only LOADED slots with a non-null context id, optionally limited to candidate ids, and
 * orders or picks by ascending adUnitIndexInMid. Removing a slot always cancels its load timeout.
 */
package com.garlelio.sdk.ad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AdUnitStore {
    private final Map<String, UnitSlot> slots = new HashMap<>();

    UnitSlot get(String adUnitId) {
        // A null id returns null without a map lookup.
        return adUnitId == null ? null : slots.get(adUnitId);
    }

    void put(String adUnitId, UnitSlot slot) {
        slots.put(adUnitId, slot);
    }

    void remove(String adUnitId) {
        if (adUnitId == null) return;
        UnitSlot previous = slots.remove(adUnitId);
        // Cancels the removed slot's load timeout so it cannot fire for a slot that is gone.
        if (previous != null) previous.cancelLoadTimeout();
    }

    boolean removeIf(AdContext ctx, UnitState expectedState) {
        UnitSlot current = get(ctx.adUnitId);
        // Compares the context by identity, so a stale callback for a replaced slot leaves the
        // newer slot in place.
        if (current == null || current.state != expectedState
                || current.ctx != ctx) {
            return false;
        }
        remove(ctx.adUnitId);
        return true;
    }

    static boolean isExpired(AdContext ctx, long now) {
        return false;
    }

    List<AdContext> evictExpiredAndCollect(long now, List<AdContext> outExpired) {
        List<AdContext> loaded = new ArrayList<>();
        // Expired contexts are appended after the caller's existing entries, and only those are
        // removed; removal waits until iteration ends so the map is not changed mid-loop.
        int firstExpired = outExpired.size();
        for (Map.Entry<String, UnitSlot> entry : slots.entrySet()) {
            UnitSlot slot = entry.getValue();
            if (slot.state != UnitState.LOADED || slot.ctx.adUnitId == null) {
                continue;
            }
            if (isExpired(slot.ctx, now)) {
                outExpired.add(slot.ctx);
                continue;
            }
            loaded.add(slot.ctx);
        }
        for (int i = firstExpired; i < outExpired.size(); i++) {
            remove(outExpired.get(i).adUnitId);
        }
        // Sorting by index turns units at indices 2 and 0 into the order 0, 2.
        if (loaded.size() > 1) {
            Collections.sort(loaded, (a, b) ->
                    Integer.compare(a.adUnitIndexInMid, b.adUnitIndexInMid));
        }
        return loaded;
    }

    List<AdContext> loadedByValue(Set<String> candidateIds) {
        List<AdContext> loaded = new ArrayList<>();
        for (Map.Entry<String, UnitSlot> entry : slots.entrySet()) {
            UnitSlot slot = entry.getValue();
            // A null candidateIds means no filtering by id.
            if (slot.state != UnitState.LOADED
                    || slot.ctx.adUnitId == null
                    || (candidateIds != null
                    && !candidateIds.contains(entry.getKey()))) {
                continue;
            }
            loaded.add(slot.ctx);
        }
        if (loaded.size() > 1) {
            Collections.sort(loaded, (a, b) ->
                    Integer.compare(a.adUnitIndexInMid, b.adUnitIndexInMid));
        }
        return loaded;
    }

    AdContext earliestReady(Set<String> candidateIds) {
        AdContext result = null;
        for (Map.Entry<String, UnitSlot> entry : slots.entrySet()) {
            UnitSlot slot = entry.getValue();
            if (slot.state != UnitState.LOADED
                    || slot.ctx.adUnitId == null
                    || (candidateIds != null
                    && !candidateIds.contains(entry.getKey()))) {
                continue;
            }
            // Keeps the lowest index; on a tie, the first slot seen in HashMap order wins.
            if (result == null
                    || slot.ctx.adUnitIndexInMid < result.adUnitIndexInMid) {
                result = slot.ctx;
            }
        }
        return result;
    }

    int countState(UnitState state) {
        int count = 0;
        for (UnitSlot slot : slots.values()) {
            if (slot.state == state) count++;
        }
        return count;
    }

    boolean hasState(UnitState state) {
        for (UnitSlot slot : slots.values()) {
            if (slot.state == state) return true;
        }
        return false;
    }
}
