package com.dalvano.app.core.analysis.commonoccurrence

/**
 * A trigger term paired with the matching term it explains.
 */
data class SemanticTermMatch(
    val triggerTerm: String,
    val matchingTerm: String
)
