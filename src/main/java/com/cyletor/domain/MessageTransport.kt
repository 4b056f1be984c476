package com.cyletor.domain

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Text-messaging transport.
 */
interface MessageTransport {
    /**
     * Exposes the provider's current status as a StateFlow, which always holds a value.
     */
    val status: StateFlow<ProviderStatus>

    val incomingMessages: Flow<IncomingMessage>

    /** True if accepted for delivery. */
    suspend fun send(message: OutgoingMessage): Boolean
}
