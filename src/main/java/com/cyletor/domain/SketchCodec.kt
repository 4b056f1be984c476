package com.cyletor.domain

import kotlin.math.roundToLong

/**
 * Sketches travel as plain text: a pen line carrying the note, the center coordinate, and
 * a tag line carrying the encoded strokes, separated by ';'.
 *
 * Points are packed polyline style: fixed 1e-5 ° precision, point-to-point deltas within
 * a stroke, and each delta is zig-zagged and written in 5-bit groups.
 */
object SketchCodec {
    private const val TAG = "#sketch:"
    private const val REMOVE_TAG = "#unsketch:"
    private const val PEN = "\u270f\ufe0f"

    const val MAX_ENCODED = 2400

    fun message(sketch: Sketch): String {
        val c = sketch.strokes
        val cc = sketch.center
        // Line breaks become spaces, so the note stays on the pen line and can't pose as the tag.
        val label = sketch.note.lines().joinToString(" ").trim().ifBlank { "Look here" }
        return "$PEN $label\n${Coordinates.format(cc.lat, cc.lon)}\n$TAG" +
            c.joinToString(";") { encode(it) }
    }

    /** Shrink an over-budget sketch message until it fits: up to six times, drop every
     *  other interior point from each stroke longer than three points (the last point
     *  always survives). If it still doesn't fit, fall back to the note and the center
     *  coordinate alone. */
    fun fitTo(text: String, maxBytes: Int): String {
        // Budget is counted in UTF-8 bytes, not characters, because the pen emoji and note text
        // can take several bytes each.
        if (sizeOf(text) <= maxBytes) return text
        // Text that doesn't parse as a sketch is returned unchanged even when over budget.
        var sketch = parse(text) ?: return text
        // Each pass roughly halves long strokes, so six passes keep about one point in sixty-four.
        repeat(6) {
            sketch = sketch.copy(
                strokes = sketch.strokes.map { stroke ->
                    if (stroke.size <= 3) stroke
                    else stroke.filterIndexed { i, _ -> i % 2 == 0 || i == stroke.lastIndex }
                },
            )
            val t = message(sketch)
            if (sizeOf(t) <= maxBytes) return t
        }
        val center = sketch.center
        // The note is capped at 60 characters so the fallback stays short.
        val label = sketch.note.trim().ifBlank { "Look here" }.take(60)
        return "$PEN $label\n${Coordinates.format(center.lat, center.lon)}"
    }

    /** The body that undoes a sketch, keyed by the messageId the sketch was sent under. */
    fun removal(messageId: String): String = "$PEN removed a drawing\n$REMOVE_TAG$messageId"

    /** The messageId a removal message points at, or null if [text] isn't one. */
    fun removedId(text: String): String? =
        text.lineSequence()
            .firstOrNull { it.startsWith(REMOVE_TAG) }
            ?.removePrefix(REMOVE_TAG)
            ?.trim()
            ?.ifEmpty { null }

    fun isSketch(text: String): Boolean = text.lineSequence().any { it.startsWith(TAG) }

    fun parse(text: String): Sketch? {
        val body = text.lineSequence().firstOrNull { it.startsWith(TAG) } ?: return null
        val strokes = body.removePrefix(TAG).split(';').mapNotNull { segment ->
            runCatching { decode(segment) }.getOrNull()?.takeIf { it.size >= 2 }
        }
        // A tag line with no usable stroke is treated as not a sketch.
        if (strokes.isEmpty()) return null
        val note = text.lineSequence()
            .firstOrNull { it.startsWith(PEN) }
            ?.removePrefix(PEN)?.trim().orEmpty()
        // The center passed to the constructor is not the decoded one; only note and strokes
        // travel back.
        return Sketch(note, strokes)
    }

    // ---- Packing: delta + zig-zag, 5 bits per group with a continuation bit. ----

    fun encode(points: List<LL>): String {
        val out = StringBuilder()
        var prevLat = 0L
        var prevLon = 0L
        for (p in points) {
            val lat = (p.lat * 1e5).roundToLong()
            val lon = (p.lon * 1e5).roundToLong()
            // Deltas start from zero, so the first point is written as an absolute value and
            // decode must restart its running sums at zero for each stroke.
            put(out, lat - prevLat)
            put(out, lon - prevLon)
            prevLat = lat
            prevLon = lon
        }
        return out.toString()
    }

    private fun put(sb: StringBuilder, value: Long) {
        // Zig-zag: small magnitudes of either sign become small unsigned values.
        var v = if (value < 0) (value shl 1).inv() else value shl 1
        while (v >= 0x20) {
            // Sets the continuation bit on all but the last group; adding 63 keeps every character
            // printable (63 to 126).
            sb.append(((0x20 or (v and 0x1F).toInt()) + 63).toChar())
            v = v shr 5
        }
        sb.append((v + 63).toInt().toChar())
    }

    fun decode(s: String): List<LL> {
        val result = ArrayList<LL>()
        var i = 0
        var lat = 0L
        var lon = 0L

        fun next(): Long {
            var shift = 0
            var v = 0L
            while (true) {
                require(i < s.length) { "truncated polyline" }
                val b = s[i++].code - 63
                require(b in 0..63) { "bad polyline character" }
                v = v or ((b and 0x1F).toLong() shl shift)
                shift += 5
                if (b < 0x20) break
            }
            // Undoes the zig-zag: an odd value is negative. Example: 3 decodes to -2, 4 decodes to
            // 2.
            return if (v and 1L != 0L) (v shr 1).inv() else v shr 1
        }

        while (i < s.length) {
            lat += next()
            lon += next()
            result.add(LL(lat / 1e5, lon / 1e5))
        }
        return result
    }

    private fun sizeOf(text: String): Int = text.toByteArray(Charsets.UTF_8).size
}
