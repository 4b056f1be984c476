package com.cyletor.domain

/**
 * A queued outgoing app message. This is a pure domain type (no Android/protobuf
 * deps) so the sending policy stays unit-testable.
 *
 * @property messageId Identifier of the message; a retry carries the same id.
 * @property text The message payload.
 * @property toPersonId Destination person id, or `null` for a broadcast.
 */
data class OutgoingMessage(
    val messageId: String,
    val toPersonId: String?,
    val text: String,
)
