package com.cyletor.domain

/**
 * Message codecs layered on top of plain text messages.
 *
 * - **Reactions**: `#trk:x,<messageId>,<emoji>`. The last one per
 *   (sender, message) wins, so the emoji can be changed by re-sending; an
 *   empty emoji removes the reaction.
 * - **Replies** quote a snippet of the parent:
 *   `↪ <who>: <snippet>\n<body>`.
 */
object ChatCodec {

    /** A parsed reply: who was quoted, the quoted snippet, and the text written after it. */
    data class Reply(val name: String, val snippet: String, val body: String)

    const val QUOTE = "↪ "

    /** Wire prefix of a reaction. */
    private const val REACTION = "#trk:x,"

    /** The preset reaction emoji; the wire takes any emoji. */
    val REACTIONS = listOf("👍", "✅", "❤️", "😂", "😮", "🙏")

    /** Builds the wire form of a reply to [quotedText] by [quotedName]. */
    fun reply(quotedName: String, quotedText: String, text: String): String =
        QUOTE + quotedName.replace('\n', ' ').replace(":", "").trim().take(24) +
            ": " + snippet(quotedText) + "\n" + text

    /** `body` after stripping a quote line; and the quote itself. */
    fun parseReply(text: String): Reply? {
        if (!text.startsWith(QUOTE)) return null
        val nl = text.indexOf('\n')
        // A quote needs a newline after it; without one the text is treated as a plain message.
        if (nl <= 0) return null
        val quote = text.substring(QUOTE.length, nl)
        val colon = quote.indexOf(": ")
        if (colon <= 0) return null
        val body = text.substring(nl + 1)
        // A quote line with nothing written under it is not a reply, so the whole text shows as
        // is.
        if (body.isBlank()) return null
        return Reply(quote.substring(0, colon), quote.substring(colon + 2), body)
    }

    /** Only the body of a reply, for the bubble. */
    fun body(text: String): String = parseReply(text)?.body ?: text

    /** Longest snippet, in characters, including the trailing ellipsis. */
    private const val SNIPPET_CHARS = 40

    /** What you show of a message when quoting it. A drawing has no printable
     *  text, so it is named rather than clipped. */
    fun snippet(text: String): String {
        // Quoting a reply quotes only its body, so quote lines never nest inside each other.
        val t = body(text)
        SketchCodec.parse(t)?.let { return clip("✏️ " + it.note.ifBlank { "drawing" }) }
        Coordinates.parsePlace(t)?.let { return clip("📍 " + (it.name ?: "location")) }
        return clip(
            t.lineSequence().map { it.trim() }
                .firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: "message"
        )
    }

    private fun clip(s: String): String {
        val one = s.replace('\n', ' ').trim()
        // Clipping to 39 characters plus the ellipsis keeps the result at most 40, so a
        // 50-character line becomes 39 characters and "…".
        return if (one.length <= SNIPPET_CHARS) one
        else one.take(SNIPPET_CHARS - 1).trimEnd() + "…"
    }

    /** Whether [snippet] is the snippet of [text], i.e. was made by [snippet]. */
    fun quotes(snippet: String, text: String): Boolean = ChatCodec.snippet(text) == snippet

    /**
     * Commas and newlines are stripped from the emoji, since the parser splits on the first comma.
     */
    fun reaction(messageId: String, emoji: String): String =
        "$REACTION$messageId,${emoji.replace(",", "").replace("\n", "")}"

    /** messageId → emoji, or null. */
    fun parseReaction(text: String): Pair<String, String>? {
        if (!text.startsWith(REACTION)) return null
        val rest = text.removePrefix(REACTION)
        val comma = rest.indexOf(',')
        // A reaction needs a non-empty message id before the first comma; the emoji after it may
        // be empty, which means retraction.
        if (comma <= 0) return null
        return rest.substring(0, comma) to rest.substring(comma + 1).trim()
    }

    /** Reactions, reduced: the last word from each sender wins, and an
     *  empty emoji means "no longer reacting". Returns
     *  messageId → emoji → reactors, oldest-first within each. */
    fun reactions(said: List<Said>): Map<String, Map<String, List<String>>> {
        // Keyed by (messageId, sender), so each sender holds at most one reaction per message and
        // a re-send replaces it rather than adding a second emoji.
        val latest = HashMap<Pair<String, String>, Pair<Long, String>>() // (mid, from) -> (t, emoji)
        for (s in said) {
            val (mid, emoji) = parseReaction(s.text) ?: continue
            val key = mid to s.from
            val cur = latest[key]
            // The >= lets a later entry in the list win a tie on time, so two reactions stamped
            // the same instant resolve to the one read last.
            if (cur == null || s.at >= cur.first) latest[key] = s.at to emoji
        }
        // Sorting before grouping keeps reactors oldest-first in each list; retracted entries are
        // dropped after the last-wins reduction, so an empty emoji cancels earlier ones.
        return latest.entries
            .filter { it.value.second.isNotEmpty() } // empty = take it back
            .sortedBy { it.value.first }
            .groupBy { it.key.first }
            .mapValues { (_, list) -> list.groupBy({ it.value.second }, { it.key.second }) }
    }

    /** A chat entry reduced to what this codec needs. */
    data class Said(val from: String, val at: Long, val text: String)

    /**
     * A range of text that links somewhere.
     *
     * [target] is the URI to open. It is kept separate from what is shown
     * because they are not always the same string: a `www.` link opens with
     * `https://` in front, and a phone number opens as a `tel:` URI.
     */
    data class Link(val start: Int, val end: Int, val target: String)

    // Only http(s) and `www.` links are matched.
    private val URL = Regex(
        """\b(?:https?://|www\.)[^\s<>"]+[^\s<>".,;:!?)\]}'"]""",
        RegexOption.IGNORE_CASE,
    )

    /** Digits, with room for a country code, spaces and the usual brackets. */
    private val PHONE = Regex("""(?<![\w.])\+?\d[\d\s().-]{7,}\d(?![\w.])""")

    fun links(text: String): List<Link> {
        val out = mutableListOf<Link>()

        for (m in URL.findAll(text)) {
            val raw = m.value
            out.add(
                Link(
                    m.range.first,
                    m.range.last + 1,
                    if (raw.startsWith("www.", ignoreCase = true)) "https://$raw" else raw,
                ),
            )
        }

        for (m in PHONE.findAll(text)) {
            val number = m.value.filter { it.isDigit() || it == '+' }
            val digits = number.count { it.isDigit() }
            // Counts digits only, ignoring '+' and separators: "+1 (555) 123-4567" gives 11 digits
            // and is kept, while an 8-digit run is skipped.
            if (digits !in 10..15) continue
            // A version string (`1.2.34.5678`) would otherwise be a number.
            if (m.value.contains('.')) continue
            // URLs are matched first, so digits inside a link (for example a long path segment)
            // are not also turned into a tel: link overlapping it.
            if (out.any { m.range.first < it.end && it.start < m.range.last + 1 }) continue
            out.add(Link(m.range.first, m.range.last + 1, "tel:$number"))
        }

        return out.sortedBy { it.start }
    }
}
