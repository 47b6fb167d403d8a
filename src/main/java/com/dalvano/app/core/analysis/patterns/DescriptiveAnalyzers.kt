/*
 * Produces the descriptive pattern candidates from one list of analysis entries. analyze sorts the
 * entries, then groups them by category key in sorted order, once for the trigger role and once
 * for the matching role. For each category it builds three checks: frequency against an even
 * spread, mean significance against the journal mean, and concentration in a timing slot. Number
 * literals are grouped last, across roles. Every check goes through candidate, which derives lift
 * and the shared metrics. The cancellation check runs first and then every 64 categories.
 */
package com.dalvano.app.core.analysis.patterns

import com.dalvano.app.core.model.isRatedSignificance
import java.time.Duration
import kotlin.math.abs

/**
 * Counts over the whole journal: category frequencies (recurring themes), mean significance per
 * category, categories concentrated on one weekday or time of day, and recurring numbers.
 */
internal class DescriptiveAnalyzers(
    private val policy: PatternsAnalysisPolicy,
    private val cancellationCheck: () -> Unit,
) {
    fun analyze(entries: List<AnalysisEntry>): List<PatternCandidate> {
        cancellationCheck()
        if (entries.isEmpty()) return emptyList()
        // patternMetrics reads each group's first and last entries as its earliest and latest, so
        // this time order is required.
        val ordered = entries.sortedWith(compareBy<AnalysisEntry> { it.sourceEntry.eventAt }.thenBy { it.entryId })
        val overallSignificance = ordered.averageSignificance()
        return buildList {
            for ((role, categoryOf) in ROLES) {
                val byCategory = ordered.groupBy { categoryOf(it).normalizedKey }.toSortedMap()
                byCategory.entries.forEachIndexed { index, (key, group) ->
                    if (index % CHECK_INTERVAL == 0) cancellationCheck()
                    frequency(role, key, group, ordered.size, byCategory.size)?.let(::add)
                    significance(role, key, group, ordered.size, overallSignificance)?.let(::add)
                    addAll(timing(role, key, group, ordered))
                }
            }
            addAll(numbers(ordered))
        }
    }

    private fun frequency(role: String, key: String, group: List<AnalysisEntry>, total: Int, categories: Int): PatternCandidate? {
        if (group.size < RECURRENCE_MINIMUM) return null
        // Example: 40 entries over 8 categories expects 5 each, so a category of 12 has lift 2.4
        // and effect 0.3.
        val expected = total.toDouble() / categories
        return candidate(
            key = "frequency:${role}_category:$key",
            label = key,
            kind = PatternKind.Frequency,
            section = PatternSection.RecurringThemes,
            group = group,
            total = total,
            expected = expected,
            effect = group.size.toDouble() / total,
            ceiling = EvidenceStage.Supported,
        )
    }

    private fun significance(role: String, key: String, group: List<AnalysisEntry>, total: Int, overall: Double?): PatternCandidate? {
        val rated = group.filter { it.sourceEntry.significance.isRatedSignificance() }
        // Needs a journal mean and enough rated entries. A gap under half a point from the journal
        // mean is ignored.
        if (overall == null || rated.size < policy.associationMinimumOccurrences) return null
        val mean = rated.averageSignificance() ?: return null
        if (abs(mean - overall) < SIGNIFICANCE_DIFFERENCE) return null
        // Example: a mean of 4.0 against 3.0 gives effect 0.25 and lift 1.33. The observed count
        // covers only the rated entries.
        return candidate(
            key = "significance:mean:${role}_category:$key",
            label = key,
            kind = PatternKind.Significance,
            section = PatternSection.Significance,
            group = rated,
            total = total,
            expected = null,
            effect = abs(mean - overall) / SIGNIFICANCE_SPAN,
            ceiling = EvidenceStage.Emerging,
            lift = mean / overall,
        )
    }

    /** "<key> trigger in ISO weekday 3 entries"; the engine turns the key and weekday into names. */
    private fun timing(role: String, key: String, group: List<AnalysisEntry>, all: List<AnalysisEntry>): List<PatternCandidate> {
        // Expected is the category size times the slot's share of all entries. For a 10-entry
        // category and a slot holding 20 of 80 entries, that is 2.5, so at least 4 entries, plus
        // the policy minimum, are needed. Effect is the slot share minus an even 1/slotCount.
        return TIMING_SLOTS.flatMap { (slotName, slotOf, slotCount) ->
            val slotTotals = all.groupingBy(slotOf).eachCount()
            // getValue cannot fail, because the group is drawn from all, so every slot seen in the
            // group also has a total.
            group.groupBy(slotOf).toSortedMap().mapNotNull { (slot, inSlot) ->
                val expected = group.size.toDouble() * slotTotals.getValue(slot) / all.size
                if (inSlot.size < policy.associationMinimumOccurrences || inSlot.size < expected * CONCENTRATION_LIFT) {
                    return@mapNotNull null
                }
                val slotLabel = if (slotName == "weekday") "ISO weekday $slot" else slot
                candidate(
                    key = "timing:$slotName:$slot:${role}_category:$key",
                    label = "$key $role in $slotLabel entries",
                    kind = PatternKind.Timing,
                    section = PatternSection.TimePatterns,
                    group = inSlot,
                    total = all.size,
                    expected = expected,
                    effect = inSlot.size.toDouble() / group.size - 1.0 / slotCount,
                    ceiling = EvidenceStage.Supported,
                )
            }
        }
    }

    /**
     * Literals are pooled across entries and the entries under each key are deduplicated, so an
     * entry counts once per key. Effect is the share of entries containing the literal.
     */
    private fun numbers(entries: List<AnalysisEntry>): List<PatternCandidate> =
        entries.flatMap { entry -> entry.numberFeatures.map { it to entry } }
            .groupBy({ it.first.normalizedKey }, { it.second })
            .toSortedMap()
            .mapNotNull { (key, group) ->
                val distinct = group.distinctBy(AnalysisEntry::entryId)
                if (distinct.size < policy.associationMinimumOccurrences) return@mapNotNull null
                candidate(
                    key = "number:$key",
                    label = "The number $key",
                    kind = PatternKind.Number,
                    section = PatternSection.Numbers,
                    group = distinct,
                    total = entries.size,
                    expected = null,
                    effect = distinct.size.toDouble() / entries.size,
                    ceiling = EvidenceStage.Supported,
                )
            }

    /**
     * The default lift is observed over expected and stays null when expected is null or zero.
     * Significance passes its own ratio instead.
     */
    private fun candidate(
        key: String,
        label: String,
        kind: PatternKind,
        section: PatternSection,
        group: List<AnalysisEntry>,
        total: Int,
        expected: Double?,
        effect: Double,
        ceiling: EvidenceStage,
        lift: Double? = expected?.takeIf { it > 0.0 }?.let { group.size / it },
    ): PatternCandidate = PatternCandidate(
        canonicalKey = key,
        displayLabel = label,
        kind = kind,
        section = section,
        metrics = group.patternMetrics(total, expected, lift, effect),
        supportingEntryIds = group.map(AnalysisEntry::entryId),
        stageCeiling = ceiling,
    )

    private companion object {
        val ROLES = listOf<Pair<String, (AnalysisEntry) -> AnalysisCategory>>(
            "trigger" to AnalysisEntry::triggerCategory,
            "matching" to AnalysisEntry::matchingCategory,
        )
        const val RECURRENCE_MINIMUM = 2
        const val CONCENTRATION_LIFT = 1.5
        const val SIGNIFICANCE_DIFFERENCE = 0.5
        const val SIGNIFICANCE_SPAN = 4.0
        const val CHECK_INTERVAL = 64
    }
}

/** Mean of the rated significances, null when none is rated. */
internal fun List<AnalysisEntry>.averageSignificance(): Double? =
    map { it.sourceEntry.significance }.filter { it.isRatedSignificance() }.takeIf { it.isNotEmpty() }?.average()

/** Counts, span and mean significance of a group found among [total] ordered entries. */
internal fun List<AnalysisEntry>.patternMetrics(total: Int, expected: Double?, lift: Double?, effect: Double): PatternMetrics {
    // Every caller passes a non-empty group, so first() and last() are defined. Clamping turns a
    // negative timing effect into 0.
    val first = first().sourceEntry.eventAt
    val last = last().sourceEntry.eventAt
    return PatternMetrics(
        observedCount = size,
        expectedCount = expected,
        lift = lift,
        effectSize = effect.coerceIn(0.0, 1.0),
        sampleSize = total,
        firstOccurrence = first,
        lastOccurrence = last,
        recurrenceSpanDays = Duration.between(first, last).toDays(),
        averageSignificance = averageSignificance(),
    )
}
