package com.dalvano.app.core.analysis.patterns

import java.time.Instant

/** Frozen historical figures of a relationship at its discovery, kept for prospective validation. */
data class PatternDiscoveryCheckpoint(
    val patternId: String,
    val canonicalKey: String,
    val kind: PatternKind,
    val discoveredAt: Instant,
    val sourceVersion: String,
    val historicalObservedCount: Int,
    val historicalExpectedCount: Double,
    val historicalLift: Double,
    val trainingEntryCount: Int = 0,
    val effectSize: Double = 0.0,
    val adjustedProbability: Double = 1.0,
    val robustnessScore: Double? = null,
    val recurrenceSpanDays: Long = 0,
)

data class ProspectiveValidationSummary(
    val historicalCheckpoint: PatternDiscoveryCheckpoint,
    val metrics: ProspectiveMetrics,
    val status: ProspectiveStatus,
)

data class ProspectiveValidationResult(
    val historicalCheckpoint: PatternDiscoveryCheckpoint,
    val metrics: ProspectiveMetrics,
    val status: ProspectiveStatus,
    val futureSupportingEntryIds: List<String>,
    val firstChronologicalIncrementEntryIds: List<String>,
)

private const val MINIMUM_FUTURE_ENTRIES = 10
private const val MINIMUM_FUTURE_DAYS = 7
private const val STRENGTHENING_RETENTION = 1.2
private const val CONTINUING_RETENTION = 0.8

/**
 * Too few future entries or days give NotEnoughFutureData; an open window that cannot be decided
 * yet gives Pending. A lift at or below 1 (or an interval wholly at or below 1) on a complete window is
 * NotReproduced; an interval straddling 1 on a complete window is Inconclusive. Otherwise the
 * retention of the historical lift decides between Strengthening, Continuing and Weakening.
 */
fun prospectiveStatus(metrics: ProspectiveMetrics, historicalLift: Double): ProspectiveStatus {
    if (metrics.futureEntryCount < MINIMUM_FUTURE_ENTRIES || metrics.distinctDayCount < MINIMUM_FUTURE_DAYS) {
        return ProspectiveStatus.NotEnoughFutureData
    }
    val lift = metrics.futureLift
        ?: return if (metrics.windowComplete) ProspectiveStatus.NotEnoughFutureData else ProspectiveStatus.Pending
    val lower = metrics.liftLowerBound
    val upper = metrics.liftUpperBound
    if (lift <= 1.0 || (upper != null && upper <= 1.0)) {
        return if (metrics.windowComplete) ProspectiveStatus.NotReproduced else ProspectiveStatus.Pending
    }
    if (lower != null && lower <= 1.0) {
        return if (metrics.windowComplete) ProspectiveStatus.Inconclusive else ProspectiveStatus.Pending
    }
    if (lower == null && !metrics.windowComplete) return ProspectiveStatus.Pending
    val retention = metrics.historicalLiftRetention ?: (lift / historicalLift)
    return when {
        retention >= STRENGTHENING_RETENTION -> ProspectiveStatus.Strengthening
        retention >= CONTINUING_RETENTION -> ProspectiveStatus.Continuing
        else -> ProspectiveStatus.Weakening
    }
}
