/*
 * Immutable data class holding a latitude/longitude pair with a line count, spread and weak-angle
 * flag.
 */
package com.cyletor.domain

data class BearingFix(
    val lat: Double,
    val lon: Double,
    val lines: Int,
    val spreadM: Double,
    val weakAngle: Boolean,
)
