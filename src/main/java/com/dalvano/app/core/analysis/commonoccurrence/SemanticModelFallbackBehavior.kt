package com.dalvano.app.core.analysis.commonoccurrence

/**
 * Adding a constant breaks every exhaustive when over this enum.
 */
enum class SemanticModelFallbackBehavior {
    /** Use deterministic semantic analysis only. */
    DETERMINISTIC_ONLY,
}
