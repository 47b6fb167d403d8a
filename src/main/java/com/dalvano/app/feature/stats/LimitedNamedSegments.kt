package com.dalvano.app.feature.stats

import com.dalvano.app.core.ui.chart.DonutChartSegment

/**
 * Private to this file, so only code here can construct or read it.
 */
private data class LimitedNamedSegments(
    val segments: List<DonutChartSegment>,
    val displayNames: Map<String, String>,
    val remainderKey: String?
)
