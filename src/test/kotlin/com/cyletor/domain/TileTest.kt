/*
 * Tests Tile, a grid of 0.25° cells named c<x>_<y>, with its neighbours, bounds queries and
 * outlines. It also tests Imagery's XYZ numbering, including the zoom 10 and 11 tiles covering a
 * cell.
 */
package com.cyletor.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TileTest {
    /**
     * x = ⌊(−110.3 + 180) / 0.25⌋ = 278 and y = ⌊(45.1 + 90) / 0.25⌋ = 540. The cell spans 45.0 to
     * 45.25 latitude and −110.5 to −110.25 longitude.
     */
    private val cell = Tile.at(45.1, -110.3)

    @Test
    fun imageryTilesCoverACell() {
        // Zoom 10 has 1024 columns, so 0,0 falls at 512, 512. The TMS row counts from the bottom:
        // 1023 − 512 = 511.
        assertEquals(Imagery.Xyz(10, 512, 512), Imagery.xyzAt(0.0, 0.0, 10))
        assertEquals(511, Imagery.xyzAt(0.0, 0.0, 10).tmsRow)
        // The edges clamp onto the last column and the top row.
        assertEquals(Imagery.Xyz(10, 1023, 0), Imagery.xyzAt(89.0, 180.0, 10))
        val tiles = Imagery.tilesFor(cell, 11)
        val z10 = (197..198).flatMap { x -> (367..368).map { y -> Imagery.Xyz(10, x, y) } }
        val z11 = (395..396).flatMap { x -> (734..736).map { y -> Imagery.Xyz(11, x, y) } }
        assertEquals(z10 + z11, tiles)
    }

    @Test
    fun cellsAreFoundNamedAndBounded() {
        assertEquals(Tile(278, 540), cell)
        assertEquals("c278_540", cell.id)
        assertEquals(cell, Tile.parse("c278_540"))
        assertTrue(cell.contains(45.0, -110.5))
        assertFalse(cell.contains(45.25, -110.3), "north edge belongs to the next tile")
        assertFalse(cell.contains(45.1, -110.25), "east edge belongs to the next tile")
        assertEquals(8, cell.neighbours().toSet().size)
        assertFalse(cell in cell.neighbours())
        assertTrue(cell.buildable)
        assertFalse(Tile.at(45.0, 10.0).buildable)
        assertEquals(25, cell.estimateMb)
    }

    @Test
    fun parseTakesOnlyShortUnsignedIndices() {
        // Negative, five-digit and wrongly prefixed ids are refused.
        assertNull(Tile.parse("c-1_2"))
        assertNull(Tile.parse("c12345_1"))
        assertNull(Tile.parse("x1_2"))
    }

    @Test
    fun boundsAroundAndOutline() {
        // −110.5 to −110.0 covers x 278 to 280, and 45.0 to 45.3 covers y 540 to 541. Six cells
        // over max 5 give an empty list, not a cut one.
        val box = Tile.inBounds(-110.5, 45.0, -110.0, 45.3)
        assertEquals((278..280).flatMap { x -> (540..541).map { y -> Tile(x, y) } }, box)
        assertEquals(emptyList(), Tile.inBounds(-110.5, 45.0, -110.0, 45.3, max = 5))
        assertEquals(cell.neighbours().toSet(), Tile.around(setOf(cell)))
        // Only buildable neighbours count: the row above latitude 72 drops out.
        assertEquals(5, Tile.around(setOf(Tile.at(71.9, -100.0))).size)
        assertEquals(4, Tile.outline(setOf(cell)).size)
        val pair = setOf(cell, Tile(279, 540))
        val outline = Tile.outline(pair)
        assertEquals(6, outline.size)
        assertFalse(listOf(-110.25 to 45.0, -110.25 to 45.25) in outline, "the shared edge is inside")
    }
}
