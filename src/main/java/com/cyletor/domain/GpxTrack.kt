package com.cyletor.domain

import com.cyletor.model.TrackerPosition

/**
 * One track from a GPX file, reduced to ordered position points.
 */
data class GpxTrack(val name: String, val points: List<TrackerPosition>)
