package com.cyletor.domain

/** A waypoint from a GPX file. */
data class GpxPoint(
    val name: String?,
    val lat: Double,
    val lon: Double,
    val elevationM: Double?,
    val type: String?,
    val note: String?,
)
