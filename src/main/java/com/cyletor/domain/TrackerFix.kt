package com.cyletor.domain

/**
 * A position fix reported by a tracker node.
 */
data class TrackerFix(
    val node: Long,
    val lat: Double,
    val lon: Double,
    val atMs: Long,
    /** Battery level, if known, and when it was reported. */
    val battery: Int? = null,
    val batteryAtMs: Long = 0,
)
