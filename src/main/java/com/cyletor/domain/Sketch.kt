package com.cyletor.domain

import kotlin.math.abs
import kotlin.math.hypot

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

/**
 * Ramer–Douglas–Peucker over screen-pixel points: drop points within [tolerancePx] of
 * the segment joining the survivors, which collapses jittery-finger noise to a clean
 * stroke while preserving its shape. Iterative to stay stack-safe on long strokes.
 */
fun simplify(points: List<Pair<Float, Float>>, tolerancePx: Float): List<Pair<Float, Float>> {
    if (points.size < 3) return points
    val keep = BooleanArray(points.size)
    keep[0] = true
    keep[points.lastIndex] = true
    val stack = ArrayDeque<Pair<Int, Int>>()
    stack.add(0 to points.lastIndex)
    while (stack.isNotEmpty()) {
        val (a, b) = stack.removeLast()
        // Starting at the tolerance means only points strictly farther than it are kept.
        var maxDist = tolerancePx
        var index = -1
        for (i in (a + 1) until b) {
            val d = simplifyDist(points[i], points[a], points[b])
            if (d > maxDist) {
                maxDist = d
                index = i
            }
        }
        // A negative index means every interior point lies within tolerance, so this span needs no
        // further splitting.
        if (index >= 0) {
            keep[index] = true
            stack.add(a to index)
            stack.add(index to b)
        }
    }
    return points.filterIndexed { i, _ -> keep[i] }
}

private fun simplifyDist(p: Pair<Float, Float>, a: Pair<Float, Float>, b: Pair<Float, Float>): Float {
    val dx = b.first - a.first
    val dy = b.second - a.second
    val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
    // When the endpoints coincide there is no line, so fall back to plain distance from the
    // endpoint.
    if (len == 0f) {
        return hypot((p.first - a.first).toDouble(), (p.second - a.second).toDouble()).toFloat()
    }
    // Perpendicular distance from p to the a-b line.
    return abs(dy * p.first - dx * p.second + b.first * a.second - b.second * a.first) / len
}
