package com.cyletor.domain

import com.cyletor.model.TrackerPosition

object PersonStates {
    /**
     * Build the ordered group-page list from gathered signals, all evaluated against
     * the same [nowMs]. Pure: no clock, no IO.
     *
     * Ordering: persons with any position first, then by distance (nearest first
     * when [self] is available).
     *
     * @param self This device's own fix — the relative-position reference point.
     */
    fun assemble(
        names: Map<String, String>,
        latest: Map<String, TrackerPosition>,
        lastHeardAt: Map<String, Long>,
        reachable: Set<String>,
        self: TrackerPosition?,
        nowMs: Long,
        freshness: FreshnessClassifier = FreshnessClassifier(),
    ): List<PersonState> {
        // The union keeps a person with a fix but no known name, and a named person with no fix
        // yet; each id appears once.
        val ids = names.keys + latest.keys
        val states = ids.map { id ->
            val fix = latest[id]
            // Clamped to zero so a fix stamped slightly ahead of this clock never yields a
            // negative age.
            val positionAge = fix?.let { (nowMs - it.timestampGenerated).coerceAtLeast(0L) }
            // The most recent of last message/fix is "last heard"; a fix
            // counts as contact even with no text message.
            val lastHeard = listOfNotNull(lastHeardAt[id], fix?.timestampReceived).maxOrNull()
            PersonState(
                personId = id,
                displayName = names[id] ?: id.take(8), // fall back to a short id for unknown sources
                latest = fix,
                positionAgeMs = positionAge,
                freshness = positionAge?.let { freshness.classify(it) },
                lastHeardAgeMs = lastHeard?.let { (nowMs - it).coerceAtLeast(0L) },
                reachable = id in reachable,
                source = fix?.source,
                relative = fix?.let { f ->
                    self?.let { s ->
                        relativePosition(
                            s.latitude, s.longitude, s.altitudeM,
                            f.latitude, f.longitude, f.altitudeM,
                        )
                    }
                },
            )
        }
        // Persons with equal keys keep their order from the id union, since sortedWith is stable;
        // without a self fix every distance ties at Double.MAX_VALUE.
        return states.sortedWith(
            compareBy<PersonState> { it.latest == null } // has-position first (false < true)
                .thenBy { it.relative?.distanceM ?: Double.MAX_VALUE }, // nearest first (no-self → stable)
        )
    }
}
