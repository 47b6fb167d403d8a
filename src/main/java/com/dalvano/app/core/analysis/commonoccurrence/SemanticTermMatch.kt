package com.dalvano.app.core.analysis.commonoccurrence

/**
 * Public, unlike the internal request and response types in this package.
 */
data class SemanticTermMatch(
    val triggerTerm: String,
    val matchingTerm: String
)
