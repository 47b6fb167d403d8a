/*
 * Adapts Gemini structured clients to the DeepScanProvider interface. classify and explain each
 * collect the requested candidate ids, build their prompt and pass a client with a parser to
 * request. request checks that the service is ready, asks again with a repair instruction when the
 * first reply does not parse, and maps replies, timeouts and every kind of exception onto
 * DeepScanProviderOutcome. state is the injected service state, exposed unchanged.
 */
package com.dalvano.app.data.deepscan

import com.dalvano.app.core.analysis.deepscan.DeepScanCandidate
import com.dalvano.app.core.analysis.deepscan.DeepScanClassificationSet
import com.dalvano.app.core.analysis.deepscan.DeepScanExplanation
import com.dalvano.app.core.analysis.deepscan.DeepScanFailure
import com.dalvano.app.core.analysis.deepscan.DeepScanProvider
import com.dalvano.app.core.analysis.deepscan.DeepScanProviderOutcome
import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import com.dalvano.app.data.semantic.GeminiClientException
import com.dalvano.app.data.semantic.GeminiClientFailure
import com.dalvano.app.data.semantic.GeminiSemanticAnalysisProvider
import com.dalvano.app.data.semantic.GeminiStructuredClient

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeout

/**
 * Classification goes through client, the narrative through explanationClient; without one there
 * is no narrative. Each call is one request plus at most one repair, under one timeout.
 */
class GeminiDeepScanProvider(
    private val client: GeminiStructuredClient,
    private val serviceState: StateFlow<SemanticServiceState>,
    private val explanationClient: GeminiStructuredClient? = null,
    private val promptBuilder: DeepScanPromptBuilder = DeepScanPromptBuilder(),
    private val timeoutMillis: Long = GeminiSemanticAnalysisProvider.REQUEST_TIMEOUT_MILLIS,
) : DeepScanProvider {
    /**
     * The coordinator reads this after classification to take the modelVersion stored with a
     * completed report.
     */
    override val state: StateFlow<SemanticServiceState> = serviceState

    override suspend fun classify(candidates: List<DeepScanCandidate>): DeepScanProviderOutcome<DeepScanClassificationSet> {
        // Only these ids are accepted in the reply; any other candidateId makes the parse return
        // null.
        val ids = candidates.map { it.candidateId }.toSet()
        return request(client, promptBuilder.buildClassification(candidates)) { parseDeepScanClassification(it, ids) }
    }

    override suspend fun explain(candidates: List<DeepScanCandidate>): DeepScanProviderOutcome<DeepScanExplanation> {
        val ids = candidates.map { it.candidateId }.toSet()
        // Without an explanation client no request is made, and the coordinator then assembles the
        // report with no narrative.
        val narrator = explanationClient ?: return DeepScanProviderOutcome.Unavailable
        return request(narrator, promptBuilder.buildExplanation(candidates)) { parseDeepScanExplanation(it, ids) }
    }

    private suspend fun <T> request(
        client: GeminiStructuredClient,
        prompt: String,
        parse: (String) -> T?,
    ): DeepScanProviderOutcome<T> {
        // Readiness is read once before any call. The modelVersion attached to Success comes from
        // this snapshot even if the state changes during the call.
        val ready = state.value as? SemanticServiceState.Ready ?: return DeepScanProviderOutcome.Unavailable
        return try {
            // The single timeout covers both generate calls and their parsing together.
            withTimeout(timeoutMillis) {
                // A null reply means consent was withdrawn during the call.
                val first = client.generate(prompt, repairInstruction = null) ?: return@withTimeout DeepScanProviderOutcome.Unavailable
                // The repair request is sent only when the first reply fails to parse. If the
                // repaired reply also fails, the outcome is INVALID_RESPONSE.
                val parsed = parse(first) ?: parse(
                    client.generate(prompt, GeminiSemanticAnalysisProvider.REPAIR_INSTRUCTION)
                        ?: return@withTimeout DeepScanProviderOutcome.Unavailable,
                )
                parsed?.let { DeepScanProviderOutcome.Success(it, ready.modelVersion) }
                    ?: DeepScanProviderOutcome.Failure(DeepScanFailure.INVALID_RESPONSE)
            }
        } catch (timeout: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so this clause must stay
            // before the next one or a timeout would be rethrown as a cancellation.
            DeepScanProviderOutcome.Failure(DeepScanFailure.TIMEOUT)
        } catch (error: CancellationException) {
            // A real cancellation propagates instead of being recorded as a failure.
            throw error
        } catch (error: GeminiClientException) {
            DeepScanProviderOutcome.Failure(
                when (error.failure) {
                    GeminiClientFailure.Timeout -> DeepScanFailure.TIMEOUT
                    GeminiClientFailure.Quota -> DeepScanFailure.QUOTA
                    GeminiClientFailure.Service -> DeepScanFailure.SERVICE_FAILURE
                },
            )
        } catch (error: IOException) {
            DeepScanProviderOutcome.Failure(DeepScanFailure.NETWORK)
        } catch (error: Exception) {
            // Any other exception, outside the client's own failure categories and I/O errors, is
            // reported as SERVICE_FAILURE.
            DeepScanProviderOutcome.Failure(DeepScanFailure.SERVICE_FAILURE)
        }
    }
}
