package com.dalvano.app.core.analysis.patterns

/**
 * Overlap between two ranked candidates.
 */
internal data class OverlapAssessment(
    val jaccard: Double,
    val redundancyEligible: Boolean,
)
