package com.cyletor.domain

import com.cyletor.model.Freshness
import com.cyletor.model.PositionSource
import com.cyletor.model.TrackerPosition

/**
 * The group page's unit of state for one tracked person: the latest position plus
 * the freshness/reachability signals, as plain values computed against a single
 * `nowMs` so the whole list stays coherent.
 *
 * [freshness] is derived from the **position's age** (its own `timestampGenerated`),
 * while [reachable] is a separate signal, so the two can disagree.
 */
data class PersonState(
    val personId: String,
    val displayName: String,
    /** Latest known position, or `null` if there is no position yet. */
    val latest: TrackerPosition?,
    /** ms since the fix was generated (from [latest]); `null` with no fix. */
    val positionAgeMs: Long?,
    /** Fix age classified against the band; `null` with no position. */
    val freshness: Freshness?,
    /** ms since any contact — the newer of last message and last fix; `null` if never heard. */
    val lastHeardAgeMs: Long?,
    /** Whether the person is currently considered reachable. */
    val reachable: Boolean,
    /** How the latest fix arrived; `null` with no position. */
    val source: PositionSource?,
    /** Range/bearing from my own position, or `null` if either fix is missing. */
    val relative: RelativePosition?,
)
