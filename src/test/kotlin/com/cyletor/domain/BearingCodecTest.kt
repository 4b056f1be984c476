/*
 * Exercises BearingCodec: the text form of a bearing reading and its parse rules, removal
 * messages, and the fix where two or more bearing lines cross, including its refusals on poor
 * geometry. It also checks projecting a point along a bearing. Wire times are whole seconds, so
 * round trips lose milliseconds.
 */
package com.cyletor.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BearingCodecTest {
    /**
     * Only position and bearing vary; target, label and time stay fixed.
     */
    private fun b(lat: Double, lon: Double, deg: Double) = Bearing("T1", "Target", lat, lon, deg, 0)

    @Test
    fun readingsTravelAsTextAndBack() {
        val reading = Bearing("T-1", "Ridge, north", 45.0, -110.0, -30.0, 1_700_000_000_500)
        val wire = BearingCodec.encode(reading)
        // The target goes out as T1, −30° as 330.0 and the time in whole seconds. The label is the
        // last field, so its comma survives.
        assertEquals("#trk:b,T1,45.00000,-110.00000,330.0,1700000000,Ridge, north", wire)
        assertEquals(
            reading.copy(target = "T1", deg = 330.0, atMs = 1_700_000_000_000, by = "ann"),
            BearingCodec.parse(wire, by = "ann"),
        )
        assertEquals(10.0, BearingCodec.normalize(730.0))
        val removed = BearingCodec.removed("T-1")
        assertEquals("T1", BearingCodec.removedTarget(removed))
        // A removal names only its target and never parses as a reading, nor does a reading parse
        // as a removal.
        assertNull(BearingCodec.parse(removed))
        assertNull(BearingCodec.removedTarget(wire))
    }

    @Test
    fun parseRefusesBadFields() {
        // Refused: latitude 95, a missing label field and an empty target. A blank label falls
        // back to Target.
        assertNull(BearingCodec.parse("#trk:b,T1,95.0,-110.0,10.0,1,x"))
        assertNull(BearingCodec.parse("#trk:b,T1,45.0,-110.0,10.0,1"))
        assertNull(BearingCodec.parse("#trk:b,,45.0,-110.0,10.0,1,x"))
        assertEquals("Target", BearingCodec.parse("#trk:b,T1,45.0,-110.0,10.0,1, ")?.label)
    }

    @Test
    fun linesAimedAtOneSpotGiveThatSpot() {
        // One reporter south of the spot looking north, one west of it looking east.
        val fix = assertNotNull(BearingCodec.fix(listOf(b(44.973, -110.0, 0.0), b(45.0, -110.04, 90.0))))
        // The south reporter is 0.027° of latitude, about 3.0 km, from the crossing; the west one
        // is 0.04° of longitude at 45°, about 3.1 km.
        assertEquals(45.0, fix.lat, 1e-9)
        assertEquals(-110.0, fix.lon, 1e-9)
        assertEquals(2, fix.lines)
        assertFalse(fix.weakAngle)
        // No residual, so the spread is the compass error at the mean range of about 3.07 km.
        assertEquals(214.5, fix.spreadM, 1.0)
    }

    @Test
    fun fixIsRefusedOrFlaggedOnPoorGeometry() {
        assertNull(BearingCodec.fix(listOf(b(44.973, -110.0, 0.0))), "one reading")
        assertNull(BearingCodec.fix(listOf(b(45.0, -110.0, 0.0), b(45.0, -110.0, 90.0))), "one spot")
        assertNull(BearingCodec.fix(listOf(b(45.0, -110.0, 0.0), b(45.0, -110.05, 0.0))), "parallel")
        assertNull(BearingCodec.fix(listOf(b(44.973, -110.0, 180.0), b(45.0, -110.04, 90.0))), "behind")
        // Here the south reporter sits 0.2°, about 22 km, below the crossing.
        assertNull(BearingCodec.fix(listOf(b(44.8, -110.0, 0.0), b(45.0, -110.04, 90.0))), "too far")
        // Lines 10 degrees apart still cross ahead, but the fix is flagged weak.
        val narrow = assertNotNull(BearingCodec.fix(listOf(b(45.0, -110.01, 5.0), b(45.0, -109.99, 355.0))))
        assertTrue(narrow.weakAngle)
    }

    @Test
    fun destinationFollowsTheBearingAndWrapsLongitude() {
        val oneDegreeM = 6_371_000.0 * Math.PI / 180
        val (lat, lon) = BearingCodec.destination(0.0, 0.0, 90.0, oneDegreeM)
        assertEquals(0.0, lat, 1e-9)
        assertEquals(1.0, lon, 1e-9)
        // 179.5 + 1 = 180.5, which wraps to −179.5.
        val (_, wrapped) = BearingCodec.destination(0.0, 179.5, 90.0, oneDegreeM)
        assertEquals(-179.5, wrapped, 1e-9)
        assertEquals(1.0, BearingCodec.destination(0.0, 0.0, 0.0, oneDegreeM).first, 1e-9)
    }
}
