package com.dalvano.app.core.analysis.semantic

import kotlinx.coroutines.flow.StateFlow

/** Cloud semantic analysis of one entry. */
interface SemanticAnalysisProvider {
    val state: StateFlow<SemanticServiceState>

    suspend fun analyze(request: SemanticAnalysisRequest): SemanticProviderOutcome
}
