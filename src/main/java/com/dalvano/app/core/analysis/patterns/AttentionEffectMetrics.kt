/*
 * Holds the occurrence counts before and after an active recurrence, taken over one shared matched
 * window, and the optional journal entry and distinct day counts for each side. Getters derive
 * weekly rates, journal shares and their ratios on each access, from the stored fields only. The
 * init block rejects inconsistent counts up front, so no derived value ever divides by zero.
 */
package com.dalvano.app.core.analysis.patterns

import java.time.Duration
import java.time.Instant

data class AttentionEffectMetrics(
    val firstRecordedAt: Instant,
    val activeRecurrenceAt: Instant,
    val matchedWindow: Duration,
    val beforeOccurrenceCount: Int,
    val afterOccurrenceCount: Int,
    val classification: AttentionEffectClassification,
    val beforeJournalEntryCount: Int? = null,
    val afterJournalEntryCount: Int? = null,
    val beforeDistinctDayCount: Int? = null,
    val afterDistinctDayCount: Int? = null,
) {
    /**
     * The init checks keep the journal entry count at least the positive occurrence count, so this
     * share lies in (0, 1].
     */
    val beforeJournalShare: Double?
        get() = beforeJournalEntryCount?.let { beforeOccurrenceCount.toDouble() / it.toDouble() }

    val afterJournalShare: Double?
        get() = afterJournalEntryCount?.let { afterOccurrenceCount.toDouble() / it.toDouble() }

    /**
     * This is null unless both journal counts are set. For example, 3 of 10 entries before and 6
     * of 12 after give 0.5 / 0.3 ≈ 1.67.
     */
    val journalShareRatio: Double?
        get() {
            val before = beforeJournalShare ?: return null
            val after = afterJournalShare ?: return null
            return after / before
        }

    /**
     * Both rates divide by the same window, so their ratio equals rateRatio.
     */
    val beforeRatePerWeek: Double
        get() = beforeOccurrenceCount / matchedWindow.toWeeksFraction()

    val afterRatePerWeek: Double
        get() = afterOccurrenceCount / matchedWindow.toWeeksFraction()

    /**
     * Raw counts suffice because both sides span matchedWindow, and init keeps the divisor
     * positive. For example, 3 before and 6 after give 2.0.
     */
    val rateRatio: Double
        get() = afterOccurrenceCount.toDouble() / beforeOccurrenceCount.toDouble()

    /**
     * With 3 before and 6 after this is 6 / 9 ≈ 0.67, and 0.5 means equal counts on both sides.
     */
    val afterShare: Double
        get() = afterOccurrenceCount.toDouble() /
            (beforeOccurrenceCount + afterOccurrenceCount).toDouble()

    init {
        // Journal counts must be set together or left out together, so the share getters turn null
        // together.
        require((beforeJournalEntryCount == null) == (afterJournalEntryCount == null))
        require(
            beforeJournalEntryCount == null ||
                beforeJournalEntryCount >= beforeOccurrenceCount,
        )
        require(afterJournalEntryCount == null || afterJournalEntryCount >= afterOccurrenceCount)
        // When present, each distinct day count must fall in 1 through its side's occurrence
        // count.
        require(
            beforeDistinctDayCount == null ||
                (beforeDistinctDayCount in 1..beforeOccurrenceCount),
        )
        require(
            afterDistinctDayCount == null ||
                (afterDistinctDayCount in 1..afterOccurrenceCount),
        )
        require(!matchedWindow.isZero && !matchedWindow.isNegative) {
            "Attention matched window must be positive"
        }
        require(beforeOccurrenceCount > 0) {
            "Attention before occurrence count must be positive"
        }
        require(afterOccurrenceCount > 0) {
            "Attention after occurrence count must be positive"
        }
        require(!activeRecurrenceAt.isBefore(firstRecordedAt)) {
            "Attention recurrence must not precede the first recorded occurrence"
        }
    }
}
