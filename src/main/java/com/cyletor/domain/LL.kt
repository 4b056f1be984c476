package com.cyletor.domain

/** A bare lat/lon pair. */
data class LL(val lat: Double, val lon: Double)
