package com.dalvano.app.feature.stats

import com.dalvano.app.core.ui.chart.DonutChartSegment

/**
 * Segments with their display names and the remainder key, if any.
 */
internal data class LimitedNamedSegments(
    val segments: List<DonutChartSegment>,
    val displayNames: Map<String, String>,
    val remainderKey: String?
)
