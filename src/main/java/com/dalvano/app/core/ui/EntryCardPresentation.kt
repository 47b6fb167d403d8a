/*
 * Turns an entry's type, source and time gap into the icon key and localized strings shown on its
 * card. The label lookups are exhaustive mappings from each model enum to a string resource.
 * `entryCardPresentation` reads them through `stringResource`, so it can only run inside a
 * composition.
 */
package com.dalvano.app.core.ui

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.SynchronicitySource
import com.dalvano.app.core.model.SynchronicityType
import com.dalvano.app.core.model.TimeGapCategory
import com.dalvano.app.core.model.isRatedSignificance

/** Keys of the category badge icons; the type Thought and the source Thought share one. */
enum class EntryCardIconKey {
    /**
     * One key for each `SynchronicityType`.
     */
    Word, Number, Person, Thought, Event, Media, Place, Other,
    /**
     * Keys used for the witness sources.
     */
    Television, Conversation, Radio, Internet, Book, Music, PhysicalWorld,
}

/**
 * Pairs a badge key with the accent it is drawn in.
 */
data class EntryCardIcon(val key: EntryCardIconKey, val accent: SyncPointAccent)

/** Display strings of one entry card. */
data class EntryCardPresentation(
    val categoryIcon: EntryCardIcon,
    val typeLabel: String,
    val sourceLabel: String,
    val timeGapLabel: String,
    val analyzedByGemini: Boolean = false,
)

/** Custom type and source names win over the preset labels; a custom gap shows its duration. */
@Composable
fun entryCardPresentation(entry: SynchronicityEntry, analyzed: Boolean = false): EntryCardPresentation {
    /**
     * The gap's duration counts only when its category is Custom.
     */
    val gap = entry.timeGap
    /**
     * A duration stored under a non-Custom category is ignored and the category's label is shown.
     * A Custom gap with no duration falls back to the generic custom label. A blank custom type or
     * source is not null, so it would replace the preset label; saved entries have blanks turned
     * into null by `EntryValidator`.
     */
    return EntryCardPresentation(
        categoryIcon = entryCardIconFor(entry.type),
        typeLabel = entry.triggerCustomType ?: stringResource(entry.type.typeLabelResource()),
        sourceLabel = entry.customSource ?: stringResource(entry.source.sourceLabelResource()),
        timeGapLabel = gap.customDuration?.takeIf { gap.category == TimeGapCategory.Custom }
            ?.let { compactDurationLabel(it) } ?: stringResource(gap.category.timeGapLabelResource()),
        analyzedByGemini = analyzed,
    )
}

/**
 * The `when` has no `else` branch, so adding a `SynchronicityType` entry fails to compile until it
 * is given a label here.
 */
@StringRes
fun SynchronicityType.typeLabelResource(): Int = when (this) {
    SynchronicityType.Word -> R.string.entry_type_word
    SynchronicityType.Number -> R.string.entry_type_number
    SynchronicityType.Person -> R.string.entry_type_person
    SynchronicityType.Thought -> R.string.entry_type_thought
    SynchronicityType.Event -> R.string.entry_type_event
    SynchronicityType.Media -> R.string.entry_type_media
    SynchronicityType.Place -> R.string.entry_type_place
    SynchronicityType.Other -> R.string.entry_type_other
}

/**
 * Visible only inside this module. Like the type labels, the `when` must cover every source.
 */
@StringRes
internal fun SynchronicitySource.sourceLabelResource(): Int = when (this) {
    SynchronicitySource.Tv -> R.string.entry_source_tv
    SynchronicitySource.Conversation -> R.string.entry_source_conversation
    SynchronicitySource.Radio -> R.string.entry_source_radio
    SynchronicitySource.Internet -> R.string.entry_source_internet
    SynchronicitySource.Book -> R.string.entry_source_book
    SynchronicitySource.Music -> R.string.entry_source_music
    SynchronicitySource.PhysicalWorld -> R.string.entry_source_physical_world
    SynchronicitySource.Thought -> R.string.entry_source_thought
    SynchronicitySource.Other -> R.string.entry_source_other
}

/**
 * Custom has its own label, which is shown when a Custom gap has no duration to format.
 */
@StringRes
fun TimeGapCategory.timeGapLabelResource(): Int = when (this) {
    TimeGapCategory.Unspecified -> R.string.time_gap_unspecified
    TimeGapCategory.SameMoment -> R.string.time_gap_same_moment
    TimeGapCategory.UnderOneSecond -> R.string.time_gap_under_one_second
    TimeGapCategory.OneToFiveSeconds -> R.string.time_gap_one_to_five_seconds
    TimeGapCategory.FiveToThirtySeconds -> R.string.time_gap_five_to_thirty_seconds
    TimeGapCategory.ThirtySecondsToTwoMinutes -> R.string.time_gap_thirty_seconds_to_two_minutes
    TimeGapCategory.SeveralMinutes -> R.string.time_gap_several_minutes
    TimeGapCategory.Custom -> R.string.time_gap_custom
}

/** A rated label takes the rating and the maximum as arguments; the unrated one takes none. */
@StringRes
fun significanceLabelResource(rating: Int): Int =
    if (rating.isRatedSignificance()) R.string.significance_summary else R.string.significance_not_rated

/** Only rated entries (1..5) show the indicator, which rejects 0. */
fun shouldShowSignificanceIndicator(significance: Int): Boolean = significance.isRatedSignificance()
