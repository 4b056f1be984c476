package com.cyletor.domain

/** A person's position relative to my own. */
data class RelativePosition(
    val distanceM: Double,
    val bearingDeg: Double,
    /** Target elevation minus mine, or `null` when either side has no altitude. */
    val elevationDeltaM: Double?,
) {
    /**
     * Recomputed from bearingDeg on each read, so it always matches the bearing.
     */
    val compass: String get() = Geo.compassPoint(bearingDeg)
}
