/*
 * Checks UnitFormatter's imperial and metric text for distance, elevation, signed elevation
 * change, accuracy and speed, with the default locale pinned to US so thousands separators and
 * decimal points match the expected strings.
 */
package com.cyletor.domain

import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

class UnitFormatterTest {
    /**
     * Captured when the test instance is built, before pinLocale runs, so restoreLocale puts back
     * the run's original default.
     */
    private val saved = Locale.getDefault()

    @BeforeTest
    fun pinLocale() = Locale.setDefault(Locale.US)

    @AfterTest
    fun restoreLocale() = Locale.setDefault(saved)

    @Test
    fun imperial() {
        val f = UnitFormatter(UnitSystem.IMPERIAL)
        // For example, 100 m is about 328.08 ft and is shown as 328 ft, while 400 m is about 0.249
        // mi and is already shown in miles.
        assertEquals(listOf("328 ft", "0.25 mi", "12.4 mi", "124 mi", "1,243 mi"), listOf(100.0, 400.0, 20_000.0, 200_000.0, 2_000_000.0).map { f.distance(it) })
        assertEquals("3,281 ft", f.elevation(1000.0))
        assertEquals("-39 ft", f.elevationDelta(-12.0))
        assertEquals("+/-3281 ft", f.accuracy(1000.0))
        assertEquals("22.4 mph", f.speed(10.0))
    }

    @Test
    fun metric() {
        val f = UnitFormatter(UnitSystem.METRIC)
        assertEquals(listOf("999 m", "1.50 km", "250 km", "1,500 km"), listOf(999.0, 1500.0, 250_000.0, 1_500_000.0).map { f.distance(it) })
        assertEquals("1,000 m", f.elevation(1000.0))
        // A zero change still carries a plus sign.
        assertEquals("+0 m", f.elevationDelta(0.0))
        assertEquals("+/-1000 m", f.accuracy(1000.0))
        assertEquals("36.0 km/h", f.speed(10.0))
    }
}
