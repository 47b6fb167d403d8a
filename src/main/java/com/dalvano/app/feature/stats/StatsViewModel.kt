/*
 * Turns the stream of stored entries into dashboard state for the stats screen. StatsViewModel
 * combines the repository's entries with the semantic id set, the calendar tick flow and its own
 * refresh counter, runs each combination through the analyzer and publishes the result as a
 * StatsUiState. toDashboard maps the analysis snapshot into bar and donut chart models plus
 * display-name maps. limitedNamedSegments caps the witness chart and folds the rest into one
 * remainder segment. A storage failure ends collection with an Error state, and after that only
 * retry starts it again.
 */
package com.dalvano.app.feature.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvano.app.core.analysis.AnalysisSnapshot
import com.dalvano.app.core.analysis.SynchronicityAnalyzer
import com.dalvano.app.core.analysis.WitnessDistributionItem
import com.dalvano.app.core.model.isRatedSignificance
import com.dalvano.app.core.model.isSpecified
import com.dalvano.app.core.model.ownedImmutableList
import com.dalvano.app.core.ui.chart.BarChartItem
import com.dalvano.app.core.ui.chart.BarChartModel
import com.dalvano.app.core.ui.chart.DonutChartModel
import com.dalvano.app.core.ui.chart.DonutChartSegment
import com.dalvano.app.data.repository.EntryRepository
import com.dalvano.app.data.repository.StorageException
import java.util.Collections
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** The dashboard of all entries, recomputed on calendar ticks, on refresh and when entries change. */
internal class StatsViewModel(
    private val repository: EntryRepository,
    private val analyzer: SynchronicityAnalyzer,
    private val calendarRefreshes: Flow<Unit>,
    private val semanticModelEntryIds: Flow<Set<String>>,
) : ViewModel() {

    /**
     * Starts as Loading and stays there until every combined source has emitted at least once,
     * because combine waits for a first value from each.
     */
    private val _uiState = MutableStateFlow<StatsUiState>(StatsUiState.Loading)
    val uiState: StateFlow<StatsUiState> = _uiState.asStateFlow()

    /**
     * A counter rather than a flag, since a StateFlow skips a value equal to its current one; each
     * increment is a new value, so combine re-runs the analysis.
     */
    private val refreshes = MutableStateFlow(0)
    /**
     * Kept so that observe can cancel the previous collection before launching a new one, leaving
     * at most one collector writing to _uiState.
     */
    private var observation: Job? = null

    init {
        observe()
    }

    fun refresh() {
        refreshes.value++
    }

    /**
     * Needed because catch completes the flow after emitting Error, so nothing updates the state
     * again until a fresh collection is launched.
     */
    fun retry() {
        _uiState.value = StatsUiState.Loading
        observe()
    }

    private fun observe() {
        observation?.cancel()
        observation = viewModelScope.launch {
            // The cast widens the element type to StatsUiState so the catch block below can emit
            // Error into the same flow.
            combine(
                repository.observeAllForAnalysis(),
                semanticModelEntryIds,
                calendarRefreshes,
                refreshes,
            ) { entries, ids, _, _ ->
                StatsUiState.Content(analyzer.analyze(entries).toDashboard(ids)) as StatsUiState
            }
                .catch { if (it is StorageException) emit(StatsUiState.Error) else throw it }
                .collect { _uiState.value = it }
        }
    }
}

private const val COMMON_TAG_LIMIT = 5
private const val NAMED_CHART_ITEM_LIMIT = 5
private const val WITNESS_REMAINDER_KEY = "syncpoint:stats:other-witnesses"

/**
 * The id set is copied with toSet so the dashboard keeps its own set, apart from the caller's.
 */
