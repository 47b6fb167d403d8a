package com.dalvano.app.core.analysis.commonoccurrence

import kotlinx.coroutines.flow.StateFlow

/** Semantic model used to classify requests. */
interface SemanticClassifier {
    val modelVersion: String
    val serviceState: StateFlow<SemanticServiceState>
    /**
     * Callers must handle Failure and Unavailable as well as Success.
     */
    suspend fun classify(request: SemanticRequest): SemanticOutcome
}
