package com.cyletor.model

/** Age bands of a position fix, from freshest to oldest. */
enum class Freshness { LIVE, AGING, STALE, VERY_STALE }
