/*
 * Tests the group page: freshness bands from fix age, and PersonStates.assemble joining names,
 * latest fixes, last-heard times and reachability into one row per id, nearest first. It also
 * covers relativePosition's range, bearing and climb, and Geo against known values.
 */
package com.cyletor.domain

import com.cyletor.model.Freshness
import com.cyletor.model.PositionSource
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GroupPageTest {
    @Test
    fun freshnessBandsAreInclusive() {
        // The default bounds are 120,000, 600,000 and 1,800,000 ms, each inclusive; a negative age
        // counts as LIVE.
        val c = FreshnessClassifier()
        assertEquals(
            listOf(Freshness.LIVE, Freshness.LIVE, Freshness.AGING, Freshness.AGING, Freshness.STALE, Freshness.VERY_STALE),
            listOf(-5L, 120_000L, 120_001L, 600_000L, 1_800_000L, 1_800_001L).map { c.classify(it) },
        )
    }

    @Test
    fun groupPageListsPeopleNearestFirst() {
        val now = 10_000_000L
        val self = pos(45.0, -110.0, now, source = PositionSource.DEVICE)
        val ann = pos(45.01, -110.0, now - 60_000).copy(timestampReceived = now - 50_000)
        val bob = pos(45.001, -110.0, now - 500_000)
        val far = pos(46.0, -110.0, now + 5_000, source = PositionSource.DEVICE)
        // Northward, 0.01° is about 1,112 m, 0.001° about 111 m and 1° about 111 km. That gives
        // the order b, a, d, with c last because it has no fix.
        val page = PersonStates.assemble(
            names = mapOf("a" to "Ann", "b" to "Bob", "c" to "Cy"),
            latest = mapOf("a" to ann, "b" to bob, "d1234567890" to far),
            lastHeardAt = mapOf("a" to now - 5_000, "c" to now - 1_000),
            reachable = setOf("a", "c"),
            self = self,
            nowMs = now,
        )
        assertEquals(listOf("b", "a", "d1234567890", "c"), page.map { it.personId })
        val (b, a, d, c) = page
        // An unnamed id shows its first eight characters.
        assertEquals(listOf("Bob", "Ann", "d1234567", "Cy"), page.map { it.displayName })
        // Age comes from timestampGenerated: a's is 60,000 ms despite its later receipt, and d's
        // future fix clamps to 0.
        assertEquals(listOf(Freshness.AGING, Freshness.LIVE, Freshness.LIVE, null), page.map { it.freshness })
        assertEquals(listOf(500_000L, 60_000L, 0L, null), page.map { it.positionAgeMs })
        // a was heard 5,000 ms ago, more recently than its fix. b, absent from lastHeardAt, takes
        // its fix age; c has only a heard time.
        assertEquals(listOf(500_000L, 5_000L, 0L, 1_000L), page.map { it.lastHeardAgeMs })
        assertEquals(listOf(false, true, false, true), page.map { it.reachable })
        assertEquals(PositionSource.DEVICE, d.source)
        assertNull(c.source)
        assertNull(c.relative)
        assertEquals(1112.0, a.relative!!.distanceM, 1.0)
        assertEquals("N", a.relative!!.compass)
        assertEquals(111.0, b.relative!!.distanceM, 1.0)
        // Without this device's fix no one has a relative position and the order is the id union's.
        val noSelf = PersonStates.assemble(mapOf("b" to "Bob"), mapOf("a" to ann, "b" to bob), emptyMap(), emptySet(), null, now)
        assertEquals(listOf("b", "a"), noSelf.map { it.personId })
        assertTrue(noSelf.all { it.relative == null })
    }

    @Test
    fun rangeBearingAndClimbToAPerson() {
        // 0.01° south at 45° is about 1,112 m at bearing 180. The delta is target altitude minus
        // own, 150 − 100 = 50, and it is null when own altitude is missing.
        val r = relativePosition(45.0, -110.0, 100.0, 44.99, -110.0, 150.0)
        assertEquals(1112.0, r.distanceM, 1.0)
        assertEquals(180.0, r.bearingDeg, 1e-6)
        assertEquals("S", r.compass)
        assertEquals(50.0, r.elevationDeltaM)
        assertNull(relativePosition(45.0, -110.0, null, 44.99, -110.0, 150.0).elevationDeltaM)
        // compass follows bearingDeg, so a copy with 315° reads NW.
        assertEquals("NW", RelativePosition(1.0, 300.0, null).copy(bearingDeg = 315.0).compass)
    }

    @Test
    fun geoOnKnownValues() {
        assertEquals(6_371_000.0 * Math.PI / 180, Geo.distanceMeters(0.0, 0.0, 0.0, 1.0), 1e-6)
        assertEquals(6_371_000.0 * Math.PI, Geo.distanceMeters(0.0, 0.0, 0.0, 180.0), 1e-3)
        assertEquals(90.0, Geo.bearingDegrees(0.0, 0.0, 0.0, 1.0), 1e-9)
        assertEquals(270.0, Geo.bearingDegrees(0.0, 1.0, 0.0, 0.0), 1e-9)
        // 22.4/45 = 0.498 rounds to N, −90 normalizes to 270 (W), and 720 normalizes to 0 (N).
        assertEquals(
            listOf("N", "N", "NE", "SE", "W", "N"),
            listOf(350.0, 22.4, 22.6, 135.0, -90.0, 720.0).map { Geo.compassPoint(it) },
        )
        assertTrue(Geo.isValidCoordinate(-90.0, 180.0))
        assertFalse(Geo.isValidCoordinate(90.1, 0.0))
        assertFalse(Geo.isValidCoordinate(0.0, -180.1))
        assertFalse(Geo.isValidCoordinate(Double.NaN, 0.0))
    }
}
