/*
 * Tests sketches: point simplification, the sketch message layout with its center line and encoded
 * strokes, and removal messages. It also tests parsing that skips broken strokes, and fitTo, which
 * thins strokes to a byte cap or else falls back to name and center.
 */
package com.cyletor.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SketchTest {
    private val strokes = listOf(
        listOf(LL(45.0, -110.0), LL(45.001, -110.002)),
        listOf(LL(45.002, -110.001), LL(45.0005, -110.0)),
    )
    /**
     * The center is the middle of the bounds 45.0..45.002 and −110.002..−110.0, not the mean of
     * the points, which would give latitude 45.000875.
     */
    private val sketch = Sketch("Trail", strokes)

    @Test
    fun simplifyDropsPointsWithinTolerance() {
        val l = listOf(0f to 0f, 5f to 0.2f, 10f to 0f, 10f to 5f, 10f to 10f)
        // (5, 0.2) is 0.2 from the chord and (10, 5) lies on the next segment, both under
        // tolerance 1; the corner (10, 0) stays.
        assertEquals(listOf(0f to 0f, 10f to 0f, 10f to 10f), simplify(l, 1f))
        assertEquals(l.take(2), simplify(l.take(2), 1f))
        // A closed stroke has no line between its ends, so the distance is from the end point.
        assertEquals(listOf(0f to 0f, 5f to 0f, 0f to 0f), simplify(listOf(0f to 0f, 5f to 0f, 0f to 0f), 1f))
    }

    @Test
    fun sketchesTravelAsText() {
        assertEquals(45.001, sketch.center.lat, 1e-9)
        assertEquals(-110.001, sketch.center.lon, 1e-9)
        val message = SketchCodec.message(sketch)
        val encoded = strokes.joinToString(";") { SketchCodec.encode(it) }
        // Strokes are joined by ; after a name line and a five-decimal center line.
        assertEquals("✏️ Trail\n45.00100, -110.00100\n#sketch:$encoded", message)
        assertEquals(sketch, SketchCodec.parse(message))
        assertTrue(SketchCodec.isSketch(message))
        // The packing is the common encoded-polyline form.
        val line = listOf(LL(38.5, -120.2), LL(40.7, -120.95), LL(43.252, -126.453))
        assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", SketchCodec.encode(line))
        assertEquals(line, SketchCodec.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@"))
        val removal = SketchCodec.removal("m9")
        assertEquals("✏️ removed a drawing\n#unsketch:m9", removal)
        assertEquals("m9", SketchCodec.removedId(removal))
        assertFalse(SketchCodec.isSketch(removal))
        assertNull(SketchCodec.removedId(message))
        // A message already under the cap comes back unchanged.
        assertEquals(message, SketchCodec.fitTo(message, 1000))
    }

    @Test
    fun parseSkipsBrokenStrokes() {
        assertNull(SketchCodec.parse("✏️ x\n#sketch:?"), "no usable stroke")
        val one = SketchCodec.encode(listOf(LL(1.0, 1.0)))
        // The one-point stroke and the undecodable ~ are skipped, and the good stroke between them
        // is kept.
        assertEquals(Sketch("x", listOf(strokes[0])), SketchCodec.parse("✏️ x\n#sketch:$one;${SketchCodec.encode(strokes[0])};~"))
    }

    @Test
    fun fitToThinsLongStrokesThenFallsBack() {
        val long = Sketch("Route", listOf((0..199).map { LL(45.0 + it * 0.001, -110.0 + (it % 2) * 0.01) }))
        val message = SketchCodec.message(long)
        val fitted = SketchCodec.fitTo(message, 400)
        // Two hundred points zigzagging 0.01° in longitude are thinned to fit 400 bytes, with both
        // ends kept.
        assertTrue(fitted.toByteArray().size <= 400)
        val stroke = assertNotNull(SketchCodec.parse(fitted)).strokes.single()
        assertTrue(stroke.size < 200)
        assertEquals(long.strokes[0].first(), stroke.first())
        assertEquals(long.strokes[0].last(), stroke.last())
        val note = "n".repeat(100)
        // At 50 bytes no stroke is kept, only the name cut to 60 characters and the center line.
        assertEquals(
            "✏️ ${note.take(60)}\n45.00100, -110.00100",
            SketchCodec.fitTo(SketchCodec.message(Sketch(note, strokes)), 50),
        )
        // Text that is not a sketch comes back as it was, even over the cap.
        assertEquals("x".repeat(99), SketchCodec.fitTo("x".repeat(99), 10))
    }
}
