/*
 * Builds the snapshot that Home and Stats show from a list of journal entries.
 * ProviderBackedSynchronicityAnalyzer reads the clock, zone and locale once per call, then
 * computes every figure from those readings on the computation dispatcher. Week and month windows
 * use the current zone and the locale's first weekday, while time-of-day and weekday counts use
 * each entry's stored zone. Tags, witnesses and custom types are grouped by a normalized key and
 * named by their newest spelling.
 */
package com.dalvano.app.core.analysis

import com.dalvano.app.core.analysis.commonoccurrence.normalizedWitnessIdentity
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.SynchronicityType
import com.dalvano.app.core.model.TimeGapCategory
import com.dalvano.app.core.model.isRatedSignificance
import com.dalvano.app.core.validation.normalizeIdentity
import java.time.Clock
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

interface SynchronicityAnalyzer {
    suspend fun analyze(entries: List<SynchronicityEntry>): AnalysisSnapshot
}

/** Reads the clock, zone and locale on every call, since they change at run time. */
class ProviderBackedSynchronicityAnalyzer(
    private val clock: Clock,
    private val currentZoneProvider: () -> ZoneId,
    private val localeProvider: () -> Locale,
    private val computationDispatcher: CoroutineDispatcher,
) : SynchronicityAnalyzer {
    override suspend fun analyze(entries: List<SynchronicityEntry>): AnalysisSnapshot {
        // Reading all three before withContext gives every window and the greeting of this call
        // the same now, zone and locale.
        val now = clock.instant()
        val zone = currentZoneProvider()
        val locale = localeProvider()
        return withContext(computationDispatcher) { snapshot(entries, now, zone, locale) }
    }

    private fun snapshot(entries: List<SynchronicityEntry>, now: Instant, zone: ZoneId, locale: Locale): AnalysisSnapshot {
        val today = now.atZone(zone).toLocalDate()
        val firstDay = WeekFields.of(locale).firstDayOfWeek
        // The week starts at 00:00 on the latest locale first weekday on or before today and ends
        // seven days later, exclusive; with Monday first and today a Wednesday, it runs from the
        // Monday two days back to the next Monday.
        val weekStart = today.with(TemporalAdjusters.previousOrSame(firstDay)).atStartOfDay(zone).toInstant()
        val weekEnd = today.with(TemporalAdjusters.previousOrSame(firstDay)).plusWeeks(1).atStartOfDay(zone).toInstant()
        // The month runs from 00:00 on the 1st to 00:00 on the 1st of the next month, exclusive,
        // so months of different lengths need no special case.
        val monthStart = today.withDayOfMonth(1).atStartOfDay(zone).toInstant()
        val monthEnd = today.withDayOfMonth(1).plusMonths(1).atStartOfDay(zone).toInstant()
        // Ties in eventAt fall back to id, descending, so display names and the recent list keep a
        // stable order.
        val newestFirst = entries.sortedWith(compareByDescending<SynchronicityEntry> { it.eventAt }.thenByDescending { it.id })
        // An eventZoneId that ZoneId.of cannot parse throws here and fails the whole call.
        val local = entries.map { it.eventAt.atZone(ZoneId.of(it.eventZoneId)) }
        // Only values that pass isRatedSignificance enter the average; with none,
        // averageSignificance is null rather than 0.
        val rated = entries.map { it.significance }.filter { it.isRatedSignificance() }
        // Each entry gives two selections, trigger and matching, so typeCounts can sum to twice
        // the entry count; a selection with a non-blank custom name counts only in
        // customTypeCounts, keyed as custom: plus its normalized name.
        val typeSelections = entries.flatMap {
            listOf(it.type to it.triggerCustomType, it.matchingType to it.matchingCustomType)
        }
        // Only Custom gaps with a strictly positive duration enter the average, which is truncated
        // to whole milliseconds: gaps of 1000 ms and 1001 ms average to 1000 ms.
        val exact = entries.mapNotNull { entry ->
            entry.timeGap.customDuration?.takeIf {
                entry.timeGap.category == TimeGapCategory.Custom && !it.isNegative && !it.isZero
            }
        }
        // weekdayCounts starts at the locale's first weekday but is keyed by ISO number, so with
        // Sunday first the keys run 7, 1, 2 … 6; significanceCounts holds only values that occur,
        // in ascending order; recentHighSignificance keeps newest-first order.
        return AnalysisSnapshot(
            totalCount = entries.size,
            thisWeekCount = entries.count { it.eventAt >= weekStart && it.eventAt < weekEnd },
            thisMonthCount = entries.count { it.eventAt >= monthStart && it.eventAt < monthEnd },
            greetingPeriod = greetingPeriodAt(now, zone),
            averageSignificance = rated.takeIf { it.isNotEmpty() }?.average(),
            tags = named(newestFirst.flatMap { it.tags }) { normalizeIdentity(it) },
            witnessCounts = named(newestFirst.mapNotNull { it.customSource }) { it.normalizedWitnessIdentity() }
                .map { WitnessDistributionItem(it.normalizedKey, it.displayName, it.count) },
            typeCounts = SynchronicityType.entries.map { type ->
                CountBucket(type, typeSelections.count { (selected, custom) -> selected == type && custom.isNullOrBlank() })
            },
            customTypeCounts = named(
                newestFirst.flatMap { listOfNotNull(it.triggerCustomType, it.matchingCustomType) }.filter(String::isNotBlank)
            ) { custom -> normalizeIdentity(custom).takeIf { it.isNotBlank() }?.let { "$CUSTOM_TYPE_PREFIX$it" } },
            timeOfDayCounts = TimeOfDayBucket.entries.map { bucket ->
                CountBucket(bucket, local.count { TimeOfDayBucket.of(it.toLocalTime()) == bucket })
            },
            weekdayCounts = (0L until 7L).map { firstDay.plus(it) }.map { day: DayOfWeek ->
                CountBucket(day.value, local.count { it.dayOfWeek == day })
            },
            timeGapCounts = TimeGapCategory.entries.map { category ->
                CountBucket(category, entries.count { it.timeGap.category == category })
            },
            significanceCounts = entries.groupingBy { it.significance }.eachCount().toSortedMap()
                .map { (value, count) -> CountBucket(value, count) },
            exactTimeGap = ExactTimeGapSummary(
                average = exact.takeIf { it.isNotEmpty() }
                    ?.let { gaps -> Duration.ofMillis(gaps.sumOf(Duration::toMillis) / gaps.size) },
                includedCount = exact.size,
                totalCount = entries.size,
            ),
            recentHighSignificance = newestFirst.filter { it.significance >= HIGH_SIGNIFICANCE },
        )
    }

    /** Counts by key, newest text as the name; most frequent first, ties by name. */
    private fun named(newestFirst: List<String>, keyOf: (String) -> String?): List<NamedCount> =
        newestFirst.mapNotNull { text -> keyOf(text)?.takeIf { it.isNotBlank() }?.let { it to text.trim() } }
            .groupBy({ it.first }, { it.second })
            .map { (key, names) -> NamedCount(key, names.first(), names.size) }
            .sortedWith(compareByDescending<NamedCount> { it.count }.thenBy { it.displayName.lowercase(Locale.ROOT) }.thenBy { it.normalizedKey })

    private companion object {
        // Inclusive lower bound for recentHighSignificance.
        const val HIGH_SIGNIFICANCE = 4
        const val CUSTOM_TYPE_PREFIX = "custom:"
    }
}
