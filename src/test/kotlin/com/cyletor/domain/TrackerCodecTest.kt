/*
 * Tests TrackerCodec: radio assignment, return and fix messages with their parse rules, and
 * folding a log into current assignments and latest fixes. It also covers rally points with expiry
 * and clearing, rekey beacons, relayed text, receipts, what the chat shows for each, and when a
 * tracker counts as finding GPS.
 */
package com.cyletor.domain

import com.cyletor.domain.TrackerCodec.Event
import com.cyletor.domain.TrackerCodec.RallyPoint
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TrackerCodecTest {
    @Test
    fun trackerMessagesRoundTrip() {
        // The name is trimmed and its pipe becomes a slash, because pipes separate the fields. The
        // node is written as eight hex digits.
        val assign = TrackerCodec.assign(0xb091, " Dana|K ", "#3F7EA6")
        assertEquals("🏷️ Dana/K has radio b091\n#tracker:0000b091|#3F7EA6|Dana/K", assign)
        assertEquals(Event.Assign(0xb091, "Dana/K", "#3F7EA6"), TrackerCodec.parse(assign))
        val returned = TrackerCodec.returned(0xb091)
        assertEquals("🏷️ Radio b091 is back in the pool\n#tracker-return:0000b091", returned)
        assertEquals(Event.Return(0xb091), TrackerCodec.parse(returned))
        // Both times go out in whole seconds, so 500 ms of the fix time is dropped.
        val fix = TrackerCodec.fix(0xb091, 47.261, 11.394, 1_717_670_400_500, battery = 80, batteryAtMs = 1_717_670_300_000)
        assertEquals("#trk:0000b091,47.26100,11.39400,1717670400\n#trkbat:80,1717670300", fix)
        assertEquals(Event.Fix(0xb091, 47.261, 11.394, 1_717_670_400_000, 80, 1_717_670_300_000), TrackerCodec.parse(fix))
        // The hex is zero-padded to eight lowercase digits; −1 gives ffffffff, and short keeps the
        // last four.
        assertEquals("09468d4c", TrackerCodec.nodeHex(0x9468d4c))
        assertEquals("ffffffff", TrackerCodec.nodeHex(-1))
        assertEquals("8d4c", TrackerCodec.short(0x9468d4c))
        assertTrue(TrackerCodec.isHidden(fix))
        assertFalse(TrackerCodec.isHidden(assign))

        // Node 2 was assigned at 1 and returned at 9, so only node 1 remains, stamped with its
        // arrival time 5. Node 1's position comes from the fix taken at 3,000, though the one
        // taken at 2,000 arrived later, and its battery comes from the reading at 4,000. Node 3
        // keeps a fix without being assigned.
        val (assigned, fixes) = TrackerCodec.state(
            listOf(
                5L to TrackerCodec.assign(1, "Ann", "#E8783E"),
                9L to TrackerCodec.returned(2),
                1L to TrackerCodec.assign(2, "Bob", "#3F7EA6"),
                3L to TrackerCodec.fix(1, 1.0, 2.0, 3_000, battery = 50),
                4L to TrackerCodec.fix(1, 1.5, 2.5, 2_000, battery = 70, batteryAtMs = 4_000),
                6L to TrackerCodec.fix(3, 3.0, 4.0, 6_000),
            ),
        )
        assertEquals(mapOf(1L to TrackerAssignment(1, "Ann", "#E8783E", 5)), assigned)
        assertEquals(
            mapOf(1L to TrackerFix(1, 1.0, 2.0, 3_000, 70, 4_000), 3L to TrackerFix(3, 3.0, 4.0, 6_000)),
            fixes,
        )
    }

    @Test
    fun parseRules() {
        assertNull(TrackerCodec.parse(TrackerCodec.receipt("m1")))
        assertNull(TrackerCodec.parse(TrackerCodec.rally(RallyPoint(1, 1.0, 2.0, 3_000, "x"))))
        assertNull(TrackerCodec.parse(TrackerCodec.rekey(3, 1)))
        // Latitude 91 voids the whole message, its return line included.
        assertNull(TrackerCodec.parse("#trk:00000001,91.0,2.0,3\n#tracker-return:00000001"), "out of range")
        // Battery 300 is dropped, but the fix is kept.
        assertEquals(Event.Fix(1, 1.0, 2.0, 3_000), TrackerCodec.parse("#trk:00000001,1.0,2.0,3\n#trkbat:300,3"))
        // An unknown color becomes COLORS[0], and the name is the rest of the line, pipe included.
        assertEquals(Event.Assign(1, "a|b", TrackerCodec.COLORS[0]), TrackerCodec.parse("#tracker:1|red|a|b"))
        assertNull(TrackerCodec.parse("#tracker:1|#000000| "), "empty name")
        // A return line wins over an assignment in the same message.
        assertEquals(Event.Return(1), TrackerCodec.parse("#tracker:1|#000000|a\n#tracker-return:1"))
    }

    @Test
    fun currentRallyIsTheNewestLiveOne() {
        val r = RallyPoint(0xabc, 45.0, -110.0, 2_000_000, "North gate, by the\nsign")
        val wire = TrackerCodec.rally(r)
        // The line break in the name becomes a space, and 2,000,000 ms is written as 2000 seconds.
        assertEquals("#trk:ra,00000abc,45.00000,-110.00000,2000,North gate, by the sign", wire)
        val live = r.copy(name = "North gate, by the sign")
        assertEquals(live, TrackerCodec.currentRally(listOf(1L to wire), 1_000_000))
        // When now equals that time, the point counts as expired.
        assertNull(TrackerCodec.currentRally(listOf(1L to wire), 2_000_000), "expired")
        assertNull(TrackerCodec.currentRally(listOf(2L to TrackerCodec.rallyCleared(0xabc), 1L to wire), 0))
        val newer = RallyPoint(2, 1.0, 2.0, 2_000_000, "b")
        val both = listOf(3L to TrackerCodec.rally(newer), 1L to wire)
        // The newest by receipt time wins. Clearing the newest also hides older points, and equal
        // times keep the first listed.
        assertEquals(newer, TrackerCodec.currentRally(both, 0))
        assertNull(TrackerCodec.currentRally(both + (0L to TrackerCodec.rallyCleared(2)), 0), "cleared newest hides older")
        assertEquals(live, TrackerCodec.currentRally(listOf(1L to wire, 1L to TrackerCodec.rally(newer)), 0), "tie keeps first")
    }

    @Test
    fun rekeyBeacons() {
        assertEquals("#trk:k,3,0000b091", TrackerCodec.rekey(3, 0xb091))
        assertEquals(3 to 0xb091L, TrackerCodec.parseRekey(TrackerCodec.rekey(3, 0xb091)))
        assertEquals(4 to null, TrackerCodec.parseRekey(TrackerCodec.rekey(4, null)))
        assertNull(TrackerCodec.parseRekey("#trk:k,0,-"))
    }

    @Test
    fun relayedMessagesAndReceipts() {
        val relay = TrackerCodec.relayText(0xb091, 0x1234, "hi\nthere")
        assertEquals("#trkmsg:0000b091:00001234\nhi\nthere", relay)
        assertEquals(Triple(0xb091L, 0x1234L, "hi\nthere"), TrackerCodec.parseRelayText(relay))
        // display shows a relay's text alone and an assignment's first line; other text passes
        // through, spaces included.
        assertEquals("hi\nthere", TrackerCodec.display(relay))
        assertEquals("🏷️ Dana has radio b091", TrackerCodec.display(TrackerCodec.assign(0xb091, "Dana", "#E8783E")))
        assertEquals(" plain ", TrackerCodec.display(" plain "))
        assertEquals("#trk:r,m1", TrackerCodec.receipt("m1"))
        assertEquals("m1", TrackerCodec.receiptFor(TrackerCodec.receipt("m1")))
        assertNull(TrackerCodec.receiptFor("#trk:r, "))
    }

    @Test
    fun trackerFindingGpsWhileHeardWithoutARecentFix() {
        val now = 100 * 60_000L
        assertFalse(trackerFindingGps(null, null, now))
        // The heard-time bound is exclusive: exactly TRACKER_ON_MS ago is too old.
        assertFalse(trackerFindingGps(null, now - TRACKER_ON_MS, now), "heard too long ago")
        assertTrue(trackerFindingGps(null, now, now))
        // A fix 1 ms older than TRACKER_NO_FIX_MS counts as no recent fix; a fix exactly that old
        // still counts as recent.
        assertTrue(trackerFindingGps(now - TRACKER_NO_FIX_MS - 1, now, now))
        assertFalse(trackerFindingGps(now - TRACKER_NO_FIX_MS, now, now))
    }
}
