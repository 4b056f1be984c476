package com.cyletor.domain

/**
 * Name and colour assigned to a tracker node, and when the assignment was made.
 */
data class TrackerAssignment(val node: Long, val name: String, val color: String, val atMs: Long)
