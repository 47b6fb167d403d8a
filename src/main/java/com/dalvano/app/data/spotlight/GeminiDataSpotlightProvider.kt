/*
 * Produces a Data Spotlight result by sending a prompt built from the request to a structured
 * Gemini client and parsing the reply. If the first reply cannot be parsed, it makes one more call
 * with a repair instruction. A call first passes the optional consent gate and then needs the
 * shared service state to be Ready, whose model version is attached to each success. Both client
 * calls run under a single timeout. Client errors, timeouts and other exceptions become Failure
 * outcomes, while ordinary coroutine cancellation is rethrown.
 */
package com.dalvano.app.data.spotlight

import com.dalvano.app.core.analysis.semantic.SemanticFailure
import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import com.dalvano.app.core.analysis.spotlight.DataSpotlightProvider
import com.dalvano.app.core.analysis.spotlight.DataSpotlightProviderOutcome
import com.dalvano.app.core.analysis.spotlight.DataSpotlightRequest
import com.dalvano.app.core.privacy.CloudConsentGate
import com.dalvano.app.data.semantic.GeminiClientException
import com.dalvano.app.data.semantic.GeminiClientFailure
import com.dalvano.app.data.semantic.GeminiStructuredClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.StateFlow

/** Runs the fixed structured-output Data Spotlight prompt through Gemini. */
class GeminiDataSpotlightProvider(
    private val client: GeminiStructuredClient,
    private val serviceState: StateFlow<SemanticServiceState>,
    private val promptBuilder: DataSpotlightPromptBuilder = DataSpotlightPromptBuilder(),
    private val parser: DataSpotlightResponseParser = DataSpotlightResponseParser(),
    private val timeoutMillis: Long = REQUEST_TIMEOUT_MILLIS,
    private val consentGate: CloudConsentGate? = null,
) : DataSpotlightProvider {
    override val state: StateFlow<SemanticServiceState> = serviceState

    override suspend fun generate(request: DataSpotlightRequest): DataSpotlightProviderOutcome {
        // Without a gate the request runs directly; without consent, the provider is unavailable.
        val gate = consentGate ?: return generateWithConsent(request)
        return gate.runIfAllowed(DataSpotlightProviderOutcome.Unavailable) { generateWithConsent(request) }
    }

    private suspend fun generateWithConsent(request: DataSpotlightRequest): DataSpotlightProviderOutcome {
        // The state value is read once per call; any state other than Ready returns Unavailable
        // before a prompt is built or the client is called.
        val readyState = state.value as? SemanticServiceState.Ready
            ?: return DataSpotlightProviderOutcome.Unavailable
        val prompt = promptBuilder.build(request)
        return try {
            withTimeout(timeoutMillis) {
                val firstResponse = client.generate(prompt = prompt, repairInstruction = null)
                // A null reply is parsed as an empty string, and a null parse result leads to the
                // single repair attempt rather than an immediate failure.
                parser.parse(firstResponse.orEmpty(), request)
                    ?.let { DataSpotlightProviderOutcome.Success(it, readyState.modelVersion) }
                    ?: repairOnce(prompt, request, readyState.modelVersion)
            }
        } catch (_: TimeoutCancellationException) {
            DataSpotlightProviderOutcome.Failure(SemanticFailure.TIMEOUT)
        } catch (error: CancellationException) {
            // This catch must stay below the timeout catch because TimeoutCancellationException is
            // a CancellationException; otherwise timeouts would be rethrown instead of reported as
            // TIMEOUT.
            throw error
        } catch (error: GeminiClientException) {
            DataSpotlightProviderOutcome.Failure(
                when (error.failure) {
                    GeminiClientFailure.Timeout -> SemanticFailure.TIMEOUT
                    GeminiClientFailure.Quota -> SemanticFailure.QUOTA
                    GeminiClientFailure.Service -> SemanticFailure.SERVICE_FAILURE
                },
            )
        } catch (_: Exception) {
            // Any other exception, such as one thrown by the prompt builder call inside
            // withTimeout or by the parser, is reported as a service failure.
            DataSpotlightProviderOutcome.Failure(SemanticFailure.SERVICE_FAILURE)
        }
    }

    /**
     * Resends the unchanged prompt with REPAIR_INSTRUCTION, and a second unparsable reply becomes
     * INVALID_RESPONSE with no further retry. It runs inside the caller's withTimeout, so its time
     * counts against the same budget.
     */
    private suspend fun repairOnce(
        prompt: String,
        request: DataSpotlightRequest,
        modelVersion: String,
    ): DataSpotlightProviderOutcome {
        val repairedResponse = client.generate(prompt = prompt, repairInstruction = REPAIR_INSTRUCTION)
        return parser.parse(repairedResponse.orEmpty(), request)?.let {
            DataSpotlightProviderOutcome.Success(it, modelVersion)
        } ?: DataSpotlightProviderOutcome.Failure(SemanticFailure.INVALID_RESPONSE)
    }

    companion object {
        const val CANDIDATE_COUNT = 1
        const val MAX_OUTPUT_TOKENS = 256
        const val REPAIR_INSTRUCTION =
            "The prior response was invalid. Return one JSON object with exactly two string fields, " +
                "kind and focus. Use only an allowed kind supported by its typed field rules. " +
                "focus must be empty unless kind is exact_shared_word; then copy one exact whole " +
                "Latin-script word from both entry texts. For non-Latin or numeric evidence, choose " +
                "a supported generic kind. Do not write prose."
        /**
         * Twenty seconds covers the first call and the repair call together, not each one
         * separately.
         */
        const val REQUEST_TIMEOUT_MILLIS = 20_000L
        const val RESPONSE_MIME_TYPE = "application/json"
        const val USE_LIMITED_USE_APP_CHECK_TOKENS = true
    }
}
