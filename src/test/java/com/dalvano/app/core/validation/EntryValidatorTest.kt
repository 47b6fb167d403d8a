/*
 * Checks EntryValidator.validate. On failure it collects every bad field into one Invalid set
 * instead of stopping at the first. On success it returns Valid with tags trimmed and deduplicated
 * regardless of case, and with blank text dropped.
 */
package com.dalvano.app.core.validation

import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.model.TimeGap
import com.dalvano.app.core.model.TimeGapCategory
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class EntryValidatorTest {
    private val draft = EntryValues(Instant.EPOCH, "UTC", triggerEvent = "a", matchingEvent = "b")

    @Test
    fun refusesEntryWithMissingOrOutOfRangeFields() {
        val result = EntryValidator().validate(
            draft.copy(triggerEvent = " ", matchingEvent = "", timeGap = TimeGap(TimeGapCategory.Custom), significance = 6)
        )
        assertEquals(
            EntryValidationResult.Invalid(
                setOf(EntryValidationError.TriggerEvent, EntryValidationError.MatchingEvent, EntryValidationError.TimeGap, EntryValidationError.Significance)
            ),
            result
        )
    }

    @Test
    fun keepsFirstSpellingOfEachTagAndDropsBlankTexts() {
        // " Moon " and "moon" collapse to the first spelling "Moon", the blank tag is removed, and
        // notes of one space end up equal to the draft's default.
        val result = EntryValidator().validate(draft.copy(tags = listOf(" Moon ", "moon", "  "), notes = " "))
        assertEquals(EntryValidationResult.Valid(draft.copy(tags = listOf("Moon"))), result)
    }
}
