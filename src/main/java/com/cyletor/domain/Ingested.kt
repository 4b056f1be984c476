package com.cyletor.domain

import com.cyletor.model.TrackerPosition

/** A position paired with its validation result. */
data class Ingested(val position: TrackerPosition, val result: ValidationResult)
