package com.cyletor.model

/**
 * Upper bounds, in ms of fix age, of the LIVE, AGING and STALE bands; anything older is
 * VERY_STALE.
 */
data class FreshnessThresholds(
    val liveMaxMs: Long = 2 * 60_000L,
    val agingMaxMs: Long = 10 * 60_000L,
    val staleMaxMs: Long = 30 * 60_000L,
)
