/*
 * Exercises CloudConsentGate over a MutableStateFlow of CloudConsent. While consent is not
 * ALLOWED, runIfAllowed returns the fallback. Once consent is allowed, it runs the block. A block
 * still running when consent turns to DECLINED is abandoned, and the caller gets the fallback.
 * stateWhileAllowed mirrors its source flow and switches to the fallback value once consent is
 * withdrawn. Each gate is closed by use when its test ends.
 */
package com.dalvano.app.core.privacy

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

class CloudConsentGateTest {
    private val allowed = CloudConsent(CloudConsentDecision.ALLOWED, 1)

    @Test
    fun runsOnlyWhileAllowedAndCancelsOnChange(): Unit = runBlocking {
        val consent = MutableStateFlow(CloudConsent())
        // The default CloudConsent is not ALLOWED, so the first call returns "off" without running
        // the block.
        CloudConsentGate(consent).use { gate ->
            assertEquals("off", gate.runIfAllowed("off") { "sent" })
            consent.value = allowed
            assertEquals("sent", gate.runIfAllowed("off") { "sent" })

            val started = CompletableDeferred<Unit>()
            // The block signals that it has started and then suspends on a deferred that nothing
            // completes, so only cancellation by the gate can end it.
            val pending = async {
                gate.runIfAllowed("off") { started.complete(Unit); CompletableDeferred<String>().await() }
            }
            // Waiting for the start signal makes the consent change land while the block is in
            // flight, not before it begins.
            started.await()
            consent.value = CloudConsent(CloudConsentDecision.DECLINED, 2)
            assertEquals("off", pending.await())
        }
    }

    @Test
    fun guardedValueFollowsConsent(): Unit = runBlocking {
        val consent = MutableStateFlow(allowed)
        CloudConsentGate(consent).use { gate ->
            val guarded = gate.stateWhileAllowed(MutableStateFlow("ready"), "unavailable")
            assertEquals("ready", guarded.value)
            consent.value = CloudConsent(CloudConsentDecision.DECLINED, 2)
            // The switch to the fallback happens asynchronously, so the test waits for that value
            // under a timeout instead of reading value at once.
            withTimeout(5_000) { guarded.first { it == "unavailable" } }
        }
    }
}
