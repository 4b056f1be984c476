package com.cyletor.domain

import com.cyletor.model.PositionSource
import com.cyletor.model.TrackerPosition

/** A fix generated and received at [atMs]. */
fun pos(
    lat: Double,
    lon: Double,
    atMs: Long,
    accuracyM: Double? = null,
    speedMps: Double? = null,
    altitudeM: Double? = null,
    source: PositionSource = PositionSource.MESH,
) = TrackerPosition(lat, lon, altitudeM, accuracyM, speedMps, atMs, atMs, source)
