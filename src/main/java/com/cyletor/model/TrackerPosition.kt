package com.cyletor.model

/**
 * One position fix of a tracked person or device.
 *
 * @property altitudeM Altitude in metres, or `null` when the fix carries none.
 * @property horizontalAccuracyM Horizontal accuracy radius in metres, or `null` if unknown.
 * @property speedMps Reported ground speed in m/s, or `null` if unknown.
 * @property timestampGenerated When the fix was taken, epoch ms.
 * @property timestampReceived When this device received the fix, epoch ms.
 * @property source How the fix arrived.
 */
data class TrackerPosition(
    val latitude: Double,
    val longitude: Double,
    val altitudeM: Double?,
    val horizontalAccuracyM: Double?,
    val speedMps: Double?,
    val timestampGenerated: Long,
    val timestampReceived: Long,
    val source: PositionSource,
)
