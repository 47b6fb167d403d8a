/*
 * List screen state that starts loading with no entries. pendingDelete holds the entry awaiting
 * confirmation, while isDeleting and deleteFailed follow that deletion.
 */
package com.dalvano.app.feature.entries

import com.dalvano.app.core.model.SynchronicityEntry

data class MyEntriesUiState(
    val entries: List<SynchronicityEntry> = emptyList(),
    val isLoading: Boolean = true,
    val loadFailed: Boolean = false,
    val pendingDelete: SynchronicityEntry? = null,
    val isDeleting: Boolean = false,
    val deleteFailed: Boolean = false,
    val semanticModelEntryIds: Set<String> = emptySet(),
)
