/*
 * Tests position handling: PositionValidator's checks of a new fix against the previous one, and
 * ReplayPositionProvider playing a recorded track under virtual time. It also tests ReportPolicy's
 * choice of when to send a report, from movement, speed and elapsed time.
 */
package com.cyletor.domain

import com.cyletor.model.TrackerPosition
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PositionsTest {
    private val now = 1_000_000_000L
    private val validator = PositionValidator()
    private fun rejected(reason: String) = ValidationResult.Rejected(reason)

    @Test
    fun validatorAcceptsPlausibleFixes() {
        val first = pos(45.0, -110.0, now)
        assertEquals(ValidationResult.Accepted, validator.validate(first, null, now))
        // 300 m in 3 s is too fast, until 50 m and 30 m of accuracy are taken off it.
        val next = pos(45.0027, -110.0, now + 3_000, accuracyM = 50.0)
        assertEquals(ValidationResult.Accepted, validator.validate(next, first.copy(horizontalAccuracyM = 30.0), now))
        assertEquals(rejected("impossible jump (300 m in 3 s)"), validator.validate(next.copy(horizontalAccuracyM = null), first, now))
    }

    @Test
    fun validatorRejections() {
        val prev = pos(45.0, -110.0, now)
        assertEquals(rejected("invalid coordinate"), validator.validate(pos(91.0, 0.0, now), null, now))
        // Up to 120,000 ms ahead of now is tolerated; one ms more is rejected.
        assertEquals(rejected("timestamp in the future"), validator.validate(pos(45.0, -110.0, now + 120_001), null, now))
        assertEquals(ValidationResult.Accepted, validator.validate(pos(45.0, -110.0, now + 120_000), null, now))
        assertEquals(rejected("accuracy too poor (5001 m)"), validator.validate(pos(45.0, -110.0, now, accuracyM = 5001.0), null, now))
        // A timestamp equal to the previous fix's counts as not newer.
        assertEquals(
            rejected("not newer than current position (stale or replayed)"),
            validator.validate(pos(45.0, -110.0, now), prev, now),
        )
    }

    @Test
    fun replayPlaysTheTrackInOrderWithScaledGaps() = runTest {
        // The track is out of order; replay plays it sorted by time: 0, 10,000, 30,000.
        val track = listOf(pos(3.0, 0.0, 30_000), pos(1.0, 0.0, 0), pos(2.0, 0.0, 10_000))
        val replay = ReplayPositionProvider(track, speedup = 10.0)
        // Before start() the flow completes empty.
        assertEquals(emptyList(), replay.positions.toList(), "nothing before start()")
        replay.start()
        assertEquals(ProviderStatus.ACTIVE, replay.status.value)
        val started = currentTime
        assertEquals(listOf(1.0, 2.0, 3.0), replay.positions.toList().map { it.latitude })
        // Gaps of 10,000 and 20,000 ms divided by speedup 10 give 1,000 + 2,000 ms of virtual
        // time.
        assertEquals(3_000, currentTime - started)
        val got = mutableListOf<TrackerPosition>()
        // Calling stop() during collection ends the flow after the second fix.
        replay.positions.collect { got += it; if (got.size == 2) replay.stop() }
        assertEquals(2, got.size)
        assertEquals(ProviderStatus.STOPPED, replay.status.value)
    }

    @Test
    fun reportPolicyTiming() {
        val policy = ReportPolicy()
        val last = pos(45.0, -110.0, now)
        assertTrue(policy.shouldReport(last, null), "first report")
        assertFalse(policy.shouldReport(last, last), "not newer")
        // 0.0005° is about 56 m, reported even 1 s after the last report.
        assertTrue(policy.shouldReport(pos(45.0005, -110.0, now + 1_000), last), "55 m move")
        // At 1 m/s the interval is 15,000 ms, and at speed 0 it is 60,000 ms; both bounds are
        // inclusive.
        assertTrue(policy.shouldReport(pos(45.0, -110.0, now + 15_000, speedMps = 1.0), last))
        assertFalse(policy.shouldReport(pos(45.0, -110.0, now + 14_999, speedMps = 1.0), last))
        assertFalse(policy.shouldReport(pos(45.0, -110.0, now + 59_999, speedMps = 0.0), last))
        assertTrue(policy.shouldReport(pos(45.0, -110.0, now + 60_000, speedMps = 0.0), last))
        // No speed: 20 m in 30 s is inferred as moving.
        assertTrue(policy.shouldReport(pos(45.00018, -110.0, now + 30_000), last))
        // 0.00001° is about 1.1 m, so the device is read as still, and 30,000 ms is under the
        // 60,000 ms interval.
        assertFalse(policy.shouldReport(pos(45.00001, -110.0, now + 30_000), last))
    }
}
