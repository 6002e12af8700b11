package com.garlelio.sdk.ad;

/** State of one ad unit's slot. */
enum UnitState {
    LOADING,
    LOADED
}
