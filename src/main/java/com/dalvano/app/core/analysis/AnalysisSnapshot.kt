package com.dalvano.app.core.analysis

import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.SynchronicityType
import com.dalvano.app.core.model.TimeGapCategory
import java.time.Duration

data class CountBucket<K>(val key: K, val count: Int)

data class NamedCount(val normalizedKey: String, val displayName: String, val count: Int)

data class WitnessDistributionItem(val normalizedKey: String, val displayName: String, val count: Int)

/** Average of the positive custom time gaps; [totalCount] counts every entry. */
data class ExactTimeGapSummary(val average: Duration?, val includedCount: Int, val totalCount: Int)

/**
 * What Home and Stats show of the journal. Week and month use the current zone and locale;
 * distributions use each entry's own zone. Weekday keys are ISO numbers 1 (Monday) to 7.
 */
data class AnalysisSnapshot(
    val totalCount: Int,
    val thisWeekCount: Int,
    val thisMonthCount: Int,
    val greetingPeriod: GreetingPeriod,
    val averageSignificance: Double?,
    val tags: List<NamedCount>,
    val witnessCounts: List<WitnessDistributionItem>,
    val typeCounts: List<CountBucket<SynchronicityType>>,
    val customTypeCounts: List<NamedCount>,
    val timeOfDayCounts: List<CountBucket<TimeOfDayBucket>>,
    val weekdayCounts: List<CountBucket<Int>>,
    val timeGapCounts: List<CountBucket<TimeGapCategory>>,
    val significanceCounts: List<CountBucket<Int>>,
    val exactTimeGap: ExactTimeGapSummary,
    val recentHighSignificance: List<SynchronicityEntry>,
)
