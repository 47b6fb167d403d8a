/*
 * Timeline screen states: loading, error, or dated sections plus IDs of analyzed entries.
 */
package com.dalvano.app.feature.timeline

sealed interface TimelineUiState {
    data object Loading : TimelineUiState

    data class Content(
        val sections: List<TimelineSection>,
        val geminiAnalyzedEntryIds: Set<String> = emptySet(),
    ) : TimelineUiState

    data object Error : TimelineUiState
}
