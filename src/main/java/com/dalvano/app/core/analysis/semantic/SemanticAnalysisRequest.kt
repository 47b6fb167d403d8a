package com.dalvano.app.core.analysis.semantic

/** The entry to analyse, with up to twelve related entries the analysis may refer to. */
data class SemanticAnalysisRequest(
    val entry: SemanticCandidate,
    val candidates: List<SemanticCandidate>,
)

/** The texts and typed fields of one entry as they are sent for analysis. */
data class SemanticCandidate(
    val entryId: String,
    val triggerEvent: String,
    val matchingEvent: String,
    val type: String,
    val matchingType: String,
    val source: String,
    val location: String? = null,
    val tags: List<String> = emptyList(),
    val people: List<String> = emptyList(),
    val notes: String? = null,
)
