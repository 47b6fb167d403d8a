package com.dalvano.app.feature.entry

/** Fields the editor can move focus to, in the order they appear on screen. */
enum class NewEntryFocusField {
    TriggerEvent,
    MatchingEvent,
    Notes,
    TimeGap,
    Source,
    People,
    Tags,
    Significance,
    EventDate,
    EventTime,
    Location,
}
