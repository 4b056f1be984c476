package com.cyletor.domain

import java.util.Locale

/**
 * Guide ↔ tracker location sharing (pure, :domain). Encoded in plain
 * group-channel messages:
 *
 *  - Guide → group: `🏷️ Dana has radio b091 …`  + so does the app:
 *    `#tracker:0000b091|#E8783E|Dana` (node | color | name — '|' in the name becomes '/').
 *  - Guide → group: `#tracker-return:0000b091`  (device returned to the pool).
 *  - Tracker → group: `#trk:0000b091,47.26100,11.39400,1717670400` (node, 5-dp
 *    lat/lon, unix-seconds — ~1 m precision), optionally followed by a
 *    `#trkbat:<level>,<unixSec>` line. `#trk:` lines are [isHidden].
 *  - Relayed messages wrap the body as `#trkmsg:<nodeHex>:<packetIdHex>\n<display text>`.
 *    [receipt] builds a delivery receipt for a message id.
 */
object TrackerCodec {
    private const val ASSIGN = "#tracker:"
    private const val RETURN = "#tracker-return:"
    private const val FIX = "#trk:"
    private const val RELAY = "#trkmsg:"

    /** Delivery receipt for [messageId] — same `#trk:` prefix, so [isHidden]. */
    fun receipt(messageId: String) = "${FIX}r,$messageId"

    /** The message id a receipt acknowledges, or null if [text] is not one. */
    fun receiptFor(text: String): String? =
        if (text.startsWith("${FIX}r,")) text.removePrefix("${FIX}r,").trim().takeIf { it.isNotEmpty() } else null

    /** "Meet here" beacon. [untilMs] absolute epoch millis when it stops being
     *  current; name = short memo. */
    data class RallyPoint(val id: Long, val lat: Double, val lon: Double, val untilMs: Long, val name: String)

    private const val RALLY = "ra"
    private const val RALLY_CLEAR = "rc"

    fun rally(r: RallyPoint): String {
        // Masking to 32 bits keeps the hex at 8 digits; a negative id like -1 encodes as
        // "ffffffff" and parses back as 4294967295, not -1.
        val idHex = "%08x".format(r.id and 0xFFFFFFFFL)
        // Locale.US forces '.' as the decimal mark; a comma locale would add extra commas and
        // break the field split.
        val la = String.format(Locale.US, "%.5f", r.lat)
        val lo = String.format(Locale.US, "%.5f", r.lon)
        // Newlines would end the `#trk:` line early, so they become spaces; the 40-char cap keeps
        // the beacon short.
        val memo = r.name.replace('\n', ' ').take(40)
        return "${FIX}$RALLY,$idHex,$la,$lo,${r.untilMs / 1000},$memo"
    }

    fun rallyCleared(id: Long) = "${FIX}$RALLY_CLEAR,${"%08x".format(id and 0xFFFFFFFFL)}"

    /**
     * Newest non-cleared, non-expired rally point from raw '#trk:' messages (oldest-first
     * is NOT required — it keeps the one with the newest message time; ties → first seen).
     * Returns null if none is currently active.
     */
    fun currentRally(messages: List<Pair<Long, String>>, nowMs: Long): RallyPoint? {
        var best: RallyPoint? = null
        var bestAt = Long.MIN_VALUE
        val cleared = HashSet<Long>()
        for ((at, text) in messages) {
            when {
                text.startsWith("${FIX}$RALLY_CLEAR,") ->
                    text.removePrefix("${FIX}$RALLY_CLEAR,").trim().toLongOrNull(16)?.let { cleared.add(it) }
                text.startsWith("${FIX}$RALLY,") -> {
                    // limit = 5 keeps commas in the memo inside the last field; the memo is never
                    // split further.
                    val f = text.removePrefix("${FIX}$RALLY,").split(',', limit = 5)
                    if (f.size == 5) {
                        val id = f[0].toLongOrNull(16) ?: continue
                        val lat = f[1].toDoubleOrNull() ?: continue
                        val lon = f[2].toDoubleOrNull() ?: continue
                        // Wire carries whole seconds; 1717670400 becomes 1717670400000 ms, so
                        // sub-second precision is lost.
                        val until = (f[3].toLongOrNull() ?: continue) * 1000
                        // Strict '>' means an equal timestamp never replaces the current pick, so
                        // ties keep the first seen; message order only matters for ties.
                        if (best == null || at > bestAt) { best = RallyPoint(id, lat, lon, until, f[4]); bestAt = at }
                    }
                }
            }
        }
        val bp = best ?: return null
        // Clears apply whichever order they arrive in, but only the newest rally is checked, so a
        // cleared newest one hides any older live rally.
        return bp.takeIf { it.id !in cleared && it.untilMs > nowMs }
    }

