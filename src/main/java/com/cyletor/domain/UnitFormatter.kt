/*
 * Turns metre and metre-per-second values into display strings, in imperial or metric units chosen
 * once at construction, defaulting to imperial. Distances switch to miles or kilometres once the
 * small unit reaches 1000, sharing one precision helper.
 */
package com.cyletor.domain

import kotlin.math.abs
import kotlin.math.roundToInt

/** Formats distances, elevations, accuracy and speed in the chosen unit system. */
class UnitFormatter(private val system: UnitSystem = UnitSystem.IMPERIAL) {

    fun distance(meters: Double): String = when (system) {
        UnitSystem.IMPERIAL -> {
            val feet = meters * FEET_PER_METER
            // The cutover is tested in feet, not metres. For example, 304 m shows "997 ft", while
            // 305 m (1000.7 ft) shows "0.19 mi".
            if (feet < 1000) "${feet.roundToInt()} ft" else far(meters / METERS_PER_MILE, "mi")
        }
        UnitSystem.METRIC -> if (meters < 1000) "${meters.roundToInt()} m" else far(meters / 1000, "km")
    }

    /** Two decimals under 10, one under 100, else a grouped whole number. */
    private fun far(v: Double, unit: String): String = when {
        v < 10 -> "%.2f $unit".format(v)
        // For example, 12.345 km gives "12.3 km", and 1234.6 km falls through to the grouped
        // branch as "1,235 km".
        v < 100 -> "%.1f $unit".format(v)
        else -> "%,d $unit".format(v.roundToInt())
    }

    /** Absolute altitude. */
    fun elevation(meters: Double): String = when (system) {
        UnitSystem.IMPERIAL -> "%,d ft".format((meters * FEET_PER_METER).roundToInt())
        UnitSystem.METRIC -> "%,d m".format(meters.roundToInt())
    }

    /** Signed altitude *change*. Zero shows as "+0". */
    fun elevationDelta(meters: Double): String =
        (if (meters >= 0) "+" else "-") + elevation(abs(meters))

    /**
     * The value has no sign check, so negative input prints as "+/--5 m".
     */
    fun accuracy(meters: Double): String = "+/-" + when (system) {
        UnitSystem.IMPERIAL -> "${(meters * FEET_PER_METER).roundToInt()} ft"
        UnitSystem.METRIC -> "${meters.roundToInt()} m"
    }

    fun speed(mps: Double): String = when (system) {
        UnitSystem.IMPERIAL -> "%.1f mph".format(mps * MPH_PER_MPS)
        UnitSystem.METRIC -> "%.1f km/h".format(mps * KMH_PER_MPS)
    }

    companion object {
        const val FEET_PER_METER = 3.280839895
        const val METERS_PER_MILE = 1609.344
        private const val MPH_PER_MPS = 2.236936
        private const val KMH_PER_MPS = 3.6
    }
}
