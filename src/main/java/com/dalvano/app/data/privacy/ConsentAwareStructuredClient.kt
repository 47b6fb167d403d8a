/*
 * Forwards generate to the delegate only through gate.runIfAllowed, passing null as its first
 * argument, so the consent gate decides whether the delegate is called at all.
 */
package com.dalvano.app.data.privacy

import com.dalvano.app.core.privacy.CloudConsentGate
import com.dalvano.app.data.semantic.GeminiStructuredClient

class ConsentAwareStructuredClient(
    private val delegate: GeminiStructuredClient,
    private val gate: CloudConsentGate,
) : GeminiStructuredClient {
    override suspend fun generate(prompt: String, repairInstruction: String?): String? =
        gate.runIfAllowed(null) { delegate.generate(prompt, repairInstruction) }
}
