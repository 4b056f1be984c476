package com.cyletor.domain

/** The unit system [UnitFormatter] writes in. */
enum class UnitSystem { IMPERIAL, METRIC }