    /** Encrypted-group re-key beacon: decimal epoch, then the cycled-out node id or '-'. */
    fun rekey(epoch: Int, lostNode: Long?) =
        "${FIX}k,$epoch,${lostNode?.let { "%08x".format(it and 0xFFFFFFFFL) } ?: "-"}"

    /** Parsed re-key beacon: the new epoch and the cycled-out node id (null when none). */
    fun parseRekey(text: String): Pair<Int, Long?>? {
        if (!text.startsWith("${FIX}k,")) return null
        val f = text.removePrefix("${FIX}k,").trim().split(',')
        if (f.size != 2) return null
        // Epoch 0 and negatives are rejected; a '-' or bad hex in the node field yields a null
        // node rather than rejecting the beacon.
        val epoch = f[0].toIntOrNull()?.takeIf { it > 0 } ?: return null
        return epoch to f[1].toLongOrNull(16)
    }

    /** True for `#trk:` control messages that are not shown as chat. */
    fun isHidden(text: String): Boolean = text.startsWith(FIX)

    /** Parsed relay wrapper: source node id, packet id and the relayed text. */
    fun parseRelayText(message: String): Triple<Long, Long, String>? {
        if (!message.startsWith(RELAY)) return null
        // Only the first line holds the header; an empty body is returned when there is no
        // newline.
        val first = message.substringBefore('\n').removePrefix(RELAY).split(':')
        if (first.size != 2) return null
        val src = first[0].toLongOrNull(16) ?: return null
        val packetId = first[1].toLongOrNull(16) ?: return null
        return Triple(src, packetId, message.substringAfter('\n', ""))
    }

    /** User-visible text: the relayed body, or the message without its
     *  `#tracker:` / `#tracker-return:` lines. */
    fun display(text: String): String {
        // Relay wrappers win over tracker lines, so an assignment inside a relayed body is shown
        // verbatim.
        parseRelayText(text)?.let { return it.third }
        // Fast path: text without either prefix is returned untouched, including its surrounding
        // whitespace.
        if (!text.contains(ASSIGN) && !text.contains(RETURN)) return text
        return text.lineSequence()
            .filterNot { it.trim().startsWith(ASSIGN) || it.trim().startsWith(RETURN) }
            .joinToString("\n").trim()
    }

    /** Parsed tracker control message. */
    sealed interface Event {
        data class Assign(val node: Long, val name: String, val color: String) : Event
        data class Return(val node: Long) : Event
        data class Fix(
            val node: Long,
            val lat: Double,
            val lon: Double,
            val atMs: Long,
            /** Battery level at [batteryAtMs]; null if never reported. */
            val battery: Int? = null,
            val batteryAtMs: Long = 0,
        ) : Event
    }

    /** "09468d4c" (8 hex). */
    fun nodeHex(node: Long): String = "%08x".format(node and 0xFFFFFFFFL)

    /** Last 4 hex — the device label used in "radio b091". */
    fun short(node: Long): String = nodeHex(node).takeLast(4)

    /** 8 assignable colors; the first is the fallback for an invalid color. */
    val COLORS = listOf(
        "#E8783E", "#3F7EA6", "#8E44AD", "#2E7D32",
        "#C62828", "#00838F", "#F9A825", "#6D4C41",
    )

    fun assign(node: Long, name: String, color: String): String {
        // '|' separates node, color and name, so it becomes '/'; the name is trimmed and capped at
        // 24 chars.
        val clean = name.trim().replace('|', '/').take(24)
        return "🏷️ $clean has radio ${short(node)}\n$ASSIGN${nodeHex(node)}|$color|$clean"
    }

    fun returned(node: Long): String =
        "🏷️ Radio ${short(node)} is back in the pool\n$RETURN${nodeHex(node)}"

    fun fix(node: Long, lat: Double, lon: Double, atMs: Long, battery: Int? = null, batteryAtMs: Long = atMs): String {
        val lat5 = String.format(Locale.US, "%.5f", lat)
        val lon5 = String.format(Locale.US, "%.5f", lon)
        val bat = if (battery != null) "\n#trkbat:$battery,${batteryAtMs / 1000}" else ""
        return "$FIX${nodeHex(node)},$lat5,$lon5,${atMs / 1000}$bat"
    }

