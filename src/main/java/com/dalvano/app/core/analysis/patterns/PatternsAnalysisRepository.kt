package com.dalvano.app.core.analysis.patterns

import kotlinx.coroutines.flow.Flow

sealed interface PatternsAnalysisState {
    data object Loading : PatternsAnalysisState
    data class Content(val snapshot: PatternsSnapshot) : PatternsAnalysisState
    data class Error(val cause: Throwable) : PatternsAnalysisState
}

interface PatternsAnalysisRepository {
    /** Emits Loading first, then the snapshot of the current entries, again on every change. */
    fun observeState(): Flow<PatternsAnalysisState>

    /** The snapshot of the current entries; throws what the analysis throws. */
    suspend fun latestSnapshot(): PatternsSnapshot

    /** Runs the analysis again after an error. */
    fun retry()
}
