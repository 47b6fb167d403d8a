/*
 * Turns rankable candidates into scored, staged and ordered patterns plus their insight texts.
 * derivedPatternScoreComponents and calculatePatternScore give each candidate a score in [0, 1].
 * PatternRanker.rank uses that score and the policy thresholds in stageOf to set a stage, sorts,
 * and then withholds insights that nearly duplicate stronger ones. cancellationCheck runs every 64
 * items in both loops of rank, so anything it throws leaves rank mid-way.
 */
package com.dalvano.app.core.analysis.patterns

import java.util.Locale
import kotlin.math.exp

/** Parts of a pattern's score, each in [0, 1]; [multiplier] scales the total (1.0 = no penalty). */
internal data class PatternScoreComponents(
    val support: Double,
    val effect: Double,
    val evidence: Double,
    val multiplier: Double,
)

/**
 * support = observed / (2 × supportedMinimumOccurrences), capped at 1; effect = 1 − e^(−3·effectSize);
 * evidence = 1 − adjusted probability when tested, else 1 − 1/lift for lifts above 1, else 0.
 */
internal fun derivedPatternScoreComponents(
    candidate: RankablePatternCandidate,
    multiplier: Double,
    policy: PatternsAnalysisPolicy,
): PatternScoreComponents {
    val metrics = candidate.metrics
    /**
     * The field already defaults to metrics.lift, but a caller can pass null explicitly, so the
     * fallback is repeated here.
     */
    val lift = candidate.adjustedLift ?: metrics.lift
    /**
     * Worked example with the default policy: observed 6 gives support 6/8 = 0.75. effectSize 0.2
     * gives effect 1 − e^−0.6 ≈ 0.451. An fdr probability of 0.02 gives evidence 0.98. The score
     * is 0.2625 + 0.158 + 0.294 ≈ 0.714. Without a probability, lift 2 gives evidence 0.5, and a
     * lift of 1 or below gives 0.
     */
    return PatternScoreComponents(
        support = (metrics.observedCount / (2.0 * policy.supportedMinimumOccurrences)).coerceIn(0.0, 1.0),
        effect = 1.0 - exp(-EFFECT_SCALE * metrics.effectSize.coerceAtLeast(0.0)),
        evidence = metrics.fdrAdjustedProbability?.let { 1.0 - it }
            ?: lift?.takeIf { it > 1.0 }?.let { 1.0 - 1.0 / it } ?: 0.0,
        multiplier = multiplier,
    )
}

/** Weighted sum 0.35·support + 0.35·effect + 0.3·evidence, times the multiplier, within [0, 1]. */
internal fun calculatePatternScore(components: PatternScoreComponents): Double =
    (components.multiplier * (SUPPORT_WEIGHT * components.support + EFFECT_WEIGHT * components.effect +
        EVIDENCE_WEIGHT * components.evidence)).coerceIn(0.0, 1.0)

/**
 * Sets how fast effect saturates: effectSize 0.5 gives 1 − e^−1.5 ≈ 0.78.
 */
private const val EFFECT_SCALE = 3.0
/**
 * The three weights sum to 1.0, so with multiplier 1 and components in [0, 1] the weighted sum
 * already stays within [0, 1].
 */
private const val SUPPORT_WEIGHT = 0.35
private const val EFFECT_WEIGHT = 0.35
private const val EVIDENCE_WEIGHT = 0.3

/**
 * patterns holds every distinct pattern; insights skips redundant ones, so it can be shorter.
 */
internal data class RankedPatterns(val patterns: List<Pattern>, val insights: List<Insight>)

/**
 * Scores each candidate, assigns its evidence stage (never above its ceiling) and orders patterns
 * by stage, then score. Every pattern gets one insight, except where its supporting entries nearly
 * repeat those of a stronger insight of the same section and kind.
 */
