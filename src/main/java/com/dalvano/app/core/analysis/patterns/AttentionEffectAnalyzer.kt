/*
 * Measures, for each recurring-theme candidate, whether the theme's share of all entries changes
 * once it has recurred often enough to count as established. Entries later than the generation
 * instant are dropped, and the rest are sorted chronologically. Each candidate's activation
 * instant is centred in a symmetric time window, and the theme counts on each side are compared
 * with the counts of all entries in the same spans. The resulting rate ratio is classified against
 * policy thresholds and returned as a new attention-effect candidate.
 */
package com.dalvano.app.core.analysis.patterns

import com.dalvano.app.core.model.isRatedSignificance
import java.time.Duration
import java.time.Instant
import kotlin.math.abs

/**
 * The cancellation hook runs once on entry and then every 64 items, so a caller can interrupt long
 * runs.
 */
class AttentionEffectAnalyzer(
    private val policy: PatternsAnalysisPolicy = PatternsAnalysisPolicy.production,
    private val cancellationCheck: () -> Unit = {},
) {
    fun analyze(
        entries: List<AnalysisEntry>,
        recurringThemeCandidates: List<PatternCandidate>,
        generatedAt: Instant,
    ): List<PatternCandidate> {
        cancellationCheck()
        // Entries stamped exactly at generatedAt are kept, and only strictly later ones are
        // excluded.
        val historical = entries.asSequence()
            .filterNot { it.sourceEntry.eventAt.isAfter(generatedAt) }
            .sortedWith(ANALYSIS_ENTRY_CHRONOLOGY)
            .toList()
        // With too little history, no candidate is analysed at all.
        if (historical.size < policy.permutationMinimumEntries) return emptyList()
        val observationStart = historical.first().sourceEntry.eventAt
        val byId = historical.associateBy(AnalysisEntry::entryId)
        // Sorting by canonical key makes the output order independent of the input order.
        // Candidates from other sections are ignored.
        return recurringThemeCandidates.asSequence()
            .filter { it.section == PatternSection.RecurringThemes }
            .sortedBy(PatternCandidate::canonicalKey)
            .mapIndexedNotNull { index, candidate ->
                if (index % CANCELLATION_CHECK_INTERVAL == 0) cancellationCheck()
                analyzeCandidate(candidate, historical, byId, observationStart, generatedAt)
            }
            .toList()
    }

    private fun analyzeCandidate(
        candidate: PatternCandidate,
        historicalEntries: List<AnalysisEntry>,
        historicalEntriesById: Map<String, AnalysisEntry>,
        observationStart: Instant,
        observationEnd: Instant,
    ): PatternCandidate? {
        // Supporting ids that are missing from the history, for example ones dated after
        // generatedAt, are silently dropped.
        val occurrences = candidate.supportingEntryIds.mapNotNull(historicalEntriesById::get)
            .sortedWith(ANALYSIS_ENTRY_CHRONOLOGY)
        val activationOccurrenceCount = policy.supportedMinimumOccurrences
        // For example, with supportedMinimumOccurrences of 3 and a minimum of 2 after, at least 5
        // occurrences are needed.
        if (occurrences.size <
            activationOccurrenceCount +
            policy.attentionMinimumAfterOccurrences
        ) return null
        // Activation is the occurrence that first brings the theme up to the supported minimum.
        val activationOccurrence =
            occurrences[activationOccurrenceCount - 1]
        val activation = activationOccurrence.sourceEntry.eventAt
        val availableBefore = Duration.between(observationStart, activation)
        val availableAfter = Duration.between(activation, observationEnd)
        // For example, with history starting on day 0, activation on day 10 and generation on day
        // 30, the radius is 10 days and the window spans days 0 to 20.
        val maximumRadius = minOf(availableBefore, availableAfter)
        if (maximumRadius < policy.attentionMinimumMatchedWindow) return null
        val windowStart = activation.minus(maximumRadius)
        val windowEnd = activation.plus(maximumRadius)
        // The activation instant itself belongs to neither side, so other occurrences at that same
        // instant are not counted.
        val before = occurrences.filter {
            it.sourceEntry.eventAt >= windowStart && it.sourceEntry.eventAt < activation
        }
        val after = occurrences.filter {
            it.sourceEntry.eventAt > activation && it.sourceEntry.eventAt <= windowEnd
        }
        if (before.size < policy.attentionMinimumBeforeOccurrences) return null
        if (after.size < policy.attentionMinimumAfterOccurrences) return null
        // Requiring distinct calendar days keeps a single busy day from satisfying either side.
        val beforeDays = before.map(AnalysisEntry::localDate).distinct().size
        val afterDays = after.map(AnalysisEntry::localDate).distinct().size
        if (beforeDays < MINIMUM_DISTINCT_DAYS || afterDays < MINIMUM_DISTINCT_DAYS) return null

        // The same bounds as the theme filters make each numerator a subset of its denominator, so
        // both rates lie between 0 and 1.
        val controlBefore = historicalEntries.count {
            it.sourceEntry.eventAt >= windowStart && it.sourceEntry.eventAt < activation
        }
        val controlAfter = historicalEntries.count {
            it.sourceEntry.eventAt > activation && it.sourceEntry.eventAt <= windowEnd
        }
        // Share of all entries that mention the theme after activation, relative to the share before it.
        val treatmentRate = after.size.toDouble() / controlAfter
        val controlRate = before.size.toDouble() / controlBefore
        // For example, 4 of 20 entries before and 9 of 30 after give 0.3 / 0.2 = 1.5.
        val rateRatio = treatmentRate / controlRate
        val classification = classifyAttentionEffect(rateRatio, policy)
        val rate = AttentionEffectMetrics(
            occurrences.first().sourceEntry.eventAt,
            activation,
            maximumRadius,
            before.size,
            after.size,
            classification,
            controlBefore,
            controlAfter,
            beforeDays,
            afterDays,
        )
        // The occurrences leading up to activation are kept even if they fall before windowStart,
        // so the first occurrence and the span can reach beyond the window.
        val displayedOccurrences = (occurrences.take(
            activationOccurrenceCount,
        ) + before + after)
            .distinctBy(AnalysisEntry::entryId)
            .sortedWith(ANALYSIS_ENTRY_CHRONOLOGY)
        return PatternCandidate(
            canonicalKey = "attention_effect:${candidate.canonicalKey}",
            displayLabel = candidate.displayLabel,
            kind = PatternKind.AttentionEffect,
            section = PatternSection.RecurringThemes,
            metrics = PatternMetrics(
                observedCount = displayedOccurrences.size,
                effectSize = abs(rateRatio - 1.0),
                sampleSize = historicalEntries.size,
                firstOccurrence = displayedOccurrences.first().sourceEntry.eventAt,
                lastOccurrence = displayedOccurrences.last().sourceEntry.eventAt,
                recurrenceSpanDays = Duration.between(
                    displayedOccurrences.first().sourceEntry.eventAt,
                    displayedOccurrences.last().sourceEntry.eventAt,
                ).toDays(),
                averageSignificance = averageRatedSignificance(displayedOccurrences),
                attentionEffect = rate,
            ),
            supportingEntryIds = displayedOccurrences.map(AnalysisEntry::entryId),
            stageCeiling = EvidenceStage.Observed,
        )
    }

    // Only values accepted by isRatedSignificance are averaged. The Long sum guards against Int
    // overflow, and the result is null when nothing is rated.
    private fun averageRatedSignificance(entries: List<AnalysisEntry>): Double? {
        var sum = 0L
        var count = 0
        entries.forEachIndexed { index, entry ->
            if (index % CANCELLATION_CHECK_INTERVAL == 0) cancellationCheck()
            if (isRatedSignificance(entry.sourceEntry.significance)) {
                sum += entry.sourceEntry.significance.toLong()
                count++
            }
        }
        return if (count > 0) sum.toDouble() / count else null
    }
}

