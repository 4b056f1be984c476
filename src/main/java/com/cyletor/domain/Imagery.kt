package com.cyletor.domain

import kotlin.math.PI
import kotlin.math.asinh
import kotlin.math.floor
import kotlin.math.tan

/**
 * Imagery tile helpers — pure tile math for the imagery layer.
 */
object Imagery {

    /** USGS National Map imagery tiles. TMS row = (2^z-1) - y. */
    const val TILE_URL =
        "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryOnly/MapServer/tile/{z}/{y}/{x}"

    /** Lowest zoom level that tiles are collected for. */
    const val MIN_ZOOM = 10

    /**
     * Detail levels: the max zoom of each, with its estimated MB per tile.
     */
    enum class Detail(val maxZoom: Int, val label: String, val mbPerTile: Int) {
        STANDARD(15, "Standard", 25),
        SHARP(16, "Sharp", 100),
    }

    /** Web-Mercator slippy-map coordinates. TMS rows are (2^z - 1) - y. */
    data class Xyz(val z: Int, val x: Int, val y: Int) {
        /**
         * At z=10 there are 1024 rows, so y=0 is TMS row 1023.
         */
        val tmsRow get() = (1 shl z) - 1 - y
    }

    /** The XYZ tile containing a lat/lon at a zoom (standard Web-Mercator formulas). */
    fun xyzAt(lat: Double, lon: Double, z: Int): Xyz {
        val n = 1 shl z
        // Longitude maps linearly onto 2^z columns; lon 180 gives n, so the clamp keeps it on the
        // last column.
        val x = floor(((lon + 180) / 360 * n)).toInt().coerceIn(0, n - 1)
        val latRad = Math.toRadians(lat)
        // Mercator row from the top; the clamp keeps latitudes beyond about ±85.05° on the edge
        // rows.
        val y = floor(
            (1 - asinh(tan(latRad)) / PI) / 2 * n,
        ).toInt().coerceIn(0, n - 1)
        return Xyz(z, x, y)
    }

    /** Every tile a cell needs from MIN_ZOOM through the given max zoom. */
    fun tilesFor(cell: Tile, maxZoom: Int): List<Xyz> =
        (MIN_ZOOM..maxZoom).flatMap { z ->
            val nw = xyzAt(cell.north, cell.west, z)
            // North-west gives the smallest x and y and south-east the largest, so the ranges
            // below run upward and cover the cell.
            val se = xyzAt(cell.south, cell.east, z)
            (nw.x..se.x).flatMap { x -> (nw.y..se.y).map { y -> Xyz(z, x, y) } }
        }
}
