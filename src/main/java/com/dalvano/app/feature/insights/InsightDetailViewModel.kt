/*
 * Maps the shared pattern analysis state to the detail state of one pattern. uiState follows the
 * repository's state and looks up both the insight and the pattern by the given id. It shares the
 * result while the screen is subscribed, starting from Loading.
 */
package com.dalvano.app.feature.insights

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dalvano.app.core.analysis.patterns.Insight
import com.dalvano.app.core.analysis.patterns.Pattern
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisRepository
import com.dalvano.app.core.analysis.patterns.PatternsAnalysisState
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

sealed interface InsightDetailUiState {
    data object Loading : InsightDetailUiState
    data object Missing : InsightDetailUiState
    data object Error : InsightDetailUiState
    data class Content(val insight: Insight, val pattern: Pattern) : InsightDetailUiState
}

/** The insight of one pattern in the current snapshot; Missing once the pattern is gone. */
class InsightDetailViewModel(
    private val repository: PatternsAnalysisRepository,
    patternId: String,
) : ViewModel() {
    /**
     * WhileSubscribed keeps the mapping alive for STOP_TIMEOUT_MS after the last collector leaves,
     * so a quick resubscription reuses it.
     */
    val uiState: StateFlow<InsightDetailUiState> = repository.observeState().map { state ->
        when (state) {
            PatternsAnalysisState.Loading -> InsightDetailUiState.Loading
            is PatternsAnalysisState.Error -> InsightDetailUiState.Error
            is PatternsAnalysisState.Content -> {
                val insight = state.snapshot.insights.firstOrNull { it.patternId == patternId }
                val pattern = state.snapshot.patterns.firstOrNull { it.id == patternId }
                // Both are needed, since the screen reads the insight's texts and the pattern's
                // metrics. If either one is absent, the state is Missing.
                if (insight == null || pattern == null) {
                    InsightDetailUiState.Missing
                } else {
                    InsightDetailUiState.Content(insight, pattern)
                }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), InsightDetailUiState.Loading)

    /**
     * Only asks the repository to retry; the mapped flow stays subscribed.
     */
    fun retry() = repository.retry()
}

internal class InsightDetailViewModelFactory(
    private val repository: PatternsAnalysisRepository,
    private val patternId: String,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Rejects other classes before the unchecked cast.
        require(modelClass.isAssignableFrom(InsightDetailViewModel::class.java))
        return InsightDetailViewModel(repository, patternId) as T
    }
}
