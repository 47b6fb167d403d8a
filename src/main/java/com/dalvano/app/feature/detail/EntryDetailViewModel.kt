/*
 * Combines the timeline, everyday context and semantic record for one entryId into a screen state.
 * observe starts in init and again on retry, cancelling the earlier job first so only one
 * collection writes the state. A StorageException from any source becomes Error and other failures
 * are rethrown. retry shows Loading before resubscribing.
 */
package com.dalvano.app.feature.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceAnalysisRepository
import com.dalvano.app.data.repository.EntryRepository
import com.dalvano.app.data.repository.StorageException
import com.dalvano.app.data.semantic.RoomSemanticAnalysisRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** One entry, kept current, with its everyday context and semantic record. */
class EntryDetailViewModel(
    private val repository: EntryRepository,
    private val commonOccurrenceAnalysisRepository: CommonOccurrenceAnalysisRepository,
    private val semanticAnalysisRepository: RoomSemanticAnalysisRepository,
    private val triggerSemanticAnalysis: (String) -> Unit,
    private val entryId: String,
) : ViewModel() {

    private val _uiState = MutableStateFlow<EntryDetailUiState>(EntryDetailUiState.Loading)
    val uiState: StateFlow<EntryDetailUiState> = _uiState.asStateFlow()

    private var observation: Job? = null

    init {
        observe()
    }

    fun retry() {
        _uiState.value = EntryDetailUiState.Loading
        observe()
    }

    /**
     * Only hands entryId to the injected callback; any new result arrives through the semantic
     * flow already being observed.
     */
    fun retrySemanticAnalysis() = triggerSemanticAnalysis(entryId)

    private fun observe() {
        observation?.cancel()
        observation = viewModelScope.launch {
            // combine emits only after all three flows have emitted, then again on any change. The
            // entry is found by scanning the timeline, and its absence gives Missing.
            combine(
                repository.observeTimeline().map { entries -> entries.firstOrNull { it.id == entryId } },
                commonOccurrenceAnalysisRepository.observeEntryState(entryId),
                semanticAnalysisRepository.observe(entryId),
            ) { entry, everydayContext, semantic ->
                if (entry == null) {
                    EntryDetailUiState.Missing
                } else {
                    EntryDetailUiState.Content(entry, everydayContext, semantic)
                }
            }
                .catch { if (it is StorageException) emit(EntryDetailUiState.Error) else throw it }
                .collect { _uiState.value = it }
        }
    }
}

/**
 * Carries the fixed entryId and dependencies into each new EntryDetailViewModel.
 */
class EntryDetailViewModelFactory(
    private val repository: EntryRepository,
    private val commonOccurrenceAnalysisRepository: CommonOccurrenceAnalysisRepository,
    private val semanticAnalysisRepository: RoomSemanticAnalysisRepository,
    private val triggerSemanticAnalysis: (String) -> Unit,
    private val entryId: String,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other ViewModel class fails with IllegalArgumentException, so the cast below only
        // runs for EntryDetailViewModel or a supertype of it.
        require(modelClass.isAssignableFrom(EntryDetailViewModel::class.java))
        @Suppress("UNCHECKED_CAST")
        return EntryDetailViewModel(
            repository,
            commonOccurrenceAnalysisRepository,
            semanticAnalysisRepository,
            triggerSemanticAnalysis,
            entryId,
        ) as T
    }
}
