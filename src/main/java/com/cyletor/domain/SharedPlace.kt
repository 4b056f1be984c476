package com.cyletor.domain

/** A place read back from a shared location message; [name] is `null` when none was given. */
data class SharedPlace(val name: String?, val lat: Double, val lon: Double)
