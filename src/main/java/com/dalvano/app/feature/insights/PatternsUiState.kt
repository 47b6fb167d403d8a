package com.dalvano.app.feature.insights

import com.dalvano.app.core.analysis.commonoccurrence.EverydayExposureSummary
import com.dalvano.app.core.analysis.patterns.PatternsSnapshot
import com.dalvano.app.core.analysis.semantic.SemanticJournalSummary

sealed interface PatternsUiState {
    data object Loading : PatternsUiState
    data object Error : PatternsUiState

    /** The two summaries are null while there is too little data for them. */
    data class Content(
        val snapshot: PatternsSnapshot,
        val everydayExposure: EverydayExposureSummary?,
        val semanticSummary: SemanticJournalSummary?,
    ) : PatternsUiState
}
