/*
 * Turns the repository's everyday exposure summary into screen state: null becomes NotEnoughData
 * and any summary becomes Content. The factory builds this view model from the repository and
 * rejects any other requested class.
 */
package com.dalvano.app.feature.insights

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dalvano.app.core.analysis.commonoccurrence.CommonOccurrenceAnalysisRepository
import com.dalvano.app.core.analysis.commonoccurrence.EverydayExposureSummary
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

sealed interface EverydayExposureUiState {
    data object Loading : EverydayExposureUiState
    data object NotEnoughData : EverydayExposureUiState
    data class Content(val summary: EverydayExposureSummary) : EverydayExposureUiState
}

/** A null summary means too few analysed recent entries. */
class EverydayExposureViewModel(
    repository: CommonOccurrenceAnalysisRepository,
) : ViewModel() {
    /**
     * stateIn shows Loading until the first summary arrives. With WhileSubscribed, the upstream
     * stops STOP_TIMEOUT_MS after the last subscriber leaves and starts again on the next
     * subscription.
     */
    val uiState: StateFlow<EverydayExposureUiState> = repository.observeEverydayExposureSummary()
        .map { summary -> summary?.let(EverydayExposureUiState::Content) ?: EverydayExposureUiState.NotEnoughData }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), EverydayExposureUiState.Loading)
}

internal class EverydayExposureViewModelFactory(
    private val repository: CommonOccurrenceAnalysisRepository,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass.isAssignableFrom(EverydayExposureViewModel::class.java))
        return EverydayExposureViewModel(repository) as T
    }
}
