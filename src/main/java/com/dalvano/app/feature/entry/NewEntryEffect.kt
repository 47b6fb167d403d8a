package com.dalvano.app.feature.entry

sealed interface NewEntryEffect {
    data class FocusField(val field: NewEntryFocusField) : NewEntryEffect
    data class Saved(val entryId: String) : NewEntryEffect
}

/** [sequence] makes two requests for the same field distinct. */
data class NewEntryFocusRequest(
    val sequence: Long,
    val field: NewEntryFocusField,
)
