package com.dalvano.app.core.privacy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.selects.select
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Guards values and operations behind the cloud consent state. While consent is
 * absent, guarded values are replaced by a fallback; a change of the consent value
 * while an operation is in progress cancels that operation.
 */
class CloudConsentGate(
    val consent: StateFlow<CloudConsent>,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : AutoCloseable {
    /**
     * Eager sharing keeps the result current with no subscribers, until close cancels the scope.
     */
    fun <T> stateWhileAllowed(upstream: StateFlow<T>, unavailable: T): StateFlow<T> =
        combine(consent, upstream) { state, value ->
            if (state.allowed) value else unavailable
        }.stateIn(scope, SharingStarted.Eagerly, if (consent.value.allowed) upstream.value else unavailable)

    /**
     * Runs the block only while the observed permission value remains current.
     * If the consent value changes before the block completes, the block is
     * cancelled and [unavailable] is returned. Nested calls on the same gate
     * reuse the permission captured by the outer call.
     */
    suspend fun <T> runIfAllowed(unavailable: T, block: suspend () -> T): T {
        val inherited = coroutineContext[ConsentRequest]
            ?.takeIf { it.gate === this }
        val permission = inherited?.permission ?: consent.value
        // An inherited permission that no longer matches the current value means the outer call is
        // already stale.
        if (!permission.allowed || consent.value != permission) return unavailable

        return coroutineScope {
            // Started undispatched so the watcher subscribes before the block runs; a change made
            // during the block is then never missed.
            val invalidated = async(start = CoroutineStart.UNDISPATCHED) {
                consent.first { it != permission }
            }
            val request = async(ConsentRequest(this@CloudConsentGate, permission)) {
                // Consent may change between launching this coroutine and its first run.
                if (consent.value == permission) block() else unavailable
            }
            try {
                select<T> {
                    invalidated.onAwait { unavailable }
                    request.onAwait { result ->
                        if (consent.value == permission) result else unavailable
                    }
                }
            } finally {
                // The watcher only completes on a change, so it must be cancelled or
                // coroutineScope would never return.
                invalidated.cancel()
                request.cancel()
            }
        }
    }

    override fun close() {
        scope.cancel()
    }

    private class ConsentRequest(
        val gate: CloudConsentGate,
        val permission: CloudConsent,
    ) : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<ConsentRequest>
    }
}
