package com.dalvano.app.core.analysis.commonoccurrence

/**
 * Private to this file; keeps the literal text beside its normalized form.
 */
private data class SemanticToken(
    val literal: String,
    val normalized: String
)
