/*
 * Computes distance, bearing and height difference from one point to another, giving each person's
 * offset from this device's fix.
 */
package com.cyletor.domain

fun relativePosition(
    fromLat: Double, fromLon: Double, fromElevationM: Double?,
    toLat: Double, toLon: Double, toElevationM: Double?,
): RelativePosition = RelativePosition(
    distanceM = Geo.distanceMeters(fromLat, fromLon, toLat, toLon),
    bearingDeg = Geo.bearingDegrees(fromLat, fromLon, toLat, toLon),
    elevationDeltaM = if (fromElevationM != null && toElevationM != null) {
        // Positive means the target sits higher.
        toElevationM - fromElevationM
    } else {
        null
    },
)
