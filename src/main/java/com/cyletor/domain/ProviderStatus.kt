/*
 * Lifecycle states a position source reports through its observable status flow.
 */
package com.cyletor.domain

enum class ProviderStatus { STOPPED, STARTING, ACTIVE, DEGRADED, UNAVAILABLE }
