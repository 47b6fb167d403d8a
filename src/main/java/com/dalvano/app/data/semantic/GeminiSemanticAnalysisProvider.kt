/*
 * Runs a semantic analysis request through a structured-generation client and turns the reply into
 * a provider outcome. analyze may first pass through a consent gate. analyzeWithConsent then reads
 * the shared service state, builds the prompt, calls the client and parses the text against the
 * request's candidate entry ids. If parsing yields nothing, one repair call runs within the same
 * timeout. Exceptions become failure categories, while ordinary cancellation is rethrown.
 */
package com.dalvano.app.data.semantic

import com.dalvano.app.core.analysis.semantic.SemanticAnalysisProvider
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisRequest
import com.dalvano.app.core.analysis.semantic.SemanticFailure
import com.dalvano.app.core.analysis.semantic.SemanticProviderOutcome
import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import com.dalvano.app.core.privacy.CloudConsentGate
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException

class GeminiSemanticAnalysisProvider(
    private val client: GeminiStructuredClient,
    private val serviceState: StateFlow<SemanticServiceState>,
    private val promptBuilder: SemanticPromptBuilder = SemanticPromptBuilder(),
    private val parser: SemanticResponseParser = SemanticResponseParser(),
    private val timeoutMillis: Long = REQUEST_TIMEOUT_MILLIS,
    private val consentGate: CloudConsentGate? = null,
) : SemanticAnalysisProvider {
    override val state: StateFlow<SemanticServiceState> = serviceState

    override suspend fun analyze(request: SemanticAnalysisRequest): SemanticProviderOutcome {
        // Without a gate, analyze directly; with a gate, missing consent means unavailable.
        val gate = consentGate ?: return analyzeWithConsent(request)
        return gate.runIfAllowed(SemanticProviderOutcome.Unavailable) {
            analyzeWithConsent(request)
        }
    }

    private suspend fun analyzeWithConsent(request: SemanticAnalysisRequest): SemanticProviderOutcome {
        // Only a Ready state proceeds, and its modelVersion is attached to each success, including
        // a repaired one.
        val ready = state.value as? SemanticServiceState.Ready ?: return SemanticProviderOutcome.Unavailable
        val prompt = promptBuilder.build(request)
        return try {
            // The limit covers both the first call and repairOnce, so with 20_000 ms a slow first
            // reply leaves less time for the repair.
            withTimeout(timeoutMillis) {
                // A null reply is treated as empty text, so the parser always receives a string.
                val text = client.generate(prompt, repairInstruction = null).orEmpty()
                // Candidate entry ids are gathered into a set, so duplicate ids collapse before
                // reaching the parser.
                val parsed = parser.parse(text, request.candidates.map { it.entryId }.toSet())
                parsed?.let {
                    SemanticProviderOutcome.Success(it, ready.modelVersion)
                } ?: repairOnce(prompt, request, ready.modelVersion)
            }
        } catch (timeout: TimeoutCancellationException) {
            // This catch must come before the CancellationException one, because a timeout is
            // itself a cancellation and would otherwise be rethrown.
            SemanticProviderOutcome.Failure(SemanticFailure.TIMEOUT)
        } catch (error: CancellationException) {
            // Any other cancellation propagates, so the caller's cancellation is not reported as a
            // service failure.
            throw error
        } catch (error: GeminiClientException) {
            // Client failure kinds map one to one onto semantic failures; the client's Timeout is
            // separate from the withTimeout limit above.
            SemanticProviderOutcome.Failure(
                when (error.failure) {
                    GeminiClientFailure.Timeout -> SemanticFailure.TIMEOUT
                    GeminiClientFailure.Quota -> SemanticFailure.QUOTA
                    GeminiClientFailure.Service -> SemanticFailure.SERVICE_FAILURE
                },
            )
        } catch (error: Exception) {
            // Any other exception, such as one thrown while parsing, is reported as a service
            // failure.
            SemanticProviderOutcome.Failure(SemanticFailure.SERVICE_FAILURE)
        }
    }

    /**
     * Sends the same prompt with REPAIR_INSTRUCTION exactly once; a second parse miss gives
     * INVALID_RESPONSE rather than another attempt.
     */
    private suspend fun repairOnce(
        prompt: String,
        request: SemanticAnalysisRequest,
        modelVersion: String,
    ): SemanticProviderOutcome {
        val text = client.generate(prompt, REPAIR_INSTRUCTION).orEmpty()
        val parsed =
            parser.parse(text, request.candidates.map { it.entryId }.toSet())
                ?: return SemanticProviderOutcome.Failure(SemanticFailure.INVALID_RESPONSE)
        return SemanticProviderOutcome.Success(parsed, modelVersion)
    }

    companion object {
        /**
         * This default of 20 seconds bounds the whole analysis, including a repair.
         */
        const val REQUEST_TIMEOUT_MILLIS = 20_000L
        const val RESPONSE_MIME_TYPE = "application/json"
        const val CANDIDATE_COUNT = 1
        const val MAX_OUTPUT_TOKENS = 2_048
        const val REPAIR_INSTRUCTION = "The prior response did not match the required schema. Return one corrected JSON object only."
    }
}
