/*
 * Checks an entry's editable values before saving. `validate` gathers every error into one set
 * rather than stopping at the first. If any error is found it returns them as `Invalid`. Otherwise
 * it returns `Valid` with a normalized copy: texts trimmed, blank optional texts turned into null,
 * and tags and people deduplicated by `normalizeIdentity`.
 */
package com.dalvano.app.core.validation

import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.model.TimeGapCategory
import com.dalvano.app.core.model.isRatedSignificance
import java.time.Duration
import java.time.ZoneId

/**
 * Each constant names the field a form can flag. `Invalid` holds each constant at most once.
 */
enum class EntryValidationError {
    TriggerEvent,
    MatchingEvent,
    EventZone,
    TimeGap,
    Significance
}

/**
 * A caller gets either cleaned values or the full error set, never both.
 */
sealed interface EntryValidationResult {
    /** [values] with blank optional texts as null and tags and people trimmed and deduplicated by key. */
    data class Valid(val values: EntryValues) : EntryValidationResult
    data class Invalid(val errors: Set<EntryValidationError>) : EntryValidationResult
}

/** What an entry must hold to be saved. */
class EntryValidator {
    fun validate(values: EntryValues): EntryValidationResult {
        val errors = buildSet {
            // `isBlank` rejects whitespace-only text as well as the empty string.
            if (values.triggerEvent.isBlank()) add(EntryValidationError.TriggerEvent)
            if (values.matchingEvent.isBlank()) add(EntryValidationError.MatchingEvent)
            // `ZoneId.of` throws on an unknown or malformed id, including an empty one;
            // `runCatching` turns that throw into the error.
            if (runCatching { ZoneId.of(values.eventZoneId) }.isFailure) add(EntryValidationError.EventZone)
            // 0 means unrated and is allowed along with 1..5, so 6 or -1 is rejected.
            if (!values.significance.let { it == 0 || it.isRatedSignificance() }) add(EntryValidationError.Significance)
            val gap = values.timeGap
            val duration = gap.customDuration
            // A Custom gap needs a positive duration in whole milliseconds, so 1.5 ms fails. Any
            // other category must carry no duration at all.
            val gapValid = if (gap.category == TimeGapCategory.Custom) {
                duration != null && duration > Duration.ZERO && duration.toNanos() % NANOS_PER_MILLI == 0L
            } else {
                duration == null
            }
            if (!gapValid) add(EntryValidationError.TimeGap)
        }
        // Values are normalized only after all checks pass.
        if (errors.isNotEmpty()) return EntryValidationResult.Invalid(errors)
        return EntryValidationResult.Valid(
            values.copy(
                triggerEvent = values.triggerEvent.trim(),
                matchingEvent = values.matchingEvent.trim(),
                triggerCustomType = values.triggerCustomType.blankToNull(),
                matchingCustomType = values.matchingCustomType.blankToNull(),
                customSource = values.customSource.blankToNull(),
                notes = values.notes.blankToNull(),
                location = values.location.blankToNull(),
                tags = values.tags.distinctNames(),
                people = values.people.distinctNames()
            )
        )
    }

    /**
     * Trims first, so whitespace-only text becomes null.
     */
    private fun String?.blankToNull(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    // The link tables are keyed by (entry, normalized key), so the first spelling of a key wins.
    private fun List<String>.distinctNames(): List<String> =
        map { it.trim() }.filter { normalizeIdentity(it).isNotEmpty() }.distinctBy(::normalizeIdentity)

    private companion object {
        // Used to test that a duration has no sub-millisecond remainder.
        const val NANOS_PER_MILLI = 1_000_000L
    }
}
