package com.cyletor.domain

/**
 * A compass bearing [deg] toward [target], taken from ([lat], [lon]) at
 * [atMs] by [by].
 */
data class Bearing(
    val target: String,
    val label: String,
    val lat: Double,
    val lon: Double,
    val deg: Double,
    val atMs: Long,
    val by: String = "",
)
