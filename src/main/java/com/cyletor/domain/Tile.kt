package com.cyletor.domain

import kotlin.math.cos
import kotlin.math.floor

/**
 * 0.25° tiles, keyed by their south-west corner in degrees, floored to 0.25 steps:
 * `c{x}_{y}` is the cell from (x*0.25-180, y*0.25-90) to (x*0.25-180+0.25,
 * y*0.25-90+0.25), given as (lon, lat).
 */
data class Tile(val x: Int, val y: Int) {
    /**
     * Half-open bounds, so a point on the north or east edge belongs to the next tile and each
     * point lies in exactly one tile.
     */
    fun contains(lat: Double, lon: Double): Boolean =
        lat >= south && lat < north && lon >= west && lon < east

    /**
     * The eight surrounding tiles. Indices are not wrapped, so at the antimeridian or the poles
     * these can fall outside the grid.
     */
    fun neighbours(): List<Tile> =
        (-1..1).flatMap { dx -> (-1..1).map { dy -> Tile(x + dx, y + dy) } }
            .filter { it != this }

    /**
     * Only tiles lying within latitudes 18 to 72 and longitudes -180 to -60 can be built.
     */
    val buildable: Boolean
        get() = south >= 18.0 && north <= 72.0 && west >= -180.0 && east <= -60.0

    /**
     * Rough build size of the tile in MB, scaled by its area in km².
     */
    val estimateMb: Int
        get() {
            val midLat = (south + north) / 2
            // One degree is taken as 111 km, and east-west width shrinks with cos(latitude). At
            // midLat 45: 0.0625 × 12321 × 0.707 ≈ 544 km², × 0.045 + 1 ≈ 25.5, so 25 MB.
            val km2 = SIZE_DEG * SIZE_DEG * 111.0 * 111.0 * cos(Math.toRadians(midLat))
            return (1 + km2 * 0.045).toInt()
        }

    val west: Double get() = -180 + x * SIZE_DEG
    val south: Double get() = -90 + y * SIZE_DEG
    val east: Double get() = west + SIZE_DEG
    val north: Double get() = south + SIZE_DEG

    /** Id form: `c103_79`. */
    val id: String get() = "c${x}_${y}"

    companion object {
        const val SIZE_DEG = 0.25

        /**
         * floor, not truncation, keeps cells aligned. For example, lat 45.1, lon -110.3 gives x =
         * floor(69.7 / 0.25) = 278 and y = floor(135.1 / 0.25) = 540.
         */
        fun at(lat: Double, lon: Double): Tile =
            Tile(floor((lon + 180) / SIZE_DEG).toInt(), floor((lat + 90) / SIZE_DEG).toInt())

        fun parse(id: String): Tile? =
            ID.matchEntire(id)?.let { Tile(it.groupValues[1].toInt(), it.groupValues[2].toInt()) }

        /**
         * Tiles covering a bounding box (west, south, east, north). Empty if more than
         * [max] tiles would be needed.
         */
        fun inBounds(west: Double, south: Double, east: Double, north: Double, max: Int = 400): List<Tile> {
            val sw = at(south, west)
            val ne = at(north, east)
            val cols = (ne.x - sw.x + 1).toLong()
            val rows = (ne.y - sw.y + 1).toLong()
            // Multiplying as Long keeps a huge box from overflowing Int and slipping under max.
            if (cols * rows > max) return emptyList()
            return (sw.x..ne.x).flatMap { x -> (sw.y..ne.y).map { y -> Tile(x, y) } }
        }

        /**
         * Only 1 to 4 unsigned digits, so negative or longer indices make parse return null.
         */
        private val ID = Regex("""^c(\d{1,4})_(\d{1,4})$""")

        /** Neighbouring tiles of a shape that it does not hold yet. Only buildable
         *  tiles qualify (see Tile.buildable). */
        fun around(owned: Set<Tile>): Set<Tile> =
            owned.flatMap { it.neighbours() }.filter { it !in owned && it.buildable }.toSet()

        /**
         * Boundary segments of a shape: each exposed edge of an owned tile as a
         * separate two-point line.
         */
        fun outline(owned: Set<Tile>): List<List<Pair<Double, Double>>> = owned.flatMap { t ->
            buildList {
                // An edge shared with another owned tile emits nothing, so only the shape's border
                // remains.
                if (Tile(t.x, t.y + 1) !in owned) add(listOf(t.west to t.north, t.east to t.north))
                if (Tile(t.x, t.y - 1) !in owned) add(listOf(t.west to t.south, t.east to t.south))
                if (Tile(t.x - 1, t.y) !in owned) add(listOf(t.west to t.south, t.west to t.north))
                if (Tile(t.x + 1, t.y) !in owned) add(listOf(t.east to t.south, t.east to t.north))
            }
        }
    }
}