internal class PatternRanker(
    private val policy: PatternsAnalysisPolicy,
    private val cancellationCheck: () -> Unit,
) {
    fun rank(candidates: List<RankablePatternCandidate>): RankedPatterns {
        // Every candidate is scored with multiplier 1.0, so rank itself never applies a penalty.
        val ranked = candidates.mapIndexed { index, candidate ->
            if (index % CHECK_INTERVAL == 0) cancellationCheck()
            val score = calculatePatternScore(derivedPatternScoreComponents(candidate, 1.0, policy))
            // The id set is built once here so that the pairwise overlap checks below reuse it.
            BaseRankedCandidate(candidate, candidate.supportingEntryIds.toSet(), score)
        }
        // distinctBy runs before sorting, so for a repeated id the first candidate in input order
        // wins, not the best-scoring one. Stages compare by enum declaration order, so minOf caps
        // at the ceiling. Ties on stage and score fall back to id, which makes the order
        // deterministic.
        val patterns = ranked.map { base ->
            val candidate = base.candidate
            Pattern(
                id = stablePatternId(candidate.kind, candidate.stablePatternId),
                canonicalKey = candidate.canonicalKey,
                kind = candidate.kind,
                section = candidate.section,
                displayLabel = candidate.displayLabel,
                metrics = candidate.metrics,
                supportingEntryIds = candidate.supportingEntryIds,
                stage = minOf(stageOf(candidate, base.score), candidate.stageCeiling),
                score = base.score,
                chanceTestable = candidate.chanceTestable,
            ) to base
        }.distinctBy { it.first.id }
            .sortedWith(
                compareByDescending<Pair<Pattern, BaseRankedCandidate>> { it.first.stage }
                    .thenByDescending { it.first.score }
                    .thenBy { it.first.id }
            )
        // Later patterns are compared only against kept ones, so a pattern withheld as redundant
        // never suppresses another.
        val kept = mutableListOf<Pair<Pattern, BaseRankedCandidate>>()
        val insights = mutableListOf<Insight>()
        patterns.forEachIndexed { index, rankedPattern ->
            if (index % CHECK_INTERVAL == 0) cancellationCheck()
            // Example: supporting sets {a,b,c,d,e} and {a,b,c,d} share 4 entries of a union of 5.
            // That is Jaccard 0.8, so the later one is redundant when section and kind match.
            val redundant = kept.any { other ->
                val overlap = overlap(rankedPattern, other)
                overlap.redundancyEligible && overlap.jaccard >= REDUNDANT_JACCARD
            }
            // A redundant pattern stays in the returned patterns; only its insight is withheld.
            if (!redundant) {
                kept += rankedPattern
                insights += rankedPattern.first.toInsight()
            }
        }
        return RankedPatterns(patterns.map { it.first }, insights)
    }

    private fun stageOf(candidate: RankablePatternCandidate, score: Double): EvidenceStage {
        val metrics = candidate.metrics
        // A missing lift counts as positive, so only a lift at or below 1 forces Observed.
        val positive = (candidate.adjustedLift ?: metrics.lift)?.let { it > 1.0 } ?: true
        // With defaults, fewer than 3 occurrences means Observed, whatever the score.
        if (metrics.observedCount < policy.associationMinimumOccurrences || !positive) return EvidenceStage.Observed
        // Every condition must hold. A chance-testable candidate with no adjusted probability
        // stays Emerging. Example with defaults: sample 30, observed 6, score 0.71 and probability
        // 0.02 passes.
        val supported = metrics.sampleSize >= policy.permutationMinimumEntries &&
            metrics.observedCount >= policy.supportedMinimumOccurrences &&
            score >= policy.supportedScoreThreshold &&
            (!candidate.chanceTestable ||
                metrics.fdrAdjustedProbability?.let { it <= policy.supportedAdjustedProbabilityThreshold } == true)
        if (!supported) return EvidenceStage.Emerging
        // Only chance-testable candidates can pass Supported. With defaults, probability 0.02
        // stays Supported and 0.005 goes on.
        val strong = candidate.chanceTestable &&
            metrics.fdrAdjustedProbability?.let { it <= policy.highlyConsistentAdjustedProbabilityThreshold } == true
        if (!strong) return EvidenceStage.Supported
        // A null robustness counts as 0. The prospective status must be Continuing or
        // Strengthening; Pending or null stops at Strong.
        val consistent = (metrics.robustness ?: 0.0) >= policy.highlyConsistentRobustnessThreshold &&
            metrics.prospectiveValidationStatus in REPRODUCED
        return if (consistent) EvidenceStage.HighlyConsistent else EvidenceStage.Strong
    }

    /**
     * Jaccard = |A ∩ B| / |A ∪ B|. It is 0 when both sets are empty, which avoids dividing by
     * zero. Overlap only counts toward redundancy between patterns of the same section and kind.
     */
    private fun overlap(
        first: Pair<Pattern, BaseRankedCandidate>,
        second: Pair<Pattern, BaseRankedCandidate>,
    ): OverlapAssessment {
        val a = first.second.supportingEntryIdSet
        val b = second.second.supportingEntryIdSet
        val union = (a + b).size
        return OverlapAssessment(
            jaccard = if (union == 0) 0.0 else a.intersect(b).size.toDouble() / union,
            redundancyEligible = first.first.section == second.first.section && first.first.kind == second.first.kind,
        )
    }

    /**
     * With an attention effect, the title names its classification and the display label moves to
     * subject; otherwise the label is the title and subject is null. The insight id equals the
     * pattern id.
     */
    private fun Pattern.toInsight(): Insight {
        val attention = metrics.attentionEffect
        val title = if (attention != null) {
            when (attention.classification) {
                AttentionEffectClassification.SubstantialIncrease -> "Noticed much more after it recurred"
                AttentionEffectClassification.ModestIncrease -> "Noticed somewhat more after it recurred"
                AttentionEffectClassification.NoDetectableChange -> "No change after it recurred"
                AttentionEffectClassification.Decreased -> "Noticed less after it recurred"
            }
        } else {
            displayLabel
        }
        // The when is exhaustive over PatternKind, so every new kind needs a summary branch. Null
        // figures print as a dash through fmt.
        val summary = when (kind) {
            PatternKind.Relationship -> "Seen together in ${metrics.observedCount} entries, ${metrics.lift.fmt()} times the " +
                "${metrics.expectedCount.fmt()} expected by chance." +
                (metrics.fdrAdjustedProbability?.let { " Adjusted chance probability ${it.fmt(3)}." } ?: "")
            // An AttentionEffect pattern without attention metrics falls back to a plain count.
            PatternKind.AttentionEffect -> attention?.let {
                "${it.beforeOccurrenceCount} times in the ${it.matchedWindow.toDays()} days before, " +
                    "${it.afterOccurrenceCount} in the ${it.matchedWindow.toDays()} days after."
            } ?: "Seen in ${metrics.observedCount} entries."
            PatternKind.Frequency -> "Appears in ${metrics.observedCount} of ${metrics.sampleSize} entries."
            PatternKind.Significance -> "Average significance ${metrics.averageSignificance.fmt()} out of 5 " +
                "across ${metrics.observedCount} rated entries."
            PatternKind.Timing, PatternKind.Burst -> "${metrics.observedCount} entries, ${metrics.lift.fmt()} times an even spread."
            PatternKind.Number -> "Appears in ${metrics.observedCount} entries."
            PatternKind.Trend -> "Based on ${metrics.observedCount} entries in the two latest windows."
            PatternKind.Anomaly -> "${metrics.observedCount} entries against a median of ${metrics.expectedCount.fmt()}."
            PatternKind.Sequence -> "Followed ${metrics.observedCount} times, ${metrics.lift.fmt()} times the " +
                "${metrics.expectedCount.fmt()} expected."
        }
        return Insight(
            id = id,
            patternId = id,
            section = section,
            stage = stage,
            title = title,
            subject = if (attention != null) displayLabel else null,
            summary = summary,
            supportingEntryIds = supportingEntryIds,
        )
    }

    /**
     * Locale.US keeps the decimal point a "." on every device. For example, 0.0123 with 3 decimals
     * gives "0.012".
     */
    private fun Double?.fmt(decimals: Int = 1): String =
        this?.let { String.format(Locale.US, "%.${decimals}f", it) } ?: "–"

    private companion object {
        /**
         * Cancellation is checked at indices 0, 64, 128 and so on.
         */
        const val CHECK_INTERVAL = 64
        /**
         * Jaccard threshold, inclusive, at which a same-section, same-kind insight is withheld.
         */
        const val REDUNDANT_JACCARD = 0.8
        val REPRODUCED = setOf(ProspectiveStatus.Continuing, ProspectiveStatus.Strengthening)
    }
}
