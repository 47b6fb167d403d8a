/*
 * Detail screen states: Loading before the first combined value, Missing when the id is absent
 * from the timeline, Error after a storage failure, and Content, whose semantic record may be
 * null.
 */
package com.dalvano.app.feature.detail

import com.dalvano.app.core.analysis.commonoccurrence.EntryCommonOccurrenceState
import com.dalvano.app.core.analysis.semantic.SemanticAnalysisRecord
import com.dalvano.app.core.model.SynchronicityEntry

sealed interface EntryDetailUiState {
    data object Loading : EntryDetailUiState
    data object Missing : EntryDetailUiState
    data object Error : EntryDetailUiState

    data class Content(
        val entry: SynchronicityEntry,
        val everydayContext: EntryCommonOccurrenceState,
        val semanticAnalysis: SemanticAnalysisRecord?,
    ) : EntryDetailUiState
}