internal fun AnalysisSnapshot.toDashboard(
    geminiAnalyzedEntryIds: Set<String>,
): StatsDashboard {
    // The first five in the order the snapshot already gives them; their display names come only
    // from these five tags.
    val commonTags = tags.take(COMMON_TAG_LIMIT)
    val witnesses = limitedNamedSegments(
        items = witnessCounts,
        key = WitnessDistributionItem::normalizedKey,
        displayName = WitnessDistributionItem::displayName,
        count = WitnessDistributionItem::count,
        remainderKeyBase = WITNESS_REMAINDER_KEY,
    )
    return StatsDashboard(
        totalCount = totalCount,
        thisWeekCount = thisWeekCount,
        averageSignificance = averageSignificance,
        tagChart = BarChartModel(
            commonTags.map { tag -> BarChartItem(tag.normalizedKey, tag.count) },
        ),
        tagDisplayNames = Collections.unmodifiableMap(
            commonTags.associate { tag -> tag.normalizedKey to tag.displayName },
        ),
        typeChart = DonutChartModel(
            buildList {
                // Built-in type buckets with a zero count are dropped so the donut shows no empty
                // slices.
                addAll(
                    typeCounts
                        .filter { bucket -> bucket.count > 0 }
                        .map { bucket ->
                            DonutChartSegment(bucket.key.storageKey, bucket.count)
                        },
                )
                // Custom types come after the built-in ones, and only they get entries in
                // typeDisplayNames.
                addAll(
                    customTypeCounts.map { type ->
                        DonutChartSegment(type.normalizedKey, type.count)
                    },
                )
            },
        ),
        typeDisplayNames = Collections.unmodifiableMap(
            customTypeCounts.associate { type -> type.normalizedKey to type.displayName },
        ),
        witnessChart = DonutChartModel(witnesses.segments),
        witnessDisplayNames = witnesses.displayNames,
        witnessRemainderKey = witnesses.remainderKey,
        timeOfDayChart = BarChartModel(
            timeOfDayCounts.map { bucket -> BarChartItem(bucket.key.storageKey, bucket.count) },
        ),
        weekdayChart = BarChartModel(
            weekdayCounts.map { bucket ->
                BarChartItem(bucket.key.toString(), bucket.count)
            },
        ),
        timeGapChart = DonutChartModel(
            timeGapCounts
                .filter { bucket -> bucket.key.isSpecified() }
                .map { bucket -> DonutChartSegment(bucket.key.storageKey, bucket.count) },
        ),
        significanceChart = BarChartModel(
            significanceCounts
                .filter { bucket -> isRatedSignificance(bucket.key) }
                .map { bucket -> BarChartItem(bucket.key.toString(), bucket.count) },
        ),
        exactTimeGapAverage = exactTimeGap.average,
        exactTimeGapIncludedCount = exactTimeGap.includedCount,
        exactTimeGapTotalCount = exactTimeGap.totalCount,
        recentHighSignificance = recentHighSignificance.take(5)
            .ownedImmutableList(),
        geminiAnalyzedEntryIds = geminiAnalyzedEntryIds.toSet(),
    )
}

private fun <T> limitedNamedSegments(
    items: List<T>,
    key: (T) -> String,
    displayName: (T) -> String,
    count: (T) -> Int,
    remainderKeyBase: String,
    reservedKeys: Set<String> = emptySet(),
): LimitedNamedSegments {
    // For example, seven items counting 5, 4, 3, 2, 1, 1, 1 show the first five, and the last two
    // add up to a remainder of 2.
    val displayed = items.take(NAMED_CHART_ITEM_LIMIT)
    val remainingCount = items.drop(NAMED_CHART_ITEM_LIMIT).sumOf(count)
    // Collision checks use the keys of all items, not only the displayed ones, plus any reserved
    // keys.
    val existingKeys = reservedKeys + items.map(key)
    // Null when nothing is left over, either because there are five or fewer items or because the
    // trailing counts sum to zero; then no remainder segment is added.
    val remainderKey = remainderKeyBase
        .takeIf { remainingCount > 0 }
        ?.let { base -> uniqueRemainderKey(base, existingKeys) }
    return LimitedNamedSegments(
        segments = buildList {
            addAll(displayed.map { item -> DonutChartSegment(key(item), count(item)) })
            remainderKey?.let { add(DonutChartSegment(it, remainingCount)) }
        },
        displayNames = Collections.unmodifiableMap(
            displayed.associate { item -> key(item) to displayName(item) },
        ),
        remainderKey = remainderKey,
    )
}

// Appends ':' until the key no longer collides with an existing one.
private fun uniqueRemainderKey(base: String, existingKeys: Set<String>): String {
    // With base "k" and existing keys {"k", "k:"}, the loop yields "k::".
    var key = base
    while (key in existingKeys) key += ":" // syncpoint:allow-kotlin-main-thread-concurrency
    return key
}
