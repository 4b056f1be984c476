/*
 * Covers ChatCodec's text conventions: replies that quote a short snippet of their parent, and
 * snippets for plain, reply, sketch and place messages. It also covers reactions folded per
 * message and sender, and finding links and phone numbers in text along with their targets.
 */
package com.cyletor.domain

import com.cyletor.domain.ChatCodec.Said
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ChatCodecTest {
    @Test
    fun repliesQuoteASnippetOfTheParent() {
        // The colon and line break are taken out of the sender name, because the reply header ends
        // at its first colon and its first line break.
        val wire = ChatCodec.reply("Dana: Lee\n", "Camp is here", "On my way")
        assertEquals("↪ Dana Lee: Camp is here\nOn my way", wire)
        assertEquals(ChatCodec.Reply("Dana Lee", "Camp is here", "On my way"), ChatCodec.parseReply(wire))
        assertEquals("On my way", ChatCodec.body(wire))
        assertEquals("plain", ChatCodec.body("plain"))
        // Quoting a reply quotes its body only.
        assertEquals("On my way", ChatCodec.snippet(wire))
        assertTrue(ChatCodec.quotes("Camp is here", "Camp is here"))
        // quotes matches the whole snippet, not a prefix.
        assertFalse(ChatCodec.quotes("Camp", "Camp is here"))
        val sketch = SketchCodec.message(Sketch("Trail", listOf(listOf(LL(45.0, -110.0), LL(45.1, -110.1)))))
        assertEquals("✏️ Trail", ChatCodec.snippet(sketch))
        assertEquals("📍 Camp", ChatCodec.snippet(Coordinates.placeMessage("Camp", 45.0, -110.0)))
    }

    @Test
    fun replyAndSnippetEdges() {
        assertNull(ChatCodec.parseReply("↪ Dana: hi"), "no newline")
        assertNull(ChatCodec.parseReply("↪ Dana: hi\n  "), "blank body")
        assertNull(ChatCodec.parseReply("↪ Dana hi\nbody"), "no colon")
        // Fifty characters are cut to the first 39 plus an ellipsis, 40 in all.
        assertEquals("x".repeat(39) + "…", ChatCodec.snippet("x".repeat(50)))
        // Hidden protocol text shows as message, and an unnamed sketch as drawing.
        assertEquals("message", ChatCodec.snippet("#trk:r,m1"))
        assertEquals("✏️ drawing", ChatCodec.snippet("#sketch:" + SketchCodec.encode(listOf(LL(1.0, 1.0), LL(2.0, 2.0)))))
    }

    @Test
    fun lastReactionPerSenderWinsAndEmptyRetracts() {
        // Per sender, only the latest reaction counts and an empty one withdraws it. In m1, ann's
        // ❤️ is replaced by 👍 and cy's ✅ is withdrawn, so 👍 lists bob, then ann, in the order of
        // their deciding times 2 and 3.
        val said = listOf(
            Said("ann", 1, ChatCodec.reaction("m1", "❤️")),
            Said("bob", 2, ChatCodec.reaction("m1", "👍")),
            Said("ann", 3, ChatCodec.reaction("m1", "👍")),
            Said("cy", 4, ChatCodec.reaction("m1", "✅")),
            Said("cy", 5, ChatCodec.reaction("m1", "")),
            Said("cy", 6, ChatCodec.reaction("m2", "😮")),
            Said("cy", 6, ChatCodec.reaction("m2", "🙏")), // a tie goes to the one read last
            Said("bob", 7, "hello"),
        )
        assertEquals(
            mapOf("m1" to mapOf("👍" to listOf("bob", "ann")), "m2" to mapOf("🙏" to listOf("cy"))),
            ChatCodec.reactions(said),
        )
        // Commas and line breaks are dropped from the emoji.
        assertEquals("m1" to "ab", ChatCodec.parseReaction(ChatCodec.reaction("m1", "a,b\n")))
        assertNull(ChatCodec.parseReaction("#trk:x,,👍"))
        assertNull(ChatCodec.parseReaction("hello"))
    }

    @Test
    fun linksFindUrlsAndPhoneNumbers() {
        // Trailing full stops and commas stay outside each match, and www gains an https scheme.
        // The phone number becomes tel: digits. 12345678 and the dotted groups are not taken as
        // numbers, and digits inside a URL stay part of the URL.
        val text = "See www.example.com/map. Call +1 (555) 123-4567 or http://x.org/a?b=1, " +
            "not 1.2.34.567890 or 12345678 or https://y.org/12345678901"
        assertEquals(
            listOf(
                "www.example.com/map" to "https://www.example.com/map",
                "+1 (555) 123-4567" to "tel:+15551234567",
                "http://x.org/a?b=1" to "http://x.org/a?b=1",
                "https://y.org/12345678901" to "https://y.org/12345678901",
            ),
            ChatCodec.links(text).map { text.substring(it.start, it.end) to it.target },
        )
    }
}
