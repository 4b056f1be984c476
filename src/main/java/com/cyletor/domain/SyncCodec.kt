package com.cyletor.domain

/**
 * Pull-based message sync between nodes: a catching-up node broadcasts a small request, a peer that
 * can serve it claims it, and that peer then answers with the [pick]-ed messages, authorship intact.
 *
 * ```
 * ->  #trk:sq,<reqId>,<sinceSec>            who has my missed messages?
 * <-  #trk:sc,<reqId>                       "I can serve that"
 * <-  #trk:sa,<reqId>,<part>/<total>        parts of the chosen provider's answer
 *     <id>|<authorId>|<sentAtMs>|<esc text>
 * ```
 */
object SyncCodec {
    private const val REQUEST = "#trk:sq,"
    private const val CLAIM = "#trk:sc,"
    private const val ANSWER = "#trk:sa,"

    /** Default byte cap for one answer part. */
    const val MAX_ANSWER_BYTES = 2900

    private const val DAY_MS = 86_400_000L

    // How far back each kind is eligible.
    /** Placed markers / waypoints, and the chat slice: a week. */
    const val PLACE_MS = 7 * DAY_MS

    /** Field sketches: three days. */
    const val SKETCH_MS = 3 * DAY_MS

    /** Bearing shots: a couple of hours. */
    const val BEARING_MS = 2 * 3_600_000L

    /** Tracker fixes/requests: a day. */
    const val TRACKER_FIX_MS = DAY_MS

    /** How many of the newest chat messages are replicated. */
    const val CHAT_COUNT = 50

    /** One message worth sending. */
    data class Item(val id: String, val authorId: String, val sentAtMs: Long, val text: String)

    /** The content-free "who's out there" broadcast a catching-up node sends. [sinceMs] to the second. */
    fun request(reqId: String, sinceMs: Long): String = REQUEST + reqId + "," + (sinceMs / 1000)

    /** Parses a [request] into (reqId, sinceMs), or null if [text] isn't one. */
    fun parseRequest(text: String): Pair<String, Long>? {
        if (!text.startsWith(REQUEST)) return null
        /**
         * The text is trimmed before splitting, so a trailing newline or space does not break the
         * seconds field.
         */
        val parts = text.removePrefix(REQUEST).trim().split(',')
        if (parts.size != 2 || parts[0].isBlank()) return null
        val secs = parts[1].toLongOrNull() ?: return null
        return parts[0] to secs * 1000
    }

    /** The quick "I can answer reqId" claim a provider sends. */
    fun claim(reqId: String): String = CLAIM + reqId

    /** Parses a [claim] into its reqId, or null if [text] isn't one. */
    fun parseClaim(text: String): String? = if (text.startsWith(CLAIM)) {
        text.removePrefix(CLAIM).trim().takeIf { it.isNotEmpty() }
    } else {
        null
    }

    /**
     * Splits [items] into answer payloads sized against [maxBytes] (default [MAX_ANSWER_BYTES]).
     * Items larger than the cap alone are dropped rather than produce an unsendable part.
     */
    fun answer(reqId: String, items: List<Item>, maxBytes: Int = MAX_ANSWER_BYTES): List<String> {
        fun header(total: Int, part: Int) = ANSWER + reqId + "," + part + "/" + total + "\n"
        val lines = items
            .map { "${esc(it.id)}|${esc(it.authorId)}|${it.sentAtMs}|${esc(it.text)}" }
            .filter { size(it) + 40 + reqId.length <= maxBytes }
        val chunks = mutableListOf<MutableList<String>>()
        var used = 0
        for (line in lines) {
            val bytes = size(line) + 1 // + the separating newline
            // The 40 bytes plus reqId length is kept back for the header, which is at most
            // "#trk:sa," (8 bytes) plus the comma, slash, newline and two part numbers. The first
            // line always starts a new chunk, so no part is ever empty.
            if (chunks.isEmpty() || used + bytes + 40 + reqId.length > maxBytes) {
                chunks += mutableListOf<String>()
                used = 0
            }
            chunks.last() += line
            used += bytes
        }
        // The total is only known once packing ends, so headers are added afterwards. An empty
        // item list gives no parts at all, not a 1/0 part.
        val total = chunks.size
        return chunks.mapIndexed { i, c -> header(total, i + 1) + c.joinToString("\n") }
    }

    data class Answer(val reqId: String, val part: Int, val total: Int, val items: List<Item>)

