package com.cyletor.domain

import com.cyletor.model.TrackerPosition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The seam for position sources: each source is an implementation, and nothing
 * downstream changes.
 */
interface PositionProvider {
    /** Observable lifecycle state of the source. */
    val status: StateFlow<ProviderStatus>

    /** Stream of newly acquired fixes. */
    val positions: Flow<TrackerPosition>

    /** Begin acquiring. */
    fun start()

    /** Release the source. */
    fun stop()
}