/**
 * Ties on eventAt are broken by entry id, so entries at the same instant keep a deterministic
 * order.
 */
private val ANALYSIS_ENTRY_CHRONOLOGY: Comparator<AnalysisEntry> =
    compareBy<AnalysisEntry>({ it.sourceEntry.eventAt }, AnalysisEntry::entryId)

/**
 * NaN, infinite or negative ratios make require throw IllegalArgumentException. The bands are
 * tested in ascending order, so a ratio exactly on a threshold falls into the higher band.
 */
fun classifyAttentionEffect(
    rateRatio: Double,
    policy: PatternsAnalysisPolicy = PatternsAnalysisPolicy.production,
): AttentionEffectClassification {
    require(rateRatio.isFinite() && rateRatio >= 0) {
        "Attention rate ratio must be finite and nonnegative"
    }
    return when {
        rateRatio < policy.attentionNoChangeLowerRatio ->
            AttentionEffectClassification.Decreased
        rateRatio < policy.attentionModestIncreaseRatio ->
            AttentionEffectClassification.NoDetectableChange
        rateRatio < policy.attentionSubstantialIncreaseRatio ->
            AttentionEffectClassification.ModestIncrease
        else -> AttentionEffectClassification.SubstantialIncrease
    }
}

/**
 * With an interval of 64, checks fire at indices 0, 64, 128 and so on.
 */
private const val CANCELLATION_CHECK_INTERVAL = 64
private const val MINIMUM_DISTINCT_DAYS = 3