    fun relayText(node: Long, packetId: Long, text: String): String =
        "$RELAY${nodeHex(node)}:${"%08x".format(packetId and 0xFFFFFFFFL)}\n$text"

    fun parse(text: String): Event? {
        val lines = text.lineSequence().map { it.trim() }
        // Fix lines are checked first and need exactly four fields, so receipts, rally and re-key
        // beacons fall through instead of parsing as fixes.
        lines.firstOrNull { it.startsWith(FIX) }?.removePrefix(FIX)?.split(',')?.takeIf { it.size == 4 }?.let { f ->
            val node = f[0].toLongOrNull(16) ?: return null
            val lat = f[1].toDoubleOrNull() ?: return null
            val lon = f[2].toDoubleOrNull() ?: return null
            // Out-of-range coordinates reject the whole message, so a later return or assign line
            // is not tried.
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
            val sec = f[3].toLongOrNull() ?: return null
            // Optional battery line: "#trkbat:<level>,<unixSec>" (0–255). A
            // missing or malformed one yields a plain fix.
            val bat = lines.firstOrNull { it.startsWith("#trkbat:") }
                ?.removePrefix("#trkbat:")?.split(',')?.takeIf { it.size == 2 }
            // A level outside 0–255 or a missing timestamp drops the battery but keeps the fix.
            val pct = bat?.get(0)?.toIntOrNull()?.takeIf { it in 0..255 }
            val batSec = bat?.get(1)?.toLongOrNull()
            return if (pct != null && batSec != null)
                Event.Fix(node, lat, lon, sec * 1000, pct, batSec * 1000)
            else Event.Fix(node, lat, lon, sec * 1000)
        }
        // Return is checked before assign, so a message carrying both counts as a return.
        lines.firstOrNull { it.startsWith(RETURN) }?.removePrefix(RETURN)?.toLongOrNull(16)?.let { return Event.Return(it) }
        lines.firstOrNull { it.startsWith(ASSIGN) }?.removePrefix(ASSIGN)?.split('|')?.takeIf { it.size >= 3 }?.let { f ->
            // A label containing '|' survives intact: join the tail back.
            val name = f.drop(2).joinToString("|").trim()
            if (name.isEmpty()) return null
            // Any color not of the form #RRGGBB falls back to the first palette entry.
            val color = f[1].takeIf { it.matches(Regex("#[0-9A-Fa-f]{6}")) } ?: COLORS[0]
            return f[0].toLongOrNull(16)?.let { Event.Assign(it, name, color) }
        }
        return null
    }

    /** Group-channel messages (any order) → current assignments (un-returned)
     *  and the newest fix per node. */
    fun state(
        messages: List<Pair<Long, String>>,
    ): Pair<Map<Long, TrackerAssignment>, Map<Long, TrackerFix>> {
        val assign = HashMap<Long, Pair<Long, TrackerAssignment?>>() // node → (atMs, null=returned)
        val fix = HashMap<Long, TrackerFix>()
        val batteryOf = HashMap<Long, Pair<Int, Long>>()
        // Sorting by time makes the last assign or return per node win; sortedBy is stable, so
        // equal times keep list order.
        for ((atMs, text) in messages.sortedBy { it.first }) {
            when (val e = parse(text)) {
                is Event.Assign -> assign[e.node] = atMs to TrackerAssignment(e.node, e.name, e.color, atMs)
                is Event.Return -> assign[e.node] = atMs to null
                is Event.Fix -> {
                    val cur = fix[e.node]
                    // Strict '<' keeps the first of two fixes with the same timestamp.
                    if (cur == null || cur.atMs < e.atMs) fix[e.node] = TrackerFix(e.node, e.lat, e.lon, e.atMs)
                    // The device battery rides the fix lines, newest report wins.
                    if (e.battery != null) {
                        val curB = batteryOf[e.node]
                        // Battery is tracked apart from the position fix, so a newer battery
                        // report can attach to an older fix.
                        if (curB == null || curB.second < e.batteryAtMs)
                            batteryOf[e.node] = e.battery to e.batteryAtMs
                    }
                }
                null -> {}
            }
        }
        // Fold the newest battery report per node into its fix (nodes without a
        // fix are skipped).
        for ((node, b) in batteryOf) {
            val cur = fix[node] ?: continue
            fix[node] = cur.copy(battery = b.first, batteryAtMs = b.second)
        }
        // Returned nodes (null assignment) are dropped; fixes stay even for unassigned nodes.
        return assign.mapNotNull { (n, p) -> p.second?.let { n to it } }.toMap() to fix
    }
}
