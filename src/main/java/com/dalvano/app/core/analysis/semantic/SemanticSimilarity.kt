package com.dalvano.app.core.analysis.semantic

/** How closely the matching event's meaning follows the trigger's (model vocabulary). */
enum class SemanticSimilarity {
    NONE, WEAK, MODERATE, STRONG, NEAR_IDENTICAL
}
