package com.cyletor.domain

import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Text encoding of [Bearing] readings for mesh chat, and the intersection of
 * two or more bearing lines into an estimated spot with an error estimate.
 */
object BearingCodec {
    private const val PREFIX = "#trk:b,"
    const val LINE_M = 8000.0
    private const val REMOVED = "#trk:bx,"

    /** Below this angular spread the fix is flagged as weak. */
    const val WEAK_DEG = 20.0

    /** Modeled compass error used for the error floor. */
    const val COMPASS_ERROR_DEG = 4.0

    fun encode(b: Bearing): String {
        val target = b.target.filter { it.isLetterOrDigit() }.take(12)
        val label = b.label.replace('\n', ' ').trim().take(30)
        return PREFIX + listOf(
            target,
            "%.5f".format(Locale.US, b.lat),
            "%.5f".format(Locale.US, b.lon),
            "%.1f".format(Locale.US, normalize(b.deg)),
            (b.atMs / 1000).toString(),
            label,
        ).joinToString(",")
    }

    fun parse(text: String, by: String = ""): Bearing? {
        if (!text.startsWith(PREFIX)) return null
        // limit = 6 keeps any commas inside the label as part of the sixth field.
        val p = text.removePrefix(PREFIX).trim().split(',', limit = 6)
        if (p.size != 6) return null
        val lat = p[1].toDoubleOrNull()?.takeIf { it in -90.0..90.0 } ?: return null
        val lon = p[2].toDoubleOrNull()?.takeIf { it in -180.0..180.0 } ?: return null
        val deg = p[3].toDoubleOrNull() ?: return null
        // The timestamp travels in whole seconds, so any sub-second part of atMs is lost on the
        // way through.
        val seconds = p[4].toLongOrNull() ?: return null
        val target = p[0].takeIf { it.isNotBlank() } ?: return null
        return Bearing(
            target = target,
            label = p[5].ifBlank { "Target" },
            lat = lat,
            lon = lon,
            deg = normalize(deg),
            atMs = seconds * 1000,
            by = by,
        )
    }

    /** Marker message announcing that the bearings on [target] were removed. */
    fun removed(target: String): String =
        REMOVED + target.filter { it.isLetterOrDigit() }.take(12)

    fun removedTarget(text: String): String? =
        if (text.startsWith(REMOVED)) {
            text.removePrefix(REMOVED).trim().takeIf { it.isNotEmpty() }
        } else {
            null
        }

    /**
     * Kotlin's % keeps the sign of the dividend, so the extra +360 and second % map negatives into
     * 0..360; for example -30 gives (-30 + 360) % 360 = 330.
     */
    fun normalize(deg: Double): Double = ((deg % 360) + 360) % 360

    /** Point `meters` from (lat, lon) along true bearing `deg`. */
    fun destination(lat: Double, lon: Double, deg: Double, meters: Double): Pair<Double, Double> {
        val r = 6_371_000.0
        val dr = meters / r
        val th = Math.toRadians(deg)
        val φ1 = Math.toRadians(lat)
        val λ1 = Math.toRadians(lon)
        val φ2 = asin(sin(φ1) * cos(dr) + cos(φ1) * sin(dr) * cos(th))
        val λ2 = λ1 + atan2(sin(th) * sin(dr) * cos(φ1), cos(dr) - sin(φ1) * sin(φ2))
        // Adding 540 before the modulo keeps the operand positive, so the longitude wraps into
        // -180..180; for example 190 becomes (190 + 540) % 360 - 180 = -170.
        return Math.toDegrees(φ2) to (Math.toDegrees(λ2) + 540) % 360 - 180
    }

    /**
     * Best estimate of the target from the readings: a least-squares
     * intersection of the bearing lines in a local metric frame, rejected
     * when the reporters share one spot, the lines are near parallel, the
     * estimate lies behind a reporter or more than 16 km from one.
     */
    fun fix(bearings: List<Bearing>): BearingFix? {
        if (bearings.size < 2) return null
        val lat0 = bearings.map { it.lat }.average()
        val lon0 = bearings.map { it.lon }.average()
        // An equirectangular frame centred on the mean reporter position gives metres per degree
        // of longitude, shrinking with cos(lat0), so it holds only over short distances.
        val mx = 111_320.0 * cos(Math.toRadians(lat0))
        val my = 110_540.0
        // Line: point (px, py) plus unit direction (dx, dy) from the reporter.
        val lines = bearings.map { b ->
            val th = Math.toRadians(b.deg)
            doubleArrayOf(
                (b.lon - lon0) * mx,
                (b.lat - lat0) * my,
                sin(th),
                cos(th),
            )
        }
        // At least two reporters must stand in different 50 m cells.
        val cells = lines.map { (it[0] / 50).toLong() to (it[1] / 50).toLong() }.toSet()
        if (cells.size < 2) return null
        // Least-squares intersection: minimise the squared perpendicular distance to every line.
        var a11 = 0.0
        var a12 = 0.0
        var a22 = 0.0
        var b1 = 0.0
        var b2 = 0.0
        for (l in lines) {
            val dx = l[2]
            val dy = l[3]
            // Each line adds the projector I - d·dᵀ onto its normal; summing these gives the
            // normal equations A·p = b for the point nearest all lines.
            val m11 = 1 - dx * dx
            val m12 = -dx * dy
            val m22 = 1 - dy * dy
            a11 += m11; a12 += m12; a22 += m22
            b1 += m11 * l[0] + m12 * l[1]
            b2 += m12 * l[0] + m22 * l[1]
        }
        val det = a11 * a22 - a12 * a12
        // A near-zero determinant means every line runs almost parallel, and the 2x2 solve would
        // have no stable answer.
        if (kotlin.math.abs(det) < 1e-6) return null
        val x = (a22 * b1 - a12 * b2) / det
        val y = (a11 * b2 - a12 * b1) / det
        // The estimate must lie ahead of every bearing and within 16 km of each reporter.
        if (lines.any { it[2] * (x - it[0]) + it[3] * (y - it[1]) < 0.0 }) return null
        if (lines.any { sqrt((x - it[0]) * (x - it[0]) + (y - it[1]) * (y - it[1])) > 16_000.0 }) return null
        val rmsLos = sqrt(
            lines.map { l ->
                val c = (x - l[0]) * l[3] - (y - l[1]) * l[2]
                c * c
            }.average(),
        )
        // Angular spread between the bearing lines, taken modulo 180.
        val off = bearings.map { it.deg % 180 }
        var maxSpread = 0.0
        var minSpread = 180.0
        for (i in off.indices) for (j in i + 1 until off.size) {
            val d = kotlin.math.abs(off[i] - off[j])
            val s = minOf(d, 180 - d)
            minSpread = minOf(minSpread, s)
            maxSpread = maxOf(maxSpread, s)
        }
        val medD = lines.map { sqrt((x - it[0]) * (x - it[0]) + (y - it[1]) * (y - it[1])) }.average()
        // This is the compass error projected at the mean range and widened when the lines cross
        // shallowly; the sine is floored at 0.15 (about 8.6 degrees) so near-parallel lines do not
        // make it unbounded.
        val theoError = medD * tan(Math.toRadians(COMPASS_ERROR_DEG)) /
            max(sin(Math.toRadians(maxSpread)), 0.15)
        return BearingFix(
            lat = lat0 + y / my,
            lon = lon0 + x / mx,
            lines = bearings.size,
            spreadM = maxOf(rmsLos, theoError),
            weakAngle = maxSpread < WEAK_DEG,
        )
    }
}
