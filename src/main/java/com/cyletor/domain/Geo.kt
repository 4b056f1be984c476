/*
 * Stateless helpers on a sphere of radius 6,371 km: range checks, haversine distance, initial
 * bearing, and mapping a bearing onto eight compass points. BearingCodec.normalize keeps every
 * bearing in 0 until 360.
 */
package com.cyletor.domain

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Spherical-earth geometry: coordinate checks, great-circle distance, initial bearing
 * and compass points.
 */
object Geo {
    private const val EARTH_RADIUS_M = 6_371_000.0

    /**
     * The points run clockwise from north, 45° apart, so index = round(bearing / 45) mod 8.
     */
    private val COMPASS = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    /** Finite, with latitude within ±90 and longitude within ±180. */
    fun isValidCoordinate(lat: Double, lon: Double): Boolean =
        lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0

    /** Haversine distance in metres. */
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // a is the haversine of the central angle. One degree of longitude on the equator gives
        // 6,371,000 · π / 180 ≈ 111,195 m.
        return 2 * EARTH_RADIUS_M * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Initial true bearing from the first point to the second, 0 until 360, 0 = north. */
    fun bearingDegrees(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val φ1 = Math.toRadians(lat1)
        val φ2 = Math.toRadians(lat2)
        val dλ = Math.toRadians(lon2 - lon1)
        val y = sin(dλ) * cos(φ2)
        val x = cos(φ1) * sin(φ2) - sin(φ1) * cos(φ2) * cos(dλ)
        return BearingCodec.normalize(Math.toDegrees(atan2(y, x)))
    }

    /** The nearest of the eight points N, NE, E, SE, S, SW, W, NW. */
    fun compassPoint(deg: Double): String = COMPASS[(BearingCodec.normalize(deg) / 45).roundToInt() % 8]
}
