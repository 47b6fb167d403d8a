package com.dalvano.app.core.privacy

import kotlinx.coroutines.flow.StateFlow

/**
 * The source of the cloud consent state.
 */
interface CloudConsentRepository {
    /**
     * Being a StateFlow, new collectors receive the current value immediately.
     */
    val state: StateFlow<CloudConsent>

    suspend fun setAllowed(allowed: Boolean)
}
