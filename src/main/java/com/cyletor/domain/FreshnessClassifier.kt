package com.cyletor.domain

import com.cyletor.model.Freshness
import com.cyletor.model.FreshnessThresholds

/** Maps an elapsed age to the four UI bands (LIVE, AGING, STALE, VERY_STALE). */
class FreshnessClassifier(
    private val thresholds: FreshnessThresholds = FreshnessThresholds(),
) {
    /**
     * Bounds are inclusive, so an age exactly at liveMaxMs is LIVE. Checks run in ascending order,
     * so negative ages are LIVE.
     */
    fun classify(ageMs: Long): Freshness = when {
        ageMs <= thresholds.liveMaxMs -> Freshness.LIVE
        ageMs <= thresholds.agingMaxMs -> Freshness.AGING
        ageMs <= thresholds.staleMaxMs -> Freshness.STALE
        else -> Freshness.VERY_STALE
    }
}
