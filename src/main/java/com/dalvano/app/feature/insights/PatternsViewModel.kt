/*
 * Builds the patterns screen state from the analysis state and two optional summaries. uiState
 * combines the three flows, turning a failed summary into null and a failed analysis flow into
 * Error. A retry counter restarts the combination through flatMapLatest.
 */
package com.dalvano.app.feature.insights

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dalvano.app.core.analysis.commonoccurrence.EverydayExposureSummary
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisRepository
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisState
import com.dalvano.app.core.analysis.semantic.SemanticJournalSummary
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn

/**
 * The patterns snapshot with the everyday-exposure and semantic-journal summaries. A failing
 * summary is shown as absent; a failing snapshot is Error until retry.
 */
class PatternsViewModel(
    private val repository: PatternsAnalysisRepository,
    everydayExposure: Flow<EverydayExposureSummary?>,
    semanticSummary: Flow<SemanticJournalSummary?>,
) : ViewModel() {
    /**
     * Incremented by retry(). Each new value resubscribes all three flows, which also brings back
     * a summary that failed and was replaced by null.
     */
    private val retries = MutableStateFlow(0)

    @OptIn(ExperimentalCoroutinesApi::class)
    val uiState: StateFlow<PatternsUiState> = retries.flatMapLatest {
        // A summary flow that throws emits null and completes. combine keeps that null as its last
        // value and goes on with the other flows.
        combine(
            repository.observeState(),
            everydayExposure.catch { emit(null) },
            semanticSummary.catch { emit(null) },
        ) { state, exposure, semantic ->
            when (state) {
                // The summaries are shown only with Content; during Loading or Error they are
                // dropped.
                PatternsAnalysisState.Loading -> PatternsUiState.Loading
                is PatternsAnalysisState.Error -> PatternsUiState.Error
                is PatternsAnalysisState.Content -> PatternsUiState.Content(state.snapshot, exposure, semantic)
            }
        }.catch { emit(PatternsUiState.Error) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), PatternsUiState.Loading)

    fun retry() {
        repository.retry()
        retries.value += 1
    }
}

/**
 * Used by the Patterns, InsightDetail and Evidence ViewModels: their sharing stops five seconds
 * after the last collector leaves.
 */
internal const val STOP_TIMEOUT_MS = 5_000L

internal class PatternsViewModelFactory(
    private val repository: PatternsAnalysisRepository,
    private val everydayExposure: Flow<EverydayExposureSummary?>,
    private val semanticSummary: Flow<SemanticJournalSummary?>,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass.isAssignableFrom(PatternsViewModel::class.java))
        return PatternsViewModel(repository, everydayExposure, semanticSummary) as T
    }
}
