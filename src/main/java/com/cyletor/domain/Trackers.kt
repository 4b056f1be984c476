package com.cyletor.domain

/** A tracker heard within this window counts as switched on. */
const val TRACKER_ON_MS = 15 * 60_000L

/**
 * A fix this much older than the last packet, or no fix at all, means the tracker is
 * on but still finding GPS.
 */
const val TRACKER_NO_FIX_MS = 30 * 60_000L

/** Is this tracker switched on but without a usable GPS fix? */
fun trackerFindingGps(fixAtMs: Long?, heardAtMs: Long?, nowMs: Long): Boolean {
    val heard = heardAtMs ?: return false
    // Heard exactly TRACKER_ON_MS ago already counts as switched off.
    if (nowMs - heard >= TRACKER_ON_MS) return false
    // The fix age is measured against the last packet, not now, so a tracker that keeps sending
    // without new fixes is reported as finding GPS.
    return fixAtMs == null || heard - fixAtMs > TRACKER_NO_FIX_MS
}
