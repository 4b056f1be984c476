package com.cyletor.domain

/**
 * A drawing made of one or more strokes, stored as geographic ([LL]) points,
 * together with a [note].
 */
data class Sketch(
    val note: String,
    val strokes: List<List<LL>>,
) {
    /** Centre of the drawing's bounding box; throws if there are no points. */
    val center: LL
        get() {
            // minOf and maxOf throw on an empty list, so the sketch needs at least one point.
            val all = strokes.flatten()
            return LL(
                (all.minOf { it.lat } + all.maxOf { it.lat }) / 2,
                (all.minOf { it.lon } + all.maxOf { it.lon }) / 2,
            )
        }
}