    /** Parses one answer part into its items, or null if [text] isn't one. */
    fun parseAnswer(text: String): Answer? {
        if (!text.startsWith(ANSWER)) return null
        val lines = text.lineSequence()
        val head = lines.first().removePrefix(ANSWER).split(',')
        if (head.size != 2) return null
        val part = head[1].split('/').mapNotNull { it.toIntOrNull() }
        if (part.size != 2) return null
        val items = lines.drop(1).mapNotNull { line ->
            val f = line.split('|')
            if (f.size != 4) return@mapNotNull null
            Item(unesc(f[0]), unesc(f[1]), f[2].toLongOrNull() ?: return@mapNotNull null, unesc(f[3]))
        }.toList()
        return Answer(head[0], part[0], part[1], items)
    }

    /**
     * Picks what a node should answer a catch-up request with from its [messages]: only the
     * worth-syncing operations newer than [sinceMs] — deduped by id (latest per node for tracker
     * events) and recency-bounded per kind against [nowMs]. Sketches and their deletions, placed
     * markers and waypoints, bearings and their deletions, tracker requests, the latest assign/return
     * and fix per node, and the newest [CHAT_COUNT] visible messages are included, oldest-first.
     */
    fun pick(messages: List<Item>, nowMs: Long, sinceMs: Long): List<Item> {
        // Every kind below is bounded by sinceMs as well as its own window, so an item must pass
        // both. A request made with sinceMs of 0 is therefore bounded only by the windows.
        val recent = messages.filter { it.sentAtMs > sinceMs }
        val out = LinkedHashMap<String, Item>()

        // Field sketches and their deletions, over the sketch window.
        out.putItems(recent.within(nowMs, SKETCH_MS).filter {
            SketchCodec.isSketch(it.text) || SketchCodec.removedId(it.text) != null
        })
        // Placed marker/waypoint, over its window.
        out.putItems(recent.within(nowMs, PLACE_MS).filter {
            !TrackerCodec.isHidden(it.text) && !SketchCodec.isSketch(it.text) && Coordinates.parsePlace(it.text) != null
        })
        // Bearing shots and their deletions.
        out.putItems(recent.within(nowMs, BEARING_MS).filter {
            BearingCodec.parse(it.text) != null || BearingCodec.removedTarget(it.text) != null
        })
        // Tracker requests within the day window.
        out.putItems(recent.within(nowMs, TRACKER_FIX_MS).filter {
            it.text.startsWith("#trk:ra,") || it.text.startsWith("#trk:rc,")
        })
        // Latest Assign/Return per node, with original authorship.
        val trackerMsgs = recent.mapNotNull { m -> TrackerCodec.parse(m.text)?.let { m to it } }
        // Assign and Return have no age window. Only the newest per node is kept, so a Return sent
        // after an Assign hides that Assign.
        out.putItems(trackerMsgs.filter { (_, e) -> e is TrackerCodec.Event.Assign || e is TrackerCodec.Event.Return }
            .groupBy { (_, e) -> if (e is TrackerCodec.Event.Assign) e.node else (e as TrackerCodec.Event.Return).node }
            .values.map { g -> g.maxBy { it.first.sentAtMs }.first })
        // Only the newest fix per node, over its window.
        val fixes = trackerMsgs.filter { (m, e) -> e is TrackerCodec.Event.Fix && nowMs - m.sentAtMs <= DAY_MS }
        out.putItems(fixes.groupBy { (_, e) -> (e as TrackerCodec.Event.Fix).node }
            .values.map { g -> g.maxBy { it.first.sentAtMs }.first })

        // A small recent slice of visible chat.
        out.putItems(recent.within(nowMs, PLACE_MS)
            .filter { !TrackerCodec.isHidden(it.text) && !isSync(it.text) }
            .sortedBy { it.sentAtMs }
            .takeLast(CHAT_COUNT))
        return out.values.sortedBy { it.sentAtMs }
    }

    /** True if [text] is one of this protocol's messages (so a chat surface can hide it). */
    fun isSync(text: String): Boolean = text.startsWith(REQUEST) || text.startsWith(CLAIM) || text.startsWith(ANSWER)

    private fun size(s: String): Int = s.toByteArray(Charsets.UTF_8).size

    /**
     * "%" is escaped first, and unesc undoes "%25" last. In any other order, literal text such as
     * "%7C" would turn into a delimiter or get decoded twice.
     */
    private fun esc(s: String): String = s.replace("%", "%25").replace("|", "%7C").replace("\r", "%0D").replace("\n", "%0A")

    private fun unesc(s: String): String = s.replace("%0A", "\n").replace("%0D", "\r").replace("%7C", "|").replace("%25", "%")

    private fun List<Item>.within(nowMs: Long, ms: Long): List<Item> = filter { nowMs - it.sentAtMs <= ms }

    /**
     * A later put with the same id replaces the value but keeps the original insertion slot. Order
     * here does not matter, because pick sorts by sentAtMs at the end.
     */
    private fun LinkedHashMap<String, Item>.putItems(list: List<Item>) {
        for (item in list) this[item.id] = item
    }
}
