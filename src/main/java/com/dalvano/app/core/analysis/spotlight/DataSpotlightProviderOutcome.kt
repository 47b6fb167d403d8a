package com.dalvano.app.core.analysis.spotlight

import com.dalvano.app.core.analysis.semantic.SemanticFailure

sealed interface DataSpotlightProviderOutcome {
    data class Success(val content: DataSpotlightContent, val modelVersion: String) : DataSpotlightProviderOutcome

    data class Failure(val failure: SemanticFailure) : DataSpotlightProviderOutcome

    data object Unavailable : DataSpotlightProviderOutcome
}
