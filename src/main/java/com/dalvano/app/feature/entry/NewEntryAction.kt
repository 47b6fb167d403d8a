/*
 * User intents from the entry editor: one per form field, plus saving and reloading.
 */
package com.dalvano.app.feature.entry

import com.dalvano.app.core.model.SynchronicitySource
import com.dalvano.app.core.model.SynchronicityType
import com.dalvano.app.core.model.TimeGap
import java.time.LocalDate
import java.time.LocalTime

/** Save, RetrySave and RetryLoad leave the draft alone; every other action edits it. */
sealed interface NewEntryAction {
    data object Save : NewEntryAction
    /**
     * The screen sends RetrySave instead of Save once a save has failed.
     */
    data object RetrySave : NewEntryAction
    /**
     * Sent by the retry button of the load error state.
     */
    data object RetryLoad : NewEntryAction
    data class TriggerEventChanged(val value: String) : NewEntryAction
    data class MatchingEventChanged(val value: String) : NewEntryAction
    data class TypeChanged(val type: SynchronicityType) : NewEntryAction
    data class MatchingTypeChanged(val type: SynchronicityType) : NewEntryAction
    data class NotesChanged(val value: String) : NewEntryAction
    /**
     * Chip taps send a TimeGap built from the category alone; the custom field sends Custom with a
     * positive duration in seconds.
     */
    data class TimeGapChanged(val timeGap: TimeGap) : NewEntryAction
    data class SourceChanged(val source: SynchronicitySource) : NewEntryAction
    data class CustomSourceChanged(val value: String) : NewEntryAction
    data class PeopleChanged(val people: List<String>) : NewEntryAction
    data class TagsChanged(val tags: List<String>) : NewEntryAction
    data class SignificanceChanged(val significance: Int) : NewEntryAction
    data class EventDateChanged(val date: LocalDate) : NewEntryAction
    /**
     * Date and time arrive separately from their own text fields, each only once its text parses.
     */
    data class EventTimeChanged(val time: LocalTime) : NewEntryAction
    data class LocationChanged(val value: String) : NewEntryAction
}
