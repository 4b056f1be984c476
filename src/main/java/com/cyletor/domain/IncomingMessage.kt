package com.cyletor.domain

/** A text message received from a person. */
data class IncomingMessage(
    val messageId: String,
    val fromPersonId: String,
    val text: String,
    val receivedAt: Long,
)
