/*
 * Turns the pattern analysis state and the list of all entries into the evidence screen's state
 * for one pattern. uiState combines the two flows and, when the pattern has an insight, looks up
 * each supporting id among the entries. A retry counter drives flatMapLatest, so retry() can
 * restart the combination after a failure.
 */
package com.dalvano.app.feature.insights

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dalvano.app.core.analysis.patterns.Insight
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisRepository
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisState
import com.dalvano.app.core.model.SynchronicityEntry
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn

sealed interface EvidenceUiState {
    data object Loading : EvidenceUiState
    data object Missing : EvidenceUiState
    data object Error : EvidenceUiState
    data class Content(val insight: Insight, val entries: List<SynchronicityEntry>) : EvidenceUiState
}

/** The insight of one pattern with its supporting entries that still exist, in the insight's order. */
class EvidenceViewModel(
    private val repository: PatternsAnalysisRepository,
    entries: Flow<List<SynchronicityEntry>>,
    patternId: String,
) : ViewModel() {
    /**
     * Each increment makes flatMapLatest subscribe afresh. This matters because catch ends the
     * inner flow after emitting Error, so without a restart the state would stay Error.
     */
    private val retries = MutableStateFlow(0)

    @OptIn(ExperimentalCoroutinesApi::class)
    val uiState: StateFlow<EvidenceUiState> = retries.flatMapLatest {
        // combine emits nothing until both flows have emitted once, then recomputes whenever
        // either one changes.
        combine(repository.observeState(), entries) { state, all ->
            when (state) {
                PatternsAnalysisState.Loading -> EvidenceUiState.Loading
                is PatternsAnalysisState.Error -> EvidenceUiState.Error
                is PatternsAnalysisState.Content -> {
                    val insight = state.snapshot.insights.firstOrNull { it.patternId == patternId }
                    if (insight == null) {
                        EvidenceUiState.Missing
                    } else {
                        val byId = all.associateBy { it.id }
                        // Ids with no current entry are dropped, and the order follows
                        // supportingEntryIds: ids [a, b, c] with b deleted give [a, c]. If all of
                        // them are gone, Content holds an empty list.
                        EvidenceUiState.Content(insight, insight.supportingEntryIds.mapNotNull(byId::get))
                    }
                }
            }
        }.catch { emit(EvidenceUiState.Error) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), EvidenceUiState.Loading)

    fun retry() {
        repository.retry()
        retries.value += 1
    }
}

internal class EvidenceViewModelFactory(
    private val repository: PatternsAnalysisRepository,
    private val entries: Flow<List<SynchronicityEntry>>,
    private val patternId: String,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Rejects any other ViewModel class with IllegalArgumentException before the unchecked
        // cast.
        require(modelClass.isAssignableFrom(EvidenceViewModel::class.java))
        return EvidenceViewModel(repository, entries, patternId) as T
    }
}
