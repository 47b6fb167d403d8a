package com.dalvano.app.core.analysis.commonoccurrence

/**
 * Keeps the literal text beside its normalized form.
 */
internal data class SemanticToken(
    val literal: String,
    val normalized: String
)
