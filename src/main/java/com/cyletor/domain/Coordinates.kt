package com.cyletor.domain

import java.util.Locale

/**
 * Formats coordinates for sharing on the mesh and parses a peer's pasted
 * location back into a [SharedPlace].
 *
 * Canonical outbound format is decimal degrees, `lat, lon` to five places. The
 * parser accepts, in order:
 *   - Maps links: geo:, ?q=/?ll=/?query=/?destination=<lat,lon>, @lat,lon, /p#lat,lon
 *   - DMS:   28°47′06″N, 82°03′10″W  (also 28°47'06"N with straight quotes)
 *   - DDM:   28°47.1′N, 82°03.2′W
 *   - Hemisphere-suffixed decimal: 45.500N 123.250W
 *   - Decimal pair: 28.78500, -82.05123
 * Garbage / out-of-range values return null rather than a wrong pin.
 */
object Coordinates {

    /**
     * Locale.US forces a dot decimal separator so parse() can read our own output back; default
     * locales may emit commas.
     */
    fun format(lat: Double, lon: Double): String = "%.5f, %.5f".format(Locale.US, lat, lon)

    fun placeMessage(name: String, lat: Double, lon: Double): String =
        "$PIN ${name.trim()}\n${format(lat, lon)}"

    fun parsePlace(text: String): SharedPlace? {
        // A name is returned only when the text also holds parseable coordinates. An empty pin
        // line gives a null name.
        val (lat, lon) = parse(text) ?: return null
        val name = text.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith(PIN) }
            ?.removePrefix(PIN)
            ?.trim()
            ?.ifEmpty { null }
        return SharedPlace(name = name, lat = lat, lon = lon)
    }

    /**
     * Optional group and note extras carried on a place message as their own
     * `📁 Group` and `📝 Note` lines (distinct emoji, so the pin name and the
     * coordinate parser are undisturbed). Returns null for any absent line.
     */
    fun placeExtras(text: String): Pair<String?, String?> =
        placeExtrasLine(text, FOLDER) to placeExtrasLine(text, NOTE)

    /** Parse any supported coordinate notation into (lat, lon), or null. */
    fun parse(text: String): Pair<Double, Double>? {
        // Folding primes and the ordinal sign into ASCII lets the DMS/DDM patterns match just ' "
        // °.
        val t = text
            .replace('′', '\'')   // ′ → '
            .replace('″', '"')  // ″ → "
            .replace('º', '°')  // º → °
        // 1) Maps links.
        for (re in LINKS) {
            // A link with out-of-range values falls through to the next pattern instead of ending
            // the parse.
            val m = re.find(t) ?: continue
            valid(m.groupValues[1].toDouble(), m.groupValues[2].toDouble())?.let { return it }
        }
        // 2) DMS.
        DMS.find(t)?.let { m ->
            val g = m.groupValues
            // Unlike links, the first DMS match is final. Out-of-range values return null without
            // trying later formats.
            return valid(
                dms(g[1], g[2], g[3], g[4]),
                dms(g[5], g[6], g[7], g[8]),
            )
        }
        // 3) DDM.
        DDM.find(t)?.let { m ->
            val g = m.groupValues
            // Minutes carry the fraction and seconds are fixed at zero. For example, 47.1′ gives
            // 47.1/60 = 0.785°.
            return valid(dms(g[1], g[2], "0", g[3]), dms(g[4], g[5], "0", g[6]))
        }
        // 4) Hemisphere-suffixed decimal pair, e.g. 45.500N 123.250W.
        HEMI.find(t)?.let { m ->
            val g = m.groupValues
            // Plain decimal degrees, so minutes and seconds are zero.
            return valid(dms(g[1], "0", "0", g[2]), dms(g[3], "0", "0", g[4]))
        }
        // 5) Bare decimal pair — requires 3+ fraction digits on both (keeps
        //    "1. 2, 3.4" style false positives out).
        DECIMAL.find(t)?.let { m ->
            return valid(m.groupValues[1].toDouble(), m.groupValues[2].toDouble())
        }
        return null
    }

    // Combine D°M′S″ + hemisphere into signed decimal degrees.
    private fun dms(d: String, m: String, s: String, hemi: String): Double {
        // For example, 28°47′06″ gives 28 + 47/60 + 6/3600 = 28.785.
        val v = d.toDouble() + m.toDouble() / 60.0 + s.toDouble() / 3600.0
        // The captured digits are unsigned, so the sign comes only from the hemisphere letter.
        return if (hemi.uppercase() in setOf("S", "W")) -v else v
    }

    private fun valid(lat: Double, lon: Double): Pair<Double, Double>? =
        if (Geo.isValidCoordinate(lat, lon)) lat to lon else null

    // Shared prefix-line extraction behind placeExtras.
    private fun placeExtrasLine(text: String, prefix: String): String? =
        text.lineSequence().map { it.trim() }
            .firstOrNull { it.startsWith(prefix) }
            ?.removePrefix(prefix)
            ?.trim()
            ?.ifEmpty { null }

    private const val PIN = "📍"

    // Optional `📁 Group` / `📝 Note` lines carried on a place message —
    // emoji-tagged so the parser above never reads them as a pin name or coords.
    private const val FOLDER = "📁"
    private const val NOTE = "📝"

    // `-?` allowed: southern/western hemispheres go negative.
    private const val NUM = """-?\d{1,3}(?:\.\d+)?"""

    /**
     * Order matters: the first link pattern that finds a valid pair wins.
     */
    private val LINKS = listOf(
        Regex("""geo:($NUM),\s*($NUM)"""),
        Regex("""[?&](?:q|query|ll|destination)=($NUM)(?:,|%2C)\s*($NUM)""", RegexOption.IGNORE_CASE),
        Regex("""@($NUM),($NUM)"""),
        Regex("""/p#($NUM),($NUM)"""),
    )

    // 28°47'06"N, 82°03'10"W — straight quotes or primes, space or comma between.
    private val DMS = Regex(
        """(\d{1,3})[°\s]\s*(\d{1,2})['\s]\s*(\d{1,2}(?:\.\d+)?)"?\s*([NSns])[\s,]+(\d{1,3})[°\s]\s*(\d{1,2})['\s]\s*(\d{1,2}(?:\.\d+)?)"?\s*([EWew])""",
    )

    // 28°47.1'N, 82°03.2'W
    private val DDM = Regex(
        """(\d{1,3})[°\s]\s*(\d{1,2}\.\d+)'?\s*([NSns])[\s,]+(\d{1,3})[°\s]\s*(\d{1,2}\.\d+)'?\s*([EWew])""",
    )

    // 45.500N 123.250W
    private val HEMI = Regex(
        """(\d{1,2}\.\d+)°?\s*([NSns])[\s,]+(\d{1,3}\.\d+)°?\s*([EWew])""",
    )

    // 28.78500, -82.05123 — three+ fraction digits on both sides; not embedded in
    // a longer number.
    private val DECIMAL = Regex("""(?<![\d.])(-?\d{1,2}\.\d{3,})\s*[,\s]\s*(-?\d{1,3}\.\d{3,})(?![\d.])""")
}
