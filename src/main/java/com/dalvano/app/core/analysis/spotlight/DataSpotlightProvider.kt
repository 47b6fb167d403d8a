package com.dalvano.app.core.analysis.spotlight

import com.dalvano.app.core.analysis.semantic.SemanticServiceState
import kotlinx.coroutines.flow.StateFlow

interface DataSpotlightProvider {
    val state: StateFlow<SemanticServiceState>

    suspend fun generate(request: DataSpotlightRequest): DataSpotlightProviderOutcome
}
