package com.dalvano.app.core.analysis.semantic

/** Whether a cloud provider can be called now; modelVersion is stored as provenance. */
sealed interface SemanticServiceState {
    data class Ready(val modelVersion: String) : SemanticServiceState

    data object Unavailable : SemanticServiceState
}
