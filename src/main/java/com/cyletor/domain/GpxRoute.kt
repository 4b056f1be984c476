package com.cyletor.domain

/** A route from a GPX file — an ordered list of points. */
data class GpxRoute(val name: String, val points: List<LL>)
