/*
 * Tests the catch-up protocol: a request carrying a since time, a claim by one answerer, and
 * answers split into numbered parts under a byte cap. It also tests pick, which chooses what to
 * send back, judging each kind of message by its own age window or by later messages that replace
 * it.
 */
package com.cyletor.domain

import com.cyletor.domain.SyncCodec.Item
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SyncCodecTest {
    @Test
    fun catchUpMessagesRoundTrip() {
        // The time is written in whole seconds: 1_700_000_000_999 becomes 1700000000 and reads
        // back as 1_700_000_000_000.
        val request = SyncCodec.request("r1", 1_700_000_000_999)
        assertEquals("#trk:sq,r1,1700000000", request)
        assertEquals("r1" to 1_700_000_000_000, SyncCodec.parseRequest("$request\n"))
        assertNull(SyncCodec.parseRequest("#trk:sq,r1"))
        assertEquals("r1", SyncCodec.parseClaim(SyncCodec.claim("r1")))
        assertNull(SyncCodec.parseClaim("#trk:sc, "))
        // A pipe, a line break and a literal %7C in the text all round-trip.
        val items = listOf(Item("a", "ann", 1_000, "pipe | and\nnewline %7C"), Item("b", "bob", 2_000, "hi"))
        val parts = SyncCodec.answer("r1", items)
        assertEquals(1, parts.size)
        // Each part starts with the request id and part/total on its own line.
        assertTrue(parts[0].startsWith("#trk:sa,r1,1/1\n"))
        assertEquals(SyncCodec.Answer("r1", 1, 1, items), SyncCodec.parseAnswer(parts[0]))
        assertTrue(listOf(request, SyncCodec.claim("r1"), parts[0]).all { SyncCodec.isSync(it) })
        assertFalse(SyncCodec.isSync("#trk:r,m1"))
    }

    @Test
    fun answersSplitIntoPartsUnderTheCap() {
        val items = (1..6).map { Item("id$it", "ann", it.toLong(), "x".repeat(30)) }
        // With a 150-byte cap the 30-character items spread over several parts, and the
        // 200-character item, which fits in none, is left out in silence.
        val parts = SyncCodec.answer("r1", items + Item("big", "ann", 9, "y".repeat(200)), maxBytes = 150)
        assertTrue(parts.all { it.toByteArray().size <= 150 })
        val answers = parts.map { SyncCodec.parseAnswer(it)!! }
        assertEquals((1..parts.size).toList(), answers.map { it.part })
        assertTrue(parts.size > 1 && answers.all { it.total == parts.size })
        assertEquals(items, answers.flatMap { it.items }, "the oversized item is dropped")
        assertEquals(emptyList(), SyncCodec.answer("r1", emptyList()))
    }

    @Test
    fun pickAnswersWithEachKindInItsWindow() {
        val min = 60_000L
        val hour = 60 * min
        val day = 24 * hour
        val now = 10 * day
        fun item(id: String, age: Long, text: String) = Item(id, "ann", now - age, text)
        val place = Coordinates.placeMessage("Camp", 45.0, -110.0)
        val sketch = SketchCodec.message(Sketch("x", listOf(listOf(LL(45.0, -110.0), LL(45.1, -110.1)))))
        val bearing = BearingCodec.encode(Bearing("T1", "x", 45.0, -110.0, 10.0, 0))
        // Picked: all 50 chats up to 50 minutes old but not one at 2 hours, sketches at 2 days but
        // not 4, places at 6 days but not 8, and bearings and their removals near an hour but not
        // at 3 hours. ra is picked at 20 hours but rc at 30 is not, and the sync request never is.
        val messages = (1..50).map { item("c$it", it * min, "chat $it") } + listOf(
            item("c-old", 2 * hour, "older chat"),
            item("sync", min / 2, SyncCodec.request("r1", 0)),
            item("s-in", 2 * day, sketch), item("s-out", 4 * day, sketch),
            item("p-in", 6 * day, place), item("p-out", 8 * day, place),
            item("b-in", 61 * min, bearing), item("b-out", 3 * hour, bearing),
            item("bx-in", 62 * min, BearingCodec.removed("T1")),
            item("ra-in", 20 * hour, "#trk:ra,1,45,-110,0,x"), item("ra-out", 30 * hour, "#trk:rc,1"),
            item("a1", 9 * day, TrackerCodec.assign(1, "Ann", "#E8783E")),
            item("r1", 8 * day, TrackerCodec.returned(1)),
            item("a2", 9 * day, TrackerCodec.assign(2, "Bob", "#E8783E")),
            item("a4", 9 * day + 18 * hour, TrackerCodec.assign(4, "Cy", "#E8783E")),
            item("f1-old", 2 * hour, TrackerCodec.fix(1, 45.0, -110.0, 0)),
            item("f1-new", 63 * min, TrackerCodec.fix(1, 45.0, -110.0, 0)),
            item("f3", 30 * hour, TrackerCodec.fix(3, 45.0, -110.0, 0)),
        )
        // r1's return replaces node 1's older assignment, node 2's assignment stays, and a4, older
        // than sinceMs at 9 days 12 hours, is out. Only node 1's newer fix is kept, and node 3's
        // fix is out.
        val picked = SyncCodec.pick(messages.shuffled(java.util.Random(1)), now, sinceMs = now - 9 * day - 12 * hour)
        assertEquals(
            (1..50).map { "c$it" }.toSet() + setOf("s-in", "p-in", "b-in", "bx-in", "ra-in", "r1", "a2", "f1-new"),
            picked.map { it.id }.toSet(),
        )
        assertEquals(picked.sortedBy { it.sentAtMs }, picked)
    }
}
