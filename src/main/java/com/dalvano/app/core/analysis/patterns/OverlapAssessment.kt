package com.dalvano.app.core.analysis.patterns

/**
 * Visible only within this file.
 */
private data class OverlapAssessment(
    val jaccard: Double,
    val redundancyEligible: Boolean,
)
