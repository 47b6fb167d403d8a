/*
 * Reorders journal entries by exchanging whole days among days with matching profiles, keeping
 * each entry's slot within its day. forEntries splits entry indices into ordered days and
 * interchangeable groups, and shuffler returns a function that writes a permuted copy of an
 * entry-aligned array.
 */
package com.dalvano.app.core.analysis.patterns

import com.dalvano.app.core.analysis.TimeOfDayBucket
import kotlin.random.Random

class JournalPermutationScheme private constructor(
    private val days: List<IntArray>,
    private val groups: List<IntArray>,
    private val entryCount: Int,
) {

    // Copies `original` into `shuffled`, then swaps whole days at random within each group of interchangeable days.
    internal fun shuffler(): (IntArray, IntArray, Random) -> Unit {
        // One scratch array per group, allocated once and overwritten by every call of the
        // returned function.
        val assignments = groups.map(IntArray::copyOf)
        return { original, shuffled, random ->
            require(original.size == entryCount && shuffled.size == entryCount)
            // Entries in days with no interchangeable partner keep their original values.
            original.copyInto(shuffled)
            groups.forEachIndexed { index, groupDays ->
                val shuffledDays = assignments[index]
                // Resetting here makes every call start from the group's own day order, not the
                // previous permutation.
                groupDays.copyInto(shuffledDays)
                fisherYatesShuffleInPlace(shuffledDays, random)
                groupDays.forEachIndexed { position, targetIndex ->
                    val targetDay = days[targetIndex]
                    val sourceDay = days[shuffledDays[position]]
                    targetDay.indices.forEach { offset ->
                        shuffled[targetDay[offset]] = original[sourceDay[offset]]
                    }
                }
            }
        }
    }

    companion object {
        // Splits entries into days by zone and local date; days sharing zone, month, weekend flag
        // and time-of-day pattern form groups that may be exchanged with each other.
        fun forEntries(entries: List<AnalysisEntry>): JournalPermutationScheme {
            // Sorting by zone then date, and entries by event time then id, keeps day numbering
            // repeatable for the same input.
            val dayIndices = entries.indices
                .groupBy { entries[it].sourceEntry.eventZoneId to entries[it].localDate }
                .entries
                .sortedWith(
                    compareBy(
                        { it.key.first },
                        { it.key.second },
                    ),
                )
                .map { (_, indices) ->
                    indices
                        .sortedWith(
                            compareBy(
                                { entries[it].sourceEntry.eventAt },
                                { entries[it].entryId },
                            ),
                        )
                        .toIntArray()
                }
            // Days with equal profiles form a group, and single-day groups are dropped because
            // they have nothing to swap with.
            val groups = dayIndices.indices
                .groupBy { index ->
                    val entry = entries[dayIndices[index].first()]
                    // The profile is read from the day's first entry; month is the epoch day of
                    // that month's first day.
                    DayProfile(
                        zone = entry.sourceEntry.eventZoneId,
                        month = entry.localDate.withDayOfMonth(1).toEpochDay(),
                        weekend = entry.isWeekend,
                        timing = dayIndices[index].map { entries[it].timeOfDayBucket },
                    )
                }
                .values
                .filter { it.size > 1 }
                .map(List<Int>::toIntArray)
            return JournalPermutationScheme(dayIndices, groups, entries.size)
        }
    }

    private data class DayProfile(
        val zone: String,
        val month: Long,
        val weekend: Boolean,
        val timing: List<TimeOfDayBucket>,
    )
}
