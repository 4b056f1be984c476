package com.cyletor.domain

import com.cyletor.model.TrackerPosition

/**
 * Decides when a tracker should broadcast its position.
 *
 * The interval is adaptive: it prefers the reported [TrackerPosition.speedMps].
 * When a position carries no speed, motion is inferred from the distance and
 * time between samples instead.
 */
class ReportPolicy(
    private val movingIntervalMs: Long = 15_000,
    private val stationaryIntervalMs: Long = 60_000,
    private val movingSpeedMps: Double = 0.5,
    private val significantMoveM: Double = 50.0,
) {
    /**
     * The first report always goes out; after that, a move of significantMoveM or more overrides
     * the timing.
     */
    fun shouldReport(candidate: TrackerPosition, lastSent: TrackerPosition?): Boolean {
        if (lastSent == null) return true

        val elapsedMs = candidate.timestampGenerated - lastSent.timestampGenerated
        // A candidate not newer than the last sent one is never reported; this also keeps the
        // speed division below off zero.
        if (elapsedMs <= 0) return false

        val movedM = Geo.distanceMeters(
            lastSent.latitude, lastSent.longitude,
            candidate.latitude, candidate.longitude,
        )

        // Always report a significant distance change right away.
        if (movedM >= significantMoveM) return true

        // Otherwise pick the interval by whether the sender is moving.
        val speed = candidate.speedMps ?: (movedM / (elapsedMs / 1000.0))
        // Example: 20 m over 30 s infers 0.67 m/s, which counts as moving, so 15 s has passed.
        val interval = if (speed >= movingSpeedMps) movingIntervalMs else stationaryIntervalMs
        return elapsedMs >= interval
    }
}
