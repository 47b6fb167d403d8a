/*
 * Turns a journal entry into the features the patterns analysis groups on, all read in the entry's
 * own zone. These are the trigger and matching categories, the local date, a weekend flag, a
 * time-of-day bucket, and tagged number literals from both texts. A category uses the built-in key
 * unless the custom type normalizes to non-empty text, which then gets a prefixed key. Each
 * distinct literal gets every kind it fits and is dropped when it fits none.
 */
package com.dalvano.app.core.analysis.patterns

import com.dalvano.app.core.analysis.TimeOfDayBucket
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.validation.normalizeIdentity
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId

/** A category of trigger or matching event: a built-in type or a custom type's text. */
data class AnalysisCategory(
    val normalizedKey: String,
    val displayName: String,
)

/** One entry with the features the patterns analysis reads, in the entry's own zone. */
data class AnalysisEntry(
    val entryId: String,
    val sourceEntry: SynchronicityEntry,
    val triggerCategory: AnalysisCategory,
    val matchingCategory: AnalysisCategory,
    val localDate: LocalDate,
    val isWeekend: Boolean,
    val timeOfDayBucket: TimeOfDayBucket,
    val numberFeatures: List<NumberFeature> = emptyList(),
) {
    /** ISO day of week, 1 (Monday) to 7 (Sunday). */
    val isoWeekday: Int get() = localDate.dayOfWeek.value
}

class AnalysisEntryFeatureExtractor {
    fun extract(entry: SynchronicityEntry): AnalysisEntry {
        val local = entry.eventAt.atZone(ZoneId.of(entry.eventZoneId))
        return AnalysisEntry(
            entryId = entry.id,
            sourceEntry = entry,
            triggerCategory = category(entry.type.storageKey, entry.triggerCustomType),
            matchingCategory = category(entry.matchingType.storageKey, entry.matchingCustomType),
            localDate = local.toLocalDate(),
            isWeekend = local.dayOfWeek == DayOfWeek.SATURDAY || local.dayOfWeek == DayOfWeek.SUNDAY,
            timeOfDayBucket = TimeOfDayBucket.of(local.toLocalTime()),
            numberFeatures = numberFeatures("${entry.triggerEvent} ${entry.matchingEvent}"),
        )
    }

    /** Custom keys carry a prefix no built-in key has, and never the relationship separator. */
    private fun category(builtInKey: String, customType: String?): AnalysisCategory {
        // The key uses the normalized text, while the display name keeps the trimmed original.
        // Custom text that normalizes to nothing falls back to the built-in key.
        val custom = customType?.let(::normalizeIdentity)
            ?.replace(RELATIONSHIP_KEY_SEPARATOR, ' ')?.trim()?.takeIf { it.isNotEmpty() }
            ?: return AnalysisCategory(builtInKey, builtInKey)
        return AnalysisCategory("$CUSTOM_PREFIX$custom", customType.trim())
    }

    private fun numberFeatures(text: String): List<NumberFeature> =
        NUMBER.findAll(text).map { it.value }.distinct().mapNotNull { literal ->
            val digits = literal.filter(Char::isDigit)
            // Kinds overlap. "1221" is Integer and Mirrored, "12:34" is Clock and Sequence, and
            // "11.11" is RepeatedDigits, Mirrored and DateLike.
            val kinds = buildList {
                if (literal.all(Char::isDigit)) add(NumberKind.Integer)
                if (CLOCK.matches(literal)) add(NumberKind.Clock)
                if (digits.length >= 2 && digits.all { it == digits[0] }) add(NumberKind.RepeatedDigits)
                if (digits.length >= 2 && digits == digits.reversed()) add(NumberKind.Mirrored)
                if (isDateLike(literal)) add(NumberKind.DateLike)
                if (isSequence(digits)) add(NumberKind.Sequence)
            }
            if (kinds.isEmpty()) null else NumberFeature(literal, literal, kinds)
        }.toList()

    private fun isDateLike(literal: String): Boolean {
        val parts = DATE.matchEntire(literal)?.groupValues ?: return false
        val first = parts[1].toInt()
        val second = parts[2].toInt()
        // Both parts must fit a day and one must fit a month. So 25/12 and 12/25 pass, but 25/25
        // and 0/5 fail.
        return first in 1..31 && second in 1..31 && (first <= 12 || second <= 12)
    }

    /** Three or more digits each one above, or each one below, the digit before. */
    private fun isSequence(digits: String): Boolean {
        if (digits.length < 3) return false
        // 345 gives [1] and 321 gives [-1], while 3457 gives [1, 2] and fails.
        val steps = digits.zipWithNext { a, b -> b - a }.distinct()
        return steps == listOf(1) || steps == listOf(-1)
    }

    private companion object {
        const val CUSTOM_PREFIX = "custom:"
        /**
         * A match is a time or date with one- or two-digit parts, or a bare integer. The
         * lookarounds reject a match that touches a longer run of digits or separators, so 123:45
         * yields nothing.
         */
        val NUMBER = Regex("(?<!\\d)(?<!\\d[:/.])(?:\\d{1,2}[:/.]\\d{1,2}(?:[/.]\\d{2,4})?|\\d+)(?!\\d)(?![:/.]\\d)")
        val CLOCK = Regex("([01]?\\d|2[0-3]):[0-5]\\d")
        val DATE = Regex("(\\d{1,2})[/.](\\d{1,2})(?:[/.]\\d{2,4})?")
    }
}
