/*
 * Immutable snapshot of statistics for the stats feature: entry counts, an optional average
 * significance, chart models with display-name maps, exact time-gap figures and recent
 * high-significance entries.
 */
package com.dalvano.app.feature.stats

import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.ui.chart.BarChartModel
import com.dalvano.app.core.ui.chart.DonutChartModel
import java.time.Duration

/**
 * Type and witness display names default to empty maps, the witness remainder key to null and
 * Gemini-analyzed entry ids to an empty set, so these may be omitted.
 */
data class StatsDashboard(
    val totalCount: Int,
    val thisWeekCount: Int,
    val averageSignificance: Double?,
    val tagChart: BarChartModel,
    val tagDisplayNames: Map<String, String>,
    val typeChart: DonutChartModel,
    val typeDisplayNames: Map<String, String> = emptyMap(),
    val witnessChart: DonutChartModel,
    val witnessDisplayNames: Map<String, String> = emptyMap(),
    val witnessRemainderKey: String? = null,
    val timeOfDayChart: BarChartModel,
    val weekdayChart: BarChartModel,
    val timeGapChart: DonutChartModel,
    val significanceChart: BarChartModel,
    val exactTimeGapAverage: Duration?,
    val exactTimeGapIncludedCount: Int,
    val exactTimeGapTotalCount: Int,
    val recentHighSignificance: List<SynchronicityEntry>,
    val geminiAnalyzedEntryIds: Set<String> = emptySet()
)
