/*
 * Builds the follow-up sample of entries recorded after a discovery instant, up to a cutoff that
 * is the earlier of observedThrough and discoveredAt plus 90 days. It then answers
 * per-relationship queries: a 2x2 contingency table, the ids of entries that carry both keys, and
 * a day-level bootstrap interval for lift. All filtering and counting happens once in the
 * constructor, and the query methods only read those results. checkCancelled is called every 25
 * bootstrap samples and is passed to checkPreparationProgress while entries are filtered or
 * counted.
 */
package com.dalvano.app.core.analysis.patterns

import java.time.Duration
import java.time.Instant
import kotlin.random.Random

internal val PROSPECTIVE_WINDOW: Duration = Duration.ofDays(90)

internal class ProspectiveWindow(
    allEntries: List<AnalysisEntry>,
    discoveredAt: Instant,
    observedThrough: Instant,
    private val checkCancelled: () -> Unit,
) {
    val end = discoveredAt.plus(PROSPECTIVE_WINDOW)
    // Only true once observation reaches the full 90 days; a window observed for 30 days has
    // cutoff equal to observedThrough and complete false.
    val complete = observedThrough >= end
    private val cutoff = if (observedThrough < end) observedThrough else end

    // Entries created after discovery and not edited past the cutoff.
    private val newlyRecorded = allEntries.filterIndexed { index, entry ->
        checkPreparationProgress(index, checkCancelled)
        val recordedAt = entry.sourceEntry.createdAt
        recordedAt > discoveredAt && recordedAt <= cutoff && entry.sourceEntry.modifiedAt <= cutoff
    }
    // These were recorded after discovery but describe events on or before it, so they are counted
    // here and kept out of entries.
    val retrospectiveCount = newlyRecorded.count { it.sourceEntry.eventAt <= discoveredAt }
    val entries = newlyRecorded.filter { it.sourceEntry.eventAt > discoveredAt && it.sourceEntry.eventAt <= cutoff }
    // Each day's entries stay together as one resampling unit for the bootstrap.
    private val days = entries.groupBy { it.localDate }.values.toList()
    val distinctDayCount = days.size
    private val triggerCounts = entries.groupingBy { it.triggerCategory.normalizedKey }.eachCount()
    private val matchingCounts = entries.groupingBy { it.matchingCategory.normalizedKey }.eachCount()
    private val jointCounts = entries.groupingBy {
        NormalizedRelationshipIdentity(it.triggerCategory.normalizedKey, it.matchingCategory.normalizedKey)
    }.eachCount()

    fun table(relationship: NormalizedRelationshipIdentity): ContingencyTable {
        val joint = jointCounts[relationship] ?: 0
        val trigger = triggerCounts[relationship.triggerCategoryKey] ?: 0
        val matching = matchingCounts[relationship.matchingCategoryKey] ?: 0
        return ContingencyTable(
            aAndB = joint,
            aNotB = trigger - joint,
            notAAndB = matching - joint,
            neither = entries.size - trigger - matching + joint,
        )
    }

    fun supportingIds(relationship: NormalizedRelationshipIdentity): List<String> =
        entries
            .filter {
                it.triggerCategory.normalizedKey == relationship.triggerCategoryKey &&
                    it.matchingCategory.normalizedKey == relationship.matchingCategoryKey
            }
            .map { it.entryId }

    // Day-level bootstrap giving a 95% interval for the lift.
    fun liftInterval(relationship: NormalizedRelationshipIdentity, seed: Long): Pair<Double, Double>? {
        // Needs at least 14 distinct days and a non-null lift on the full table.
        if (days.size < MINIMUM_BOOTSTRAP_DAYS || relationshipLift(table(relationship)) == null) return null
        val dayTables = days.map { tableFor(it, relationship) }
        val random = Random(seed)
        val lifts = ArrayList<Double>(BOOTSTRAP_SAMPLES)
        repeat(BOOTSTRAP_SAMPLES) { sample ->
            if (sample % 25 == 0) checkCancelled()
            var joint = 0L
            var trigger = 0L
            var matching = 0L
            var size = 0L
            repeat(dayTables.size) {
                // Days are drawn with replacement, as many draws as there are observed days.
                val day = dayTables[random.nextInt(dayTables.size)]
                joint += day.aAndB
                trigger += day.triggerTotal
                matching += day.matchingTotal
                size += day.sampleSize
            }
            // Resamples with no trigger or no matching entries have no defined lift and are
            // dropped.
            if (trigger > 0 && matching > 0) {
                lifts += size.toDouble() * joint.toDouble() / (matching.toDouble() * trigger.toDouble())
            }
        }
        // Fewer than 950 usable resamples gives no interval.
        if (lifts.size < BOOTSTRAP_SAMPLES * 0.95) return null
        lifts.sort()
        // With 1000 lifts, lastIndex 999 gives indices 24 and 974 after truncation.
        val low = lifts[((lifts.lastIndex) * 0.025).toInt()]
        val high = lifts[((lifts.lastIndex) * 0.975).toInt()]
        return low to high
    }

    private fun tableFor(entries: List<AnalysisEntry>, relationship: NormalizedRelationshipIdentity): ContingencyTable {
        var joint = 0
        var trigger = 0
        var matching = 0
        entries.forEachIndexed { index, entry ->
            checkPreparationProgress(index, checkCancelled)
            val hasTrigger = entry.triggerCategory.normalizedKey == relationship.triggerCategoryKey
            val hasMatching = entry.matchingCategory.normalizedKey == relationship.matchingCategoryKey
            if (hasTrigger) trigger += 1
            if (hasMatching) matching += 1
            if (hasTrigger && hasMatching) joint += 1
        }
        return ContingencyTable(
            aAndB = joint,
            aNotB = trigger - joint,
            notAAndB = matching - joint,
            neither = entries.size - trigger - matching + joint,
        )
    }

    private companion object {
        const val BOOTSTRAP_SAMPLES = 1000
        const val MINIMUM_BOOTSTRAP_DAYS = 14
    }
}
