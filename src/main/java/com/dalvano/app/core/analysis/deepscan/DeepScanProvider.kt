package com.dalvano.app.core.analysis.deepscan

import com.dalvano.app.core.analysis.semantic.SemanticServiceState

import kotlinx.coroutines.flow.StateFlow

sealed interface DeepScanProviderOutcome<out T> {
    data class Success<T>(val value: T, val modelVersion: String) : DeepScanProviderOutcome<T>
    data class Failure(val failure: DeepScanFailure) : DeepScanProviderOutcome<Nothing>
    data object Unavailable : DeepScanProviderOutcome<Nothing>
}

/** The cloud half of a Deep Scan: Gemini classifies the local candidates, then words them. */
interface DeepScanProvider {
    val state: StateFlow<SemanticServiceState>

    suspend fun classify(candidates: List<DeepScanCandidate>): DeepScanProviderOutcome<DeepScanClassificationSet>

    /** Unavailable when the provider writes no narrative; the report is then assembled locally. */
    suspend fun explain(candidates: List<DeepScanCandidate>): DeepScanProviderOutcome<DeepScanExplanation>
}
