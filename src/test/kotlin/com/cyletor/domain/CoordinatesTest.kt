/*
 * Checks Coordinates: five-decimal formatting, and writing and reading back a shared place with
 * optional folder and note lines. It also checks parsing coordinates from links, decimal pairs,
 * degree-minute-second and hemisphere-letter notations.
 */
package com.cyletor.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CoordinatesTest {
    @Test
    fun placesAreSharedAndReadBack() {
        // −82.051234 rounds to −82.05123 at five decimals.
        assertEquals("28.78500, -82.05123", Coordinates.format(28.785, -82.051234))
        // The name is trimmed. An empty name reads back as null, and a missing coordinate line
        // gives no place.
        val message = Coordinates.placeMessage("  Camp ", 28.785, -82.05123)
        assertEquals("📍 Camp\n28.78500, -82.05123", message)
        assertEquals(SharedPlace("Camp", 28.785, -82.05123), Coordinates.parsePlace(message))
        assertEquals(SharedPlace(null, 1.0, 2.0), Coordinates.parsePlace("📍\n1.00000, 2.00000"))
        assertNull(Coordinates.parsePlace("📍 Camp"))
        assertEquals(
            "Group A" to "bring water",
            Coordinates.placeExtras("📍 Camp\n📁 Group A\n📝 bring water\n1.00000, 2.00000"),
        )
        assertEquals(null to null, Coordinates.placeExtras(message))
    }

    /**
     * A tolerance of 1e-5 matches the five decimals of the written form.
     */
    private fun assertParses(lat: Double, lon: Double, text: String) {
        val (la, lo) = Coordinates.parse(text) ?: error("no coordinates in $text")
        assertEquals(lat, la, 1e-5, text)
        assertEquals(lon, lo, 1e-5, text)
    }

    @Test
    fun everyNotationIsRead() {
        assertParses(28.785, -82.05, "geo:28.785,-82.05")
        assertParses(28.785, -82.05, "https://maps.example.com/?q=28.785%2C-82.05")
        // An out-of-range link falls through to the later notations.
        assertParses(28.785, -82.05123, "geo:95.0,10.0 28.78500, -82.05123")
        // 82°03′10″ is 82 + 3/60 + 10/3600 ≈ 82.05278, negated for W.
        assertParses(28.785, -(82 + 3 / 60.0 + 10 / 3600.0), "28°47′06″N, 82°03′10″W")
        assertParses(28.785, -(82 + 3.2 / 60), "28°47.1'N 82°03.2'W")
        assertParses(-45.5, 123.25, "45.500S 123.250E")
    }

    @Test
    fun outOfRangeOrLooseNumbersGiveNothing() {
        assertNull(Coordinates.parse("95°00'00\"N, 10°00'00\"E"))
        assertNull(Coordinates.parse("1. 2, 3.4"))
        // Pairs with only two decimals are not read as coordinates.
        assertNull(Coordinates.parse("12.34, 56.78"))
    }
}
