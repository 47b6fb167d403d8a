package com.dalvano.app.core.model

import java.time.Duration

/** Time between trigger and match, smallest gap first. [storageKey] is persisted. */
enum class TimeGapCategory(val storageKey: String) {
    Unspecified("unspecified"),
    SameMoment("same_moment"),
    UnderOneSecond("under_one_second"),
    OneToFiveSeconds("one_to_five_seconds"),
    FiveToThirtySeconds("five_to_thirty_seconds"),
    ThirtySecondsToTwoMinutes("thirty_seconds_to_two_minutes"),
    SeveralMinutes("several_minutes"),
    Custom("custom");

    companion object {
        /** Unknown keys read back as [Unspecified]. */
        fun fromStorageKey(key: String): TimeGapCategory = entries.firstOrNull { it.storageKey == key } ?: Unspecified
    }
}

fun TimeGapCategory.isSpecified(): Boolean = this != TimeGapCategory.Unspecified

/** [customDuration] is set only for [TimeGapCategory.Custom]; EntryValidator checks it. */
data class TimeGap(
    val category: TimeGapCategory,
    val customDuration: Duration? = null
) {
    companion object {
        val Unspecified = TimeGap(TimeGapCategory.Unspecified)
    }
}
