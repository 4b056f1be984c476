package com.cyletor.domain

import com.cyletor.model.TrackerPosition
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow

/**
 * Plays back a recorded track as a simulated [PositionProvider],
 * re-emitting points in timestamp order with their original inter-point timing.
 * Playback ends as soon as the provider is no longer active.
 *
 * @param speedup Divides the original time gaps. 1.0 = real time; a smaller
 *   value stretches the gaps, a larger one compresses them.
 */
class ReplayPositionProvider(
    private val track: List<TrackerPosition>,
    private val speedup: Double = 1.0,
) : PositionProvider {

    private val _status = MutableStateFlow(ProviderStatus.STOPPED)
    override val status: StateFlow<ProviderStatus> = _status.asStateFlow()

    override val positions: Flow<TrackerPosition> = flow {
        // Sorting a copy lets the track be supplied out of order; equal timestamps keep their
        // input order and replay with no gap.
        val sorted = track.sortedBy { it.timestampGenerated }
        var previous: TrackerPosition? = null
        for (point in sorted) {
            // Checked before each point and again after its delay, so stop() ends playback when
            // the next point is due, without emitting it; collecting before start() emits nothing.
            if (_status.value != ProviderStatus.ACTIVE) return@flow
            previous?.let {
                // With speedup 2.0, a 10 000 ms gap becomes 5 000 ms; toLong() truncates any
                // fraction.
                val gapMs = ((point.timestampGenerated - it.timestampGenerated) / speedup)
                    .toLong()
                delay(gapMs)
                if (_status.value != ProviderStatus.ACTIVE) return@flow
            }
            emit(point)
            previous = point
        }
    }

    override fun start() { _status.value = ProviderStatus.ACTIVE }
    override fun stop() { _status.value = ProviderStatus.STOPPED }
}
