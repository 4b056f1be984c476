/*
 * Decodes a short group-channel log with TrackerCodec into radio assignments and latest fixes, and
 * prints who holds which radio. Each fix then becomes a mesh TrackerPosition keyed by node hex,
 * and PersonStates builds the group page against this device's own position. Names and positions
 * must use the same nodeHex keys, or one person appears as two rows, one of them unnamed.
 */
package com.cyletor.example

import com.cyletor.domain.Coordinates
import com.cyletor.domain.PersonStates
import com.cyletor.domain.TrackerCodec
import com.cyletor.domain.UnitFormatter
import com.cyletor.model.PositionSource
import com.cyletor.model.TrackerPosition

/**
 * Reads a few group-channel messages as the app does: tracker assignments and fixes, the
 * group page built from them against this device's own position, and a shared place.
 */
fun main() {
    // Fix times on the wire are whole seconds. Measured from here, radio b091's fix is 420,000 ms
    // old, which is AGING, and 7c2e's is 60,000 ms, which is LIVE.
    val now = 1_717_670_400_000L
    // (received at, text) as they arrived on the group channel.
    val channel = listOf(
        now - 600_000 to "🏷️ Dana has radio b091\n#tracker:0000b091|#E8783E|Dana",
        now - 550_000 to "🏷️ Lee has radio 7c2e\n#tracker:00007c2e|#3F7EA6|Lee",
        now - 420_000 to "#trk:0000b091,47.26100,11.39400,1717669980\n#trkbat:81,1717669980",
        now - 60_000 to "#trk:00007c2e,47.27050,11.40210,1717670340",
        now - 30_000 to "📍 Hut\n47.26530, 11.39870",
    )

    val (assignments, fixes) = TrackerCodec.state(channel)
    for (a in assignments.values.sortedBy { it.name }) {
        println("${a.name} has radio ${TrackerCodec.short(a.node)} (${a.color})")
    }

    val self = TrackerPosition(47.26000, 11.39000, 580.0, 5.0, null, now, now, PositionSource.DEVICE)
    val latest = fixes.entries.associate { (node, f) ->
        TrackerCodec.nodeHex(node) to TrackerPosition(f.lat, f.lon, null, null, null, f.atMs, f.atMs, PositionSource.MESH)
    }
    val names = assignments.entries.associate { (node, a) -> TrackerCodec.nodeHex(node) to a.name }
    val units = UnitFormatter()
    for (p in PersonStates.assemble(names, latest, emptyMap(), emptySet(), self, now)) {
        // b091 lies about 320 m from self at a bearing near 70°, which rounds to E.
        val where = p.relative?.let { "${units.distance(it.distanceM)} ${it.compass}" } ?: "no fix"
        println("${p.displayName}: ${p.freshness}, $where")
    }

    // Tracker lines hold coordinates too, so only visible messages are read as places.
    val place = channel.map { it.second }.filterNot(TrackerCodec::isHidden).firstNotNullOf { Coordinates.parsePlace(it) }
    println("Place: ${place.name} at ${Coordinates.format(place.lat, place.lon)}")
}
