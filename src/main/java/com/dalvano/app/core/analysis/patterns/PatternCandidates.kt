/*
 * Holds the figures and candidate records that pattern detection hands to ranking. PatternMetrics
 * is shared by every candidate and every ranked Pattern. PatternCandidate is the public
 * pre-ranking form. RankablePatternCandidate adds the input for the stable id, a
 * chance-testability flag and a resolved adjusted lift, and it is what PatternRanker.rank
 * consumes. The internal Burst, Trend, Anomaly and Sequence candidates carry the raw window,
 * proportion and transition figures of their own detection kinds.
 */
package com.dalvano.app.core.analysis.patterns

import java.time.Duration
import java.time.Instant

/**
 * Figures for one pattern; supportingEntryCount defaults to observedCount. In ranking, a negative
 * effectSize counts as 0. A present fdrAdjustedProbability outranks lift as the evidence
 * component. A null lift, with no adjusted lift either, is treated as positive by the stage check.
 */
data class PatternMetrics(
    val observedCount: Int,
    val supportingEntryCount: Int = observedCount,
    val expectedCount: Double? = null,
    val lift: Double? = null,
    val effectSize: Double,
    val sampleSize: Int,
    val firstOccurrence: Instant,
    val lastOccurrence: Instant,
    val recurrenceSpanDays: Long,
    val averageSignificance: Double?,
    val rawProbability: Double? = null,
    val fdrAdjustedProbability: Double? = null,
    val permutationCount: Int? = null,
    val extremePermutationCount: Int? = null,
    val rawLift: Double? = null,
    val adjustedLift: Double? = null,
    val robustness: Double? = null,
    val testedConfounderCount: Int = 0,
    val dominantConfounder: String? = null,
    val prospectiveValidationStatus: ProspectiveStatus? = null,
    val prospectiveValidationMetrics: ProspectiveMetrics? = null,
    val historicalCheckpoint: PatternDiscoveryCheckpoint? = null,
    val attentionEffect: AttentionEffectMetrics? = null,
)

/**
 * A detected pattern before ranking; stageCeiling bounds the evidence stage it may be given,
 * whatever its score.
 */
data class PatternCandidate(
    val canonicalKey: String,
    val displayLabel: String,
    val kind: PatternKind,
    val section: PatternSection,
    val metrics: PatternMetrics,
    val supportingEntryIds: List<String>,
    val stageCeiling: EvidenceStage,
)

/**
 * Two candidates with the same kind and stablePatternId hash to the same Pattern id, and only the
 * first in input order survives ranking. adjustedLift falls back from metrics.adjustedLift to
 * metrics.lift: with adjustedLift null and lift 2.5 it is 2.5.
 */
internal data class RankablePatternCandidate(
    val canonicalKey: String,
    val stablePatternId: String,
    val displayLabel: String,
    val kind: PatternKind,
    val section: PatternSection,
    val metrics: PatternMetrics,
    val supportingEntryIds: List<String>,
    val stageCeiling: EvidenceStage,
    val chanceTestable: Boolean,
    val adjustedLift: Double? = metrics.adjustedLift ?: metrics.lift,
)

/** A window holding more entries than the journal's uniform rate predicts. */
internal data class BurstCandidate(
    val canonicalKey: String,
    val window: Duration,
    val metrics: PatternMetrics,
    val supportingEntryIds: List<String>,
    val stageCeiling: EvidenceStage,
)

/** A category's share of entries in the latest window against the window before it. */
internal data class TrendCandidate(
    val canonicalKey: String,
    val subjectKey: String,
    val displayLabel: String,
    val windowDays: Int,
    val previousCount: Int,
    val currentCount: Int,
    val previousTotalCount: Int,
    val currentTotalCount: Int,
    val previousProportion: Double,
    val currentProportion: Double,
    val supportingEntryIds: List<String>,
)

/** A window whose entry count lies far above the median window. */
internal data class AnomalyCandidate(
    val canonicalKey: String,
    val window: Duration,
    val baselineMedian: Double,
    val robustZScore: Double,
    val supportingEntryIds: List<String>,
)

/** One category followed by another more often than their frequencies predict. */
internal data class SequenceCandidate(
    val canonicalKey: String,
    val fromCategoryKey: String,
    val toCategoryKey: String,
    val window: SequenceWindow,
    val observedTransitions: Int,
    val expectedTransitions: Double,
    val lift: Double,
    val eligibleTransitionCount: Int,
    val firstOccurrence: Instant,
    val lastOccurrence: Instant,
    val recurrenceSpan: Duration,
    val supportingEntryIds: List<String>,
    val stageCeiling: EvidenceStage,
)
