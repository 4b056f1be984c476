/*
 * A fix check ends either accepted or rejected with a reason.
 */
package com.cyletor.domain

/** Outcome of checking a position fix with [PositionValidator]. */
sealed interface ValidationResult {
    object Accepted : ValidationResult
    data class Rejected(val reason: String) : ValidationResult
}
