/*
 * Classification result: success with a non-blank model version, failure with a non-blank message,
 * or Unavailable with no data. Blank strings throw at construction.
 */
package com.dalvano.app.core.analysis.commonoccurrence

sealed interface SemanticOutcome {
    data class Success(val response: SemanticResponse, val modelVersion: String) : SemanticOutcome {
        init { require(modelVersion.isNotBlank()) { "Outcome model version must not be blank" } }
    }
    data class Failure(val message: String) : SemanticOutcome {
        init { require(message.isNotBlank()) { "Failure message must not be blank" } }
    }
    data object Unavailable : SemanticOutcome
}
