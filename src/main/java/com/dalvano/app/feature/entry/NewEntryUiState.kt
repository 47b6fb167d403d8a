package com.dalvano.app.feature.entry

import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.validation.EntryValidationError

/** [values] is null until the draft, or the entry being edited, has loaded. */
data class NewEntryUiState(
    val values: EntryValues? = null,
    val isEditing: Boolean = false,
    val isLoading: Boolean = false,
    val loadFailed: Boolean = false,
    val isSaving: Boolean = false,
    val saveFailed: Boolean = false,
    val errors: Set<EntryValidationError> = emptySet(),
    val metadataWasEdited: Boolean = false,
)
