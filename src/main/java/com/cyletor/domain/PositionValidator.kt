package com.cyletor.domain

import com.cyletor.model.TrackerPosition

class PositionValidator(
    private val maxFutureSkewMs: Long = 120_000L,
    private val maxPlausibleSpeedMps: Double = 85.0,
    private val maxUsableAccuracyM: Double = 5000.0,
) {
    /**
     * Validate a candidate fix against the current position and the wall clock.
     *
     * @param candidate The incoming fix.
     * @param previous The device's current position, or `null` if it has none yet
     *   (first fix is always accepted once the structural checks pass).
     * @param nowMs Current wall-clock time (injected for testability).
     */
    fun validate(candidate: TrackerPosition, previous: TrackerPosition?, nowMs: Long): ValidationResult {
        // Structural checks run first, so they apply even to the very first fix.
        if (!Geo.isValidCoordinate(candidate.latitude, candidate.longitude)) {
            return ValidationResult.Rejected("invalid coordinate")
        }
        // Allows up to two minutes of clock skew by default; a fix stamped further ahead is
        // rejected.
        if (candidate.timestampGenerated > nowMs + maxFutureSkewMs) {
            return ValidationResult.Rejected("timestamp in the future")
        }
        candidate.horizontalAccuracyM?.let { accuracy ->
            if (accuracy > maxUsableAccuracyM) {
                return ValidationResult.Rejected("accuracy too poor (${accuracy.toInt()} m)")
            }
        }
        // With no previous position, none of the jump checks apply.
        previous?.let { prev ->
            if (candidate.timestampGenerated <= prev.timestampGenerated) {
                return ValidationResult.Rejected("not newer than current position (stale or replayed)")
            }
            val dtS = (candidate.timestampGenerated - prev.timestampGenerated) / 1000.0
            val distanceM = Geo.distanceMeters(
                prev.latitude, prev.longitude, candidate.latitude, candidate.longitude,
            )
            // Tolerate GPS noise: subtract combined horizontal accuracy before computing speed.
            val noiseM = (candidate.horizontalAccuracyM ?: 0.0) + (prev.horizontalAccuracyM ?: 0.0)
            // Example: 300 m apart with 50 m and 30 m accuracy leaves 220 m; at 85 m/s that passes
            // once 2.6 s or more have elapsed.
            val adjustedM = distanceM - noiseM
            // dtS is strictly positive here because equal or older timestamps were already
            // rejected.
            if (adjustedM > maxPlausibleSpeedMps * dtS) {
                return ValidationResult.Rejected(
                    "impossible jump (${distanceM.toInt()} m in ${dtS.toInt()} s)",
                )
            }
        }
        return ValidationResult.Accepted
    }
}
