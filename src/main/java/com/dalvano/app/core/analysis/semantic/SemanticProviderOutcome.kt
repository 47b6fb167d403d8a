package com.dalvano.app.core.analysis.semantic

sealed interface SemanticProviderOutcome {
    data class Success(val content: SemanticAnalysisContent, val modelVersion: String) : SemanticProviderOutcome

    data class Failure(val failure: SemanticFailure) : SemanticProviderOutcome

    data object Unavailable : SemanticProviderOutcome
}
